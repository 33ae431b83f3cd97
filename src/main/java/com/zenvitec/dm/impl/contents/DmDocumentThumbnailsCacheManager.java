/*
 * Keeps thumbnail images for documents in the cache area. Each entity has one icon file plus page
 * files named "pagethmb.N", where N counts from 1 by position in the list given. The page count
 * saved to DmDocumentContentsMetaData is what the path lookups use to decide how many pages to
 * try. Reads, writes, copies and deletes all go through the base class cache calls, keyed by
 * entity ID and file name. Save pages through the save methods here so the files and the stored
 * count stay in step.
 */
package com.zenvitec.dm.impl.contents;

import com.zenvitec.cm.Blob;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.fw.contents.DmCacheContext;
import com.zenvitec.dm.fw.contents.DmCacheManagerBaseAbstract;
import com.zenvitec.dm.impl.metadata.DmDocumentContentsMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentContentsMetaData;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * ドキュメントサムネイルキャッシュマネージャクラス
 */
public class DmDocumentThumbnailsCacheManager extends DmCacheManagerBaseAbstract {

	/** コンテンツファイルタイプ:サムネイル */
	public final static String CONTENTS_FILE_TYPE = "thumbnails";

	/** ドキュメント一覧用アイコンサムネイルファイル名：フルパス指定時にエンティティIDに連結する*/
	public final static String ICON_THUMBNAIL_FILE_NAME = "iconthmb" ;

	/** ページサムネイルファイル名:プリフィックス。ページ指定時は「.ページ番号」(1始まり)を連結する*/
	public final static String PAGE_THUMBNAIL_FILE_NAME_PRE = "pagethmb" ;

	protected DmDocumentThumbnailsCacheManager(DmCacheContext aCacheContext) {
		super(aCacheContext);
	}

	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// Private member variable

	/** インスタンス **/
	private static DmDocumentThumbnailsCacheManager _instance
		= new DmDocumentThumbnailsCacheManager(new DmCacheContext(CONTENTS_FILE_TYPE));

	// Private member variable<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    /**
     * 自分自身のインスタンスの参照を返す。
     * @return 自分自身のインスタンス参照
     */
    public static DmDocumentThumbnailsCacheManager getInstance() {
    	// Returns the instance created when the class was initialized.
    	return _instance;
    }

	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// API

	/**
	 * ドキュメントアイコンを保存する
	 * @param aSrcData[in] アイコンサムネイルバイト配列
	 * @param aEntityId[in] 対象のエンティティID
	 * @return 処理結果true：成功、false：失敗
	 */
	public boolean saveIconThumbnail(byte[] aSrcData, String aEntityId) {

		// The icon is written under the fixed name "iconthmb" in the entity's cache, so every save
		// for an entity uses the same name.
		return this.writeCacheDataFromData(aSrcData, aEntityId, ICON_THUMBNAIL_FILE_NAME);
	}

	/**
	 * ページサムネイルを保存する
	 * @param aSrcDatas[in] ページサムネイルのバイト配列
	 * @param aEntityId[in] 対象のエンティティID
	 * @return 処理結果true：成功、false：失敗
	 */
	public boolean savePageThumbnailFromList(ArrayList<byte[]> aSrcDatas, String aEntityId) {

		boolean ret = false;
		// A null list counts as a failure: nothing is written and the metadata is left alone.
		if(aSrcDatas == null) {
			return ret;
		}

		int pageCnt = 0;
		for (byte[] srcData : aSrcDatas) {
			// The counter goes up before the null check, so page numbers follow list position. For
			// [a, null, b] the files are pagethmb.1 and pagethmb.3, and the stored count is 3.
			pageCnt++;

			if(srcData == null) {
				continue;
			}

			String fileName = PAGE_THUMBNAIL_FILE_NAME_PRE + "." + pageCnt;
			ret = this.writeCacheDataFromData(srcData, aEntityId, fileName);
			// The first failed write ends the method with false before the metadata is touched;
			// pages written earlier in the loop stay in the cache.
			if(!ret) {
				return ret;
			}
		}

		// メタデータ上のページサムネイル数の更新
		DmDocumentContentsMetaDataManager metaMgr = DmDocumentContentsMetaDataManager.getInstance();
		// Metadata is fetched, or created for this entity if absent, so the page count is recorded
		// either way.
		DmDocumentContentsMetaData metaData = (DmDocumentContentsMetaData)metaMgr.getMetaData(aEntityId);
		if (metaData == null) {
			metaData = (DmDocumentContentsMetaData)metaMgr.newMutableDataObject();
			metaData.setEntityId(aEntityId);
		}

		// ページ数の設定
		metaData.setPageThumbnailsCount(pageCnt);
		// The creation time is set to now, taken through DmUtils as a number and turned back into
		// a date.
		metaData.setPageThumbnailsCreate(DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()));

