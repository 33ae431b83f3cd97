/*
 * Keeps a persisted list of recently used documents, each identified by a document id plus an
 * optional drive id and source id, and notifies registered listeners as entries are opened,
 * appended, deleted, moved or changed. getInstance creates one shared object and loads the list
 * from NtUserDefaults, dropping entries whose documents are trashed or can no longer be found
 * locally or on their drive. Mutators either go through addOneDocument or edit mMruList directly.
 * They set mDirty, fire events, and then call save, which writes the whole list back as maps only
 * while mDirty is set. New entries go to the front, and the last entry is dropped when the cap is
 * reached.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.beans.SdDocumentMetaDataBean;
import com.zenvitec.ui.UiEventListeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MRUリストクラス
 */
public class NtMRUDocList
{
	// ** [static fields]
	private static NtMRUDocList sInstance = null;
	/**
	 * An add through addOneDocument first removes the last entry when 21 or more are present, so
	 * an add never grows a list that is already at the cap.
	 */
	public final static int MAX_COUNT = 21;

	/** DriveIdとDocIDを使って識別する形式 */
	public interface ItemBase {
		String driveId();	// LOCALのモノはnull
		String docId();
		boolean isReadOnly();
	}

	/**
	 * Small snapshot of an entry's identity and read-only flag, as returned by
	 * getLastSelectedItem.
	 */
	public static class MinItem implements ItemBase {
		String mDriveId;
		String mDocId;
		boolean mReadOnly;
		@Override public String docId() { return mDocId; }
		@Override public String driveId() { return mDriveId; }
		@Override public boolean isReadOnly() { return mReadOnly; }
		public MinItem(String driveid, String docid, boolean ro) {
			// An empty drive id is stored as null, so "" and null both mean a local document.
			mDriveId = (driveid == null || driveid.isEmpty()) ? null : driveid;
			mDocId = docid;
			mReadOnly = ro;
		}
		/**
		 * An entry last opened from a shared drive is identified by its drive id and source id;
		 * otherwise it is identified by its local document id with a null drive id.
		 */
		public MinItem(Item src) {
			if (src.isLastOpenFromShareDrive()) {
				mDriveId = src.driveId();
				mDocId = src.srcDocId();
			} else {
				mDriveId = null;
				mDocId = src.docId();
			}
			mReadOnly = src.isReadOnly();
		}
	}

	public static class Item implements ItemBase {
		/**
		 * Short keys of the persisted map; fromDictionary needs all of them except the drive key,
		 * so renaming any of them makes stored entries unreadable and load will drop them.
		 */
		private final static String KEY_DRIVEID = "drv";
		private final static String KEY_DOCID = "doc";
		private final static String KEY_SRCDOCID = "sdc";
		private final static String KEY_READONLY = "ro";
		private final static String KEY_FROMSDRIVE = "fsd";
		private String mDriveId;
		private String mDocId;
		private String mSrcDocId;
		private boolean mReadOnly;
		/** true＝共有ノートファイルはSharedDriveからダウンロードされたファイルで編集している（このときdriveidとsrcdocidの値を持っていること）。false＝共有ノートファイルはローカル領域内のファイルを直接編集している */
		private boolean mShareNoteOpenFromSharedDrive;
		@Override
		public String docId() {
			return mDocId;
		}

		private void setDocId(String docId) {
			mDocId = docId;
		}

		@Override
		public String driveId() {
			return mDriveId;
		}

		public String srcDocId() {
			return mSrcDocId;
		}

		private void setDriveId(String driveId) {
			mDriveId = driveId;
			if (mDriveId != null  &&  mDriveId.isEmpty()) {
				mDriveId = null;
			}
		}

		@Override
		public boolean isReadOnly() {
			return mReadOnly;
		}

		public void setReadOnly(boolean readOnly) {
			mReadOnly = readOnly;
		}

		/** 共有ノートファイルを開いたときの状態を取得します。
		 * @return false＝ローカル領域内のファイルを直接編集している。   true＝SharedDriveからダウンロードされたファイルで編集している
		 */
		public boolean isShareNoteOpenFromSharedDrive() {
			return mShareNoteOpenFromSharedDrive;
		}

