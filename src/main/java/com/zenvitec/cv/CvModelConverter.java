/*
 * Converts models to and from external form by handing each item to a pluggable subconverter,
 * chosen by a string key and a direction. exportModels and importModels wrap their input in a
 * CvConvertItem and ask the item's context for a key. They then pick the first subconverter
 * registered for that key and direction whose accept returns true. Items go into one shared FIFO
 * queue that only the outermost call drains, so calls made during a running conversion just
 * enqueue and return. Any failure empties the queue and surfaces as a CmException.
 */
package com.zenvitec.cv;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * モデル変換を担うクラス
 * 
 * 変換処理の実処理はサブコンバータが担う。
 * 
 */
public class CvModelConverter {
	
	/**
	 * Subconverters per key for the Outgoing direction; list order is lookup priority, since the
	 * first one that accepts an item wins.
	 */
	HashMap<String, List<ICvSubconverter>>	_outgoingSubconvertersDict		= new HashMap<String, List<ICvSubconverter>>();		///<	Outgoingサブコンバータの辞書
	HashMap<String, List<ICvSubconverter>>	_incomingSubconvertersDict		= new HashMap<String, List<ICvSubconverter>>();		///<	Incomingサブコンバータの辞書
	/**
	 * Items waiting to convert, with the head being the one in progress; it is non-empty only
	 * while a drain loop is running, and that is what marks a conversion as busy.
	 */
	ArrayList<CvConvertItem>				_convertQueue					= new ArrayList<CvConvertItem>();					///<	未処理の変換アイテムキュー
	
	// サブコンバータの登録・登録解除

	private HashMap<String, List<ICvSubconverter>> subconvertersDictForType(CvConvertType convertorType) {
		HashMap<String, List<ICvSubconverter>> dict = null;
		
		switch (convertorType) {
		case Outgoing:	
			dict = _outgoingSubconvertersDict;
			break;
		case Incoming:
			dict = _incomingSubconvertersDict;
			break;
		default:
			CmLog.warn("unknown converter type " + convertorType.toString());
			break;
		}
		
		// Null for any type other than Outgoing or Incoming, after a warning; the register and
		// unregister methods check for it.
		return dict;
	}
	
	//	registerSubconverter
	//
	public void registerSubconverter(ICvSubconverter subConverter, CvConvertType convertorType, String key) {
		Map<String, List<ICvSubconverter>> dict = subconvertersDictForType(convertorType);
		if (dict == null) {
			CmLog.error("unknown converter type at registerSubconverter: " + convertorType.toString());
			return;
		}
		// キーに対する配列が存在しなければ生成
		List<ICvSubconverter> converters = dict.get(key);
		// Duplicates are not filtered, so the same subconverter can be added twice, and earlier
		// registrations take priority at lookup.
		if (converters == null) {
			converters = new ArrayList<ICvSubconverter>();
			dict.put(key, converters);
		}
		// 配列に追加
		converters.add(subConverter);
	}
	
	//	unregisterSubconverter
	//
	public void unregisterSubconverter(ICvSubconverter subConverter, CvConvertType convertorType, String key) {
		Map<String, List<ICvSubconverter>> dict = subconvertersDictForType(convertorType);
		if (dict == null) {
			CmLog.error("unknown converter type at unregisterSubconverter:ofType: " + convertorType.toString());
			return;
		}
		// キーに対する配列を取得
		List<ICvSubconverter> converters = dict.get(key);
		// 配列から対象を除去
		if (converters != null) {
			// Removes only the first equal entry; an emptied list stays in the map, so a later
			// lookup for that key fails with CV0047 rather than CV0046.
			converters.remove(subConverter);
		}
	}

	// 以下メイン変換処理
	
	//	変換アイテムに対応するサブコンバータを見つけて変換を実行する
	//
	private void findSubconverterAndConvert(CvConvertItem item)  {
		
		// Read before this item is enqueued: an empty queue means no outer call is draining it, so
		// this call must run the loop itself.
		boolean isConvertingNow = _convertQueue.size() > 0 ? true : false;
		
		//	サブコンバータを見つける
		String key = item.context.subconverterKeyOfItem(item);
		if (key == null) {
			String message = "unknown subconverter";
			throw new CmException("CV0046", message);
		}
		Map<String, List<ICvSubconverter>> dict = subconvertersDictForType(item.convertType);
		List<ICvSubconverter> converters = dict.get(key);
		if (converters == null) {
			String message = String.format("subconverter not found for '%s'", key);
			throw new CmException("CV0046", message);
		}
		// 該当するコンバータがあればアイテムに設定しフラグをtrueにする
		boolean itemIsAccepted =false;
		for (ICvSubconverter converter : converters) {
			// The chosen subconverter is stored on the item and used later by the drain loop.
			if (converter.accept(item)) {
				itemIsAccepted = true;
				item.subconverter = converter;
				break;
			}
		}
		if (!itemIsAccepted) {
			String message = String.format("convert item is not accepted by any converters (key = '%s')", key);
			throw new CmException("CV0047", message);
		}

		// 変換アイテムをキューに追加する
		_convertQueue.add(item);

		// ほかに変換処理が動いていなければ変換実行
		if (!isConvertingNow) {
			try {
				// Items enqueued by nested calls during convert are appended and processed by this
				// same loop in arrival order.
				while (_convertQueue.size() > 0) {
					// アイテムを先頭からひとつとりだす
					final CvConvertItem targetitem = _convertQueue.get(0);
					// コンテキストにこのコンバータを登録
					targetitem.context.converter = this;
					try {
						// 変換処理
						CmLog.info("converting " + targetitem.subconverter.getClass().getName());
						targetitem.context.beginSubconverting(targetitem);
						targetitem.subconverter.convert(targetitem);
						targetitem.context.endSubconverting(targetitem);
						targetitem.context.updateProgress();
						//	アイテムをキューから除去
						_convertQueue.remove(0);
					} finally {
						// コンテキストからコンバータの登録をはずす
						targetitem.context.converter = null;
					}
				}
			} catch (final CmException e) {
				CmLog.error(e);
				// Emptied so that the next call sees an empty queue and starts its own loop; stale
				// items would otherwise make every later call only enqueue.
				_convertQueue.clear();
				throw e;
			} catch (Exception e) {	// NullPointerException などは CmException でくるむ
				CmLog.error(e);
				_convertQueue.clear();
				// Non-CmException failures are wrapped with code CV0048 and the original exception
				// as cause.
				throw new CmException("CV0048", "error in conversion loop.",  e);
			}
		}
	}
	
	///	modelを内部ファイルとして出力
	///	@param		model					入力元モデル
	///	@param		context					convertionContextを渡す
	///	@retval		externalRef				外部保存ファイル
	public Object exportModels(IModel model, CvConvertContext context) {
		CvConvertItem item =new CvConvertItem();
		item.convertType =CvConvertType.Outgoing;
		item.context =context;
		item.model =model;
		findSubconverterAndConvert(item);
		// A nested call returns right after enqueueing, before its item is converted, so it gets
		// whatever externalRef holds at that moment; importModels behaves the same for model.
		return item.externalRef;
	}

	///	内部データファイルexternalRefからモデルを生成
	///	@param		externalRef				外部保存ファイル
	///	@param		context					convertionContextを渡す
	///	@retval		model					出力先モデル
	public IModel importModels(Object externalRef, CvConvertContext context) {
		CvConvertItem item =new CvConvertItem();
		item.convertType =CvConvertType.Incoming;
		item.context =context;
		item.externalRef = externalRef;
		findSubconverterAndConvert(item);
		return item.model;
	}
}
