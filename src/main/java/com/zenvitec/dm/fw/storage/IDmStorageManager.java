package com.zenvitec.dm.fw.storage;

import java.io.InputStream;

/**
 * com.zenvitec.dm.fw.storage <br>
 *
 * ストレージへアクセスさせるための機能のインターフェイスです。
 *
 */
public interface IDmStorageManager {
	/**
	 * 指定された入力ストリームをこのストレージ上のファイルに書き込みます。<br>
	 * 引数 path で指定されたファイルが存在しない場合は、新たにファイルを作成します。
	 * @param in 入力ファイル・ストリーム。
	 * @param path DB ファイル位置からの相対でのファイルパス。
	 * @param overwrite 書き込み先のファイルがすでに存在する場合に上書きするかどうか。
	 * @return true 操作に成功した場合。<br>
	 * 			  false 書き込みに失敗した場合。
	 */
	boolean write(InputStream in, String path, boolean overwrite);

	/**
	 * 指定したファイルから入力ストリームを取得します。<br>
	 * 引数 path で指定したファイルが存在しない場合はエラー
	 * @param path　DB ファイル位置からの相対でのファイルパス。
	 * @return 引数で指定したファイルからの入力ストリーム。
	 */
	InputStream read(String path);

	/**
	 * 指定したファイルを削除します。<br>
	 * @param path　DB ファイル位置からの相対でのファイルパス。
	 * @return true : 削除に成功した場合はもちろん、指定した path が存在しない場合にも true となります。
	 * 			false: ファイルは存在するが削除に失敗した場合。
	 */
	boolean delete(String path);

	/**
	 * 指定したファイルを指定したディレクトリにムーブしファイル名をリネームします。
	 * @param from ソースファイルの DB ファイル位置から相対パス。
	 * @param to　ムーブ先ディレクトリとファイル名の連結パス。<br>
	 * @param overwrite true : ムーブ先のファイルがすでに存在することが確認できた場合エラーにせず、<br>
	 * 			ムーブ先にあるファイルを削除して新たに移動をします。<br>
	 * 			false: ムーブ先のファイルが存在する事がわかった場合エラーとなります。
	 * @return true 操作に成功した場合。<br>
	 * 			  false 失敗した場合。
	 */
	boolean move(String from, String to, boolean overwrite);

	/**
	 * 指定したファイルを指定したディレクトリにコピーします。
	 * @param from コピーするソース・ファイルの DB ファイル位置から相対パス。
	 * @param to　コピー先のディレクトリとファイル名の連結パス。
	 * @param overwrite true : ムーブ先のファイルがすでに存在することが確認できた場合エラーにせず、<br>
	 * 			ムーブ先にあるファイルを削除して新たに移動をします。<br>
	 * 			false: ムーブ先のファイルが存在する事がわかった場合エラーとなります。
	 * @return true 操作に成功した場合。<br>
	 * 			  false 失敗した場合。
	 */
	boolean copy(String from, String to, boolean overwrite);

	/**
	 * このストレージマネージャが管理できるデータ領域のルートパスを取得します。
	 * @return 管理できるデータ領域のルートパス。
	 */
	String getDataRootPath();

	/**
	 * このストレージマネージャが管理できるキャッシュ領域のルートパスを取得します。
	 * @return 管理できるキャッシュ領域のルートパス。
	 */
	String getCacheRootPath();

	/**
	 * 指定したキャッシュ・ファイルを指定したディレクトリにコピーします。
	 * @param from コピーするソース・ファイルのルート・キャッシュ位置から相対パス。
	 * @param to　コピー先のディレクトリとファイル名の連結パス。
	 * @param overwrite true : ムーブ先のファイルがすでに存在することが確認できた場合エラーにせず、<br>
	 * 			ムーブ先にあるファイルを削除して新たに移動をします。<br>
	 * 			false: ムーブ先のファイルが存在する事がわかった場合エラーとなります。
	 * @return true 操作に成功した場合。<br>
	 * 			  false 失敗した場合。
	 */
	boolean copyCache(String from, String to, boolean overwrite);

	/**
	 * 指定したファイルを削除します。<br>
	 * @param path ルート・キャッシュ位置からの相対での削除対象のファイルパス。
	 * @return true : 削除に成功した場合はもちろん、指定した path が存在しない場合にも true となります。
	 * 			false: ファイルは存在するが削除に失敗した場合。
	 */
	boolean deleteCache(String path);

	/**
	 * 指定したキャッシュ・ファイルを指定したディレクトリにムーブし、ファイル名をリネームします。
	 * @param from ソースファイルのルート・キャッシュ位置からの相対パス。
	 * @param to　ムーブ先ディレクトリとファイル名の連結パス。<br>
	 * @param overwrite true : ムーブ先のファイルがすでに存在することが確認できた場合エラーにせず、<br>
	 * 			ムーブ先にあるファイルを削除して新たに移動をします。<br>
	 * 			false: ムーブ先のファイルが存在する事がわかった場合エラーとなります。
	 * @return true 操作に成功した場合。<br>
	 * 			false 失敗した場合。
	 */
	boolean moveCache(String from, String to, boolean overwrite);

	/**
	 * 指定したファイルから入力ストリームを取得します。<br>
	 * 引数 path で指定したファイルが存在しない場合はエラー
	 * @param path ルート・キャッシュ位置からの相対でのキャッシュ・ファイルパス。
	 * @return 引数で指定したファイルからのキャッシュ・ファイル入力ストリーム。
	 */
	InputStream readCache(String path);

	/**
	 * 指定された入力ストリームをキャッシュ・ファイルに書き込みます。<br>
	 * @param in 入力ファイル・ストリーム。
	 * @param to ルート・キャッシュ位置からの相対での書き込み先ファイルパス。
	 * @param overwrite 書き込み先のファイルがすでに存在する場合に上書きするかどうか。
	 * @return true 操作に成功した場合。<br>
	 * 			false 書き込みに失敗した場合。
	 */
	boolean writeCache(InputStream in, String to, boolean overwrite);

	/**
	 * 指定したデータ・ファイルが存在するかどうかを調べます。
	 * @param path 調べるデータ・ファイルのルート・データ位置からの相対パス。
	 * @return true: 指定のファイルが存在する場合
	 * 		  false: 指定のファイルが存在しない場合
	 */
	boolean exists(String path);

	/**
	 * 指定したキャッシュ・ファイルが存在するかどうかを調べます。
	 * @param path 調べるキャッシュ・ファイルのルート・キャッシュ位置からの相対パス。
	 * @return true: 指定のファイルが存在する場合
	 * 		  false: 指定のファイルが存在しない場合
	 */
	boolean existsCache(String path);

}
