/*
 * Models one node of the cabinet folder tree: the local root and its folders, the fixed All Notes,
 * Recycle Bin and Template views, the shared drive parent, shared drives (own, member or invited),
 * and folders inside a drive. Static factories choose the Type from the path and drive id, and
 * derive the display tag from the path or the drive manager. An item's identity is its type, drive
 * id and absolute path: equals, hashCode and getUniquePath all build on these three fields.
 * getParent, getChildren and getDriveRoot create new items by querying the local or drive document
 * managers. The Parcel form is the five fields written as strings in a fixed order.
 */
package com.zenvitec.ui.cabinet;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.impl.metadata.DmDocumentSearchCondition;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.beans.SdFolderBean;
import com.zenvitec.sd.beans.SdInvitedDriveBean;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CabinetTreeItem implements Parcelable {
	/**
	 * Kind of node; it decides the label, unique path, parent, children and note count the item
	 * reports.
	 */
	public enum Type {
		LOCAL_ROOT,
		ALL_NOTE,
		RECYCLE_BIN,
		TEMPLATE,
		LOCAL_FOLDER,
		SHARED_DRIVE_PARENT,
		SHARED_DRIVE,
		SHARED_DRIVE_OWN,
		SHARED_DRIVE_FOLDER,
		SHARED_DRIVE_INVITED,
		UNKNOWN
	}

	private final static String PATH_SEPARATOR = "/";

	/**
	 * Fixed keys that getUniquePath returns for items that have no folder path; the shared drive
	 * key is also the prefix of every drive and drive folder key.
	 */
	private final static String PATH_SHARED_DRIVE_ROOT = "?com.zenvitec.ui.cabinet.sharedDriveRoot.absPath";
    private final static String PATH_ALL_NOTE = "?com.zenvitec.ui.cabinet.allNote.absPath";
    private final static String PATH_RECYCLE_BIN = "?com.zenvitec.ui.cabinet.recycleBin.absPath";
    private final static String PATH_TEMPLATE = "?com.zenvitec.ui.cabinet.template.absPath";

    //*** Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The constructor that reads a Parcel expects exactly this order of five strings; the type
		// is written by constant name so that Type.valueOf can restore it.
		dest.writeString(this.type.name());
		dest.writeString(this.absPath);
		dest.writeString(this.driveId);
		dest.writeString(this.tagId);
		dest.writeString(this.ownerName);
	}

	public static final Parcelable.Creator<CabinetTreeItem> CREATOR
    		= new Parcelable.Creator<CabinetTreeItem>() {
		@Override
		public CabinetTreeItem createFromParcel(Parcel source) {
			return new CabinetTreeItem(source);
		}

		@Override
		public CabinetTreeItem[] newArray(int size) {
			return new CabinetTreeItem[size];
		}
	};

	public CabinetTreeItem(Parcel source) {
		this.type = Type.valueOf(source.readString());
		this.absPath = source.readString();
		this.driveId = source.readString();
		this.tagId = source.readString();
		this.ownerName = source.readString();
	}

	//*** Getter/Setter

	public Type getType() {
		return this.type;
	}

	public String getAbsPath() {
		return this.absPath;
	}

	public String getDriveId() {
		return this.driveId;
	}

	/**
	 * The fixed nodes get a localized resource label; every other type returns the stored tagId,
	 * which is a folder name, a drive name or an invited drive's given name.
	 */
	public String getTagId() {
		String tagToDisplay = null;
		switch (this.type) {
		case LOCAL_ROOT:
			tagToDisplay = CmUtils.loadString(R.string.Cabinet_Root);
			break;
		case ALL_NOTE:
			tagToDisplay = CmUtils.loadString(R.string.Cabinet_All);
			break;
		case RECYCLE_BIN:
			tagToDisplay = CmUtils.loadString(R.string.Cabinet_RecycleBin);
			break;
		case TEMPLATE:
			tagToDisplay = CmUtils.loadString(R.string.Cabinet_NoteTemplate_Title);
			break;
		case SHARED_DRIVE_PARENT:
			tagToDisplay = CmUtils.loadString(R.string.CabinetSdRootLabel_Text);
			break;
		default:
			tagToDisplay = this.tagId;
			break;
		}
		return tagToDisplay;
	}

	public void setTagId(String tagName) {
		this.tagId = tagName;
	}

	public List<String> getTags() {
		return SdUtils.tagsFromPath(this.absPath);
	}

	public ArrayList<Object> getTagsObject() {
		return TdUtils.getTagNameList(this.absPath);
	}

	/**
	 * Gives a key that tells apart items of different drives and special views, usable where one
	 * string per node is needed.
	 */
	public String getUniquePath()
	{
		String path = null;
		switch (this.type) {
        case ALL_NOTE:
        	path = CabinetTreeItem.PATH_ALL_NOTE;
        	break;
        case RECYCLE_BIN:
        	path = CabinetTreeItem.PATH_RECYCLE_BIN;
        	break;
        case TEMPLATE:
        	path = CabinetTreeItem.PATH_TEMPLATE;
        	break;
        case LOCAL_ROOT:
        case LOCAL_FOLDER:
        	path = this.getAbsPath();
			break;
		case SHARED_DRIVE_PARENT:
        	path = CabinetTreeItem.PATH_SHARED_DRIVE_ROOT;
			break;
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE_INVITED:
		case SHARED_DRIVE_FOLDER:
			// For example, driveId "d1" and absPath "/a/" give the shared drive root key followed
			// by "/d1/a/".
			path = String.format("%s/%s%s", CabinetTreeItem.PATH_SHARED_DRIVE_ROOT, this.getDriveId(), this.getAbsPath());
			break;
		default:
			path = this.getAbsPath();
			break;
		}
		return path;
	}

	//*** Constructors

	private CabinetTreeItem(Type t, String absPath, String driveId, String ownerName) {
		this(t, absPath, driveId, CabinetTreeItem.makeTagId(t, absPath, driveId), ownerName) ;
	}

	/**
	 * Folders take the last entry of SdUtils.tagsFromPath, or null if that list is null or empty;
	 * own and member drives take the drive's name from SdDriveManager; every other type gets null.
	 */
	private static String makeTagId(Type t, String absPath, String driveId) {
		String ret = null;
		switch (t) {
		case LOCAL_FOLDER:
		case SHARED_DRIVE_FOLDER:
			{
				List<String> tags = SdUtils.tagsFromPath(absPath);
				ret = null;
				if (tags != null && !tags.isEmpty()) {
					ret = tags.get(tags.size() - 1);
				}
			}
			break;
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
			{
				SdDriveManager manager = SdDriveManager.getInstance();
				SdDriveBean driveBean = manager.getDriveById(driveId);
				ret = driveBean.getName();
			}
			break;
		default:
			ret = null;
			break;
		}
		return ret;
	}

	private CabinetTreeItem(Type t, String absPath, String driveId, String tagId, String ownerName) {
		this.type = t;
		this.absPath = absPath;
		this.driveId = driveId;
		this.tagId = tagId;
		this.ownerName = ownerName;
	}

	/**
	 * Copy constructor: mHashString is not copied, so the copy builds its own hash key on first
	 * use.
	 */
	private CabinetTreeItem(CabinetTreeItem src) {
		this.type = src.type;
		this.absPath = this.copyString(src.absPath);
		this.driveId = this.copyString(src.driveId);
		this.tagId = this.copyString(src.tagId);
		this.ownerName = this.copyString(src.ownerName);
	}

	private String copyString(String src) {
		return (src == null)? (null) : (new String(src));
	}

	//*** Methods override from Object

	@Override
	public int hashCode() {
		// Builds the key once as "TYPE/driveId/absPath", with null fields written as empty, and
		// caches it. For example, a LOCAL_FOLDER with absPath "/a/" gives "LOCAL_FOLDER//a/".
		// Caching holds because no method changes type, driveId or absPath after construction;
		// setTagId only changes tagId, which is not part of the key.
		if (this.mHashString == null) {
			this.mHashString =
				new StringBuilder().
				append(this.type.toString()).
				append('/').
				append((this.driveId != null)? (this.driveId) : ("")).
				append('/').
				append((this.absPath != null)? (this.absPath) : ("")).
				toString();
		}
		return this.mHashString.hashCode();
	}

	private String mHashString = null;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		else if (!(o instanceof CabinetTreeItem)) {
			return false;
		}
		else {
			// Compares the same three fields that hashCode uses, so tagId and ownerName never
			// affect equality.
			CabinetTreeItem other = (CabinetTreeItem)o;
			if (this.type != other.type) {
				return false;
			}
			else if (!CabinetTreeItem.equalsString(this.driveId, other.driveId)) {
				return false;
			}
			else if (!CabinetTreeItem.equalsString(this.absPath, other.absPath)) {
				return false;
			}
			else {
				return true;
			}
		}
	}

	/**
	 * Null-safe: two nulls count as equal, and one null against a non-null does not.
	 */
	private static boolean equalsString(String a, String b) {
		return (((a == null) && (b == null)) ||
				((a != null) && (b != null) &&
				 (a.equals(b))));
	}

	//*** Factory methods

	public static CabinetTreeItem getCopy(CabinetTreeItem o) {
		return new CabinetTreeItem(o);
	}

	/**
	 * Each element is cast to String, so a list holding any other type throws ClassCastException.
	 */
	public static CabinetTreeItem createFromTags(List<?> tags, String driveId) {
		List<String> strTags = new ArrayList<String>();
		for (Object tag : tags) {
			strTags.add((String)tag);
		}
		return createFromAbsPath(SdUtils.pathFromTags(strTags), driveId);
	}

	public static CabinetTreeItem createFromTags(List<?> tags) {
    	return CabinetTreeItem.createFromTags(tags, null);
	}

	public static CabinetTreeItem createFromAbsPath(String absPath) {
        return CabinetTreeItem.createFromAbsPath(absPath, null);
	}

	public static CabinetTreeItem createFromAbsPath(String absPath, String driveId) {
		CabinetTreeItem ret = null;
		// Any real path becomes a folder: "/a/" with no drive gives LOCAL_FOLDER, and with drive
		// "d1" gives SHARED_DRIVE_FOLDER. Null, "" or "/" give the drive item when a drive id is
		// set, and the local root otherwise.
		if (absPath != null && !absPath.isEmpty() && !absPath.equals("/")) {
			ret = CabinetTreeItem.createAsFolder(absPath, driveId);
		}
		else {
			if (driveId != null && !driveId.isEmpty()) { // driveId must be not null
				// Returns null when SdDriveManager has no drive for this id.
				ret = CabinetTreeItem.createAsSharedDrive(driveId);
			}
			else {
				ret = CabinetTreeItem.createAsLocalRoot();
			}
		}
		return ret;
	}

	public static CabinetTreeItem createAsRecycleBin() {
		return new CabinetTreeItem(Type.RECYCLE_BIN, null, null, null);
	}

	public static CabinetTreeItem createAsLocalRoot() {
		// The local root carries the path "/", so its unique path is "/" and its children are
		// listed from "/".
		return new CabinetTreeItem(Type.LOCAL_ROOT, "/", null, null);
	}

	public static CabinetTreeItem createAsAllNote() {
		return new CabinetTreeItem(Type.ALL_NOTE, null, null, null);
	}

	public static CabinetTreeItem createAsTemplateFolder() {
		return new CabinetTreeItem(Type.TEMPLATE, null, null, null);
	}

	public static CabinetTreeItem createAsFolder(String tag) {
		return CabinetTreeItem.createAsFolder(tag, null);
	}

	/**
	 * A non-empty driveId makes this a drive folder; the tag is then taken from the path by
	 * makeTagId.
	 */
	public static CabinetTreeItem createAsFolder(String tag, String driveId) {
		Type t = Type.LOCAL_FOLDER;
		if (driveId != null && !driveId.isEmpty()) {
			t = Type.SHARED_DRIVE_FOLDER;
		}
		return new CabinetTreeItem(t, tag, driveId, null);
	}

	public static CabinetTreeItem createAsSharedDriveRoot() {
		return new CabinetTreeItem(Type.SHARED_DRIVE_PARENT, null, null, null);
	}

	public static CabinetTreeItem createAsSharedDrive(String driveId) {
		CabinetTreeItem item = null;
		SdDriveManager manager = SdDriveManager.getInstance();
		SdDriveBean drive = manager.getDriveById(driveId);
		if (drive != null) {
			// Drives where the user is admin become SHARED_DRIVE_OWN and all others SHARED_DRIVE;
			// both start at path "/".
			Type t = drive.isAdmin()? (Type.SHARED_DRIVE_OWN) : (Type.SHARED_DRIVE);
			item = new CabinetTreeItem(t, "/", driveId, null);
		}
		return item;
	}

	public static CabinetTreeItem createAsInvitedSharedDrive(String driveId, String name, String ownername) {
		// Invited drives are given their name and owner directly, without a lookup in
		// SdDriveManager.
		return new CabinetTreeItem(Type.SHARED_DRIVE_INVITED, "/", driveId, name, ownername);
	}

	/**
	 * Returns null for the root, the special views and the shared drive parent.
	 */
	public CabinetTreeItem getParent() {
		CabinetTreeItem item = null;
		switch (this.type) {
		case LOCAL_FOLDER:
		case SHARED_DRIVE_FOLDER: // it might be in a shared drive folder
			{
		    	List<String> tags = SdUtils.tagsFromPath(this.absPath);
				if (tags.size() > 0) {
					// Drops the deepest tag and rebuilds the path, so "/a/b/" leads to the item
					// for "/a/". A top-level folder's rebuilt path resolves, through
					// createFromAbsPath, to its drive or to the local root.
					tags.remove(tags.size() - 1);
				}
		    	String path = SdUtils.pathFromTags(tags);
	        	item = CabinetTreeItem.createFromAbsPath(path, this.getDriveId());
			}
			break;
		case SHARED_DRIVE: // its parent must be the shared drive root
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE_INVITED:
        	// Every drive item has the single shared drive parent node as its parent.
        	item = CabinetTreeItem.createAsSharedDriveRoot();
			break;
		default:
			item = null;
		}
		return item;
	}

	/**
	 * Returns an empty list for the special views and for invited drives, which list no children
	 * here.
	 */
	public List<CabinetTreeItem> getChildren() throws CmException {
		ArrayList<CabinetTreeItem> children = new ArrayList<CabinetTreeItem>();
		switch (this.type) {
		case LOCAL_ROOT:
		case LOCAL_FOLDER:
			{
		       	// Each local subfolder becomes a LOCAL_FOLDER built from the absPath of the
		       	// sub-folder bean.
		       	ArrayList<TdFolderInfoBean> beans = DmDocumentManager.getInstance().getSubFolderList(this.absPath);
		        Iterator<TdFolderInfoBean> it = beans.iterator();
		        while (it.hasNext()) {
		        	TdFolderInfoBean bean = it.next();
		        	CabinetTreeItem item = CabinetTreeItem.createAsFolder(bean.absPath);
		        	children.add(item);
		        }
			}
			break;
		case SHARED_DRIVE_PARENT:
			{
			    SdDriveManager driveMgr = SdDriveManager.getInstance();
				// Invited drives are listed first, then every drive returned by getDriveAll, in
				// the order the manager returns them.
				List<SdInvitedDriveBean> invitedDrives = driveMgr.getInvitedDriveList();
				if (invitedDrives != null) {
					Iterator<SdInvitedDriveBean> invitedDrivesIt = invitedDrives.iterator();
					while (invitedDrivesIt.hasNext()) {
						SdInvitedDriveBean invitedDrive = invitedDrivesIt.next();
						String ownerName = invitedDrive.getOwnerName();
						if (ownerName == null || ownerName.isEmpty()) {
							// An invited drive whose owner has no name shows a localized fallback
							// label.
							ownerName = CmUtils.loadString(R.string.Cabinet_SdMemberNoNickname);
						}
						CabinetTreeItem item = CabinetTreeItem.createAsInvitedSharedDrive(invitedDrive.getDriveId(), invitedDrive.getName(), ownerName);
						children.add(item);
					}
				}
				List<SdDriveBean> beans = driveMgr.getDriveAll();
				for (SdDriveBean bean : beans) {
					CabinetTreeItem item = CabinetTreeItem.createAsSharedDrive(bean.getDriveId());
					children.add(item);
				}
			}
			break;
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE_FOLDER:
			{
				SdDriveManager driveMgr = SdDriveManager.getInstance();
		        SdDriveDocumentManager sdDocMan = driveMgr.getDocumentManagerByDriveId(this.driveId);
		        List<SdFolderBean> beans = sdDocMan.getSubFolderList(this.absPath);
		        for (SdFolderBean bean : beans) {
			        // Child paths are built by appending; for absPath "/a/" and folder "b" the
			        // result is "/a/b/", so absPath is expected to end with "/".
			        CabinetTreeItem item = CabinetTreeItem.createAsFolder(this.absPath + bean.getFolderName() + '/', this.driveId);
		        	children.add(item);
		        }
			}
			break;
		default:
			break;
		}
		return children;
	}

	/**
	 * A local item maps to the local root and a drive item to its drive. The result is null for
	 * other types, or when the drive id is unknown to SdDriveManager.
	 */
	public CabinetTreeItem getDriveRoot() {
		CabinetTreeItem item = null;
		switch (this.type) {
		case LOCAL_ROOT:
		case LOCAL_FOLDER:
			item = CabinetTreeItem.createAsLocalRoot();
			break;
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE_INVITED:
		case SHARED_DRIVE_FOLDER:
			item = CabinetTreeItem.createAsSharedDrive(this.driveId);
			break;
		default:
			item = null;
		}
		return item;
	}


	/**
	 * Invited drives, the shared drive parent and the special views always report 0.
	 */
	public int getDescendantNoteCount() {
		int count = 0;
		switch (this.type) {
		case LOCAL_ROOT:
		case LOCAL_FOLDER:
			{
			    DmDocumentSearchCondition cond = new DmDocumentSearchCondition();

			    cond.setSearchDomain(1);

			    DmDocumentManager mgr = DmDocumentManager.getInstance();

			    // The local count is recursive over the folder tree under this path, using the
			    // search domain set on the condition.
			    count = (int)mgr.getDocumentCountInFolderTreeRecursive(TdUtils.getTagNameList(this.absPath), cond);
			}
			break;
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE_FOLDER:
			{
				SdDriveManager sdDriveMan = SdDriveManager.getInstance();
		        SdDriveDocumentManager sdDocMan = sdDriveMan.getDocumentManagerByDriveId(this.driveId);
		        // The drive count is taken for this item's tag list through the drive's own
		        // document manager.
		        count = (int)sdDocMan.getDocumentCountInFolder(this.getTags());
			}
			break;
		default:
			count = 0;
			break;
		}
		return count;
	}

	public String getLabelName() {
		return this.getTagId();
	}

	public String getOwnerName(){
	    return ownerName;
	}

	public boolean isTagEdittingAcceptable() {
		Type t = this.getType();
		// Renaming is refused only for the shared drive parent and invited drives.
		boolean acceptable = (t != Type.SHARED_DRIVE_PARENT && t != Type.SHARED_DRIVE_INVITED);
		return acceptable;
	}

	public boolean isSharedDrive() {
		// Depends only on a non-empty driveId, so the shared drive parent, which has no drive id,
		// is not counted as a shared drive.
		return (this.driveId != null && !this.driveId.isEmpty());
	}

	public boolean isSameDrive(CabinetTreeItem other) {
		// Two local items, both with a null driveId, are on the same drive.
		return (other == null)? (false) : CabinetTreeItem.equalsString(this.getDriveId(), other.getDriveId());
	}

	/**
	 * The longer tag list must contain every tag of the shorter one. For example, ["a","b"] and
	 * ["a"] are lineal, and with equal sizes both lists must hold the same tags. Drive ids are not
	 * compared here.
	 */
	public boolean isLineal(CabinetTreeItem other) {
		boolean lineal = false;
		if (other == null) {
			lineal = false;
		}
		else {
			List<String> thisTags = this.getTags();
			List<String> otherTags = other.getTags();
			if (thisTags.size() > otherTags.size()) {
				lineal = thisTags.containsAll(otherTags);
			}
			else { // even if thisTags.size() == otherTags.size(), the following is ok
				lineal = otherTags.containsAll(thisTags);
			}
		}
		return lineal;
	}

	private Type type;
	private String absPath;
	private String driveId;
	private String tagId; // the diff to abspath is that tagId is short name(it really means a folder name)
	private String ownerName;

}
