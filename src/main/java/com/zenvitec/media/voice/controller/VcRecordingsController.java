/*
 * Routes the voice features of one note: playback of its recordings, recording new ones, time
 * indexes inside them, voice tags that link page objects to an index, import and export, and sync
 * of these edits with other participants. performCommand sends each command to a handle method.
 * The handle methods update the recordings manager, send a matching direction when a direction
 * manager is registered, and mark the document for saving. Incoming directions arrive in
 * handleDirections and are applied the same way. All methods share _currentTicket and the shared
 * VcPlayer and VcRecorder instances. Playback switches wait in stopForce callbacks until the
 * player is idle.
 */
package com.zenvitec.media.voice.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.ct.CtDocTagManager;
import com.zenvitec.ct.CtTagManager;
import com.zenvitec.ct.CtTagUtil;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.CtUndoPerformer;
import com.zenvitec.ct.object.CtObjectReference;
import com.zenvitec.ct.object.CtObjectReferenceFactory;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.audio.VcPlayer;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.direction.VcAddIndexDirectionData;
import com.zenvitec.media.voice.direction.VcAddRecordingsDirectionData;
import com.zenvitec.media.voice.direction.VcChangeIndexTimeDirectionData;
import com.zenvitec.media.voice.direction.VcRemoveIndexDirectionData;
import com.zenvitec.media.voice.direction.VcRemoveRecordingsDirectionData;
import com.zenvitec.media.voice.direction.VcRenameIndexTitleDirectionData;
import com.zenvitec.media.voice.direction.VcRenameRecordingTitleDirectionData;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPreferencesDialog;
import com.zenvitec.media.voice.ui.VcSelectRecordingsDialog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.direction.INsDirectionHandler;
import com.zenvitec.ns.direction.INsDirectionObserver;
import com.zenvitec.ns.direction.NsDirectionData;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.direction.NsReceivedDirection;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.nt.NtAuthorInfo;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtShare;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.UnTextUnit;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the note's command processor for voice commands, as the direction handler for voice
 * sync, and as the listener for recorder events. Call makeDirectableWithDirectionManager to enable
 * outgoing and incoming directions, and call destroy before dropping the controller.
 */
public class VcRecordingsController implements ICommandProcessor, INsDirectionHandler, VcRecorder.IVcRecorderListener {

	/**
	 * Keys for CmContext extra data read by the handlers below. Senders must store values under
	 * these constants, because the key strings are matched exactly; for example, handlePlay reads
	 * the ticket under EXTINFO_TICKET and the player listener under EXTINFO_DELEGATE.
	 */
	public static final String EXTINFO_DATA = "data";
	public static final String EXTINFO_INDEX_TITLE = "indexTitle";
	public static final String EXTINFO_INDEX = "index";
	public static final String EXTINFO_PAGE = "page";
	public static final String EXTINFO_IMPORT_FILE = "importFile";
	public static final String EXTINFO_DELEGATE = "delegate";
	public static final String EXTINFO_TICKET = "ticket";
	public static final String EXTINFO_REMOVE_TICKET = "removeTicket";
	public static final String EXTINFO_INDEX_ID = "indexId";
	public static final String EXTINFO_TAG_INSTANCE = "tagInstance";
	public static final String EXTINFO_DATE = "date";
	public static final String EXTINFO_INDEXES = "indexes";
	public static final String EXTINFO_PAGE_ID = "pageId";
	public static final String EXTINFO_RECORDING_TITLE = "recirdingTitle";
	public static final String EXTINFO_MODEL = "model";
	public static final String EXTINFO_CONTENT_TYPE = "contentType";
	public static final String EXTINFO_AUTHOR_INFOS = "authorInfos";
	public static final String EXTINFO_START_TIME = "startTime";
	public static final String EXTINFO_END_TIME = "endTime";
	public static final String EXTINFO_TAGGABLE_OBJECTS = "taggableObjects";
	public static final String EXTINFO_SELECT_COMMAND = "selectCommand";
	public static final String EXTINFO_SHOW_MESSAGE = "showMessage";

	/**
	 * Delay in milliseconds passed to Timer.schedule in handleAddIndex. Any add-index request
	 * arriving within 100 ms of an accepted one is dropped.
	 */
	static final int VC_RESOTRE_INHIBIT_ADD_INDEX_TIME = 100;
	/**
	 * Seconds that correctIndexTime subtracts while audio is recording or playing, clamped at 0.
	 */
	static final double VC_INDEX_CORRECTION_TIME = 1.0;
	/**
	 * Set on the calling thread by handleAddIndex and cleared on the Timer's thread once the delay
	 * has passed.
	 */
	boolean _inhibitAddIndex = false;

	public static final String VC_PASTEBOARDTYPE_VOICE_STARTDATE = "com.zenvitec.noteanytime.voice.startdate";

	/**
	 * Supplies the recordings manager, the document, the current page, the focus unit and the edit
	 * begin/end calls used throughout.
	 */
	NtNoteController _noteController;
	/**
	 * Ticket of the recording the player bar and playback act on; null when the note has none
	 * selected. Many paths set it before calling prepareToPlayWithTicket(null, ...), which then
	 * plays this ticket.
	 */
	String _currentTicket;

	/**
	 * True only between recorderBeginInterruptionToRecord and recorderEndInterruptionToRecord, so
	 * recording restarts only after an interruption this controller stopped.
	 */
	boolean _isRecordingInterrupted = false;

	/**
	 * Null until makeDirectableWithDirectionManager runs. While it is null, every send method does
	 * nothing.
	 */
	NsDirectionManager _directionManager;
	String _directionHandlerID;
	/**
	 * While true, directions may collect in _delayedDirections instead of going out at once; it is
	 * set by startDelayDirection and cleared by stopDelayDirection.
	 */
	boolean _delayDirection;
	/**
	 * Pending directions keyed by object id, so a later entry for the same id replaces an earlier
	 * one. sendDelayedDirections sends them and then empties the map.
	 */
	Map<String, NsDirectionData> _delayedDirections;

	/**
	 * Registered on the document tag manager in the constructor. For each removed tag it reads the
	 * tag's ticket and indexId properties and removes that index, so deleting a voice tag from the
	 * page also deletes its index, tells peers and marks the document.
	 */
	ICmEventHandler<Set<CtTagInstance>> _onTagRemoved = new ICmEventHandler<Set<CtTagInstance>>() {
		@Override
		public void invoke(Set<CtTagInstance> tags) {
            for (CtTagInstance tagInstance : tags) {
                String ticket = tagInstance.getProperty("ticket").getStringValue();
                String indexId = tagInstance.getProperty("indexId").getStringValue();
                removeIndex(ticket, indexId, NtCommand.CMD_VC_REMOVE_INDEX);
            }
		}
	};

	/**
	 * Hooks the tag-removed handler and selects the first sorted ticket without notifying the
	 * player bar. VcRecorder is a shared instance, so a recording already running is re-pointed at
	 * this controller; its stop then registers the recording into this note through
	 * recorderStoppedToRecord.
	 */
	public VcRecordingsController(NtNoteController noteController) {
		_noteController = noteController;
		_currentTicket = null;
        _directionManager = null;
        _directionHandlerID = null;
        _delayDirection = false;
        _delayedDirections = new HashMap<String, NsDirectionData>();
		CtDocTagManager tagManager = getDocument().getDocTagManager();
		tagManager.addTagRemovedEventHandler(_onTagRemoved);
		setFirstRecordingTicket(false);

		VcRecorder recorder = VcRecorder.getSharedInstance();
		if (recorder.getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
			recorder.setListener(this);
		}
	}

	/**
	 * Unhooks the tag-removed handler and the direction registration. Without this call the
	 * document's tag manager keeps calling removeIndex on this controller.
	 */
	public void destroy() {
		CtDocTagManager tagManager = getDocument().getDocTagManager();
		tagManager.removeTagRemovedEventHandler(_onTagRemoved);
        unmakeDirectable();
	}

	VcRecordingsManager getRecordingsManager() {
		return _noteController.getRecordingsManager();
	}

	NtDocument getDocument() {
		return _noteController.getDocument();
	}

	NtPageController getCurrentPage() {
		return _noteController.getCurrentPage();
	}

	public String getCurrentTicket() {
		return _currentTicket;
	}

	/**
	 * Same as the overload with notify = true; the player bar is told the track changed.
	 */
	public void setFirstRecordingTicket() {
		setFirstRecordingTicket(true);
	}
    /**
     * Picks the first ticket in the manager's sorted order, or null when the note has no
     * recordings. didChangeCurrentTrack is called with null only when notify is true.
     */
    public void setFirstRecordingTicket(boolean notify) {
        List<String> tickets = getRecordingsManager().getSortedAllTickets();
        if (!tickets.isEmpty()) {
            _currentTicket = tickets.get(0);
        } else {
            _currentTicket = null;
        }
        if (notify) {
            NtEditorWindowController.getInstance().getPlayerBar().didChangeCurrentTrack(null);
        }
    }

