/*
 * Holds the filter values for a search over library document templates and turns them into an
 * ORMLite where-clause. Each filter has its own "unset" marker, set by the constructor: Date(0)
 * for dates, BOOL3_UNDEF for the three-state flags, null for strings and Undefined for the type.
 * Callers set filters through the setters and then call createCondition. It walks the filters in a
 * fixed order, skips unset ones and joins the rest with AND. Id and text values go through
 * SelectArg placeholders, and their real values are recorded in the caller's setArgs map.
 * createCondition does not read the sort list.
 */
package com.zenvitec.dm.impl.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.metadata.DmSearchCondition;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryDocumentTemplateType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * LibraryDocumentTemplateSearchConditionの情報提供クラス
 * 
 */
public class DmLibraryDocumentTemplateSearchCondition extends	DmSearchCondition
{
	/**
	 * Three-state flag values: for the bookmark, free and trial filters, TRUE or FALSE adds an
	 * equality test, and UNDEF leaves the column unfiltered.
	 */
	public static int BOOL3_TRUE  = -1;
	public static int BOOL3_FALSE = 0;
	public static int BOOL3_UNDEF = 1;

	private String  _resourceId;
	private DmLibraryDocumentTemplateType     _type;
	private String  _name;
	private Date    _createFrom, _createTo;
	private Date    _updateFrom, _updateTo;
	private Date    _lastAccessFrom, _lastAccessTo;
	private Date    _useDateFrom, _useDateTo;
	private Date    _downloadFrom, _downloadTo;
	/**
	 * Three-state. FALSE selects rows with no use date (null or at most the epoch), and UNDEF adds
	 * nothing.
	 */
	private int     _useDateIsNotNULL;
	private int     _bookmarked;
	private String  _productId;
	private String  _productName;
	private String  _creatorId;
	private String  _creatorName;
	private int     _isFree;
	private int     _isTrial;
	private String  _serverId;
	/**
	 * Sort list kept for callers through getSort and setSort. createCondition does not use it.
	 */
	private ArrayList<DmSortCondition> _sort;

	public DmLibraryDocumentTemplateType getType() {
		return _type;
	}
	public void setType(DmLibraryDocumentTemplateType type) {
		this._type = type;
	}

	public String getName() {
		return _name;
	}
	public void setName(String name) {
		this._name = name;
	}

	public Date getCreateFrom() {
		return _createFrom;
	}
	public void setCreateFrom(Date createFrom) {
		this._createFrom = createFrom;
	}

	public Date getCreateTo() {
		return _createTo;
	}
	public void setCreateTo(Date createTo) {
		this._createTo = createTo;
	}

	public Date getUpdateFrom() {
		return this._updateFrom;
	}
	public void setUpdateFrom(Date updateFrom) {
		this._updateFrom = updateFrom;
	}

	public Date getUpdateTo() {
		return this._updateTo;
	}
	public void setUpdateTo(Date updateTo) {
		this._updateTo = updateTo;
	}

	public Date getLastAccessFrom() {
		return this._lastAccessFrom;
	}
	public void setLastAccessFrom(Date lastAccessFrom) {
		this._lastAccessFrom = lastAccessFrom;
	}

	public Date getLastAccessTo() {
		return this._lastAccessTo;
	}
	public void setLastAccessTo(Date lastAccessTo) {
		this._lastAccessTo = lastAccessTo;
	}

	public Date getUseDateFrom() {
		return this._useDateFrom;
	}
	public void setUseDateFrom(Date useDateFrom) {
		this._useDateFrom = useDateFrom;
	}

	public Date getUseDateTo() {
		return this._useDateTo;
	}
	public void setUseDateTo(Date useDateTo) {
		this._useDateTo = useDateTo;
	}

	public int getUseDateIsNotNULL() {
		return this._useDateIsNotNULL;
	}
	public void setUseDateIsNotNULL(int useDateIsNotNULL) {
		this._useDateIsNotNULL = useDateIsNotNULL;
	}

	public int getBookmarked() {
		return this._bookmarked;
	}
	public void setBookmarked(int bookmarked) {
		this._bookmarked = bookmarked;
	}

	public Date getDownloadFrom() {
		return this._downloadFrom;
	}
	public void setDownloadFrom(Date downloadFrom) {
		this._downloadFrom = downloadFrom;
	}

	public Date getDownloadTo() {
		return this._downloadTo;
	}
	public void setDownloadTo(Date downloadTo) {
		this._downloadTo = downloadTo;
	}

	public String getProductId() {
		return _productId;
	}
	public void setProductId(String productId) {
		this._productId = productId;
	}

