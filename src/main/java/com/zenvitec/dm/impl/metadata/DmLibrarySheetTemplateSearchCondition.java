/*
 * Holds the filter and sort settings for a sheet-template search and turns them into an ORMLite
 * where-clause. Some fields mark "unset" with sentinels rather than nulls: each date starts as new
 * Date(0) and each three-valued flag starts as BOOL3_UNDEF, while strings stay null.
 * createCondition clears the given Where, then visits the entity-id list and each field in a fixed
 * order, adding one clause per set field and joining it to the previous one with and(). String
 * values go through SelectArg placeholders whose values are stored in the bindings map, while
 * dates and booleans are passed directly. The sort list is only held here and is read by the
 * manager to build sort descriptors.
 */
package com.zenvitec.dm.impl.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.metadata.DmSearchCondition;
import com.zenvitec.dm.fw.metadata.DmSortCondition;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Each getter and setter stores or returns its field unchanged; all the filtering rules live in
 * createCondition.
 */
public class DmLibrarySheetTemplateSearchCondition extends DmSearchCondition {
	
	/**
	 * 3値論理：Nullable Boolean相当
	 */
	public static final int BOOL3_UNDEF = 1;
	/**
	 * Any value other than BOOL3_UNDEF turns a flag filter on; for bookmarked, isFree and isTrial,
	 * only BOOL3_FALSE and BOOL3_TRUE add a comparison.
	 */
	public static final int BOOL3_FALSE = 0;
	public static final int BOOL3_TRUE = -1;
	
	/**
	 * A null string leaves its filter off; type, productId and creatorId match exactly, while
	 * name, productName and creatorName match as substrings.
	 */
	private String 		_type;				// タイプ
	private String 		_name;				// ファイル名
	/**
	 * Each From bound is inclusive (>=) and each To bound inclusive (<=); a bound left at, or set
	 * to, the epoch date counts as unset.
	 */
	private Date 		_createFrom;		// 追加日付From
	private Date 		_createTo;			// 追加日付To
	private Date 		_updateFrom;		// 更新日付From
	private Date 		_updateTo;			// 更新日付To
	private Date 		_lastAccessFrom;	// 最終使用日時From
	private Date 		_lastAccessTo;		// 最終使用日時To
	private Date 		_useDateFrom;		// 使用日時From
	private Date 		_useDateTo;			// 使用日時To
	/**
	 * BOOL3_FALSE matches rows without a use date; any other value than BOOL3_UNDEF enables the
	 * "useDate is set" filter.
	 */
	private int 		_useDateIsNotNULL;	// 使用日時がNULLでない
	private int 		_bookmarked;		// ブックマークである(3値論理)
	private Date 		_downloadFrom;		// ダウンロードFrom
	private Date 		_downloadTo;		// ダウンロードTo
	private String 		_productId;			// プロダクトID
	private String 		_productName;		// プロダクト名
	private String 		_creatorId;			// クリエイターID
	private String 		_creatorName;		// クリエイター名
	private int 		_isFree;			// 無料フラグ(3値論理)
	private int 		_isTrial;			// 試用フラグ(3値論理)
	
	/**
	 * @return pType
	 */
	public String getType() {
		return _type;
	}
	/**
	 * @param pType セットする pType
	 */
	public void setType(String pType) {
		_type = pType;
	}
	
	/**
	 * @return pName
	 */
	public String getName() {
		return _name;
	}
	/**
	 * @param pName セットする pName
	 */
	public void setName(String pName) {
		_name = pName;
	}

	/**
	 * @return pCreaeFrom
	 */
	public Date getCreateFrom() {
		return _createFrom;
	}
	/**
	 * @param pCreaeFrom セットする pCreaeFrom
	 */
	public void setCreateFrom(Date pCreaeFrom) {
		_createFrom = pCreaeFrom;
	}
	
	/**
	 * @return pCreaeTo
	 */
	public Date getCreateTo() {
		return _createTo;
	}
	/**
	 * @param pCreaeTo セットする pCreaeTo
	 */
	public void setCreateTo(Date pCreaeTo) {
		_createTo = pCreaeTo;
	}
	
	/**
	 * @return pUpdateFrom
	 */
	public Date getUpdateFrom() {
		return _updateFrom;
	}
	/**
	 * @param pUpdateFrom セットする pUpdateFrom
	 */
	public void setUpdateFrom(Date pUpdateFrom) {
		_updateFrom = pUpdateFrom;
	}
	
