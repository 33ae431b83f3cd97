/*
 * Java side of a native tagged-drive database. It holds a native DAO handle and exposes native
 * record operations for documents, tags, folders, folder conditions and deleted-history tables. In
 * the shown code, queries follow a cursor pattern: a search call runs first, then hasMoreNext and
 * next read the resulting rows as string maps. The Java methods combine several native calls into
 * folder and tag edits. These edits keep each parent's CHILDRENORDER and the global TAGORDER in
 * step with added or removed entries, and set UPDATE_FLG and LASTUPDATE for sync. Shared state is
 * the native handle plus one reusable record map.
 */
package com.zenvitec.td.manager;

import android.util.Log;

import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TdTaggedDriveDAO {
	
	private native long createNewDAO(String targetDbFile);
	
	private native long getDefaultDAO();
	
	static {
		// The library is loaded in the static initializer so it is present before any native
		// method runs, including the ones the constructors call.
		System.loadLibrary("TaggedDriveComponent");
	}
	
	/**
	 * Handle to the native DAO, set by either constructor and reset to 0 in finalize after the
	 * native object is released.
	 */
	private long pNativeDao = 0;
	
	/**
	 * One map reused for every record handed out by getRecordContainer.
	 */
	private HashMap<String, String> nativeRecordCache = new HashMap<String, String>();
	
	/**
	 * Used only by getInstance; binds to the native default DAO rather than to a specific database
	 * file.
	 */
	private TdTaggedDriveDAO() {
		this.pNativeDao = this.getDefaultDAO();
		Log.i("Java:Cstr", "this.pNativeDaoPtr:" + this.pNativeDao);
	}
	
	/**
	 * Creates a separate native DAO on the given database file, independent of the shared
	 * instance.
	 */
	public TdTaggedDriveDAO(String dbPath) {
		this.pNativeDao = this.createNewDAO(dbPath);
	}
	
	private static TdTaggedDriveDAO _instance = null;
	/**
	 * Lazily creates the shared default-DAO instance; synchronized so concurrent first calls
	 * create it only once.
	 */
	public static synchronized TdTaggedDriveDAO getInstance() {
		if (_instance == null) {
			_instance = new TdTaggedDriveDAO();
		}
		return _instance;
	}
	
	/**
	 * Clears and returns the same map each time, so a map obtained earlier is emptied by the next
	 * call; callers must copy any values they need to keep.
	 */
	private synchronized HashMap<String, String> getRecordContainer() {
		this.nativeRecordCache.clear();
		return this.nativeRecordCache;
	}
	
	/**
	 * Runs a property search on the path and returns the first row, or null when nothing matches.
	 * Any exception in the search or read is replaced by a bare RuntimeException, so the original
	 * exception is not attached.
	 */
	public HashMap<String, String> getFolderProperty(String absPath) {
		try {
			HashMap<String, String> folderProperty = null;
			try {
				this.searchFolderPropertyByAbsPath(absPath);
				if (hasMoreNext() == true) {
					folderProperty = next();
				}
			} catch (Exception e) {
				throw new RuntimeException();
			}
			return folderProperty;
		} finally {
		}
	}
	
	public native void setFolderProperty(HashMap<String, String> folderPropertyMap);
	
	/**
	 * Adds a folder definition and its property row. For any folder but the root, it also records
	 * the folder's conditions and updates the parent's property so the parent lists the new
	 * folder; that parent update is skipped when the parent has no property row. The
	 * deleted-history entry for the same path is removed before the new rows are written.
	 */
	public void addFolderCore(TdFolderInfoBean folderDefInfo) {
		HashMap<String,String> folderDef = TdUtils.mapFromFolderInfoForFolderDef(folderDefInfo);
		
		// The root "/" has no parent, so it skips the condition records and the parent-order
		// update and goes straight to writing its own rows.
		if ((!"/".equals(folderDefInfo.absPath) == true)) {
			
			this.addParentFolderConditionAnd(folderDef);
			this.addFolderConditionAnd(folderDef);
			HashMap<String, String> folderConditionNot = TdUtils.mapFromFolderInfoForConditionNot(folderDefInfo);
			this.addFolderConditionNot(folderConditionNot);
			
			
			
			
			HashMap<String, String> updateFolderProp = TdUtils.mapFromFolderInfoForFolderProperty(folderDefInfo);
			HashMap<String, String> folderToDocProp = this.getFolderProperty(folderDefInfo.parentPath);
			if (folderToDocProp != null) {
				// The map was built from the new folder, so its path is overwritten with the
				// parent's; the map passed to setFolderProperty below therefore carries the
				// parent's path with the updated order and stamps.
				updateFolderProp.put("ABSPATH", folderDefInfo.parentPath);
				String folderOrder = folderToDocProp.get("CHILDRENORDER");
				
				// The new folder is put first in the parent's children order
				ArrayList<Object> childFolderOrderList;
				if (folderOrder != null) {
					ArrayList<Object> orgOrder = TdUtils.getTagNameList(folderOrder);
					childFolderOrderList = new ArrayList<Object>();
					if (orgOrder != null) {
						childFolderOrderList.addAll(orgOrder);
					}
					// Prepends only if absent, so re-adding an existing folder keeps its position.
					// For example, parent order a, b plus new tag c gives c, a, b, while adding a
					// again leaves a, b.
					if (!childFolderOrderList.contains(folderDefInfo.tagId)) {
						childFolderOrderList.add(0, folderDefInfo.tagId);
					}
				} else {
					childFolderOrderList = new ArrayList<Object>();
					childFolderOrderList.add(folderDefInfo.tagId);
				}
				
				// With updateFlg the parent is flagged and stamped with the new folder's
				// lastUpdate; otherwise the flag is 0 and the parent's own LASTUPDATE is kept.
				if(folderDefInfo.updateFlg)
				{
				TdTaggedDriveDAO.updateFolderProperty(updateFolderProp, childFolderOrderList, true, folderDefInfo.lastUpdate);
				}
				else
				{
					// LASTUPDATE is stored as a number string, so it is parsed back to a Date and
					// reformatted. A missing value makes parseDouble throw NullPointerException,
					// and a non-numeric one NumberFormatException.
					double date = Double.parseDouble(folderToDocProp.get("LASTUPDATE"));
					Date parentFolderLastupdate = DmUtils.dateFromNumber(date);
					TdTaggedDriveDAO.updateFolderProperty(updateFolderProp, childFolderOrderList, false, parentFolderLastupdate);
				}
				this.setFolderProperty(updateFolderProp);
				
				if(folderDefInfo.updateFlg)
				{
					DecimalFormat df = DmUtils.getDecimalFormatForSync("#.###");
					// The parent is also flagged through setFolderUpdateFlg, using the same
					// "#.###" formatting as the stamp put into the map.
					this.setFolderUpdateFlg(folderDefInfo.parentPath, df.format(DmUtils.dateAsNumber(folderDefInfo.lastUpdate)));
				}
			}
		}
		
		this.removeDeletedFolder(folderDefInfo.absPath);
		HashMap<String, String> newFolderProp = TdUtils.mapFromFolderInfoForFolderProperty(folderDefInfo);
		
		this.setFolderProperty(newFolderProp);
		
		this.addFolder(folderDef);
	}
	
	
	/**
	 * The method does not touch child folders. It drops the tag from the parent's order and
	 * optionally copies the folder into deleted history with the current time. It then removes the
	 * folder's definition, property and AND-condition rows and the parent's NOT-condition entry
	 * for its tag.
	 */
	public void removeLeafFolder(String absPath, boolean moveToDeleteHistory) {
		// The current time goes through number form and back to a Date, then is formatted with
		// "#.###", the same precision used for the other LASTUPDATE stamps in this class.
		Date lastupdate = DmUtils.dateFromNumber(DmUtils.nowDateAsNumber());
		String parentPath = TdUtils.getParentPath(absPath);
		
		String tagName = TdUtils.getLastTagName(absPath);
		
		// The parent must have a property row; otherwise getFolderProperty returns null and
		// containsKey throws NullPointerException.
		HashMap<String, String> folderProperty = getFolderProperty(parentPath);
		String tempLastUpdate = null;
		if(folderProperty.containsKey("LASTUPDATE"))
		{
			tempLastUpdate = folderProperty.get("LASTUPDATE");
		}
		
		if(moveToDeleteHistory)
		{
			DecimalFormat df = DmUtils.getDecimalFormatForSync("#.###");
			String lastUpdateStr = df.format(DmUtils.dateAsNumber(lastupdate));
			
			// The copy into deleted history runs before the removal calls below, while the
			// folder's definition rows are still present.
			this.removeFolderFromFolderOrder(parentPath, tagName, true, lastUpdateStr);
			
			this.copyDeletedFolderFromFolderDef(absPath, lastUpdateStr);
		}
		else
		{
			// Without history, the parent keeps its previous LASTUPDATE, which is null if the
			// parent row had none.
			this.removeFolderFromFolderOrder(parentPath, tagName, false, tempLastUpdate);
		}		
		this.removeFolderByAbsPath(absPath); 
		this.removeFolderPropertyByAbsPath(absPath); 
		this.removeFolderConditionAndByAbsPath(absPath); 
		this.removeFolderConditionNotByAbsPathAndTagName(parentPath, tagName);
	}
	
	/**
	 * Rewrites absPath's property row with tagId taken out of CHILDRENORDER. Nothing is written
	 * when the folder has no order or an empty one, and a folder with no property row makes
	 * containsKey throw NullPointerException.
	 */
	public void removeFolderFromFolderOrder(String absPath, String tagId, boolean updateFlg, String lastupdate)
	{
		HashMap<String, String> folderProperty = getFolderProperty(absPath);
		String tagOrder = null;
		ArrayList<Object> children =null;
		if(folderProperty.containsKey("CHILDRENORDER"))
		{
			tagOrder = folderProperty.get("CHILDRENORDER");
		}
		// getTagNameList is given null when the key is absent; its result is copied, so removing
		// from the copy leaves the returned list untouched.
		ArrayList<Object> _list = TdUtils.getTagNameList(tagOrder);
		if(_list != null)
		{
			children = new ArrayList<Object>(_list);
		}
		
		if(children == null || children.size() == 0)
		{
			return;
		}
		
		// children holds Objects and tagId is a String, so this is remove(Object), which drops
		// only the first equal entry; for example, order a, b, c without b becomes a, c.
		children.remove(tagId);
		
		HashMap<String, String> newFolderProp = new HashMap<String, String>();
		newFolderProp.put("ABSPATH", absPath);
		// When the last child is removed, the key is left out instead of written empty; for
		// example, order a minus a writes no CHILDRENORDER.
		if(children.size() > 0)
		{
			newFolderProp.put("CHILDRENORDER", TdUtils.createAbsPath(children));
		}
		newFolderProp.put("UPDATE_FLG", updateFlg == true ? "1":"0");
		newFolderProp.put("LASTUPDATE", lastupdate);
		
		this.setFolderProperty(newFolderProp);
		
		if(updateFlg)
		{
			this.setFolderUpdateFlg(absPath, lastupdate);
		}
	}
	
	/**
	 * Fills folderProp in place with the flag, a "#.###" LASTUPDATE stamp and the joined children
	 * order; the caller then writes the map.
	 */
	private static void updateFolderProperty(HashMap<String, String> folderProp, ArrayList<Object> childrenTagOrder, boolean updateFlg, Date lastupdate)
	{
		folderProp.put("UPDATE_FLG", updateFlg ? "1" : "0");
		DecimalFormat df = DmUtils.getDecimalFormatForSync("#.###");
		folderProp.put("LASTUPDATE", df.format(DmUtils.dateAsNumber(lastupdate)));
		String updateChildrenOrder = TdUtils.createAbsPath(childrenTagOrder);
		folderProp.put("CHILDRENORDER", updateChildrenOrder);
	}
	
	/**
	 * Removes the tag from the tag order using the current time as the stamp. With
	 * moveToDeleteHistory it copies the tag into deleted history before the definition is removed.
	 * It then deletes the definition.
	 */
	public void removeTag(String tagId, boolean moveToDeleteHistory) {
		Date lastupdate = DmUtils.dateFromNumber(DmUtils.nowDateAsNumber());
		
		DecimalFormat df = DmUtils.getDecimalFormatForSync("#.###");
		String _lastupdate = df.format(DmUtils.dateAsNumber(lastupdate));
		
		if(moveToDeleteHistory)
		{
			this.removeTagOrder(tagId, true, _lastupdate);
			this.copyDeletedTagFromTagDef(tagId, _lastupdate);
		}		
		else
		{
			this.removeTagOrder(tagId, false, _lastupdate);
		}
		
		// Overload resolution picks the native removeTag(String), not this method, so there is no
		// recursion.
		this.removeTag(tagId);
	}
	
	/**
	 * Only the first row returned by searchTagOrder is read and rewritten; if none is found, or
	 * its TAGORDER is empty, nothing changes.
	 */
	public void removeTagOrder(String tagId, boolean updateFlg, String lastupdate) {
		this.searchTagOrder();
		if (this.hasMoreNext()) {
			HashMap<String, String> tagOrder = this.next();
			
			String tagOrderStr = null;
			ArrayList<Object> tagOrderList = null;
			if (tagOrder.containsKey("TAGORDER")) {
				tagOrderStr = tagOrder.get("TAGORDER");
			}
			ArrayList<Object> _list = TdUtils.getTagNameList(tagOrderStr);
			if(_list != null)
			{
				tagOrderList = new ArrayList<Object>(_list);
			}
			
			if (tagOrderList == null || tagOrderList.size() == 0) {
				return;
			}
			tagOrderList.remove(tagId);
			
			HashMap<String, String> newTagOrder = new HashMap<String, String>();
			// The written map carries the removed tag under TAGNAME alongside the shortened order.
			newTagOrder.put("TAGNAME", tagId);
			if (tagOrderList.size() > 0) {
				newTagOrder.put("TAGORDER", TdUtils.createAbsPath(tagOrderList));
			}
			if (updateFlg) {
				newTagOrder.put("UPDATE_FLG", "1");
				newTagOrder.put("LASTUPDATE", lastupdate);
			} else {
				newTagOrder.put("UPDATE_FLG", "0");
				newTagOrder.put("LASTUPDATE", tagOrder.get("LASTUPDATE"));
			}
			this.updateTagOrder(newTagOrder);
		}
	}
	
	public void removeDocumentAndTag(String docId) {
		// The document row goes first, then its tag links.
		this.removeDocument(docId);
		this.removeDocumentTagByDocId(docId);
	}
	
	
	public boolean existsTagInfo(String tagDefIdentifer) {
		HashMap<String, String> tagInfo = this.getTagInfo(tagDefIdentifer);
		return (tagInfo != null);
	}
	
	/**
	 * Static check that needs no instance: true only when getDefaultDbFilePath returns a non-empty
	 * path.
	 */
	public static boolean isInitialized() {
		String dbPath = TdTaggedDriveDAO.getDefaultDbFilePath();
		return !(dbPath == null || dbPath.length() == 0);
	}
	
	
	/**
	 * Releases the native DAO when the object is collected and zeroes the handle.
	 */
	protected void finalize() throws Throwable {
		this.deleteNativeDAO();
		this.pNativeDao = 0;
		super.finalize();
	}
	
	native void deleteNativeDAO();
	
	
	
	public native void addDocument(HashMap<String, String> kvTable);
	
	private native void removeDocument(String DOCID);
	
	
	
	
	public native void addDocumentTag(HashMap<String, String> kvTable);
	
	
	public native boolean existsDocument(String DOCID);
	public native boolean existsDocumentTag(String docID, String tag);
	public native boolean existsDocumentInFolder(String docID, String absPath);
	
	public native void removeDocumentTagByDocId(String DOCID);
	
	public native void resetSyncDataForDocumentTag();
	
	
	public native void addTag(HashMap<String, String> kvTable);
	
	private native void removeTag(String tag);
	
	public native void removeTagAll();
	
	public native void resetSyncDataForTagDef();
	
	public native HashMap<String, String> getTagInfo(String tagHash);
	
	public native void searchTagInfoAll();
	
	public native void searchTagInfoByUpdateFlg(boolean updateFlg);
	
	
	
	public native boolean existsDeletedTag(String TAGNAME);
	public native void copyDeletedTagFromTagDef(String TAGNAME, String lastupdate);
	public native void searchDeletedTagAll();
	
	public native void removeDeletedTag(String _tag);
	public native void resetSyncDataForDeletedTagDef();
	
	public native void addTagOrder(HashMap<String, String> kvTable);
	
	public native void updateTagOrder(HashMap<String, String> dataMap);
	
	public native void updateTagProperty(String oldTagName, HashMap<String, String> newTagName);
	
	public native void searchTagOrder();
	
	public native void resetSyncDataForTagOrder();
	
	
	public native int getTagCount();
	public native boolean existsTagNameInFolderDef(String tagName);
	
	
	
	public native void addFolder(HashMap<String, String> kvTable);
	
	public native void updateFolder(String absPath, HashMap<String, String> kvTable);
	
	public native void setFolderUpdateFlg(String absPath, String lastUpdate);
	
	public native void removeFolderByAbsPath(String absPath);
	public native void removeFolderByLikeAbsPath(String likeAbsPath);
	public native void removeDeletedFolder(String absPath);
	public native void removeDeletedFolderByLikeAbsPath(String likeAbsPath);
	
	
	public native void copyDeletedFolderFromFolderDef(String absPath, String lastUpdate);
	public native void resetSyncDataForDeletedFolderDef();
	
	public native void searchFolderByUpdateFlg(boolean updateFlg);
	public native void searchDeletedFolderAll();
	public native boolean existsFolder(String absPath);
	
	public native boolean hasChildFolder(String absPath);
	
	public native void searchFolderAll();
	public native void searchFolderByAbsPath(String absPath);
	public native void searchFolderByParentPath(String parentPath);
	
	public native void resetSyncDataForFolderDef();
	
	
	
	
	public native void removeFolderPropertyByAbsPath(String absPath);
	public native void removeFolderPropertyByLikeAbsPath(String likeAbsPath);
	
	public native void searchFolderPropertyAll();
	public native void searchFolderPropertyByAbsPath(String absPath);
	
	public native void resetSyncDataForFolderProperty();
	
	public native void removeFolderAll();
	
	
	
	
	
	public native void addParentFolderConditionAnd(HashMap<String, String> kvTable);
	
	public native void addFolderConditionAnd(HashMap<String, String> kvTable);
	public native void addFolderConditionNot(HashMap<String, String> kvTable);
	
	public native boolean existsFolderConditionAnd(String absPath, String tagName);
	public native boolean existsFolderConditionNot(String absPath, String tagName);
	
	public native void removeFolderConditionAndByAbsPath(String absPath);
	public native void removeFolderConditionAndByLikeAbsPath(String likeAbsPath);
	
	public native void removeFolderConditionNotByAbsPathAndTagName(String parentPath, String removeChild);
	public native void removeFolderConditionNotByLikeAbsPath(String likeAbsPath);
	
	
	public native void removeFolderConditionAndAll();
	public native void removeFolderConditionNotAll();
	
	public native void searchAvailableTagNameInFolder(String absPath);
	
	
	public native  int getFolderConditionNotCountByAbsPath(String absPath);
	
	
	public native void resetSyncDataForFolderConditionAnd();
	
	public native void resetSyncDataForFolderConditionNot();
	
	public native void searchFolderDocument(String absPath);
	
	
	
	public native void copyInsertFolderPropertyTree(HashMap<String, String> sourceFolder, HashMap<String, String> destinationFolder);
	public native void copyInsertFolderTree(HashMap<String, String> sourceFolder, HashMap<String, String> destinationParentPath, String destinationAbsPath);
	public native void copyInsertFolderConditionAndByLikeAbsPath(HashMap<String, String> sourceFolder, HashMap<String, String> destinationFolder);
	public native void copyInsertFolderConditionNotByLikeAbsPath(HashMap<String, String> sourceFolder, HashMap<String, String> destinationFolder);
	
	public native void copyInsertDeletedFolderFromFolderDefByLikeAbsPath(String sourecFolder, String destinationFolder);
	
	
	
	public native void searchDocumentTag(String TAGNAME);
	public native void searchDocumentIdsHasTag(String tagName);
	public native void searchTableInfo(String tableName);
	
	public native void searchDocumentTagAll();
	public native void searchDocumentAll();
	
	public native void resetSyncDataForDocumentDef();
	
	public native void searchFolderDocumentRecursive(String absPath);
	public native void searchFolderDocumentRecurisive(String absPath);
	
	
	
	
	public native HashMap<String, String> getTaggedDriveMaster(int  id);
	public native void updateTaggedDriveMaster(HashMap<String, String> tableMap);
	
	public native void searchTaggedDriveMasterAll();
	public native void deleteTaggedDriveMaster(int dataIndex);
	
	
	
	/**
	 * Callers in this class run a search method first, then loop on hasMoreNext and next to read
	 * the rows it selected.
	 */
	public native boolean hasMoreNext();
	
	public native HashMap<String, String> next();
	
	
	
	public native void beginTransaction();
	
	public native void rollback();
	
	public native void commit();
	
	
	public native boolean isOpenDB();
	
	/**
	 * Static and synchronized on the class. isInitialized reads the path through
	 * getDefaultDbFilePath, and TdTaggedDriveDBManager.switchDB sets it after moving to a new
	 * file.
	 */
	public static synchronized native void setDefaultDbFilePath(String taggeddriveDbPath);
	public static native String getDefaultDbFilePath();
	public native void setDbFilePath(String path);
	public native void closeDB();
	public native void closeDBQuietly();
	public native void openDB();
}