		public void setShareNoteOpenFromSharedDrive(boolean isShareNoteOpenFromSharedDrive) {
			mShareNoteOpenFromSharedDrive = isShareNoteOpenFromSharedDrive;
		}

		public boolean isLastOpenFromShareDrive() {
			// The result is false when there is no drive id. It is true when there is a drive id
			// but no distinct local id, for example drive "d", doc "a", src "a". Otherwise it
			// follows the stored flag.
			return mDriveId == null ? false : !has2WayId() ? true : mShareNoteOpenFromSharedDrive;
		}

		public Map<String, Object> toDictionary() {
            // All five values are stored as they are, nulls included, and fromDictionary reads
            // them back.
            HashMap<String, Object> dic = new HashMap<String, Object>(5);
            dic.put(KEY_DRIVEID, mDriveId);
            dic.put(KEY_DOCID, mDocId);
            dic.put(KEY_SRCDOCID, mSrcDocId);
            dic.put(KEY_READONLY, mReadOnly);
            dic.put(KEY_FROMSDRIVE, mShareNoteOpenFromSharedDrive);
            return dic;
		}

		/**
		 * The result is null unless the doc, sdc, ro and fsd values are all present; load skips
		 * such entries. A missing drive value yields a null drive id.
		 */
		static Item fromDictionary(Map src) {
			Item item = null;
			String driveid;
			Object o;
			o = src.get(KEY_DRIVEID);
			driveid = (o == null) ? null : CmUtils.toString(o);
			o = src.get(KEY_DOCID);
			if (o != null) {
				final String docid = CmUtils.toString(o);
	 			o = src.get(KEY_SRCDOCID);
	 			if (o != null) {
					final String srcdocid = CmUtils.toString(o);
		 			o = src.get(KEY_READONLY);
		 			if (o != null) {
						final boolean ro = CmUtils.toBool(o);
			 			o = src.get(KEY_FROMSDRIVE);
			 			if (o != null) {
							final boolean fromSDrive = CmUtils.toBool(o);
				            item = new Item(driveid, docid, srcdocid, ro, fromSDrive);
			 			}
		 			}
	 			}
	 		}
            return item;
		}

		/** 
		 * doc/srcdoc/driveは変わらないとして読み取り専用の変更をおこないます。
		 * @return 変更があった場合はtrue
		 */
		boolean _changeRO(boolean newRO) {
			boolean changed = false;
			if (mReadOnly != newRO) {
				mReadOnly = newRO;
				changed = true;
			}
			return changed;
		}

		/** ドキュメントIDの変更を行います。
		 * ＊＊driveidやsrcdocidは変更することはありません＊＊
		 * @return 変更があったらtrue
		 */
		boolean _changeDocId(String docid) {
			boolean changed = false;
			if (!mDocId.equals(docid)) {
				mDocId = docid;
				changed = true;
			}
			return changed;
		}

		/** srcdocidとdriveidの変更を行います。
		 * @return 変更があったらtrue
		 */
		boolean _changeSrcDocId(String driveid, String srcdocid) {
			boolean changed = false;
			boolean rc;
			// mSrcDocId must be non-null here, since it is compared with equals.
			rc = !mSrcDocId.equals(srcdocid);
			if (rc) {
				mSrcDocId = srcdocid;
				changed = true;
			}
			// Null and "" are treated as equal, so passing null over a stored "" reports no change
			// and keeps "".
			rc = !isEqualsDriveId(mDriveId, driveid);
			if (rc) {
				mDriveId = driveid;
				changed = true;
			}
			return changed;
		}

		boolean _changeOpenFromState(boolean fromSDrive) {
			boolean changed = false;
			if (mShareNoteOpenFromSharedDrive != fromSDrive) {
				mShareNoteOpenFromSharedDrive = fromSDrive;
				changed = true;
			}
			return changed;
		}

		public boolean has2WayId() {
			// True only when a drive id is set and the local document id differs from the source
			// id; equal ids, for example doc "x" and src "x", count as a single id.
			return (mDriveId != null  &&  mDocId != null  &&  mSrcDocId != null  &&  !mDocId.equals(mSrcDocId));
		}
		