	/**
	 * @return pUpdateTo
	 */
	public Date getUpdateTo() {
		return _updateTo;
	}
	/**
	 * @param pUpdateTo セットする pUpdateTo
	 */
	public void setUpdateTo(Date pUpdateTo) {
		_updateTo = pUpdateTo;
	}

	/**
	 * @return pLastAccessFrom
	 */
	public Date getLastAccessFrom() {
		return _lastAccessFrom;
	}
	
	/**
	 * @param pLastAccessFrom セットする pLastAccessFrom
	 */
	public void setLastAccessFrom(Date pLastAccessFrom) {
		_lastAccessFrom = pLastAccessFrom;
	}
	
	/**
	 * @return pLastAccessTo
	 */
	public Date getLastAccessTo() {
		return _lastAccessTo;
	}
	
	/**
	 * @param pLastAccessTo セットする pLastAccessTo
	 */
	public void setLastAccessTo(Date pLastAccessTo) {
		_lastAccessTo = pLastAccessTo;
	}
	
	/**
	 * usedateFrom
	 * @return the pUsedateFrom
	 */
	public Date getUseDateFrom() {
		return _useDateFrom;
	}
	/**
	 * @param pUseDateFrom セットする pUseDateFrom
	 */
	public void setUseDateFrom(Date pUseDateFrom) {
		_useDateFrom = pUseDateFrom;
	}
	
	/**
	 * usedateTo
	 * @return the pUsedateTo
	 */
	public Date getUseDateTo() {
		return _useDateTo;
	}
	/**
	 * @param pUseDateTo セットする pUseDateTo
	 */
	public void setUseDateTo(Date pUseDateTo) {
		_useDateTo = pUseDateTo;
	}
	
	/**
	 * @return pUseDateIsNotNULL
	 */
	public int getUseDateIsNotNULL() {
		return _useDateIsNotNULL;
	}
	/**
	 * @param pUseDateIsNotNULL セットする pUseDateIsNotNULL
	 */
	public void setUseDateIsNotNULL(int pUseDateIsNotNULL) {
		_useDateIsNotNULL = pUseDateIsNotNULL;
	}

	/**
	 * @return pBookmarked
	 */
	public int getBookmarked() {
		return _bookmarked;
	}
	/**
	 * @param pBookmarked セットする pBookmarked
	 */
	public void setBookmarked(int pBookmarked) {
		_bookmarked = pBookmarked;
	}
	
	/**
	 * @return pDownloadFrom
	 */
	public Date getDownloadFrom() {
		return _downloadFrom;
	}
	/**
	 * @param pDownloadFrom セットする pDownloadFrom
	 */
	public void setDownloadFrom(Date pDownloadFrom) {
		_downloadFrom = pDownloadFrom;
	}

	/**
	 * @return pDownloadTo
	 */
	public Date getDownloadTo() {
		return _downloadTo;
	}
	/**
	 * @param pDownloadTo セットする pDownloadTo
	 */
	public void setDownloadTo(Date pDownloadTo) {
		_downloadTo = pDownloadTo;
	}

	/**
	 * @return pProductId
	 */
	public String getProductId() {
		return _productId;
	}
	
	/**
	 * @param pProductId セットする pProductId
	 */
	public void setProductId(String pProductId) {
		_productId = pProductId;
	}
	
	/**
	 * @return pProductName
	 */
	public String getProductName() {
		return _productName;
	}
	
	/**
	 * @param pProductName セットする pProductName
	 */
	public void setProductName(String pProductName) {
		_productName = pProductName;
	}
	
	/**
	 * @return pCreatorId
	 */
	public String getCreatorId() {
		return _creatorId;
	}
	
	/**
	 * @param pCreatorId セットする pCreatorId
	 */
	public void setCreatorId(String pCreatorId) {
		_creatorId = pCreatorId;
	}
	
	/**
	 * @return pCreatorName
	 */
	public String getCreatorName() {
		return _creatorName;
	}
	
	/**
	 * @param pCreatorName セットする pCreatorName
	 */
	public void setCreatorName(String pCreatorName) {
		_creatorName = pCreatorName;
	}

	/**
	 * @return pIsFree
	 */
	public int getIsFree() {
		return _isFree;
	}
	/**
	 * @param pIsFree セットする pIsFree
	 */
	public void setIsFree(int pIsFree) {
		_isFree = pIsFree;
	}
	
	/**
	 * @return pIsTrial
	 */
	public int getIsTrial() {
		return _isTrial;
	}
	/**
	 * @param pIsTrial セットする pIsTrial
	 */
	public void setIsTrial(int pIsTrial) {
		_isTrial = pIsTrial;
	}

