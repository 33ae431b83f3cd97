/*
 * Holds the criteria of a document search and turns the ones the database can evaluate into an
 * ORMLite where clause with bound arguments. These are the title substring, date bounds, template
 * flag, mime type and entity id list. Body text, tags, folder-tag mode, sort and domain are only
 * stored here, for the caller to read during sorting and in-memory filtering. The constructor sets
 * every date to epoch 0, which createCondition treats as unset, so a new condition adds no date
 * clause.
 */
package com.zenvitec.dm.impl.metadata;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.fw.metadata.DmSearchCondition;
import com.zenvitec.dm.fw.metadata.DmSearchDocumentType;
import com.zenvitec.dm.fw.metadata.DmSortCondition;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DmDocumentSearchCondition extends DmSearchCondition {
	/**
	 * Bit flags for the search domain; DmSearchAllDomainMask is their OR, 1 | 2 = 3.
	 */
	public final static int DmSearchFoldersDomainMask = 1;
	public final static int DmSearchTrashDomainMask   = 2;
	public final static int DmSearchAllDomainMask     = DmSearchFoldersDomainMask | DmSearchTrashDomainMask;
	
	/**
	 *　ドキュメント作成日の開始時、終了時
	 */
	private Date _createFrom;
	private Date _createTo;
	
	/**
	 *　ドキュメント変更日の開始時、終了時
	 */
	private Date _updateFrom;
	private Date _updateTo;

	/**
	 * ドキュメントのタイトルの部分文字列
	 */
	private String _title;
	
	/**
	 * ドキュメントのテキストデータの部分文字列
	 */
	private String _text;

	/**
	 * ドキュメントのmimeType
	 */
	private String _mimeType;

	/**
	 * ソート条件
	 */
	private ArrayList<DmSortCondition> _sort;

	/**
	 * 検索対象のタグ
	 */
	private ArrayList<Object> _tags;

	/**
	 * フォルダタグのみを対象とするか
	 */
	private boolean _onlyFolderTag;
	
	/**
	 * フォルダタグのみを対象とした時のタグリスト
	 */
	private ArrayList<Object> _folderTagList;
	
	/**
	 * 検索対象ドキュメント
	 */
	private DmSearchDocumentType _searchDocumentType;
	
	/**
	 * 検索対象領域
	 */
	private Integer _searchDomain;

	
	/**
	 * 作成日の開始時を取得する
	 */
	public Date getCreateFrom() {
		return _createFrom;
	}

	/**
	 * 作成日の開始時を設定する
	 * @param createFrom 作成日の開始時
	 */
	public void setCreateFrom(Date createFrom) {
		this._createFrom = createFrom;
	}

	/**
	 * 作成日の終了時を取得する。
	 * 
	 * @return 作成日の終了時。
	 */
	public Date getCreateTo() {
		return _createTo;
	}

	/**
	 * 作成日の終了時を設定する。
	 * 
	 * @param createTo 作成日の終了時。
	 */
	public void setCreateTo(Date createTo) {
		this._createTo = createTo;
	}
	/**
	 * 変更日の開始時を取得する
	 */
	public Date getUpdateFrom() {
		return _updateFrom;
	}

	/**
	 * 変更日の開始時を設定する
	 * @param updateFrom 変更日の開始時
	 */
	public void setUpdateFrom(Date updateFrom) {
		this._updateFrom = updateFrom;
	}

	/**
	 * 変更日の終了時を取得する。
	 * 
	 * @return 変更日の終了時。
	 */
	public Date getUpdateTo() {
		return _updateTo;
	}

	/**
	 * 変更日の終了時を設定する。
	 * 
	 * @param updateTo 変更日の終了時。
	 */
	public void setUpdateTo(Date updateTo) {
		this._updateTo = updateTo;
	}

	/**
	 * ドキュメントのタイトルの部分文字列を取得する。
	 * 
	 * @return ドキュメントのタイトルの部分文字列。
	 */
	public String getTitle() {
		return _title;
	}

	/**
	 * ドキュメントのタイトルの部分文字列を設定する。
	 * 
	 * @param title ドキュメントのタイトルの部分文字列。
	 */
	public void setTitle(String title) {
		this._title = title;
	}

	/**
	 * ドキュメントのテキストデータの部分文字列を取得する。
	 * 
	 * @return ドキュメントのテキストデータの部分文字列。
	 */
	public String getText() {
		return _text;
	}

	/**
	 * ドキュメントのテキストデータの部分文字列を設定する。
	 * 
	 * @param text ドキュメントのテキストデータの部分文字列。
	 */
	public void setText(String text) {
		this._text = text;
	}

	/**
	 * ドキュメントのmimeTypeを取得する。
	 * 
	 * @return ドキュメントのmimeType
	 */
	public String getMimeType() {
		return _mimeType;
	}

	/**
	 * ドキュメントのmimeTypeを設定する。
	 * 
	 * @param mimeType ドキュメントのmimeType
	 */
	public void setMimeType(String mimeType) {
		this._mimeType = mimeType;
	}


	/**
	 * ソート条件を取得する。
	 * 
	 * @return ソート条件。
	 */
	public ArrayList<DmSortCondition> getSortConditions() {
		return _sort;
	}

	/**
	 * ソート条件を設定する。
	 * 
	 * @param sort ソート条件。
	 */
	public void setSortCondition(ArrayList<DmSortCondition> sort) {
		this._sort = sort;
	}
	
	/**
	 * フォルダタグのみ検索かを取得する。
	 * 
	 * @return　フォルダタグのみ検索ならtrueである。
	 */
	public boolean isOnlyFolderTag() {
		return _onlyFolderTag;
	}

	/**
	 * フォルダタグのみ検索かを設定する。
	 * 
	 * @param onlyFolderTag フォルダタグのみ検索ならtrue
	 */
	public void setOnlyFolderTag(boolean onlyFolderTag) {
		this._onlyFolderTag = onlyFolderTag;
	}

	/**
	 * FolderTagListを取得する。
	 * 
	 * @return　フォルダタグリストを返す。
	 */
	public ArrayList<Object> getFolderTagList() {
		return _folderTagList;
	}

	/**
	 * FolderTagListを設定する。
	 * 
	 * @param folderTagList　フォルダタグリストを指定する。
	 */
	public void setFolderTagList(ArrayList<Object> folderTagList) {
		this._folderTagList = folderTagList;
	}

	/**
	 * 検索ドメイン領域を取得する。
	 * 
	 * @return　検索対象領域を返す。
	 */
	public Integer getSearchDomain() {
		return _searchDomain;
	}

	/**
	 * 検索ドメイン領域を設定する。
	 * 
	 * @param searchDomain　検索対象領域を指定する。
	 */
	public void setSearchDomain(Integer searchDomain) {
		this._searchDomain = searchDomain;
	}

	public ArrayList<Object> getTags() {
		return _tags;
	}

	public void setTags(ArrayList<Object> tags) {
		this._tags = tags;
	}
	
	/**
	 * 指定されたドキュメントの種類を設定する。
	 * @param searchDocumentType
	 */
	public void setSearchDocumentType(DmSearchDocumentType searchDocumentType) {
		_searchDocumentType = searchDocumentType;
	}
	
	/**
	 * 指定されたドキュメントの種類を取得する。
	 */
	public DmSearchDocumentType getSearchDocumentType(){
		return _searchDocumentType;
	}

	/**
	 * Defaults: all document types, the folders domain and folder-tag mode off; title, text, mime
	 * type, tags, folder tag list and sort stay null.
	 */
	public DmDocumentSearchCondition(){
		Date undef = new Date(0);
		_createFrom = undef;
		_createTo = undef;
		_updateFrom = undef;
		_updateTo = undef;
		_searchDocumentType = DmSearchDocumentType.SearchAllType;
		_searchDomain = DmSearchFoldersDomainMask;
		_onlyFolderTag = false;
	}

    @Override
    public <T> void
    createCondition(ArrayList<String> docIdList, Where<T,Integer> predicate, HashMap<SelectArg, String> bindings) {
    	
    	// compound records whether a clause is already present, so and() is emitted only between
    	// clauses; with title and createFrom set, the clause reads title LIKE ? AND create >=
    	// createFrom.
    	boolean compound = false;

    	// Clearing first lets the same Where object be reused across searches; bindings is cleared
    	// only on failure.
    	predicate.clear();

		Date undef = new Date(0);
		try {
			// The title goes into SQL only when no body text is given; with text, the manager
			// checks the title in memory as an alternative match.
			if (_title != null && _text == null) {
				SelectArg title = new SelectArg();
				
				if (compound) {
					predicate.and();
				}
				compound = true;
				
				// The value is bound through a SelectArg, not inlined, and wrapped in % for a
				// substring match: title "memo" binds "%memo%".
				predicate.like("title", title);
				bindings.put(title, "%" + _title + "%");
			}
			// Date.equals compares milliseconds, so any bound other than epoch 0 adds a clause,
			// and a bound deliberately set to epoch 0 is ignored.
			if(!undef.equals(_createFrom)) {
				if (compound) {
					predicate.and();
				}
				compound = true;
				predicate.ge("create", _createFrom);
			}
			if(!undef.equals(_createTo)) {
				if (compound) {
					predicate.and();
				}
				compound = true;
				predicate.le("create", _createTo);
			}
			if(!undef.equals(_updateFrom)) {
				if (compound) {
					predicate.and();
				}
				compound = true;
				predicate.ge("update", _updateFrom);
			}
			if(!undef.equals(_updateTo)) {
				if (compound) {
					predicate.and();
				}
				compound = true;
				predicate.le("update", _updateTo);
			}
			// SearchAllType adds no clause, so both documents and templates are returned.
			if(_searchDocumentType == DmSearchDocumentType.SearchDocument){
				if (compound) {
					predicate.and();
				}
				compound = true;
				predicate.eq("templateFlg",false);
			}
			if(_searchDocumentType == DmSearchDocumentType.SearchTemplate){
				if (compound) {
					predicate.and();
				}
				compound = true;
				predicate.eq("templateFlg",true);
			}
			// The mime type must match exactly; it is bound through a SelectArg like the title.
			if (_mimeType != null) {
				SelectArg selectArg = new SelectArg();
				
				if (compound) {
					predicate.and();
				}
				compound = true;
				
				predicate.eq("mimeType" , selectArg);
				bindings.put(selectArg, _mimeType);
			}
			// Each id gets its own SelectArg in the IN list, so three ids bind three placeholders;
			// compound is not updated because this is the last clause.
			if(docIdList != null) {
				if (compound) {
					predicate.and();
				}
				
				ArrayList<SelectArg> list = new ArrayList<SelectArg>();
				for(String entityId : docIdList) {
					SelectArg selectArg = new SelectArg();
					list.add(selectArg);
					bindings.put(selectArg, entityId);
				}
				predicate.in("entityId", list);
			}
		} catch (SQLException exception) {
			predicate.clear();
			bindings.clear();
			CmLog.error("Unable to construct where-condition");
		}
    }
}