		/**
		 * Values are stored without normalisation, unlike MinItem, so an empty drive id stays
		 * empty.
		 */
		public Item(String driveid, String docid, String srcdocid, boolean ro, boolean fromSDrive) {
			mDriveId = driveid;
			mDocId = docid;
			mSrcDocId = srcdocid;
			mReadOnly = ro;
			mShareNoteOpenFromSharedDrive = fromSDrive;
		}

		private boolean isEqualsDriveId(String d1, String d2)
		{
			d1 = (d1 == null) ? "" : d1;
			d2 = (d2 == null) ? "" : d2;
			return d1.equals(d2);
		}

		/**
		 * Overwrites each field that differs and reports whether any did; mDocId and mSrcDocId
		 * must be non-null for the equals checks.
		 */
		boolean _replace(String driveid, String docid, String srcdocid, boolean ro, boolean fromSDrive) {
			boolean r = false;
			if (!isEqualsDriveId(driveid, mDriveId)) {
				mDriveId = driveid;
				r = true;
			}
			if (!mDocId.equals(docid)) {
				mDocId = docid;
				r = true;
			}
			if (!mSrcDocId.equals(srcdocid)) {
				mSrcDocId = srcdocid;
				r = true;
			}
			if (mReadOnly != ro) {
				mReadOnly = ro;
				r = true;
			}
			if (mShareNoteOpenFromSharedDrive != fromSDrive) {
				mShareNoteOpenFromSharedDrive = fromSDrive;
				r = true;
			}
			return r;
		}

		public boolean hasLocalId()
		{
			// With drive "d", doc "x" and src "x", has2WayId is false and the drive id is set, so
			// the entry is a drive document and hasSDriveId is true.
			return has2WayId()  ||  mDriveId == null;
		}

		public boolean hasSDriveId()
		{
			return !hasLocalId();
		}
	}

	/**
	 * Mutable result holder filled by getDocInfo; clear resets it to empty strings and false.
	 */
	public static class DocInfo {
		public String		DocId;
		public String		DocTitle;
		public boolean	IsKindOfShare;
		public boolean	IsKindOfTemplate;
		public DocInfo() {
			clear();
		}
		public DocInfo(String docid, String title, boolean share, boolean template) {
			DocId = docid;
			DocTitle = title;
			IsKindOfShare = share;
			IsKindOfTemplate = template;
		}
		public void clear() {
			DocId = "";
			DocTitle = "";
			IsKindOfShare = false;
			IsKindOfTemplate = false;
		}
	}

    // ** [fields]
	private List<Item> 	mMruList;
	/**
	 * Points at an entry inside mMruList and is compared by reference, because Item does not
	 * override equals.
	 */
	private Item			mCurrentSelection;
	/**
	 * Gates save; mutations set it, and only load resets it.
	 */
	private boolean 		mDirty;
	/**
	 * Tab counts start at 1. They are only stored and returned here and are not persisted.
	 */
	private int 			mTabCount;
	private int 			mMaxTabCount;
	private UiEventListeners<IMruEventHandler>	mEventListeners;

    // ** [constructors]
	private NtMRUDocList() {
		mDirty = false;
		mMruList = null;
		mCurrentSelection = null;
		mTabCount = 1;
		mMaxTabCount = 1;
		mEventListeners = new UiEventListeners<IMruEventHandler>();
	}

    // ** [properties]
	public static NtMRUDocList getInstance() {
		if (sInstance == null) {
			sInstance = new NtMRUDocList();
			sInstance.load();
		}
		return sInstance;
	}
	
	public int count() {
		// Returns 0 while the list has not been created.
		return (mMruList != null) ? mMruList.size() : 0;
	}

	public int tabCount() {
		return mTabCount;
	}

	public void setTabCount(int val) {
		mTabCount = val;
	}

	public int maxTabCount() {
		return mMaxTabCount;
	}

	public void setMaxTabCount(int val) {
		mMaxTabCount = val;
	}

