package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.ICommandProcessor;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.beans.SdDocumentMetaDataBean;
import com.zenvitec.sd.beans.SdTagBean;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.MenuEventListener;
import java.util.ArrayList;
import java.util.List;

// ---------------------------------------------------------------------------
// ノート一覧Fragment
// ---------------------------------------------------------------------------
public class NoteListViewFragment extends CabinetNodeViewFragment
				implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener, MenuEventListener, ICommandProcessor {

	// 他メソッド用の変数
	private Activity _activity;
	private NoteListModeType _NoteListMode;
	// 現在表示しているフォルダ
	CabinetTreeItem _currentDisplayedFolder;
	private DetailGridView _detailView;
	private NoteListGridView _normalView;
	private Resources _res;
	private SimpleGridView _simpleView;
	
	private static class DetailDocumentViewHolder extends DetailViewHolder {
		public ImageView _multiselectCheck;
		public ImageView _templateIcon;
		public ImageView _shareIcon;
		public ImageView _thumbnail;
		public TextView _title;				// タイトル
		public TextView _createDate;		// 作成日時
		public TextView _updateDate;		// 更新日時
		public ImageView _smallTagOverflow;	// 小タグ用
		public ImageView[] _smallTagViews;
		public ImageView _normalTagOverflow;		// 通常タグ用
		public DetailNormalTagView[] _normalTagViews;

		public ImageView _cabinetSync;      // Cabinet同期フラグ
		public ImageView _cabinetSyncWait;      // Cabinet同期待ちフラグ

		/**
		 * Both document holders return 1 from getType.
		 */
		@Override
		public int getType() {
			return 1;
		}
	}

	private static class NormalDocumentViewHolder extends NormalViewHolder {
		public ImageView _multiselectCheck;
		public ImageView _templateIcon;
		public ImageView _shareIcon;
		public ImageView _tagOverflow;
		public ImageView[] _tagViews;
		public TextView _subText;
		public ImageView _cabinetSync;      // Cabinet同期フラグ
		public ImageView _cabinetSyncWait;      // Cabinet同期待ちフラグ

		@Override
		public int getType() {
			return 1;
		}
	}

	/**
	 * The date shown follows the note list sort key: "create" shows the created date, any other
	 * key shows the updated date.
	 */
	private String getDateString(Object metadata) {
		if (MainActivity.getNoteListSortKey().equals("create")) {
			// 作成日時
			return getCreatedDateString(metadata);
		} else {
			// 更新日時
			return getUpdatedDateString(metadata);
		}
	}
	
	private boolean isTemplate(Object metaData) {
		if (metaData instanceof DmDocumentMetaData) {
			DmDocumentMetaData meta = (DmDocumentMetaData)metaData;
			return meta.getTemplateFlg();
		} else {
			return false;
		}
	}

	private static String getMimeType(Object metaData) {
		if (metaData instanceof DmDocumentMetaData) {
			return ((DmDocumentMetaData)metaData).getMimeType();
		} else if (metaData instanceof SdDocumentMetaDataBean) {
			return ((SdDocumentMetaDataBean)metaData).getContentsMimeType();
		}
		// Metadata of an unknown type gives an empty string, so isShareNote returns false for it
		// instead of throwing.
		return "";
	}
	
	private static boolean isShareNote(Object metaData) {
		return getMimeType(metaData).equals("application/vnd.zenvitec.model.atshare");
	}

	private String getNoteCountString(int noteCount) {
		return noteCount + _res.getString(R.string.Cabinet_Note);
	}
	
	/**
	 * Each of the three grid views is visible only in its own mode. Others are made INVISIBLE, not
	 * GONE, so they keep their layout.
	 */
	private void setNormalViewVisibility() {
		if (_NoteListMode == NoteListModeType.NoteListModeType_Normal) {
			_normalView.setVisibility(View.VISIBLE);
		} else {
			_normalView.setVisibility(View.INVISIBLE);
		}
	}

	private void setDetailViewVisibility() {
		if (_NoteListMode == NoteListModeType.NoteListModeType_Detail) {
			_detailView.setVisibility(View.VISIBLE);
		} else {
			_detailView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setSimpleViewVisibility() {
		if (_NoteListMode == NoteListModeType.NoteListModeType_Simple) {
			_simpleView.setVisibility(View.VISIBLE);
		} else {
			_simpleView.setVisibility(View.INVISIBLE);
		}
	}
	
	enum NoteListModeType {
		NoteListModeType_Normal,
		NoteListModeType_Detail,
		NoteListModeType_Simple,
	}

	/**
	 * 指定したアイテムに表示されるタグを取得
	 * 
	 * @param item 取得したいタグを含むアイテム
	 * 
	 * @return タグ情報リスト
	 */
	private List<?> getDisplayTagInfos(Item item) {
		List tagInfos;

		try {
			switch (_currentDisplayedFolder.getType()) {
			case ALL_NOTE:		// 全てのノート、ゴミ箱、テンプレートフォルダ
			case RECYCLE_BIN:
			case TEMPLATE:
				// 該当ノートのタグをすべて表示。
				tagInfos = new ArrayList<TdTagInfoBean>();
				DmDocumentManager dm = DmDocumentManager.getInstance();
				ArrayList<?> tags = dm.getTagIdListForDocument(item.getDocId());
				for (Object tag : tags) {
					tagInfos.add(dm.getTag((String)tag));
                }
				break;
			case LOCAL_ROOT:	// ローカルドライブ	
			case LOCAL_FOLDER:	// ローカルドライブのフォルダ
				// すでに選択されているタグは表示しない。
				tagInfos = new ArrayList<TdTagInfoBean>();
				dm = DmDocumentManager.getInstance();
				tags = dm.getTagIdListForDocument(item.getDocId());
				ArrayList<?> currentTags = TdUtils.getTagNameList(_currentDisplayedFolder.getAbsPath());
				// removeAll changes the list returned by getTagIdListForDocument in place; the
				// tags of the folder being shown are dropped, since they are already implied by
				// the folder.
				tags.removeAll(currentTags);
				for (Object tag : tags) {
					tagInfos.add(dm.getTag((String)tag));
				}
				break;
			case SHARED_DRIVE: // 共有ドライブ用
			case SHARED_DRIVE_OWN: // 共有ドライブ用
			case SHARED_DRIVE_FOLDER: // 共有ドライブのフォルダ
				// すでに選択されているタグは表示しない。
				SdDriveDocumentManager ddmgr = SdDriveManager.getInstance().getDocumentManagerByDriveId(
						item.getDriveId());
				List<String> tags2 = ddmgr.getTagNameListForDocument(item.getDocId());
				currentTags = TdUtils.getTagNameList(_currentDisplayedFolder.getAbsPath());
				// Same as the local case, but here tag names from the drive's document manager are
				// compared, not tag ids.
				tags2.removeAll(currentTags);
				tagInfos = ddmgr.getTags(tags2);
				break;
			// Any other folder type shows no tags. Callers always get a non-null list.
			default:
				tagInfos = new ArrayList<SdTagBean>();
				break;
			}
		} catch (CmException ex) {
			CmLog.error(ex, "[NoteListViewFragment] :: ERROR getDisplayTagInfos:");
			CabinetUtils.dmErrorAnalise(_activity, ex);
			tagInfos = new ArrayList<SdTagBean>();
		}
		return tagInfos;
	}

	/**
	 * タグ表示準備
	 * 
	 * @param holder
	 * @param item
	 */
	private void prepareTagView(NormalDocumentViewHolder holder, Item item) {
		List<?> tagInfos = getDisplayTagInfos(item);
		boolean isOverflow = false;
		// Overflow uses >=, unlike the > in prepareDetailTagView: when the tag count equals the
		// slot count, one slot is given up so the overflow mark fits. With 3 slots and 3 tags, 2
		// icons and the overflow mark are shown.
		if (tagInfos.size() >= holder._tagViews.length) {
			isOverflow = true;
		}

		// タグの表示準備
		int count = Math.min(holder._tagViews.length, tagInfos.size());
		if (isOverflow) {
			// 一つ分スペースを空ける
			count--;
		}

		int i = 0;
		for (; i < count; i++) {
			ImageView v = holder._tagViews[i];
			Object tagInfo = tagInfos.get(i);
			// A TdTagInfoBean (from DmDocumentManager) has its color narrowed from a field; any
			// other entry is taken to be an SdTagBean from a shared drive, so a list holding some
			// other type fails the cast.
			int iconColor = 0;
			if(tagInfo instanceof TdTagInfoBean){
				iconColor = (int)((TdTagInfoBean)tagInfo).color;
			}else{
				iconColor = ((SdTagBean)tagInfo).getColor();
			}
			v.setImageResource(CabinetUtils.getSmallTagImageID(iconColor));
			v.setVisibility(View.VISIBLE);
		}
		for (; i < holder._tagViews.length; i++) {
			holder._tagViews[i].setVisibility(View.GONE);
		}

		// With no tags the first slot is made INVISIBLE rather than GONE, so it still takes up
		// space and the row keeps its height. This indexes slot 0, so _tagViews must never be
		// empty.
		if (tagInfos.size() == 0) {
			// タグがない場合
			holder._tagViews[0].setVisibility(View.INVISIBLE);
		}

		holder._tagOverflow.setVisibility(isOverflow ? View.VISIBLE : View.GONE);
	}

	private void prepareDetailTagView(DetailDocumentViewHolder holder, Item item) {
		List<?> tagInfos = getDisplayTagInfos(item);
		
		// タグの表示準備
		if(_detailView._tagLayout == 0){
			
			for (int i = 0; i < holder._normalTagViews.length; i++) {
				holder._normalTagViews[i].setVisibility(View.GONE);
			}
			
			boolean isOverflow = false;
			// Here every slot can hold a tag; overflow is shown only when tags exceed the slots.
			// With 3 slots and 4 tags, 3 tags and the mark are shown.
			if (tagInfos.size() > holder._smallTagViews.length) {
				isOverflow = true;
			}
		
			int count = Math.min(holder._smallTagViews.length, tagInfos.size());
		
			int i = 0;
			for (; i < count; i++) {
				ImageView v = holder._smallTagViews[i];
				Object tagInfo = tagInfos.get(i);
				int iconColor;
				if(tagInfo instanceof TdTagInfoBean){
					iconColor = (int)((TdTagInfoBean)tagInfo).color;
				}else{
					iconColor = ((SdTagBean)tagInfo).getColor();
				}
				v.setImageResource(CabinetUtils.getSmallTagImageID(iconColor));
				v.setVisibility(View.VISIBLE);
			}
			
			for (; i < holder._smallTagViews.length; i++) {
				holder._smallTagViews[i].setVisibility(View.GONE);
			}

			holder._smallTagOverflow.setVisibility(isOverflow ? View.VISIBLE : View.GONE);
			
		}else{
			
			for (int i = 0; i < holder._smallTagViews.length; i++) {
				holder._smallTagViews[i].setVisibility(View.GONE);
			}
			
			boolean isOverflow = false;
			if (tagInfos.size() > holder._normalTagViews.length) {
				isOverflow = true;
			}
		
			int count = Math.min(holder._normalTagViews.length, tagInfos.size());
		
			int i = 0;
			for (; i < count; i++) {
				DetailNormalTagView v = holder._normalTagViews[i];
				Object tagInfo = tagInfos.get(i);
				int iconColor;
				String tagName;
				if(tagInfo instanceof TdTagInfoBean){
					iconColor = (int)((TdTagInfoBean)tagInfo).color;
					// For local tags the tagId is shown as the label, while shared drive tags use
					// getName.
					tagName = ((TdTagInfoBean)tagInfo).tagId;
				}else{
					iconColor = ((SdTagBean)tagInfo).getColor();
					tagName = ((SdTagBean)tagInfo).getName();
				}
					
				v.setBackgroundResource(CabinetUtils.getTagImageID(iconColor));
				v.setText(tagName);
				v.setVisibility(View.VISIBLE);
			}
			
			for (; i < holder._normalTagViews.length; i++) {
				holder._normalTagViews[i].setVisibility(View.GONE);
			}

			holder._normalTagOverflow.setVisibility(isOverflow ? View.VISIBLE : View.GONE);
			
		}

	}
	
}