	/**
	 * sort
	 */
	private ArrayList<DmSortCondition> _sort;
	/**
	 * @return pSort
	 */
	public ArrayList<DmSortCondition> getSort() {
		return _sort;
	}
	/**
	 * @param pSort セットする pSort
	 */
	public void setSort(ArrayList<DmSortCondition> pSort) {
		_sort = pSort;
	}
	
	/**
	 * コンストラクタ(デフォルト)
	 */
	public DmLibrarySheetTemplateSearchCondition() {
		super();
		// 日付の初期条件はSQL的に返さないことにするので、初期値は、NULL相当にしておく
		final Date NULLDATE = new Date(0);
		_createFrom=NULLDATE;
		_createTo=NULLDATE;
		_updateFrom=NULLDATE;
		_updateTo=NULLDATE;
		_lastAccessFrom=NULLDATE;
		_lastAccessTo=NULLDATE;
		_useDateFrom=NULLDATE;
		_useDateTo=NULLDATE;
		_downloadFrom=NULLDATE;
		_downloadTo=NULLDATE;
		// それ以外の条件はSQL的に返さないことにするので、初期値はUndefにしておく
		_useDateIsNotNULL = BOOL3_UNDEF;
		_bookmarked = BOOL3_UNDEF;
		_isFree = BOOL3_UNDEF;
		_isTrial = BOOL3_UNDEF;
	}
	
