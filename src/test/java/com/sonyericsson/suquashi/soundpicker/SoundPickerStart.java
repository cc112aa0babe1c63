/*
 * The start: Robolectric takes the phone's place and starts SoundPickerActivity from an intent given
 * on the command line, after filling the media-store stand-in from a data file. It performs the given
 * steps, prints what the screen shows, presses Done and prints the result. See the README.
 */
package com.sonyericsson.suquashi.soundpicker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import mediastore.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundPickerStart {

    /**
     * Adds a sound to the media-store stand-in, of the given kinds (a comma list of ringtone,
     * notification, alarm), playable for durationMs when that is above 0, unplayable else.
     */
    static Uri addSound(String volume, String title, String artist, String kinds, int durationMs) {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("title", title);
        // An empty artist is stored as null, so the sound has no artist value rather than an empty
        // one.
        values.put("artist", artist.isEmpty() ? null : artist);
        // An empty kinds string splits to one empty entry, which is skipped, so every is_ flag
        // keeps the table default 0. ringtone,alarm sets is_ringtone and is_alarm to 1.
        for (String kind : kinds.split(",")) {
            if (!kind.isEmpty()) {
                values.put("is_" + kind, 1);
            }
        }
        // The volume selects the insert path, and the returned URI ends in the new row id.
        Uri uri = context.getContentResolver().insert(
                Uri.parse("content://media/" + volume + "/audio/media"), values);
        playable(uri, durationMs);
        return uri;
    }

    /** Lets the audio device open uri, for durationMs; it stays unopenable when that is 0. */
    static void playable(Uri uri, int durationMs) {
        if (durationMs > 0) {
            // The second MediaInfo argument is the preparation delay, 0 here so prepare completes
            // at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
    }

    static AudioManager.OnAudioFocusChangeListener focusListener() {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        // Takes the listener of the most recent focus request, so the activity must already have
        // requested audio focus.
        return shadowOf(audioManager).getLastAudioFocusRequest().listener;
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Data file lines: volume, title, artist, kinds, duration in ms (none: cannot be opened).
        // The first sound of each kind is the phone's default for that kind, which the phone also
        // plays at the kind's settings URI.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("data", "stubs/media.tsv")))) {
            // The -1 limit keeps trailing empty fields, so a line ending in a tab still has its
            // empty duration field.
            String[] f = line.split("\t", -1);
            // Comment lines and lines with fewer than four fields (volume, title, artist, kinds)
            // are skipped.
            if (line.startsWith("#") || f.length < 4) {
                continue;
            }
            // A missing or empty fifth field gives 0, an unopenable sound. The fields internal,
            // Chime, empty, notification, 1500 give 1500.
            int durationMs = f.length > 4 && !f[4].isEmpty() ? Integer.parseInt(f[4]) : 0;
            Uri uri = addSound(f[0], f[1], f[2], f[3], durationMs);
            for (String kind : f[3].split(",")) {
                // Any kind other than ringtone or notification, alarm included, maps to the alarm
                // setting.
                String setting = kind.equals("ringtone") ? Settings.System.RINGTONE
                        : kind.equals("notification") ? Settings.System.NOTIFICATION_SOUND
                        : Settings.System.ALARM_ALERT;
                // Empty kinds are skipped. The settings URI gets the same duration as the sound
                // stored in it.
                if (!kind.isEmpty() && Settings.System.getString(context.getContentResolver(), setting) == null) {
                    Settings.System.putString(context.getContentResolver(), setting, uri.toString());
                    playable(Settings.System.getUriFor(setting), durationMs);
                }
            }
        }

        // String extras named ...uri/...URI are handed on as Uris, as callers put them.
        Intent intent = Intent.parseUri(System.getProperty("intent",
                "intent:#Intent;action=android.intent.action.RINGTONE_PICKER;end"), 0);
        // Without -Dintent the request is a plain ringtone picker with no extras; then getExtras
        // gives null and the loop runs over an empty array.
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
            if (key.toLowerCase().endsWith("uri") && extras.get(key) instanceof String) {
                intent.putExtra(key, Uri.parse(extras.getString(key)));
            }
        }

        ActivityController<SoundPickerActivity> controller =
                Robolectric.buildActivity(SoundPickerActivity.class, intent).setup();
        // Steps come from -Dtaps as a comma list, e.g. 1,wait=5,recreate. With no taps the split
        // gives one empty step, which matches nothing and only idles the looper.
        for (String step : System.getProperty("taps", "").split(",")) {
            // Fetched anew each step because recreate replaces the controller's activity.
            SoundPickerActivity activity = controller.get();
            if (step.matches("\\d+")) {
                shadowOf(activity.getListView()).performItemClick(Integer.parseInt(step));
            } else if (step.startsWith("wait=")) {
                // wait=N advances the main looper N seconds, letting timed preview stops fire.
                ShadowLooper.idleMainLooper(Long.parseLong(step.substring(5)), TimeUnit.SECONDS);
            } else if (step.startsWith("focus=")) {
                // focus=loss sends a permanent loss; any other focus= value sends a gain.
                focusListener().onAudioFocusChange(step.equals("focus=loss")
                        ? AudioManager.AUDIOFOCUS_LOSS : AudioManager.AUDIOFOCUS_GAIN);
            } else if (step.startsWith("library=")) {
                shadowOf(activity).clickMenuItem(R.id.music_library);
                Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
                System.out.println("Started: " + pick);
                // substring(8) drops library=, and the rest is returned as the music app's track.
                shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                        new Intent().setData(Uri.parse(step.substring(8))));
            } else if (step.equals("recreate")) {
                controller.recreate();
            } else if (step.equals("back")) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else if (step.equals("cancel")) {
                activity.findViewById(R.id.button_cancel).performClick();
            }
            // Idling after every step, matched or not, runs what it posted before the next step.
            shadowOf(Looper.getMainLooper()).idle();
        }

        SoundPickerActivity activity = controller.get();
        System.out.println("Title: " + activity.getTitle());
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView artist = row.findViewById(R.id.artist);
            ImageView icon = row.findViewById(R.id.left_icon);
            // The state is empty when the icon is hidden, as for an unopenable sound; otherwise it
            // is [stop] while the row previews and [play] when it does not.
            String state = icon.getVisibility() != View.VISIBLE ? ""
                    : shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.semc_soundpicker_stop
                            ? "  [stop]" : "  [play]";
            // Each row prints its index, check mark, title, the artist when the row has an artist
            // view, and the state.
            System.out.printf("%2d %s %s%s%s%n", i,
                    ((CompoundButton) row.findViewById(R.id.radio_button)).isChecked() ? "(x)" : "( )",
                    ((TextView) row.findViewById(R.id.title)).getText(),
                    artist == null ? "" : " - " + artist.getText(), state);
        }
        View done = activity.findViewById(R.id.button_done);
        System.out.println("Done: " + (done.isEnabled() ? "enabled" : "disabled"));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Done is pressed only if back or cancel has not already finished the activity and it is
        // enabled. With Done disabled and no finish, no result is printed.
        if (!activity.isFinishing() && done.isEnabled()) {
            done.performClick();
        }
        if (activity.isFinishing()) {
            Intent result = shadowOf(activity).getResultIntent();
            // Any code other than RESULT_OK prints as RESULT_CANCELED. A picked-URI extra is
            // preferred over data, and a null result intent prints only the code.
            System.out.println("Result: " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK
                    ? "RESULT_OK " : "RESULT_CANCELED ") + (result == null ? ""
                    : result.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                            ? "picked " + result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                            : "data " + result.getData()));
        }
    }
}