	public ItemBase getLastSelectedItem() {
		// Returns a new MinItem each call, so later changes to the entry are not reflected in the
		// result.
		return (mCurrentSelection == null) ? null : new MinItem(mCurrentSelection);
	}
	
	public Item getCurrentSelection() {
		return mCurrentSelection;
	}

	public int getCurrentSelectionIndex() {
		// indexOf matches by identity; the result is -1 when nothing is selected.
		return (mCurrentSelection != null) ? mMruList.indexOf(mCurrentSelection) : -1;
	}

	public interface IMruEventHandler {
		public void onMruItemOpened(NtMRUDocList mru, Item item);
		public void onMruItemAppended(NtMRUDocList mru, Item item);
		public void onMruItemDeleted(NtMRUDocList mru, String removedDocId/*個別指定で削除されたとわかる場合はそのdocIdが、まとめて削除された場合はnullが渡されます*/);
		public void onMruItemMoved(NtMRUDocList mru, Item item, int fromIndex, int toIndex);
		/**
		 * replaced is true when called from replaceUsedDoc and false for read-only flag changes.
		 */
		public void onMruItemStatusChanged(NtMRUDocList mru, Item item, boolean replaced);
		public void onMruMultiItemEvent(NtMRUDocList mru, boolean beginEvent);	// 複数のMRUイベントが連続的に発行される時に呼び出される
	}

	public void addEventListener(IMruEventHandler listener) {
		mEventListeners.add(listener);
	}

	public void removeEventListener(IMruEventHandler listener) {
		mEventListeners.remove(listener);
	}

	private void fireMruItemOpenEvent(NtMRUDocList mru, Item item) {
        // Handlers are called one by one on the caller's thread before the mutator continues.
        List<IMruEventHandler> list = mEventListeners.beginInvoke();
        int ci = list.size();
        for (int i = 0; i < ci; i++) {
        	IMruEventHandler proc = list.get(i);
        	proc.onMruItemOpened(mru, item);
        }
	}

	private void fireMruItemAppendEvent(NtMRUDocList mru, Item item) {
        List<IMruEventHandler> list = mEventListeners.beginInvoke();
        int ci = list.size();
        for (int i = 0; i < ci; i++) {
        	IMruEventHandler proc = list.get(i);
        	proc.onMruItemAppended(mru, item);
        }
	}

	private void fireMruItemDeleteEvent(NtMRUDocList mru, String removedDocId/*個別指定で削除されたとわかる場合はそのdocIdが、まとめて削除された場合はnullが渡されます*/) {
        List<IMruEventHandler> list = mEventListeners.beginInvoke();
        int ci = list.size();
        for (int i = 0; i < ci; i++) {
        	IMruEventHandler proc = list.get(i);
        	proc.onMruItemDeleted(mru, removedDocId);
        }
	}

	private void fireMruItemMoveEvent(NtMRUDocList mru, Item item, int fromIndex, int toIndex) {
        List<IMruEventHandler> list = mEventListeners.beginInvoke();
        int ci = list.size();
        for (int i = 0; i < ci; i++) {
        	IMruEventHandler proc = list.get(i);
        	proc.onMruItemMoved(mru, item, fromIndex, toIndex);
        }
	}

	private void fireMruItemStatusChangeEvent(NtMRUDocList mru, Item item, boolean replaced) {
        List<IMruEventHandler> list = mEventListeners.beginInvoke();
        int ci = list.size();
        for (int i = 0; i < ci; i++) {
        	IMruEventHandler proc = list.get(i);
        	proc.onMruItemStatusChanged(mru, item, replaced);
        }
	}

	/**
	 * addUsedDocs brackets its per-item events with true and then false, the second from a finally
	 * block, so listeners can batch the events in between.
	 */
	private void fireMruMultiItemEvent(NtMRUDocList mru, boolean beginMultiItemEvent) {
        List<IMruEventHandler> list = mEventListeners.beginInvoke();
        int ci = list.size();
        for (int i = 0; i < ci; i++) {
        	IMruEventHandler proc = list.get(i);
        	proc.onMruMultiItemEvent(mru, beginMultiItemEvent);
        }
	}