	public String getProductName() {
		return this._productName;
	}
	public void setProductName(String productName) {
		this._productName = productName;
	}

	public String getCreatorId() {
		return this._creatorId;
	}
	public void setCreatorId(String creatorId) {
		this._creatorId = creatorId;
	}

	public String getCreatorName() {
		return this._creatorName;
	}
	public void setCreatorName(String creatorName) {
		this._creatorName = creatorName;
	}

	public int getIsFree() {
		return _isFree;
	}
	public void setIsFree(int isFree) {
		_isFree = isFree;
	}

	public int getIsTrial() {
		return _isTrial;
	}
	public void setIsTrial(int isTrial) {
		_isTrial = isTrial;
	}

	public String getServerId() {
		return _serverId;
	}
	public void setServerId(String serverId) {
		this._serverId = serverId;
	}

	public String getResourceId() {
		return this._resourceId;
	}
	public void setResourceId(String resourceId) {
		this._resourceId = resourceId;
	}

	public ArrayList<DmSortCondition> getSort() {
		return this._sort;
	}
	public void setSort(ArrayList<DmSortCondition> sort) {
		this._sort = sort;
	}

	/**
	 * Starts every filter as unset, except isTrial. With no setter called and a null docIdList,
	 * createCondition yields only isTrial = false.
	 */
	public DmLibraryDocumentTemplateSearchCondition()
	{
		// One Date(0) instance is the unset marker for all ten date fields.
		Date undef = new Date(0);

		_type = DmLibraryDocumentTemplateType.Undefined;
		_createFrom = undef;
		_createTo   = undef;
		_updateFrom = undef;
		_updateTo   = undef;
		_lastAccessFrom = undef;
		_lastAccessTo   = undef;
		_useDateFrom   = undef;
		_useDateTo     = undef;
		_downloadFrom  = undef;
		_downloadTo    = undef;
		_useDateIsNotNULL = BOOL3_UNDEF;
		_bookmarked    = BOOL3_UNDEF;
		_isFree        = BOOL3_UNDEF;
		_isTrial       = BOOL3_FALSE;	// デフォルト（トライアル以外全て）

		_sort = null;
	}


