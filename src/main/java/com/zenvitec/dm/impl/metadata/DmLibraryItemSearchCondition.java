/*
 * Holds the filters for a library item search and turns them into an ORMLite where clause with
 * bound arguments. Dates and flags mark "unset" with sentinels rather than null: every date starts
 * at the epoch, new Date(0), and every three-valued flag starts at BOOL3_UNDEF, and
 * createCondition skips any filter still holding its sentinel. Each remaining filter adds one
 * clause, joined by AND in a fixed order. String values go through SelectArg placeholders whose
 * values are recorded in the caller's map, while dates and booleans are passed straight into the
 * clause.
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

public class DmLibraryItemSearchCondition extends DmSearchCondition
{
	/**
	 * 検索タイプ
	 */
	private String _type;
	/**
	 * 検索名前：あいまい検索
	 */
	private String _name;
	/**
	 * 作成日時
	 */
	private Date	_createFrom;			// 作成日From
	private Date	_createTo;				// 作成日To
	/**
	 * 更新日時
	 */
	private Date	_updateFrom;			// 更新日From
	private Date	_updateTo;				// 更新日To
	/**
	 * 最終アクセス
	 */
	private Date	_lastAccessFrom;		// 最終アクセスFrom
	private Date	_lastAccessTo;			// 最終アクセスTo
	/**
	 * 最終利用日
	 */
	private Date	_useDateFrom;			// 最終利用日時From
	private Date	_useDateTo;				// 最終利用日時To
	/**
	 * ダウンロード日時
	 */
	private Date	_downloadFrom;			// ダウンロード日時From
	private Date	_downloadTo;			// ダウンロード日時To
	/**
	 * その他条件
	 */
	private int		_useDateIsNotNULL;
	private int		_bookmarked;			// bookmark
	private String	_productId;				// プロダクトID
	private String	_productName;			// プロダクト名：あいまい検索
	private String	_creatorId;				// 作成者ID
	private String	_creatorName;			// 作成者名：あいまい検索
	private int		_isFree;				// 無償
	private int		_isTrial;				// トライアル：トライアルだけ

	private ArrayList<DmSortCondition> _sort;	// ソート条件

	// 0, 1, -1 3値論理
	public final static int BOOL3_FALSE 	= 0;	// false: 偽
	public final static int BOOL3_TRUE 		= -1;	// true : 真
	public final static int BOOL3_UNDEF 	= 1;	// Undef: 条件無視

	/**
	 *  getter,setter
	 */
	public String getType() {
		return _type;
	}
	public void setType(String type) {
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
		return _updateFrom;
	}
	public void setUpdateFrom(Date updateFrom) {
		this._updateFrom = updateFrom;
	}
	public Date getUpdateto() {
		return _updateTo;
	}
	public void setUpdateTo(Date updateTo) {
		this._updateTo = updateTo;
	}
	public Date getLastAccessFrom() {
		return _lastAccessFrom;
	}
	public void setLastAccessFrom(Date lastAccessFrom) {
		this._lastAccessFrom = lastAccessFrom;
	}
	public Date getLastAccessTo() {
		return _lastAccessTo;
	}
	public void setLastAccessTo(Date lastAccessTo) {
		this._lastAccessTo = lastAccessTo;
	}
	public Date getUseDateFrom() {
		return _useDateFrom;
	}
	public void setUseDateFrom(Date useDateFrom) {
		this._useDateFrom = useDateFrom;
	}
	public Date getUseDateTo() {
		return _useDateTo;
	}
	public void setUseDateTo(Date useDateTo) {
		this._useDateTo = useDateTo;
	}
	public int getUseDateIsNotNULL() {
		return _useDateIsNotNULL;
	}
	public void setUseDateIsNotNULL(int useDateIsNotNULL) {
		this._useDateIsNotNULL = useDateIsNotNULL;
	}
	public int getBookmarked() {
		return _bookmarked;
	}
	public void setBookmarked(int bookmarked) {
		this._bookmarked = bookmarked;
	}
	public Date getDownloadFrom() {
		return _downloadFrom;
	}
	public void setDownloadFrom(Date downloadFrom) {
		this._downloadFrom = downloadFrom;
	}
	public Date getDownloadTo() {
		return _downloadTo;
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
		return _productName;
	}
	public void setProductName(String productName) {
		this._productName = productName;
	}
	public String getCreatorId() {
		return _creatorId;
	}
	public void setCreatorId(String creatorId) {
		this._creatorId = creatorId;
	}
	public String getCreatorName() {
		return _creatorName;
	}
	public void setCreatorName(String creatorName) {
		this._creatorName = creatorName;
	}
	public int getIsFree() {
		return _isFree;
	}
	public void setIsFree(int isFree) {
		this._isFree = isFree;
	}
	public int getIsTrial() {
		return _isTrial;
	}
	public void setIsTrial(int isTrial) {
		this._isTrial = isTrial;
	}
	public ArrayList<DmSortCondition> getSort() {
		return _sort;
	}
	/**
	 * The list is stored as given, not copied, and DmLibraryItemMetaDataManager reads it when
	 * building sort descriptors; a null list means no sorting.
	 */
	public void setSort(ArrayList<DmSortCondition> sort) {
		this._sort = sort;
	}

	/**
	 * Constructor
	 */
	public DmLibraryItemSearchCondition(){
		// One epoch Date marks every range bound as unset; because createCondition compares with
		// equals, a bound that really is the epoch cannot be expressed and is ignored.
		Date undefDate = new Date(0);

		this._createFrom 		= undefDate;  //三値化
		this._createTo 			= undefDate;  //三値化
		this._updateFrom 		= undefDate;  //三値化
		this._updateTo 			= undefDate;  //三値化
		this._lastAccessFrom	= undefDate;  //三値化
		this._lastAccessTo 		= undefDate;  //三値化
		this._useDateFrom 		= undefDate;  //三値化
		this._useDateTo 		= undefDate;  //三値化
		this._downloadFrom 		= undefDate;  //三値化
		this._downloadTo 		= undefDate;  //三値化

		// Flags must start at BOOL3_UNDEF, which is 1, because the int default 0 is BOOL3_FALSE
		// and would otherwise filter every flag to false.
		this._useDateIsNotNULL	= BOOL3_UNDEF;
		this._bookmarked 		= BOOL3_UNDEF;
		this._isFree 			= BOOL3_UNDEF;	
		this._isTrial 			= BOOL3_UNDEF;	
	}

	// @see DmSearchCondition
	@Override
	public <T> void createCondition(ArrayList<String> docIdList, Where<T, Integer> preClear, HashMap<SelectArg, String> additionalArgs) {

		// isAnd records whether a clause is already on the where stack, so and() is called only
		// from the second clause on; with no filters set, the where stays empty.
		boolean isAnd = false;

		//すべてのコンディションクリア
		preClear.clear();

		// Compared with equals against each date field, so any Date whose time is 0 ms counts as
		// unset, not only the constructor's instance.
		Date undefDate = new Date(0);

		try {
			// A null list adds no ID filter. Otherwise each ID gets its own placeholder, so ["a",
			// "b"] yields entityId IN (?, ?) with both placeholders mapped to their strings.
			if(docIdList != null) {
				if(isAnd) preClear.and();
				isAnd = true;

				ArrayList<SelectArg> selectArgList = new ArrayList<SelectArg>();
				for (String str: docIdList) {
					SelectArg selectArg = new SelectArg();
					selectArgList.add(selectArg);
					additionalArgs.put(selectArg, str);
				}
				preClear.in("entityId", selectArgList);
			}

			// Type is an exact match bound through a placeholder.
			if(_type != null) {
				SelectArg selectArg = new SelectArg();
				if(isAnd) preClear.and();
				isAnd = true;
				preClear.eq("type", selectArg);
				additionalArgs.put(selectArg, _type.toString());
			}
			// The value is wrapped in % on both sides for a substring match, so "abc" binds
			// "%abc%"; any % or _ inside the value also act as LIKE wildcards.
			if(_name != null) {
				SelectArg selectArg = new SelectArg();
				if(isAnd) preClear.and();
				isAnd = true;
				preClear.like("name", selectArg);
				additionalArgs.put(selectArg, "%"+_name+"%");
			}
			// From bounds use ge and To bounds use le, so both ends of every date range are
			// inclusive, and either end may be set alone.
			if(!undefDate.equals(_createFrom)){
				if(isAnd) preClear.and();
				isAnd = true;
				preClear.ge("create", _createFrom);
			}
			if(!undefDate.equals(_createTo)){
				if(isAnd) preClear.and();
				isAnd = true;
				preClear.le("create", _createTo);
			}
			if(!undefDate.equals(_updateFrom)){
				if(isAnd) preClear.and();
				isAnd = true;
				preClear.ge("update", _updateFrom);
			}
			if(!undefDate.equals(_updateTo)){
				if(isAnd) preClear.and();
				isAnd = true;
				preClear.le("update", _updateTo);
			}
			if(!undefDate.equals(_lastAccessFrom)){
				if(isAnd) preClear.and();
				isAnd = true;
				preClear.ge("lastAccess", _lastAccessFrom);
			}
			if(!undefDate.equals(_lastAccessTo)){
				if(isAnd) preClear.and();
				isAnd = true;
				preClear.le("lastAccess", _lastAccessTo);
			}
			if(!undefDate.equals(_useDateFrom)){
				if(isAnd) preClear.and();
				isAnd = true;
				preClear.ge("useDate", _useDateFrom);
			}
			if(!undefDate.equals(_useDateTo)){
				if(isAnd) preClear.and();
				isAnd = true;
				preClear.le("useDate", _useDateTo);
			}

			// FALSE matches rows without a use date (null or not after epoch); any other value
			// than UNDEF adds useDate > epoch.
			if(_useDateIsNotNULL != BOOL3_UNDEF) {
				if (_useDateIsNotNULL == BOOL3_FALSE) {
					// or() takes its two clauses from the stack, so the and() joins it afterwards.
					preClear.or(preClear.isNull("useDate"), preClear.le("useDate", undefDate));
					if(isAnd) preClear.and(2);
				} else {
					if(isAnd) preClear.and();
					preClear.gt("useDate", undefDate);
				}
				isAnd = true;
			}

			// For bookmarked, isFree and isTrial, BOOL3_FALSE and BOOL3_TRUE compare the column
			// with false and true respectively.
			if(_bookmarked != BOOL3_UNDEF) {
				if(isAnd) preClear.and();
				isAnd = true;
				if (_bookmarked == BOOL3_FALSE) {
					preClear.eq("bookmarked", false);
				} else if (_bookmarked == BOOL3_TRUE){
					preClear.eq("bookmarked", true);
				}
			}

			// Download bounds follow the same sentinel and inclusive rule as the other dates; they
			// are simply added after the flag filters in clause order.
			if(!undefDate.equals(_downloadFrom)){
				if(isAnd) preClear.and();
				isAnd = true;
				preClear.ge("download", _downloadFrom);
			}
			if(!undefDate.equals(_downloadTo)){
				if(isAnd) preClear.and();
				isAnd = true;
				preClear.le("download", _downloadTo);
			}

			if(_productId != null) {
				SelectArg selectArg = new SelectArg();
				if(isAnd) preClear.and();
				isAnd = true;
				preClear.eq("productId", selectArg);
				additionalArgs.put(selectArg, _productId);
			}

			// Product and creator names use the same substring LIKE as name, while their IDs use
			// an exact eq.
			if(_productName != null) {
				SelectArg selectArg = new SelectArg();
				if(isAnd) preClear.and();
				isAnd = true;
				preClear.like("productName", selectArg);
				additionalArgs.put(selectArg, "%"+_productName+"%");
			}

			if(_creatorId != null) {
				SelectArg selectArg = new SelectArg();
				if(isAnd) preClear.and();
				isAnd = true;
				preClear.eq("creatorId", selectArg);
				additionalArgs.put(selectArg, _creatorId);
			}

			if(_creatorName != null) {
				SelectArg selectArg = new SelectArg();
				if(isAnd) preClear.and();
				isAnd = true;
				preClear.like("creatorName", selectArg);
				additionalArgs.put(selectArg, "%"+_creatorName+"%");
			}

			if(_isFree != BOOL3_UNDEF) {
				if(isAnd) preClear.and();
				isAnd = true;
				if (_isFree == BOOL3_FALSE) {
					preClear.eq("isFree", false);
				} else if (_isFree == BOOL3_TRUE){
					preClear.eq("isFree", true);
				}
			}

			// As the last filter, it does not update isAnd, since no clause follows it.
			if(_isTrial != BOOL3_UNDEF) {
				if(isAnd) preClear.and();
				if (_isTrial == BOOL3_FALSE) {
					preClear.eq("isTrial", false);
				} else if (_isTrial == BOOL3_TRUE){
					preClear.eq("isTrial", true);
				}
			}

		} catch (SQLException ex) {
			// The exception is not rethrown: both the where clause and the argument map are
			// emptied, so the caller gets an empty condition with no leftover placeholders, and
			// only a log entry records the failure.
			preClear.clear();
			additionalArgs.clear();
			CmLog.error("Unable to construct where-condition");
		}
	}

}