	public Item getMruAt(int index) {
        // Throws IndexOutOfBoundsException outside 0..count()-1.
        return mMruList.get(index);
	}

	public int findMruIndex(String docid) {
		// Returns the first entry whose docId equals the argument; every stored docId must be
		// non-null.
		int ci = mMruList.size();
		for (int i = 0; i < ci; i++) {
			Item item = mMruList.get(i);
			if (item.docId().equals(docid)) {
				return i;
			}
		}
		return -1;
	}
	
	public int findMruIndexBySrcid(String docid) {
		int ci = mMruList.size();
		for (int i = 0; i < ci; i++) {
			Item item = mMruList.get(i);
			// Only entries with both a drive id and a source id can match.
			if (item.driveId() != null  &&  item.srcDocId() != null  &&  item.srcDocId().equals(docid)) {
				return i;
			}
		}
		return -1;
	}
	
	public void setCurentSelection(Item item) {
		// Only an entry already in the list can be selected; selecting the current one again fires
		// nothing.
		if (mMruList.contains(item) && mCurrentSelection != item) {
			mCurrentSelection = item;
			if (mEventListeners.hasListener()) {
				fireMruItemOpenEvent(this, item);
			}
		}
	}

	public void setCurentSelection(String docid) {
		int index = findMruIndex(docid);
		// An unknown docid is ignored.
		if (index >= 0) {
			setCurentSelection(getMruAt(index));
		}
	}

	public void resetCurrentSelection() {
		// Fires no event and does not touch the list.
		mCurrentSelection = null;
	}

	// ** [public methods]
	public void addUsedDoc(String driveid, String docid, String srcdocid, boolean isReadOnly, FeedFrom fromSDrive) {
		// Pruning runs first, so delete events for vanished documents come before any append
		// event. The added or updated entry then becomes the selection, and save runs.
		cleanupDocList();
		Item item = addOneDocument(driveid, docid, srcdocid, isReadOnly, fromSDrive);
		if (mCurrentSelection != item) {
			mCurrentSelection = item;
			if (mEventListeners.hasListener()) {
				fireMruItemOpenEvent(this, item);
			}
		}
		save();
	}

	public void addUsedDocs(List<NtMRUDocList.ItemBase> docItemList) {
		// An empty input fires no events and does not save.
		if (docItemList.size() == 0) {
			// nop
		} else {
			if (mEventListeners.hasListener()) {
				fireMruMultiItemEvent(this, true);
			}
			try {
				cleanupDocList();
				for (NtMRUDocList.ItemBase bi : docItemList) {
					// Because LOCAL is passed and the source id equals the doc id, existing
					// entries keep their ids, and their read-only and open-from flags are
					// overwritten. Each new entry goes to the front, so the last input item ends
					// up first. The selection is left unchanged.
					addOneDocument(bi.driveId(), bi.docId(), bi.docId()/*srcはdocidと同じにしておく*/, bi.isReadOnly(), FeedFrom.LOCAL);
				}
			} finally {
				if (mEventListeners.hasListener()) {
					fireMruMultiItemEvent(this, false);
				}
			}
			save();
		}
	}

	public void removeUsedDoc(String docid) {
		int i = findMruIndex(docid);
		// The selection is not cleared here, and save runs even when docid was not found.
		if (i >= 0) {
			mMruList.remove(i);
			mDirty = true;
			if (mEventListeners.hasListener()) {
				fireMruItemDeleteEvent(this, docid);
			}
		}
		save();
	}
	