	/**
	 * Rebuilds wh from the current filters. appendFlag records whether a clause already exists, so
	 * and() is called only between clauses and never before the first. Example: with only name
	 * "abc" set, other fields at their defaults and docIdList null, the result is name LIKE ? AND
	 * isTrial = false, and setArgs maps that placeholder to "%abc%".
	 */
	@Override
	public <T> void createCondition(ArrayList<String> docIdList, Where<T, Integer> wh, HashMap<SelectArg, String> setArgs)
	{
		// オプションで指定されていない条件を除外
		boolean appendFlag = false;
		// Drops clauses left from any earlier call, so the same Where can be built again.
		wh.clear();

		// Compared with equals rather than ==, because this object differs from the one the
		// constructor stored. A date a caller sets to the epoch therefore also counts as unset.
		Date undef = new Date(0);

		try {
			if (docIdList != null) {
				// One placeholder per id, so the ids are bound as values rather than written into
				// the SQL text.
				ArrayList<SelectArg> argList = new ArrayList<SelectArg>();
				for (String docId : docIdList) {
					final SelectArg argDocId = new SelectArg();
					argList.add(argDocId);
					setArgs.put(argDocId, docId);
				}
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;
				wh.in("entityId", argList);		// 指定されたdocId以外を検索対象から除外
			}
			// An Undefined type means templates of every type are searched.
			if (_type != DmLibraryDocumentTemplateType.Undefined) {
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;
				if (_type == DmLibraryDocumentTemplateType.UserAll) { // UserAll は UserDCSynced と UserNotDCSync を含む
					wh.in("type", DmLibraryDocumentTemplateType.UserDCSynced, DmLibraryDocumentTemplateType.UserNotDCSync);
				} else {
					wh.eq("type", _type);
				}
			}
			if (_name != null) {
				final SelectArg argName = new SelectArg();
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;
				// Substring match: the bound value is wrapped in % on both sides, so "abc" becomes
				// "%abc%".
				wh.like("name", argName);
				setArgs.put(argName, "%" + _name + "%");
			}					
			// Date bounds are inclusive (ge and le), and either end may be set alone. For example,
			// only createFrom set gives create >= createFrom with no upper limit.
			if (undef.equals(_createFrom) == false) {
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;
				wh.ge("create", _createFrom);
			}
			if (undef.equals(_createTo) == false) {
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;				
				wh.le("create", _createTo);
			}
			if (undef.equals(_updateFrom) == false) {
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;				
				wh.ge("update", _updateFrom);
			}
			if (undef.equals(_updateTo) == false) {
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;				
				wh.le("update", _updateTo);
			}
			if (undef.equals(_lastAccessFrom) == false) {
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;				
				wh.ge("lastAccess", _lastAccessFrom);
			}
			if (undef.equals(_lastAccessTo) == false) {
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;				
				wh.le("lastAccess", _lastAccessTo);
			}
			if (undef.equals(_useDateFrom) == false) {
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;				
				wh.ge("useDate", _useDateFrom);
			}
			if (undef.equals(_useDateTo) == false) {
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;				
				wh.le("useDate", _useDateTo);
			}
			if (_useDateIsNotNULL == BOOL3_FALSE) {
				// FALSE matches rows without a use date (null or not after epoch); or() takes its
				// two clauses from the stack, so the and() joins it afterwards.
				wh.or(wh.isNull("useDate"), wh.le("useDate", undef));
				if (appendFlag == true) {
					// and(2) combines the two most recent clauses, the conditions built so far and
					// the or group. When nothing came before, the or group stands alone as the
					// first clause.
					wh.and(2);
				}
				appendFlag = true;
			} else if (_useDateIsNotNULL != BOOL3_UNDEF) {
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;
				// Any other value than UNDEF adds useDate > epoch.
				wh.gt("useDate", undef);
			}
			if (_bookmarked != BOOL3_UNDEF) {
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;				
				// FALSE and TRUE become bookmarked = false and bookmarked = true.
				if (_bookmarked == BOOL3_FALSE) {
					wh.eq("bookmarked", false);
				} else if (_bookmarked == BOOL3_TRUE) {
					wh.eq("bookmarked", true);
				}
			}
			if (undef.equals(_downloadFrom) == false) {
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;				
				wh.ge("download", _downloadFrom);
			}
			if (undef.equals(_downloadTo) == false) {
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;				
				wh.le("download", _downloadTo);
			}
			if (_productId != null) {
				final SelectArg argProductId = new SelectArg();
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;
				// Exact match on product id, unlike the product name below, which is a LIKE
				// substring match.
				wh.eq("productId", argProductId);
				setArgs.put(argProductId, _productId);
			}
			if (_productName != null) {
				final SelectArg argProductName = new SelectArg();
				if (appendFlag == true) {
					wh.and();
				}					
				appendFlag = true;				
				// Same substring wrapping as the name filter.
				wh.like("productName", argProductName);
				setArgs.put(argProductName, "%" + _productName + "%");
			}
			if (_creatorId != null) {
				final SelectArg argCreatorId = new SelectArg();
				if (appendFlag == true) {
					wh.and();
				}
				appendFlag = true;
				wh.eq("creatorId", argCreatorId);
				setArgs.put(argCreatorId, _creatorId);
			}
			if (_creatorName != null) {
				final SelectArg argCreatorName = new SelectArg();
				if (appendFlag == true) {
					wh.and();
				}					
				appendFlag = true;				
				// Same substring wrapping as the name filter.
				wh.like("creatorName", argCreatorName);
				setArgs.put(argCreatorName, "%" + _creatorName + "%");
			}
			// Same three-state pattern as bookmarked, applied to isFree.
			if (_isFree != BOOL3_UNDEF) {
				if (appendFlag == true) {
					wh.and();
				}					
				appendFlag = true;				
				if (_isFree == BOOL3_FALSE) {
					wh.eq("isFree", false);
				} else if (_isFree == BOOL3_TRUE) {
					wh.eq("isFree", true);
				}
			}
			// The constructor defaults isTrial to FALSE, so trial templates are excluded unless a
			// caller sets isTrial to TRUE or UNDEF.
			if (_isTrial != BOOL3_UNDEF) {
				if (appendFlag == true) {
					wh.and();
				}					
				appendFlag = true;				
				if (_isTrial == BOOL3_FALSE) {
					wh.eq("isTrial", false);
				} else if (_isTrial == BOOL3_TRUE) {
					wh.eq("isTrial", true);
				}
			}
			// Exact match on resource id. It is the final filter, so no later clause reads
			// appendFlag.
			if (_resourceId != null) {
				final SelectArg argResourceId = new SelectArg();
				if (appendFlag == true) {
					wh.and();
				}			
				wh.eq("resourceId", argResourceId);
				setArgs.put(argResourceId, _resourceId);
			}
		} catch (SQLException e) {
			// On SQLException both the where-clause and the whole setArgs map are emptied, so no
			// partial condition or stray argument remains. The error is only logged, not rethrown.
			wh.clear();
			setArgs.clear();
			CmLog.error("Unable to construct where-condition");
		}
	}


}
