/*
 * Shows uploaded audio recordings grouped under drive headers and plays them one at a time through
 * a single MediaPlayer, with previous, play, pause and next buttons and a seek slider. The
 * caller's list of string maps is stored in the dialog arguments by init, read back by getData,
 * and turned by setMediaList into Media rows and Header rows in the adapter. Playback progress is
 * held in _audioState, and whether playback should run is held in the visibility of the pause
 * button. Edit mode lets the user check rows and delete them one after another through DeleteLoop.
 * Rows that have no local copy can be downloaded into the open document.
 */
package com.zenvitec.media.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.service.MediaBgTaskForDelete;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiButtonHeader;
import com.zenvitec.ui.dialog.UiDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MediaUploadedListDialog extends UiDialog implements
    AdapterView.OnItemClickListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnVideoSizeChangedListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * Bundle keys for the fromDocument flag, the media map list and the checked list position that
     * is saved across re-creation.
     */
    private static final String KEY_FROMDOCUMENT = "fromDocument";
    private static final String KEY_MEDIALIST = "mediaList";
    private static final String KEY_CURRENTINDEX = "currentIndex";

    // ListView
    private ListView _list;
    /**
     * Holds Header and Media rows in display order. Every section adds its header before its
     * media, so position 0 is always a header when the list is not empty, and the first playable
     * row is position 1.
     */
    private MediaItemAdapter _items;
    private UiButton _deleteButton;
    private UiButtonHeader _rightButton;

    // Players
    private MediaPlayer _audio;
    /**
     * Runs _timerJob every SLIDER_UPDATE_SPAN ms while playing, so that the slider follows the
     * playback position.
     */
    private UiTimer _timer;
    private Runnable _timerJob;
    /**
     * Set only when the dialog is opened from a document; its null state later decides
     * fromDocument in onCreateDialog.
     */
    private VcRecordingsManager _recordingsManager;

    // Controller
    private View _prevButton, _nextButton;
    /**
     * The play and pause buttons are never visible together, and isPlaying reads the pause
     * button's visibility as the wish to play.
     */
    private View _playButton, _pauseButton;
    private SeekBar _slider;
    /**
     * A list of Map<String, String>, one per uploaded media, keyed by the MEDIA_DATA_KEY
     * constants.
     */
    private List<Object> _mediaList;

    /**
     * RESET follows reset, error or dismiss. PREPARING follows prepareAsync. PAUSED follows
     * onPrepared, pause or completion. PLAYING follows start. Only PAUSED and PLAYING count as
     * prepared.
     */
    private enum AudioState
    {
        RESET, PREPARING, PAUSED, PLAYING
    };

    private AudioState _audioState = AudioState.RESET;
    /**
     * In milliseconds. When the prev button is pressed more than one second into a track, it
     * rewinds that track; otherwise it moves to the previous row.
     */
    private static final int SEEK_TO_PREV = 1000;
    /**
     * In milliseconds; 40 ms gives about 25 slider updates per second.
     */
    private static final int SLIDER_UPDATE_SPAN = 40;
    /**
     * True while the user drags the slider, so that updatePosition does not overwrite the thumb
     * under the finger.
     */
    private boolean _tracking = false;
    private boolean _isEditable = false;
    /**
     * Media chosen for deletion. Media equality is by record id, so the same recording can be in
     * the set only once.
     */
    private Set<Media> _checked = new HashSet<Media>();

    // Private Constants.
    private static final String MEDIA_DATA_KEY_DRIVE_ID = "driveId";
    private static final String MEDIA_DATA_KEY_REGIST_NAME = "registUserName";
    private static final String MEDIA_DATA_KEY_RECORD_ID = "recordId";
    /**
     * The start time value is divided by 1000 before TimeUtils converts it. The file size is
     * parsed as a long, so both keys must hold numeric strings.
     */
    private static final String MEDIA_DATA_KEY_START_DATE = "createMediaTime";
    private static final String MEDIA_DATA_KEY_TITLE = "title";
    private static final String MEDIA_DATA_KEY_URL = "url";
    private static final String MEDIA_DATA_KEY_FILE_SIZE = "fileSize";
    private static final String MEDIA_DATA_KEY_ORIGINAL_NAME = "originalName";

    // Public Methods
    /**
     * Initialize with parameters for later creation.
     * 
     * @param mediaList
     * @param fromDocument
     */
    public void init(List<Object> mediaList, boolean fromDocument)
    {
        // Create bundle for storing parameters.
        Bundle args = new Bundle();
        // Each element of mediaList must be a Map<String, String>, or the cast below throws
        // ClassCastException. Each map is copied into a HashMap so that the bundle holds plain
        // serializable maps.
        args.putBoolean(KEY_FROMDOCUMENT, fromDocument);

        // Convert the serializable object to kill dependence.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        for (Object m : mediaList) {
            Map<String, String> map = (Map<String, String>) m;
            list.add(new HashMap<String, String>(map));
        }
        args.putSerializable(KEY_MEDIALIST, list);

        // Set for creation.
        this.setArguments(args);
    }

    /**
     * Must run before anything reads _recordingsManager. When the dialog is opened from a
     * document, the manager is taken from the current editor document; otherwise it stays null.
     */
    private void getData(Bundle bundle)
    {
        // Get parameters.
        _mediaList = (List<Object>) bundle.getSerializable(KEY_MEDIALIST);
        boolean fromDocument = bundle.getBoolean(KEY_FROMDOCUMENT);

        // Create components.
        if (fromDocument) {
            NtEditorWindowController controller = NtEditorWindowController.getInstance();
            _recordingsManager = controller.getDocument().getRecordingsManager();
        }
        else {
            _recordingsManager = null;
        }
    }

    // Overrides
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Basic setup.
        mViewId = R.layout.dialog_media_uploaded_list;
        // The view, title and header button options are all set before super.onCreateDialog is
        // called.
        mTitleId = R.string.Voice_UploadedFiles_Title;
        mClose = false;
        mDone = false;
        mCancel = false;
        mBack = true;

        getData(getArguments());

        // The dialog counts as opened from a document exactly when getData found a recordings
        // manager.
        boolean fromDocument = _recordingsManager != null;
        // Manager used to check which media already exist locally; null when recording is not available.
        VcRecordingsManager manager = _recordingsManager;
        // When the start-recording command is disabled, manager is cleared. setMediaList then gets
        // no set of local tickets, and no row is marked downloadable.
        if (fromDocument) {
            NtEditorWindowController controller = NtEditorWindowController.getInstance();
            if (!controller.getCommandManager().isCommandEnabled(NtCommand.CMD_VC_START_RECORDING)) {
                manager = null;
            }
        }
        Dialog dlg = super.onCreateDialog(savedInstanceState);

        // Create AV objects.
        if (_audio == null) {
            // The player is created only once per dialog instance, so it and _audioState survive
            // re-creation of the view. onDismiss releases the player and nulls it, so the next
            // creation builds a new one.
            _audio = new MediaPlayer();
            _audio.setOnCompletionListener(this);
            _audio.setOnSeekCompleteListener(this);
            _audio.setOnPreparedListener(this);
            _audio.setOnVideoSizeChangedListener(this);
            _audio.setOnErrorListener(this);
            _audio.setOnBufferingUpdateListener(this);
            _audio.setVolume(1, 1);
        }
        if (_timer == null) {
            _timer = new UiTimer();
            _timerJob = new Runnable() {
                @Override
                public void run()
                {
                    updatePosition();
                }
            };
        }

        // Header button.

        _rightButton = (UiButtonHeader) dlg.findViewById(R.id.dlg_right_button);
        // The right header button toggles edit mode; updateEditable switches its title and image
        // between Done and Edit.
        _rightButton.setVisibility(View.VISIBLE);
        _rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                setEditable(!_isEditable);
            }
        });

        // When the dialog is not opened from a document, the left header button is titled Close.
        if (!fromDocument) {
            UiButtonHeader btn = (UiButtonHeader) dlg.findViewById(R.id.dlg_left_button);
            btn.setTitle(R.string.Msg_CLOSE);
        }

        _deleteButton = (UiButton) dlg.findViewById(R.id.medialist_delete);
        _deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Deletion runs only after the user confirms with the positive button.
                CmUtils.selectDialog(R.string.Voice_Msg_DeleteFile_Message, 0,
                    R.string.Voice_DeleteOk,
                    R.string.Msg_CANCEL,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteItems();
                            }
                        }
                    },
                    true);
            }
        });

        // Brings the delete button and header button in line with _isEditable, which keeps its
        // value when the view is re-created.
        updateEditable();

        // List
        _list = (ListView) dlg.findViewById(R.id.medialist_list);
        _list.setOnItemClickListener(this);

        // Prev-Play/Pause-next
        _playButton = dlg.findViewById(R.id.medialist_play);
        // The play button is enabled only once the player is prepared (by onPrepared or
        // initButtonStates), so start is called only on a prepared player.
        _playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                CmLog.debug("medialist : start");
                _audio.start();
                _audioState = AudioState.PLAYING;
                setPlaying(true);
            }
        });
        _pauseButton = dlg.findViewById(R.id.medialist_pause);
        _pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                pause();
            }
        });
        _prevButton = dlg.findViewById(R.id.medialist_prev);
        _prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                prevTrack();
            }
        });
        _nextButton = dlg.findViewById(R.id.medialist_next);
        _nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                nextTrack();
            }
        });
        _slider = (SeekBar) dlg.findViewById(R.id.medialist_slider);
        _slider.setOnSeekBarChangeListener(this);
        _slider.setEnabled(false);

        // Set items, ListView, state of components.
        if (_items == null) {
            // The rows are built only the first time; on re-creation the existing adapter and its
            // rows are reused.
            _items = new MediaItemAdapter(getActivity(), new ArrayList<MediaItem>());
            // Holds the tickets of recordings the manager already has locally. It stays null when
            // no manager is available, and then no row becomes downloadable.
            Set<String> exists = null;
            if (manager != null) {
                exists = new HashSet<String>(manager.getAllTickets());
            }
            setMediaList(_mediaList, exists);
        }
        _list.setAdapter(_items);

        // Restore state on view change.
        restoreInstanceStateIfAvailable(dlg);

        // A count below 2 means the list is empty or holds only a header, so there is nothing to
        // prepare.
        if (_items.getCount() < 2) {
            initButtonStates();
        }
        else {
            int index;
            // Position 1 is the first media row under the leading header. After re-creation, the
            // position saved by onSaveInstanceState is used instead.
            if (savedInstanceState == null) {
                index = 1;
            }
            else {
                index = savedInstanceState.getInt(KEY_CURRENTINDEX, 1);
            }
            // A new track is prepared only when the player is idle. A player that is already
            // prepared or playing (kept from before re-creation) only has its buttons refreshed.
            if (_audioState == AudioState.RESET) {
                _list.setItemChecked(index, true);
                prepareToPlay(index);
            }
            else {
                initButtonStates();
            }
        }

        return dlg;
    }

    /**
     * Sections are keyed by drive id in a TreeMap, so they appear in string order of the id. For
     * example, "10" comes before "9". The drives that cannot be resolved all share the single
     * deleted section, which is shown last.
     */
    private void setMediaList(List<Object> mediaList, Set<String> exists)
    {
        Map<String, Section> drives = new TreeMap<String, Section>();
        Section deleted = new Section();

        for (Object o : mediaList) {
            Media media = new Media(o);
            // A row is downloadable only when a set of local tickets is given and its ticket is
            // not in it.
            if (exists != null && !exists.contains(media.getTicket())) {
                media.setDownloadable(true);
            }
            String driveId = media.getDriveId();

            Section section = drives.get(driveId);
            // The first media seen for a drive id creates its section. An unresolved drive id is
            // mapped to the shared deleted section, so later media with that id land there too.
            if (section == null) {
                section = new Section(driveId);
                if (section.isDeleted()) {
                    section = deleted;
                }
                drives.put(driveId, section);
            }
            section.add(media);
        }

        // Entries that point to the deleted section are skipped here and are added once after this
        // loop. Each other section is sorted by start time and added as a header followed by its
        // media.
        for (Map.Entry<String, Section> entry : drives.entrySet()) {
            Section section = entry.getValue();

            if (!section.isDeleted()) {
                section.sort();
                _items.add(new Header(section.getName()));
                for (Media media : section.items()) {
                    _items.add(media);
                }
            }
        }

        if (!deleted.items().isEmpty()) {
            deleted.sort();
            _items.add(new Header(CmUtils.loadString(R.string.Voice_DeletedShareDrive)));
            for (Media media : deleted.items()) {
                _items.add(media);
            }
        }
        // Play stays disabled until onPrepared enables it.
        enableButton(_playButton, false);
    }

    /**
     * Clearing the checked set and notifying the adapter makes every visible row rebind, showing
     * or hiding its checkbox with nothing checked.
     */
    private void setEditable(boolean editable)
    {
        _isEditable = editable;
        _checked.clear();
        _items.notifyDataSetChanged();

        updateEditable();
    }

    private void updateEditable()
    {
        _deleteButton.setVisibility(_isEditable ? View.VISIBLE : View.GONE);
        _rightButton.setTitle(_isEditable ? R.string.Button_Done_J
            : R.string.Button_Edit);
        _rightButton.setImageResource(_isEditable ? R.drawable.control_button_header_purple
            : R.drawable.control_button_header_blue);
    }

    /**
     * DeleteLoop copies the checked set and starts deleting at once in its constructor.
     */
    private void deleteItems()
    {
        new DeleteLoop(_checked);
    }

    /**
     * The delete button is enabled when the set goes from empty to one item and disabled when it
     * becomes empty again. Rebinding a row may report the same state again, which leaves the set
     * unchanged.
     */
    private void selectItem(Media media, boolean selected)
    {
        if (selected) {
            if (_checked.isEmpty()) {
                _deleteButton.setEnabled(true);
            }
            _checked.add(media);
        }
        else {
            _checked.remove(media);
            if (_checked.isEmpty()) {
                _deleteButton.setEnabled(false);
            }
        }
    }

    /**
     * Imports the recording into the open document's recordings controller using its URL, record
     * id, ticket, title and start time. The completion callback arrives asynchronously.
     */
    private void download(final Media media, final MediaViewHolder holder)
    {
        NtEditorWindowController controller = NtEditorWindowController.getInstance();
        VcRecordingsController recordings = controller.getMainSheet().getRecordingsController();
        recordings.importRecordingFromServer(media.getUrl(), media.getRecordId(), media.getTicket(),
            media.getTitle(),
            media.getStartTime(),
            new VcRecordingsManager.IVcImportFromServerCompletionAction() {
                // 非同期
                @Override
                public void onCompletion(String ticket)
                {
                    // A null ticket means the import failed. The row is marked downloadable again,
                    // and its holder is refreshed on the UI thread. update only rebinds if the
                    // holder still shows this media, since the view may have been recycled for
                    // another row.
                    if (ticket == null) {
                        // エラーを表示
                        VcUtil.VcResultCheck.showError(CmUtils
                            .loadString(R.string.Voice_Msg_Error_FailedToDownload_Message));

                        // ダウンロード可能型に戻す
                        media.setDownloadable(true);

                        // リストを更新
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                holder.update(media);
                            }
                        });
                    }
                }
            });
    }

    /**
     * Looks for a local .m4a cache file named from the ticket. It returns null when the file is
     * absent, and prepareToPlay then streams from the URL instead.
     */
    private File getCacheFile(String ticket)
    {
        String cacheName = MediaUtil.createCacheFileName(ticket, ".m4a");
        File file = new File(VcUtil.getCacheDir(), cacheName);
        if (!file.exists()) {
            file = null;
        }
        return file;
    }

    /**
     * When playback stops, the timer is cancelled and the slider is updated one last time, so it
     * shows the position where playback stopped.
     */
    private void setPlaying(boolean play)
    {
        _playButton.setVisibility(play ? View.GONE : View.VISIBLE);
        _pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
        if (play) {
            _timer.schedule(_timerJob, SLIDER_UPDATE_SPAN, SLIDER_UPDATE_SPAN);
        }
        else {
            _timer.cancel();
            updatePosition();
        }
    }

    /**
     * 次へボタン処理。
     */
    private void nextTrack()
    {
        int count = _list.getCount();
        int checked = _list.getCheckedItemPosition();

        // Moves forward past header rows. With rows [H, A, B, H, C] and B checked (2), position 3
        // is a header, so C (4) is chosen. With nothing checked (-1), the search starts at header
        // 0 and lands on 1.
        ++checked;
        if (checked < count) {
            while (checked < count && _items.getItem(checked).isHeader()) {
                ++checked;
            }
            if (checked >= count) {
                return;
            }
            _list.setItemChecked(checked, true);
            _list.smoothScrollToPosition(checked);
            prepareToPlay(checked);
        }
    }

    /**
     * 前へボタン処理。
     */
    private void prevTrack()
    {
        int pos = _audio.getCurrentPosition();
        // More than one second into the track, the prev button rewinds it and does not change
        // rows.
        if (pos > SEEK_TO_PREV) {
            // 再生中。
            _audio.seekTo(0);
            _slider.setProgress(0);
        }
        else {
            // 停止状態。
            int checked = _list.getCheckedItemPosition();

            // A result of 0 or below means the first media row (or no row) was checked. Then the
            // only action left is to rewind if playback has moved past 0.
            --checked;
            if (checked <= 0) {
                if (pos > 0) {
                    _audio.seekTo(0);
                    _slider.setProgress(0);
                }
            }
            else {
                // Each header is followed by at least one media row, so walking back from a
                // position above 0 always stops on a media row. With [H, A, B, H, C] and C
                // checked, position 3 is skipped and B (2) is chosen.
                while (_items.getItem(checked).isHeader()) {
                    --checked;
                }
                _list.setItemChecked(checked, true);
                _list.smoothScrollToPosition(checked);
                prepareToPlay(checked);
            }
        }
    }

    /**
     * ボタン状態初期化。
     */
    private void initButtonStates()
    {
        // Rebuilds the button and slider state from _audioState and the player. It must run after
        // any state change that does not go through onPrepared.
        int count = _list.getCount();
        int selected = _list.getCheckedItemPosition();
        boolean prepared = _audioState == AudioState.PAUSED || _audioState == AudioState.PLAYING;
        boolean isplay = _audioState == AudioState.PLAYING;

        _playButton.setVisibility(isplay ? View.GONE : View.VISIBLE);
        _pauseButton.setVisibility(isplay ? View.VISIBLE : View.GONE);

        // canTop is true when a prepared track has moved past position 0, so prev can rewind it
        // even on the first row.
        boolean canTop = false;
        if (prepared) {
            int duration = _audio.getDuration();
            if (duration == 0) {
                _slider.setProgress(0);
                _slider.setEnabled(false);
            }
            else {
                _slider.setMax(duration);
                int pos = _audio.getCurrentPosition();
                if (pos > 0) {
                    canTop = true;
                }
                _slider.setProgress(pos);
                _slider.setEnabled(true);
            }
        }
        else {
            _slider.setProgress(0);
            _slider.setEnabled(false);
        }

        // Prev needs either a track to rewind or a media row before position 1. The last row is
        // always a media row, so next is enabled whenever the checked row is not last.
        enableButton(_prevButton, canTop || selected > 1);
        enableButton(_nextButton, selected < count - 1);
        enableButton(_playButton, prepared);
    }

    /**
     * 音再生準備。
     * 
     * @param selected
     */
    private void prepareToPlay(int selected)
    {
        // The selected position must be a media row, because of the cast below. Header rows are
        // disabled in the adapter, so list clicks never pass one.
        CmLog.debug("medialist : prepareToPlay %d", selected);
        Media media = (Media) _items.getItem(selected);
        // The player is reset and the state set to RESET before the new source is set.
        // initButtonStates then disables play and the slider until onPrepared runs.
        _audio.reset();
        _audioState = AudioState.RESET;
        initButtonStates();
        File cache = getCacheFile(media.getTicket());

        // A cached file is opened by file descriptor. The stream is closed in finally once
        // setDataSource returns. Any failure logs the error and returns, leaving the state RESET
        // so play stays disabled.
        if (cache != null) {
            CmLog.debug("medialist : cache exists " + media.getUrl());
            FileInputStream fi = null;
            try {
                fi = new FileInputStream(cache);
                _audio.setDataSource(fi.getFD());
            }
            catch (Exception e) {
                CmLog.error(e);
                return;
            }
            finally {
                if (fi != null) {
                    try {
                        fi.close();
                    }
                    catch (IOException e) {
                        CmLog.error(e);
                        return;
                    }
                }
            }
        }
        else {
            CmLog.debug("medialist : " + media.getUrl());
            try {
                _audio.setDataSource(media.getUrl());
            }
            catch (Exception e) {
                CmLog.error(e, "medialist : failed to play " + media.getUrl());
                return;
            }
        }

        // Preparation finishes in onPrepared or in onError.
        _audio.prepareAsync();
        _audioState = AudioState.PREPARING;
    }

    /**
     * スライダー位置更新。
     */
    private void updatePosition()
    {
        // Called by the timer and by setPlaying(false). Once the position passes 0, prev is
        // enabled so the track can be rewound.
        if (!_tracking) {
            int pos = _audio.getCurrentPosition();
            _slider.setProgress(pos);
            if (pos > 0) {
                enableButton(_prevButton, true);
            }
        }
    }

    /**
     * 再生中の場合はtrue。
     * 
     * @return
     */
    private boolean isPlaying()
    {
        // Reports whether the pause button is visible, which is the wish to play, not the player's
        // own state.
        return _pauseButton.getVisibility() == View.VISIBLE;
    }

    /**
     * 一時停止。
     */
    private void pause()
    {
        // While the player is still preparing there is nothing to pause, so only the buttons and
        // timer are switched back.
        if (_audioState == AudioState.PREPARING) {
            setPlaying(false);
        }
        else {
            CmLog.debug("medialist : pause");
            _audio.pause();
            _audioState = AudioState.PAUSED;
            setPlaying(false);
        }
    }

    // Lifecycle
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the checked list position only when one exists; onCreateDialog falls back to
        // position 1 otherwise.
        outState.putBoolean(Key_ReconstructDialogFlag, true);

        if (_list != null) {
            int index = _list.getCheckedItemPosition();
            if (index != ListView.INVALID_POSITION) {
                outState.putInt(KEY_CURRENTINDEX, index);
            }
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // The timer and player are released and nulled so that the next onCreateDialog creates new
        // ones; the state goes back to RESET to match.
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        if (_audio != null) {
            _audio.release();
            _audio = null;
            _audioState = AudioState.RESET;
        }
    }

    private static void enableButton(View button, boolean enable)
    {
        // The view is changed only when its enabled state differs. Disabled buttons are drawn at
        // half opacity.
        if (button.isEnabled() != enable) {
            button.setEnabled(enable);
            button.setAlpha(enable ? 1.0f : 0.5f);
        }
    }

    // OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Headers are not enabled rows, so position always refers to a Media row.
        prepareToPlay(position);
    }

    // MediaPlayer.OnCompletionListener
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        CmLog.debug("medialist : completion");
        // PAUSED keeps the player counted as prepared, so play restarts the track from the
        // beginning. The slider is reset to 0.
        _audioState = AudioState.PAUSED;
        setPlaying(false);
        _slider.setProgress(0);
    }

    // MediaPlayer.OnSeekCompleteListener
    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        // Do nothing.
    }

    // MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        CmLog.debug("medialist : prepared");
        // Play is enabled, and the slider range is set to the duration when the duration is
        // positive.
        _audioState = AudioState.PAUSED;
        enableButton(_playButton, true);
        int duration = _audio.getDuration();
        if (duration > 0) {
            _slider.setMax(duration);
            _slider.setEnabled(true);
        }
        // Playback starts right away only when the pause button is showing.
        if (isPlaying()) {
            _audio.start();
            _audioState = AudioState.PLAYING;
        }
    }

    // MediaPlayer.OnVideoSizeChangedListener
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        // Do nothing.
    }

    // MediaPlayer.OnErrorListener
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        CmLog.debug("medialist : error %d %d", what, extra);
        // The state becomes RESET and the buttons and timer are switched to stopped, so play and
        // the slider stay disabled until another track is prepared.
        _audioState = AudioState.RESET;
        initButtonStates();
        setPlaying(false);
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        // Do nothing.
    }

    // OnSeekBarChangeListener
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Do nothing.
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Pauses the timer-driven slider updates until the drag ends.
        _tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Seeks to the position where the slider was released. At 0, prev is enabled only if a
        // media row exists before the checked one, so the rule matches initButtonStates.
        _tracking = false;
        int pos = _slider.getProgress();
        _audio.seekTo(pos);
        if (pos > 0) {
            enableButton(_prevButton, true);
        }
        else {
            int checked = _list.getCheckedItemPosition();
            enableButton(_prevButton, checked > 1);
        }
    }

    /**
     * Deletes the media one at a time. Each removeMedia call reports back through action, which
     * removes the row on success and then starts the next delete, until the list is empty.
     */
    private class DeleteLoop implements MediaBgTaskForDelete.IMediaBgTaskForDeleteCompleteAction
    {
        private boolean _failed = false;
        private List<Media> _removeList;
        private Media _removing;

        /**
         * Takes a copy so that changes to _checked during deletion do not affect the queue.
         */
        public DeleteLoop(Set<Media> checked)
        {
            _removeList = new ArrayList<Media>(checked);
            next();
        }

        @Override
        public void action(boolean finishedNormally)
        {
            if (finishedNormally) {
                // _removing is copied into a final local because next() replaces it before the UI
                // runnable runs. A failed delete leaves its row and checkbox in place.
                final Media removing = _removing;
                CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
                    @Override
                    public void run()
                    {
                        _checked.remove(removing);
                        _items.remove(removing);
                    }
                });
            }
            next();
        }

        private void next()
        {
            // When the queue is empty, the adapter is refreshed once on the UI thread.
            if (_removeList.isEmpty()) {
                allDone();
                return;
            }

            _removing = _removeList.remove(0);
            MediaUtil.removeMedia(_removing.getRecordId(), this);
        }

        private void allDone()
        {
            CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
                @Override
                public void run()
                {
                    _items.notifyDataSetChanged();
                }
            });

            if (_failed) {
            }
        }
    }

    /**
     * メディアデータクラス。
     */
    private static class Media extends MediaItem
    {
        // Instance members.
        private String _driveId;
        /**
         * Fields parsed from one media map in setInfo; _noteTitle stays null when the title
         * carries no note part.
         */
        private String _author;
        private String _title;
        private String _noteTitle;
        private String _ticket;
        private String _recordId;
        private Date _startTime;
        private long _fileSize;
        private String _url;
        /**
         * True only for rows with no local copy that may be imported through the download button.
         */
        private boolean _downloadable = false;

        /**
         * Constructor.
         * 
         * @param obj
         */
        @SuppressWarnings("unchecked")
        public Media(Object obj)
        {
            // The map must hold every key that setInfo parses. A missing or non-numeric time or
            // size throws.
            Map<String, String> mediaData = (Map<String, String>) obj;
            setInfo(mediaData);
        }

        @Override
        public boolean isHeader()
        {
            return false;
        }

        /**
         * Set media information.
         * 
         * @param info
         */
        private void setInfo(Map<String, String> info)
        {
            _driveId = info.get(MEDIA_DATA_KEY_DRIVE_ID);
            _author = info.get(MEDIA_DATA_KEY_REGIST_NAME);
            _recordId = info.get(MEDIA_DATA_KEY_RECORD_ID);
            // The raw time is divided by 1000 before conversion. For example, "1500000000000"
            // becomes 1500000000.0.
            _startTime = TimeUtils.unixtime2datetime(Double.parseDouble(info
                .get(MEDIA_DATA_KEY_START_DATE)) / 1000.0);
            _fileSize = Long.parseLong(info.get(MEDIA_DATA_KEY_FILE_SIZE));
            _url = info.get(MEDIA_DATA_KEY_URL);

            String title = info.get(MEDIA_DATA_KEY_TITLE);
            // A title without a tab is split at " [". For example, "Meeting [Notes]" gives title
            // "Meeting" and note title "Notes".
            if (title.indexOf('\t') < 0) {
                int i = title.indexOf(" [");
                if (i < 0) {
                    _title = title;
                }
                else {
                    _title = title.substring(0, i);
                    _noteTitle = title.substring(i + 2);
                    i = _noteTitle.indexOf(']');
                    if (i > 0) {
                        _noteTitle = _noteTitle.substring(0, i);
                    }
                }
            }
            else {
                // A title with a tab is split at the tabs. "Meeting\tNotes" gives "Meeting" and
                // "Notes". At least two parts are required.
                String[] token = title.split("\t");
                _title = token[0];
                _noteTitle = token[1];
            }

            // The ticket is the original file name without its extension. It matches the local
            // tickets and names the cache file.
            String cacheName = info.get(MEDIA_DATA_KEY_ORIGINAL_NAME);
            _ticket = CmUtils.stripExtension(cacheName);
        }

        /**
         * ドライブIDを取得。 -1 カレント
         * 
         * @return
         */
        public String getDriveId()
        {
            // The id "-1" is shown as the local cabinet by Section.
            return _driveId;
        }

        /**
         * 日付を取得。
         * 
         * @return 日付。
         */
        public Date getStartTime()
        {
            return _startTime;
        }

        /**
         * メディア名を取得。
         * 
         * @return
         */
        public String getTitle()
        {
            return _title;
        }

        /**
         * URLを取得。
         * 
         * @return
         */
        public String getUrl()
        {
            return _url;
        }

        /**
         * キャッシュチケットを取得。
         * 
         * @return
         */
        public String getTicket()
        {
            return _ticket;
        }

        /**
         * 録音IDを取得。
         * 
         * @return
         */
        public String getRecordId()
        {
            return _recordId;
        }

        public void setDownloadable(boolean downloadable)
        {
            _downloadable = downloadable;
        }

        public boolean isDownloadable()
        {
            return _downloadable;
        }

        /**
         * 表示名を取得。
         * 
         * @return
         */
        public String getDisplayName()
        {
            // Adds the note title in brackets when present. "Meeting" with "Notes" gives "Meeting
            // [Notes]"; with no note title, just "Meeting".
            String ret = _noteTitle;

            if (ret == null || ret.length() == 0) {
                ret = _title;
            }
            else {
                ret = _title + " [" + _noteTitle + "]";
            }
            return ret;
        }

        /**
         * 日付と登録者名を取得。
         * 
         * @return
         */
        public String getDateAndAuthor()
        {
            // The formatted date, followed by a space and the author only when an author is
            // present.
            String ret = MediaUtil.formattedDateStringFromDate(_startTime);
            if (_author != null && _author.length() > 0) {
                ret += " " + _author;
            }
            return ret;
        }

        /**
         * ファイルサイズを文字列で取得。
         * 
         * @return
         */
        public String getFormattedFileSize()
        {
            String unit = CmUtils.loadString(R.string.Voice_UploadedFilesSizeUnitLabel);
            // The byte count is divided by 1000 with integer division. For example, 1234567 bytes
            // gives 1234, followed by the unit label.
            return VcUtil.stringFromIntegerAddedComma(_fileSize / 1000) + " " + unit;
        }

        /**
         * Two Media are equal when their record ids match. The checked set and the adapter's
         * remove depend on this, so a null record id would throw here.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj == this) {
                return true;
            }
            if (obj != null && obj.getClass() == this.getClass()) {
                Media other = (Media) obj;
                return _recordId.equals(other._recordId);
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return _recordId.hashCode();
        }
    }

    /**
     * A non-clickable label row naming a drive section.
     */
    private static class Header extends MediaItem
    {
        private String _name;

        public Header(String name)
        {
            _name = name;
        }

        @Override
        public boolean isHeader()
        {
            return true;
        }

        public String getName()
        {
            return _name;
        }
    }

    /**
     * Collects the media of one drive. A null name marks a drive that cannot be resolved, which
     * setMediaList shows under the deleted-drive header.
     */
    private static class Section
    {
        private String _name;
        private List<Media> _items = new ArrayList<Media>();

        /**
         * Used for the single shared deleted section, whose name stays null.
         */
        public Section()
        {
        }

        public Section(String driveId)
        {
            // "-1" gets the local cabinet label. Any other id gets the root label and the drive
            // name, but only when the drive exists and its name is not empty; otherwise the name
            // stays null.
            if (driveId.equals("-1")) {
                _name = CmUtils.loadString(R.string.Voice_LocalCabinet);
            }
            else {
                SdDriveManager mgr = SdDriveManager.getInstance();
                SdDriveBean drive = mgr.getDriveById(driveId);
                if (drive != null && drive.getName().length() > 0) {
                    _name = String.format("%s > %s",
                        CmUtils.loadString(R.string.CabinetSdRootLabel_Text),
                        drive.getName());
                }
            }
        }

        public boolean isDeleted()
        {
            return _name == null;
        }

        public void add(Media media)
        {
            _items.add(media);
        }

        public String getName()
        {
            return _name;
        }

        public List<Media> items()
        {
            return _items;
        }

        /**
         * Sorts ascending by start time, so the oldest recording comes first in each section.
         */
        public void sort()
        {
            Collections.sort(_items, new OrderByStartTime());
        }
    }

    private static class OrderByStartTime implements Comparator<Media>
    {
        @Override
        public int compare(Media lhs, Media rhs)
        {
            return lhs.getStartTime().compareTo(rhs.getStartTime());
        }
    }

    /**
     * Two view types keep recycled views within the same row type, so getView can reuse a
     * convertView's holder without mixing header and media layouts.
     */
    private class MediaItemAdapter extends ArrayAdapter<MediaItem>
    {
        /**
         * These values must stay within 0 to getViewTypeCount() - 1.
         */
        private int VIEWTYPE_HEADER = 0;
        private int VIEWTYPE_MEDIA = 1;

        public MediaItemAdapter(Context context, List<MediaItem> objects)
        {
            super(context, 0, objects);
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            MediaItem media = getItem(position);
            return media.isHeader() ? VIEWTYPE_HEADER : VIEWTYPE_MEDIA;
        }

        /**
         * Headers return false so they cannot be clicked, which keeps playback and checking on
         * media rows only.
         */
        @Override
        public boolean isEnabled(int position)
        {
            MediaItem media = getItem(position);
            return !media.isHeader();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View ret;
            Context context = getContext();
            MediaItem media = getItem(position);
            ViewHolder holder;

            // A new view is inflated with the layout for its type, and its holder is stored as the
            // tag. Recycled views reuse the stored holder.
            if (convertView == null) {
                // 初回生成時は、XMLからビューを生成して、ビューホルダとしてバインドしておく
                LayoutInflater inflater;
                inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (media.isHeader()) {
                    ret = inflater.inflate(R.layout.item_medialist_header, parent, false);
                    holder = new HeaderViewHolder(ret);
                }
                else {
                    ret = inflater.inflate(R.layout.item_medialist, parent, false);
                    holder = new MediaViewHolder(ret);
                }
                ret.setTag(holder);
            }
            else {
                ret = convertView;
                holder = (ViewHolder) ret.getTag();
            }

            holder.bindView(media);

            return ret;
        }
    }

    /**
     * Base type of adapter rows; isHeader selects the header or media layout and whether the row
     * is enabled.
     */
    private abstract static class MediaItem
    {
        public abstract boolean isHeader();
    }

    /**
     * Caches a row's child views; bindView fills them from one item.
     */
    private abstract static class ViewHolder
    {
        public abstract void bindView(MediaItem media);
    }

    /**
     * Binds a Header's name to the section title view.
     */
    private static class HeaderViewHolder extends ViewHolder
    {
        TextView _titleView;

        public HeaderViewHolder(View convertView)
        {
            _titleView = (TextView) convertView.findViewById(R.id.medialist_header_title);
        }

        @Override
        public void bindView(MediaItem media)
        {
            _titleView.setText(((Header) media).getName());
        }
    }

    /**
     * Binds a Media row. It is an inner class because it reads the dialog's edit mode and checked
     * set and calls selectItem and download.
     */
    private class MediaViewHolder extends ViewHolder
    {
        TextView _titleView;
        TextView _dateAndAuthorView;
        TextView _fileSizeView;
        Media _media;
        /**
         * Remember the last visibility applied. Both start false, so a first call with false
         * leaves the inflated layout's visibility unchanged.
         */
        boolean _showCheckbox = false;
        boolean _showDownload = false;
        View _margin;
        ToggleButton _checkbox;
        View _download;

        public MediaViewHolder(View convertView)
        {
            _titleView = (TextView) convertView.findViewById(R.id.medialist_item_title);
            _dateAndAuthorView = (TextView) convertView
                .findViewById(R.id.medialist_item_date_and_author);
            _fileSizeView = (TextView) convertView.findViewById(R.id.medialist_item_filesize);
            _margin = convertView.findViewById(R.id.medialist_item_margin);
            _checkbox = (ToggleButton) convertView.findViewById(R.id.medialist_item_check);
            // The listener reads _media when it fires, so after rebinding it acts on the row now
            // shown.
            _checkbox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton v, boolean isChecked)
                    {
                        selectItem(_media, isChecked);
                    }
                });
            _checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // No special process.
                }
            });
            _download = convertView.findViewById(R.id.medialist_item_download);
            _download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The media is captured now, so the confirmation acts on the row that was
                    // clicked even if the holder is rebound before the user answers.
                    final Media media = _media;

                    CmUtils.yesNoDialog(R.string.Voice_Msg_ConfirmDownload_Message, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The download button is hidden before the import starts.
                                    // download shows it again only if the import fails.
                                    media.setDownloadable(false);
                                    showDownload(media.isDownloadable());
                                    download(media, MediaViewHolder.this);
                                }
                            }
                        },
                        true);
                }
            });
        }

        @Override
        public void bindView(MediaItem media)
        {
            _media = (Media) media;
            _titleView.setText(_media.getDisplayName());
            _dateAndAuthorView.setText(_media.getDateAndAuthor());
            _fileSizeView.setText(_media.getFormattedFileSize());

            // Setting the checkbox fires its listener, which keeps _checked in step with the row;
            // rows outside edit mode never hold checked items, since setEditable clears the set.
            showCheckbox(_isEditable);
            _checkbox.setChecked(_checked.contains(media));
            showDownload(_media.isDownloadable());
        }

        private void showCheckbox(boolean editable)
        {
            if (_showCheckbox != editable) {
                _margin.setVisibility(editable ? View.GONE : View.VISIBLE);
                _checkbox.setVisibility(editable ? View.VISIBLE : View.GONE);
                _showCheckbox = editable;
            }
        }

        private void showDownload(boolean downloadable)
        {
            if (_showDownload != downloadable) {
                _download.setVisibility(downloadable ? View.VISIBLE : View.GONE);
                _showDownload = downloadable;
            }
        }

        /**
         * Rebinds only if this holder still shows the same media (by record id), so a recycled
         * view is not overwritten with another row's data.
         */
        public void update(MediaItem media)
        {
            if (_media.equals(media)) {
                bindView(media);
            }
        }
    }
}