	/**
	 * orgDocIdで指定されたアイテムの内容を新しい値に置き換えます。
	 * ＊＊＊変更があった場合はonMruItemStatusChangedがreplaced=trueで呼び出されます＊＊＊
	 * @param orgDocId	←このDocIdの項目Itemを対象とする
	 * @param driveid		Itemのdriveidに設定する値
	 * @param docid			Itemのdocidに設定する値
	 * @param srcdocid	Itemのsrcdocidに設定する値
	 * @param isReadOnly	this*.isReadOnlyにはこの値を設定します
	 * @param fromSDrive this*.ShareNoteOpenFromSharedDriveにはこの値を設定します（KEEP_CURRENTのときは現在の値を維持）
	 */
	public void replaceUsedDoc(String orgDocId, String driveid, String docid, String srcdocid, boolean isReadOnly, FeedFrom fromSDrive) {
		int i = findMruIndex(orgDocId);
		if (i >= 0) {
			Item target = mMruList.get(i);
			// This runs before _replace, so the doc id change is not seen there; its result is
			// combined into changed below.
			boolean docChanged = target._changeDocId(docid);
			boolean sdrive = target.isShareNoteOpenFromSharedDrive();
			// KEEP_CURRENT keeps the stored flag; SDRIVE gives true and LOCAL gives false.
			if (fromSDrive != FeedFrom.KEEP_CURRENT) {
				sdrive = (fromSDrive == FeedFrom.SDRIVE);
			}
			boolean changed = target._replace(driveid, docid, srcdocid, isReadOnly, sdrive) || docChanged;
			if (changed) {
				if (mEventListeners.hasListener()) {
					fireMruItemStatusChangeEvent(this, target, true);
				}
				mDirty = true;
			}
			// Runs whenever orgDocId was found, whether or not anything changed.
			save();
		}
	}

	/** 指定のIndexを移動します */
	public void moveMru(int from, int to) {
		// Equal indices do nothing and do not save. The entry is removed first, so to indexes the
		// shortened list: [A,B,C,D] with from 0 and to 2 becomes [B,C,A,D].
		if (from != to) {
			if (from < 0  ||  from >= mMruList.size()  ||  to < 0  ||  to >= mMruList.size()) {
				throw new IndexOutOfBoundsException("NtMRUDocList.moveMru() error. from=" + Integer.toString(from) + " to=" + Integer.toString(to) + " size=" + Integer.toString(mMruList.size()));
			}
			Item item = mMruList.get(from);
			mMruList.remove(from);
			mMruList.add(to, item);
			
			if (mEventListeners.hasListener()) {
				fireMruItemMoveEvent(this, item, from, to);
			}
			mDirty = true;
			save();
		}
	}

	/**
	 * On a change it marks the list dirty and saves; save() is also called on the
	 * no-change path.
	 */
	public boolean setReadOnly(Item item, boolean ro) {
		boolean changed = false;
		if (item.isReadOnly() != ro) {
			item._changeRO(ro);
			changed = true;
			if (mEventListeners.hasListener()) {
				fireMruItemStatusChangeEvent(this, item, false);
			}
			mDirty = true;
			save();
		} else {
			save();
		}
		return changed;
	}
	
	public String getDocTitle(Item docItem) {
		String title = null;
		DmDocumentMetaData docInfo;
		// Local entries give null when the document is trashed or unknown. Drive entries look up
		// the docId through the manager for their drive id.
		if (docItem.hasLocalId()) {
			DmDocumentManager docMan = DmDocumentManager.getInstance();
			String docID = docItem.docId();
			if (!docMan.isInTrashDocument(docID)) {
				docInfo = docMan.getDocumentInfo(docID);
				if (docInfo != null) {
					title = docInfo.getTitle();
				}
			}
		} else {
			SdDriveDocumentManager docMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(docItem.driveId());
			SdDocumentMetaDataBean ddmb = docMan.getDocumentInfo(docItem.docId());
			if (ddmb != null) {
				title = ddmb.getTitle();
			}
		}
		return title;
	}