		// サムネイルメタデータのの保存
		metaMgr.putMetaData(metaData);

		// An empty list also reaches this point, storing a count of 0 and returning true.
		return true;
	}

	/**
	 * ドキュメントアイコンパスを取得する
	 * @param aEntityId[in] 対象のエンティティID
	 * @return アイコンサムネイルパス
	 */
	public String getIconThumbnailPath(String aEntityId) {

		// The path comes from the base class for the entity ID and the fixed name "iconthmb".
		return getCacheFilePath(aEntityId, ICON_THUMBNAIL_FILE_NAME);
	}

	/**
	 * 本アイコンサムネイルのファイルが存在するかを調べる。
	 *
	 * @param aEntityId[in] 対象のエンティティID
	 * @return true:存在する、false:存在しない
	 */
	public boolean isExistsIconThumbnailFile(String aEntityId) {
		String iconFilePath = getIconThumbnailPath(aEntityId);
		File iconFile = new File(iconFilePath);

		// Checks the file system directly rather than through the base class cache calls.
		return iconFile.exists();
	}

	/**
	 * ドキュメントThumnailsパス配列を取得する
	 * @param aEntityId[in] 対象のエンティティID
	 * @return サムネイルパス配列
	 */
	public ArrayList<String> getThumbnailsPath(String aEntityId) {

		// メタをして、キャッシュの場所を使って、cachefilePathを作成する
        DmDocumentContentsMetaDataManager metaMgr = DmDocumentContentsMetaDataManager.getInstance();
        // The stored page count decides which pages are looked up, so page files saved without a
        // metadata update are not listed.
        DmDocumentContentsMetaData metaData = (DmDocumentContentsMetaData)metaMgr.getMetaData(aEntityId);

        if (metaData == null) {
        	// An entity with no metadata gets null, not an empty list.
        	return null;
        }

		// The bound is count + 1 so the loop visits pages 1 through count. With a count of 3 it
		// builds entries for pagethmb.1, .2 and .3, and list index 0 holds page 1.
		int pageCountBnd = metaData.getPageThumbnailsCount() + 1;

		ArrayList<String> ret = new ArrayList<String>(pageCountBnd - 1);
		for(int i = 1; i < pageCountBnd; i++) {
			String fileName = PAGE_THUMBNAIL_FILE_NAME_PRE + "." + i;
			String filePath = getCacheFilePath(aEntityId, fileName);

			// Each page keeps its slot: a missing file adds null, so the list size always equals
			// the stored count.
			if(filePath != null & existsCacheData(aEntityId, fileName)) {
				ret.add(filePath);
			} else {
				ret.add(null);
			}
		}

		return ret;
	}

	/**
	 * 指定した位置のドキュメントThumnailsパスを返す
	 * @param aEntityId[in] 対象のエンティティID
	 * @param aStartIndex[in] 取得したいThumnailsのインデックス(0スタート)
	 * @return 指定した位置のパス
	 */
	public String getThumbnailsPath(String aEntityId, int aStartIndex) {

		// メタをして、キャッシュの場所を使って、cachefilePathを作成する
        DmDocumentContentsMetaDataManager metaMgr = DmDocumentContentsMetaDataManager.getInstance();
        DmDocumentContentsMetaData metaData = (DmDocumentContentsMetaData)metaMgr.getMetaData(aEntityId);

        if (metaData == null) {
        	return null;
        }

        // The index is zero-based and must lie between 0 and count - 1; with a count of 3, an
        // index of 3 or -1 returns null.
        if(aStartIndex < 0 || metaData.getPageThumbnailsCount()  <= aStartIndex) {
        	return null;
        }

		String ret = null;

		// Converts the zero-based index to the one-based file number, so index 2 reads pagethmb.3.
		String fileName = PAGE_THUMBNAIL_FILE_NAME_PRE + "." + (aStartIndex + 1);
		String filePath = getCacheFilePath(aEntityId, fileName);

		if(filePath != null && existsCacheData(aEntityId, fileName)) {
			ret = filePath;

		}
		// Null is also returned when the index is in range but that page's file is not in the
		// cache.
		return ret;
	}

	/**
	 * ドキュメントアイコンを削除する
	 * @param aEntityId[in] 対象のエンティティID
	 * @return 処理結果true：成功、false：失敗
	 */
	public boolean deleteIconThumbnail(String aEntityId) {

		// Removes only the icon file; page thumbnails and metadata are not changed.
		return deleteCacheData(aEntityId, ICON_THUMBNAIL_FILE_NAME);
	}

	/**
	 * ドキュメントサムネイル一覧を削除する
	 * @param aEntityId[in] 対象のエンティティID
	 * @return 処理結果true：成功、false：失敗
	 */
	public boolean deletePageThumbnails(String aEntityId) {

		// pagethmbではじまるファイルを全て消す。
		// キャッシュディレクトリ配下のpagethmbではじまるファイル一覧を取得する
		File entityDir = getCacheDir(aEntityId);
		if(!entityDir.exists()) {
			// With no cache directory there is nothing to delete, and that counts as success.
			return true;
		}

		// キャッシュディレクトリ配下に対するファイルリストを生成する
		File[] files = entityDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File aDir, String aFileName) {

				// Any file whose name begins with "pagethmb" is matched, whatever page number
				// follows.
				if(aFileName.startsWith(PAGE_THUMBNAIL_FILE_NAME_PRE)) {
					return true;
				}

				return false;
			}
		});

		// ファイル数分、キャッシュ削除を呼び出す
		for(File file: files) {
			String entityId = file.getName();

			// The local entityId holds a file name. The text from its last dot onward is cut off,
			// and the rest is passed to deleteCacheData under the caller's entity ID.
			int dotIndex = entityId.lastIndexOf(".");
			entityId = entityId.substring(0, dotIndex);

			deleteCacheData(aEntityId, entityId);
		}

		// Metadata is not updated here, so the stored page count still refers to the deleted
		// pages.
		return true;
	}

	/**
	 * ドキュメントアイコンを別のエンティティにコピーする
	 *
	 * <br> @param aFromEntityId[in] コピー元のエンティティID
	 * <br> @param aToEntityId[in] コピー先のエンティティID
	 * <br> @return 処理結果true：成功、false：失敗
	 */
	public boolean copyIconThumbnail(String aFromEntityId, String aToEntityId) {

		// Copies the single icon file, using the name "iconthmb" on both sides.
		return copyCacheData(aFromEntityId, ICON_THUMBNAIL_FILE_NAME, aToEntityId, ICON_THUMBNAIL_FILE_NAME);
	}

	/**
	 * ドキュメントページサムネイル一覧を別のエンティティにコピーする
	 * @param  aFromEntityId[in] コピー元のエンティティID
	 * @param aToEntityId[in] コピー先のエンティティID
	 * @return 処理結果true：成功、false：失敗
	 */
	public boolean copyPageThumbnails(String aFromEntityId, String aToEntityId) {

		// The target's page files are cleared first, so pages the source lacks do not linger from
		// an earlier copy.
		boolean ret = false ;

		// コピー先のサムネイルはまず削除する
		ret = deletePageThumbnails(aToEntityId);
		if(!ret) {
			return ret;
		}

		// コピーの実施
		// コピー元のサムネイルファイル数分、連番のファイル名でコピーする
		File fromEntityDir = getCacheDir(aFromEntityId);
		// A missing source directory is the case reported as false, and by then the target's pages
		// have already been cleared.
		if(!fromEntityDir.exists()) {
			return false;

		}
		File toEntityDir = getCacheDir(aToEntityId);
		// The target directory is created before any file is copied.
		if(!toEntityDir.exists()) {
			toEntityDir.mkdirs();

		}

		// Files are copied under their own page numbers, taken from each file name, so gaps in the
		// numbering are kept.
		File[] files = fromEntityDir.listFiles();
		int index = 1;
		for(File file : files) {

			// Only page files are copied; the icon and any other files in the source directory are
			// skipped.
			if(file.getName().startsWith(PAGE_THUMBNAIL_FILE_NAME_PRE)) {
				String entityId = file.getName();
				entityId = entityId.substring(0, entityId.lastIndexOf("."));
				// Metadata is not copied, so the target keeps whatever page count it already had
				// stored.
				ret = this.copyCacheData(aFromEntityId, entityId, aToEntityId, entityId);
				index++;
			}
		}

		// Once the source directory exists the result is true, whatever each copy returned.
		ret = true;

		return ret;
	}

	/**
	 * ドキュメントアイコンを保存する
	 * @param aSrcBlob[in] サムネイルBlob
	 * @param aEntityId[in] 対象のエンティティID
	 * @return 処理結果true：成功、false：失敗
	 */
	public boolean saveIconThumbnailFromBlob(Blob aSrcBlob, String aEntityId) {

		// aSrcBlob must be non-null because its data is read directly; the bytes then follow the
		// same path as saveIconThumbnail.
		return this.saveIconThumbnail(aSrcBlob.getData(), aEntityId);

	}

	/**
	 * ドキュメントThumnailsを保存する
	 * @param aSrcBlobs[in] ページサムネイルBlob
	 * @param aEntityId[in] 対象のエンティティID
	 * @return 処理結果true：成功、false：失敗
	 */
	public boolean savePageThumbnailFromBlobList(ArrayList<Blob> aSrcBlobs, String aEntityId) {

		boolean ret = false;
		// Works like savePageThumbnailFromList but takes Blob entries; a null list is a failure.
		if(aSrcBlobs == null) {
			return ret;
		}

		int pageCnt = 0 ;
		for (Blob srcBlob : aSrcBlobs) {
			// Every entry is counted, so a null Blob or one with null data leaves a gap at its
			// position but is still included in the stored count.
			pageCnt++;

			if(srcBlob == null) {
				continue;
			}

			byte[] srcData = srcBlob.getData();
			if(srcData == null) {
				continue;
			}

			String fileName = PAGE_THUMBNAIL_FILE_NAME_PRE + "." + pageCnt;
			ret = this.writeCacheDataFromData(srcData, aEntityId, fileName);
			if(!ret) {
				// Stops at the first failed write, leaving the metadata unchanged and earlier
				// pages in place.
				return ret;
			}
		}

		// メタデータ上のページサムネイル数の更新
		DmDocumentContentsMetaDataManager metaMgr = DmDocumentContentsMetaDataManager.getInstance();
		// Fetches or creates the entity's metadata before recording the count and the time.
		DmDocumentContentsMetaData metaData = (DmDocumentContentsMetaData)metaMgr.getMetaData(aEntityId);
		if (metaData == null) {
			metaData = (DmDocumentContentsMetaData)metaMgr.newMutableDataObject();
			metaData.setEntityId(aEntityId);
		}

		// ページ数の設定
		metaData.setPageThumbnailsCount(pageCnt);
		metaData.setPageThumbnailsCreate(DmUtils.dateFromNumber(DmUtils.nowDateAsNumber()));

		// サムネイルメタデータのの保存
		metaMgr.putMetaData(metaData);

		// Reaching this point means success, including for an empty list, which stores a count of
		// 0.
		return true;
	}
	// API<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
}
