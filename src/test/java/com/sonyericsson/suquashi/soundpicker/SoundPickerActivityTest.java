/*
 * Drives SoundPickerActivity end to end under Robolectric against an in-memory media store of five
 * sounds. It covers ringtone-picker and ACTION_PICK requests, the caller's own sound, preview
 * playback, music-library additions, DRM refusals, cancelling and recreation. setUp registers the
 * provider and the sounds, and each test starts the activity through start(), which keeps the
 * controller in mController. The row, tap and Done helpers then read that live activity. Rows are
 * read by asking the adapter for fresh views, and each MediaPlayer the activity creates is
 * captured in mLastPlayer to check what is playing.
 */
package com.sonyericsson.suquashi.soundpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import mediastore.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundPickerActivityTest.ShadowDrmWithoutRights.class)
public class SoundPickerActivityTest {
    private static final String SOUND = "com.sonyericsson.mimetype.sound.";
    private static final Uri INTERNAL = Uri.parse("content://media/internal/audio/media");

    /** Reports the sounds in drmUris as DRM files without rights; Robolectric's finds no DRM. */
    @Implements(DrmManagerClient.class)
    public static class ShadowDrmWithoutRights {
        /**
         * Static, so tests can add URIs before the activity starts; setUp clears it so URIs added
         * by one test do not reach the next.
         */
        static final Set<Uri> drmUris = new HashSet<>();

        @Implementation
        protected boolean canHandle(Uri uri, String mimeType) {
            // Only URIs in drmUris count as DRM content; the MIME type is ignored.
            return drmUris.contains(uri);
        }

        @Implementation
        protected int checkRightsStatus(Uri uri, int action) {
            // Every such URI reports invalid rights for any action, so the activity's rights check
            // fails for all of them.
            return DrmStore.RightsStatus.RIGHTS_INVALID;
        }

        @Implementation
        protected int checkRightsStatus(Uri uri) {
            return DrmStore.RightsStatus.RIGHTS_INVALID;
        }
    }

    private Uri mClassic;
    private Uri mChime;
    private Uri mXylophone;
    private Uri mSummer;
    private Uri mAutumn;
    private ShadowMediaPlayer mLastPlayer;
    private ActivityController<SoundPickerActivity> mController;

    @Before
    public void setUp() {
        // Registered before the sounds are inserted, so addSound's inserts reach this provider
        // under authority media.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowDrmWithoutRights.drmUris.clear();
        // Keeps the shadow of the most recently created MediaPlayer, so assertions look at the
        // player of the latest preview.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mLastPlayer = shadow);
        // Durations decide playability: Xylophone gets 0 and cannot be opened, and Chime lasts 1.5
        // s. Autumn Track gets no kind, so no ringtone, notification or alarm list picks it up by
        // kind.
        mClassic = SoundPickerStart.addSound("internal", "Classic Ring", "<unknown>", "ringtone", 30000);
        mChime = SoundPickerStart.addSound("internal", "Chime", "<unknown>", "notification", 1500);
        mXylophone = SoundPickerStart.addSound("internal", "Xylophone", "<unknown>", "ringtone", 0);
        mSummer = SoundPickerStart.addSound("external", "Summer Song", "The Band", "ringtone", 180000);
        mAutumn = SoundPickerStart.addSound("external", "Autumn Track", "Some Artist", "", 200000);
    }

    private SoundPickerActivity start(Intent intent) {
        mController = Robolectric.buildActivity(SoundPickerActivity.class, intent).setup();
        return mController.get();
    }

    private static Intent ringtonePicker() {
        return new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    }

    private static Intent pickFrom(Uri uri) {
        return new Intent(Intent.ACTION_PICK, uri);
    }

