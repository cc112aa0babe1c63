/*
 * Lets the user choose one sound from a list and returns its content URI to whoever started this
 * activity. onCreate reads the launching intent, which is either the system ringtone-picker action
 * or a generic pick request with data and extras. It fills four slot cursors: slot 0 holds the
 * synthetic None and default rows, slot 1 the main query (optionally with a customized row merged
 * in), slot 2 external audio, and slot 3 a track picked from a music library. These slots are
 * stacked in a SoundPickerMergeCursor whose parallel URI array turns any merged row back into a
 * content URI. Clicking a row checks it and previews it through PreviewPlayer under transient
 * audio focus. done() maps the checked position back to a URI, and DRM rights are checked before
 * previewing or preselecting.
 */
package com.sonyericsson.suquashi.soundpicker;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Registers itself as the list click handler, as the preview player's stop listener and as the
 * audio focus listener, so all three kinds of event land in this one object's state.
 */
public class SoundPickerActivity extends ListActivity implements
        AdapterView.OnItemClickListener, PreviewPlayer.OnStoppedListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Logging gate; with DEBUG false neither helper writes anything, so the Debug calls below have
     * no effect at runtime.
     */
    static class Debug {
        private static final boolean DEBUG = false;

        static void e(String text) {
            if (DEBUG) {
                Log.e(TAG, text);
            }
        }

        static void d(String text) {
            if (DEBUG) {
                Log.d(TAG, text);
            }
        }
    }

    /**
     * Tags the music library pick so onActivityResult can recognise its reply.
     */
    private static final int REQUEST_CODE = 1;
    static final String TAG = "SoundPicker";
    private static final Uri INTERNAL_AUDIO_PATH = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
    private static final Uri EXTERNAL_AUDIO_PATH = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * Default and cap for the preview length handed to PreviewPlayer; the generic path clamps the
     * caller's value to MAX_PREVIEW_TIME.
     */
    private static final int DEFAULT_PREVIEW_TIME = 20;
    private static final int MAX_PREVIEW_TIME = 20;
    /**
     * Shared projection; every MatrixCursor and every query uses this column order, so the indexes
     * resolved in onCreate are valid for all four slots and for the merged cursor.
     */
    private static final String[] mCursorColumns = new String[] {
            "_id", "title", "artist"
    };
    /**
     * Per-type selection fragments, OR-ed together in onCreate according to the bits set in
     * mTypes.
     */
    private static final String SELECTION_FILTER_RINGTONE = "(" + AudioColumns.IS_RINGTONE + "=1)";
    private static final String SELECTION_FILTER_NOTFICATION =
            "(" + AudioColumns.IS_NOTIFICATION + "=1)";
    private static final String SELECTION_FILTER_ALARM = "(" + AudioColumns.IS_ALARM + "=1)";
    private static final String SORTING_STRING = "title";

    /**
     * Bitmask of RingtoneManager types; it also picks which actual default is resolved in
     * startPlayer.
     */
    private int mTypes;
    /**
     * URI of the track picked from the music library, shown as the last row of the merged list.
     */
    private Uri mLibUri;
    /**
     * Content URI of the main query feeding slot 1; it may be null in the generic path, and then
     * no main query is run.
     */
    private Uri mUri;
    /**
     * Row of the merged list that is checked, or -1 when none is checked; -1 keeps the done button
     * disabled.
     */
    private int mCheckedPosition = -1;

    /**
     * Bundle keys used to save and restore the checked row and the library track across
     * recreation.
     */
    static final String KEY_CHECKED_POSITION = "SoundPickerActivity_checked_position";
    static final String KEY_MUSIC_LIBRARY_ITEM = "SoundPickerActivity_music_library_item";
    static final String KEY_MUSIC_LIBRARY_URI = "SoundPickerActivity_music_library_uri";
    private SoundPickerMergeCursor mCursor = null;
    private boolean mIsRingtone;
    private String mAction;

    /**
     * Player states; PLAYER_FAILED hides the play icon and stops a second click on the same row
     * from retrying playback.
     */
    private static final int PLAYER_STOPPED = 0;
    private static final int PLAYER_PLAYING = 1;
    private static final int PLAYER_FAILED = 2;
    private int mPlayerState = PLAYER_STOPPED;
    private PreviewPlayer mPlayer = null;
    private int mIdIdx;
    private int mTitleIdx;
    private int mArtistIdx;
    private boolean mAllowDrm;
    private Button mDoneButton;
    private AudioManager mAudioManager;
    private ListView mList;
    private int mPlayingTime;
    private SoundPickerAdapter mAdapter;

    /**
     * Four source slots, starting as empty MatrixCursors so the merge always has valid sources;
     * onCreate and addMusicLibraryItem swap real cursors into slots 1–3.
     */
    private Cursor[] mCursors = new Cursor[] {
            new MatrixCursor(mCursorColumns), new MatrixCursor(mCursorColumns),
            new MatrixCursor(mCursorColumns), new MatrixCursor(mCursorColumns)
    };
    /**
     * Base URI for each slot, parallel to mCursors; withAppendedId on the entry for a row's slot
     * rebuilds that row's content URI. Slot 0 rows are resolved through the item flags instead.
     */
    private Uri[] mCursorsUri = new Uri[] {
    Uri.parse("empty"), Uri.parse("empty"), Uri.parse("empty"), Uri.parse("empty")
    };
    /**
     * True only when the None row was really added, always as position 0.
     */
    private boolean mNoneItemPresent = false;

    private boolean mMusicLibraryItemPresent = false;
    /**
     * Merged position of the default row: 1 when None sits before it, otherwise 0.
     */
    private int mDefaultItemPosition = 0;
    private boolean mDefaultItemPresent = false;
    private Uri mUriForDefaultItem;
    private boolean mIncludeDefaultItem = false;
    private boolean mIncludeCustomizedItem;
    /**
     * Starts as the customized row's index inside the slot 1 cursor (set in
     * createCustomizedCursor), then onCreate adds slot 0's row count; for example None plus
     * default (2 rows) and index 5 give 7.
     */
    private int mCustomizedItemPosition = 0;
    private String mTitleForCustomizedSound = null;
    private Uri mUriForCustomizedItem;
    private DrmManagerClient mDrmManagerClient = null;
    /**
     * Sentinel URI meaning "no sound": findPreselectedItem maps it to row 0 and startPlayer
     * returns without playing.
     */
    private Uri NONE = Uri.parse("");

    /**
     * Works in a fixed order: intent parsing, filling the slot cursors, building the list,
     * choosing the preselected row, then wiring the buttons. updateListData must come after
     * setContentView, because it needs mList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Assume canceled, enabling BACK to return safely.
        // Will be overridden for other results
        setResult(RESULT_CANCELED);

        Intent intent = this.getIntent();
        // Kept because done() and isOkToPlay choose the result format and the DRM action from it.
        mAction = intent.getAction();

        boolean includeNoneItem = true;
        boolean includeExternalSound = false;
        // Caller-supplied filter; in the ringtone path the type filters are OR-ed onto it.
        String selection = intent
                .getStringExtra("com.sonyericsson.mimetype.sound.selection");
        String sortOrder = null;
        String preSelectedItem = null;
        mDrmManagerClient = new DrmManagerClient(this);

        // Obtain handles to system services.
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(
                Context.AUDIO_SERVICE);

        // Ringtone picker path: queries internal audio sorted by title with the maximum preview
        // length; the silent row and external sounds are both included unless the caller says
        // otherwise.
        if (mAction.equals(RingtoneManager.ACTION_RINGTONE_PICKER)) {
            final String title = intent
                    .getStringExtra(RingtoneManager.EXTRA_RINGTONE_TITLE);
            if (title != null) {
                setTitle(title);
            }
            mUri = INTERNAL_AUDIO_PATH;

            sortOrder = SORTING_STRING;

            mPlayingTime = MAX_PREVIEW_TIME;

            includeNoneItem = intent.getBooleanExtra(
                    RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);

            includeExternalSound = intent.getBooleanExtra(
                    "com.sonyericsson.mimetype.sound.include_external_sound", true);

            mAllowDrm = intent.getBooleanExtra(
                    RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, true);

            // With no type extra the picker acts as a ringtone picker.
            mTypes = intent.getIntExtra(
                    RingtoneManager.EXTRA_RINGTONE_TYPE,
                    RingtoneManager.TYPE_RINGTONE);

            Uri preUri = intent
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);

            if (preUri != null) {
                preSelectedItem = preUri.toString();
            }

            mIncludeDefaultItem = intent.getBooleanExtra(
                    RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);

            mUriForDefaultItem = intent
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI);

            // Falls back to the system default ringtone URI so the default row always has
            // something to return.
            if (mUriForDefaultItem == null) {
                mUriForDefaultItem = Settings.System.DEFAULT_RINGTONE_URI;
            }

            // For example, TYPE_RINGTONE|TYPE_ALARM with no caller selection produces
            // "(IS_RINGTONE=1) OR (IS_ALARM=1)", which is wrapped in parentheses again further
            // down.
            if ((mTypes & RingtoneManager.TYPE_RINGTONE) == RingtoneManager.TYPE_RINGTONE) {
                selection = selection == null ? SELECTION_FILTER_RINGTONE : selection
                        + " OR " + SELECTION_FILTER_RINGTONE;
                mIsRingtone = true;
            }

            if ((mTypes & RingtoneManager.TYPE_NOTIFICATION) ==
                    RingtoneManager.TYPE_NOTIFICATION) {
                selection = selection == null ? SELECTION_FILTER_NOTFICATION : selection
                        + " OR " + SELECTION_FILTER_NOTFICATION;
            }

            if ((mTypes & RingtoneManager.TYPE_ALARM) == RingtoneManager.TYPE_ALARM) {
                selection = selection == null ? SELECTION_FILTER_ALARM : selection
                        + " OR " + SELECTION_FILTER_ALARM;
            }

        } else {

            // Generic path: the query URI comes from the intent data, and the None row and DRM are
            // opt-in.
            mUri = intent.getData();

            includeNoneItem = intent.getBooleanExtra(
                    "com.sonyericsson.mimetype.sound.include_none_item", false);

            mPlayingTime = intent.getIntExtra(
                    "com.sonyericsson.mimetype.sound.preview_play_time", DEFAULT_PREVIEW_TIME);

            // Clamps the requested preview length; a request of 30 becomes 20.
            if (mPlayingTime > MAX_PREVIEW_TIME) {
                mPlayingTime = MAX_PREVIEW_TIME;
            }

            mIncludeCustomizedItem = intent.getBooleanExtra(
                    "com.sonyericsson.mimetype.sound.show_customized", false);

            if (mIncludeCustomizedItem) {
                mUriForCustomizedItem = intent
                        .getParcelableExtra("com.sonyericsson.mimetype.sound.customized_uri");
                String title = intent.getStringExtra("com.sonyericsson.mimetype.sound.customized_title");
                // The title falls back to the last path segment of the customized URI, then to an
                // empty title, so the customized row never holds a null title.
                if (title == null) {
                    if (mUriForCustomizedItem != null) {
                        title = mUriForCustomizedItem.getLastPathSegment();
                    }
                }
                if (title == null) {
                    title = "";
                }
                mTitleForCustomizedSound = title;
            }

            mAllowDrm = intent.getBooleanExtra(
                    "com.sonyericsson.mimetype.sound.allow_drm", false);

            sortOrder = intent
                    .getStringExtra("com.sonyericsson.mimetype.sound.sort_order");
            preSelectedItem = intent
                    .getStringExtra("com.sonyericsson.mimetype.sound.preselected");

        }

        // The mCursor uses the four cursors in mCursors[] as its sources.
        mCursor = new SoundPickerMergeCursor(mCursors, mCursorsUri);

        // Normalised so that the length check below never sees null.
        if (selection == null) {
            selection = "";
        }

        if (sortOrder == null || sortOrder.length() == 0) {
            sortOrder = SORTING_STRING + " ASC";
        }

        // Resolved on the merged cursor; because every source shares mCursorColumns, these same
        // indexes work in getRow and in the adapter on any single cursor.
        mIdIdx = mCursor.getColumnIndex("_id");
        mTitleIdx = mCursor.getColumnIndex("title");
        mArtistIdx = mCursor.getColumnIndex("artist");

        // Wraps the whole filter so that a caller's own OR terms stay grouped as one expression.
        if (selection.length() > 0) {
            selection = "( " + selection + " )";
        }

        // Should we show "None"?
        // if None isn't added now, it can't be selected.
        // Use mNoneItemPresent to see if it exists or not.
        if (includeNoneItem) {
            // The None row has id 0 and a null artist, so the adapter draws it with the one-line
            // layout.
            Object[] row = new Object[mCursorColumns.length];
            row[mIdIdx] = 0;
            row[mTitleIdx] = getResources()
                    .getString(R.string.soundpicker_strings_none_txt);
            row[mArtistIdx] = null;

            // Slot 0 is a MatrixCursor from the field initialiser, so this branch adds the row and
            // sets the flag that done() and startPlayer rely on.
            if (mCursors[0] instanceof MatrixCursor) {
                ((MatrixCursor) mCursors[0]).addRow(row);
                mNoneItemPresent = true;
            } else {
                mNoneItemPresent = false;
            }
        }

        if (mIncludeDefaultItem) {
            Resources res = getResources();

            // The default row is shown only if the platform string resource is found; an
            // identifier of 0 leaves mDefaultItemPresent false.
            int defaultRes = res.getIdentifier("ringtone_default",
                    "string", "android");

            if (defaultRes != 0) {
                mDefaultItemPosition = (includeNoneItem) ? 1 : 0;
                Object[] row = new Object[mCursorColumns.length];
                // The row id equals its position (0 or 1), which matches mDefaultItemPosition.
                row[mIdIdx] = mDefaultItemPosition;
                row[mTitleIdx] = res.getString(defaultRes);
                row[mArtistIdx] = null;

                if (mCursors[0] instanceof MatrixCursor) {
                    ((MatrixCursor) mCursors[0]).addRow(row);
                    mDefaultItemPresent = true;
                } else {
                    mDefaultItemPresent = false;
                }
            }
        }

        // Get the audio list from the different paths
        if (mUri != null) {

            // Main query for slot 1, using the combined selection and sort order.
            Cursor tmpCursor = getContentResolver().query(mUri,
                    mCursorColumns, selection, null, sortOrder);

            // Rebuilds the result as a MatrixCursor with the customized row spliced in; the rows
            // are copied, so the original query cursor is closed in finally even if the copy
            // throws.
            if (mIncludeCustomizedItem && tmpCursor != null) {
                MatrixCursor cursorForCustomizedItem = new MatrixCursor(mCursorColumns);
                Object[] row = new Object[mCursorColumns.length];
                row[mIdIdx] = 0;
                row[mTitleIdx] = mTitleForCustomizedSound;
                row[mArtistIdx] = "<unknown>";
                cursorForCustomizedItem.addRow(row);

                Cursor c = tmpCursor;
                try {
                    tmpCursor = this.createCustomizedCursor(c, cursorForCustomizedItem);
                } finally {
                    c.close();
                }
            }

            if (tmpCursor != null) {
                // Storing the slot URI alongside the cursor lets rows from this slot be turned
                // back into content URIs.
                mCursors[1] = tmpCursor;
                mCursorsUri[1] = mUri;
            } else {
                Debug.e("query() returned a null cursor");
            }
        }

        // External audio goes to slot 2 with the same filter and sort order.
        if (includeExternalSound) {

            Cursor tmpCursor = getContentResolver().query(
                    EXTERNAL_AUDIO_PATH, mCursorColumns, selection,
                    null, sortOrder);

            if (tmpCursor != null) {
                mCursors[2] = tmpCursor;
                mCursorsUri[2] = EXTERNAL_AUDIO_PATH;
            } else {
                Debug.e("query() returned a null cursor");
            }
        }

        setContentView(R.layout.soundpicker);
        mList = getListView();

        // call after setContentView() and getListView()
        updateListData();

        mList.setItemsCanFocus(true);
        // Only one item can be selected
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setOnItemClickListener(this);

        // Converts mCustomizedItemPosition from an index inside slot 1 to a merged-list position
        // by adding slot 0's rows.
        if (mCursors[0] instanceof MatrixCursor) {
            mCustomizedItemPosition += ((MatrixCursor) mCursors[0]).getCount();
        }

        // Set which item in the list should be selected
        if (preSelectedItem != null) {
            // Returns -1 when the URI cannot be matched; in that case nothing is scrolled to and
            // done stays disabled below.
            mCheckedPosition = findPreselectedItem(preSelectedItem);

            if (mCheckedPosition >= 0) {
                mList.setSelectionFromTop(mCheckedPosition, 0);
            }
        } else if (includeNoneItem) {
            mCheckedPosition = 0;
            mList.setSelectionFromTop(mCheckedPosition, 0);
        }

        mPlayer = null;
        mDoneButton = (Button) findViewById(R.id.button_done);

        mDoneButton.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                done();
            }
        });

        // If no item is checked, disable the done button
        if (mCheckedPosition < 0) {
            mDoneButton.setEnabled(false);
        }

        Button b = (Button) findViewById(R.id.button_cancel);

        b.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                cancel();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that offers the music library entry.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.layout.soundpicker_menu, menu);
        return true;
    }

    /**
     * Called when menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The music library entry opens an external track picker; other items go to the default
        // handling.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.music_library:
                callMusicLibrary();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * @param originalCursor The cursor that is the original audio source of the
     *            tones
     * @param customizationCursor The cursor where the customized tones has been
     *            added
     * @return a cursor holding the rows of both cursors, ordered by title
     */
    private MatrixCursor createCustomizedCursor(
            Cursor originalCursor, Cursor customizationCursor) {

        // CursorJoiner walks both cursors in step, comparing their title columns, and expects both
        // to be sorted ascending on that key. The result is the original rows with the customized
        // row placed at its title's spot. For example, originals A, C and customized B yield LEFT
        // A, RIGHT B (position 1), LEFT C. When the titles are equal (BOTH), the original row goes
        // first and the customized row right after it.
        MatrixCursor returnCursor = new MatrixCursor(mCursorColumns);
        String[] keyColumns = {
            "title"
        };

        // This CursorJoiner describes two "joined" cursors. Iterating over this
        // iterator gives the opportunity to differ two cursors depending on the
        // corresponding columns.
        CursorJoiner joiner = new CursorJoiner(originalCursor, keyColumns, customizationCursor,
                keyColumns);

        // The joiner creates a list of Results. These results describe which
        // of two cursors a certain row comes from.
        for (CursorJoiner.Result joinerResult : joiner) {

            switch (joinerResult) {

                case LEFT:
                    // Row came from leftCursor in original Cursor.
                    returnCursor.addRow(getRow(originalCursor));
                    break;

                case RIGHT:
                    // Row came from rightCursor customized Cursor.
                    returnCursor.addRow(getRow(customizationCursor));
                    mCustomizedItemPosition = returnCursor.getCount() - 1;
                    break;

                case BOTH:
                    // Row exist in both cursors
                    returnCursor.addRow(getRow(originalCursor));
                    returnCursor.addRow(getRow(customizationCursor));
                    mCustomizedItemPosition = returnCursor.getCount() - 1;
                    break;
            }
        }
        return returnCursor;
    }

    /**
     * @param cursor cursor to copy row from
     * @return row in object array from cursor row
     */
    private Object[] getRow(Cursor cursor) {
        // Reads the current row of whichever cursor the joiner has just moved; the id is copied as
        // a long so it survives into the MatrixCursor.
        Object[] row = new Object[mCursorColumns.length];

        String title = cursor.getString(mTitleIdx);
        String artist = cursor.getString(mArtistIdx);
        long id = cursor.getLong(mIdIdx);

        row[mIdIdx] = id;
        row[mTitleIdx] = title;
        row[mArtistIdx] = artist;
        return row;
    }

    /**
     * Rebuilds the merged cursor and the adapter over the current slots; it has to run again after
     * slot 3 is replaced so the library row appears as the last row.
     */
    private void updateListData() {

        mCursor = new SoundPickerMergeCursor(mCursors, mCursorsUri);
        mAdapter = new SoundPickerAdapter(this, mCursor);

        mList.setAdapter(mAdapter);
    }

    /**
     * Checks in order: the DRM fallback, the default row, the customized row, the None sentinel,
     * then a linear scan. The scan matches both the id and the slot base URI, because an internal
     * and an external sound can share an id such as 5. A URI still unmatched is tried as a library
     * track, which becomes the last row. Any exception, such as parseId on a URI without a numeric
     * last segment, yields -1.
     */
    private int findPreselectedItem(String preSel) {
        try {
            int pos = 0;
            Uri uri = Uri.parse(preSel);

            // missingDrmLicense may swap in the default or None URI and move mCheckedPosition, so
            // the checks below then match the fallback row.
            if (!isOkToPlay(uri)) {
                uri = missingDrmLicense(uri);
            }

            if (mIncludeDefaultItem && uri.equals(mUriForDefaultItem)) {
                return mDefaultItemPosition;
            }

            if (mIncludeCustomizedItem && uri.equals(mUriForCustomizedItem)) {
                return mCustomizedItemPosition;
            }

            if (uri.equals(NONE)) {
                // assume this is the "None" item.
                return 0;
            }

            long id = ContentUris.parseId(uri);

            mCursor.moveToFirst();

            while (!mCursor.isAfterLast()) {
                long id2 = mCursor.getLong(mIdIdx);

                if (id == id2
                        && ContentUris
                                .withAppendedId(mCursor.getCurrentUri(), id2)
                                .equals(uri)) {
                    return pos;
                }
                pos++;
                mCursor.moveToNext();
            }

            if (addMusicLibraryItem(uri)) {
                mLibUri = uri;
                mMusicLibraryItemPresent = true;
                return mCursor.getCount() - 1;
            }

        } catch (Exception e) {
            Debug.e(Arrays.toString(e.getStackTrace()));
        }
        return -1;
    }

    /**
     * Leaving the foreground stops any preview; onStopped then resets the state, redraws the icons
     * and releases audio focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        stopPlayer();
        onStopped();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The library row lives only in slot 3, which onCreate does not rebuild, so its URI is
        // saved together with the checked position.
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CHECKED_POSITION, mCheckedPosition);
        outState.putBoolean(KEY_MUSIC_LIBRARY_ITEM, mMusicLibraryItemPresent);
        if (mMusicLibraryItemPresent) {
            outState.putParcelable(KEY_MUSIC_LIBRARY_URI, mLibUri);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so re-adding the library row here makes a saved last-row position
        // valid again before the done button state is recomputed.
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            mCheckedPosition = savedInstanceState.getInt(KEY_CHECKED_POSITION, -1);
            mMusicLibraryItemPresent = savedInstanceState.getBoolean(KEY_MUSIC_LIBRARY_ITEM, false);
            if (mMusicLibraryItemPresent) {
                mLibUri = savedInstanceState.getParcelable(KEY_MUSIC_LIBRARY_URI);
                if (mLibUri != null) {
                    addMusicLibraryItem(mLibUri);
                }
            }
            mDoneButton.setEnabled(mCheckedPosition >= 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first BACK event cancels; repeats and other keys return false.
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    cancel();
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        // Closing the merged cursor also closes its source cursors; the DRM client is released and
        // cleared so it is not used again.
        super.onDestroy();
        // Stop the player
        stopPlayer();

        if (mCursor != null) {
            mCursor.close();
        }
        mDrmManagerClient.release();
        mDrmManagerClient = null;
    }

    /**
     * The order of the checks matters: None at 0, then default, then the library row (always the
     * last row), then the customized row, then any other row through its slot URI. For example,
     * None and default plus 10 main rows and a library row give a count of 13, so index 12 returns
     * mLibUri. An out-of-range index returns RESULT_CANCELED with a null URI.
     */
    private void done() {
        stopPlayer();
        mAudioManager.abandonAudioFocus(this);

        Uri resultUri;
        int idx = mCheckedPosition;
        int resultCode = RESULT_OK;
        if (idx == 0 && mNoneItemPresent) {
            resultUri = null;
        } else if (idx == mDefaultItemPosition && mDefaultItemPresent) {
            resultUri = mUriForDefaultItem;
        } else if (idx + 1 == mCursor.getCount() && mMusicLibraryItemPresent) {
            resultUri = mLibUri;
        } else if (idx == mCustomizedItemPosition && mIncludeCustomizedItem) {
            resultUri = mUriForCustomizedItem;
        } else if (idx >= 0 && idx < mCursor.getCount()) {
            mCursor.moveToPosition(idx);
            long id = mCursor.getLong(mIdIdx);

            resultUri = ContentUris
                    .withAppendedId(mCursor.getCurrentUri(), id);
        } else {
            resultUri = null;
            resultCode = RESULT_CANCELED;
        }

        // Result uri will be null if RESULT_CANCEL
        if (mAction.equals(RingtoneManager.ACTION_RINGTONE_PICKER)) {
            Intent resultIntent = new Intent();

            resultIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, resultUri);
            // Provide a non-null result intent (the uri may be null if RESULT_CANCELED)
            setResult(resultCode, resultIntent);
        } else {
            setResult(resultCode, new Intent()
                    .setData(resultUri));
        }

        Debug.d("done() resultUri=" + resultUri);
        finish();
    }

    /**
     * Releases the preview and audio focus before returning a bare RESULT_CANCELED.
     */
    private void cancel() {
        stopPlayer();
        mAudioManager.abandonAudioFocus(this);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Asks any activity that handles the track MIME type to pick one; the reply arrives in
     * onActivityResult under REQUEST_CODE.
     */
    private void callMusicLibrary() {
        stopPlayer();

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/track");

        if (mAllowDrm) {
            intent.putExtra("com.sonyericsson.mimetype.sound.allow_drm", true);
        }
        try {
            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // No Music Library was found
            Debug.e("Music Library not found");
            // With no handler installed, the attempt is only logged and the list stays unchanged.
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only an accepted reply to the library request is handled; a track without valid DRM
        // rights shows a toast and leaves the current selection unchanged.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Uri newLibUri = intent.getData();

                if (!isOkToPlay(newLibUri)) {
                    // No valid DRM rights for the picked file
                    CharSequence text = getResources().getString(
                            R.string.soundpicker_strings_missing_ringtonerights_txt);
                    Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                if (addMusicLibraryItem(newLibUri)) {
                    mLibUri = newLibUri;
                    mMusicLibraryItemPresent = true;
                    // Clicking the new last row checks it and starts its preview through
                    // onItemClick; the list then scrolls to it.
                    mList.performItemClick(null, mCursor.getCount() - 1, 0);
                    mList.setSelectionFromTop(mCursor.getCount() - 1, 0);
                }
            }
        }
    }

    /**
     * Queries the picked URI itself, filtered to its own id, and accepts it only if a row comes
     * back. The old slot 3 cursor is closed and replaced, so at most one library row exists. An
     * empty cursor is closed, and a RuntimeException from parsing or querying returns false.
     */
    private boolean addMusicLibraryItem(Uri uri) {
        boolean fileExists = false;
        try {
            long id = ContentUris.parseId(uri);

            Cursor tmpCursor = getContentResolver().query(uri,
                    mCursorColumns, AudioColumns._ID + "=" + id,
                    null, null);
            if (tmpCursor != null) {
                if (tmpCursor.moveToNext()) {
                    mCursors[3].close();
                    mCursors[3] = tmpCursor;

                    updateListData();
                    fileExists = true;
                } else {
                    tmpCursor.close();
                }
            }
        } catch (RuntimeException e) {
            // Do nothing, leave fileExists as false.
        }
        return fileExists;
    }

    /**
     * A new row stops any preview, becomes checked and starts its own preview. Clicking the
     * checked row again toggles between stop and play, except after a failed init. invalidateViews
     * redraws the radio buttons and play/stop icons.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        if (mCheckedPosition != position) {

            if (mPlayerState == PLAYER_PLAYING) {
                stopPlayer();
            }
            mCheckedPosition = position;

            startPlayer();

        } else {

            if (mPlayerState == PLAYER_PLAYING) {
                stopPlayer();
                mAudioManager.abandonAudioFocus(this);
            } else if (mPlayerState != PLAYER_FAILED) {
                startPlayer();
            }
        }

        mList.invalidateViews();
    }

    private void startPlayer() {
        Uri uri;
        final int position = mCheckedPosition;

        // Out-of-range rows and the None row play nothing; choosing None still enables done,
        // because silence is a valid pick.
        if (position < 0 || position >= mCursor.getCount() ||
                (mNoneItemPresent && position <= 0)) {
            if (mNoneItemPresent && position == 0) {
                mDoneButton.setEnabled(true);
            }
            return;
        }
        mCursor.moveToPosition(position);

        // Resolves the URI in the same way as done(): library last row, default, customized, then
        // the slot URI plus row id.
        if (mMusicLibraryItemPresent && position + 1 == mCursor.getCount()) {
            uri = mLibUri;
        } else if (mDefaultItemPresent && position == mDefaultItemPosition) {
            uri = mUriForDefaultItem;
        } else if (mIncludeCustomizedItem && position == mCustomizedItemPosition) {
            uri = mUriForCustomizedItem;
        } else {
            long id = mCursor.getLong(mIdIdx);
            uri = ContentUris.withAppendedId(mCursor.getCurrentUri(), id);
        }

        Debug.d("startPlayer(): Uri " + uri + ", mCheckedPosition "
                + mCheckedPosition + ", mMusicLibraryItemPresent= "
                + mMusicLibraryItemPresent);

        // Translate system default URI to a uri we can actually play
        if (uri.equals(Settings.System.DEFAULT_RINGTONE_URI)) {
            uri = RingtoneManager.getActualDefaultRingtoneUri(this, mTypes);

            if (uri == null) {
                uri = NONE;
            }
        }

        if (!isOkToPlay(uri)) {
            uri = missingDrmLicense(uri);
        }

        // NONE is the default uri if no default can be chosen
        if (uri.equals(NONE)) {
            return;
        }

        // Focus is requested before the player is built; if init succeeds but focus is denied, the
        // player is stopped at once and done stays enabled because the sound is playable.
        boolean focusGained = audioFocusGained();

        mPlayer = new PreviewPlayer(this, uri, mPlayingTime);
        if (mPlayer.init()) {
            mDoneButton.setEnabled(true);
            if (!focusGained) {
                stopPlayer();
                return;
            }
            try {
                mPlayer.setOnStoppedListener(this);
                mPlayer.start();
                mPlayerState = PLAYER_PLAYING;
            } catch (IllegalStateException e) {
                Debug.e("failed to start player");
                mPlayerState = PLAYER_STOPPED;
            }
        } else {
            // A failed init disables done and marks the row PLAYER_FAILED, which hides its icon
            // and blocks a retry by clicking it again.
            mDoneButton.setEnabled(false);
            Debug.e("Failed to initialize player");
            mPlayerState = PLAYER_FAILED;
        }
    }

    private boolean audioFocusGained() {
        // Asks for transient focus on the music stream, so other audio can resume after the
        // preview.
        int result = mAudioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    private boolean isDrm(Uri uri) {
        boolean isDrm = false;
        try {
            // Any lookup failure counts as non-DRM, which lets isOkToPlay pass the URI.
            isDrm = mDrmManagerClient.canHandle(uri, null);
        } catch (Exception e) {
            Debug.e("DRM Lookup Failed : " + e.toString());
        }
        return isDrm;
    }

    // Should only be used to see if DRM can be played or not
    private boolean isOkToPlay(Uri uri) {
        int status;
        boolean result = true;

        // Non-DRM content always passes. The ringtone picker checks rights for the RINGTONE
        // action; other callers check rights with the default action and compare the status to
        // ERROR_NONE.
        if (isDrm(uri)) {
            if (mAction.equals(RingtoneManager.ACTION_RINGTONE_PICKER)) {
                status = mDrmManagerClient.checkRightsStatus(uri,
                        DrmStore.Action.RINGTONE);

                result = status == DrmStore.RightsStatus.RIGHTS_VALID;
            } else {
                status = mDrmManagerClient.checkRightsStatus(uri);

                result = status == DrmManagerClient.ERROR_NONE;
            }
        }
        return result;
    }

    /**
     * Falls back to the default row first, then None, moving the check and scrolling there; with
     * neither present the URI is returned unchanged. The missing-rights toast is shown in every
     * case.
     */
    public Uri missingDrmLicense(Uri uri) {
        Debug.e("Missing license for DRM file");
        if (mDefaultItemPresent) {
            Debug.e("Changing to default: " + mDefaultItemPosition);
            mCheckedPosition = mDefaultItemPosition;
            scrollToPosition(mDefaultItemPosition);
            uri = mUriForDefaultItem;
        } else if (mNoneItemPresent) {
            Debug.e("Changing to none");
            mCheckedPosition = 0;
            scrollToPosition(0);
            uri = NONE;
        }

        CharSequence text = getResources().getString(
                R.string.soundpicker_strings_missing_rights_txt);
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
        return uri;
    }

    private void scrollToPosition(int position) {
        // Posted to the list so the scroll runs on a later pass of the UI thread, after current
        // work such as an adapter change.
        mList.post(new Runnable() {
            public void run() {
                mList.setSelectionFromTop(position, 0);
            }
        });
    }

    /**
     * Binds merged rows to one-line or two-line views and draws the radio button and play/stop
     * icon from the activity's checked row and player state.
     */
    private class SoundPickerAdapter extends CursorAdapter {

        private LayoutInflater mInflater;
        private static final int VIEW_TYPE_ONE_LINE = 0;
        private static final int VIEW_TYPE_TWO_LINES = 1;

        /**
         * Caches the view lookups on each row view through its tag, so bindView does not search
         * the view tree.
         */
        class ViewHolder {
            TextView mTitle;
            TextView mArtist;
            ImageView mLeftIcon;
            CompoundButton mCompoundButton;
        }

        public SoundPickerAdapter(Context context, Cursor cursor) {
            super(context, cursor);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            final int position = cursor.getPosition();

            holder.mTitle.setText(cursor.getString(mTitleIdx));

            // One-line rows have no artist view, which is why this field may be null.
            if (holder.mArtist != null) {
                holder.mArtist.setText(cursor.getString(mArtistIdx));
            }

            final boolean isChecked = (position == mCheckedPosition);
            holder.mCompoundButton.setChecked(isChecked);

            // Only the checked row gets an icon: stop while playing, play otherwise. The None row
            // and a failed row get none.
            if (isChecked && !(mNoneItemPresent && position <= 0)
                    && mPlayerState != PLAYER_FAILED) {
                holder.mLeftIcon.setImageResource(mPlayerState == PLAYER_PLAYING
                        ? R.drawable.semc_soundpicker_stop : R.drawable.semc_soundpicker_play);
                holder.mLeftIcon.setVisibility(View.VISIBLE);
            } else {
                holder.mLeftIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            String artist = cursor.getString(mArtistIdx);
            // A null artist or the literal "<unknown>" (which the customized row uses) selects the
            // one-line layout.
            boolean oneLine = artist == null || artist.equals("<unknown>");

            View v = mInflater.inflate(
                    oneLine ? R.layout.soundpicker_one_line_list_item
                            : R.layout.soundpicker_two_line_list_item,
                    parent, false);

            final ViewHolder holder = new ViewHolder();
            holder.mTitle = (TextView) v.findViewById(R.id.title);
            holder.mArtist = oneLine ? null : (TextView) v.findViewById(R.id.artist);
            holder.mLeftIcon = (ImageView) v.findViewById(R.id.left_icon);
            holder.mCompoundButton = (CompoundButton) v.findViewById(R.id.radio_button);

            v.setTag(holder);
            return v;
        }

        @Override
        public int getItemViewType(int position) {
            // Uses the same rule as newView, so the ListView only recycles a view into a row that
            // needs the same layout.
            getCursor().moveToPosition(position);
            String artist = getCursor().getString(mArtistIdx);
            return (artist == null || artist.equals("<unknown>"))
                    ? VIEW_TYPE_ONE_LINE : VIEW_TYPE_TWO_LINES;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    /**
     * Called when the preview player stops and from onPause; it resets the state, redraws the
     * icons and releases audio focus.
     */
    public void onStopped() {
        mPlayerState = PLAYER_STOPPED;
        mPlayer = null;
        mList.invalidateViews();
        mAudioManager.abandonAudioFocus(this);
    }

    /**
     * Does nothing without a player; it does not release focus, so callers that need to release it
     * call abandonAudioFocus themselves.
     */
    private void stopPlayer() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer = null;
            mPlayerState = PLAYER_STOPPED;
        }
    }

    public void onAudioFocusChange(int focusChange) {

        // Any loss of focus, including a duckable one, stops the preview; regaining focus replays
        // the checked row.
        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                stopPlayer();
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                startPlayer();
                break;

            default:
                break;
        }
    }

    /**
     * Records the last position passed to onMove, so the slot that a merged row came from, and
     * that slot's URI, can be found.
     */
    private class SoundPickerMergeCursor extends MergeCursor {

        private int mCurrentPosition;
        private Uri[] mUris;

        private SoundPickerMergeCursor(Cursor[] cursors, Uri[] cursorUris) {
            super(cursors);
            mUris = cursorUris;
        }

        @Override
        public boolean onMove(int oldPosition, int newPosition) {
            mCurrentPosition = newPosition;
            return super.onMove(oldPosition, newPosition);
        }

        /**
         * Finds the first slot whose running total reaches the position, skipping empty slots.
         * With counts 2, 10, 0, 1, position 11 gives slot 1 (2+10 ≥ 12) and position 12 gives slot
         * 3. A position past the end falls back to slot 0.
         */
        private int getCurrentCursorPosition() {
            int lengthSum = 0;
            for (int i = 0; i < mCursors.length; i++) {
                int length = mCursors[i].getCount();
                if (lengthSum + length >= mCurrentPosition + 1) {
                    return i;
                }
                lengthSum += length;
            }
            Debug.e("Cursor couldn't be found, returning 0 to avoid array exception");
            return 0;
        }

        /**
         * Base URI for the current row's slot; callers append the row id to build its content URI.
         */
        private Uri getCurrentUri() {
            return mUris[getCurrentCursorPosition()];
        }

    }

}
