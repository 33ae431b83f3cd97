package com.zenvitec.media.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmMimeType;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.media.voice.audio.VcAudioSession;
import com.zenvitec.media.voice.audio.VcPlayer;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.media.voice.ui.VcPreferencesDialog;
import com.zenvitec.media.voice.ui.VcRenameTitleDialog;
import com.zenvitec.media.voice.ui.VcWaveView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.EditorTextAndImageTest;
import com.zenvitec.noteanytime.EditorToolSettingsTest;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.EditorExportTest;
import com.zenvitec.noteanytime.Screens;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.nt.itemlist.NtPageList;
import com.zenvitec.ct.tag.CtSystemTagId;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.media.ui.MediaUploadedListDialog;
import com.zenvitec.stubs.server.CloudServer;
import com.zenvitec.stubs.server.GalleryServer;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Voice recordings in the editor as a user works them: a recording made with the voice palette
 * appears in the player bar's playlist with its duration; it plays, pauses, seeks, is renamed and
 * deleted, and the player bar's wave view draws it from its file (on a phone the bar's menu shows the list and the wave view); the voice palette's middle tile
 * labels a recording while it records, then shows the player bar and plays and pauses it; it is
 * sent out as a file, and a sound file is imported as a recording; the note file that Send with App sends carries it
 * only while the send dialog's switch is on; a signed-in user's recording goes up to the gallery
 * stand-in, comes back from its list under the new title, and is deleted there; closing the note
 * while it plays stops the player. The device's part is played by the test only: the
 * microphone's output is a real m4a (1.0 s, quiet then a tone), and the media framework knows that
 * file's duration.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the playlist is checked on the drawn window
public class VoiceRecordingTest {
	static final String FIXTURE = "quiet-then-tone.m4a";

	private final NtEditorWindowController window = NtEditorWindowController.getInstance();
	private byte[] m_sound;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** A test still running after three minutes is interrupted (a wait the app blocks in ends), so none can hang the run. */
	private final Timer m_watchdog = new Timer(true);

