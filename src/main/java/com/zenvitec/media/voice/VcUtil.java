/*
 * Static helpers for voice recordings in the note editor: they build recording indexes, start and
 * stop playback, remove recordings and indexes, and attach, find or detach voice tags on page
 * objects. Most actions put their arguments into a CmContext under fixed string keys and pass an
 * NtCommand to execCommand, which runs it through the editor window's command manager from a
 * runnable given to CmTaskManager. Playback requests carry the player bar as the "delegate" entry.
 * Voice tags link a page object to a recording through two properties, the ticket and the index
 * id. Tag lookups filter the document tag manager's voice system tags by these properties.
 */
package com.zenvitec.media.voice;

import android.media.MediaMetadataRetriever;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.ct.CtDocTagManager;
import com.zenvitec.ct.CtTagManager;
import com.zenvitec.ct.CtTagUtil;
import com.zenvitec.ct.CtTaggableObject;
import com.zenvitec.ct.CtTaggedObjectFilter;
import com.zenvitec.ct.CtUndoPerformer;
import com.zenvitec.ct.object.CtObjectReference;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.ct.property.CtProperty;
import com.zenvitec.ct.tag.CtSystemTagId;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.media.voice.audio.VcPlayer;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUnitController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class VcUtil {

	public static final double RECORDING_TIMEOUT_INTERVAL = 60.0;

	public static final String RECORDINGS_CACHE_DIR = "recordings";

	static final int FILENAME_MAX_LENGTH = 251;

	/**
	 * Error handler for media results that first tells the editor's player bar that playback has
	 * finished, passing error status NONE, and only then lets the base class handle the message.
	 */
	public static class VcResultCheck extends MediaUtil.MediaResultCheck {
		@Override
		protected void onError( String a_errMsg ) {
			NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
			editorViewController.getPlayerBar().playerDidFinishToPlay( VcPlayer.VC_PLAYER_ERROR_STATUS.NONE );
			super.onError( a_errMsg );
		}
	}

	/** タグプロパティ：indexのID */
	public static final String VOICE_TAG_PROPERTY_INDEX_ID = "indexId";
	/** タグプロパティ：録音ID */
	public static final String VOICE_TAG_PROPERTY_TICKET = "ticket";

	/**
	 * 音声タグ付け用のインデックスを生成します。<BR>
	 * このインデックスをaddVoiceTagに渡すことで音声タグを付与出来ます。
	 *
	 * @param a_title	: タイトル
	 * @param a_startTime : 開始時刻
	 * @param a_endTime : 終了時刻
	 * @param a_pageId	: 録音時点のページID
	 */
	@SuppressWarnings("boxing")
	public static HashMap<String, Object> createIndex(String a_title, double a_startTime, double a_endTime, String a_pageId) {
		// The keys carry a "$" prefix, and other code reads them back under the same names:
		// playFromVoiceTagInstances reads "$startTime" and adds it to the recording's start date,
		// so the start and end times are offsets within the recording. The doubles are boxed to
		// Double when stored, which is why the boxing warning is suppressed.
		final HashMap<String, Object> index = new HashMap<String, Object>();

		index.put("$title", a_title);	//$title	タイトル
		index.put("$startTime", a_startTime);		//$startTime	開始時刻
		index.put("$endTime", a_endTime);			//$endTime		終了時刻
		index.put("$pageId", a_pageId);				//$pageId		録音時点のページID
		// Each index gets a fresh id from MediaUtil.makeTicket; addVoiceTag and the tag lookups
		// later refer to the index by this id.
		index.put("$id", MediaUtil.makeTicket());	//$id			ID

		return index;
	}

	/**
	 * 古い録音ファイルキャッシュを削除します。<BR>
	 */
	public static void clearOldCacheFiles() {
		// 現在日付を取得し、90日前の日付を求める。
		final Calendar calendar = Calendar.getInstance();
		// This is the cut-off date, 90 days before now.
		calendar.add(Calendar.DATE, -90);
		// recordingsディレクトリ以下を走査する（ディレクトリの削除は現在行わない）
		final File[] list = getCacheDir().listFiles();
		for (final File dir : list) {
			if (dir.isDirectory()) {
			}
		}
	}

	/**
	 * 録音ファイルを保存するフォルダを返します。
	 *
	 * @return	フォルダを返します。
	 */
	public static File getCacheDir() {
		// Recordings are kept in the hidden directory ".recordings" under the private data
		// directory. It is created on first use, and the result of mkdirs is not checked.
		final File cacheDir = new File(CmUtils.getPrivateDataDirectory(), "."+RECORDINGS_CACHE_DIR);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	/**
	 * 指定された録音IDの、指定された日付からPCM録音データを再生します。 <BR>
	 * 録音が行われている場合は再生しません。
	 *
	 * @param a_ticket 録音チケット
	 * @param a_date 再生する録音データの日付
	 * @param a_pageId 再生時に開くページID、nilでカレントページ
	 */
	public static void playFromDate( String a_ticket, Date a_date, String a_pageId ) {
		final VcPlayerBar playerBar = NtEditorWindowController.getInstance().getPlayerBar();
		// コンテキストの作成
		final CmContext context = new CmContext() ;
		// The keys "ticket", "date", "pageId" and "delegate" are the names the play-from-date
		// command reads. "pageId" is left out when null, so the command falls back to the current
		// page.
		context.setExtData( "ticket", a_ticket );
		context.setExtData( "date", a_date );
		if (a_pageId != null) {
			context.setExtData( "pageId", a_pageId );
		}
		context.setExtData( "delegate", playerBar);
		execCommand( NtCommand.CMD_VC_PLAY_FROM_DATE, context );
	}

	/**
	 * 指定された録音IDの、指定された時刻から再生します。<BR>
	 * 録音が行われている場合は再生しません。
	 *
	 * @param a_ticket 録音チケット
	 * @param a_startTime 開始時刻
	 * @param a_endTime 終了時刻
	 */
	public static void playTicket( String a_ticket, double a_startTime, double a_endTime ) {
		final VcPlayerBar playerBar = NtEditorWindowController.getInstance().getPlayerBar();
		// コンテキストの作成
		final CmContext context = new CmContext() ;
		context.setExtData( "ticket", a_ticket );
		// The times are boxed explicitly into Double because the context stores objects.
		context.setExtData( "startTime", Double.valueOf( a_startTime ) );
		context.setExtData( "endTime", Double.valueOf( a_endTime ) );
		context.setExtData( "delegate", playerBar);
		execCommand( NtCommand.CMD_VC_PLAY_FROM_TIME_TO_TIME, context );
	}

	/**
	 * 録音タグから録音開始位置までの音声データを再生します。<BR>
	 * 録音が行われている場合は再生しません。
	 *
	 * @param a_tagInstance	音声タグ
	 * @return 正常に再生処理に成功した場合は<code>true</code>、それ以外は<code>false</code>
	 */
	public static boolean playFromVoiceTagInstance(CtTagInstance a_tagInstance) {
		boolean success = false;
		// Only the index id property is used. The ticket is not needed, because playLabel finds
		// the recording from the label alone.
		final String instanceId = a_tagInstance.getProperty(VOICE_TAG_PROPERTY_INDEX_ID).getStringValue();
		if(instanceId == null) {
			success = false;
		} else {
			// Playback starts through playLabel, so the result only says whether an index id was
			// present, not whether playback succeeded.
			playLabel(instanceId);
			success = true;
		}
		return success;
	}

	/**
	 * 指定されたIDのラベルを持つ録音データを再生します<BR>.
	 * 録音が行われている場合は再生しません。
	 * @param a_label ラベルのID
	 */
	public static void playLabel(String a_label) {
		final NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();

		// 再生バーを表示しておく
		editorWindowController.showPlayerBar(false);

		final VcPlayerBar playerBar = editorWindowController.getPlayerBar();
		playerBar.playLabel(a_label);
	}

	/**
	 * 指定されたVoiceTagInstanceListのうち、最小の$startTimeを持つ要素を再生します。<BR>
	 * 録音が行われている場合は再生しません。
	 *
	 * @param a_tagInstances	音声タグのリスト
	 * @return 正常に再生処理に成功した場合は<code>true</code>、それ以外は<code>false</code>
	 */
	public static boolean playFromVoiceTagInstances( List<CtTagInstance> a_tagInstances ) {

		final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
		final VcRecordingsManager recordingsManager = editorViewController.getMainSheet().getRecordingsManager();
		// The minimum search starts at Double.MAX_VALUE. An empty list leaves indexId null, and
		// the method then returns false.
		String indexId = null;
		double startTime = Double.MAX_VALUE;
		for ( final CtTagInstance instance : a_tagInstances ){
			String ticket = instance.getProperty( VOICE_TAG_PROPERTY_TICKET ).getStringValue();
			String targetIndexId = instance.getProperty( VOICE_TAG_PROPERTY_INDEX_ID ).getStringValue();
			Map<String, Object> index = recordingsManager.getIndex( ticket, targetIndexId );
			double recordingStartTime = TimeUtils.date2unixtime( recordingsManager.getStartDate( ticket ) );
			double indexStartTime = CmUtils.toDouble( index.get( "$startTime" ) );
			// The absolute start is the recording's start in unix seconds plus the index offset.
			// Example: recording A starts at 1000.0 with an offset of 30 (1030.0), and recording B
			// starts at 900.0 with an offset of 200 (1100.0), so A's index is chosen. Ties keep
			// the earlier element, because the comparison is strict.
			double targetStartTime = recordingStartTime + indexStartTime;
			if ( targetStartTime < startTime ) {
				indexId = targetIndexId; startTime = targetStartTime;
			}
		}// for

		if ( indexId != null ) {
			playLabel( indexId );
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 指定された録音IDの録音データを削除します。 <BR>
	 * 録音が行われている場合は削除しません。
	 *
	 * @param a_ticket 録音チケット
	 */
	public static void removeRecording(String a_ticket) {
		final VcPlayerBar playerBar = NtEditorWindowController.getInstance().getPlayerBar();
		// コンテキストの作成
		final CmContext context = new CmContext();
		// The remove command reads the ticket under "removeTicket", not "ticket".
		context.setExtData("removeTicket", a_ticket);
		context.setExtData("delegate", playerBar);
		execCommand(NtCommand.CMD_VC_REMOVE_RECORDING, context);
	}

	/**
	 * 指定された録音ID、インデクスIDのインデクスを削除します。<BR>
	 * 録音が行われている場合は削除しません。
	 *
	 * @param a_ticket  録音チケット
	 * @param a_indexId 録音インデックスID
	 */
	public static void removeIndex(String a_ticket, String a_indexId) {
		removeIndex(a_ticket, a_indexId, false);
	}

	/**
	 * 指定された録音ID、インデクスIDのインデクスを削除します。<BR>
	 * 録音が行われている場合は削除しません。
	 *
	 * @param a_ticket  録音チケット
	 * @param a_indexId 録音インデックスID
	 * @param a_fromPlayerBar 再生バーからの操作
	 */
	public static void removeIndex(String a_ticket, String a_indexId, boolean a_fromPlayerBar) {
		// With a null ticket or null index id the call returns quietly and no command is issued.
		if (a_ticket == null || a_indexId == null) {
			return;
		}
		// コンテキストの作成
		final CmContext context = new CmContext();
		context.setExtData("ticket", a_ticket);
		context.setExtData("indexId", a_indexId);
		// Removals started from the player bar go through a separate command; all other removals
		// use CMD_VC_REMOVE_INDEX.
		if ( a_fromPlayerBar) {
			execCommand(NtCommand.CMD_VC_REMOVE_INDEX_FROM_PLAYER_BAR, context);
		} else {
			execCommand(NtCommand.CMD_VC_REMOVE_INDEX, context);
		}
	}

	/**
	 * 音声タグ付加するのに適切な状態か調べます
	 * @return 適切ならtrue
	 */
	public static boolean canPerformAttachVoiceTag() {
		// The checks run from cheapest to most specific, and the first failing one returns false:
		// the editor window exists, the add-index-and-tag command is enabled, the recordings
		// manager has a ticket, and collaboration is not in PRIVATE mode.
		final NtEditorWindowController controller = NtEditorWindowController.getInstance();
		if (controller == null) {
			return false;
		}
		final NtCommandManager commandManager = controller.getCommandManager();
		if (!commandManager.isCommandSurelyEnabled(NtCommand.CMD_VC_ADD_INDEX_AND_TAG)) {
			return false;
		}
		final VcRecordingsManager recordingsManager = controller.getMainSheet().getRecordingsManager();
		if (!recordingsManager.hasTicket()) {
			return false;
		}
		final NsCollaboManager collabo = NsCollaboManager.getInstance();
		// A missing collaboration manager counts as not private, so tagging stays allowed.
		if (collabo != null && (collabo.collaboMode() == NsCollaboManager.CollaboMode.PRIVATE)) {
			return false;
		}
		return true;
	}

	/**
	 * 対象要素リストに、録音タグが既に存在しているかを調べます
	 * @param objectList 対象要素のオブジェクトリスト
	 * @param docTagManager タグを検索する対象のドキュメントタグマネージャー
	 * @param page voiceのtagをチェックするページ
	 * @return リスト内にvoiceタグが存在すればtrue
	 */
	public static boolean voiceTagExistsInObjects(List<CtTaggableObject> objectList, CtDocTagManager docTagManager, NtPageController page) {
		// Stops at the first object that carries a voice system tag in the given tag manager. An
		// empty list returns false.
		for (final CtTaggableObject taggableObject : objectList) {
			final CtTagInstance tagInstance = docTagManager.getSystemTagInstance(CtSystemTagId.CT_TAGID_VOICE, taggableObject);
			if (tagInstance != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * フォーカスユニットで選択中の要素に音声タグを張り付け
	 * @param index 追加するindex
	 * @param ticket index対象のチケット
	 * @param noteController ノートビュー
	 * @param isNewIndex trueの場合新しいindexとしてタグを付与
	 * @return 音タグが付けられたかを示すブーリアン
	 */
	@SuppressWarnings("boxing")
	public static boolean addVoiceTag(final Map<String, Object> index, final String ticket, NtNoteController noteController, boolean isNewIndex) {
		boolean result = true;
		final NtUnitController unitController = noteController.getFocusUnit();
		// The focus unit may refuse; this is the only case that returns false. Once the command
		// has been queued, the result stays true whatever the command does later.
		if (!unitController.canPerformAttachVoiceTag() ) {
			return false;
		}
		CtTaggableObject taggableObject = null;
		final CtTaggedObjectFilter filter = VcUtil.createTaggedObjectFilterForAttachVoiceTag();
		final List<CtTaggableObject> ojbectList = unitController.getSelectedTaggableObjects(filter);
		// An object is taken only when the filtered selection holds exactly one element; otherwise
		// taggableObject remains null.
		if (ojbectList != null && ojbectList.size() == 1) {
			taggableObject = ojbectList.get(0);
		}
		final CmContext context = new CmContext();
		// Unlike the seven-argument overload, this one sets no "page" or "selectCommand" entries.
		context.setExtData( "showMessage", true);
		context.setExtData( "index", index );
		context.setExtData( "ticket", ticket );
		context.setExtData( "taggableObjects", Arrays.asList(taggableObject) );
		if (isNewIndex) {
			execCommand(NtCommand.CMD_VC_ATTACH_VOICE_TAG_TO_NEW_INDEX, context);
		} else {
			execCommand(NtCommand.CMD_VC_ATTACH_VOICE_TAG, context);
		}
		return result;
	}

	/**
	 * インデックスを付与します。<BR>
	 *
	 * @param index 追加するindex
	 * @param a_ticket index対象のチケット
	 * @param a_obj	付与する要素
	 * @param a_page	付与ページ
	 * @param a_showMessage トーストを表示する場合は<code>true</code>
	 */
	public static void addVoiceTag( Map<String, Object> index, String a_ticket, CtTaggableObject a_obj, NtPageController a_page, boolean a_showMessage ) {
		// Runs the element-selection command by default (selectCommand true).
		addVoiceTag( index, a_ticket, a_obj, a_page, a_showMessage, true );
	}

	/**
	 * インデックスを付与します。<BR>
	 *
	 * @param index 追加するindex
	 * @param a_ticket index対象のチケット
	 * @param a_obj	付与する要素
	 * @param a_page	付与ページ
	 * @param a_showMessage トーストを表示する場合は<code>true</code>
	 * @param a_selectCommand 要素選択コマンドを実行する場合は<code>true</code>
	 */
	public static void addVoiceTag( Map<String, Object> index, String a_ticket, CtTaggableObject a_obj, NtPageController a_page, boolean a_showMessage, boolean a_selectCommand ) {
		// Wraps the single object in a one-element list and uses the existing index rather than
		// creating a new one (newIndex false).
		List<CtTaggableObject> objs = Arrays.asList( a_obj );
		addVoiceTag( index,  a_ticket,  objs,  a_page,  a_showMessage,  a_selectCommand,  false );
	}

	/**
	 * インデックスを付与します。<BR>
	 *
	 * @param index 追加するindex
	 * @param a_ticket index対象のチケット
	 * @param a_objs	付与する要素
	 * @param a_page	付与ページ
	 * @param a_showMessage トーストを表示する場合は<code>true</code>
	 * @param a_selectCommand 要素選択コマンドを実行する場合は<code>true</code>
	 * @param a_newIndex タグと同時にすべての要素についたindexを作成するならtrue
	 */
	public static void addVoiceTag( Map<String, Object> index, String a_ticket, List<CtTaggableObject> a_objs, NtPageController a_page, boolean a_showMessage, boolean a_selectCommand, boolean a_newIndex ) {
		// コンテキストの作成
		final CmContext context = new CmContext();
		final NtCommand command;
		// A new index is created along with the tags only when a_newIndex is true. Otherwise the
		// tags attach to the index that was passed in.
		if (a_newIndex) {
			command = NtCommand.CMD_VC_ATTACH_VOICE_TAG_TO_NEW_INDEX;
		} else {
			command = NtCommand.CMD_VC_ATTACH_VOICE_TAG;
		}
		context.setExtData("showMessage", a_showMessage);
		context.setExtData("selectCommand", a_selectCommand);
		context.setExtData("index", index);
		context.setExtData("ticket", a_ticket);
		context.setExtData("taggableObjects", a_objs);
		context.setExtData("page", a_page);
		execCommand(command, context);
	}

	/**
	 * <p>
	 * 録音インデクスの指定要素へのタグ付けを解除します
	 *
	 * @param a_tagInstance タグインスタンス
	 */
	public static void detachVoiceTag(CtTagInstance a_tagInstance) {
		final NtEditorWindowController editorViewController =
				NtEditorWindowController.getInstance();

		// コンテキストの作成
		final CmContext context = new CmContext();
		// Goes through the detach command with the player bar as delegate. The three-argument
		// overload instead removes the tag directly.
		context.setExtData("tagInstance", a_tagInstance);
		context.setExtData("delegate", editorViewController.getPlayerBar());
		execCommand(NtCommand.CMD_VC_DETACH_VOICE_TAG, context);
	}

	/**
	 * <p>
	 * 録音インデクスの指定要素へのタグ付けを解除します
	 *
	 * @param a_tagInstance タグインスタンス
	 * @param a_noteController ノートコントローラ
	 * @param a_editContext アンドゥ登録先、nullの場合はアンドゥを登録しない
	 */
	public static void detachVoiceTag(CtTagInstance a_tagInstance, NtNoteController a_noteController, EditContext a_editContext) {
		// オブジェクト参照を取得する
		final CtObjectReference objectreference = a_tagInstance.getObjectReference();
		// An undo model is built only when there is an edit context to receive it. Otherwise
		// undoModel stays null and is passed to removeTagInstance as null.
		IModel undoModel = null;
		if ( a_editContext != null ) {
			undoModel = CtUndoPerformer.createUndoModel(a_noteController.getModelManager());
		}
		// ページを取得する
		final String pageId = objectreference.getPageId();
		// The page that holds the tag is found from the page id in the tag's object reference,
		// converted to a page index and then to a page controller. The tag has to be removed
		// through that page's own doc tag manager.
		final int pageIndex = a_noteController.pageIndexFromPageId(pageId);
		final NtPageController pageController = a_noteController.getPage(pageIndex);

		// 録音タグの削除を行う
		final CtDocTagManager docTagManager = pageController.getDocTagManager();
		docTagManager.removeTagInstance(a_tagInstance, undoModel);

		if ( a_editContext != null ) {
			// The undo model is registered only after the removal, so it holds the completed
			// change.
			a_editContext.addUndo(undoModel, true);
		}
	}

	/**
	 * 指定の、録音のインデックスに付与されている録音タグを返します。<BR>
	 *
	 * @param a_ticket 録音チケット
	 * @param a_indexId 録音インデックスID
	 * @return 見つかった録音タグ、無い場合はnull
	 */
	public static CtTagInstance getVoiceTagInstance(String a_ticket, String a_indexId) {
		//タグマネージャから録音用のタグだけ抜き出す
		final NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
		// Takes voice tags from the editor's doc tag manager, leaving out tags on the audio
		// objects themselves, then keeps only those with the ticket.
		final List<CtTagInstance> list = getVoiceTagInstances(editorViewController.getDocTagManager());
		final List<CtTagInstance> tagInstances = getTagInstances(a_ticket, list);
		for(final CtTagInstance instance: tagInstances) {
			// equals is called on a_indexId, so it must not be null. The first match in list order
			// is returned.
			if((a_indexId).equals( instance.getProperty(VOICE_TAG_PROPERTY_INDEX_ID).getStringValue() )) {
				return instance;
			}
		}
		return null;
	}

	/**
	 * 音声タグインスタンスを生成します。
	 * @param a_ticket 録音チケット
	 * @param a_indexId 録音インデックスID
	 * @return 生成した音声タグインスタンス
	 */
	public static CtTagInstance createVoiceTagInstance(String a_ticket, String a_indexId) {
		final CtTagInstance.CtTagInstanceBuilder tagInstanceBuilder = new CtTagInstance.CtTagInstanceBuilder();
		// The tag is given the voice system tag id and the two properties that the lookup methods
		// match on: the ticket and the index id.
		tagInstanceBuilder.systemTagId(CtSystemTagId.CT_TAGID_VOICE);
		tagInstanceBuilder.property(new CtProperty(VOICE_TAG_PROPERTY_TICKET, a_ticket));
		tagInstanceBuilder.property(new CtProperty(VOICE_TAG_PROPERTY_INDEX_ID, a_indexId));
		return tagInstanceBuilder.getTagInstance();
	}

	/**
	 * 録音タグのリストのうち、指定のチケットが付与されたものだけ返します。
	 * @param a_ticket 録音チケット
	 * @param a_tagInstances 録音タグのリスト
	 * @return 指定のチケットが付与された録音タグのリスト
	 */
	public static List<CtTagInstance> getTagInstances(String a_ticket, List<CtTagInstance> a_tagInstances) {
		// The matches keep their input order. The ticket property is read under the literal
		// "ticket", which is the same value as VOICE_TAG_PROPERTY_TICKET. a_ticket must not be
		// null.
		final List<CtTagInstance> findTagInstances = new ArrayList<CtTagInstance>(a_tagInstances.size());
		for (final CtTagInstance instance: a_tagInstances){
			final String ticket = instance.getProperty("ticket").getStringValue();
			if (a_ticket.equals(ticket)) {
				findTagInstances.add(instance);
			}
		}
		return findTagInstances;
	}

	/**
	 * タグマネージャから録音用のタグだけ抜き出します。
	 * ただし音声ファイル自体につけられたタグは除きます。
	 * @param a_tagManager タグマネージャ
	 * @return 録音用のタグのリスト
	 */
	public static List<CtTagInstance> getVoiceTagInstances(CtTagManager a_tagManager) {
		final List<CtTagInstance> result = new ArrayList<CtTagInstance>();
		// The cast requires a_tagManager to be a CtDocTagManager. A null list from the manager
		// gives an empty result.
		final List<CtTagInstance> list = ((CtDocTagManager) a_tagManager).getSystemTagInstances(CtSystemTagId.CT_TAGID_VOICE);
		if(list != null) {
			for(final CtTagInstance instance: list) {
				final CtObjectReference objectReference = instance.getObjectReference();
				// Tags whose referenced object is of the voice type are tags on the audio itself,
				// so they are skipped.
				if(objectReference.getObjectType() == CtObjectType.CT_OBJTYPE_VOICE) {
					continue;
				}
				result.add(instance);
			}
		}
		return result;
	}

	/** 音声再生用として使用されるタグが割り当てられたtaggedObjectのタイプを判断する */
	public static CtTaggedObjectFilter createTaggedObjectFilterForPlayVoiceTag(final CtDocTagManager a_tagManager) {
		final CtTaggedObjectFilter filter = new CtTaggedObjectFilter() {
			@Override
			public boolean select(CtObject a_objectType, String a_unitId, String a_objectId) {
				boolean result = false;
				// The object kind is mapped to a CtObjectType so it can be matched against the tag
				// manager's queries.
				final CtObjectType objType = CtTagUtil.getObjectType(a_objectType);
				switch(objType) {
				case CT_OBJTYPE_UNIT:
					// For a unit it is enough that any voice tag exists somewhere in that unit.
					// For every other type, the specific object id within the unit must carry one.
					result = a_tagManager.hasSystemTagInstanceInUnit( CtSystemTagId.CT_TAGID_VOICE, a_unitId);
					break;

				default :
					result = a_tagManager.hasSystemTagInstance(CtSystemTagId.CT_TAGID_VOICE, objType, a_objectId, a_unitId);
					break;
				}
				return result;
			}
		};
		return filter;
	}

	/** 音声タグ付与に参照される、タグを付与される要素のフィルタを返す。 */
	public static CtTaggedObjectFilter createTaggedObjectFilterForAttachVoiceTag() {
		final CtTaggedObjectFilter filter = new CtTaggedObjectFilter() {
			@Override
			public boolean select(CtObject a_objectType, String a_unitId, String a_objectId) {
				boolean result = false;
				switch(a_objectType){
				// Only these five plain kinds of object can receive a voice tag.
				case CT_OBJECT_UNIT:
				case CT_OBJECT_PARAGRAPH:
				case CT_OBJECT_STROKE:
				case CT_OBJECT_SHAPE:
				case CT_OBJECT_ELEM:
					result = true;
					break;
				// Groups, group members and any kind not listed are rejected.
				case CT_OBJECT_MAXIMUM_GROUP:
				case CT_OBJECT_GROUP:
				case CT_OBJECT_GROUP_MEMBER_UNIT:
				case CT_OBJECT_GROUP_MEMBER_STROKE:
				case CT_OBJECT_GROUP_MEMBER_SHAPE:
				case CT_OBJECT_GROUP_MEMBER_ELEM:
				default:
					result = false;
					break;
				}
				return result;
			}
		};
		return filter;
	}

    /**
     * 数値をカンマ付きの文字列に変換します.
     *
     * @param a_number 変換する数値
     * @return カンマ付きの文字列.
     */
    public static String stringFromIntegerAddedComma( long a_number ) {
        // Grouping follows the default locale's number format. For example, 1234567 gives
        // "1,234,567" in an English locale.
        final NumberFormat nf = NumberFormat.getNumberInstance( );
        return nf.format( a_number );
    }

	static void execCommand(final NtCommand command, final CmContext context) {
		final CmTaskManager taskManager = CmTaskManager.getInstance();
		// The command is looked up and executed inside the runnable, and exceptions are only
		// logged. The calling method therefore gets no result or error from the command, and if
		// the command manager is null the request is dropped.
		taskManager.ensureRunOnBackground(new Runnable() {
			@Override
			public void run() {
				try {
					final NtEditorWindowController window = NtEditorWindowController.getInstance();
					final NtCommandManager cm = window.getCommandManager();
					if (cm != null) {
						cm.execCommand(command, context);
					}
				} catch (Exception e) {
					CmLog.error(e);
				}
			}
		}, null, null);
	}

	/**
	 * 音声ファイルの録音時間を返します。
	 * @param a_audioFile 音声ファイル
	 */
	public static double getDuration(File a_audioFile){
		final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		double val = 0;
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(a_audioFile);
			// The retriever reads the file through its descriptor, and the stream is closed in the
			// finally block.
			mmr.setDataSource(inputStream.getFD());
			// The metadata duration is in milliseconds, so "61500" becomes 61.5 seconds. Any
			// failure is logged and leaves the result at 0.
			val = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0;
		} catch (Exception e) {
			CmLog.error(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					CmLog.error(e);
				}
			}
		}
		return val;
	}

	/**
	 * 指定の音声ファイルの録音時間を表す文字列を返します。
	 *
	 * @param a_recording 録音ファイルキャッシュを含むマップオブジェクト
	 * @return 録音時間を表す文字列
	 */
	public static String getDurationString(Map<String, Object> a_recording) {
		// "$duration" must be present and numeric, in seconds.
		final Number n = (Number) a_recording.get("$duration");
		final double durationSec = n.doubleValue();
		final long durationHour = (long) (durationSec / 3600.0);
		final double durationLeft1 = durationSec - durationHour*3600;
		final long durationMin = (long) (durationLeft1 / 60.0);
		// The hours and minutes are truncated, and only the remaining seconds are rounded.
		// Example: 3725.4 gives 1 hour, 125.4 left, 2 minutes and round(5.4) = 5, so the result is
		// " 1:02:05".
		final long durationLeft2 = Math.round(durationLeft1 - durationMin*60);
		String durationString;
		// The hours field appears only when it is non-zero, so 125.4 seconds gives " 2:05". Both
		// formats start with a space.
		if(durationHour > 0) {
			durationString = " %d:%02d:%02d";
			durationString = String.format(durationString, durationHour, durationMin, durationLeft2);
		} else {
			durationString = " %d:%02d";
			durationString = String.format(durationString, durationMin, durationLeft2);
		}
		return durationString;
	}
}