	/**
	 * 検索条件一時オブジェクトの作成
	 * @param docIdList ドキュメントIDリスト
	 * @param predicate Predicate
	 * @param bindings バインド値
	 */
	@Override
	public <T> void createCondition(ArrayList<String> docIdList, Where<T, Integer> predicate, HashMap<SelectArg, String> bindings) {
		// Becomes true once any clause has been added, so that each later clause is preceded by
		// and(); the first clause never is.
		boolean needAnd = false;
		// Clearing first lets the same Where be reused for another search without earlier clauses
		// carrying over; the bindings map is not cleared here, only on failure.
		predicate.clear();
		// 日付の初期条件
		final Date NULLDATE = new Date(0);
		try {
			// A null list means no id filter, while a non-null list, even an empty one, adds an IN
			// clause; for ["a", "b"] this adds entityId IN (?, ?) and maps the two SelectArgs to
			// "a" and "b".
			if(docIdList != null) {
				if(needAnd) predicate.and();
				needAnd = true;
				ArrayList<SelectArg> valArray = new ArrayList<SelectArg>();
				for(String v : docIdList) {
					SelectArg arg = new SelectArg();
					valArray.add(arg);
					bindings.put(arg, v);
				}
				predicate.in("entityId", valArray);
			}
			if(_type != null) {
				SelectArg arg = new SelectArg();
				if(needAnd) predicate.and();
				needAnd = true;
				predicate.eq("type", arg);
				bindings.put(arg, _type.toString());			}
			if(_name != null) {
				SelectArg arg = new SelectArg();
				if(needAnd) predicate.and();
				needAnd = true;
				// The value is wrapped in % on both sides, so the name "memo" matches any name
				// containing "memo".
				predicate.like("name", arg);
				bindings.put(arg, "%" + _name + "%");
			}
			if(! NULLDATE.equals(_createFrom)) {
				if(needAnd) predicate.and();
				needAnd = true;
				// Dates are passed as literal values rather than SelectArgs, so they add nothing
				// to bindings.
				predicate.ge("create", _createFrom);
			}
			if(! NULLDATE.equals(_createTo)) {
				if(needAnd) predicate.and();
				needAnd = true;
				predicate.le("create", _createTo);
			}
			if(! NULLDATE.equals(_updateFrom)) {
				if(needAnd) predicate.and();
				needAnd = true;
				predicate.ge("update", _updateFrom);
			}
			if(! NULLDATE.equals(_updateTo)) {
				if(needAnd) predicate.and();
				needAnd = true;
				predicate.le("update", _updateTo);
			}
			if(! NULLDATE.equals(_lastAccessFrom)) {
				if(needAnd) predicate.and();
				needAnd = true;
				predicate.ge("lastAccess", _lastAccessFrom);
			}
			if(! NULLDATE.equals(_lastAccessTo)) {
				if(needAnd) predicate.and();
				needAnd = true;
				predicate.le("lastAccess", _lastAccessTo);
			}
			if(! NULLDATE.equals(_useDateFrom)) {
				if(needAnd) predicate.and();
				needAnd = true;
				predicate.ge("useDate", _useDateFrom);
			}
			if(! NULLDATE.equals(_useDateTo)) {
				if(needAnd) predicate.and();
				needAnd = true;
				predicate.le("useDate", _useDateTo);
			}
			// With a type filter already present, this yields type = ? AND (useDate IS NULL OR
			// useDate <= epoch), so rows with a null use date or one at or before the epoch both
			// match.
			if(_useDateIsNotNULL == DmLibrarySheetTemplateSearchCondition.BOOL3_FALSE) {
				// 使用日がないもののみ (or() takes its two clauses from the stack, so the and() joins it afterwards)
				predicate.or(predicate.isNull("useDate"), predicate.le("useDate", NULLDATE));
				if(needAnd) predicate.and(2);
				needAnd = true;
			} else if(_useDateIsNotNULL != DmLibrarySheetTemplateSearchCondition.BOOL3_UNDEF) {
				// 使用日が有効なもののみ
				if(needAnd) predicate.and();
				needAnd = true;
				// Strictly after the epoch, the complement of the null-or-epoch test above.
				predicate.gt("useDate", NULLDATE);
			}
			if(_bookmarked != DmLibrarySheetTemplateSearchCondition.BOOL3_UNDEF) {
				// ブックマークの有効・無効
				if(needAnd) predicate.and();
				needAnd = true;
				// The flag becomes a plain boolean column comparison: BOOL3_TRUE gives bookmarked
				// = true, BOOL3_FALSE gives bookmarked = false.
				if(_bookmarked == DmLibrarySheetTemplateSearchCondition.BOOL3_FALSE) {
					predicate.eq("bookmarked", false);
				} else if(_bookmarked == DmLibrarySheetTemplateSearchCondition.BOOL3_TRUE) {
					predicate.eq("bookmarked", true);
				}
			}
			if(! NULLDATE.equals(_downloadFrom)) {
				if(needAnd) predicate.and();
				needAnd = true;
				predicate.ge("download", _downloadFrom);
			}
			if(! NULLDATE.equals(_downloadTo)) {
				if(needAnd) predicate.and();
				needAnd = true;
				predicate.le("download", _downloadTo);
			}
			if(_productId != null) {
				SelectArg arg = new SelectArg();
				if(needAnd) predicate.and();
				needAnd = true;
				predicate.eq("productId", arg);
				bindings.put(arg, _productId);
			}
			if(_productName != null) {
				SelectArg arg = new SelectArg();
				if(needAnd) predicate.and();
				needAnd = true;
				predicate.like("productName", arg);
				bindings.put(arg, "%" + _productName + "%");
			}
			if(_creatorId != null)  {
				SelectArg arg = new SelectArg();
				if(needAnd) predicate.and();
				needAnd = true;
				predicate.eq("creatorId", arg);
				bindings.put(arg, _creatorId);
			}
			if(_creatorName != null)  {
				SelectArg arg = new SelectArg();
				if(needAnd) predicate.and();
				needAnd = true;
				predicate.like("creatorName", arg);
				bindings.put(arg, "%" + _creatorName + "%");
			}
			if(_isFree != DmLibrarySheetTemplateSearchCondition.BOOL3_UNDEF) {
				// 無料フラグで絞込
				if(needAnd) predicate.and();
				needAnd = true;
				if(_isFree == DmLibrarySheetTemplateSearchCondition.BOOL3_FALSE) {
					predicate.eq("isFree", false);
				} else if(_isFree == DmLibrarySheetTemplateSearchCondition.BOOL3_TRUE) {
					predicate.eq("isFree", true);
				}
			}
			if(_isTrial != DmLibrarySheetTemplateSearchCondition.BOOL3_UNDEF) {
				// 試用フラグで絞込
				if(needAnd) predicate.and();
				// needAnd is not set here because no clause follows; a clause added after this one
				// would need needAnd set in this branch first.
				if(_isTrial == DmLibrarySheetTemplateSearchCondition.BOOL3_FALSE) {
					predicate.eq("isTrial", false);
				} else if(_isTrial == DmLibrarySheetTemplateSearchCondition.BOOL3_TRUE) {
					predicate.eq("isTrial", true);
				}
			}
		} catch (SQLException e) {
			// On a builder failure both the Where and the bindings are emptied, so the caller
			// receives no partial condition and no stray values; the error is only logged, not
			// rethrown.
			predicate.clear();
			bindings.clear();
			CmLog.error("Unable to construct where-condition");
		}
	}
	
}