	@Before
	public void setUp() throws Exception {
		final Thread test = Thread.currentThread();
		m_watchdog.schedule(new TimerTask() {
			public void run() { test.interrupt(); }
		}, 180000);
		RuntimeEnvironment.setQualifiers("xlarge-land");	// a tablet: the player bar holds the playlist
		m_sound = Files.readAllBytes(Paths.get(getClass().getResource("soundfile/" + FIXTURE).toURI()));
		// The device: a descriptor open on a file holding the recording is known to the media
		// framework as 1000 ms of audio (any other descriptor keeps Robolectric's own key).
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				try {
					Field f = FileDescriptor.class.getDeclaredField("fd");
					f.setAccessible(true);
					byte[] content = Files.readAllBytes(Paths.get("/proc/self/fd/" + f.getInt(fd)));
					return Arrays.equals(content, m_sound) ? FIXTURE : fd.toString() + offset;
				} catch (Exception e) {
					return fd.toString() + offset;
				}
			}
		});
		ShadowMediaMetadataRetriever.addMetadata(FIXTURE, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIXTURE), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
	}

	@After
	public void tearDown() {
		m_watchdog.cancel();
		VcPlayer.getSharedInstance().stopForce();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call()) return;
			Thread.sleep(25);
		}
		fail("timed out: " + what);
	}

	/** The app starts on the cabinet; a new note is made there and opened in the editor. */
	static EditorActivity openNewNote() throws Exception {
		Screens.installed();
		Robolectric.buildActivity(MainActivity.class).setup();
		DmDocumentManager dm = DmDocumentManager.getInstance();
		IDmDocumentEditor doc = dm.openNewDocument(null, CmMimeType.MIMETYPE_MODEL_ATDOC);
		String docId = doc.getDocumentID();
		dm.closeDocument(doc, DmDocumentManagerCloseMode.Save);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
		intent.putExtra("command", "editNote");
		intent.putExtra("docid", docId);
		final EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
		final NtEditorWindowController window = NtEditorWindowController.getInstance();
		waitFor("note prepared", new Callable<Boolean>() {
			public Boolean call() { return window.isNotePrepared() && editor.getMainSheet().getViewport().getWidth() > 0; }
		});
		ShadowLooper.idleMainLooper();
		return editor;
	}

	/** The voice palette's record/stop button: the microphone writes the sound while it records. */
	void record(byte[] sound) throws Exception {
		exec(NtCommand.CMD_VC_START_RECORDING, new CmContext());
		waitFor("recording", new Callable<Boolean>() {
			public Boolean call() { return VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING; }
		});
		Files.write(new File(new File(CmUtils.getTemporaryDataDirectory(), "recording"), "recordAudio.m4a").toPath(), sound);
		exec(NtCommand.CMD_VC_START_RECORDING, new CmContext());
		waitFor("stopped", new Callable<Boolean>() {
			public Boolean call() { return VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.STOPPED; }
		});
		ShadowLooper.idleMainLooper();
	}

	void exec(NtCommand command, CmContext context) {
		window.getCommandManager().execCommand(command, context);
	}

	/** The texts of each row of the playlist. */
	List<List<String>> playlist(EditorActivity editor) {
		ListView list = editor.getPlayerBar().getListView();
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<String> texts = new ArrayList<String>();
			collect(list.getAdapter().getView(i, null, list), texts);
			rows.add(texts);
		}
		return rows;
	}

	static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString().trim());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	static void idle(long ms) throws Exception {
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
	}

	static void tap(View view) throws Exception {
		view.performClick();
		idle(100);
	}

	/** A long press on the playlist's row, then a tap on the menu entry whose command has the name. */
	static void rowMenu(EditorActivity editor, int row, String command) throws Exception {
		ListView list = editor.getPlayerBar().getListView();
		View item = list.getChildCount() > row ? list.getChildAt(row) : list.getAdapter().getView(row, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, item, row, row);
		idle(100);
		choose(editor, command);
	}

	/** A tap on the shown menu's entry whose command has the name, through the submenu that holds it. */
	static void choose(Activity editor, String command) throws Exception {
		List<CustomMenuView.MenuItemView> items = new ArrayList<CustomMenuView.MenuItemView>();
		Screens.menuItems(editor.findViewById(R.id.CustomMenuView), items);
		for (int pass = 0; pass < 2; pass++) {
			for (CustomMenuView.MenuItemView entry : items) {
				if (entry.GetMenuItem() != null && (pass == 0 ? String.valueOf(entry.GetMenuItem().get_command()).equals(command) : holds(entry.GetMenuItem(), command))) {
					long t = SystemClock.uptimeMillis();
					entry.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
					entry.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
					idle(100);
					if (pass == 1) choose(editor, command);
					return;
				}
			}
		}
		throw new AssertionError("no menu entry " + command);
	}

	static boolean holds(UiMenuItem item, String command) {
		if (item.get_menus() == null) return false;
		for (UiMenuItem sub : item.get_menus()) {
			if (String.valueOf(sub.get_command()).equals(command)) return true;
		}
		return false;
	}

	static <T extends DialogFragment> T dialog(Activity activity, Class<T> cls) {
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (cls.isInstance(f)) return cls.cast(f);
		}
		throw new AssertionError("no " + cls.getSimpleName() + " shown");
	}

	static View clickable(View view) {
		if (view.hasOnClickListeners()) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = clickable(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	VcPlayer.VC_PLAYING_STATUS waitForPlayer(final VcPlayer.VC_PLAYING_STATUS status) throws Exception {
		waitFor("player " + status, new Callable<Boolean>() {
			public Boolean call() { return VcPlayer.getSharedInstance().getPlayingStatus() == status; }
		});
		return status;
	}

	/** The slider's thumb dragged to the time, and the player following it. */
	static void drag(EditorActivity editor, SeekBar slider, final int ms) throws Exception {
		editor.getPlayerBar().onStartTrackingTouch(slider);
		slider.setProgress(ms);
		editor.getPlayerBar().onStopTrackingTouch(slider);
		waitFor("seeked to " + ms, new Callable<Boolean>() {
			public Boolean call() { return Math.abs(VcPlayer.getSharedInstance().getCurrentTime() * 1000 - ms) < 10; }
		});
	}

	/** A new note, a recording made in it, and the player bar with its playlist shown. */
	EditorActivity recordAndOpenPlaylist() throws Exception {
		EditorActivity editor = openNewNote();
		record(m_sound);
		exec(NtCommand.CMD_VC_NAVIGATION, new CmContext());	// the voice button of the editor's bar
		idle(100);
		tap(editor.findViewById(R.id.vc_player_playlist));
		assertTrue(window.isShowPlaylist());
		return editor;
	}

	@Test
	public void onAPhoneTheBarsMenuShowsThePlaylistAndTheWaveView() throws Exception {
		RuntimeEnvironment.setQualifiers("w411dp-h891dp-normal-port");
		EditorActivity editor = openNewNote();
		record(m_sound);
		exec(NtCommand.CMD_VC_NAVIGATION, new CmContext());
		idle(100);
		// one menu button stands in for the playlist, wave and label buttons
		assertTrue(editor.findViewById(R.id.vc_player_menu).isShown());
		assertFalse(editor.findViewById(R.id.vc_player_playlist).isShown());
		tap(editor.findViewById(R.id.vc_player_menu));
		choose(editor, "CMD_VC_SHOW_PLAYLIST");
		assertTrue(window.isShowPlaylist());
		tap(editor.findViewById(R.id.vc_player_menu));
		choose(editor, "CMD_VC_SHOW_WAVE_VIEW");
		assertTrue(editor.findViewById(R.id.vc_wave_view).isShown());
	}

	@Test
	public void aRecordingIsListedPlayedPausedSeekedRenamedAndDeleted() throws Exception {
		EditorActivity editor = recordAndOpenPlaylist();
		List<List<String>> rows = playlist(editor);
		// the playlist stands below the top bar, leaving its + and menu buttons free and drawn, and its rows on its own panel
		Bitmap shot = EditorTextAndImageTest.shot(editor);
		final int panel = editor.getResources().getColor(R.color.dialog_background);
		Rect edit = new Rect(), plus = new Rect(), menu = new Rect(), row = new Rect();
		editor.findViewById(R.id.vc_playlist_edit).getGlobalVisibleRect(edit);
		editor.findViewById(R.id.editor_commandbar_btn_newdoc).getGlobalVisibleRect(plus);
		editor.findViewById(R.id.editor_commandbar_btn_menu).getGlobalVisibleRect(menu);
		assertTrue(edit + " below " + plus + menu, edit.top >= Math.max(plus.bottom, menu.bottom));
		assertEquals(0, EditorTextAndImageTest.pixels(shot, plus, c -> c == panel) + EditorTextAndImageTest.pixels(shot, menu, c -> c == panel));
		editor.getPlayerBar().getListView().getChildAt(0).getGlobalVisibleRect(row);
		assertTrue("the row on the playlist's panel", EditorTextAndImageTest.pixels(shot, row, c -> c == panel) > row.width() * row.height() / 2);
		assertEquals(rows.toString(), 1, rows.size());
		assertTrue(rows.toString(), rows.get(0).contains("0:01"));
		String ticket = window.getMainSheet().getRecordingsController().getCurrentTicket();
		VcRecordingsManager recordings = window.getDocument().getRecordingsManager();
		assertEquals(1.0, recordings.getDuration(ticket), 0.001);

		// play, pause, seek by dragging the slider, play on to the end
		VcPlayer player = VcPlayer.getSharedInstance();
		tap(editor.findViewById(R.id.vc_player_play));
		waitForPlayer(VcPlayer.VC_PLAYING_STATUS.PLAYING);
		idle(300);
		double playedTo = player.getCurrentTime();
		assertTrue("played to " + playedTo, playedTo > 0.2 && playedTo < 0.6);
		tap(editor.findViewById(R.id.vc_player_play));
		waitForPlayer(VcPlayer.VC_PLAYING_STATUS.PAUSED);
		idle(300);
		assertEquals(playedTo, player.getCurrentTime(), 0.05);
		SeekBar slider = (SeekBar) editor.findViewById(R.id.vc_player_seekbar);
		assertEquals(1000, slider.getMax());
		drag(editor, slider, 800);
		assertEquals(VcPlayer.VC_PLAYING_STATUS.PAUSED, player.getPlayingStatus());
		tap(editor.findViewById(R.id.vc_player_play));
		waitForPlayer(VcPlayer.VC_PLAYING_STATUS.PLAYING);
		idle(400);
		waitForPlayer(VcPlayer.VC_PLAYING_STATUS.STOPPED);

		// rename, then delete from the row's menu
		rowMenu(editor, 0, "VOICE_RENAME_TITLE");
		VcRenameTitleDialog rename = dialog(editor, VcRenameTitleDialog.class);
		((EditText) rename.getDialog().findViewById(R.id.voice_title)).setText("Lecture");
		tap(clickable(rename.getDialog().findViewById(R.id.dlg_right_button)));
		waitFor("renamed", new Callable<Boolean>() {
			public Boolean call() { return "Lecture".equals(window.getDocument().getRecordingsManager().getTitle(window.getMainSheet().getRecordingsController().getCurrentTicket())); }
		});
		assertTrue(playlist(editor).toString(), playlist(editor).get(0).contains("Lecture"));

		rowMenu(editor, 0, "VOICE_DELETE_TRACK");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(0, playlist(editor).size());
		assertTrue(recordings.getAllTickets().isEmpty());

		// the voice palette's middle tile: while recording it adds a label; after, it shows the player bar and plays, then pauses
		exec(NtCommand.CMD_VC_NAVIGATION, new CmContext());	// the player bar closed
		exec(NtCommand.CMD_VC_START_RECORDING, new CmContext());
		waitFor("recording", new Callable<Boolean>() {
			public Boolean call() { return VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING; }
		});
		tap(editor.findViewById(R.id.editor_commandbar_btn_voice));	// the bar's voice button opens the palette
		tap(EditorToolSettingsTest.palletButton(editor.getHover().getTinyPallet(), FxManagerDef.FxId.FXUIID_VC_PALLET_PLAY_PAUSE_INDEX));
		Files.write(new File(new File(CmUtils.getTemporaryDataDirectory(), "recording"), "recordAudio.m4a").toPath(), m_sound);
		exec(NtCommand.CMD_VC_START_RECORDING, new CmContext());	// stops it
		waitFor("stopped", new Callable<Boolean>() {
			public Boolean call() { return VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.STOPPED; }
		});
		ticket = window.getMainSheet().getRecordingsController().getCurrentTicket();
		assertEquals("the recording has the label", 1, recordings.getIndexes(ticket).size());
		assertFalse(editor.isShowPlayerBar());
		tap(EditorToolSettingsTest.palletButton(editor.getHover().getTinyPallet(), FxManagerDef.FxId.FXUIID_VC_PALLET_PLAY_PAUSE_INDEX));
		waitForPlayer(VcPlayer.VC_PLAYING_STATUS.PLAYING);
		assertTrue(editor.isShowPlayerBar());
		tap(EditorToolSettingsTest.palletButton(editor.getHover().getTinyPallet(), FxManagerDef.FxId.FXUIID_VC_PALLET_PLAY_PAUSE_INDEX));
		waitForPlayer(VcPlayer.VC_PLAYING_STATUS.PAUSED);
	}

	/** A canvas that keeps the bars drawn on it. */
	static class BarCanvas extends Canvas {
		final List<RectF> bars = new ArrayList<RectF>();
		final int w, h;
		BarCanvas(int w, int h) { this.w = w; this.h = h; }
		@Override public boolean getClipBounds(Rect bounds) { bounds.set(0, 0, w, h); return true; }
		@Override public void drawRect(float l, float t, float r, float b, Paint paint) { bars.add(new RectF(l, t, r, b)); }
	}

	@Test
	public void theWaveViewDrawsTheRecordingsLoudness() throws Exception {
		final EditorActivity editor = recordAndOpenPlaylist();
		// each of the bar's buttons shows its picture at the size it gets (the phones' menu hidden on a tablet), and the wave view shown marks its button
		for (int id : new int[] { R.id.vc_player_close, R.id.vc_player_playlist, R.id.vc_player_send, R.id.vc_player_wave_palette, R.id.vc_player_add_label, R.id.vc_player_return, R.id.vc_player_play }) {
			ImageView button = (ImageView) editor.findViewById(id);
			assertTrue(button.getResources().getResourceEntryName(id), button.getDrawable() != null && button.getDrawable().getIntrinsicWidth() > 0 && button.getWidth() >= button.getDrawable().getIntrinsicWidth());
		}
		assertEquals(View.GONE, editor.findViewById(R.id.vc_player_menu).getVisibility());
		ImageView palette = (ImageView) editor.findViewById(R.id.vc_player_wave_palette);
		Drawable hidden = palette.getDrawable().getCurrent();
		tap(palette);
		assertNotSame("the shown wave view marks its button", hidden, palette.getDrawable().getCurrent());
		final VcWaveView wave = (VcWaveView) editor.findViewById(R.id.vc_wave_view);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.vc_wave_scroll_view).getVisibility());
		wave.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		wave.layout(0, 0, 600, 100);
		final BarCanvas[] canvas = new BarCanvas[1];
		waitFor("wave drawn", new Callable<Boolean>() {
			public Boolean call() {
				canvas[0] = new BarCanvas(600, 100);
				wave.draw(canvas[0]);
				return canvas[0].bars.size() > 5;
			}
		});
		float quiet = 0, tone = 0;
		for (RectF bar : canvas[0].bars) {
			double t = wave.getTimeFromLocation((int) bar.left);
			if (t < 0.4) quiet = Math.max(quiet, bar.height());
			if (t > 0.6 && t < 0.9) tone = Math.max(tone, bar.height());
		}
		assertTrue("quiet " + quiet + " tone " + tone, tone > 20 && quiet * 3 < tone);
	}

	/** A tap on a page's thumbnail in the page list: the first selects the page, the next opens its menu. */
	static void tapPage(NtPageList<?> pageList, int index) throws Exception {
		View item = pageList.getViewAt(index);
		View list = (View) item.getParent();
		float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}

	@Test
	public void aVoiceTagOnAPageJumpsPlaybackToItsLabel() throws Exception {
		NtDocument.setAsAzami();	// object tags are kept for notes of this format
		try {
			EditorActivity editor = recordAndOpenPlaylist();
			SeekBar slider = (SeekBar) editor.findViewById(R.id.vc_player_seekbar);
			tap(editor.findViewById(R.id.vc_player_play));
			waitForPlayer(VcPlayer.VC_PLAYING_STATUS.PLAYING);
			tap(editor.findViewById(R.id.vc_player_play));
			waitForPlayer(VcPlayer.VC_PLAYING_STATUS.PAUSED);
			drag(editor, slider, 600);

			// the page list's menu for the page: voice, link to the voice
			tap(editor.findViewById(R.id.bottombar_page));
			NtPageList<?> pageList = (NtPageList<?>) editor.getFragmentManager().findFragmentByTag("PageList");
			tapPage(pageList, 0);
			tapPage(pageList, 0);
			choose(editor, "CMD_VC_ADD_INDEX_AND_TAG_TO_PAGE");
			CtTagInstance tag = window.getDocument().getDocTagManager().getSystemTagInstance(CtSystemTagId.CT_TAGID_VOICE, window.getMainSheet().getPage(0));
			assertTrue("the page has a voice tag", tag != null);

			drag(editor, slider, 0);
			tapPage(pageList, 0);
			choose(editor, "CMD_VC_PLAY_FROM_AUTHOR_INFO");
			waitForPlayer(VcPlayer.VC_PLAYING_STATUS.PLAYING);
			double at = VcPlayer.getSharedInstance().getCurrentTime();
			assertTrue("plays from the label at 0.6 s: " + at, at >= 0.55 && at < 0.9);
		} finally {
			NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.KEY_IS_AZAMI, NtUserDefaultsConstants.DefValues.DEFAULT_KEY_IS_AZAMI);
		}
	}

	@Test
	public void aRecordingPlaysToItsEndAfterAnotherFailedToOpen() throws Exception {
		File broken = tmp.newFile("broken.m4a");	// a file the media framework cannot read
		File recording = tmp.newFile("recording.m4a");
		Files.write(recording.toPath(), m_sound);
		VcPlayer player = VcPlayer.getSharedInstance();
		player.prepareToPlayWithFile(broken, "broken", new Date());
		player.prepareToPlayWithFile(recording, "recording", new Date());
		player.play();
		waitForPlayer(VcPlayer.VC_PLAYING_STATUS.PLAYING);
		waitForPlayer(VcPlayer.VC_PLAYING_STATUS.STOPPED);
	}

	/** What the player tells its listener at the end of playback, and when (on the test's clock). */
	static class Ends implements VcPlayer.IVcPlayerListener {
		final List<VcPlayer.VC_PLAYER_ERROR_STATUS> statuses = new ArrayList<VcPlayer.VC_PLAYER_ERROR_STATUS>();
		long at;
		public void playerWasReadyToPlay() {}
		public void playerStartedToPlay() {}
		public void playerWillFinishToPlay() {}
		public void playerDidFinishToPlay(VcPlayer.VC_PLAYER_ERROR_STATUS status) { statuses.add(status); at = SystemClock.uptimeMillis(); }
		public void playerWasPaused() {}
		public void playerWasSeeked() {}
	}

	/** The recording's file loaded into the player, which tells the listener. */
	VcPlayer load(Ends ends) throws Exception {
		File recording = tmp.newFile("recording.m4a");
		Files.write(recording.toPath(), m_sound);
		VcPlayer player = VcPlayer.getSharedInstance();
		player.setListener(ends);
		player.prepareToPlayWithFile(recording, "recording", new Date());
		return player;
	}

	@Test
	public void theEndOfAnAudioInterruptionResumesOnlyPlaybackThatItPaused() throws Exception {
		VcPlayer player = load(new Ends());
		VcAudioSession session = VcAudioSession.getSharedInstance();
		session.getListener().beginInterruption(session);	// a recording loaded but not started
		session.getListener().endInterruption(session);
		assertEquals(VcPlayer.VC_PLAYING_STATUS.PREPARED_TO_PLAY, player.getPlayingStatus());
		player.play();
		session.getListener().beginInterruption(session);
		assertEquals(VcPlayer.VC_PLAYING_STATUS.PAUSED, player.getPlayingStatus());
		session.getListener().endInterruption(session);
		assertEquals(VcPlayer.VC_PLAYING_STATUS.PLAYING, player.getPlayingStatus());
		player.pause();	// paused by the user
		session.getListener().beginInterruption(session);
		session.getListener().endInterruption(session);
		assertEquals(VcPlayer.VC_PLAYING_STATUS.PAUSED, player.getPlayingStatus());
	}

	@Test
	public void aRangeOfARecordingStopsAtTheRangesEnd() throws Exception {
		Ends ends = new Ends();
		VcPlayer player = load(ends);
		long start = SystemClock.uptimeMillis();
		player.play(0.2, 0.5);
		waitForPlayer(VcPlayer.VC_PLAYING_STATUS.STOPPED);
		assertEquals(Arrays.asList(VcPlayer.VC_PLAYER_ERROR_STATUS.NONE), ends.statuses);
		assertTrue("stopped after " + (ends.at - start) + " ms", ends.at - start < 500);	// not at the end, 800 ms on
	}

	@Test
	public void aRecordingThatBreaksOffWhilePlayingIsReportedAsFailed() throws Exception {
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
		info.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);	// the media framework fails at 0.3 s
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIXTURE), info);
		Ends ends = new Ends();
		load(ends).play();
		waitForPlayer(VcPlayer.VC_PLAYING_STATUS.STOPPED);
		assertEquals(Arrays.asList(VcPlayer.VC_PLAYER_ERROR_STATUS.FAILED), ends.statuses);
	}

	@Test
	public void theRecordButtonRecordsWhileARecordingIsLoadedToPlay() throws Exception {
		openNewNote();
		load(new Ends());
		record(m_sound);	// the button stops the loaded player, then records
		assertEquals(VcPlayer.VC_PLAYING_STATUS.STOPPED, VcPlayer.getSharedInstance().getPlayingStatus());
	}

	@Test
	public void aNoteExportedWithItsVoiceFilesImportsBackWithThem() throws Exception {
		EditorActivity editor = openNewNote();
		record(m_sound);
		String ticket = window.getMainSheet().getRecordingsController().getCurrentTicket();
		// the send dialog's zipped XML with "include voice files" on
		final File exported = new File(CmUtils.getTemporaryDataDirectory(), "voice.atdoc");
		assertTrue(window.getDocument().exportAsHayabusadoc(exported, null, new StringBuffer(), null, true, true, VcRecordingsDef.VcConvOption.INCLUDED));
		File cached = new File(VcUtil.getCacheDir(), MediaUtil.createCacheFileName(ticket, ".m4a"));
		assertTrue(cached.delete());

		final Object[] imported = new Object[1];
		CmTaskManager.getInstance().runOnBackground(new Runnable() {	// as the importer does
			public void run() { imported[0] = NtDocument.importHayabusaDoc(exported, null, null, null, false); }
		}, null);
		waitFor("imported", new Callable<Boolean>() {
			public Boolean call() { return imported[0] != null && !CmTaskManager.getInstance().isBusy(); }
		});
		assertTrue(Arrays.equals(m_sound, Files.readAllBytes(cached.toPath())));

		// main menu > Send > Send with App, the note file: the recording goes with it only while the switch is on
		EditorExportTest.receivingApp(editor, "application/vnd.zenvitec.atdoc");
		for (boolean on : new boolean[] { true, false }) {
			Dialog send = EditorExportTest.sendDialog(editor);
			tap(clickable(send.findViewById(R.id.typeNoteAnytimeBtn)));
			assertTrue(send.findViewById(R.id.groupMedia).isShown());
			((CompoundButton) send.findViewById(R.id.switchIncludeVoiceFile)).setChecked(on);
			tap(clickable(send.findViewById(R.id.execBtn)));
			final Intent[] sent = new Intent[1];
			waitFor("sent", new Callable<Boolean>() {
				public Boolean call() {
					return (sent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
				}
			});
			try (ZipFile zip = new ZipFile(((Uri) sent[0].getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
				ZipEntry audio = zip.getEntry("recording.1.m4a");
				assertEquals("the recording goes with the note file: " + on, on, audio != null);
				if (on) assertTrue(Arrays.equals(m_sound, zip.getInputStream(audio).readAllBytes()));
			}
		}
	}

	@Test
	public void aRecordingIsSentAsAFileAndASoundFileIsImported() throws Exception {
		openNewNote();
		record(m_sound);
		VcRecordingsManager recordings = window.getDocument().getRecordingsManager();
		String ticket = window.getMainSheet().getRecordingsController().getCurrentTicket();
		// an app that takes audio files is installed
		ComponentName receiver = new ComponentName("org.example.player", "org.example.player.Receive");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(receiver);
		IntentFilter audio = new IntentFilter(Intent.ACTION_SEND);
		audio.addDataType("audio/*");
		packages.addIntentFilterForActivity(receiver, audio);
		exec(NtCommand.CMD_VC_EXPORT_RECORDING_TO_DROPBOX, new CmContext());
		idle(200);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		File file = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(recordings.getTitle(ticket) + ".m4a", file.getName());
		assertTrue(Arrays.equals(m_sound, Files.readAllBytes(file.toPath())));

		File sound = tmp.newFile("interview.m4a");
		Files.write(sound.toPath(), m_sound);
		CmContext context = new CmContext();
		context.setExtData(VcRecordingsController.EXTINFO_IMPORT_FILE, sound.getPath());
		exec(NtCommand.CMD_VC_IMPORT_RECORDING, context);
		idle(100);
		String imported = window.getMainSheet().getRecordingsController().getCurrentTicket();
		assertEquals(2, recordings.getAllTickets().size());
		assertEquals(1.0, recordings.getDuration(imported), 0.001);
		assertTrue(Arrays.equals(m_sound, Files.readAllBytes(new File(VcUtil.getCacheDir(), MediaUtil.createCacheFileName(imported, ".m4a")).toPath())));
	}

	@Test
	public void aRecordingUploadsToTheGalleryIsListedRenamedDownloadedAndDeleted() throws Exception {
		CloudServer cloud = new CloudServer(null);
		cloud.start();
		final File galleryFolder = tmp.newFolder("gallery");
		GalleryServer gallery = new GalleryServer(galleryFolder, cloud);
		gallery.start();
		NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER, cloud.baseUrl());
		NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_EDITIT_SERVER, gallery.baseUrl());
		CsCloudService.renewConnection();
		CloudServer.User ann = cloud.register("ann@example.org", "secret1", "Ann");
		try {
			final EditorActivity editor = openNewNote();
			// Ann signed in on this device before, with sync on
			CsDCUserInfoSettings users = CsDCUserInfoSettings.getInstanceFromSystemSettings();
			CsDCUserInfo info = users.getUserInfo();
			info.userType = 4;
			info.userId = ann.userId;
			info.email = ann.email;
			info.password = ann.password;
			info.autologin = true;
			users.updateUserInfoForSettings(info);
			CabinetUserUtils.updateUserInfoUseSync(true);

			record(m_sound);
			final String ticket = window.getMainSheet().getRecordingsController().getCurrentTicket();
			final VcRecordingsManager recordings = window.getDocument().getRecordingsManager();
			waitFor("uploaded", new Callable<Boolean>() {
				public Boolean call() { return recordings.getUrl(ticket) != null; }
			});

			// renamed in the playlist, deleted from the note, then found under the new name in the
			// voice settings' list of uploaded files and downloaded into the note again
			exec(NtCommand.CMD_VC_NAVIGATION, new CmContext());
			idle(100);
			tap(editor.findViewById(R.id.vc_player_playlist));
			rowMenu(editor, 0, "VOICE_RENAME_TITLE");
			VcRenameTitleDialog rename = dialog(editor, VcRenameTitleDialog.class);
			((EditText) rename.getDialog().findViewById(R.id.voice_title)).setText("Lecture");
			tap(clickable(rename.getDialog().findViewById(R.id.dlg_right_button)));
			waitFor("title sent", new Callable<Boolean>() {
				public Boolean call() { return !MediaUtil.busyOperationQueue(); }
			});
			// a second recording goes up too, and both leave the note
			record(m_sound);
			final String second = window.getMainSheet().getRecordingsController().getCurrentTicket();
			waitFor("second uploaded", new Callable<Boolean>() {
				public Boolean call() { return recordings.getUrl(second) != null; }
			});
			for (int i = 0; i < 2; i++) {
				rowMenu(editor, 0, "VOICE_DELETE_TRACK");
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				idle(100);
			}
			assertTrue(recordings.getAllTickets().isEmpty());

			exec(NtCommand.CMD_VC_PREFERENCES, new CmContext());
			idle(100);
			assertEquals("Uploaded Files", ((TextView) dialog(editor, VcPreferencesDialog.class).getDialog().findViewById(R.id.upload_files_label)).getText().toString());
			tap(dialog(editor, VcPreferencesDialog.class).getDialog().findViewById(R.id.upload_files));
			waitFor("list shown", new Callable<Boolean>() {
				public Boolean call() { return editor.getFragmentManager().findFragmentByTag("MediaUploadedListDialog") != null; }
			});
			ListView list = (ListView) dialog(editor, MediaUploadedListDialog.class).getDialog().findViewById(R.id.medialist_list);
			assertEquals(3, list.getAdapter().getCount());	// the header of her own cabinet, and the two recordings
			List<String> texts = new ArrayList<String>();
			collect(list.getAdapter().getView(1, null, list), texts);
			final int lecture = texts.contains("Lecture [" + window.getDocument().getDocumentTitle() + "]") ? 1 : 2;
			View row = list.getAdapter().getView(lecture, null, list);
			assertEquals("no tick box outside edit mode", View.GONE, row.findViewById(R.id.medialist_item_check).getVisibility());
			View frame = dialog(editor, MediaUploadedListDialog.class).getDialog().findViewById(R.id.control_dialog);
			// next moves the checked row from the first recording to the second, the last
			assertEquals(1, list.getCheckedItemPosition());
			tap(frame.findViewById(R.id.medialist_next));
			assertEquals(2, list.getCheckedItemPosition());
			assertFalse(frame.findViewById(R.id.medialist_next).isEnabled());
			// the list's player buttons (pause shown while playing) and the row's download button each show a picture
			for (ImageView button : new ImageView[] { frame.findViewById(R.id.medialist_prev), frame.findViewById(R.id.medialist_play), frame.findViewById(R.id.medialist_pause), frame.findViewById(R.id.medialist_next), row.findViewById(R.id.medialist_item_download) }) {
				button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				assertTrue(button.getResources().getResourceEntryName(button.getId()), button.getDrawable() != null && button.getDrawable().getIntrinsicWidth() > 0 && button.getMeasuredWidth() >= button.getDrawable().getIntrinsicWidth());
			}
			texts.clear();
			collect(row, texts);
			assertTrue(texts.toString(), texts.contains("Lecture [" + window.getDocument().getDocumentTitle() + "]"));
			tap(row.findViewById(R.id.medialist_item_download));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor("downloaded", new Callable<Boolean>() {
				public Boolean call() { return recordings.getAllTickets().contains(ticket); }
			});
			assertEquals("Lecture", recordings.getTitle(ticket));
			waitForPlayer(VcPlayer.VC_PLAYING_STATUS.PLAYING);	// downloaded into a note with no recording, it plays, to its end
			waitForPlayer(VcPlayer.VC_PLAYING_STATUS.STOPPED);
			assertEquals("the note holds it: no download button", View.GONE, list.getAdapter().getView(lecture, null, list).findViewById(R.id.medialist_item_download).getVisibility());
			assertTrue(Arrays.equals(m_sound, Files.readAllBytes(new File(VcUtil.getCacheDir(), MediaUtil.createCacheFileName(ticket, ".m4a")).toPath())));

			// both ticked in the list's edit mode and deleted, they leave the gallery
			MediaUploadedListDialog uploaded = dialog(editor, MediaUploadedListDialog.class);
			tap(clickable(uploaded.getDialog().findViewById(R.id.dlg_right_button)));
			assertFalse("Delete waits for a tick", uploaded.getDialog().findViewById(R.id.medialist_delete).isEnabled());
			((CompoundButton) list.getAdapter().getView(1, null, list).findViewById(R.id.medialist_item_check)).setChecked(true);
			((CompoundButton) list.getAdapter().getView(2, null, list).findViewById(R.id.medialist_item_check)).setChecked(true);
			tap(clickable(uploaded.getDialog().findViewById(R.id.medialist_delete)));
			Screens.waitForAlert(editor, editor.getString(R.string.Voice_Msg_DeleteFile_Message));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor("deleted", new Callable<Boolean>() {
				public Boolean call() { return list.getAdapter().getCount() == 1 && galleryFolder.list().length == 0; }
			});

			// the downloaded recording plays, and the note is closed meanwhile: the player stops
			waitFor("idle", new Callable<Boolean>() {
				public Boolean call() { return !CmTaskManager.getInstance().isBusy() && !MediaUtil.busyOperationQueue(); }
			});
			tap(editor.findViewById(R.id.vc_player_play));
			waitForPlayer(VcPlayer.VC_PLAYING_STATUS.PLAYING);
			exec(NtCommand.CMD_CLOSE_DOCUMENT, null);
			waitFor("note closed", new Callable<Boolean>() {
				public Boolean call() { return editor.isFinishing(); }
			});
			idle(300);
			assertEquals(VcPlayer.VC_PLAYING_STATUS.STOPPED, VcPlayer.getSharedInstance().getPlayingStatus());
		} finally {
			new CsDigitalCabinetUserManager().disconnectFromServer();
			NtUserDefaults.getInstance().removeValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER);
			NtUserDefaults.getInstance().removeValue(NtUserDefaultsConstants.Keys.DEV_EDITIT_SERVER);
			CsCloudService.renewConnection();
			gallery.stop();
			cloud.stop();
		}
	}
}