	/**
	 * False both when no ticket is current and when the current ticket is the last one. The order
	 * comes from the manager's getNextTicket.
	 */
	public boolean existNextTicket() {
		boolean result = false;
		if (_currentTicket != null) {
			VcRecordingsManager recordingsManager = getRecordingsManager();
			String ticket = recordingsManager.getNextTicket(_currentTicket);
			if (ticket != null) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Mirror of existNextTicket, using getPrevTicket.
	 */
	public boolean existPrevTicket() {
		boolean result = false;
		if (_currentTicket != null) {
			VcRecordingsManager recordingsManager = getRecordingsManager();
			String ticket = recordingsManager.getPrevTicket(_currentTicket);
			if (ticket != null) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * A null ticket falls back to _currentTicket. When both are null it returns an empty string
	 * instead of asking the manager.
	 */
	public String getTitle(String ticket){
		if (ticket == null) ticket = _currentTicket;
		return (ticket == null) ? "" : getRecordingsManager().getTitle(ticket);
	}

	/**
	 * Dispatches each voice command to its handler. ret is never set to true, so the result is
	 * false for every command, including handled ones. CMD_VC_PLAY_AND_SHOW_PLAYER_BAR falls into
	 * default and does nothing here.
	 */
	@Override
	public boolean performCommand(NtCommand command, CmContext context) {
		boolean ret = false;

		switch (command) {
		case CMD_VC_PLAY_BACKWARD:
			handlePlayBackward(context);
			break;
		case CMD_VC_PLAY:
			handlePlay(context);
			break;
		case CMD_VC_PLAY_FROM_DATE:
			handlePlayFromDate(context);
			break;
		case CMD_VC_PLAY_FROM_TIME_TO_TIME:
			handlePlayFromTimeToTime(context);
			break;
		case CMD_VC_PLAY_FROM_AUTHOR_INFO:
			handlePlayFromAuthorInfo(context);
			break;
		case CMD_VC_PLAY_FROM_TIME_AFTER:
			handlePlayFromTimeAfter(context);
			break;
		case CMD_VC_SEEK_TO_TIME:
			handleSeekToTime(context);
			break;
		case CMD_VC_STOP_TO_PLAY:
			handleStopToPlay();
			break;
		case CMD_VC_PLAY_FORWARD:
			handlePlayForward();
			break;
		case CMD_VC_ADD_INDEX:
		case CMD_VC_ADD_INDEX_AND_TAG:
		case CMD_VC_ADD_INDEX_AND_TAG_TO_PAGE:
			handleAddIndex(command, context);
			break;
		case CMD_VC_REMOVE_INDEX:
		case CMD_VC_REMOVE_INDEX_FROM_PLAYER_BAR:
			handleRemoveIndex(command, context);
			break;
		case CMD_VC_PREFERENCES:
			handlePreferences(context);
			break;
		case CMD_VC_START_RECORDING:
			handleStartRecording();
			break;
		case CMD_VC_STOP_RECORDING:
			handleStopRecording();
			break;
		case CMD_VC_REMOVE_RECORDING:
			handleRemoveRecording(context, true);
			break;
		case CMD_VC_REMOVE_ALL_RECORDINGS:
			handleRemoveAllRecording(context);
			break;
		case CMD_VC_RENAME_RECORDING_TITLE:
			handleRenameRecordingTitle(context);
			break;
		case CMD_VC_RENAME_INDEX_TITLE:
			handleRenameIndexTitle(context);
			break;
		case CMD_VC_ADD_RECORDING:
			handleAddRecording();
			break;
        case CMD_VC_EXPORT_RECORDING_TO_DROPBOX:
            handleExportRecordingToDropbox(context);
            break;
        case CMD_VC_EXPORT_RECORDING_TO_EVERNOTE:
            handleExportRecordingToEvernote(context);
            break;
        case CMD_VC_EXPORT_RECORDING_TO_GOOGLEDRIVE:
            handleExportRecordingToGoogleDrive(context);
            break;
		case CMD_VC_IMPORT_RECORDING:
			handleImportRecording(context);
			break;
		case CMD_VC_ATTACH_VOICE_TAG:
		case CMD_VC_ATTACH_VOICE_TAG_TO_NEW_INDEX:
			handleAttachVoiceTag(command, context);
			break;
		case CMD_VC_DETACH_VOICE_TAG:
			handleDetachVoiceTag(context);
			break;
		// Shares the default branch with every command not listed above.
		case CMD_VC_PLAY_AND_SHOW_PLAYER_BAR:
		default:
			ret = false;
			break;
		}

		return ret;
	}

	/**
	 * Every listed command and the default leave ret false, so this processor never reports an
	 * enable state of its own.
	 */
	@Override
	public boolean processEnableCommand(NtCommand command, boolean enabled) {
		boolean ret = false;

		switch (command) {
		case CMD_VC_PLAY_BACKWARD:
			break;
		case CMD_VC_PLAY:
			break;
		case CMD_VC_PLAY_FORWARD:
			break;
		case CMD_VC_ADD_INDEX:
			break;
		case CMD_VC_PLAY_AND_SHOW_PLAYER_BAR:
			break;
		case CMD_VC_START_RECORDING:
			break;
		case CMD_VC_STOP_RECORDING:
			break;
		default:
			ret = false;
			break;
		}

		return ret;
	}

	/**
	 * As in processEnableCommand, every case returns false and changes nothing.
	 */
	@Override
	public boolean processSelectCommand(NtCommand command, int selected) {
		boolean ret = false;

		switch (command) {
		case CMD_VC_PLAY_BACKWARD:
			break;
		case CMD_VC_PLAY:
			break;
		case CMD_VC_PLAY_FORWARD:
			break;
		case CMD_VC_ADD_INDEX:
			break;
		case CMD_VC_PLAY_AND_SHOW_PLAYER_BAR:
			break;
		case CMD_VC_START_RECORDING:
			break;
		case CMD_VC_STOP_RECORDING:
			break;
		default:
			ret = false;
			break;
		}

		return ret;
	}

	/**
	 * Every case, including the listed ones, returns false, so this processor never inhibits a
	 * command.
	 */
	@Override
	public boolean processInhibitCommand(NtCommand command) {
		boolean ret = false;

		switch (command) {
        case CMD_VC_ADD_INDEX:
            break;
		case CMD_VC_PLAY_AND_SHOW_PLAYER_BAR:
			break;
		case CMD_VC_START_RECORDING:
			break;
		case CMD_VC_STOP_RECORDING:
			break;
		default:
			ret = false;
			break;
		}

		return ret;
	}

	/**
	 * While playing or paused, captures the status and position, force-stops, and lets
	 * playBackward step back in the stop callback. When stopped or only prepared, it only moves
	 * the selection to the previous recording and updates the bar. At the first recording it
	 * leaves everything unchanged, and it does not wrap to the last.
	 */
	void handlePlayBackward(CmContext context) {
		final VcPlayer player = VcPlayer.getSharedInstance();
		final VcPlayer.VC_PLAYING_STATUS status = player.getPlayingStatus();

		VcRecordingsManager recordingsManager = getRecordingsManager();

		// The status is captured before stopForce, because afterwards the player no longer reports
		// whether it had been paused.
		if (status == VcPlayer.VC_PLAYING_STATUS.PLAYING || status == VcPlayer.VC_PLAYING_STATUS.PAUSED) {
			final double currentTime = player.getCurrentTime();

			player.stopForce(new Runnable() {
				@Override
				public void run() {
					playBackward(status, currentTime);
				}
			});
		}
		else if (status == VcPlayer.VC_PLAYING_STATUS.STOPPED || status == VcPlayer.VC_PLAYING_STATUS.PREPARED_TO_PLAY) {

			if (_currentTicket != null) {
				String ticket = recordingsManager.getPrevTicket(_currentTicket);

				if (ticket != null) {
					_currentTicket = ticket;
					NtEditorWindowController.getInstance().getPlayerBar().didChangeCurrentTrack(null);
				}
			}
		}
	}

	/**
	 * Runs after stopForce completes, with the status from before the stop. If a previous ticket
	 * exists it becomes current. Unless the player had been paused, handlePlay is then called; its
	 * context carries no ticket, so it prepares _currentTicket, and at the first recording that
	 * replays the same one.
	 */
	void playBackward(VcPlayer.VC_PLAYING_STATUS status, double currentTime) {
		if (_currentTicket != null) {
			VcRecordingsManager recordingsManager = getRecordingsManager();

			CmContext context = new CmContext();
			NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
			context.setExtData(EXTINFO_DELEGATE, editorViewController.getPlayerBar());

			String ticket = recordingsManager.getPrevTicket(_currentTicket);
			if (ticket != null) {
				_currentTicket = ticket;
				editorViewController.getPlayerBar().didChangeCurrentTrack(Double.NaN);
			}

			// A paused player stays stopped on the new track, so a paused user is not surprised by
			// sound.
			if(status != VcPlayer.VC_PLAYING_STATUS.PAUSED) {
				handlePlay(context);
			}
		}
	}

	/**
	 * Same shape as handlePlayBackward, but when idle at the last recording it wraps to the first
	 * through setFirstRecordingTicket(), which also notifies the bar.
	 */
	public void handlePlayForward() {
		final VcPlayer player = VcPlayer.getSharedInstance();
		final VcPlayer.VC_PLAYING_STATUS status = player.getPlayingStatus();

		VcRecordingsManager recordingsManager = getRecordingsManager();

		if (status == VcPlayer.VC_PLAYING_STATUS.PLAYING || status == VcPlayer.VC_PLAYING_STATUS.PAUSED) {
			final double currentTime = player.getCurrentTime();

			player.stopForce(new Runnable() {

				@Override
				public void run() {
					playForward(status, currentTime);
				}
			});
		}
		else if (status == VcPlayer.VC_PLAYING_STATUS.STOPPED || status == VcPlayer.VC_PLAYING_STATUS.PREPARED_TO_PLAY) {

			if (_currentTicket != null) {
				String ticket = recordingsManager.getNextTicket(_currentTicket);

				if (ticket != null) {
					_currentTicket = ticket;
					NtEditorWindowController.getInstance().getPlayerBar().didChangeCurrentTrack(null);
				}
				else {
					setFirstRecordingTicket();
				}
			}
		}
	}

	/**
	 * Runs in the stopForce callback. Unlike playBackward, reaching the last recording calls
	 * stop() rather than replaying the current one, and resuming happens only when a next ticket
	 * exists and the player was not paused.
	 */
	void playForward(VcPlayer.VC_PLAYING_STATUS status, double currentTime) {
		if (_currentTicket != null) {
        	VcPlayer player = VcPlayer.getSharedInstance();
			VcRecordingsManager recordingsManager = getRecordingsManager();

			CmContext context = new CmContext();
			NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
			context.setExtData(EXTINFO_DELEGATE, editorViewController.getPlayerBar());

			String ticket = recordingsManager.getNextTicket(_currentTicket);
			if (ticket != null) {
				_currentTicket = ticket;
                editorViewController.getPlayerBar().didChangeCurrentTrack(null);

                if (status != VcPlayer.VC_PLAYING_STATUS.PAUSED) {
                    handlePlay(context);
                }
			}
			else {
            	player.stop();
            }
		}
	}

	boolean prepareToPlayWithTicket(String ticket, VcPlayer.IVcPlayerListener playerDelegate){
		return prepareToPlayWithTicket(ticket, playerDelegate, false);
	}

	/**
	 * Prepares the player only when it is STOPPED or PREPARED_TO_PLAY; in any other state it
	 * returns false and touches nothing. An explicit ticket wins, otherwise the current one is
	 * kept, otherwise the first sorted one is taken. For example, with ticket and _currentTicket
	 * both null and sorted tickets [A, B], A becomes current. A local cache file is preferred;
	 * otherwise the recording streams from its URL. Without either it returns false.
	 */
	boolean prepareToPlayWithTicket(String ticket, VcPlayer.IVcPlayerListener playerDelegate, boolean onlySeek) {
		VcPlayer player = VcPlayer.getSharedInstance();
		VcPlayer.VC_PLAYING_STATUS status = player.getPlayingStatus();

		if (status == VcPlayer.VC_PLAYING_STATUS.STOPPED || status == VcPlayer.VC_PLAYING_STATUS.PREPARED_TO_PLAY) {

			VcRecordingsManager recordingsManager = getRecordingsManager();

			if (ticket != null) {
				_currentTicket = ticket;
			}
			else {
				if (_currentTicket == null) {
					List<String> tickets = recordingsManager.getSortedAllTickets();

					// On an empty list this assigns ticket, which is null on this path, so the
					// check below returns false.
					if (!tickets.isEmpty()) _currentTicket = tickets.get(0);
					else _currentTicket = ticket;
				}
			}

			if (_currentTicket == null) return false;

			// Playback below goes by the returned name alone. The completion callback only marks
			// the document for saving when the manager changed its model and tells the bar a cache
			// download finished.
			String cacheFilename = recordingsManager.getCacheFilename(_currentTicket, new VcRecordingsManager.IVcDownloadCompletionAction() {
				@Override
				public void onCompletion(File cacheFile, boolean modifiedModel) {
					if (modifiedModel) {
						VcRecordingsController.this.getDocument().setSaveOnEnd(true);
					}

					VcPlayerBar bar = NtEditorWindowController.getInstance().getPlayerBar();
					bar.didDownloadCacheFileToPlay();
				}
			});

			Date startDate = recordingsManager.getStartDate(_currentTicket);
			double duration = recordingsManager.getDuration(_currentTicket);

			if(cacheFilename != null){
				File tempDir = VcUtil.getCacheDir();
				File cacheFile = new File(tempDir, cacheFilename);
				// Listener and duration are set before preparing, so the first events from the
				// prepared file already reach the bar.
				player.setListener(playerDelegate);
				player.setDuration(duration);
				player.prepareToPlayWithFile(cacheFile, _currentTicket, startDate);
			}
			else{
				String url = recordingsManager.getUrl(_currentTicket);
				if (url == null) {
					// NOT_YET_UPLOADED is reported through the delegate, except in seek-only mode,
					// where the caller only wanted to position the player.
					if(!onlySeek && playerDelegate != null) playerDelegate.playerDidFinishToPlay(VcPlayer.VC_PLAYER_ERROR_STATUS.NOT_YET_UPLOADED);
					return false;
				}
				CmLog.debug("VCPlayerURL = %s", url);

				player.setListener(playerDelegate);
				player.setDuration(duration);
				player.prepareToPlayWithUrl(url, _currentTicket, startDate);
			}

			return true;
		}

		return false;
	}

	/**
	 * Acts as a play/pause toggle: PLAYING pauses, PAUSED or PREPARED_TO_PLAY plays. When STOPPED,
	 * it prepares the context's ticket, or the current one if the context has none, with the
	 * context's listener, and plays only if preparing succeeded. Any other status is ignored.
	 */
	void handlePlay(CmContext context) {
		final VcPlayer player = VcPlayer.getSharedInstance();

		switch (player.getPlayingStatus()) {
		case PLAYING:
		    player.pause();
			break;
		case PAUSED:
		    player.play();
			break;
		case PREPARED_TO_PLAY:
		    player.play();
			break;
		case STOPPED:
			{
				VcPlayer.IVcPlayerListener playerDelegate = (VcPlayer.IVcPlayerListener)context.getExtData(EXTINFO_DELEGATE);
				String ticket = (String) context.getExtData(EXTINFO_TICKET);
				if (prepareToPlayWithTicket(ticket, playerDelegate)) {
					player.play();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * With a ticket, playback starts at date's offset inside that recording; otherwise
	 * playFromDate(date) searches the recordings covering date. The page jump runs straight away,
	 * even when playback still waits for stopForce or for the selection dialog. An unknown page id
	 * (index -1) skips the jump.
	 */
	void handlePlayFromDate(CmContext context) {
		String ticket = (String)context.getExtData(EXTINFO_TICKET);
		Date date = (Date)context.getExtData(EXTINFO_DATE);
		String pageId = (String)context.getExtData(EXTINFO_PAGE_ID);
		if(ticket != null){
			playFromDate(date, ticket);
		}else{
			playFromDate(date);
		}
		if(pageId != null){
			int pageIndex = _noteController.pageIndexFromPageId(pageId);
			if(pageIndex != -1){
				CmContext jumpContext = new CmContext();
				jumpContext.setExtData("pageIndex", pageIndex);
				getDocument().getCommandManager().execCommand(NtCommand.CMD_PAGE_JUMP, jumpContext);
			}
		}
	}

	/**
	 * Deferred playback step that playAfterStop runs once the player is idle.
	 */
	interface IPlayAction {
		public void action(VcPlayer player);
	}

	/**
	 * prepareToPlayWithTicket refuses while PLAYING or PAUSED, so in those states the action waits
	 * for stopForce's callback. In any other state it runs at once on the caller's thread.
	 */
	void playAfterStop(final IPlayAction action){
		final VcPlayer player = VcPlayer.getSharedInstance();

		switch (player.getPlayingStatus()) {
		case PLAYING:
		case PAUSED:
			player.stopForce(new Runnable() {
				@Override
				public void run() {
					action.action(player);
				}
			});

			break;
		default:
			action.action(player);
			break;
		}
	}


	/**
	 * When the same seekable recording is already playing or paused, it only seeks to startTime
	 * and resumes if paused; endTime is applied only when playback restarts through playFromTime.
	 * Otherwise the ticket becomes current before the stop, so the deferred playFromTime prepares
	 * that ticket. A null ticket shows the play error.
	 */
	void handlePlayFromTimeToTime(CmContext context){
		final String ticket = (String) context.getExtData(EXTINFO_TICKET);
		final double startTime = CmUtils.toDouble(context.getExtData(EXTINFO_START_TIME));
		final double endTime = CmUtils.toDouble(context.getExtData(EXTINFO_END_TIME));
		if (ticket == null){
			VcUtil.VcResultCheck.showError(CmUtils.loadString(R.string.Voice_Msg_Error_FailedToPlay));
			return;
		}
		VcPlayer player = VcPlayer.getSharedInstance();
		final VcPlayer.VC_PLAYING_STATUS playingStatus = player.getPlayingStatus();
		final boolean canSeek = player.canSeek();
		if(canSeek && ticket.equals(_currentTicket) && (playingStatus == VcPlayer.VC_PLAYING_STATUS.PLAYING || playingStatus == VcPlayer.VC_PLAYING_STATUS.PAUSED)){
			player.seek(startTime);
			if(playingStatus == VcPlayer.VC_PLAYING_STATUS.PAUSED) player.play();
		}else{
			_currentTicket = ticket;
			playAfterStop(new IPlayAction(){
				@Override
				public void action(VcPlayer player) {
					playFromTime(startTime, endTime);
				}
			});
		}
	}

	/**
	 * Plays from the earliest action time among the author infos. The list must be non-null.
	 * Long.MAX_VALUE / 2 milliseconds starts later than any real action, so the first info always
	 * replaces it, and an empty list does nothing. The player bar is shown before the search for
	 * matching recordings.
	 */
	void handlePlayFromAuthorInfo(CmContext context) {
		List<NtAuthorInfo> authorInfos = (List<NtAuthorInfo>)context.getExtData(EXTINFO_AUTHOR_INFOS);

		if (!authorInfos.isEmpty()) {
			Date playDate = new Date(Long.MAX_VALUE / 2);

			for (NtAuthorInfo authorInfo : authorInfos) {
				Date date = authorInfo.getActionTime();
				if (date.before(playDate)) {
					playDate = date;
				}
			}

			NtEditorWindowController.getInstance().showPlayerBar(false);
			playFromDate(playDate);
		}
	}

	/**
	 * Always uses _currentTicket; with none selected, playFromTimeAfter shows the play error.
	 */
	void handlePlayFromTimeAfter(CmContext context){
		double time = CmUtils.toDouble(context.getExtData(EXTINFO_START_TIME));
		playFromTimeAfter(time, _currentTicket);
	}

	/**
	 * A missing ticket in the context falls back to the current one before seeking.
	 */
	void handleSeekToTime(CmContext context){
		String ticket = (String) context.getExtData(EXTINFO_TICKET);
		double time = CmUtils.toDouble(context.getExtData(EXTINFO_START_TIME));
		if(ticket == null){
			ticket = _currentTicket;
		}
		seekToTime(time, ticket);
	}

	/**
	 * Looks up the recordings that cover date. With exactly one, it plays from date inside it.
	 * With several, the user picks one in a dialog, and the offset is then measured from the
	 * item's $startDate, given in seconds and multiplied by 1000 for Date; for example, 12.5
	 * becomes 12500 ms. With no match nothing happens and no error is shown.
	 */
	void playFromDate(Date date){
		VcRecordingsManager recordingsManager = getRecordingsManager();
		List<Map<String,Object>> ticketData = recordingsManager.getTicketDataAt(date);
		if(ticketData.size() == 1){
			String ticket = (String)ticketData.get(0).get("$ticket");
			playFromDate(date, ticket);
		}else if(ticketData.size() > 1){
			final VcSelectRecordingsDialog dlg = new VcSelectRecordingsDialog();
			dlg.init(ticketData);
			dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
				@Override
				public void onDialogClosed(String tag, Bundle args, boolean done) {
					if(done){
						Map<String, Object> item = dlg.getSelectItem();
						String ticket = (String)item.get("$ticket");
						Number startDate = (Number)item.get("$startDate");
						if(ticket != null && startDate != null){
							Date date = new Date((long)(startDate.doubleValue()*1000));
							playFromDate(date, ticket);
						}
					}
				}
			});
			// The dialog needs the current activity's fragment manager, so this path must run
			// while an activity is current.
			Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
			dlg.show(activity.getFragmentManager(), "VcSelectRecordings");
		}
	}

	/**
	 * The offset is the difference of two unix times in seconds. For example, a recording start of
	 * 100.0 and a date of 130.5 give 30.5 s. A date before the start yields a negative offset,
	 * which is passed on unchanged.
	 */
	void playFromDate(Date date, String ticket){
		VcRecordingsManager recordingsManager = getRecordingsManager();
		if(ticket != null){
			double start = TimeUtils.date2unixtime(recordingsManager.getStartDate(ticket));
			double interval = TimeUtils.date2unixtime(date) - start;
			playFromTimeAfter(interval, ticket);
		}else{
			VcUtil.VcResultCheck.showError(CmUtils.loadString(R.string.Voice_Msg_Error_FailedToPlay));
		}
	}

	/**
	 * The ticket becomes current before any stop, so the deferred playFromTimeAfter(interval)
	 * prepares this ticket rather than whatever played before.
	 */
	void playFromTimeAfter(final double interval, String ticket){
		if(ticket == null){
			VcUtil.VcResultCheck.showError(CmUtils.loadString(R.string.Voice_Msg_Error_FailedToPlay));
		}else{
			_currentTicket = ticket;
			playAfterStop(new IPlayAction(){
				@Override
				public void action(VcPlayer player) {
					playFromTimeAfter(interval);
				}
			});
		}
	}

	/**
	 * When the same seekable recording is active, it seeks in place and keeps play or pause.
	 * Otherwise it switches to ticket and restores the previous mode after the stop. A playing
	 * player plays from interval. A paused or idle player is loaded and positioned without sound:
	 * seek-only preparation when seekable, play then pause when not. canSeek and the status are
	 * read before the stop, so they describe the player as it was.
	 */
	void seekToTime(final double interval, String ticket){
		if(ticket == null){
			VcUtil.VcResultCheck.showError(CmUtils.loadString(R.string.Voice_Msg_Error_FailedToPlay));
		}else{
			VcPlayer player = VcPlayer.getSharedInstance();
			final VcPlayer.VC_PLAYING_STATUS playingStatus = player.getPlayingStatus();
			final boolean canSeek = player.canSeek();
			if(canSeek && ticket.equals(_currentTicket) && (playingStatus == VcPlayer.VC_PLAYING_STATUS.PLAYING || playingStatus == VcPlayer.VC_PLAYING_STATUS.PAUSED)){
				player.seek(interval);
			}else{
				_currentTicket = ticket;
				if(playingStatus == VcPlayer.VC_PLAYING_STATUS.PLAYING || playingStatus == VcPlayer.VC_PLAYING_STATUS.PAUSED){
					playAfterStop(new IPlayAction(){
						@Override
						public void action(VcPlayer player) {
							if(canSeek){
								if(playingStatus == VcPlayer.VC_PLAYING_STATUS.PLAYING){
									playFromTimeAfter(interval);
								}else{
									playAndPauseFromTimeAfter(interval);
								}
							}else{
								// A non-seekable stream can only start at the offset by playing,
								// so it is paused right after starting to leave it positioned but
								// silent.
								playFromTimeAfter(interval);
								player.pause();
							}
						}
					});
				}else{
					if(canSeek){
						playAndPauseFromTimeAfter(interval);
					}else{
						playFromTimeAfter(interval);
						player.pause();
					}
				}
			}
		}
	}

	/**
	 * Tells the bar the target time before preparing, then starts at interval only if
	 * _currentTicket could be prepared.
	 */
	void playFromTimeAfter(double interval){
		NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
		VcPlayerBar playerBar = editorViewController.getPlayerBar();
		final VcPlayer player = VcPlayer.getSharedInstance();
		playerBar.didChangeCurrentTrack(interval);
		if (prepareToPlayWithTicket(null, playerBar)) {
			player.play(interval);
		}
	}

	/**
	 * Like playFromTimeAfter(double), but passes endTime so the player plays only the range from
	 * startTime to endTime.
	 */
	void playFromTime(double startTime, double endTime){
		NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
		VcPlayerBar playerBar = editorViewController.getPlayerBar();
		final VcPlayer player = VcPlayer.getSharedInstance();
		playerBar.didChangeCurrentTrack(startTime);
		if (prepareToPlayWithTicket(null, playerBar)) {
			player.play(startTime, endTime);
		}
	}

	/**
	 * Seek-only preparation: onlySeek suppresses the NOT_YET_UPLOADED report, and the player is
	 * positioned at interval without play being called.
	 */
	void playAndPauseFromTimeAfter(double interval){
		NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
		VcPlayerBar playerBar = editorViewController.getPlayerBar();
		final VcPlayer player = VcPlayer.getSharedInstance();
		playerBar.didChangeCurrentTrack(interval);
		if (prepareToPlayWithTicket(null, playerBar, true)) {
			player.seek(interval);
		}
	}

	/**
	 * Uses stop rather than stopForce, so no completion callback is involved.
	 */
	void handleStopToPlay(){
		final VcPlayer player = VcPlayer.getSharedInstance();
		player.stop();
	}

	/**
	 * Acts as a record toggle: RECORDING stops the recorder, and STOPPED starts a new recording.
	 * Any other recorder status leaves the command without effect.
	 */
	void handleStartRecording() {
		final VcRecorder recorder = VcRecorder.getSharedInstance();

		if (recorder.getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
			recorder.stop();
		}
		else if (recorder.getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.STOPPED) {
			recorder(recorder, this);
		}
	}

	void handleStopRecording() {
		VcRecorder recorder = VcRecorder.getSharedInstance();
		if (recorder.getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
			recorder.stop();
		}
	}

	/**
	 * Creates the ticket and captures the current page id now, so the recording belongs to the
	 * page shown when recording was requested, even if it starts later in stopForce's callback.
	 * The listener is set before prepareToRecord so its events reach it. record() runs only when
	 * preparation succeeds.
	 */
	void recorder(final VcRecorder recorder, final VcRecorder.IVcRecorderListener listener) {

		final String ticket = MediaUtil.makeTicket();

		final String pageId = getCurrentPage().getPageId();

		final VcPlayer player = VcPlayer.getSharedInstance();

		Runnable action = new Runnable() {

			@Override
			public void run() {
				recorder.setListener(listener);
				if (recorder.prepareToRecord("recordAudio.m4a", ticket, pageId)) {
					recorder.record();
				}
			}
		};

		if (player.getPlayingStatus() != VcPlayer.VC_PLAYING_STATUS.STOPPED) {
			player.stopForce(action);
		}
		else {
			action.run();
		}
	}

	/**
	 * No action needed; the UI changes on recorderStartedToRecord.
	 */
	@Override
	public void recorderWasReadyToRecord(VcRecorder recorder) {

	}

	/**
	 * Posted to the UI thread whichever thread the recorder reports on. It hides the player bar,
	 * clears the start-recording selection and has the add-index command's enable state recomputed
	 * for recording.
	 */
	@Override
	public void recorderStartedToRecord(VcRecorder recorder) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				NtEditorWindowController controller = NtEditorWindowController.getInstance();
				controller.hidePlayerBar();
				NtCommandManager commandManager = controller.getCommandManager();
				commandManager.selectCommand(NtCommand.CMD_VC_START_RECORDING, false);
				commandManager.enableCommand(NtCommand.CMD_VC_ADD_INDEX, NtCommandManager.Grayout.AUTO);
			}
		});
	}

	/**
	 * No action; the finished recording is taken in recorderStoppedToRecord.
	 */
	@Override
	public void recorderStoppingToRecord(VcRecorder recorder) {

	}

	/**
	 * On the UI thread, registers the finished recording into the note through addRecording(null),
	 * then resets the same command states as at start.
	 */
	@Override
	public void recorderStoppedToRecord(VcRecorder recorder) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				addRecording(null);
			    NtCommandManager commandManager = NtEditorWindowController.getInstance().getCommandManager();
			    commandManager.selectCommand(NtCommand.CMD_VC_START_RECORDING, false);
			    commandManager.enableCommand(NtCommand.CMD_VC_ADD_INDEX, NtCommandManager.Grayout.AUTO);
			}
		});
	}

	/**
	 * Marks the interruption before stopping. The stop goes through recorderStoppedToRecord, so
	 * the audio taken so far is kept as its own recording.
	 */
	@Override
	public void recorderBeginInterruptionToRecord(VcRecorder recorder) {
		_isRecordingInterrupted = true;
		recorder.stop();
	}

	/**
	 * Restarts with a new ticket through recorder(), so one interrupted session ends up as two
	 * recordings.
	 */
	@Override
	public void recorderEndInterruptionToRecord(VcRecorder recorder) {
		if (_isRecordingInterrupted) {
			_isRecordingInterrupted = false;
			recorder(recorder, this);
		}
	}

	/**
	 * Registers whatever the recorder holds; when the recorder has no filename nothing happens.
	 */
	void handleAddRecording() {
		addRecording(null);
	}

	// 書き出し先(ドキュメント, Dropbox, Evernote, Google Drive)は送信先の選択画面で選ぶ (NtShare)
	void handleExportRecordingToDocuments(CmContext context) {
		exportRecording(context);
	}

    /**
     * Each of the three export commands goes through the same exportRecording; the destination is
     * chosen later in the share screen.
     */
    void handleExportRecordingToDropbox(CmContext context) {
        exportRecording(context);
    }

    void handleExportRecordingToEvernote(CmContext context) {
        exportRecording(context);
    }

    void handleExportRecordingToGoogleDrive(CmContext context) {
        exportRecording(context);
    }

	// 録音ファイル(未取得ならダウンロードする)をタイトル名で一時フォルダに写して外部アプリへ送る
	void exportRecording(CmContext context) {
		// Falls back to the current ticket. The title and MIME type are read now, before the file
		// may have to be downloaded.
		String ticket = (String)context.getExtData(EXTINFO_TICKET);
		if (ticket == null) ticket = _currentTicket;
		VcRecordingsManager recordingsManager = getRecordingsManager();
		final String title = recordingsManager.getTitle(ticket);
		final String mimeType = recordingsManager.getMimeType(ticket);
		recordingsManager.getCacheFilename(ticket, new VcRecordingsManager.IVcDownloadCompletionAction() {
			@Override
			public void onCompletion(File cacheFile, boolean modifiedModel) {
				if (modifiedModel) getDocument().setSaveOnEnd(true);
				// A null cache file and a failed copy both lead to the same download error, and
				// nothing is shared then.
				File file = (cacheFile == null) ? null : new File(NtShare.getTempFolder(), title + CmUtils.getExtension(cacheFile.getName()));
				if (file == null || !CmUtils.copyFile(cacheFile, file)) {
					VcUtil.VcResultCheck.showError(CmUtils.loadString(R.string.Voice_Msg_Error_FailedToDownload_Message));
					return;
				}
				NtShare.shareFile(file, mimeType, title);
			}
		});
	}

	/**
	 * The path under EXTINFO_IMPORT_FILE must be non-null; no temp folder is passed, so nothing is
	 * deleted afterwards.
	 */
	void handleImportRecording(CmContext context) {
		importRecordingFromImportFilePath((String)context.getExtData(EXTINFO_IMPORT_FILE), null);
	}

	// 取り込んだ後、取り込み元の一時フォルダがあれば消す (録音の一時フォルダと同じ扱い)
	void importRecordingFromImportFilePath(String importFilePath, File tempDir) {
		// The creation date is the file's last-modified time. File.lastModified returns 0 for a
		// missing file, so that case yields a Date of 0 ms. tempDir is deleted whether or not
		// registration succeeded.
		importRecording(importFilePath, new Date(new File(importFilePath).lastModified()));
		if (tempDir != null) CmUtils.deleteDirOrFile(tempDir);
	}

	// 音声ファイルを新しいチケットで現在のページに登録する (addRecording と同じ後処理)
	void importRecording(String importFilePath, Date creationDate) {
		// Registers with no title, room, user or indexes. The duration is measured from the file.
		File file = new File(importFilePath);
		String ticket = MediaUtil.makeTicket();
		VcRecordingsManager recordingsManager = getRecordingsManager();
		if (recordingsManager.registerRecording(ticket, file, null, creationDate, VcUtil.getDuration(file),
				null, null, getCurrentPage().getPageId(), null)) {
			getDocument().setSaveOnEnd(true);
			// The imported recording becomes current and the bar is told. Peers learn of it only
			// once the background upload completes and uploadRecordings sends the add direction.
			_currentTicket = ticket;
			VcPlayerBar playerBar = NtEditorWindowController.getInstance().getPlayerBar();
			if (playerBar != null) {
				playerBar.didAddTicket();
			}
			CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
				@Override
				public void run() {
					uploadRecordings(getDocument(), false);
				}
			}, null, null);
		}
	}

	/**
	 * Any playback is stopped without waiting; the stop callback only updates the bar. The
	 * caller's completion action runs first, even with a null ticket. With a ticket, the recording
	 * becomes current, the player bar is shown and told, an add direction is sent, and the
	 * document is marked for saving.
	 */
	public void importRecordingFromServer(String url, String recordId, String ticket, String title, Date startDate, final VcRecordingsManager.IVcImportFromServerCompletionAction completionAction){
		VcRecordingsManager recordingsManager = getRecordingsManager();
		String pageId = getCurrentPage().getPageId();
		final VcPlayer player = VcPlayer.getSharedInstance();
		if(player.getPlayingStatus() != VcPlayer.VC_PLAYING_STATUS.STOPPED) {
			player.stopForce(new Runnable() {
				@Override
				public void run() {
					NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
					VcPlayerBar playerBar = editorViewController.getPlayerBar();
					playerBar.didStopPlayerForce();
				}
			});
		}
		recordingsManager.importRecordingFromServer(url, recordId, ticket, title, startDate, pageId, new VcRecordingsManager.IVcImportFromServerCompletionAction() {
			@Override
			public void onCompletion(String ticket) {
				completionAction.onCompletion(ticket);
				if(ticket != null){
					_currentTicket = ticket;
					NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
					editorViewController.showPlayerBar(true);
					VcPlayerBar playerBar = editorViewController.getPlayerBar();
					playerBar.didAddTicket();

					sendAddRecordingsDirectionOfTickets(Arrays.asList(new String[]{ticket}));

					getDocument().setSaveOnEnd(true);
				}
			}
		});
	}

	/**
	 * Does nothing when the recorder has no filename. Otherwise it collects the recorder's temp
	 * file, start date, duration, indexes, ticket and page id, and registers them. In a
	 * collaboration session the room and user ids are recorded too.
	 */
	void addRecording(String title) {
		final VcRecorder recorder = VcRecorder.getSharedInstance();
		final String filename = recorder.getFilename();
		if(filename != null){
			File tmpFile = new File(recorder.getTempDir(), filename);
			Date startDate = recorder.getStartDate();
			double duration = recorder.getDuration();
			Map<String,Object> indexes = recorder.getIndexes();
			String ticket = recorder.getTicket();
			String pageId = recorder.getPageId();
			String userId = null;
			String roomId = null;
			NsCollaboManager collaboManager = NsCollaboManager.getInstance();
			if(collaboManager != null && collaboManager.isCollabo()){
				userId = collaboManager.userId();
				roomId = collaboManager.roomId();
			}
			VcRecordingsManager recordingsManager = getRecordingsManager();
			boolean success = recordingsManager.registerRecording(
				ticket,
				tmpFile,
				title,
				startDate,
				duration,
				roomId,
				userId,
				pageId,
				indexes
			);
			// The recorder's temp dir is deleted whatever registerRecording returned, so
			// registration must already have taken what it needs from tmpFile.
			recorder.deleteTempDir();
			if(success){
				getDocument().setSaveOnEnd(true);
				_currentTicket = ticket;
				NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
				VcPlayerBar playerBar = editorViewController.getPlayerBar();
				if(playerBar != null){
					playerBar.didAddTicket();
				}
				// Upload runs on a background thread. Its completion sends the add direction for
				// peers.
				CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
					@Override
					public void run() {
						uploadRecordings(getDocument(), false);
					}
				}, null, null);
			}
		}
	}

	/**
	 * EXTINFO_REMOVE_TICKET must be non-null, because equals is called on it. When removing the
	 * current ticket, the previous one is chosen, else the next, else null, and the choice is
	 * written back into the context under EXTINFO_TICKET. Voice tags pointing at the recording are
	 * detached first. Selection and tags are changed before removeRecording, and they stay changed
	 * if it returns false.
	 */
	boolean handleRemoveRecording(CmContext context, boolean sendDirection) {
		String ticket = (String)context.getExtData(EXTINFO_REMOVE_TICKET);
		VcRecordingsManager recordingsManager = getRecordingsManager();
		NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
		if (ticket.equals(_currentTicket)) {
			VcPlayer player = VcPlayer.getSharedInstance();
			VcPlayer.VC_PLAYING_STATUS playingStatus = player.getPlayingStatus();
			String prevTicket = recordingsManager.getPrevTicket(ticket);
			if (prevTicket == null) {
				String nextTicket = recordingsManager.getNextTicket(ticket);
				if (nextTicket == null) {
					_currentTicket = null;
				} else {
					_currentTicket = nextTicket;
					context.setExtData(EXTINFO_TICKET, nextTicket);
				}
			} else {
				_currentTicket = prevTicket;
				context.setExtData(EXTINFO_TICKET, prevTicket);
			}
			// Playback is force-stopped only when the removed recording was the current one.
			if (playingStatus != VcPlayer.VC_PLAYING_STATUS.STOPPED) {
				player.stopForce();
			}
		}
		CtTagManager tagManager = editorViewController.getDocTagManager();
		List<CtTagInstance> voiceTagInstances = VcUtil.getVoiceTagInstances(tagManager);
		List<CtTagInstance> tagInstances = VcUtil.getTagInstances(ticket, voiceTagInstances);
		for (CtTagInstance tagInstance : tagInstances) {
			detachVoiceTag(tagInstance, null);
		}
		// A recording without a URL was never uploaded, so peers never knew it and no remove
		// direction is sent.
		if (recordingsManager.getUrl(ticket) == null) {
            sendDirection = false;
        }
		if (!recordingsManager.removeRecording(ticket)) {
			return false;
		}
		if (sendDirection) sendRemoveRecordingsDirection(Arrays.asList(new String[]{ticket}));
		getDocument().setSaveOnEnd(true);
		editorViewController.getPlayerBar().didRemoveTicket(ticket);
		return true;
	}

	/**
	 * Does nothing when getAllTickets returns null. Otherwise it clears the selection, force-stops
	 * playback, and removes each recording. For each recording that is removed, its voice tags are
	 * detached and a remove direction is sent; unlike single removal, this does not depend on a
	 * URL. The voice tag list is gathered once before the loop.
	 */
	void handleRemoveAllRecording(CmContext context) {
		VcRecordingsManager recordingsManager = getRecordingsManager();
		List<String> tickets = recordingsManager.getAllTickets();
		if (tickets != null) {
			NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
			final VcPlayerBar playerBar = editorViewController.getPlayerBar();
			final VcPlayer player = VcPlayer.getSharedInstance();
			VcPlayer.VC_PLAYING_STATUS playingStatus = player.getPlayingStatus();
			CtTagManager tagManager = editorViewController.getDocTagManager();
			List<CtTagInstance> voiceTagInstances = VcUtil.getVoiceTagInstances(tagManager);
			_currentTicket = null;
			if (playingStatus != VcPlayer.VC_PLAYING_STATUS.STOPPED) {
				player.stopForce(new Runnable() {
					@Override
					public void run() {
						playerBar.didStopPlayerForce();
					}
				});
			}
			for (String ticket : tickets) {
				if (recordingsManager.removeRecording(ticket)) {
					List<CtTagInstance> tagInstances = VcUtil.getTagInstances(ticket, voiceTagInstances);

					for (CtTagInstance tagInstance : tagInstances) {
						detachVoiceTag(tagInstance, null);
					}

					sendRemoveRecordingsDirection(Arrays.asList(new String[]{ticket}));
				}
			}
			getDocument().setSaveOnEnd(true);
			playerBar.didUpdateModel();
		}
	}

	/**
	 * Stores the new title locally. The rename direction goes out only when directable and the
	 * recording has a URL.
	 */
	void handleRenameRecordingTitle(CmContext context) {
		String ticket = (String)context.getExtData(EXTINFO_TICKET);
		String title = (String)context.getExtData(EXTINFO_RECORDING_TITLE);
		VcRecordingsManager recordingsManager = getRecordingsManager();
		NtDocument document = getDocument();
		recordingsManager.setTitle(ticket, title, document);
		sendRenameRecordingTitleDirection(ticket, title);
		getDocument().setSaveOnEnd(true);
	}

	/**
	 * Does nothing in PRIVATE collaboration mode. selectCommand defaults to true. A single object
	 * is tagged directly. Several objects are handed to the focus unit's command manager as a
	 * grouping command, which needs a focus unit and passes on only showMessage, index and ticket.
	 * A null or empty object list does nothing.
	 */
	void handleAttachVoiceTag(NtCommand command, CmContext context) {
		boolean showMessage = CmUtils.toBool(context.getExtData(EXTINFO_SHOW_MESSAGE));
		boolean selectCommand = (boolean)context.getExtData(EXTINFO_SELECT_COMMAND, true);
		Map<String,Object> index = (Map<String,Object>)context.getExtData(EXTINFO_INDEX);
		String ticket = (String)context.getExtData(EXTINFO_TICKET);
		List<CtTaggableObject> selectedObjects = (List<CtTaggableObject>)context.getExtData(EXTINFO_TAGGABLE_OBJECTS);
		NtPageController page = (NtPageController)context.getExtData(EXTINFO_PAGE);

		NsCollaboManager manager = NsCollaboManager.getInstance();
		if(manager != null && manager.collaboMode() == NsCollaboManager.CollaboMode.PRIVATE){
			return;
		}
		if(page == null){
			page = getCurrentPage();
		}

		NtUnitController focusUnit = _noteController.getFocusUnit();

		if (selectedObjects != null) {
			if (selectedObjects.size() == 1) {
				attachVoiceTagToObjects(selectedObjects, page, showMessage, selectCommand, index, ticket, command == NtCommand.CMD_VC_ATTACH_VOICE_TAG_TO_NEW_INDEX);
			}
			else if (selectedObjects.size() > 1) {
				CmContext groupingContext = new CmContext();
				// These literal keys equal the values of EXTINFO_SHOW_MESSAGE, EXTINFO_INDEX and
				// EXTINFO_TICKET.
				groupingContext.setExtData("showMessage", showMessage);
				groupingContext.setExtData("index", index);
				groupingContext.setExtData("ticket", ticket);
				focusUnit.getCommandManager().execCommand(NtCommand.CMD_VC_ATTACH_VOICE_TAG_FOR_GROUPING, groupingContext);
			}
		}
	}

	/**
	 * index must be non-null, because $id is read before any check. When an object already carries
	 * a voice tag, the user confirms an overwrite. Confirming attaches without the second
	 * link-change prompt. Cancelling on a new index removes that index, so no index is left
	 * without a tag. Objects without a voice tag are attached with the link-change prompt enabled.
	 */
	void attachVoiceTagToObjects(List<CtTaggableObject> objects, final NtPageController page, final boolean showMessage, final boolean selectCommand, Map<String, Object> index, final String ticket, final boolean isNewIndex) {
		final String indexId = (String)index.get("$id");
		final CtTagInstance voiceTagInstance = createVoiceTagInstance(index, ticket);
		if(voiceTagInstance != null) {
			CtDocTagManager docTagManager = page.getDocTagManager();
			final List<CtTaggableObject> _objects = objects;
			if(VcUtil.voiceTagExistsInObjects(objects, docTagManager, page)){
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						CmUtils.selectDialog(
								R.string.Voice_Msg_TagOverwriteAlert_Message,
								0,
								R.string.Voice_Msg_TagOverwrite,
								R.string.Msg_CANCEL,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											attachVoiceTag(voiceTagInstance, _objects, page, indexId, ticket, showMessage, selectCommand, isNewIndex, false);
										} else if (isNewIndex) {
											VcUtil.removeIndex(ticket, indexId);
										}
									}
								},
								false
						);
					}
				});
			}else{
				attachVoiceTag(voiceTagInstance, objects, page, indexId, ticket, showMessage, selectCommand, isNewIndex, true);
			}
		}
	}

	/**
	 * Returns null when either the index or the ticket is missing, which makes
	 * attachVoiceTagToObjects do nothing.
	 */
	CtTagInstance createVoiceTagInstance(Map<String, Object> index, String ticket) {
		CtTagInstance voiceTagInstance = null;
		if (index != null && ticket != null) {
			String indexId = (String)index.get("$id");
			voiceTagInstance = VcUtil.createVoiceTagInstance(ticket, indexId);
		}
		return voiceTagInstance;
	}

	/**
	 * For an existing index, looks at the recording's voice tags that already link the same
	 * indexId. With isAlertDetach set and such a link present, the user must confirm; confirming
	 * detaches the old links before attaching, and cancelling changes nothing. With isAlertDetach
	 * set and no link, it attaches directly. Without isAlertDetach, the old links are detached
	 * silently. The result is that an index is linked to one set of objects at a time. A new index
	 * cannot have links yet, so it attaches straight away.
	 */
	void attachVoiceTag(final CtTagInstance voiceTagInstance, final List<CtTaggableObject> selectedObjects, final NtPageController page, final String indexId, final String ticket, final boolean showMessage, final boolean selectCommand, boolean isNewIndex, boolean isAlertDetach){
		if (!isNewIndex) {
			NtEditorWindowController editorViewController = NtEditorWindowController .getInstance();
			CtTagManager tagManager = editorViewController.getDocTagManager();
			List<CtTagInstance> voiceTagInstances = VcUtil.getVoiceTagInstances(tagManager);
			final List<CtTagInstance> tagInstances = VcUtil.getTagInstances(ticket, voiceTagInstances);

			boolean showAlert = false;
			if(isAlertDetach){
				for (CtTagInstance tagInstance : tagInstances) {
					String tagInstanceIndexId = tagInstance.getProperty("indexId").getStringValue();
					if (indexId.equals(tagInstanceIndexId)) {
						showAlert = true;
						break;
					}
				}
			}
			if(showAlert){
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						CmUtils.selectDialog(
							R.string.Voice_Msg_LinkChangeAlert_Message,
							0,
							R.string.Voice_Msg_LinkChange,
							R.string.Msg_CANCEL,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										detachVoiceTagFromIndexId(indexId, tagInstances);
										attachVoiceTag(voiceTagInstance, selectedObjects, page, indexId, ticket, showMessage, selectCommand);
									}
								}
							},
							false
						);
					}
				});
			}else{
				if(isAlertDetach){
					attachVoiceTag(voiceTagInstance, selectedObjects, page, indexId, ticket, showMessage, selectCommand);
				}else{
					detachVoiceTagFromIndexId(indexId, tagInstances);
					attachVoiceTag(voiceTagInstance, selectedObjects, page, indexId, ticket, showMessage, selectCommand);
				}
			}
		}else{
			attachVoiceTag(voiceTagInstance, selectedObjects, page, indexId, ticket, showMessage, selectCommand);
		}
	}


	/**
	 * Detaches only the given tags whose indexId property equals indexId; other indexes of the
	 * recording keep their tags.
	 */
	void detachVoiceTagFromIndexId(String indexId, List<CtTagInstance> tagInstances){
		for (CtTagInstance tagInstance : tagInstances) {
			String tagInstanceIndexId = tagInstance.getProperty("indexId").getStringValue();
			if (indexId.equals(tagInstanceIndexId)) {
				detachVoiceTag(tagInstance, null);
			}
		}
	}

	/**
	 * All objects are tagged inside one edit context, with an undo model per object and the same
	 * tag instance for each. Each object's tag sprite is refreshed after tagging. With
	 * selectCommand set, the add-index-and-tag command is selected before the edit ends. The
	 * document is marked for saving after endEdit.
	 */
	void attachVoiceTag(CtTagInstance voiceTagInstance, List<CtTaggableObject> selectedObjects, NtPageController page, String indexId, String ticket, boolean showMessage, boolean selectCommand){
		EditContext editContext = _noteController.beginEdit(null);
		CtDocTagManager docTagManager = page.getDocTagManager();
		for (CtTaggableObject selectedObject : selectedObjects) {
			IModel undoModel = CtUndoPerformer.createUndoModel(_noteController.getModelManager());
			CtObjectReference objref = CtObjectReferenceFactory.instance().create(selectedObject,page,null);
			docTagManager.setSystemTagInstance(voiceTagInstance, objref, page, undoModel);
			CtTagUtil.updateTagSprite(selectedObject);
		}
		if(selectCommand){
			getDocument().getCommandManager().selectCommand(NtCommand.CMD_VC_ADD_INDEX_AND_TAG, 0);
		}
		_noteController.endEdit(editContext);
		getDocument().setSaveOnEnd(true);
		if(showMessage) MediaUtil.showMessage(CmUtils.loadString(R.string.Voice_Msg_VoiceTagAssociated));
	}

	/**
	 * Recording takes priority: when recording, only the recorder is stopped; otherwise active
	 * playback is stopped. The tag is then detached inside its own edit context.
	 */
	void handleDetachVoiceTag(CmContext context) {
		CtTagInstance tagInstance = (CtTagInstance)context.getExtData(EXTINFO_TAG_INSTANCE);

		VcRecorder recorder = VcRecorder.getSharedInstance();
		VcRecorder.VC_RECORDING_STATUS recordingStatus = recorder.getRecordingStatus();
		VcPlayer player = VcPlayer.getSharedInstance();
		VcPlayer.VC_PLAYING_STATUS playingStatus = player.getPlayingStatus();
		if (recordingStatus == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
			recorder.stop();
		} else if (playingStatus == VcPlayer.VC_PLAYING_STATUS.PLAYING || playingStatus == VcPlayer.VC_PLAYING_STATUS.PAUSED) {
			player.stop();
		}

        EditContext editContext = _noteController.beginEdit(null);
		detachVoiceTag(tagInstance, editContext);
		getDocument().setSaveOnEnd(true);
        _noteController.endEdit(editContext);
	}

	/**
	 * Passing null as editContext, as the bulk paths do, leaves the edit handling to
	 * VcUtil.detachVoiceTag.
	 */
	void detachVoiceTag(CtTagInstance tagInstance, EditContext editContext){
		VcUtil.detachVoiceTag(tagInstance, _noteController, editContext);
	}

	/**
	 * While recording, the index goes into the recorder's pending indexes; otherwise it goes into
	 * the current recording at the player position. Each call creates a new Timer to release the
	 * lock after the delay.
	 */
	void handleAddIndex(NtCommand command, CmContext context) {
		if(_inhibitAddIndex) return;

		// ignore further add-index requests until the timer below releases the lock
		_inhibitAddIndex = true;

		VcRecorder recorder = VcRecorder.getSharedInstance();
		VcRecorder.VC_RECORDING_STATUS recordingStatus = recorder.getRecordingStatus();
		if (recordingStatus == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
			addIndexFromRecorder();
		}else{
			addIndexFromPlayer(command, context);
		}
		getDocument().getCommandManager().selectCommand(NtCommand.CMD_VC_ADD_INDEX, 0);
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				_inhibitAddIndex = false;
			}
		}, VC_RESOTRE_INHIBIT_ADD_INDEX_TIME);
	}

	/**
	 * Start and end are the same corrected time, so the index marks a point, titled by its
	 * formatted time. It is stored on the current ticket and sent to peers. Depending on the
	 * command, a voice tag is added on the page or on the given objects. The confirmation shows
	 * only if the manager now returns the index.
	 */
	void addIndexFromPlayer(NtCommand command, CmContext context){
		final VcPlayer player = VcPlayer.getSharedInstance();
		double time = correctIndexTime(player.getCurrentTime());
		NtPageController page = getCurrentPage();
		String pageId = page.getPageId();
		String title = MediaUtil.formattedTimeStringFromTime(time);
		player.startIndex(title, time, pageId);
		final Map<String, Object> index = player.endIndex(time);
		String indexId = (String)index.get("$id");
		VcRecordingsManager recordingsManager = getRecordingsManager();
		recordingsManager.addIndex(_currentTicket, index);
		sendAddIndexDirection(_currentTicket, index);
		if(NtCommand.CMD_VC_ADD_INDEX_AND_TAG == command){
			VcUtil.addVoiceTag(index, _currentTicket, _noteController, true);
		}else if(NtCommand.CMD_VC_ADD_INDEX_AND_TAG_TO_PAGE == command){
			List<CtTaggableObject>taggableObjects = (List<CtTaggableObject>)context.getExtData(EXTINFO_TAGGABLE_OBJECTS);
			VcUtil.addVoiceTag(index, _currentTicket, taggableObjects, page, true, true, true);
		}
		getDocument().setSaveOnEnd(true);
		if(recordingsManager.getIndex(_currentTicket, indexId) != null){
			MediaUtil.showMessage(CmUtils.loadString(R.string.Voice_Msg_AddedLabel));
		}
	}

	/**
	 * Elapsed time is now minus the recording start, in seconds. For example, a start of 1000.0
	 * and a now of 1012.4 give 12.4, corrected to 11.4. The index stays with the recorder until
	 * addRecording passes getIndexes to registerRecording.
	 */
	void addIndexFromRecorder(){
		VcRecorder recorder = VcRecorder.getSharedInstance();
		if (recorder.getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
			double start = TimeUtils.date2unixtime(recorder.getStartDate());
			double time = correctIndexTime(TimeUtils.currentUnixTimestamp() - start);
			String pageId = getCurrentPage().getPageId();
			String title = MediaUtil.formattedTimeStringFromTime(time);
			recorder.startIndex(title, time, pageId);
			recorder.endIndex(time);
			MediaUtil.showMessage(CmUtils.loadString(R.string.Voice_Msg_AddedLabel));
		}
	}

	// while audio is running, place the index slightly earlier (never before 0)
	double correctIndexTime(double time){
		VcRecorder recorder = VcRecorder.getSharedInstance();
		if(recorder.getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING
		|| VcPlayer.getSharedInstance().getPlayingStatus() == VcPlayer.VC_PLAYING_STATUS.PLAYING){
			time -= VC_INDEX_CORRECTION_TIME;
			if(time <0) time = 0;
		}
		return time;
	}

	/**
	 * removeIndex calls the manager's removeIndex again, so that call must tolerate an index that
	 * is already gone.
	 */
	void handleRemoveIndex(NtCommand command, CmContext context) {
		String ticket = (String)context.getExtData(EXTINFO_TICKET);
		String indexId = (String)context.getExtData(EXTINFO_INDEX_ID);
		VcRecordingsManager recordingsManager = getRecordingsManager();
		recordingsManager.removeIndex(ticket, indexId);
		removeIndex(ticket, indexId, command);
	}

	/**
	 * Detaches only tags whose indexId and ticket both match, so equal index ids in other
	 * recordings keep their tags. It then removes the index, sends the direction, marks the
	 * document and clears the command's selection. The tag-removed handler calls this too.
	 */
	void removeIndex(String ticket, String indexId, NtCommand command){
		VcRecordingsManager recordingsManager = getRecordingsManager();
		NtDocument document = getDocument();
		NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();

		CtTagManager tagManager = editorViewController.getDocTagManager();
		List<CtTagInstance> voiceTagInstances = VcUtil.getVoiceTagInstances(tagManager);
		for (CtTagInstance tagInstance : voiceTagInstances) {
			String tagInstanceIndexId = tagInstance.getProperty("indexId").getStringValue();
            String tagInstanceTicket = tagInstance.getProperty("ticket").getStringValue();
			if(indexId.equals(tagInstanceIndexId) && ticket.equals(tagInstanceTicket)){
				detachVoiceTag(tagInstance, null);
			}
		}
		recordingsManager.removeIndex(ticket, indexId);
		sendRemoveIndexDirection(ticket, indexId);
		document.setSaveOnEnd(true);
		document.getCommandManager().selectCommand(command, false);
	}

	/**
	 * Applies the new range locally, then sends it to peers if the recording is uploaded.
	 */
	public void setIndexTime(String ticket, String indexId, double startTime, double endTime){
		getRecordingsManager().setIndexTime(ticket, indexId, startTime, endTime);
		sendChangeIndexTimeDirection(ticket, indexId, startTime, endTime);
		getDocument().setSaveOnEnd(true);
	}

	/**
	 * Renames locally, then sends to peers if the recording is uploaded.
	 */
	void handleRenameIndexTitle(CmContext context) {
		String ticket = (String)context.getExtData(EXTINFO_TICKET);
		String title = (String)context.getExtData(EXTINFO_INDEX_TITLE);
		String indexId = (String)context.getExtData(EXTINFO_INDEX_ID);
		getRecordingsManager().setIndexTitle(ticket, indexId, title);
		sendRenameIndexTitleDirection(ticket, indexId, title);
		getDocument().setSaveOnEnd(true);
	}

	/**
	 * Posted to the UI thread because the dialog is shown on the current activity's fragment
	 * manager.
	 */
	void handlePreferences(CmContext context) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				VcPreferencesDialog dlg = new VcPreferencesDialog();
				dlg.show(activity.getFragmentManager(), "VcPreferences");
			}
		});
	}

	/**
	 * Adds a page label only when the collaboration user mode has the bit with value 4 set.
	 */
	public void handlePagesStatusDidChange(){
		NsCollaboManager collaboManager = NsCollaboManager.getInstance();
		if(collaboManager != null){
			int collaboUserMode = collaboManager.collaboUserMode();
			if ((collaboUserMode & 4) != 0) {
		 		registPageChapterOnRecording();
			}
		}
	}

	// ページとレコーディングの対応
	public void registPageChapterOnRecording() {
		NtPageController page = getCurrentPage();
		String pageId = page.getPageId();
		int pageIndex = page.getPageIndex();
		registPageChapterOnRecording(pageId, pageIndex);
	}

	/**
	 * Only while recording. The title uses the 1-based page number, so page index 0 gives 1.
	 * Unlike addIndexFromRecorder, no correction is applied to the time.
	 */
	public void registPageChapterOnRecording(String pageId, int pageIndex) {
		VcRecorder recorder = VcRecorder.getSharedInstance();
		if (recorder.getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
		    String title = String.format(CmUtils.loadString(R.string.Voice_PageLabelTitle), pageIndex + 1);
			double start = TimeUtils.date2unixtime(recorder.getStartDate());
			double time = TimeUtils.currentUnixTimestamp() - start;
			recorder.startIndex(title, time, pageId);
			recorder.endIndex(time);
		}
	}

    boolean isDirectable() {
        return _directionManager != null;
    }
    /**
     * Replaces any earlier registration, so the controller is registered with at most one
     * direction manager at a time.
     */
    public void makeDirectableWithDirectionManager(NsDirectionManager directionManager, String handlerID) {
        if (_directionManager != null) {
            unmakeDirectable();
        }
        _directionManager = directionManager;
        _directionHandlerID = handlerID;
        directionManager.registerHandler(this);
    }
    /**
     * Can be called repeatedly; when not registered it only clears the fields.
     */
    public void unmakeDirectable() {
        if (_directionManager != null) {
            _directionManager.unregisterHandler(this);
        }
        _directionManager = null;
        _directionHandlerID = null;
    }

    /**
     * Sends the recordings' data together with their total file size as a decimal string. The size
     * is computed before the null check on data.
     */
    public void sendAddRecordingsDirectionOfTickets(List<String> tickets) {
        if (isDirectable()) {
            VcRecordingsManager manager = getRecordingsManager();
            VcAddRecordingsDirectionData data = manager.createAddRecordingsDirectionData(tickets);
            String fileSize = Long.toString(manager.getFileSizeOfTickets(tickets));
            if (data != null) {
                _directionManager.sendDirection(data.getDirection(), _directionHandlerID, false, false, fileSize, "RECORDING");
                CmLog.debug("sent AddRecordingsDirection %s", data.toString());
            }
        }
    }
    /**
     * The manager applies the added recordings and reports through the observer; its result
     * decides whether the UI is refreshed.
     */
    boolean handleAddRecordingsDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer) {
        final VcAddRecordingsDirectionData data = new VcAddRecordingsDirectionData((IModel)receivedDirection.direction());
        boolean isEdited = getRecordingsManager().handleAddRecordingsDirection(data, observer);
        return isEdited;
    }

    /**
     * Skipped when not directable or when the manager builds no data.
     */
    public void sendRemoveRecordingsDirection(List<String> tickets) {
        if (isDirectable()) {
            VcRemoveRecordingsDirectionData data = getRecordingsManager().createRemoveRecordingsDirectionData(tickets);
            if (data != null) {
                _directionManager.sendDirection(data.getDirection(), _directionHandlerID, false, true, "RECORDING");
                CmLog.debug("sent RemoveRecordingsDirection %s", data.toString());
            }
        }
    }
    /**
     * Each ticket is removed with sendDirection false, so the removal is not sent back out.
     * observer.documentModified is called even when nothing was deleted.
     */
    boolean handleRemoveRecordingsDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer) {
        boolean isDeleted = false;
        VcRemoveRecordingsDirectionData data = new VcRemoveRecordingsDirectionData((Map<String, Object>) receivedDirection.direction());
        List<String> tickets = data.getRemoveTickets();
        NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        for (String ticket : tickets) {
            CmContext context = new CmContext();
            context.setExtData(EXTINFO_REMOVE_TICKET, ticket);
            context.setExtData(EXTINFO_DELEGATE, editorViewController.getPlayerBar());

            if (handleRemoveRecording(context, false)) {
                isDeleted = true;
            }
        }
        observer.documentModified();
        return isDeleted;
    }

    /**
     * Requires a URL, so renames of recordings peers never received stay local.
     */
    void sendRenameRecordingTitleDirection(String ticket, String title) {
        if (isDirectable() && (getRecordingsManager().getUrl(ticket) != null)) {
            VcRenameRecordingTitleDirectionData data = createRenameRecordingTitleDirectionData(ticket, title);
            if (data != null) {
                _directionManager.sendDirection(data.getDirection(), _directionHandlerID, false, false, "RECORDING");
                CmLog.debug("sent AddIndexDirection %s", data.toString());
            }
        }
    }
    VcRenameRecordingTitleDirectionData createRenameRecordingTitleDirectionData(String ticket, String title){
        VcRenameRecordingTitleDirectionData data = VcRenameRecordingTitleDirectionData.newDirectionData(_noteController.getModelManager());
        data.setTitle(ticket, title);
        return data;
    }
    /**
     * isEdited is whatever forEachIndex returns after the block has applied each title.
     */
    boolean handleRenameRecordingTitleDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer) {
        VcRenameRecordingTitleDirectionData data = new VcRenameRecordingTitleDirectionData((IModel) receivedDirection.direction());
        final VcRecordingsManager recordingsManager = getRecordingsManager();
        final NtDocument document = getDocument();
        boolean isEdited = data.forEachIndex(new VcRenameRecordingTitleDirectionData.IForEachBlock() {
            @Override
            public boolean block(String ticket, String title) {
                recordingsManager.setTitle(ticket, title, document);
                return true;
            }
        });
        if (isEdited) observer.documentModified();
        return isEdited;
    }

    /**
     * Requires a URL, like the other index sends, so indexes on local-only recordings are not
     * sent.
     */
    void sendAddIndexDirection(String ticket, Map<String, Object> index) {
        if (isDirectable() && (getRecordingsManager().getUrl(ticket) != null)) {
            VcAddIndexDirectionData data = createAddIndexDirectionDataIndex(ticket, index);
            if (data != null) {
                _directionManager.sendDirection(data.getDirection(), _directionHandlerID, false, false, "RECORDING");
                CmLog.debug("sent AddIndexDirection %s", data.toString());
            }
        }
    }
    VcAddIndexDirectionData createAddIndexDirectionDataIndex(String ticket, Map<String, Object> index){
        VcAddIndexDirectionData data = VcAddIndexDirectionData.newDirectionData(_noteController.getModelManager());
        data.addIndex(ticket, index);
        return data;
    }
    /**
     * Adds each received index to its recording, then notifies the observer if forEachIndex
     * reports an edit.
     */
    boolean handleAddIndexDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer) {
        VcAddIndexDirectionData data = new VcAddIndexDirectionData((IModel) receivedDirection.direction());
        final VcRecordingsManager recordingsManager = getRecordingsManager();
        boolean isEdited = data.forEachIndex(new VcAddIndexDirectionData.IForEachBlock() {
            @Override
            public boolean block(String ticket, Map<String, Object> index) {
                recordingsManager.addIndex(ticket, index);
                return true;
            }
        });
        if (isEdited) observer.documentModified();
        return isEdited;
    }

    /**
     * Sent only for recordings that have a URL.
     */
    void sendRemoveIndexDirection(String ticket, String indexId) {
        if (isDirectable() && (getRecordingsManager().getUrl(ticket) != null)) {
            VcRemoveIndexDirectionData data = createRemoveIndexDirectionDataIndexId(ticket, indexId);
            if (data != null) {
                _directionManager.sendDirection(data.getDirection(), _directionHandlerID, false, false, "RECORDING");
                CmLog.debug("sent AddIndexDirection %s", data.toString());
            }
        }
    }
    VcRemoveIndexDirectionData createRemoveIndexDirectionDataIndexId(String ticket, String indexId){
        VcRemoveIndexDirectionData data = VcRemoveIndexDirectionData.newDirectionData(_noteController.getModelManager());
        data.setRemoveIndex(ticket, indexId);
        return data;
    }
    /**
     * Removes each index and detaches the voice tags matching both ticket and index id. The tag
     * list is gathered once before the loop.
     */
    boolean handleRemoveIndexDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer) {
        VcRemoveIndexDirectionData data = new VcRemoveIndexDirectionData((IModel) receivedDirection.direction());
        final VcRecordingsManager recordingsManager = getRecordingsManager();
        NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
        final CtTagManager tagManager = editorViewController.getDocTagManager();
        final List<CtTagInstance> voiceTagInstances = VcUtil.getVoiceTagInstances(tagManager);
        boolean isEdited = data.forEachIndex(new VcRemoveIndexDirectionData.IForEachBlock() {
            @Override
            public boolean block(String ticket, String indexId) {
                recordingsManager.removeIndex(ticket, indexId);

                for (CtTagInstance tagInstance : voiceTagInstances) {
                    String tagInstanceIndexId = tagInstance.getProperty("indexId").getStringValue();
                    String tagInstanceTicket = tagInstance.getProperty("ticket").getStringValue();
                    if (indexId.equals(tagInstanceIndexId) && ticket.equals(tagInstanceTicket)) {
                        detachVoiceTag(tagInstance, null);
                    }
                }
                return true;
            }
        });
        if (isEdited) observer.documentModified();
        return isEdited;
    }

    /**
     * Sent only when directable and the recording has a URL.
     */
    void sendRenameIndexTitleDirection(String ticket, String indexId, String title) {
        if (isDirectable() && (getRecordingsManager().getUrl(ticket) != null)) {
            VcRenameIndexTitleDirectionData data = createRenameIndexTitleDirectionDataTitle(ticket, indexId, title);
            if (data != null) {
                _directionManager.sendDirection(data.getDirection(), _directionHandlerID, false, false, "RECORDING");
                CmLog.debug("sent AddIndexDirection %s", data.toString());
            }
        }
    }
    VcRenameIndexTitleDirectionData createRenameIndexTitleDirectionDataTitle(String ticket, String indexId, String title){
        VcRenameIndexTitleDirectionData data = VcRenameIndexTitleDirectionData.newDirectionData(_noteController.getModelManager());
        data.setTitle(ticket, indexId, title);
        return data;
    }
    /**
     * Applies each received index title.
     */
    boolean handleRenameIndexTitleDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer) {
        VcRenameIndexTitleDirectionData data = new VcRenameIndexTitleDirectionData((IModel) receivedDirection.direction());
        final VcRecordingsManager recordingsManager = getRecordingsManager();
        boolean isEdited = data.forEachIndex(new VcRenameIndexTitleDirectionData.IForEachBlock() {
            @Override
            public boolean block(String ticket, String indexId, String title) {
                recordingsManager.setIndexTitle(ticket, indexId, title);
                return true;
            }
        });
        if (isEdited) observer.documentModified();
        return isEdited;
    }

    /**
     * Sent only when directable and the recording has a URL.
     */
    void sendChangeIndexTimeDirection(String ticket, String indexId, double startTime, double endTime) {
        if (isDirectable() && (getRecordingsManager().getUrl(ticket) != null)) {
            VcChangeIndexTimeDirectionData data = createChangeIndexTimeDirectionDataStartTime(ticket, indexId, startTime, endTime);
            if (data != null) {
                _directionManager.sendDirection(data.getDirection(), _directionHandlerID, false, false, "RECORDING");
                CmLog.debug("sent AddIndexDirection %s", data.toString());
            }
        }
    }
    VcChangeIndexTimeDirectionData createChangeIndexTimeDirectionDataStartTime(String ticket, String indexId, double startTime, double endTime){
        VcChangeIndexTimeDirectionData data = VcChangeIndexTimeDirectionData.newDirectionData(_noteController.getModelManager());
        data.setStartTime(ticket, indexId, startTime, endTime);
        return data;
    }
    /**
     * Applies each received start and end time.
     */
    boolean handleChangeIndexTimeDirection(NsReceivedDirection receivedDirection, INsDirectionObserver observer) {
        VcChangeIndexTimeDirectionData data = new VcChangeIndexTimeDirectionData((IModel) receivedDirection.direction());
        final VcRecordingsManager recordingsManager = getRecordingsManager();
        boolean isEdited = data.forEachIndex(new VcChangeIndexTimeDirectionData.IForEachBlock() {
            @Override
            public boolean block(String ticket, String indexId, double startTime, double endTime) {
                recordingsManager.setIndexTime(ticket, indexId, startTime, endTime);
                return true;
            }
        });
        if (isEdited) observer.documentModified();
        return isEdited;
    }

    void startDelayDirection() {
        _delayDirection = true;
    }

    /**
     * Flushes before clearing the flag, so nothing buffered is left behind.
     */
    void stopDelayDirection() {
        sendDelayedDirections();
        _delayDirection = false;
    }

    /**
     * Needs a registered direction manager whenever the map is non-empty. Entries go out in the
     * map's iteration order, and the map is cleared afterwards.
     */
    void sendDelayedDirections() {
        for (String objectId : _delayedDirections.keySet()) {
            NsDirectionData data = _delayedDirections.get(objectId);
            _directionManager.sendDirection(data.getDirection(), _directionHandlerID, false, false, "RECORDING");
        }
        _delayedDirections.clear();
    }

    /**
     * Focusing a text unit starts buffering; leaving it flushes and ends buffering.
     */
    void notifyFocusChangedTextUnit(boolean inFocus, UnTextUnit textUnit) {
        if (inFocus) {
            startDelayDirection();
        } else {
            stopDelayDirection();
        }
    }

    /**
     * Flushes pending directions while buffering stays on.
     */
    void notifySendTextUnitDirection(UnTextUnit textUnit) {
        sendDelayedDirections();
    }

    @Override
    public String getDirectionHandlerID() {
        return _directionHandlerID;
    }

    /**
     * Each direction goes to the first data type whose isTargetDirection accepts it; unknown ones
     * are only logged. completeBlock runs before any UI refresh. The player bar is refreshed when
     * anything changed. When there is no bar but recordings were added or removed, the navigation
     * command's selection is cleared instead.
     */
    @Override
    public void handleDirections(List<NsReceivedDirection> directions, INsDirectionObserver observer, Runnable completeBlock) {
        boolean shouldUpdate = false;
        boolean isAddRemove = false;
        for (NsReceivedDirection receivedDirection : directions) {
            Object direction = receivedDirection.direction();
            if (VcAddRecordingsDirectionData.isTargetDirection(direction)) {
                if (handleAddRecordingsDirection(receivedDirection, observer)) {
                    shouldUpdate = isAddRemove = true;
                }
            } else if (VcRemoveRecordingsDirectionData.isTargetDirection(direction)) {
                if (handleRemoveRecordingsDirection(receivedDirection, observer)) {
                    shouldUpdate = isAddRemove = true;
                }
            } else if (VcRenameRecordingTitleDirectionData.isTargetDirection(direction)) {
                if (handleRenameRecordingTitleDirection(receivedDirection, observer)) {
                    shouldUpdate = true;
                }
            } else if (VcAddIndexDirectionData.isTargetDirection(direction)) {
                if (handleAddIndexDirection(receivedDirection, observer)) {
                    shouldUpdate = true;
                }
            } else if (VcRemoveIndexDirectionData.isTargetDirection(direction)) {
                if (handleRemoveIndexDirection(receivedDirection, observer)) {
                    shouldUpdate = true;
                }
            } else if (VcRenameIndexTitleDirectionData.isTargetDirection(direction)) {
                if (handleRenameIndexTitleDirection(receivedDirection, observer)) {
                    shouldUpdate = true;
                }
            } else if (VcChangeIndexTimeDirectionData.isTargetDirection(direction)) {
                if (handleChangeIndexTimeDirection(receivedDirection, observer)) {
                    shouldUpdate = true;
                }
            } else {
                CmLog.warn("recordings manager received unknown direction");
            }
        }
        completeBlock.run();
        if (shouldUpdate) {
            NtEditorWindowController editorView = NtEditorWindowController.getInstance();
            VcPlayerBar playerBar = editorView.getPlayerBar();
            if ( playerBar != null) {
                playerBar.didUpdateModel();
            }
            else if (isAddRemove) {
                editorView.getCommandManager().selectCommand(NtCommand.CMD_VC_NAVIGATION, false);
            }
        }
    }

    /**
     * Playback is stopped without waiting. A running recording is force-stopped and registered
     * synchronously through addRecording, so it is in the document before it closes. The result is
     * always true.
     */
    public boolean handleCloseDocument() {
        final NtEditorWindowController editorView = NtEditorWindowController.getInstance();
        final VcPlayer player = VcPlayer.getSharedInstance();
        if (player.getPlayingStatus() != VcPlayer.VC_PLAYING_STATUS.STOPPED) {
            player.stopForce(new Runnable() {
                @Override
                public void run() {
                    editorView.getCommandManager().selectCommand(NtCommand.CMD_VC_PLAY_AND_SHOW_PLAYER_BAR, false);
                }
            });
        }
        VcRecorder recorder = VcRecorder.getSharedInstance();
        if (recorder.getRecordingStatus() != VcRecorder.VC_RECORDING_STATUS.STOPPED) {
            recorder.stopForce();
            addRecording(null);
            editorView.getCommandManager().selectCommand(NtCommand.CMD_VC_START_RECORDING, false);
        }
        return true;
    }

    /**
     * Skipped while the media operation queue is busy. Uploads run first, then the download check,
     * then the title upload.
     */
    public void onIdle(NtDocument document) {
        VcRecordingsManager recordingsManager = getRecordingsManager();
        if (recordingsManager != null) {
            if (!MediaUtil.busyOperationQueue()) {
                uploadRecordings(document, false);
                downloadAllRecordingsIfNeeded(document);
                uploadTitlesIfNeeded(document);
            }
        }
    }
    /**
     * Runs only when sync is on or the document is shared. Each uploaded ticket triggers the add
     * direction, which is when peers first hear of a recording.
     */
    public void uploadRecordings(NtDocument document, boolean wait){
        if(CabinetUserUtils.isUseSync() || document.isCollabo()){
            VcRecordingsManager recordingsManager = getRecordingsManager();
            recordingsManager.uploadRecordings(document, wait, new VcRecordingsManager.IVcUploadCompletionAction(){
                @Override
                public void onCompletion(String ticket) {
                    if(ticket != null){
                        sendAddRecordingsDirectionOfTickets(Arrays.asList(new String[]{ticket}));
                        getDocument().setSaveOnEnd(true);
                    }
                }
            });
        }
    }
    /**
     * Marks the document for saving only when the manager reports a change. Unlike the uploads,
     * this is not gated on sync.
     */
    public void downloadAllRecordingsIfNeeded(NtDocument document) {
		VcRecordingsManager recordingsManager = getRecordingsManager();
		if (recordingsManager.downloadAllRecordingsIfNeeded(false, true, null)) {
			document.setSaveOnEnd(true);
		}
    }

    /**
     * Runs only with sync or collaboration; the note's title is handed to the manager.
     */
    public void uploadTitlesIfNeeded(NtDocument document){
        if(CabinetUserUtils.isUseSync() || document.isCollabo()){
            VcRecordingsManager recordingsManager = getRecordingsManager();
            String noteTitle = document.getDocumentTitle();
            recordingsManager.uploadTitlesIfNeeded(noteTitle);
        }
    }
}
