/*
 * Shows a playback bar for a document's voice recordings: a single list in which each recording
 * row is followed by its label rows, transport buttons, a seek bar in milliseconds over the summed
 * length of all recordings, elapsed and remaining time labels, and a waveform view. Player
 * callbacks and model-change notifications are re-posted to the task manager's handler, where they
 * rebuild the list, recompute the position on the combined timeline and move the slider, labels,
 * wave cursor and highlighted row. While playback runs, a UiTimer polls the player through
 * updateCurrentTime. Most button presses become NtCommand requests run on a background thread by
 * the command manager, with this fragment passed as "delegate". The command manager in turn calls
 * processEnableCommand and processSelectCommand to gray out buttons or trigger refreshes. Playing
 * a label with a non-empty range arms an automatic stop when the elapsed time passes the label's
 * end.
 */
package com.zenvitec.media.voice.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.ct.CtDocTagManager;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.audio.VcPlayer;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.NoteAnytimeApplication;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtJumpLocation;
import com.zenvitec.nt.NtLinkJump;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtTagJump;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.common.UiImageButton;
import com.zenvitec.ui.common.UiTextView;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.un.text.UnTextUnit;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class VcPlayerBar extends Fragment implements VcPlayer.IVcPlayerListener,
														  SeekBar.OnSeekBarChangeListener,
														  ICommandProcessor,
														  VcWaveView.WaveScrollViewListener,
														  AdapterView.OnItemLongClickListener,
														  AdapterView.OnItemClickListener,
														  MenuEventListener,
														  MenuCloseEventListener {
	
	public static final long  VC_PLAYER_TIMER_START_INTERVAL = 100;   // タイマ開始要求インターバル
	/**
	 * Period passed to UiTimer.schedule in startUpdateCurrentTimeTimer. Each tick calls
	 * updateCurrentTime, so this value sets how often the time labels, slider and wave cursor
	 * follow the player.
	 */
	public static final long  VC_PLAYER_TIMER_INTERVAL       = 10;    // タイマインターバル
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onActivityCreated.
	 * KEY_CHECKED_POSITION carries m_savedCheckedPosition, which updateTrackTable later copies
	 * into m_checkedPosition.
	 */
	private static final String KEY_HIDDEN 					= "hidden";
	private static final String KEY_EDITING 				= "editing";
	private static final String KEY_SHOWING_WAVEVIEW 		= "showingWaveView";
	private static final String KEY_SHOWING_RENAME			= "showingRename";
	private static final String KEY_SHOWING_REMOVE			= "showingRemove";
	private static final String KEY_CHECKED_POSITION 		= "checkedPosition";
	
	/**
	 * Key put into a label row's map when a voice tag instance refers to that label's index id.
	 * The adapter shows the linked-label icon for such rows, and the long-press menu offers a
	 * detach item for them.
	 */
	public static final String VC_TRACKPROP_VOICE_TAG = "voiceTag";
	
	/**
	 * View references are bound in onActivityCreated. On phones m_trackButton,
	 * m_wavePaletteButton, m_addIndexButton and both time labels stay null, and on tablets
	 * m_menuButton stays null, so code that touches these fields checks for null first.
	 */
	TextView 					m_recordNameLabel;
	UiImageButton 				m_closeButton;
	
	TextView 					m_elapsedTimeLabel;
	TextView 					m_remainingTimeLabel;
	SeekBar 					m_slider;
	
	TextView 					m_scrubbingLabel;
	
	UiImageButton 				m_backwardButton;
	UiImageButton 				m_playButton;
	UiImageButton 				m_forwardButton;
	UiImageButton				m_addIndexButton;	
	UiImageButton 				m_trackButton;
	UiImageButton 				m_wavePaletteButton;

	UiImageButton 				m_menuButton;
    
	/**
	 * m_waveView is the scroll container whose visibility isShowWaveView reads. m_waveViewCore is
	 * the inner VcWaveView that draws the wave and reports drags back through the
	 * WaveScrollViewListener methods.
	 */
	View						m_waveView;
	VcWaveView 					m_waveViewCore;
	/**
	 * Created in onActivityCreated rather than inflated, and handed out through getListView.
	 */
	ListView 					m_trackTable;
    /**
     * Backing rows for the list. A recording row holds $title, $ticket, $duration, $startDate and
     * optionally $nickname and $pageId. A label row holds its recording's $ticket and $startDate
     * plus every key of the index map, including $id, $startTime and $endTime. Code tells the two
     * kinds apart by whether $id, or $duration, is present.
     */
    TrackListAdapter            m_trackList;
    
	/**
	 * Total length in seconds of all recordings, the sum of every $duration. updateSliderMax sets
	 * the slider maximum to this value times 1000.
	 */
	double 						m_duration 				= 0;
    /**
     * Position on the combined timeline in seconds: the durations of the recordings before the
     * current one plus the player's time within the current one.
     */
    double 						m_elapsedTime 			= 0;
    /**
     * Start and end of the current recording on the combined timeline, set by updateTimeRange.
     * With recordings of 30 s and 45 s and the second one current, these are 30 and 75.
     */
    double 						m_currentStartTime		= 0;
    double 						m_currentEndTime		= 0;
    /**
     * Non-null only while a label range plays. m_endTime is that label's end in seconds from the
     * start of its recording, and updateCurrentTime compares it against the elapsed time within
     * the recording.
     */
    String                      m_playingRangeIndexId;
    Number                      m_endTime;
    /**
     * Latest player time accepted by updateTotalElapsedTimeAndTrackTableSelection. While the timer
     * runs, a lower positive reading is ignored, so the cursor never steps backwards between
     * ticks.
     */
    double 						m_latestUpdateCurrentTime	= 0;
    
    /**
     * Non-null only while the phone playlist dialog is open. The dialog's close listener and a
     * failed show both reset it.
     */
    VcPlaylistDialog            m_playlistDialog;
    
    /**
     * Non-null exactly while polling runs. stopUpdateTimer nulls it, and the TimerTask checks it,
     * so a tick that still fires after cancel does nothing.
     */
    UiTimer 					m_updateTimer;
    
    EventListener               m_listener;
    
    /**
     * Evaluated once per instance. Because the fragment is retained, the phone or tablet layout
     * choice persists across recreation.
     */
    boolean                     m_isPhone     = !CmUtils.isTabletSize();
    /**
     * True only during a finger-driven scroll of the list. While it is true, selectTrackTable
     * checks rows but does not scroll, so the list does not move under the finger.
     */
    private boolean             m_isDraggingTrackTable = false;
    private boolean             m_isEditing    = false;
    /**
     * Mirrors m_waveView's visibility, so the wave view can be reopened after recreation.
     */
    boolean                     m_showingWaveView = false;
    /**
     * While the context menu, delete alert or rename dialog is open, canUpdateTrackTableSelection
     * is false, so playback does not move the highlight away from the row the user acted on.
     */
    private boolean             m_showingMenu  = false;
    private boolean             m_showingRenameTrackDialog = false;
    private boolean             m_showingRemoveTrackAlert = false;
    /**
     * Row whose checkbox is on in editing mode, or -1 for none. m_savedCheckedPosition holds a
     * value restored from the bundle until the next updateTrackTable applies it and resets it to
     * -1.
     */
    private int                 m_checkedPosition = -1;
    private int                 m_savedCheckedPosition = -1;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. During that span updateSlider
     * leaves the slider alone, and the elapsed label is computed from the slider's progress
     * instead of the player.
     */
    boolean                     m_isTrackingSeekBar = false;
    
    /**
     * The listener is told about editability, editing mode and checked-row changes, and it
     * supplies the context menu view. Without a listener, long presses on rows are not consumed.
     */
    void setListener(EventListener listner) {
        m_listener = listner;
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // A retained fragment keeps its fields, including the adapter, its rows and the timer,
	    // across configuration changes. Only the views are rebuilt in onActivityCreated. The
	    // adapter is built on the application context, which outlives any Activity.
	    setRetainInstance(true);
        m_trackList = new TrackListAdapter(NoteAnytimeApplication.getInstance().getApplicationContext());
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    // Only flags and the checked index are saved. The rows themselves are rebuilt from the
	    // recordings manager by updateTrackTable.
	    outState.putBoolean(KEY_HIDDEN,             isHidden());
	    outState.putBoolean(KEY_EDITING,            m_isEditing);
	    outState.putBoolean(KEY_SHOWING_WAVEVIEW,   isShowWaveView());
	    outState.putBoolean(KEY_SHOWING_RENAME,     m_showingRenameTrackDialog);
	    outState.putBoolean(KEY_SHOWING_REMOVE,     m_showingRemoveTrackAlert);
	    outState.putInt(KEY_CHECKED_POSITION,       m_savedCheckedPosition);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.vc_player, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
        
	    View root = getView();
	    
	    // On phones a menu button replaces the playlist, wave and add-label buttons, and the label
	    // editor row and both time labels are hidden. Their fields stay null, so
	    // updateElapsedTimeAndRemainTimeLabel skips writing text to them.
	    if (m_isPhone) {
	        m_menuButton = (UiImageButton)root.findViewById(R.id.vc_player_menu);
	        m_menuButton.setVisibility(View.VISIBLE);
	        m_menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
	                handleMenuButtonTouchUp();

                }});
            
            LinearLayout indexLayout = (LinearLayout)root.findViewById(R.id.vc_player_editor_layout);
	        indexLayout.setVisibility(View.GONE);
            TextView elapsedTimeLabel = (TextView)root.findViewById(R.id.vc_player_elapsed);
	        elapsedTimeLabel.setVisibility(View.GONE);
            TextView remainingTimeLabel = (TextView)root.findViewById(R.id.vc_player_remaining);
	        remainingTimeLabel.setVisibility(View.GONE);
	    }
	    else {
            m_trackButton = (UiImageButton)root.findViewById(R.id.vc_player_playlist);
            m_trackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleTrackButtonTouchUp();
                }});
            
            m_wavePaletteButton = (UiImageButton)root.findViewById(R.id.vc_player_wave_palette);
            m_wavePaletteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleResizeButtonTouchUp();
                }});
            
            m_addIndexButton = (UiImageButton)root.findViewById(R.id.vc_player_add_label);
            m_addIndexButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAddIndexButtonTouchUp();
                }});
	        
	        m_elapsedTimeLabel = (TextView)root.findViewById(R.id.vc_player_elapsed);
	        m_remainingTimeLabel = (TextView)root.findViewById(R.id.vc_player_remaining);
	    }
    	        
	    m_backwardButton = (UiImageButton)root.findViewById(R.id.vc_player_return);
	    m_backwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    	    	handlePlayBackwardButtonTouchUp();

    	    }});
        
	    m_playButton = (UiImageButton)root.findViewById(R.id.vc_player_play);
        m_playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePlayButtonTouchUp();
            }});          
		
        m_forwardButton = (UiImageButton)root.findViewById(R.id.vc_player_send);
	    m_forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    	    	handlePlayForwardButtonTouchUp();
    	    }});
	           
	    m_slider = (SeekBar)root.findViewById(R.id.vc_player_seekbar);
		
		// The slider works in milliseconds. Its maximum stays 0 until updateSliderMax runs with
		// the summed duration.
		m_slider.setMax(0);
		m_slider.setProgress(0);
		
		m_slider.setOnSeekBarChangeListener(this);

		m_closeButton = (UiImageButton)root.findViewById(R.id.vc_player_close);
		m_closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
		    	handleCloseButtonTouchUp();
		    }});
		
		m_recordNameLabel = (TextView)root.findViewById(R.id.vc_player_title);
		m_recordNameLabel.setGravity(Gravity.CENTER);

		// Starts hidden. Further down it is shown again if m_showingWaveView was restored as true.
		m_waveView = root.findViewById(R.id.vc_wave_scroll_view);
		m_waveView.setVisibility(View.GONE);

		m_waveViewCore = (VcWaveView)root.findViewById(R.id.vc_wave_view);
		m_waveViewCore.setWaveListener(this);

		// Single-choice mode makes getCheckedItemPosition the current row. updateToolBar, the
		// backward and forward buttons, and updateWaveView all read it.
		m_trackTable = new ListView(getActivity());
		m_trackTable.setAdapter(m_trackList);
        m_trackTable.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (m_isPhone) {
            m_trackTable.setBackgroundResource(R.drawable.collabo_bar_list_frame);
        }
        m_trackTable.setOnItemLongClickListener(this);
        m_trackTable.setOnItemClickListener(this);
        // Only a touch scroll sets the drag flag. Fling and idle states clear it, so
        // selectTrackTable scrolls again once the finger is lifted.
        m_trackTable.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    m_isDraggingTrackTable = true;
                }
                else {
                    m_isDraggingTrackTable = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                return;
            }});
            
        // When the bar was visible, onShow is posted rather than called, so it runs after this
        // method has bound every view. Restoring editing goes through setEditing, so the listener
        // is notified as well.
        if (savedInstanceState != null) {
            boolean hidden = savedInstanceState.getBoolean(KEY_HIDDEN);
            if (hidden) {
                NtEditorWindowController.getInstance().hidePlayerBar();
            }
            else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        onShow();
                    }});
            }
            boolean editing = savedInstanceState.getBoolean(KEY_EDITING);
            if (editing) {
                setEditing(true);
            }
            m_showingWaveView = savedInstanceState.getBoolean(KEY_SHOWING_WAVEVIEW);
            m_showingRenameTrackDialog = savedInstanceState.getBoolean(KEY_SHOWING_RENAME);
            m_showingRemoveTrackAlert = savedInstanceState.getBoolean(KEY_SHOWING_REMOVE);
            m_savedCheckedPosition = savedInstanceState.getInt(KEY_CHECKED_POSITION);
        }
        
        // コマンド状態更新
        NtEditorWindowController.getInstance().getPlayerBar();
        // Brings the freshly inflated views up to date from retained fields. The wave container's
        // visibility is set before updateWavePaletteButtonSelected, which reads that visibility.
        updateToolBar();
        updateSliderMax();
        if (m_showingWaveView) {
            m_waveView.setVisibility(View.VISIBLE);
        }
        updateWaveView();
        updateTrackButtonSelected();
        updateWavePaletteButtonSelected();
        updatePlayButtonImage();
	}

	/**
	 * Returns null when the editor has no main sheet.
	 */
	VcRecordingsController recordingsController() {
		NtNoteController note = NtEditorWindowController.getInstance().getMainSheet();
		return note == null ? null : note.getRecordingsController();
	}
	
	/**
	 * Returns null when no document is open. updateTrackTable then leaves the list empty.
	 */
	VcRecordingsManager recordingsManager() {
	    NtDocument doc = NtEditorWindowController.getInstance().getDocument();
	    return doc == null ? null : doc.getRecordingsManager();
	}
	
	boolean isPlayingRange() {
        return m_playingRangeIndexId != null;
	}
	
	/**
	 * Posted so the search runs on the handler after any pending table rebuild. The scan runs from
	 * the last row upward, and only the first row whose $id matches is played. If no row matches,
	 * nothing happens.
	 */
	public void playLabel(final String playIndexId) {
	    post(new Runnable() {
            @Override
            public void run() {
                for (int i=m_trackList.getCount()-1; i>=0; --i) {
                    Map<String, Object> track = m_trackList.getItem(i);
                    String indexId = (String)track.get("$id");
                    if (playIndexId.equals(indexId)) {
                        playLabelFromRow(i);
                        break;
                    }
                }
            }});
	}
	
	/**
	 * Only label rows play. For a recording row, $id is null and nothing is done. Polling stops
	 * and any earlier range is cleared first. Range mode is armed only when the label spans time;
	 * an empty label (start equal to end) just plays from its start. The row is checked before
	 * updateWaveView, so the wave receives the label id.
	 */
	void playLabelFromRow(int row) {
        Map<String, Object> track = m_trackList.getItem(row);
        String ticket = (String)track.get("$ticket");
        String indexId = (String)track.get("$id");
        if (indexId != null) {
            stopUpdateTimer();
            
            resetAutoStopRange();
            Number startNum = (Number)track.get("$startTime");
            Number endNum = (Number)track.get("$endTime");
            double startTime = startNum.doubleValue();
            double endTime = endNum.doubleValue();
            if (startTime < endTime) {
                m_playingRangeIndexId = indexId;
                m_endTime = (Number)track.get("$endTime");
                updateRangeButtonImage(row, true);
            }
            // Set true before every seek made from buttons or rows, so the wave view recenters on
            // the cursor. waveScrollView sets it false for drags made directly on the wave.
            m_waveViewCore.autoScrollCurrentToCenter = true;
            int selectedRow = m_trackTable.getCheckedItemPosition();
            if (row != selectedRow) {
                selectTrackTable(row);
            }
            updateWaveView();

            VcUtil.playTicket(ticket, startTime, startTime);
        }
	}
	
    /**
     * Every UI refresh in this class that runs from a callback goes through this handler, which
     * serializes it with the other posted updates.
     */
    private void post(final Runnable action) {
        CmTaskManager.getInstance().getHandler().post(action);
    }	
    
    boolean isShowWaveView() {
        return m_waveView.getVisibility() == View.VISIBLE ? true : false;
    }
    
    
	@Override
    public void onHiddenChanged(boolean hidden) {
	    if (!hidden) {
	        onShow();
	    }
	    else {
	        onHide();
	    }
	}
	
	
	/**
	 * Rebuilds the rows, and when the player is stopped with no current recording, makes the first
	 * recording current. It then recomputes the total and refreshes the button image.
	 * didChangeCurrentTrack posts the title, wave, range and time refresh afterward.
	 */
	public void onShow() {
        updateTrackTable();
	    
        VcPlayer.VC_PLAYING_STATUS status = VcPlayer.getSharedInstance().getPlayingStatus();
        if (status == VcPlayer.VC_PLAYING_STATUS.STOPPED) {
			VcRecordingsController recordingsController = recordingsController();
			if (recordingsController != null && recordingsController.getCurrentTicket() == null) {
				recordingsController.setFirstRecordingTicket();
			}			    
        }
	    updateTotalDuration();
        updatePlayButtonImage();

	    didChangeCurrentTrack(null);
	}
	
	
	/**
	 * Collapses the wave view through the same toggle the button uses, so the flag and the
	 * button's selected state stay in step.
	 */
	public void onHide() {
        if (m_showingWaveView) {
            handleResizeButtonTouchUp();
        }
	}

	
	/**
	 * Used on phones only, from handleTrackButtonTouchUp. The dialog is shown on the current
	 * foreground activity's fragment manager. If anything throws, the field is cleared so later
	 * code does not see a dialog that never appeared.
	 */
	void showPlaylistDialog() {
	    try {
	        m_playlistDialog = new VcPlaylistDialog();
	        m_playlistDialog.setOnClosedListener(new UiDialog.OnClosedListener() {
                @Override
                public void onDialogClosed(String tag, Bundle args, boolean done) {
	                m_playlistDialog = null;
                }});
	        Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
	        m_playlistDialog.show(activity.getFragmentManager(), "VcPlaylistDialog");
	    }
	    catch (Exception e) {
	        m_playlistDialog = null;
	    }
	}
	
	
    // 巻戻しクリック
    private void handlePlayBackwardButtonTouchUp() {
        // Restarts the current row when playback is at least one second past its start, and
        // otherwise moves to an earlier row. Recording rows count as starting at 0. Example: with
        // rows [R1, L(0 s), L(10 s)], L(10) checked and the player at 10.3 s, the seek goes to 10
        // s. At 10.5 s after that check, the walk stops at L(0) because 0 < 10, and playback seeks
        // there.
        double currentTime = VcPlayer.getSharedInstance().getCurrentTime();
        double startTime = 0;
        
        Integer row = m_trackTable.getCheckedItemPosition();
        Map<String,Object> track = m_trackList.getItem(row);
        String ticket = (String)track.get("$ticket");
		String indexId = (String)track.get("$id");    
		// Leaving a row by hand ends any range playback, and the wave recenters on the new
		// position.
		resetAutoStopRange();
		m_waveViewCore.autoScrollCurrentToCenter = true;
        if (indexId != null) {
            Number startTimeNum = (Number)track.get("$startTime");
            startTime = startTimeNum.doubleValue();
        }
        if (startTime + 1.0 <= currentTime) {
            // 曲の途中から開始なら、曲(区間)の先頭へ
            execSeekToTime(startTime, ticket);
        }
        else {
            // 曲先頭付近なら、前の曲(区間)へ
            row = row-1;
    	    // Walks upward past labels of the same recording that start at or after this label's
    	    // start. The walk stops at the first earlier-starting label or at the recording row.
    	    // From a label at 0 s, it also skips the recording row, because that row plays from
    	    // the same position. The row is clamped to 0.
    	    if (indexId != null) {
        	    while (row >= 0) {
                    Map<String,Object> trackBackward = m_trackList.getItem(row);
                    String indexIdBackward = (String)trackBackward.get("$id");
        	        if (indexIdBackward == null) {
        	            if (0.0 == startTime) {
        	                // 先頭位置のラベルからは、その録音の行を飛ばして前へ
        	                row -= 1;
        	            }
        	            break;
        	        }
        	        Number startTimeBackwardNum = (Number)trackBackward.get("$startTime");
                    double startTimeBackward = startTimeBackwardNum.doubleValue();
        	        if (startTimeBackward < startTime) {
        	            break;
        	        }
        	        row -= 1;
        	    }
    	    }
    	    if (row < 0) {
    	        row = 0;
    	    }
	        execSeekToTrack(row);
	    }
    }

    /**
     * The same CMD_VC_PLAY command is also sent by the close button while playing, at the end of a
     * range, and when auto-advancing to the next recording. The command manager decides the
     * effect.
     */
    public void handlePlayButtonTouchUp() {
		execCommand(NtCommand.CMD_VC_PLAY);
	}

	// 早送りクリック
	private void handlePlayForwardButtonTouchUp() {
	    // The next row after the checked one. execSeekToTrack ignores a row past the end, so on
	    // the last row this does nothing apart from clearing range playback.
	    int row = m_trackTable.getCheckedItemPosition();
	    row += 1;
		resetAutoStopRange();
		m_waveViewCore.autoScrollCurrentToCenter = true;
	    
		execSeekToTrack(row);
	}
	
	
	private void handleCloseButtonTouchUp() {
		// Playback that is running or preparing gets the play command before the bar is hidden.
		VcPlayer.VC_PLAYING_STATUS playingStatus = VcPlayer.getSharedInstance().getPlayingStatus();
		if (playingStatus == VcPlayer.VC_PLAYING_STATUS.PLAYING ||
			playingStatus == VcPlayer.VC_PLAYING_STATUS.PREPARED_TO_PLAY) {
			handlePlayButtonTouchUp();
		}
        
        NtEditorWindowController.getInstance().hidePlayerBar();
	}

	
    private void handleMenuButtonTouchUp() {
        // Only when an editor delegate exists. The wave item's text follows the current
        // visibility, and the add-label item appears only while CMD_VC_ADD_INDEX is enabled. The
        // menu opens upward from the phone menu button.
        INtEditor editor = NtEditorWindowController.editorDelegate();
        if (editor != null) {
            FxManager fxmanager = editor.getFxmanager();
                
            ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
            
            menus.add(new UiMenuItem(
                    NtCommand.CMD_VC_SHOW_PLAYLIST, null, R.string.Voice_ShowPlaylist, R.drawable.vc_player_playlist, R.drawable.vc_player_playlist));
            
            if (isShowWaveView()) {
                menus.add(new UiMenuItem(
                        NtCommand.CMD_VC_SHOW_WAVE_VIEW, null, R.string.Voice_HideWaveView, R.drawable.vc_player_wave_palette, R.drawable.vc_player_wave_palette));
            }
            else {
                menus.add(new UiMenuItem(
                        NtCommand.CMD_VC_SHOW_WAVE_VIEW, null, R.string.Voice_SshowWaveView, R.drawable.vc_player_wave_palette, R.drawable.vc_player_wave_palette));
            }
            
            if (NtEditorWindowController.getInstance().getCommandManager().isCommandEnabled(NtCommand.CMD_VC_ADD_INDEX)) {
                menus.add(new UiMenuItem(
                        NtCommand.CMD_VC_ADD_INDEX, null, R.string.Voice_AddLabel, R.drawable.vc_player_add_label, R.drawable.vc_player_add_label));
            }
            
            fxmanager.showActionMenu(menus, m_menuButton, CustomMenuView.MenuDirection.MENU_UP, true);
        }
    }
	
	
    // 波形表示ボタンクリック
    public void handleResizeButtonTouchUp() {
        // Toggles the wave container and keeps m_showingWaveView in step with it. The palette
        // button exists only on tablets.
        if (m_waveView.getVisibility() == View.VISIBLE) {
            m_waveView.setVisibility(View.GONE);
            m_showingWaveView = false;
        }
        else {
            m_waveView.setVisibility(View.VISIBLE);
            m_showingWaveView = true;
        }
        if (m_wavePaletteButton != null) {
            m_wavePaletteButton.setSelected(m_showingWaveView);
        }
    }

    private void handleAddIndexButtonTouchUp() {
        execCommand(NtCommand.CMD_VC_ADD_INDEX);
    }
    
    // トラック選択ボタンクリック
    public void handleTrackButtonTouchUp() {
        // Phones open a modal playlist dialog. Tablets toggle the editor's playlist pane and then
        // sync the button's selected state.
        if (m_isPhone) {
            showPlaylistDialog();
        }
        else {
            if (NtEditorWindowController.getInstance().isShowPlaylist()) {
                NtEditorWindowController.getInstance().hidePlaylist();
            }
            else {
                NtEditorWindowController.getInstance().showPlaylist();
            }
            updateTrackButtonSelected();
        }
    }
    
    private void updateTrackButtonSelected() {
        if (m_trackButton != null) {
            // Posted so the controller's playlist state is read after any pending show or hide has
            // run.
            post(new Runnable() {
                @Override
                public void run() {
                    boolean isShow = NtEditorWindowController.getInstance().isShowPlaylist();
                    m_trackButton.setSelected(isShow);
                }});
        }       
    }
    
    private void updateWavePaletteButtonSelected() {
        if (m_wavePaletteButton != null) {
            boolean isShow = isShowWaveView();
            m_wavePaletteButton.setSelected(isShow);
        }       
    }
	
	
	@Override
	public void playerWasReadyToPlay() {
	
	}
	
	/**
	 * Starts polling, switches the button to the pause image, and refreshes the selected state of
	 * CMD_VC_PLAY_AND_SHOW_PLAYER_BAR. The work is posted so it runs on the handler.
	 */
	@Override
	public void playerStartedToPlay() {
	    post(new Runnable() {
	        @Override
	        public void run() {
                startUpdateCurrentTimeTimer();
                updatePlayButtonImage();
                selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, 0);
            }});
	}
	
	
	public void startUpdateCurrentTimeTimer() {
        // タイマ満了で updateCurrentTime を呼び出す
        if (m_updateTimer == null) {
            m_latestUpdateCurrentTime = 0;
            m_updateTimer = new UiTimer();
            m_updateTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (m_updateTimer != null) {
                            updateCurrentTime();
                        }
                    }            
                }, VC_PLAYER_TIMER_START_INTERVAL, VC_PLAYER_TIMER_INTERVAL);
        }
	}
	
	/**
	 * Safe to call repeatedly. Nulling the field also silences any tick already queued.
	 */
	void stopUpdateTimer() {
        if (m_updateTimer != null) {
            m_updateTimer.cancel();
            m_updateTimer = null;
        }
	}
	
	@Override
	public void playerWasPaused() {
	    // The timer is stopped at once, not posted, so no tick moves the cursor after the pause.
	    // The button image update is queued.
	    stopUpdateTimer();
	    post(new Runnable() {
            @Override
            public void run() {
                updatePlayButtonImage();
                selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, 0);
            }});
	}
	
	@Override
	public void playerWasSeeked() {
	    // Seek paths stop the timer in execSeekToTime, so it is restarted here when playback
	    // continues. When paused or stopped, a single refresh moves the slider and labels to the
	    // new position.
	    post(new Runnable() {
	        @Override
	        public void run() {
                VcPlayer.VC_PLAYING_STATUS status = VcPlayer.getSharedInstance().getPlayingStatus();
        	    if (status == VcPlayer.VC_PLAYING_STATUS.PLAYING) {
                    // タイマを開始して現在時刻を更新する
                    startUpdateCurrentTimeTimer();
        	    }
        	    else {
                    updateCurrentTime();
        	    }
	        }});
	}
	
	@Override
	public void playerWillFinishToPlay() {
	    // タイマを停止する
	    stopUpdateTimer();
	}
	
	@Override
	public void playerDidFinishToPlay(final VcPlayer.VC_PLAYER_ERROR_STATUS status) {
	    // Each error status shows its message and refreshes the play command state. NONE means
	    // normal completion. A range in progress is cleared, and playback stays on the current
	    // recording. Otherwise, playback advances to the next recording if there is one, or
	    // rewinds to the first recording. The play image is left alone when playback continues.
	    stopUpdateTimer();
	    post(new Runnable() {
            @Override
            public void run() {
    			m_waveViewCore.autoScrollCurrentToCenter = true;
    			boolean isContinue = false;
    			switch (status) {
    			case INVALID_URL:
    			    CmUtils.confirmDialog(R.string.Voice_InvalidUrl, 0, null);
    			    selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, 0);
    			    break;
    			case FAILED:
    			    // Distinguishes a failed download while offline from other play failures, to
    			    // pick the message.
    			    if (!LbInAppPurchaseUtils.isNetworkAvailable()) {
    			        CmUtils.confirmDialog(R.string.Voice_Msg_Error_FailedToDownloadMediaFileForOffline, 0, null);
    			    }
    			    else {
    			        CmUtils.confirmDialog(R.string.Voice_Msg_Error_FailedToPlay, 0, null);
    			    }
    			    selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, 0);
                    break;
    			case NOT_YET_UPLOADED:
    			    CmUtils.confirmDialog(R.string.VOICE_NOT_YET_UPLOADED_ALERT, 0, null);
    			    selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, 0);
    			    break;
    			case NONE:
        	    	if (isPlayingRange()) {
        	    		resetAutoStopRange();
	    				updateCurrentTime();
	    				updateWaveView();

	    				selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, 0);
        	    	}
        	    	else {
            			VcRecordingsController controller = recordingsController();
            			boolean existNextTicket = controller.existNextTicket();
            			if (existNextTicket) {
            				controller.handlePlayForward();
            				// 二曲目以降は UI 更新なく再生し続ける
            				execCommand(NtCommand.CMD_VC_PLAY);
            				isContinue = true;
            			}
            			else {
                			controller.setFirstRecordingTicket();
            			    selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, 0);
            			}
        	    	}
            		break;
    			}
            	if (!isContinue) {
            		updatePlayButtonImage();
            	}
            }});
	}
	
    
	/**
	 * Posted so the rows, total length and current-track views rebuild in order after the new
	 * recording is known to the manager.
	 */
	public void didAddTicket() {
	    post(new Runnable() {
	        @Override
	        public void run() {
        	    updateTrackTable();
        	    updateTotalDuration();
        	    didChangeCurrentTrack(null);
        	}});
	}
	
	public void didRemoveTicket(final String delTicket) {
	    post(new Runnable() {
	        @Override
	        public void run() {
        	    // A recording's rows are contiguous: the recording row followed by its labels. The
        	    // backward scan therefore removes the matching run and stops at the first
        	    // different row after it. Removing while walking down leaves the indexes of rows
        	    // not yet visited unchanged.
        	    boolean find = false;
        	    int count = m_trackList.getCount();
        	    
        	    // Recording と関連する Index を消す
        	    for (int row = count-1; row >= 0; --row) {
        	        Map<String, Object> track = m_trackList.getItem(row);
        	        String ticket = (String)track.get("$ticket");
        	        
        	        if (delTicket.equals(ticket)) {
            	        m_trackList.remove(track);
        	            find = true;
        	        }
        	        else if (find) {
        	            // 見つかったあと違うものが登場したら、抜ける
        	            break;
        	        }
        	    }
        	    
        	    m_trackList.notifyDataSetChanged();
        	    // チェック中のトラックが消されたら、チェックを外す
        	    m_checkedPosition = -1;
        	    if (m_listener != null)
        	        m_listener.onChangedChecked(false);
        	    
        	    updateTotalDuration();
        	    didChangeCurrentTrack(null);
        	    
        	    // When the last recording is gone, the navigation and add-label command states are
        	    // refreshed.
        	    if (!recordingsManager().hasTicket()) {
        	    	updateStatusExistRecords();
        	    }
    	    }});
	}
	
	/**
	 * The timer is stopped before posting, so no tick runs between the forced stop and the UI
	 * reset.
	 */
	public void didStopPlayerForce() {
	    stopUpdateTimer();
	    post(new Runnable() {
	        @Override
	        public void run() {
    			resetAutoStopRange();
    			updatePlayButtonImage();
    			selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, 0);
	    	}});
	}

	/**
	 * startTime, when given, replaces the player's reported time for this refresh. updateTimeRange
	 * runs before updateCurrentTime because the wave cursor is computed from m_currentStartTime.
	 */
	public void didChangeCurrentTrack(final Number startTime) {
	    post(new Runnable() {
	        @Override
	        public void run() {
        	    updateRecordNameLabel();
        	    updateWaveView();
    			updateTimeRange();
    			updateCurrentTime(startTime);
    		}});
	}

	/**
	 * Refreshes everything derived from the model. The nested didChangeCurrentTrack posts again,
	 * so the title and time refresh runs after this block.
	 */
	public void didUpdateModel() {
	    post(new Runnable() {
	        @Override
	        public void run() {
	            updateTrackTable();
	            updateWaveView();
	            updateTotalDuration();
	            updateCurrentTime();
	            didChangeCurrentTrack(null);
	        }});
	}
	
	public void didDownloadCacheFileToPlay() {
	    // Runs on the caller's thread, not through post.
	    m_waveViewCore.didDownloadCacheFileToPlay(canEdit());
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is ignored, so every programmatic setProgress from updateSlider also recomputes
		// the labels, the title shown for the slider position, and the toolbar state.
		updateElapsedTimeAndRemainTimeLabel(null);
		updateRecordNameWithSliderValue(seekBar.getProgress());
		updateToolBar();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Freezes updateSlider and makes the elapsed label follow the thumb, until the touch ends.
		m_isTrackingSeekBar = true;
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Converts the millisecond progress back to seconds on the combined timeline. For example,
		// 45000 becomes 45.0, and execSeekToTime(double) finds the recording and the offset within
		// it.
		m_isTrackingSeekBar = false;
		updateElapsedTimeAndRemainTimeLabel(null);
		m_waveViewCore.autoScrollCurrentToCenter = true;
		float value = m_slider.getProgress();
		execSeekToTime(value/1000.0);
	}
	
	@Override
	public void dragStart() {
	    // Stops polling so the player's cursor updates do not fight the user's drag of the wave.
	    stopUpdateTimer();
	}

	// 波形エリアの現在時間バーを移動
	@Override
	public void waveScrollView(VcWaveView scrollView, double currentTime) {
		// currentTime here is within the current recording, so the seek targets the current ticket
		// directly. Auto-centering is turned off so the view stays where the user dragged it.
		m_waveViewCore.autoScrollCurrentToCenter = false;
		
		String currentTicket = recordingsController().getCurrentTicket();
		execSeekToTime(currentTime, currentTicket);
	}
	
	// 波形の Sectionエリア を移動
	@Override
	public void waveScrollView(String indexID, double start, double end) {
		// Runs after the user moves a label's section in the wave. It stores the new start and end
		// through the controller and in the row, then moves the row so labels of the same
		// recording stay ordered by start. Example: with rows [R, A(5), B(10), C(20), R2], moving
		// A to 15 gives fromRow 1 and toRow 2, and the result is [R, B, A, C, R2].
		Integer fromRow = -1;
		String ticket = null;
        int count = m_trackList.getCount();
        for (int i = 0; i < count; ++i) {
	        Map<String, Object> track = m_trackList.getItem(i);
		    fromRow++;
        	String index = (String)track.get("$id");
        	if (indexID.equals(index)) {
        		ticket = (String)track.get("$ticket");
        		recordingsController().setIndexTime(ticket, indexID, start, end);
        		
        		boolean isEqualOld;
        		boolean isNewEmpty;
        		Number startTime = (Number)track.get("$startTime");
        		Number endTime = (Number)track.get("$endTime");
        		// The range button shows only for non-empty sections. The row is redrawn only when
        		// a section becomes empty or stops being empty.
        		if (startTime.doubleValue() == endTime.doubleValue()) {
        			isEqualOld = true;
        		}
        		else {
        			isEqualOld = false;
        		}
        		if (start == end) {
        			isNewEmpty = true;
        		}
        		else {
        			isNewEmpty = false;
        		}    		
        		startTime = start;
        		endTime = end;
        		track.put("$startTime", startTime);
        		track.put("$endTime", endTime);
        		// When a range plays, the auto-stop point follows the edited end. Because a label
        		// row is checked during range play, this keeps the new end in force.
        		if (isPlayingRange()) {
        			m_endTime = endTime;
        		}
        		if (isNewEmpty) {
        			if (!isEqualOld) {
        				// 区間が空になったので、区間再生ボタンを非表示にするため再表示
        				reloadTrackTableRow(fromRow);
        			}
        		}
        		else {
        			if (isEqualOld) {
        				// 区間ができたので、区間再生ボタンを表示するため再表示
        				reloadTrackTableRow(fromRow);
        			}        			
        		}
        		break;
        	}
        }
        Integer toRow = -1;
    	Integer row = -1;
    	boolean isFindTicket = false;
        // Skips rows up to and including the recording row of the moved label's ticket. The row--
        // for the moved label itself keeps row in the numbering the list will have after the label
        // is removed.
        for (int i = 0; i < count; ++i) {
	        Map<String, Object> track = m_trackList.getItem(i);
		    row++;
		    if (!isFindTicket) {
    	    	String inTicket = (String)track.get("$ticket");
    	    	if (inTicket.equals(ticket)) {
    	    		isFindTicket = true;
    	    	}
    		    continue;
		    }

		    String index = (String)track.get("$id");
		    if (index != null && index.equals(indexID)) {
			    row--;
			    continue;
		    }
    	    Number time = (Number)track.get("$startTime");
    	    // A row without $startTime is the next recording's row, so the moved label goes at the
    	    // end of its own recording's labels.
    	    if (time == null) {
    		    toRow = row;
    		    break;    	    	
    	    }
    	    if (start < time.doubleValue()) {
    		    toRow = row;
    		    break;
    	    }    	    
        }
        // The scan found no later row, so the label goes after the last remaining row.
        if (-1 == toRow){
    	    toRow = row + 1;      	
        }
        if (fromRow != toRow) {
        	Map<String, Object> item = m_trackList.getItem(fromRow);
        	m_trackList.remove(item);
        	m_trackList.insert(item, toRow);        	
        }
        
        // 再生中でなければ、ここで選択状況だけ変更する
        if (VcPlayer.VC_PLAYING_STATUS.PLAYING != VcPlayer.getSharedInstance().getPlayingStatus()) {
        	// While playing, the next timer tick updates the highlight. Otherwise the checked row
        	// is re-synced here.
        	updateTotalElapsedTimeAndTrackTableSelection(null);
        }
	}
	
    /**
     * Rebinds a visible row in place by passing its existing view as convertView. Rows off screen
     * get the new data when they are bound again after scrolling.
     */
    private void reloadTrackTableRow(Integer row) {
	    View view = getListViewItem(row);
	    if (view != null) {
	        m_trackList.getView(row,view,m_trackTable);
	    }
	}
	
	@Override
	public boolean performCommand(NtCommand command, CmContext options) {
		return false;
	}

	@Override
	public boolean processSelectCommand(NtCommand command, int selected) {
		switch (command) {
		case CMD_VC_ADD_INDEX:
		case CMD_VC_ADD_INDEX_AND_TAG:
		case CMD_VC_REMOVE_INDEX:
		    post(new Runnable() {
		        @Override
		        public void run() {
                    updateTrackTable();
                    updateWaveView();
                    updateToolBar();
                }});
            break;
		case CMD_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS:
            post(new Runnable() {
                @Override
                public void run() {
                    updateTrackTable();
                }});
            break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean processEnableCommand(NtCommand command, boolean enabled) {
		boolean result = false;
		switch (command) {
		case CMD_VC_ADD_INDEX:
		    updateEditable(enabled);
			break;
			
		case CMD_VC_PLAY_BACKWARD:
            if (m_backwardButton != null)
                setEnabledAndGrayout(m_backwardButton, enabled);
			break;
			
		case CMD_VC_PLAY:
            if (m_playButton != null)
                setEnabledAndGrayout(m_playButton, enabled);
			break;
		   
		case CMD_VC_PLAY_FORWARD:
            if (m_forwardButton != null)
                setEnabledAndGrayout(m_forwardButton, enabled);
			break;

		default:
			break;
		}

		return result;
	}
	
    /**
     * Runs on the UI thread. A disabled view is also drawn at half opacity.
     */
    void setEnabledAndGrayout(final View view, final boolean enabled) {
        if (view != null) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(enabled);
                    view.setAlpha(enabled ? 1.0f : 0.5f);
                }});
        }
    }

    @Override
	public boolean processInhibitCommand(NtCommand command) {
		return false;
	}
	
	/**
	 * Seeks a recording row to 0 and a label row to its $startTime within its recording. Rows
	 * outside 0 to count-1 are ignored, which covers -1 and one past the last row.
	 */
	void execSeekToTrack(int row) {
        if (row >= 0 && m_trackList.getCount() > row) {
            Map<String, Object> track = m_trackList.getItem(row);
            String ticket = (String)track.get("$ticket");
            double startTime = 0;
            String indexId = (String)track.get("$id");
            if (indexId != null) {
                Number startTimeNum = (Number)track.get("$startTime");
                startTime = startTimeNum.doubleValue();
            }
            
            execSeekToTime(startTime, ticket);
        }
	}
	
	// 現在時間でのシーク
	void execSeekToTime(double time) {
	    // Maps a position on the combined timeline to a recording and an offset inside it. Only
	    // recording rows carry $duration. Example: durations 30 and 45 with time 50 select the
	    // second recording (30 ≤ 50 < 75) at offset 20. At or beyond the total, the last
	    // recording's full duration remains in duration, so the seek goes to its end.
	    String ticket = null;
	    double durationTotal = 0.0;
        double duration = 0.0;
	    int count = m_trackList.getCount();
	    for (int i = 0; i < count; ++i) {
	        Map<String, Object> track = m_trackList.getItem(i);
	        Number durationNum = (Number)track.get("$duration");
	        if (durationNum != null) {
	            duration = durationNum.doubleValue();
	            if (durationTotal <= time && time < durationTotal + duration) {
	                ticket = (String)track.get("$ticket");
	                break;
	            }
	            durationTotal += duration;
	        }
	    }
	    
	    // 範囲外の場合は、最後のレコードの末尾に置き換え
	    if (ticket == null) {
	        ticket = (String)m_trackList.getItem(count-1).get("$ticket");
	    }
	    else {
	        duration = time - durationTotal;
	    }
	    
	    // Stores the offset within the recording, not the combined time, until the next update
	    // recomputes m_elapsedTime.
	    m_elapsedTime = duration;
	    execSeekToTime(duration, ticket);
	}
	
	// ライン上の現在時間でのシーク
	void execSeekToTime(double time, String ticket) {
        // A null ticket does nothing. While playing or preparing, playback restarts directly at
        // the new position, and polling is stopped here until a player callback calls
        // startUpdateCurrentTimeTimer. Otherwise a CMD_VC_SEEK_TO_TIME command carries the ticket
        // and start time in its context.
        if (ticket != null) {
            VcPlayer.VC_PLAYING_STATUS playingStatus = VcPlayer.getSharedInstance().getPlayingStatus();
            switch (playingStatus) {
            case PLAYING:
            case PREPARED_TO_PLAY:
                stopUpdateTimer();
                VcUtil.playTicket(ticket, time, time);
                break;
                
            default:

                CmContext context = new CmContext();
                Number timeNum = time;
                context.setExtData("ticket", ticket);
                context.setExtData("startTime", timeNum);
                execCommand(NtCommand.CMD_VC_SEEK_TO_TIME, context);
                break;
            }
        }
	}
	
	void execCommand(NtCommand command) {
		CmContext context = new CmContext();
		execCommand(command, context);
	}
	
	void execCommand(NtCommand command, CmContext context) {
		// Every command from this bar carries the fragment as "delegate", and it runs through the
		// command manager on a background thread, so results come back through callbacks rather
		// than a return value.
		context.setExtData("delegate", this);
		NtEditorWindowController.getInstance().getCommandManager().execCommandOnBackground(command, context);
	}
	
	void selectCommand(NtCommand command, int selected) {
		NtEditorWindowController.getInstance().getCommandManager().selectCommand(command, selected);
	}

	void enableCommand(NtCommand command, NtCommandManager.Grayout grayout) {
		NtEditorWindowController.getInstance().getCommandManager().enableCommand(command, grayout);
	}

	/**
	 * Posted to the UI thread. Losing editability stops an active recording, grays the add-label
	 * button and leaves editing mode. The listener and the wave view are informed in either case.
	 */
	void updateEditable(final boolean canEdit) {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (!canEdit) {
                    VcRecorder recorder = VcRecorder.getSharedInstance();
                    if (VcRecorder.VC_RECORDING_STATUS.RECORDING == recorder.getRecordingStatus()) {
                        execCommand(NtCommand.CMD_VC_STOP_RECORDING);
                    }
                }
                if (m_addIndexButton != null)
                    setEnabledAndGrayout(m_addIndexButton, canEdit);
                if (!canEdit && isEditing()) {
                    handleEditTrackButtonTouchUp();
                }
                if (m_listener != null) {
                    m_listener.onChangedEditable(canEdit, m_isEditing);
                }
                if (m_waveViewCore != null) {
                    m_waveViewCore.updateEditable(canEdit);
                }
            }});
	}
	
	void updateToolBar() {
		// The checked row decides the backward and forward enablement. The play button and the
		// slider are enabled whenever any row exists.
		int position = m_trackTable.getCheckedItemPosition();
		int count = m_trackList.getCount();
		
		if (enabledPlayBackward(position)) {
			enableCommand(NtCommand.CMD_VC_PLAY_BACKWARD, NtCommandManager.Grayout.ENABLE);
		}
		else {
			enableCommand(NtCommand.CMD_VC_PLAY_BACKWARD, NtCommandManager.Grayout.DISABLE);
		}
		
		if (enabledPlayForward(position)) {
			enableCommand(NtCommand.CMD_VC_PLAY_FORWARD, NtCommandManager.Grayout.ENABLE);
		}
		else {
			enableCommand(NtCommand.CMD_VC_PLAY_FORWARD, NtCommandManager.Grayout.DISABLE);
		}
		
		if (count > 0) {
			// 再生ボタン
			enableCommand(NtCommand.CMD_VC_PLAY, NtCommandManager.Grayout.ENABLE);
		
			// Playerバー
			m_slider.setEnabled(true);
		}
		else {
			enableCommand(NtCommand.CMD_VC_PLAY, NtCommandManager.Grayout.DISABLE);
			m_slider.setEnabled(false);
		}
	}
	
	boolean enabledPlayBackward(int selectedRow) {
		// Always disabled in editing mode or when the selected row is past the end.
		if (isEditing() || m_trackList.getCount() <= selectedRow) {
			return false;
		}
		
		// 巻戻しボタンは下記の何れかの場合に押せる
		// 1. 再生位置が先頭以外
		// 2. 選択行より前に、録音の行または先頭位置以外のラベルがある
		if (0.0 < VcPlayer.getSharedInstance().getCurrentTime()) {
			return true;
		}
		// Scans from row 1 up to and including the selected row. Example: with rows [R1, L(0),
		// L(5)] and the player at 0, selecting row 1 finds only a label at 0 and returns false,
		// while selecting row 2 finds a start of 5 and returns true.
		for (int row = 1; row <= selectedRow; ++row) {
			Map<String, Object> track = m_trackList.getItem(row);
			String indexId = (String)track.get("$id");
			if (indexId == null) {
				return true;
			}
			Number startTimeNum = (Number)track.get("$startTime");
			double startTime = startTimeNum.doubleValue();
			if (0.0 < startTime) {
				return true;
			}
		}
		
		return false;
	}
	
	boolean enabledPlayForward(int selectedRow) {
		if (isEditing()) {
			return false;
		}
		
		// Example: with 5 rows, row 3 gives true and row 4 gives false. With nothing checked (-1),
		// the result is true whenever the list is not empty.
		if (selectedRow < m_trackList.getCount() - 1) {
			return true;
		}
		
		return false;
	}

	
	void updatePlayButtonImage() {
		// Preparing counts as playing, so the pause image appears as soon as playback is
		// requested.
		VcPlayer.VC_PLAYING_STATUS playingStatus = VcPlayer.getSharedInstance().getPlayingStatus();
		switch (playingStatus) {
		case PLAYING:
		case PREPARED_TO_PLAY:
			m_playButton.setImageResource(R.drawable.vc_player_pause);
			break;
			
		default:
			m_playButton.setImageResource(R.drawable.vc_player_play);
			break;
		}
	}
	
	void updateTotalDuration() {
        // Label rows have no $duration and add nothing.
        double totalDuration = 0;
        int count = m_trackList.getCount();
        for (int i = 0; i < count; ++i) {
            Map<String, Object> track = m_trackList.getItem(i);
            Number durationNum = (Number)track.get("$duration");
            if (durationNum != null) {
                totalDuration += durationNum.doubleValue();
            }
        }
        m_duration = totalDuration;
        updateSliderMax();
	}
	
	// SeekBar の最大値(右端)を設定
	void updateSliderMax() {
		// Converts seconds to milliseconds and truncates. 75.5 s becomes a maximum of 75500.
		m_slider.setMax((int)(m_duration * 1000));
	}
	
	// 現在再生中のレコードの時間
	void updateTimeRange() {
		// Walks the recording rows in order, adding durations until the current ticket is found.
		// If it is not found, both bounds stay 0.
		String currentTicket = recordingsController().getCurrentTicket();
        double totalDuration = 0;
        int count = m_trackList.getCount();   
        m_currentStartTime = 0;
        m_currentEndTime = 0;
        
        for (int i = 0; i < count; ++i) {
            Map<String, Object> track = m_trackList.getItem(i);
            Number duration = (Number)track.get("$duration");
            if (duration == null) {
                continue;
            }
            String ticket = (String)track.get("$ticket");
            if (ticket.equals(currentTicket)) {
                m_currentStartTime = totalDuration;
                m_currentEndTime = duration.doubleValue() + totalDuration;
                break;
            }
            totalDuration += duration.doubleValue();
        }
	}
    
    // タイトルエリアに現在のレコード名を設定
	void updateRecordNameLabel() {
	    if (m_recordNameLabel != null) {
    		// A null argument asks the controller for the current recording's title.
    		String title = recordingsController().getTitle(null);
    	    m_recordNameLabel.setText(title);
	    }
	}
	
	
	void updateCurrentTime() {
	    updateCurrentTime(null);
	}

	
	/**
	 * The labels step recomputes m_elapsedTime and the highlighted row first, and updateSlider
	 * then reads that value. The wave receives time within the recording. Example: a label ends at
	 * 12 s in a recording that starts at 30 on the combined timeline, so when m_elapsedTime
	 * reaches 42 the range ends and the play command is sent.
	 */
	void updateCurrentTime(Number startTime) {
	    // 経過時間とスライダ更新
		updateElapsedTimeAndRemainTimeLabel(startTime);
	    updateSlider();
	    updateToolBar();
	    
	    m_waveViewCore.updateCurrentTime(m_elapsedTime - m_currentStartTime);
		if (isPlayingRange()) {
			double endTime = m_endTime.doubleValue();
			if (endTime <= m_elapsedTime - m_currentStartTime) {
				resetAutoStopRange();
				execCommand(NtCommand.CMD_VC_PLAY);
				updateTotalElapsedTimeAndTrackTableSelection(startTime);
			}
		}
	}
	
	// 時間表示ラベル で 経過時間、残り時間を設定		
	@SuppressLint("DefaultLocale")
	void updateElapsedTimeAndRemainTimeLabel(Number startingTime) {
	    VcPlayer player = VcPlayer.getSharedInstance();
	    int progress = m_slider.getProgress();
	    VcPlayer.VC_PLAYING_STATUS playingStatus = player.getPlayingStatus();
	    // 選択しているトラックを再生時間に応じて変更
	    m_elapsedTime = updateTotalElapsedTimeAndTrackTableSelection(startingTime);
	    
	    // スライダー操作中または再生準備中は、スライダーの位置から経過時間を計算
	    int elapsedTime;
	    // While dragging or preparing, the player's time may lag the thumb, so the thumb position
	    // is shown instead.
	    if (m_isTrackingSeekBar || playingStatus == VcPlayer.VC_PLAYING_STATUS.PREPARED_TO_PLAY) {
	        elapsedTime = progress / 1000;
	    }
	    else {
 	        elapsedTime = (int)m_elapsedTime;
	    }
	    
	    // Fractions are truncated before formatting. An elapsed time of 3725 s shows 01:02:05, and
	    // with m_duration 4000 the remaining 275 s shows 00:04:35.
	    int hour = elapsedTime / 3600;
	    int minute = (elapsedTime - (hour * 3600)) / 60;
	    int sec = (elapsedTime - (hour * 3600)) % 60;
	    int remaining = (int)(m_duration - elapsedTime);
		int remainingHour = remaining / 3600;
	    int remainingMinute = (remaining - (remainingHour * 3600)) / 60;
	    int remainingSec = (remaining - (remainingHour * 3600)) % 60;

	    if (m_elapsedTimeLabel != null) {
    		String time = String.format(" %02d:%02d:%02d", hour, minute, sec); 
    		m_elapsedTimeLabel.setText(time);
	    }
	    
	    if (m_remainingTimeLabel != null) {
    		String time = String.format(" -%02d:%02d:%02d", remainingHour, remainingMinute, remainingSec);
    	    m_remainingTimeLabel.setText(time);
	    }
	}
	
	void updateSlider() {
		// ユーザーがスライダーを操作中 には スライダーのスライドに任せる
		if (m_isTrackingSeekBar) {
			return;
		}
		
		VcPlayer player = VcPlayer.getSharedInstance();
		// An empty list or zero total length puts the thumb at 0.
		if (player == null || m_duration <= 0) {
			// スライダーの位置は 0
			setProgressToSeekBar(0.0);
			return;
		}
		
		VcPlayer.VC_PLAYING_STATUS playingStatus = player.getPlayingStatus();
		// While preparing, or at exactly 0: paused keeps the thumb at m_elapsedTime, and stopped
		// resets it to 0. Preparing, or playing at 0, leaves the thumb where it is, so a thumb
		// dropped by the user does not jump back before playback starts.
		if (playingStatus == VcPlayer.VC_PLAYING_STATUS.PREPARED_TO_PLAY || m_elapsedTime == 0.0) {
			if (playingStatus == VcPlayer.VC_PLAYING_STATUS.PAUSED) {
				// SeekBar の位置は ポーズした位置のままに
				setProgressToSeekBar(m_elapsedTime);
			}
			else if (playingStatus == VcPlayer.VC_PLAYING_STATUS.STOPPED) {
				// SeekBar の位置は 0
				setProgressToSeekBar(0.0);
			}
		}
		else {
			// 経過時間からスライダの位置を更新
			setProgressToSeekBar(m_elapsedTime);
		}
	}

    // SeekBar の位置を更新
	void setProgressToSeekBar(double time_s) {
	    // The millisecond value is truncated, so 12.3456 s becomes 12345.
	    int time_ms = (int)(time_s * 1000);
	    m_slider.setProgress(time_ms);
	}
	
	// タイトルエリアを　スライダーの位置に応じて変更
	void updateRecordNameWithSliderValue(int progress) {
        // Uses the same duration walk as execSeekToTime to find the recording under the thumb.
        // When the position is at or past the total, the title is left unchanged.
        double durationTotal = 0.0;
        double time = progress / 1000.0;
	    int count = m_trackList.getCount();
		VcRecordingsController controller = recordingsController();
        
        for (int i = 0; i < count; ++i) {
            Map<String, Object> track = m_trackList.getItem(i);
            Number durationNum = (Number)track.get("$duration");
            if (durationNum != null) {
                double duration = durationNum.doubleValue();
                if (durationTotal <= time && time < durationTotal + duration) {
                    String ticket = (String)track.get("$ticket");
                    
            	    m_recordNameLabel.setText(controller.getTitle(ticket));
                    break;
                }
                durationTotal += duration;
            }
        }
	}	
	
	void updateWaveView() {
	    VcRecordingsController recordingsController = recordingsController();
	    if (recordingsController != null) {
            String indexID = null;
            boolean canEdit = canEdit();
            int row = m_trackTable.getCheckedItemPosition();
            // The wave receives the checked label's id only while a range plays, so it can show
            // that section. Otherwise it receives null.
            if (row >= 0 && isPlayingRange()) {
                indexID = (String)m_trackList.getItem(row).get("$id");
            }
            m_waveViewCore.update(recordingsController.getCurrentTicket(), indexID, canEdit);
	    }
	}    
	
	void resetAutoStopRange() {
		// Finds the playing label's row to clear its button. If that row is not found, i equals
		// count, getListViewItem returns null, and no row is touched. The fields are cleared
		// before updateWaveView, so the wave no longer receives the label id.
		if (isPlayingRange()) {
			// 区間再生ボタンのリセット
            int count = m_trackList.getCount();
			int i;
			for (i = 0; i < count; ++i) {
	            Map<String, Object> track = m_trackList.getItem(i);
				String indexId = (String)track.get("$id");
				if (m_playingRangeIndexId.equals(indexId)) {
					break;
				}
			}
			
			m_endTime = null;
			m_playingRangeIndexId = null;
			updateRangeButtonImage(i, false);
			updateWaveView();
		}
    } 
	
	void updateRangeButtonImage(int position, boolean playing) {
	    // Affects only a visible row. Rows off screen pick up the state from m_playingRangeIndexId
	    // when the adapter binds them.
	    View view = getListViewItem(position);
		if (view != null) {
		    View range = view.findViewById(R.id.vc_playlist_item_range);
		    if (range != null) {
		        range.setSelected(playing);
		    }
		}
	}	
	
	public boolean isEditing() {
	    return m_isEditing;
	}
	
	// 編集中かつチェック中の行がある
	public boolean isEditingAndChecked() {
	    return isEditing() && m_checkedPosition >= 0;
	}
	
	boolean canEdit() {
		// Editability follows whether the start-recording command is currently enabled.
		return NtEditorWindowController.getInstance().getCommandManager().isCommandEnabled(NtCommand.CMD_VC_START_RECORDING);
	}
	
	// 行をハイライトできる条件
	boolean canUpdateTrackTableSelection() {
	    // Playback may move the highlight only when no editing mode, menu, delete alert or rename
	    // dialog is active.
	    return !isEditing() && !m_showingMenu && !m_showingRemoveTrackAlert && !m_showingRenameTrackDialog;
	}
	
	public ListView getListView() {
	    return m_trackTable;
	}
	
	public View getListViewItem(int position) {
        // Converts an adapter position into a child index of the visible window. Rows off screen
        // yield null, because getChildAt returns null for an index out of range.
        int firstVisiblePosition = m_trackTable.getFirstVisiblePosition();
        return m_trackTable.getChildAt(position - firstVisiblePosition);
	}
    
    /**
     * Rebuilds every row from the manager's sorted data: a recording row, then one row per label,
     * with each label marked when a voice tag instance points at its id. The current ticket's
     * recording row is checked afterward. The list stays empty when no document is open.
     */
    public void updateTrackTable() {
        m_trackList.clear();        
        VcRecordingsManager manager = recordingsManager();
        if (manager != null) {
            List<Map<String, Object>> records = manager.getSortedTicketData();

            VcRecordingsController controller = recordingsController();
            String currentTicket = controller.getCurrentTicket();
                       
            Integer i = 0;
            Integer currentRow = -1;
            
            CtDocTagManager tagManager = NtEditorWindowController.getInstance().getDocTagManager();
            List<CtTagInstance> voiceTagInstances = VcUtil.getVoiceTagInstances(tagManager);
            
            for (Map<String, Object> record : records) {
                
                // Recording追加
                Map<String, Object> track = new HashMap<String, Object>();
                String title = (String)record.get("$title");
                String ticket = (String)record.get("$ticket");
                Number duration = (Number)record.get("$duration");
                Number date = (Number)record.get("$startDate");
                String nickname = (String)record.get("$nickname");
                String pageId = (String)record.get("$pageId");
                track.put("$title", title);
                track.put("$ticket", ticket);
                track.put("$duration", duration);
                track.put("$startDate", date);
                if (nickname != null && nickname.length() > 0) {
                    track.put("$nickname", nickname);
                }
                if (pageId != null && pageId.length() > 0) {
                    track.put("$pageId", pageId);
                }
                m_trackList.add(track);
                // Only the first row of the current ticket is checked, which is its recording row,
                // not one of its labels.
                if (currentRow < 0 && ticket.equals(currentTicket)) {
                    currentRow = i;
                }
                i++;

                // Recording にぶら下がる Label 追加
                List<Map<String,Object>> indexes = (List<Map<String,Object>>)record.get("$indexes");
                List<CtTagInstance> tagInstances = VcUtil.getTagInstances(ticket, voiceTagInstances);
                if (indexes != null) {
                    for (Map<String, Object> index : indexes) {
                        Map<String, Object> label = new HashMap<String, Object>();
                        // The parent's $ticket and $startDate go in first, and putAll then adds
                        // the index's own keys, which win on any clash.
                        label.put("$ticket", ticket);
                        label.put("$startDate", date);
                        label.putAll(index);
                        
                        // vcTag設定
                        String indexId = (String)index.get("$id");
                        for (CtTagInstance tagInstance : tagInstances) {
                            String tagIndexId = tagInstance.getProperty("indexId").getStringValue();
                            if (indexId.equals(tagIndexId)) {
                                label.put(VC_TRACKPROP_VOICE_TAG, indexId);
                                break;
                            }
                        }
                        
                        m_trackList.add(label);
                        i++;
                    }
                }
            }
        
            // Applies a checked row restored from the bundle once, then clears the saved value so
            // later rebuilds start unchecked.
            m_checkedPosition = m_savedCheckedPosition;
            m_savedCheckedPosition = -1;
            
            m_trackList.notifyDataSetChanged();
            m_trackTable.setItemChecked(currentRow, true);
            
            updateStatusExistRecords();
        }
    }
    
    
    /**
     * Returns the position on the combined timeline and, as a side effect, checks the row being
     * played: the last label of the current recording whose start is at or before the player time,
     * or the recording row itself. It returns 0 with no current ticket, and -1 when the current
     * ticket has no recording row.
     */
    public double updateTotalElapsedTimeAndTrackTableSelection(Number startingTime) {
        double elapsedTime;
        String currentTicket = recordingsController().getCurrentTicket();
        if (currentTicket == null) {
            m_trackTable.clearChoices();
            return 0;
        }
    
        double currentTime = 0.0;
        if (startingTime != null) {
            currentTime = startingTime.doubleValue();
        }
        else {
            currentTime = VcPlayer.getSharedInstance().getCurrentTime();
        }
    
        // タイマ更新時、最新時間より前の時間は無視する
        if (m_updateTimer != null && startingTime == null && 0 < currentTime && currentTime < m_latestUpdateCurrentTime) {
            return m_elapsedTime;
        }
        m_latestUpdateCurrentTime = currentTime;
    
        elapsedTime = -1.0;
        int currentTime_ms = (int)(currentTime * 1000);
        double totalElapsedTime = 0;
        int row = 0;
        boolean canUpdateSelect = canUpdateTrackTableSelection();
        int count = m_trackList.getCount();
        // Example: rows [R1 30 s, R2 45 s, L(5), L(12), R3] with R2 at 8 s. R1 adds 30, and R2
        // sets elapsed to 38. L(5) starts at or before 8, while L(12) starts after it, so row 2
        // (L(5)) is checked and 38 is returned.
        for (int i = 0; i < count; ++i) {
            Map<String, Object> track = m_trackList.getItem(i);
            if (-1 == elapsedTime) {
                Number durationNum = (Number)track.get("$duration");
                if (durationNum != null) {
                    String ticket = (String)track.get("$ticket");
                    if (ticket.equals(currentTicket)) {
                        elapsedTime = totalElapsedTime + currentTime;
                    }
                    else {
                        double duration = durationNum.doubleValue();
                        totalElapsedTime += duration;
                    }
                }
                row += 1;
                continue;
            }
            
            // While selection is frozen, the rest of the rows are only counted and the check is
            // left alone.
            if (!canUpdateSelect) {
                row += 1;
                continue;
            }
            
            Number startNum = (Number)track.get("$startTime");
            if (startNum == null) {
                selectTrackTable(row - 1, false);
                return elapsedTime;
            }
            int startTime_ms = (int)(startNum.doubleValue() * 1000);
            
            if (currentTime_ms < startTime_ms) {
                selectTrackTable(row - 1, false);
                return elapsedTime;
            }
            row += 1;
        }
        
        if (canUpdateSelect) {
            // Reached when the current recording's labels run to the end of the list, so the last
            // row is checked.
            selectTrackTable(row-1, false);
        }
        return elapsedTime;
    }    
    
	void updateStatusExistRecords() {
		// Refreshes the navigation command and lets the command manager decide automatically
		// whether adding a label is allowed.
		selectCommand(NtCommand.CMD_VC_NAVIGATION, 0);
		enableCommand(NtCommand.CMD_VC_ADD_INDEX, NtCommandManager.Grayout.AUTO);
	}

	
	void selectTrackTable(int row) {
	    selectTrackTable(row, true);
	}

	
	void selectTrackTable(int position, boolean isAllowSame) {
        // Out-of-range positions are ignored. With isAllowSame false, a row that is already
        // checked is not checked again and not scrolled.
        if (position >= 0 && m_trackList.getCount() > position) {
            int checkedPosition = m_trackTable.getCheckedItemPosition();
            
            if (isAllowSame || checkedPosition != position) {
                m_trackTable.setItemChecked(position, true);
        
                // リストビュー用のスクロール
                if (!m_isDraggingTrackTable) {
                    int firstVisiblePosition = m_trackTable.getFirstVisiblePosition();
                    int lastVisiblePosition = m_trackTable.getLastVisiblePosition();
                    if (checkedPosition < firstVisiblePosition ||
                        lastVisiblePosition < checkedPosition) {
                        // 選択中だった行が画面外の場合はスクロールしない
                        return;
                    }
                    m_trackTable.smoothScrollToPosition(position);
                }
            }
        }
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In editing mode a tap renames the row. Otherwise playback starts from the row, and the
        // document jumps to the place linked to it.
        if (isEditing()) {
            // 編集中はタイトル変更
            handleRenameLongPressTrack(position);
        }
        else {
            // タップされた行から再生する
            stopUpdateTimer();
            
            resetAutoStopRange();
            m_waveViewCore.autoScrollCurrentToCenter = true;
            
            Map<String, Object> track = m_trackList.getItem(position);
            String ticket = (String)track.get("$ticket");
            String indexId = (String)track.get("$id");
            if (indexId != null) {
                Number startNum = (Number)track.get("$startTime");
                double startTime = startNum.doubleValue();
                
                VcUtil.playTicket(ticket, startTime, startTime);
            }
            else {
                // $startDate is in seconds, so it is multiplied by 1000 for the millisecond Date
                // constructor. A recording row is played by its start date instead of an offset.
                Number time = (Number)track.get("$startDate");
                Date date = new Date((long)(time.doubleValue() * 1000));
                
                VcUtil.playFromDate(ticket, date, null);
            }
            
            tagJump(track);
        }
    }
    
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Voice Memoテーブルを長押しした時（音声・ラベル）、ポップアップメニューが表示される
        if (m_listener == null) {
            return false;
        }

        CustomMenuView menuView = m_listener.getCustumMenuView();
        if (menuView == null) {
            return false;
        }
        
        ArrayList<UiMenuItem> menus = new ArrayList<>();
        Map<String, Object> track = m_trackList.getItem(position);
        String indexId = (String)track.get("$id");

        selectTrackTable(position);
        
        if (canEdit()) {
            menus.add(new UiMenuItem(
                    PopupCommand.VOICE_RENAME_TITLE, position, R.string.VOICE_RENAME_TITLE));
            menus.add(new UiMenuItem(
                    PopupCommand.VOICE_DELETE_TRACK, position, R.string.DELETE_TRACK));
            
            if (indexId != null) {

                ArrayList<UiMenuItem> subMenus = new ArrayList<UiMenuItem>();
                
                if (VcUtil.canPerformAttachVoiceTag()) {
                    subMenus.add(new UiMenuItem(
                            PopupCommand.VOICE_LINK_TO_PAGE, position, R.string.Voice_LinkToPage));
                }
                NtUnitController focusUnit = NtEditorWindowController.getInstance().getMainSheet().getFocusUnit();
                if (focusUnit != null && focusUnit.canPerformAttachVoiceTag()) {
                    if (focusUnit instanceof UnTextUnit) {
                    	subMenus.add(new UiMenuItem(
                            PopupCommand.VOICE_LINK_LABEL, position, R.string.VOICE_LINK_LABEL_TO_PARAGRAPH));
                    }
                    else {
                    	subMenus.add(new UiMenuItem(
                            PopupCommand.VOICE_LINK_LABEL, position, R.string.VOICE_LINK_LABEL_TO_OBJECT));
                    }
                }
                if (null != track.get(VC_TRACKPROP_VOICE_TAG)) {
                    subMenus.add(new UiMenuItem(
                            PopupCommand.VOICE_DETACH_LINK, position, R.string.Voice_DetachLink));
                }
                if (!subMenus.isEmpty()) {
                    UiMenuItem menu = new UiMenuItem(subMenus, R.string.Voice_LinkMenu, 0, 0);
                    menus.add(menu);
                }
            }
        }
        
        // The anchor is the row's bounds converted by CmUtils.transformRect and shrunk by 10
        // pixels on each side.
        Rect anchor = CmUtils.transformRect(new Rect(0, 0, view.getWidth(), view.getHeight()), view, null);
        anchor.inset(10, 10);
        m_showingMenu = true;
        menuView.ShowContextMenu(menus, this, this, anchor);
        return true;
    }
    
    @Override
    public void onSelect(View view, Object index, Object options) {
        // The menu item id is the PopupCommand, and options is the row position stored in each
        // UiMenuItem when the menu was built.
        PopupCommand command = (PopupCommand)index;
        int position = (Integer)options;
        
        switch (command) {
        case VOICE_DELETE_TRACK:
            removeRecordingForRowAtIndexPath(position);
            break;
            
        case VOICE_RENAME_TITLE:
            handleRenameLongPressTrack(position);
            break;
            
        case VOICE_LINK_TO_PAGE:
            handleLinkPageLongPressIndex(position);
            break;
            
        case VOICE_LINK_LABEL:
            handleLinkLongPressIndex(position);
            break;
            
        case VOICE_DETACH_LINK:
            handleDetachLinkLongPressIndex(position);
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onClose() {
        // Once the menu closes, the highlight may follow playback again, and it is re-synced at
        // once.
        m_showingMenu = false;
        
        if (canUpdateTrackTableSelection()) {
            updateTotalElapsedTimeAndTrackTableSelection(null);
        }
    }
    
    
    void removeRecordingForRowAtIndexPath(final int position) {
        // Positions out of range, including -1 from handleDeleteTrackButtonTouchUp with nothing
        // checked, do nothing. The message depends on whether the row is a label or a recording.
        // Confirming, declining or cancelling each clears the alert flag and re-syncs the
        // highlight before acting.
        if (position >= 0 && position < m_trackList.getCount()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.UiAlertDialogTheme);
            Resources res = getResources();
            Map<String, Object> track = m_trackList.getItem(position);
            final String ticket = (String)track.get("$ticket");
            final String indexId = (String)track.get("$id");
            if (indexId != null) {
                builder.setMessage(res.getString(R.string.VOICE_DELETE_LABEL));
            }
            else {
                builder.setMessage(res.getString(R.string.VOICE_DELETE_RECORD));
            }
            builder.setPositiveButton(res.getString(R.string.Msg_YES),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        m_showingRemoveTrackAlert = false;
                        updateTotalElapsedTimeAndTrackTableSelection(null);
                        if (indexId != null) {
                            removeLabel(position, ticket, indexId);
                        }
                        else {
                            // A recording is removed through VcUtil. Its rows are not removed
                            // here; didRemoveTicket removes a recording's rows and labels.
                            VcUtil.removeRecording(ticket);
                        }
                    }
                });
            builder.setNegativeButton(res.getString(R.string.Msg_NO),
                new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           m_showingRemoveTrackAlert = false;
                           updateTotalElapsedTimeAndTrackTableSelection(null);
                       }
                   });
            AlertDialog alertDialog = builder.create();
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    m_showingRemoveTrackAlert = false;
                    updateTotalElapsedTimeAndTrackTableSelection(null);
                }});
        
            m_showingRemoveTrackAlert = true;
            alertDialog.show();
        }
    }
    
    
    void removeLabel(int position, String ticket, String indexId) {
        // The label's row is dropped locally right after VcUtil.removeIndex, then the checked
        // state is cleared and the wave and toolbar are refreshed.
        VcUtil.removeIndex(ticket, indexId, true);

        Map<String, Object> track = m_trackList.getItem(position);
        m_trackList.remove(track);
        m_trackList.notifyDataSetChanged();

        m_checkedPosition = -1;
        if (m_listener != null)
            m_listener.onChangedChecked(false);
        
        updateWaveView();
        updateToolBar();
    }   
    
    void handleEditTrackButtonTouchUp() {
        setEditing(!isEditing());
    }
    
    
    public void setEditing(boolean isEditing) {
        // Does nothing when the state is unchanged. Any check is cleared, and the adapter is
        // refreshed so checkboxes appear or disappear. Leaving editing re-highlights the row being
        // played.
        if (isEditing != m_isEditing)
        {
            m_isEditing = isEditing;
            m_checkedPosition = -1;
            
            if (!isEditing) {
                // 再生中の行を選択状態に戻す
                updateTotalElapsedTimeAndTrackTableSelection(null);
            }
            updateToolBar();
            
            m_trackList.notifyDataSetChanged();
            
            if (m_listener != null)
                m_listener.onChangedEditing(isEditing);
        }
    }
        
        
    public void handleDeleteTrackButtonTouchUp() {
        removeRecordingForRowAtIndexPath(m_checkedPosition);
    }
    
        
    public void handleCheckButtonCheckedChanged(int position, boolean isChecked) {
        // Keeps at most one checkbox on: checking a row turns off the previously checked row's
        // toggle if it is on screen. Unchecking clears the position only when it is the checked
        // one.
        if (isChecked) {
            int selectedPosition = m_checkedPosition;
            m_checkedPosition = position;
            if (selectedPosition >= 0) {
                View view = getListViewItem(selectedPosition);
                if (view != null) {
                    ToggleButton checkBox = (ToggleButton)view.findViewById(R.id.vc_playlist_item_check);
                    checkBox.setChecked(false);
                }
            }
        }
        else {
            if (position == m_checkedPosition) {
                m_checkedPosition = -1;
            }
        }
        if (m_listener != null)
            m_listener.onChangedChecked((m_checkedPosition < 0) ? false: true);
    }
    
    
    void handlePlayRangeButtonTouchUp(int row) {
        // Plays the label's range, then jumps to the place linked to the label.
        playLabelFromRow(row);

        Map<String, Object> track = m_trackList.getItem(row);
        tagJump(track);
    }
    
        
    void handleRenameLongPressTrack(final int position) {
        // The current title seeds the dialog. On close the flag clears, a confirmed title is
        // applied, and the highlight is re-synced.
        Map<String, Object> track = m_trackList.getItem(position);
        String title = (String)track.get("$title");
        if (title == null) {
            title = (String)track.get("$title");
        }
        
        final VcRenameTitleDialog dlg = new VcRenameTitleDialog();
        dlg.init(title);
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle args, boolean done) {
                m_showingRenameTrackDialog = false;
                if (done) {
                    renameTitle(position, dlg.getTitle());
                }
                updateTotalElapsedTimeAndTrackTableSelection(null);
            }});        
        m_showingRenameTrackDialog = true;
        Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
        dlg.show(activity.getFragmentManager(), "VcRenameTitle");
    }
    
    private void renameTitle(int position, String title) {
        // Labels and recordings use different commands and context keys, keyed by ticket, and the
        // row's title is updated at once without waiting for the command. The row is then redrawn,
        // rechecked and re-synced, and the bar's title is refreshed.
        Map<String, Object> track = m_trackList.getItem(position);
        String ticket = (String)track.get("$ticket");
        String indexId = (String)track.get("$id");
        CmContext context = new CmContext();
        context.setExtData("ticket", ticket);
        if (indexId != null) {
            context.setExtData("indexId", indexId);
            context.setExtData("indexTitle", title);
            execCommand(NtCommand.CMD_VC_RENAME_INDEX_TITLE, context);
            track.put("$title", title);
        }
        else {
            context.setExtData("recirdingTitle", title);
            execCommand(NtCommand.CMD_VC_RENAME_RECORDING_TITLE, context);
            track.put("$title", title);
        }
        
        reloadTrackTableRow(position);
        selectTrackTable(position);
        updateTotalElapsedTimeAndTrackTableSelection(null);
        updateRecordNameLabel();
    }
    
    
    private void handleLinkLongPressIndex(final int position) {
        Map<String, Object> track = m_trackList.getItem(position);
        String ticket = (String)track.get("$ticket");
        NtNoteController note = NtEditorWindowController.getInstance().getMainSheet();

        // Links the label to the main sheet's focused content, passing false as the last argument.
        // The page variant below passes the current page and true.
        VcUtil.addVoiceTag(track, ticket, note, false);
    }
    
    private void handleLinkPageLongPressIndex(final int position) {
        Map<String, Object> track = m_trackList.getItem(position);
        String ticket = (String)track.get("$ticket");
        NtPageController page = NtEditorWindowController.getInstance().getMainSheet().getCurrentPage();
        
        VcUtil.addVoiceTag(track, ticket, page, page, true);
    }
    
    private void handleDetachLinkLongPressIndex(int position) {
        // Looks through the ticket's voice tag instances for the one whose indexId matches this
        // label. Only the first match is detached, after which the marker is removed and the row
        // redrawn.
        Map<String, Object> track = m_trackList.getItem(position);
        String ticket = (String)track.get("$ticket");
        String indexId = (String)track.get("$id");

        // 関連するオブジェクトを見つける
        CtDocTagManager tagManager = NtEditorWindowController.getInstance().getDocTagManager();
        List<CtTagInstance> voiceTagInstances = VcUtil.getVoiceTagInstances(tagManager);
        List<CtTagInstance> tagInstances = VcUtil.getTagInstances(ticket, voiceTagInstances);
        for (CtTagInstance tagInstance : tagInstances) {
            String tagIndexId = tagInstance.getProperty("indexId").getStringValue();
            if (!indexId.equals(tagIndexId)) {
                continue;
            }
            
            NtNoteController noteController = NtEditorWindowController.getInstance().getMainSheet();
            VcUtil.detachVoiceTag(tagInstance, noteController, null);

            // 再描画
            track.remove(VC_TRACKPROP_VOICE_TAG);
            reloadTrackTableRow(position);

            break;
        }
    }
        
    void tagJump(final Map<String, Object> index) {
        // Runs on a background thread. When a collaboration presenter exists and bit value 4 of
        // the user mode is clear, no jump happens. Otherwise a voice tag linked to the label wins,
        // and the recording's page is used as a fallback.
        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                // コラボ中はユーザーモードによってはジャンプしない
                NsCollaboManager collaboManager = NsCollaboManager.getInstance();
                if (collaboManager != null && collaboManager.existPresenter()) {
                    int userMode = collaboManager.collaboUserMode();
                    if ((userMode & 4) == 0) {
                        return;
                    }
                }
                
                CtTagInstance tagInstance = null;
                
                String indexId = (String)index.get("$id");
                if (indexId != null) {
                    CtDocTagManager tagManager = NtEditorWindowController.getInstance().getDocTagManager();
                    String ticket = (String)index.get("$ticket");
                    List<CtTagInstance> voiceTagInstances = VcUtil.getVoiceTagInstances(tagManager);
                    List<CtTagInstance> tagInstances = VcUtil.getTagInstances(ticket, voiceTagInstances);
                    for (CtTagInstance instance : tagInstances) {
                        String tagIndexId = instance.getProperty("indexId").getStringValue();
                        if (indexId.equals(tagIndexId)) {
                            tagInstance = instance;
                            break;
                        }
                    }
                }
                
                if (tagInstance != null) {
                    NtTagJump jump = new NtTagJump(tagInstance.getObjectReference(), NtEditorWindowController.getInstance());
                    jump.performTagJump();
                }
                else {
                    performJump(index);
                }
            }         
        }, null, null);
    }
    
    boolean performJump(Map<String, Object> index) {
        // Returns false only when the row has no $pageId. A page missing from the note, or the
        // page already shown, returns true without jumping. The jump keeps the current page's zoom
        // and viewport offset.
        String pageId = (String)index.get("$pageId");
        if (pageId == null) {
            return false;
        }
        
        NtNoteController noteController = NtEditorWindowController.getInstance().getMainSheet();
        if (noteController.pageIndexFromPageId(pageId) < 0) {
            // ページがなければ何もしない
            return true;
        }
        
        // すでにページに表示されている場合は何もしない
        NtPageController currentPage = noteController.getCurrentPage();
        String currentPageId = currentPage.getPageId();
        if (currentPageId.equals(pageId)) {
            return true;
        }
        
        String docId = NtEditorWindowController.getInstance().getDocumentID();
        float scale = currentPage.getZoom();
        PointF offset = currentPage.getViewportOffset();
        NtJumpLocation link = new NtJumpLocation(docId, pageId, NtLinkJump.Type.Generic, scale, offset.x, offset.y, 0, 0);
        link.performJump(noteController, NtEditorWindowController.getInstance().getCommandManager());
        
        return true;
    }
    
    /**
     * Implemented by the component hosting the list: notified of editability, editing and
     * checked-row changes, and asked for the view that shows context menus.
     */
    public interface EventListener {
        public void onChangedEditable(boolean canEdit, boolean isEditing);
        public void onChangedEditing(boolean isEditing);
        public void onChangedChecked(boolean isChecked);
        public CustomMenuView getCustumMenuView();
    }

	
    /**
     * Binds the two row kinds to separate layouts. A recycled view whose stored type differs is
     * re-inflated. TrackInfo, kept as the view's tag, carries the row's current position, which
     * the click listeners read at click time.
     */
    public class TrackListAdapter extends ArrayAdapter<Map<String, Object>> {
        public TrackListAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, Object> track = getItem(position);
            
            String indexId = (String)track.get("$id");
            VcTrackType type;
            if (indexId != null) {
                type = VcTrackType.CHAPTER;
            }
            else {
                type = VcTrackType.RECORD;
            }
            
            TrackInfo trackInfo;
            if (convertView == null) {
                convertView = inflateView(type, position, parent);
            }
            else {
                // Reused views of the same type only get their stored position updated. Every
                // field is rebound below.
                trackInfo = (TrackInfo)convertView.getTag();
                if (type != trackInfo.m_type) {
                    convertView = inflateView(type, position, parent);
                }
                else {
                    trackInfo.m_position = position;
                }
            }
            trackInfo = (TrackInfo)convertView.getTag();
            
            UiTextView titleView = (UiTextView)convertView.findViewById(R.id.vc_playlist_item_title);
            String title = (String)track.get("$title");
            titleView.setText(title);
                        
            Space leftMargin = (Space)convertView.findViewById(R.id.vc_playlist_item_left_margin);
            final ToggleButton checkBox = (ToggleButton)convertView.findViewById(R.id.vc_playlist_item_check);
            // Editing mode swaps the left margin for a checkbox that reflects m_checkedPosition.
            // Its click reports the position stored in the tag.
            if (isEditing()) {
                leftMargin.setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked((position == m_checkedPosition));
                final TrackInfo info = trackInfo;
                checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        boolean isChecked = checkBox.isChecked();
                        handleCheckButtonCheckedChanged(info.m_position, isChecked);
                   }});
            }
            else {
                leftMargin.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
            }

            if (type == VcTrackType.RECORD) {
                UiTextView dateView = (UiTextView)convertView.findViewById(R.id.vc_playlist_item_date_and_author);
                String nickname = (String)track.get("$nickname");
                // $startDate is Unix time in seconds. The author's nickname is appended when
                // present.
                String dateString = TimeUtils.getDateTimeText(TimeUtils.unixtime2datetime(((Number)track.get("$startDate")).doubleValue()));
                if (nickname != null && nickname.length() > 0) {
                    dateView.setText(dateString + " - " + nickname);
                }
                else {
                    dateView.setText(dateString);
                }
                
                TextView durationView = (TextView)convertView.findViewById(R.id.vc_playlist_item_duration);
                String duration = VcUtil.getDurationString(track);
                durationView.setText(duration);
            }
            else {
                UiImageButton chapter = (UiImageButton)convertView.findViewById(R.id.vc_playlist_item_chapter);
                if (track.get(VC_TRACKPROP_VOICE_TAG) != null) {
                    chapter.setImageResource(R.drawable.vc_playlist_linked_label);
                }
                else {
                    chapter.setImageResource(R.drawable.vc_playlist_label);
                }

                View range = convertView.findViewById(R.id.vc_playlist_item_range);
                
                final TrackInfo info = trackInfo;
                range.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        handlePlayRangeButtonTouchUp(info.m_position);
                    }});
                
                // An empty section hides the range button. Otherwise the button is marked selected
                // when this label is the one playing as a range, so recycled rows stay consistent.
                Number startTime = (Number)track.get("$startTime");
                Number endTime = (Number)track.get("$endTime");
                // 区間が空なら区間再生ボタンを非表示
                if (startTime.doubleValue() == endTime.doubleValue()) {
                    range.setVisibility(View.GONE);
                }
                else {
                    range.setVisibility(View.VISIBLE);
                    
                    // 区間再生中はボタンを選択状態にする
                    range.setSelected(indexId.equals(m_playingRangeIndexId));
                }
            }
            return convertView;
        }

        /**
         * Inflates the layout for the row type without attaching it, and tags it with a new
         * TrackInfo so getView can check the type on reuse.
         */
        View inflateView(VcTrackType type, int position, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            if (type == VcTrackType.RECORD) {
                view = inflater.inflate(R.layout.vc_playlist_item_record, parent, false);            
            }
            else {
                view = inflater.inflate(R.layout.vc_playlist_item_chapter, parent, false);            
            }
            TrackInfo trackInfo = new TrackInfo(type, position);
            view.setTag(trackInfo);

            return view;
        }
        
        /**
         * Per-view state used to detect a row type change on reuse, and to find the row a click
         * belongs to.
         */
        class TrackInfo {
            public VcTrackType m_type;
            public int m_position;
            
            public TrackInfo(VcTrackType type, int position) {
                m_type = type;
                m_position = position;
            }
        }
    }
    
    /**
     * RECORD marks rows without $id, and CHAPTER marks label rows.
     */
    private enum VcTrackType {
        RECORD,
        CHAPTER
    }
}