	/**
	 * 指定されたドキュメントの情報を取得する
	 * @param docItem 対象ドキュメントのアイテム
	 * @param docInfo 結果を受け取る変数。フィールドにそれぞれの情報が設定されます。
	 * @return ドキュメントが存在していてdocInfoにデータが設定された場合はtrue。falseのときはdocInfoの値は破棄してよいものです
	 */
	public boolean getDocInfo(Item docItem, DocInfo docInfo) {
		boolean ret = false;
		// The holder is cleared first, so on a false result it holds empty strings and false.
		docInfo.clear();
		if (docItem.hasLocalId()) {
			// localの取得
			DmDocumentManager  docMan  = DmDocumentManager.getInstance();
			final String docID = docItem.docId();
			if (!docMan.isInTrashDocument(docID)) {
				DmDocumentMetaData ddmb = docMan.getDocumentInfo(docID);
				if (ddmb != null) {
					docInfo.DocId = docID;
					docInfo.DocTitle = ddmb.getTitle();
					// A document counts as shared only when its mime type equals this exact
					// string; on the drive branch the contents mime type is checked instead.
					docInfo.IsKindOfShare = ddmb.getMimeType().equals("application/vnd.zenvitec.model.atshare");
					docInfo.IsKindOfTemplate = ddmb.getTemplateFlg();
					ret = true;
				}
			}
		} else {
			// sharedriveの取得
			SdDriveDocumentManager docMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(docItem.driveId());
			if (docMan != null) {
				SdDocumentMetaDataBean ddmb = docMan.getDocumentInfo(docItem.docId());
				if (ddmb != null) {
					docInfo.DocId = docItem.docId();
					docInfo.DocTitle = ddmb.getTitle();
					docInfo.IsKindOfShare = ddmb.getContentsMimeType().equals("application/vnd.zenvitec.model.atshare");
					// Drive documents are never reported as templates.
					docInfo.IsKindOfTemplate = false;
					ret = true;
				}
			}
		}
		return ret;
	}
	
	
	private void load() {
		try {
			mDirty = false;
			// Resets all state, so calling load again discards in-memory changes that were not
			// saved.
			mCurrentSelection = null;
			mMruList = new ArrayList<Item>(22);	// 22個の領域を確保
            List<?> list = NtUserDefaults.getInstance().getListValue("MMjNtMRUDocList");
            if (list != null) {
                for (Object data : list) {
                	if (data instanceof Map) {
                		Item item = Item.fromDictionary((Map)data);
                		if (item != null) {
                			mMruList.add(item);
                		}
                	}
                }
                // Listeners cannot be registered before getInstance returns, so pruning during the
                // first load fires no events. Any removals only set mDirty, and they are written
                // at the next save.
                cleanupDocList();
            }
		} catch (Exception e) {
			// Any failure while reading leaves an empty list rather than a partial one.
			CmLog.error(e, "load mru list error.");
			mMruList = new ArrayList<Item>();
		}
	}

	private void save() {
		// The stored value is replaced by the whole list; a null map from toDictionary would be
		// skipped.
		if (mDirty) {
			List<Object> list = new ArrayList<Object>(mMruList.size()+1);	// とりあえず1個余裕を持たせる
			for (Item item : mMruList) {
				Map<String, Object> dic = item.toDictionary();
				if (dic != null) {
					list.add(dic);
				}
			}
			NtUserDefaults.getInstance().setValue("MMjNtMRUDocList", list);
		}
	}
	
	/**
	 * 存在しないドキュメントをリストから取り除きます
	 */
	private void cleanupDocList() {
		final int count = mMruList.size();
		int delCount = 0;
		String docId = null;
		boolean modified = false;
		// The loop walks backwards so that removing at ix does not shift entries still to be
		// visited.
		for (int ix=count-1; ix>=0; --ix) {
			Item docItem = getMruAt(ix);
			boolean doRemoveFromList = false;
			if (docItem.hasLocalId()) {
				DmDocumentManager docMan = DmDocumentManager.getInstance();
				final String docID = docItem.docId();
				if (docMan.isInTrashDocument(docID)) {
					// ゴミ箱に入っている
					doRemoveFromList = true;	
				} else {
					DmDocumentMetaData docInfo;
					docInfo = docMan.getDocumentInfo(docID);
					if (docInfo == null) {
						// ドキュメントがない
						doRemoveFromList = true;
					} else {
						// ドキュメントが存在している場合、2WayIDが有効状態にあるかチェックする
						// 不明なSrcIDの場合は実体をもっていないとみなしてモードを変更する
						if (docItem.has2WayId()) {
							SdDriveDocumentManager docMan2 = SdDriveManager.getInstance().getDocumentManagerByDriveId(docItem.driveId());
							SdDocumentMetaDataBean ddmb = docMan2.getDocumentInfo(docItem.srcDocId());
							if (ddmb == null) {
								docItem._changeOpenFromState(false);
								docItem._changeSrcDocId(null, docItem.docId());	// docidと同じにしてローカルのドキュメントとして扱う
								mDirty = true;
							}
						}
					}
				}
			} else {
				// sharedrive
				SdDriveDocumentManager docMan2 = SdDriveManager.getInstance().getDocumentManagerByDriveId(docItem.driveId());
				// A drive entry is removed when its drive no longer knows the docId.
				SdDocumentMetaDataBean ddmb = docMan2.getDocumentInfo(docItem.docId());
				if (ddmb == null) {
					doRemoveFromList = true;
				}
			}
			if (doRemoveFromList) {
				mMruList.remove(ix);
				modified = true;
				delCount++;
				docId = docItem.docId();
			}
		}
		if (modified) {
			mDirty = true;
			if (mEventListeners.hasListener()) {
				// One removal reports its doc id; two or more report null.
				fireMruItemDeleteEvent(this, (delCount != 1) ? null : docId);
			}
		}
	}
	