    private void tap(int position) {
        shadowOf(mController.get().getListView()).performItemClick(position);
        // Idling lets any work the click posted run before the test looks at rows or the player.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        ListAdapter adapter = mController.get().getListView().getAdapter();
        // A null convertView makes the adapter build a new row, so it reflects the adapter's
        // current state for that position whether or not it is on screen.
        return adapter.getView(position, null, mController.get().getListView());
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < mController.get().getListView().getAdapter().getCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private boolean checked(int position) {
        return ((CompoundButton) row(position).findViewById(R.id.radio_button)).isChecked();
    }

    /** The icon the row shows: a drawable id, or 0 when hidden. */
    private int icon(int position) {
        ImageView icon = row(position).findViewById(R.id.left_icon);
        // getCreatedFromResId tells which drawable resource the icon came from, e.g.
        // semc_soundpicker_stop while that row previews.
        return icon.getVisibility() == View.VISIBLE
                ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    private View doneButton() {
        return mController.get().findViewById(R.id.button_done);
    }

    /** Presses Done and returns the result intent. */
    private Intent done() {
        // Done must be enabled and pressing it must finish the activity before the result intent
        // is read.
        assertTrue(doneButton().isEnabled());
        doneButton().performClick();
        assertTrue(mController.get().isFinishing());
        return shadowOf(mController.get()).getResultIntent();
    }

    private Uri picked(Intent result) {
        // Ringtone-picker requests answer with RESULT_OK and the URI in EXTRA_RINGTONE_PICKED_URI;
        // the ACTION_PICK tests read done().getData() instead.
        assertEquals(Activity.RESULT_OK, shadowOf(mController.get()).getResultCode());
        return result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
    }

    private void addLibraryTrack(Uri track) {
        SoundPickerActivity activity = mController.get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.music_library));
        // The menu must start an activity for result asking for a track list. The test then acts
        // as the music app and returns the track as the result's data.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("vnd.android.cursor.dir/track", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(track));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Pick a ringtone

    @Test
    public void ringtonePickerReturnsTheTappedSound() {
        start(ringtonePicker());
        // A plain ringtone picker shows None first, then the ringtone sounds with internal before
        // external. Chime (notification) and Autumn Track (no kind) are left out, and row 1 is
        // Classic Ring.
        assertEquals(List.of("None", "Classic Ring", "Xylophone", "Summer Song"), titles());
        tap(1);
        assertEquals(mClassic, picked(done()));
    }

    @Test
    public void ringtonePickerFollowsItsExtras() {
        start(ringtonePicker()
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Pick a tone")
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                        RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM)
                .putExtra(SOUND + "selection", "title='Xylophone'")
                .putExtra(SOUND + "include_external_sound", false)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mXylophone));
        // The title extra becomes the activity title. With silent off there is no None row, and
        // the default row reads Default ringtone despite the notification and alarm type.
        assertEquals("Pick a tone", mController.get().getTitle().toString());
        // Summer Song is dropped by include_external_sound false. Xylophone, a ringtone matched by
        // the selection and given as the existing URI, is listed and checked at row 2.
        assertEquals(List.of("Default ringtone", "Chime", "Xylophone"), titles());
        assertTrue(checked(2));
        tap(0);
        // The default row answers with the settings URI itself.
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, picked(done()));
    }

    @Test
    public void noneReturnsNullAndDefaultPlaysThePhonesRingtone() {
        // The phone's ringtone is set to Summer Song so that a preview of the default row can be
        // told apart.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.RINGTONE, mSummer.toString());
        start(ringtonePicker().putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true));
        // With None and Default both shown, row 0 is None and row 1 Default. Playing Default opens
        // Summer Song's URI, the value stored in the setting.
        tap(1);
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), mSummer),
                mLastPlayer.getDataSource());
        tap(0);
        // Picking None yields a null picked URI.
        assertNull(picked(done()));
    }

    // Pick a sound from a given list

    @Test
    public void givenListReturnsThePreselectedSoundAsData() {
        start(pickFrom(INTERNAL)
                .putExtra(SOUND + "include_none_item", true)
                .putExtra(SOUND + "sort_order", "title DESC")
                .putExtra(SOUND + "preselected", mChime.toString()));
        // ACTION_PICK on the internal volume lists every internal sound whatever its kind. title
        // DESC gives Xylophone, Classic Ring, Chime after the None row, and the preselected Chime
        // is checked and returned as data without a tap.
        assertEquals(List.of("None", "Xylophone", "Classic Ring", "Chime"), titles());
        assertTrue(checked(3));
        assertEquals(mChime, done().getData());
    }

    @Test
    public void givenListNoneReturnsNoUriAndPlayTimeIsCapped() {
        start(pickFrom(INTERNAL)
                .putExtra(SOUND + "include_none_item", true)
                .putExtra(SOUND + "preview_play_time", 60));
        // Rows are None, Chime, Classic Ring, Xylophone, so this plays Classic Ring, which is 30 s
        // long.
        tap(2);
        // A preview that ran the asked 60 s, or the sound's own 30 s, would still play at 21 s.
        // The icon going from stop at 19 s to play at 21 s shows the preview ends at about 20 s.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertEquals(R.drawable.semc_soundpicker_stop, icon(2));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(R.drawable.semc_soundpicker_play, icon(2));
        tap(0);
        // None in a given list returns a result intent with no data.
        assertNull(done().getData());
    }

    // Offer the caller's own sound

    @Test
    public void callersOwnSoundIsMergedPlayedAndReturned() {
        Uri own = Uri.parse("file:///sdcard/My%20Tone.mp3");
        // The caller's file is made playable for 5 s so tapping it starts a preview.
        SoundPickerStart.playable(own, 5000);
        start(pickFrom(INTERNAL)
                .putExtra(SOUND + "show_customized", true)
                .putExtra(SOUND + "customized_uri", own));
        // With no customized_title the row shows My Tone.mp3, the decoded last path segment,
        // sorted by title among the internal sounds. There is no None row because
        // include_none_item is not set.
        assertEquals(List.of("Chime", "Classic Ring", "My Tone.mp3", "Xylophone"), titles());
        tap(2);
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), own),
                mLastPlayer.getDataSource());
        assertEquals(own, done().getData());
    }

    @Test
    public void callersOwnSoundWithAListedTitleIsPreselectedAndReturned() {
        Uri own = Uri.parse("file:///sdcard/chime.ogg");
        start(pickFrom(INTERNAL)
                .putExtra(SOUND + "show_customized", true)
                .putExtra(SOUND + "customized_uri", own)
                .putExtra(SOUND + "customized_title", "Chime")
                .putExtra(SOUND + "preselected", own.toString()));
        // customized_title Chime places the caller's row next to the media-store Chime.
        assertEquals(List.of("Chime", "Chime", "Classic Ring", "Xylophone"), titles());
        // Row 1 is checked and Done returns own rather than mChime, so the preselection matched
        // the caller's URI, not the title.
        assertTrue(checked(1));
        assertEquals(own, done().getData());
    }

    // Preview

    @Test
    public void tapsPlayStopAndPlayAgain() {
        start(ringtonePicker());
        // Each tap on the same row toggles its preview: play, stop, play again, with the icon
        // following.
        tap(1);
        assertTrue(mLastPlayer.isReallyPlaying());
        assertEquals(R.drawable.semc_soundpicker_stop, icon(1));
        tap(1);
        assertFalse(mLastPlayer.isReallyPlaying());
        assertEquals(R.drawable.semc_soundpicker_play, icon(1));
        tap(1);
        assertTrue(mLastPlayer.isReallyPlaying());
        assertEquals(R.drawable.semc_soundpicker_stop, icon(1));
    }

    @Test
    public void previewStopsWhenTheSoundEnds() {
        // The notification list is None, then Chime at row 1. Chime's 1.5 s has run out after
        // idling 2 s, so the preview ends by itself and the icon returns to play.
        start(ringtonePicker().putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                RingtoneManager.TYPE_NOTIFICATION));
        tap(1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(mLastPlayer.isReallyPlaying());
        assertEquals(R.drawable.semc_soundpicker_play, icon(1));
    }

    @Test
    public void unopenableSoundDisablesDoneAndNoneEnablesIt() {
        start(ringtonePicker());
        // Row 2 is Xylophone, registered with duration 0, so it cannot be opened: Done turns off
        // and no play or stop icon shows.
        tap(2);
        assertFalse(doneButton().isEnabled());
        assertEquals(0, icon(2));
        // None, which has no icon either, turns Done back on.
        tap(0);
        assertTrue(doneButton().isEnabled());
        assertEquals(0, icon(0));
    }

    @Test
    public void audioFocusAndPauseStopThePreview() {
        start(ringtonePicker());
        tap(1);
        // A transient loss stops the preview and regaining focus starts it again. Pausing the
        // activity stops the player and leaves the row showing play.
        SoundPickerStart.focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(R.drawable.semc_soundpicker_play, icon(1));
        SoundPickerStart.focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(R.drawable.semc_soundpicker_stop, icon(1));
        mController.pause();
        assertFalse(mLastPlayer.isReallyPlaying());
        assertEquals(R.drawable.semc_soundpicker_play, icon(1));
    }

    // Add a track from the music library

    @Test
    public void libraryTrackBecomesTheLastRowCheckedAndPlaying() {
        start(ringtonePicker());
        // Autumn Track is not among the four ringtone rows. Taken from the music library, it is
        // appended as row 4, checked, previewed and returned.
        addLibraryTrack(mAutumn);
        assertEquals("Autumn Track", titles().get(4));
        assertTrue(checked(4));
        assertEquals(R.drawable.semc_soundpicker_stop, icon(4));
        assertEquals(mAutumn, picked(done()));
    }

    @Test
    public void preselectedUnlistedUriIsAddedAsTheLastRow() {
        // Autumn Track is on the external volume, outside the three internal rows, so the
        // preselection appends it as row 3 and checks it.
        start(pickFrom(INTERNAL).putExtra(SOUND + "preselected", mAutumn.toString()));
        assertEquals("Autumn Track", titles().get(3));
        assertTrue(checked(3));
        assertEquals(mAutumn, done().getData());
    }

    @Test
    public void withoutMusicAppTheMenuDoesNothing() {
        // checkActivities(true) makes Robolectric refuse intents that no installed activity
        // resolves, as on a phone without a music app. The menu click must still be handled, start
        // nothing and leave the four rows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        start(ringtonePicker());
        assertTrue(shadowOf(mController.get()).clickMenuItem(R.id.music_library));
        assertNull(shadowOf(mController.get()).getNextStartedActivityForResult());
        assertEquals(4, titles().size());
    }

    // Refuse DRM sounds without rights

    @Test
    public void tappedDrmSoundFallsBackToDefault() {
        // Rows are None, Default, Classic Ring, so row 2 is this DRM sound without rights.
        ShadowDrmWithoutRights.drmUris.add(mClassic);
        // The phone plays its default ringtone at the settings URI too.
        SoundPickerStart.playable(Settings.System.DEFAULT_RINGTONE_URI, 30000);
        start(ringtonePicker().putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true));
        tap(2);
        // The tap is refused with a toast and the check moves to the default row instead.
        assertTrue(checked(1));
        assertEquals(RuntimeEnvironment.getApplication().getString(
                R.string.soundpicker_strings_missing_rights_txt), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, picked(done()));
    }

    @Test
    public void preselectedDrmSoundFallsBackToNone() {
        // The preselected Chime lacks rights, so the picker opens with None checked, shows a toast
        // and returns no data.
        ShadowDrmWithoutRights.drmUris.add(mChime);
        start(pickFrom(INTERNAL)
                .putExtra(SOUND + "include_none_item", true)
                .putExtra(SOUND + "preselected", mChime.toString()));
        assertTrue(checked(0));
        assertEquals(RuntimeEnvironment.getApplication().getString(
                R.string.soundpicker_strings_missing_rights_txt), ShadowToast.getTextOfLatestToast());
        assertNull(done().getData());
    }

    @Test
    public void libraryTrackWithoutRightsIsNotAdded() {
        ShadowDrmWithoutRights.drmUris.add(mAutumn);
        start(ringtonePicker());
        addLibraryTrack(mAutumn);
        // A library track without rights is not appended, and its toast uses the ringtone-rights
        // string rather than the one for listed sounds.
        assertEquals(4, titles().size());
        assertEquals(RuntimeEnvironment.getApplication().getString(
                R.string.soundpicker_strings_missing_ringtonerights_txt),
                ShadowToast.getTextOfLatestToast());
    }

    // Cancel

    @Test
    public void cancelButtonAndBackKeyCancel() {
        start(ringtonePicker());
        tap(1);
        // Cancel must finish with RESULT_CANCELED and stop the running preview.
        mController.get().findViewById(R.id.button_cancel).performClick();
        assertTrue(mController.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mController.get()).getResultCode());
        assertFalse(mLastPlayer.isReallyPlaying());

        // start() replaces mController, so the Back key is checked on a fresh activity.
        start(ringtonePicker());
        tap(1);
        mController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(mController.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mController.get()).getResultCode());
    }

    // Survive recreation

    @Test
    public void checkedRowAndLibraryTrackSurviveRecreation() {
        // The internal list is Chime, Classic Ring, Xylophone, and the library adds Autumn Track
        // as row 3.
        start(pickFrom(INTERNAL));
        addLibraryTrack(mAutumn);
        tap(1);
        // After recreation both the appended row and the check on Classic Ring at row 1 must be
        // restored, and Done returns Classic Ring.
        mController.recreate();
        assertEquals("Autumn Track", titles().get(3));
        assertTrue(checked(1));
        assertEquals(mClassic, done().getData());
    }
}