	private void removeLeastImportantItem() {
		// Removes the entry at the end of the list, fires a delete event for it and marks the list
		// dirty.
		if (mMruList.size() >= MAX_COUNT) {
			final int target = mMruList.size() - 1;
			Item item = mMruList.get(target);
			mMruList.remove(target);
			if (mEventListeners.hasListener()) {
				fireMruItemDeleteEvent(this, item.docId());
			}
			mDirty = true;
		}
	}

	/**
	 * Tells addOneDocument and replaceUsedDoc how to set the open-from flag: SDRIVE sets true,
	 * LOCAL sets false, and KEEP_CURRENT keeps the stored value.
	 */
	public enum FeedFrom {
		LOCAL,
		SDRIVE,
		KEEP_CURRENT,	// 以前の状態を維持するという意味。引き数でそれ以外の状態を指定しても現在の状態を維持。
	}

	private Item addOneDocument(String driveid, String docid, String srcdocid, boolean ro, FeedFrom fromSDrive) {
		// If the doc id is not found and a drive id is given, the lookup falls back to an entry
		// whose source id equals srcdocid.
		int i = findMruIndex(docid);
		if (i < 0  &&  driveid != null) {
			i = findMruIndexBySrcid(srcdocid);
		}
		Item item;
		if (i >= 0) {
			// A found entry keeps its position; it is updated, not moved to the front.
			item = mMruList.get(i);
			boolean twid = false;
			// Ids are rewritten only for two-way input, meaning a drive id plus a source id that
			// differs from docid; otherwise the stored ids stay.
			if (driveid != null  &&  docid != null  &&  srcdocid != null  &&  !docid.equals(srcdocid)) {
				twid = true;
			}
			if (twid) {
				if (item._changeDocId(docid)) {
					mDirty = true;
				}
				if (item._changeSrcDocId(driveid, srcdocid)) {
					mDirty = true;
				}
			}
			// KEEP_CURRENT also ignores ro. Only a read-only change fires a status event; a change
			// of the open-from flag only marks the list dirty.
			if (fromSDrive != FeedFrom.KEEP_CURRENT) {
				if (item._changeRO(ro)) {
					if (mEventListeners.hasListener()) {
						fireMruItemStatusChangeEvent(this, item, false);
					}
					mDirty = true;
				}
				if (item._changeOpenFromState(fromSDrive == FeedFrom.SDRIVE)) {
					mDirty = true;
				}
			}
		} else {
			if (mMruList.size() >= MAX_COUNT) {
				removeLeastImportantItem();
			}
			// Both LOCAL and KEEP_CURRENT give a new entry a false open-from flag.
			item = new Item(driveid, docid, srcdocid, ro, fromSDrive == FeedFrom.SDRIVE);
			mMruList.add(0, item);	// 先頭に配置
			if (mEventListeners.hasListener()) {
				fireMruItemAppendEvent(this, item);
			}
			mDirty = true;
		}
		return item;
	}
}
