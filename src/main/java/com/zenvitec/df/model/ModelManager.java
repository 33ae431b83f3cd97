/*
 * Manages a tree of models stored as byte tables inside a state data store, building Model objects
 * only on first use and writing back only what changed. Each model owns one model-table item (data
 * position, parent, child and sibling links) and one preloaded-properties item (type index,
 * version, flag bits). Destroyed items are chained into a boneyard through nextSibling and reused
 * by newModel. An undo table of model indices plus a current position drives undo and redo through
 * performers registered per type. openNew or openExisting must run first; ensureSavedToStateData
 * then writes everything dirty and updates the store header.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.BytesUtils;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.Structured;
import com.zenvitec.cm.mutable.MutableInt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
	モデルを管理する機能の実装
*/
public class ModelManager implements IModelManager {
	/**
		排他制御用
	*/
	ReentrantLock mAutoLocker = new ReentrantLock();

	/**
		状態保存用データの参照
	*/
	private StateData stateData = null;

	/**
		モデルテーブルのデータ
	*/
	private ByteData modelTable = null;

	/**
		モデルテーブルにデータ更新があったかどうかのフラグ
	*/
	private boolean modelTableModified = false;

	/**
		モデルの内容を削除したときの状態保存用データ領域を削除保留するための仮置き領域
	*/
	private List<Long> deletedModelDataList = null;

	/**
		各モデルへの参照配列
	*/
	private List<Model> modelList = null;

	/**
		アンドゥテーブルのデータ
	*/
	private ByteData undoTable = null;

	/**
		アンドゥテーブルにデータ更新があったかどうかのフラグ
	*/
	private boolean undoTableModified = false;

	/**
		プリロード・プロパティーの情報のデータ
		変更されたかどうかにかかわらず、常に同じバッファを使いまわす
		フォーマット :
			ModelManagerPreloadedPropsTableHeaderV2 (V2以前のみ)
			ModelManagerPreloadedPropsTableItem (0)
			ModelManagerPreloadedPropsTableItem (1)
			... 以後、モデルテーブルにある項目数と同じだけ続く
		ModelManagerPreloadedPropsTableItem の typeIndex は INVALID_TYPE_INDEX になる可能性あり。
	*/
	private ByteData preloadedPropsTable = null;

	/**
		preloadedPropsTable のヘッダーのサイズ
			V2以前はヘッダーあり、V3以降は0
	*/
	private int preloadedPropsTableHeaderSize = 0;

	/**
		preloadedPropsTable の情報を変更したかどうか
	*/
	private boolean preloadedPropsTableModified = false;

	/**
		型辞書のデータ
		変更されたかどうかにかかわらず、常に同じバッファを使いまわす
	*/
	private ByteData modelTypeDictionaryData = null;

	/**
		型辞書の内容のキャッシュ
		modelTypeDictionaryDataと内容が一致している必要あるため
			追加のみ（＝modelTypeDictionaryDataにも追加）であり、削除はない
	*/
	private List<String> modelTypeDictionary = null;

	/**
		型辞書の情報を変更したかどうか
	*/
	private boolean modelTypeDictionaryModified = false;

	/**
		型ごとの使用バージョン情報の内容
		フォーマット : Map<String, Set<Integer>>
	*/
	private Map<String, Set<Integer>> versionInfoDictionary = null;

	/**
		バージョン情報辞書の内容を変更したかどうか
	*/
	private boolean versionInfoDictionaryModified = false;

	/**
		registerUndoPerformer()で登録されたもの
		型IDをキーにして Map 的に管理する。
	*/
	private Map<String, IUndoPerformer> undoPerformerDictionary = null;

	/**
		内容が変更されたモデルのリスト
		最初はnullで、内容が変更された時点で生成され、状態保存後に中身がクリアされる
	*/
	private Set<Integer> modifiedModels = null;

	/**
		低メモリ通知を受け取るためのリスナー
	*/
	private LowMemoryListener lowMemoryListener = null;

	/**
		状態保存データの新規作成時およびロード時に採用したい（状態保存データの）バージョン
	*/
	private int preferredStateDataVersion;

	/**
		保存時に状態保存データに設定するバージョン
	*/
	private int currentStateDataVersion;

    /**
    	各種データの状態保存データ上の位置を格納する領域（V3以降。V2以前はnull）
    	キー名
    	  pp : ModelManagerPreloadedPropsTable
		  td : ModelTypeDictionary
		  vi : ModelVersionInfoDictionary
		  ci : CreatorInfo
    	値 : データ位置の下位32bitと上位32bitの2要素のリスト
    */
    private Map<String, List<Number>> extraTable = null;

	/**
		extraTableの内容が変更されたかどうかのフラグ
	*/
	private boolean extraTableModified = false;

	/**
		CreatorInfo を保存する必要があるかどうかのフラグ
	*/
	private boolean creatorInfoNeeded = false;

	/**
	 * Only records the preferred version. No tables exist until openNew or openExisting is called,
	 * and currentStateDataVersion stays 0 until one of them sets it.
	 */
	public ModelManager(int preferredStateDataVersion){
		this.preferredStateDataVersion = preferredStateDataVersion;
		currentStateDataVersion = 0;
		extraTable = null;
		extraTableModified = false;
		creatorInfoNeeded = false;
	}

	protected void destruct(){
		// The lock is reentrant, so openExisting can call this while already holding it. The
		// listener is unregistered first so that a memory warning can no longer reach the tables
		// cleared below.
		mAutoLocker.lock(); try {
			if(lowMemoryListener != null){
				CmUtils.getAppLowMemoryManager().removeLowMemoryEventListener(lowMemoryListener);
				lowMemoryListener.destruct();
				lowMemoryListener = null;
			}
			//モデルの destruct()
			if(modelList != null){
				// Slots are null for models that were never loaded, so only models that were
				// actually built get destruct().
				for(Model model : modelList){
					if(model != null){
						model.destruct();
					}
				}
			}
			//その他のオブジェクトの destroy()
			destroyPreloadPropsData();
			//StateDataの destroy()
			if(stateData != null){
				// The store is destroyed here, so after destruct the manager has no store until
				// openExisting or openNew is given one.
				stateData.destroy();
			}
			//変数のクリア
			stateData = null;
			modelTable = null;
			modelList = null;
			undoTable = null;
			undoPerformerDictionary = null;
			deletedModelDataList = null;
			modifiedModels = null;
		} finally { mAutoLocker.unlock(); }
	}

	/**
		新しく状態データを開いて、モデル管理の初期化処理をする
	*/
	public boolean openNew(final StateData stateDataArg){
		mAutoLocker.lock(); try {
			stateData = stateDataArg;

			//modelTableの作成
			modelTable = new ByteData();
			modelList = new ArrayList<Model>();
			// A new table is just the header with no items: a root index of -1 means an empty
			// tree, and a boneyard index of -1 means there are no freed items to reuse.
			ModelTableHeader mtHeader = new ModelTableHeader(new byte[ModelTableHeader.SIZE], 0);
			mtHeader.set(ModelTableHeader.treeRootIndex, -1);
			mtHeader.set(ModelTableHeader.boneyardTopIndex, -1);
			modelTable.appendBytes(mtHeader.getData());
			modelTableModified = true;

			//undoTableの作成
			undoTable = new ByteData();
			UndoTableHeader utHeader = new UndoTableHeader(new byte[UndoTableHeader.SIZE], 0);
			// An index of 0 with no items makes both canUndo and canRedo return false.
			utHeader.set(UndoTableHeader.currentUndoIndex, 0);
			undoTable.appendBytes(utHeader.getData());
			undoTableModified = true;

			//extraTableを作成（必要なら）
			createExtraData();

			// The null check keeps the listener from being registered a second time if this
			// manager already has one.
			if(lowMemoryListener == null){
				lowMemoryListener = new LowMemoryListener(this);
				CmUtils.getAppLowMemoryManager().addLowMemoryEventListener(lowMemoryListener);
			}
		} finally { mAutoLocker.unlock(); }

		return true;
	}

	/**
		既存の状態データを開いて、モデル管理の初期化処理をする
	*/
	public boolean openExisting(final StateData stateDataArg){
		mAutoLocker.lock(); try {
			// destruct clears any earlier open state, destroys the earlier store and removes the
			// listener, which is why the registration below is repeated.
			destruct(); //クリア
			stateData = stateDataArg;

			//stateDataからの読み込み
			boolean result = false;
			// The header's format version decides whether the data can be opened at all and, later
			// in loadExtraData, which layout the extra data uses.
			StateDataHeader sdHeader = stateData.getHeader();
			// Versions outside the range from V1 to V3 leave result false. The tables are not
			// loaded in that case, and the listener is not registered.
			if(ModelManager.STATE_DATA_VERSION_OLDEST_IN_SUPPORTED > sdHeader.getFormatVersion()){
				// 非常に古いバージョンはサポートせず
				CmLog.error("ModelManager: statedata has too old version %d", sdHeader.getFormatVersion());
			}else if(ModelManager.STATE_DATA_VERSION_NEWEST_IN_SUPPORTED < sdHeader.getFormatVersion()){
				// 開くことができない状態データバージョン
				CmLog.error("ModelManager: statedata has too recent version %d", sdHeader.getFormatVersion());
			} else {
				result = true;
			}
			if(result){
				//modelTableの読み込み・作成
				modelTable = new ByteData(stateData.readData(sdHeader.getModelTablePos()));
				// Model objects are not built here. modelList gets one null slot per table item,
				// and getModel fills a slot on first use. A table holding the header plus five
				// items gives modelCount 5 and five nulls.
				int modelCount = (modelTable.getLength() - ModelTableHeader.SIZE) / ModelTableItem.SIZE;
				modelList = new ArrayList<Model>(modelCount);
				for(int ix = 0; ix < modelCount; ix++){
					modelList.add(null);
				}
				modelTableModified = false; // ロード直後

				//undoTableの読み込み作成
				undoTable = new ByteData(stateData.readData(sdHeader.getUndoTablePos()));
				undoTableModified = false; // ロード直後

				//extraTableの読み込み作成（必要なら）
				loadExtraData();
			}

			if(result && lowMemoryListener == null){
				lowMemoryListener = new LowMemoryListener(this);
				CmUtils.getAppLowMemoryManager().addLowMemoryEventListener(lowMemoryListener);
			}
			return result;
		} catch(Exception e){
			// Any exception while reading ends with the given store being destroyed and false
			// being returned. Tables read before the failure stay in their fields.
			CmLog.error(e, "ModelManager: error in opening state file.");
			if(stateData != null){
				stateData.destroy();
				stateData = null;
			}
			return false;
		} finally { mAutoLocker.unlock(); }
	}

	/**
		modelItemを生成して返す
	*/
	public ModelTableItem getModelItem(final int index){
		// Builds a view at header size plus index times item size over the table's current byte
		// array. The rest of the class relies on set() writing straight into the table bytes and
		// then only raises modelTableModified.
		return new ModelTableItem(modelTable.getByteArray(), ModelTableHeader.SIZE + ModelTableItem.SIZE * index);
	}

	/**
		内容を変更しないが、ModelTableItemの位置を変える場合には、
		インスタンス生成を避けるため reposition()メソッドで位置を設定する。
	*/
	private void repositionModelItem(final ModelTableItem modelItem, final int index){
		// Used in loops that walk many items, such as the child, sibling and boneyard walks, to
		// move one view instead of building a new one per step.
		modelItem.reposition(modelTable.getByteArray(), ModelTableHeader.SIZE + ModelTableItem.SIZE * index);
	}

	/**
		モデルの取得
		未生成の場合は型辞書の型から生成する
	*/
	public Model getModel(final int index){
		// Lazy loading: a null slot means the model was never built, so its type ID is read from
		// the preloaded-properties table and the factory creates it. No lock is taken here;
		// callers such as getModelByID take it.
		Model model = modelList.get(index);
		if(model == null){
			String typeID = (String)getPreloadedProperty("!type", index);
			model = generateModel(typeID, index);
			modelList.set(index, model);
		}
		return model;
	}

	/**
		モデルのインスタンスを生成する
	*/
	private Model generateModel(final String typeID, final int index) {
		return ModelFactory.newModel(typeID, this, index);
	}

	/**
		指定されたモデルのデータを状態保存用データからバイト配列として読み込む
	OutputParam:
		- 戻り値 byte[] : 読み込まれたデータ。データ位置が無ければnull
	*/
	protected byte[] readModelData(final int index){
		//modelDataの読み込み
		//  ModelTableのデータ位置に従って StateDataの readData()で読み込む
		byte[] result = null;
		ModelTableItem modelItem = getModelItem(index);
		// A dataPosition of -1 marks a model whose content was never written or was released by
		// destroyModel, so null is returned without touching the store.
		long dataPosition = modelItem.get(ModelTableItem.dataPosition);
		if(-1L != dataPosition){
			result = stateData.readData(dataPosition);
		}
		return result;
	}

	/**
		モデルのデータを状態保存用データに書き込む
		書き込み結果の新しいデータ位置を ModelTableに書き戻す
	InputParam:
		- data : 書き込むデータ
		- index : 書き込むモデルのインデックス
	*/
	protected void writeModelData(final ByteData data, final int index, final ModelManagerSaveContext context){
		//modelDataの書き込み
		//  StateDataの writeData()で書き込みと、書き込みデータ位置の ModelTable への書き戻し
		ModelTableItem modelItem = getModelItem(index);
		long dataPosition = modelItem.get(ModelTableItem.dataPosition);
		// writeData gets the old position and returns where the data now lives; when the context
		// is cramped, the data length is passed as well. Only a changed position is written into
		// the item and marks the model table dirty.
		long newDataPosition;
		if(context.isCramped()){
			newDataPosition = stateData.writeData(data, dataPosition, data.getLength());
		}else{
			newDataPosition = stateData.writeData(data, dataPosition);
		}
		if(dataPosition != newDataPosition){
			modelItem.set(ModelTableItem.dataPosition, newDataPosition);
			modelTableModified = true;
		}
	}

	/**
		extraTable、各種ExtraData辞書データのデータを新規に生成する
	*/
	private void createExtraData(){
    	//V3未満ではextraTableを作らない
    	currentStateDataVersion = Math.max(ModelManager.STATE_DATA_VERSION_2, preferredStateDataVersion);
    	// New data is created as at least V2. A preferred version of 1 becomes 2, while 3 or more
    	// creates the extraTable and asks for CreatorInfo to be saved.
    	if(currentStateDataVersion < ModelManager.STATE_DATA_VERSION_3){
			extraTable = null;
		}else{
			extraTable = new HashMap<String, List<Number>>();
			extraTableModified = true;
			creatorInfoNeeded = true;
		}

    	// The type dictionary starts empty but is marked modified, so its position is written on
    	// the first save. Version info stays unmodified because a null dictionary has nothing to
    	// store.
    	modelTypeDictionaryData = new ByteData();
    	modelTypeDictionary = new ArrayList<String>();
		modelTypeDictionaryModified = true;
		versionInfoDictionaryModified = false;
		preloadedPropsTable = new ByteData();
    	if(currentStateDataVersion < ModelManager.STATE_DATA_VERSION_3){
			//V2以前は型辞書とバージョン情報の位置をヘッダーに持つ
			ModelManagerPreloadedPropsTableHeaderV2 header = new ModelManagerPreloadedPropsTableHeaderV2(new byte[ModelManagerPreloadedPropsTableHeaderV2.SIZE], 0);
			// Both positions start as -1 until saveExtraDataSubV2 writes the data and stores the
			// positions it gets back.
			header.set(ModelManagerPreloadedPropsTableHeaderV2.modelTypeDicPosition, -1);
			header.set(ModelManagerPreloadedPropsTableHeaderV2.versionInfoPosition, -1);
			preloadedPropsTable.appendBytes(header.getData());
			// The header size is the offset added to every item position in preloadedPropsTable,
			// so item n sits at header size plus n times item size.
			preloadedPropsTableHeaderSize = ModelManagerPreloadedPropsTableHeaderV2.SIZE;
    	}else{
    		// In V3 the positions live in extraTable instead, so items start at byte 0.
    		preloadedPropsTableHeaderSize = 0;
    	}
		preloadedPropsTableModified = true;
	}

	/**
		extraTable、各種ExtraData辞書データをstateDataからロードする
			V3以降は extraTable から、
			V2以前は preloadedPropsTable のヘッダーから各データの位置を得る
	*/
	private void loadExtraData(){
		StateDataHeader sdHeader = stateData.getHeader();
		// The version stored in the data, not the preferred one, picks the reader. The reader may
		// then raise currentStateDataVersion so that the next save upgrades the data.
		if(sdHeader.getFormatVersion() >= ModelManager.STATE_DATA_VERSION_3){
			loadExtraDataSubV3();
		} else {
			loadExtraDataSubV2();
		}
	}

	private void loadExtraDataSubV2(){
		StateDataHeader sdHeader = stateData.getHeader();
		// The flags start clear because the data was just read. Only the V1 rebuild and an upgrade
		// to V3 below mark the table for rewriting.
		preloadedPropsTableModified = false;
		modelTypeDictionaryModified = false;
		versionInfoDictionaryModified = false;

		// In V1 and V2 the header's extra table position points straight at the
		// preloaded-properties table, whose own header holds the type dictionary and version info
		// positions.
		byte[] preloadPropsData = stateData.readData(sdHeader.getExtraTablePos());
		if(ModelManager.STATE_DATA_VERSION_1 == sdHeader.getFormatVersion()){
			// V1 の場合、型辞書の位置の後にバージョン情報の位置を挿入する
			byte[] versionInfoPositionData = new byte[8];
			// Eight bytes holding -1 are spliced in right after the V1 header, and the items
			// follow unchanged. The -1 is later read as the version info position, meaning none is
			// stored.
			BytesUtils.writeSInt64LE(versionInfoPositionData, 0, (long)-1);
			preloadedPropsTable = new ByteData();
			preloadedPropsTable.appendBytes(preloadPropsData, 0, ModelManagerPreloadedPropsTableHeaderV1.SIZE);
			preloadedPropsTable.appendBytes(versionInfoPositionData);
			preloadedPropsTable.appendBytes(preloadPropsData, ModelManagerPreloadedPropsTableHeaderV1.SIZE, (preloadPropsData.length - ModelManagerPreloadedPropsTableHeaderV1.SIZE));
			// Marked modified so that the widened table replaces the V1 bytes on the next save.
			preloadedPropsTableModified = true;
		} else {
			preloadedPropsTable = new ByteData(preloadPropsData);
		}
		ModelManagerPreloadedPropsTableHeaderV2 header = new ModelManagerPreloadedPropsTableHeaderV2(new byte[ModelManagerPreloadedPropsTableHeaderV2.SIZE], 0);
		// The header is copied out before an upgrade strips it from the table, so the dictionary
		// and version positions are still known below.
		System.arraycopy(preloadedPropsTable.getByteArray(), 0, header.getData(), 0, ModelManagerPreloadedPropsTableHeaderV2.SIZE);

		//V3以上が望まれていればextraTableを作成する
		if(preferredStateDataVersion >= ModelManager.STATE_DATA_VERSION_3){
			//  extraTableを組み込む（バージョンを引き上げる）
			//  V2ヘッダーを取り除く
			preloadedPropsTable.removeBytes(0, ModelManagerPreloadedPropsTableHeaderV2.SIZE);
			// With the header removed, item offsets start at 0. The table keeps its old store
			// position under key pp, so the next save rewrites it there, and saveExtraDataSubV3
			// writes the new extraTable at a fresh position.
			preloadedPropsTableHeaderSize = 0;
			preloadedPropsTableModified = true;
			// From here on ensureSavedCore writes the preferred version into the store header on
			// the next save.
			currentStateDataVersion = preferredStateDataVersion;
			extraTable = new HashMap<String, List<Number>>();
			writeExtraTable("pp", sdHeader.getExtraTablePos());
			creatorInfoNeeded = true;
		} else {
			// extraTableを作成しない
			preloadedPropsTableHeaderSize = ModelManagerPreloadedPropsTableHeaderV2.SIZE;
			// Without an upgrade the data stays V2. A V1 input is saved back as V2 because its
			// table was widened above.
			currentStateDataVersion = ModelManager.STATE_DATA_VERSION_2;
			extraTable = null;
		}

		//modelTypeDictionaryDataの作成
		long modelTypeDicPosition = header.get(ModelManagerPreloadedPropsTableHeaderV2.modelTypeDicPosition);
		// The dictionary is a run of zero-terminated UTF-8 strings. readZeroTerminatedUTF8String
		// moves offsetRef past each terminator, and each string's list index is the type index
		// stored in the items; bytes "a\0bc\0" give ["a", "bc"].
		modelTypeDictionaryData = new ByteData(stateData.readData(modelTypeDicPosition));
    	modelTypeDictionary = new ArrayList<String>();
    	byte[] dicBytes = modelTypeDictionaryData.getByteArray();
    	MutableInt offsetRef = new MutableInt(0);
    	int dicLen = modelTypeDictionaryData.getLength();
    	while(offsetRef.getValue() < dicLen){
    		String typeID = ByteData.readZeroTerminatedUTF8String(dicBytes, offsetRef);
    		modelTypeDictionary.add(typeID);
    	}
    	if(extraTable != null){
    		// When upgrading, the existing dictionary position is recorded under td, so the stored
    		// data is reused and not rewritten, since its modified flag stays false.
    		writeExtraTable("td", modelTypeDicPosition);
    	}

		//versionInfoDictionaryDataの作成
		long versionInfoPosition = header.get(ModelManagerPreloadedPropsTableHeaderV2.versionInfoPosition);
		// A position of -1 means version info was never saved, which leaves the dictionary null.
		if(-1L != versionInfoPosition){
			byte[] versionInfoData = stateData.readData(versionInfoPosition);
			// The stored map is deserialized and cast unchecked, so its shape must match what the
			// save methods write with the same serializer.
			@SuppressWarnings("unchecked")
			Map<String, Set<Integer>> readValue = (Map<String, Set<Integer>>)(new PlainValueSerializer(this).readValue(versionInfoData));
			versionInfoDictionary = readValue;
	    	if(extraTable != null){
	    		writeExtraTable("vi", versionInfoPosition);
	    	}
		}else{
			versionInfoDictionary = null;
		}
	}

	private void loadExtraDataSubV3(){
		StateDataHeader sdHeader = stateData.getHeader();
		preloadedPropsTableModified = false;
		modelTypeDictionaryModified = false;
		versionInfoDictionaryModified = false;
		preloadedPropsTableHeaderSize = 0;
		// Data already at V3 is saved at V3 or higher, even when a lower version is preferred.
		currentStateDataVersion = Math.max(ModelManager.STATE_DATA_VERSION_3, preferredStateDataVersion);

		// The extraTable is a serialized map from short keys to two-number position lists.
		// readExtraTable turns each list into a 64-bit position, or into -1 when the key is
		// missing.
		byte[] extraTableData = stateData.readData(sdHeader.getExtraTablePos());
        PlainValueSerializer extraDeserializer = new PlainValueSerializer(this);
        @SuppressWarnings("unchecked")
		Map<String, List<Number>> extraTable = (Map<String, List<Number>>)(extraDeserializer.readValue(extraTableData));
        this.extraTable = extraTable;

		long preloadedPropsTablePos = readExtraTable("pp");
        // A missing pp entry yields an empty table marked modified, so it is written and given a
        // pp position on the next save.
        if(preloadedPropsTablePos != -1L){
        	byte[] preloadPropsData = stateData.readData(preloadedPropsTablePos);
        	preloadedPropsTable = new ByteData(preloadPropsData);
        }else{
        	preloadedPropsTable = new ByteData();
			preloadedPropsTableModified = true;
        }

    	long modelTypeDicPosition = readExtraTable("td");
    	// Parsing is the same as for V2. A missing td entry starts an empty dictionary that is
    	// marked for saving.
    	if(modelTypeDicPosition != -1L){
    		modelTypeDictionaryData = new ByteData(stateData.readData(modelTypeDicPosition));
    		modelTypeDictionary = new ArrayList<String>();
    		byte[] dicBytes = modelTypeDictionaryData.getByteArray();
    		MutableInt offsetRef = new MutableInt(0);
    		int dicLen = modelTypeDictionaryData.getLength();
    		while(offsetRef.getValue() < dicLen){
    			String typeID = ByteData.readZeroTerminatedUTF8String(dicBytes, offsetRef);
    			modelTypeDictionary.add(typeID);
    		}
    	}else{
          	modelTypeDictionaryData = new ByteData();
          	modelTypeDictionary = new ArrayList<String>();
    		modelTypeDictionaryModified = true;
    	}

		//versionInfoDictionaryDataの作成
		long versionInfoPosition = readExtraTable("vi");
		if(-1L != versionInfoPosition){
			byte[] versionInfoData = stateData.readData(versionInfoPosition);
			PlainValueSerializer deserializer = new PlainValueSerializer(this);
			@SuppressWarnings("unchecked")
			Map<String, Set<Integer>> readValue = (Map<String, Set<Integer>>)(deserializer.readValue(versionInfoData));
			versionInfoDictionary = readValue;
		}else{
			versionInfoDictionary = null;
		}

		// Set on every V3 load, so the first save after opening records the module's product name
		// and version under ci.
		creatorInfoNeeded = true;
	}

	/**
		extraTable、各種ExtraData辞書データをstateDataに保存する
	*/
	private void saveExtraData(final ModelManagerSaveContext context){
		// Chooses by currentStateDataVersion, the version being saved, so data opened as V2 with
		// V3 preferred is saved in the V3 layout.
		if(currentStateDataVersion >= ModelManager.STATE_DATA_VERSION_3){
			saveExtraDataSubV3(context);
		} else {
			saveExtraDataSubV2(context);
		}
	}

	private void saveExtraDataSubV2(final ModelManagerSaveContext context){
       	ModelManagerPreloadedPropsTableHeaderV2 header = new ModelManagerPreloadedPropsTableHeaderV2(new byte[ModelManagerPreloadedPropsTableHeaderV2.SIZE], 0);
    	// The V2 header is the first bytes of preloadedPropsTable. It is copied into a separate
    	// view, positions are updated there, and it is copied back only if one of them changed.
    	System.arraycopy(preloadedPropsTable.getByteArray(), 0, header.getData(), 0, ModelManagerPreloadedPropsTableHeaderV2.SIZE);
    	boolean headerModified = false;

    	//modelTypeDictionaryDataの書き込み
		if(modelTypeDictionaryModified){
			long modelTypeDicPositionOrg = header.get(ModelManagerPreloadedPropsTableHeaderV2.modelTypeDicPosition);
			long modelTypeDicPosition;
			if(context.isCramped()){
				modelTypeDicPosition = stateData.writeData(modelTypeDictionaryData, modelTypeDicPositionOrg, modelTypeDictionaryData.getLength());
			}else{
				modelTypeDicPosition = stateData.writeData(modelTypeDictionaryData, modelTypeDicPositionOrg);
			}
			if(modelTypeDicPositionOrg != modelTypeDicPosition){
				header.set(ModelManagerPreloadedPropsTableHeaderV2.modelTypeDicPosition, modelTypeDicPosition);
				headerModified = true;
			}
			modelTypeDictionaryModified = false;
		}

		//versionInfoDictionaryDataの書き込み
		if(versionInfoDictionaryModified){
			ByteData versionInfoData = null;
	        // A null dictionary serializes to nothing. In that case a stored copy is deleted and
	        // its position reset to -1, and if nothing was stored, nothing happens.
	        if(versionInfoDictionary != null){
	        	PlainValueSerializer serializer = new PlainValueSerializer(this);
	        	versionInfoData = serializer.writeValue(versionInfoDictionary);
			}
			long versionInfoPositionOrg = header.get(ModelManagerPreloadedPropsTableHeaderV2.versionInfoPosition);
			if(versionInfoData != null){
				long versionInfoPosition;
				if(context.isCramped()){
					versionInfoPosition = stateData.writeData(versionInfoData, versionInfoPositionOrg, versionInfoData.getLength());
				}else{
					versionInfoPosition = stateData.writeData(versionInfoData, versionInfoPositionOrg);
				}
				if(versionInfoPositionOrg != versionInfoPosition){
					header.set(ModelManagerPreloadedPropsTableHeaderV2.versionInfoPosition, versionInfoPosition);
					headerModified = true;
				}
			}else if(-1 != versionInfoPositionOrg){
				stateData.deleteData(versionInfoPositionOrg);
				header.set(ModelManagerPreloadedPropsTableHeaderV2.versionInfoPosition, -1);
				headerModified = true;
			}
			versionInfoDictionaryModified = false;
		}

		if(headerModified){
	    	// A changed position alters header bytes that are part of preloadedPropsTable, so the
	    	// whole table is marked to be rewritten just below.
	    	System.arraycopy(header.getData(), 0, preloadedPropsTable.getByteArray(), 0, ModelManagerPreloadedPropsTableHeaderV2.SIZE);
			preloadedPropsTableModified = true;
		}

    	//preloadedPropsTableの書き込み
		if(preloadedPropsTableModified){
			// In V2 the store header's extra table position is the position of preloadedPropsTable
			// itself. A moved table updates that header field and tells the context the header
			// needs writing.
			StateDataHeader sdHeader = stateData.getHeader();
			long preloadedPropsPos;
			if(context.isCramped()){
				preloadedPropsPos = stateData.writeData(preloadedPropsTable, sdHeader.getExtraTablePos(), preloadedPropsTable.getLength());
			}else{
				preloadedPropsPos = stateData.writeData(preloadedPropsTable, sdHeader.getExtraTablePos());
			}
			if(sdHeader.getExtraTablePos() != preloadedPropsPos){
				sdHeader.setExtraTablePos(preloadedPropsPos);
				context.setStateDataHeaderModified(true);
			}
			preloadedPropsTableModified = false;
		}
    }

    private void saveExtraDataSubV3(final ModelManagerSaveContext context){
        //modelTypeDictionaryDataの書き込み
    	if(modelTypeDictionaryModified){
    		// Each piece goes through saveOneExtraTableData, which writes it and records its
    		// position under its key, raising extraTableModified when a position changes. That is
    		// why extraTable itself is written last.
    		saveOneExtraTableData(modelTypeDictionaryData, "td", context);
			modelTypeDictionaryModified = false;
		}

    	//versionInfoDictionaryDataの書き込み
		if(versionInfoDictionaryModified){
			ByteData versionInfoData = null;
			if(versionInfoDictionary != null){
				PlainValueSerializer serializer = new PlainValueSerializer(this);
	        	versionInfoData = serializer.writeValue(versionInfoDictionary);
			}
			// A null dictionary passes null, which deletes any stored copy and records -1 under
			// vi.
			saveOneExtraTableData(versionInfoData, "vi", context);
			versionInfoDictionaryModified = false;
		}

		if(preloadedPropsTableModified){
    		saveOneExtraTableData(preloadedPropsTable, "pp", context);
			preloadedPropsTableModified = false;
		}

        if(creatorInfoNeeded){
            // CreatorInfo is a small map with the product name, the product version and an empty
            // capability list. It is serialized and stored under ci.
            ModelModuleInfo mminfo = ModelModuleInfo.getDefaultModelModuleInfo();
        	Map<String, Object> creatorInfo = new HashMap<String, Object>();
			creatorInfo.put(ModelManager.CREATOR_INFO_PRODUCT_NAME, mminfo.getProductName());
			creatorInfo.put(ModelManager.CREATOR_INFO_PRODUCT_VERSION, mminfo.getProductVersion());
			// capability 情報は空リスト
			creatorInfo.put(ModelManager.CREATOR_INFO_CAPABILITY, new ArrayList<String>());

			PlainValueSerializer serializer = new PlainValueSerializer(this);
			ByteData creatorInfoData = serializer.writeValue(creatorInfo);
			saveOneExtraTableData(creatorInfoData, "ci", context);
			creatorInfoNeeded = false;
        }

        //extraTableの書き込み
		if(extraTableModified){
			PlainValueSerializer serializer = new PlainValueSerializer(this);
			ByteData extraTableData = serializer.writeValue(extraTable);
			StateDataHeader sdHeader = stateData.getHeader();

			// When the store header still says V1 or V2, its extra table position belongs to the
			// preloaded-properties data that is now recorded under pp. Passing -1 gets the
			// extraTable written at a new position instead of over that data.
			long extraTablePosOrg = (sdHeader.getFormatVersion()<ModelManager.STATE_DATA_VERSION_3)? -1L: sdHeader.getExtraTablePos();
			long extraTablePos;
			if(context.isCramped()){
				extraTablePos = stateData.writeData(extraTableData, extraTablePosOrg, extraTableData.getLength());
			}else{
				extraTablePos = stateData.writeData(extraTableData, extraTablePosOrg);
			}

			// The store header now points at the extraTable. Because the context is flagged,
			// ensureSavedCore writes the header.
			if(extraTablePosOrg != extraTablePos){
				sdHeader.setExtraTablePos(extraTablePos);
				context.setStateDataHeaderModified(true);
			}
			extraTableModified = false;
		}
    }

    //データを書き込み、データ位置をextraTableに書き戻す。
    private void saveOneExtraTableData(final ByteData data, final String extraKey, final ModelManagerSaveContext context){
    	// positionOrg is -1 when the key is absent. Null data with a stored position deletes it
    	// and records -1; null data with no stored position does nothing.
    	long positionOrg = readExtraTable(extraKey);
    	if(data != null){
    		long position;
    		if(context.isCramped()){
    			position = stateData.writeData(data, positionOrg, data.getLength());
    		}else{
    			position = stateData.writeData(data, positionOrg);
    		}
			if(positionOrg != position){
				writeExtraTable(extraKey, position);
			}
		}else if(-1 != positionOrg){
			stateData.deleteData(positionOrg);
			writeExtraTable(extraKey, -1L);
		}
    }

    //データ位置をとりだし
    private long readExtraTable(final String key){
    	return readExtraTable(extraTable, key);
    }

    static long readExtraTable(final Map<String, List<Number>> extraTable, final String key){
        List<Number> pos = extraTable.get(key);
        // A position is kept as a low and a high 32-bit part. The low part is masked so a negative
        // int reads back unsigned: [16, 1] gives 16 + (1 << 32) = 4294967312, and [-1, -1] gives
        // -1. A missing key or a list shorter than two gives -1.
        return ((pos == null) || (pos.size() < 2))? -1L: (pos.get(0).longValue() & 0xFFFFFFFFL)+(pos.get(1).longValue()<<32L);
    }

    //データ位置を書き戻す
    private void writeExtraTable(final String key, final long pos){
    	writeExtraTable(extraTable, key, pos);
	   	// Every call, even one that stores an unchanged value, marks extraTable for saving.
	   	extraTableModified = true;
    }

    static void writeExtraTable(final Map<String, List<Number>> extraTable, final String key, final long pos){
        List<Number> value = new ArrayList<Number>(2);
        // Both halves are cast to int, so a half above 0x7FFFFFFF becomes a negative int, which
        // readExtraTable undoes with its mask. 4294967312 becomes [16, 1], and -1L becomes [-1,
        // -1].
        value.add((int)((pos>>> 0)&0xFFFFFFFFL));
        value.add((int)((pos>>>32)&0xFFFFFFFFL));
        extraTable.put(key, value);
    }

	/**
		新規モデル作成に伴い、型辞書のインデックスなどの情報を
		プリロードプロパティーデータに書き込む
	*/
	private void workOnPreloadedPropsDataWhenNewModel(final int index, final String typeID){
		// A new item has no flags and version 0, which getPreloadedProperty reports as no version
		// and no flag.
		ModelManagerPreloadedPropsTableItem item = new ModelManagerPreloadedPropsTableItem(new byte[ModelManagerPreloadedPropsTableItem.SIZE], 0);
		item.set(ModelManagerPreloadedPropsTableItem.flagsS1, (short)0);
		item.set(ModelManagerPreloadedPropsTableItem.flagsV1, (short)0);
		item.set(ModelManagerPreloadedPropsTableItem.version, 0);
		// 型辞書のインデックスを設定
		boolean typeIndexFound = false;
		// The dictionary is searched linearly. A type already used by any model, including
		// destroyed ones, reuses its index, since the code only ever appends to the dictionary.
		int dicCount = modelTypeDictionary.size();
		for(int ix = 0; ix < dicCount; ix++){
			String dicTypeID = modelTypeDictionary.get(ix);
			if(dicTypeID.equals(typeID)){
				item.set(ModelManagerPreloadedPropsTableItem.typeIndex, ix);
				// 見つかった
				typeIndexFound = true;
				break;
			}
		}
		// INVALID_TYPE_INDEX marks destroyed models, so usable indices run from 0 to 65534, and
		// adding a 65536th type throws.
		if(!typeIndexFound){
			//見つからなかったので、追加する
			if(dicCount >= ModelManager.INVALID_TYPE_INDEX){
				throw new CmException("MD0017", "too many types are used!");
			}
			item.set(ModelManagerPreloadedPropsTableItem.typeIndex, dicCount);
			modelTypeDictionary.add(typeID);
			// The list and the byte data are appended together, so a type's list position stays
			// equal to its place in the serialized dictionary.
			modelTypeDictionaryData.appendZeroTerminatedUTF8String(typeID);
			modelTypeDictionaryModified = true;
		}
		// 項目を追加
		int itemRangeLoc = preloadedPropsTableHeaderSize + ModelManagerPreloadedPropsTableItem.SIZE * index;
		// A recycled boneyard index already has an item in the table, so it is overwritten in
		// place. A brand-new index equals the current item count, so its item is appended.
		if(itemRangeLoc < preloadedPropsTable.getLength()){
			System.arraycopy(item.getData(), 0, preloadedPropsTable.getByteArray(), itemRangeLoc, ModelManagerPreloadedPropsTableItem.SIZE);
		}else{
			preloadedPropsTable.appendBytes(item.getData());
		}
		preloadedPropsTableModified = true;
	}

	/**
		モデル削除に伴い、プリロード情報の型インデックスを無効値にする
	*/
	private void workOnPreloadedPropsDataWhenDestroyModel(final int index) {
		ModelManagerPreloadedPropsTableItem item = new ModelManagerPreloadedPropsTableItem(preloadedPropsTable.getByteArray(), preloadedPropsTableHeaderSize + ModelManagerPreloadedPropsTableItem.SIZE * index);
		// Only the type index is overwritten; the version and flags stay. getPreloadedProperty
		// then reports no type, which destroyModel uses to detect a second destroy.
		item.set(ModelManagerPreloadedPropsTableItem.typeIndex, ModelManager.INVALID_TYPE_INDEX);
		preloadedPropsTableModified = true;
	}

	/**
	 * Drops the dictionaries and the preloaded table and clears their flags without writing
	 * anything, so changes to them that were not saved are gone.
	 */
	private void destroyPreloadPropsData() {
    	modelTypeDictionary = null;
    	modelTypeDictionaryData = null;
		modelTypeDictionaryModified = false;

		versionInfoDictionary = null;
		versionInfoDictionaryModified = false;

		preloadedPropsTable = null;
		preloadedPropsTableModified = false;
	}

	/**
		指定された名前のpreloadedPropertyを扱うかどうか
	*/
	public boolean isPreloadProperty(final String name){
		// Only these three names are handled by the preloaded table. The spelling
		// !stopPropergation must match exactly here and in the other methods.
		return (name.equals("!type") || name.equals("!version") || name.equals("!stopPropergation"));
	}

	/**
		preloadedPropsTableのデータを使ってS1/V1の属性処理をする
		返す値は、フラグがない場合は null, フラグがあるときは true/false
	*/
	private static Object getPreloadedPropertyItemFlag(ModelManagerPreloadedPropsTableItem item, Structured.UInt8LEMember flagsSMember, Structured.UInt8LEMember flagsVMember, short mask){
		// Each flag uses two bits at the same mask: the S bit says whether the flag is set at all,
		// and the V bit holds its value. With mask 0x01, S=0 gives null, S=1 and V=1 give true,
		// and S=1 and V=0 give false.
		short flagsS = item.get(flagsSMember);
		short flagsV = item.get(flagsVMember);
		if((flagsS & mask) != 0){
			return ((flagsV & mask) != 0)? true: false;
		}
		return null;
	}

	/**
		preloadedPropsTableデータのS1/V1のフラグを修正する
		データ修正があったかどうかの結果を返す。
		値が null の場合は、フラグを解除する。
	*/
	private static boolean setPreloadedPropertyItemFlag(ModelManagerPreloadedPropsTableItem item, Structured.UInt8LEMember flagsSMember, Structured.UInt8LEMember flagsVMember, short mask, final Object value){
		// Boolean true sets S and V, any other non-null value sets S and clears V, and null clears
		// both. For mask 0x01 with S=0 and V=0, true gives S=1 and V=1 and returns true; repeating
		// it returns false. Results are masked to 0xFF.
		short flagsS = item.get(flagsSMember);
		short flagsV = item.get(flagsVMember);
		boolean isModified = false;
		if((flagsS & mask) != 0){
			if(value != null){
				if((value instanceof Boolean) && ((Boolean)value)){
					if((flagsV & mask) == 0){
						item.set(flagsVMember, (short)(((flagsV | mask) & 0xFF)));
						isModified = true;
					}
				}else{
					if((flagsV & mask) != 0){
						item.set(flagsVMember, (short)((~mask) & (flagsV & 0xFF)));
						isModified = true;
					}
				}
			}else{
				item.set(flagsSMember, (short)((~mask) & (flagsS & 0xFF)));
				item.set(flagsVMember, (short)((~mask) & (flagsV & 0xFF)));
				isModified = true;
			}
		}else{
			if(value != null){
				item.set(flagsSMember, (short)((flagsS | mask) & 0xFF));
				if((value instanceof Boolean) && ((Boolean)value)){
					item.set(flagsVMember, (short)((flagsV | mask) & 0xFF));
				}else{
					item.set(flagsVMember, (short)((~mask) & (flagsV & 0xFF)));
				}
				isModified = true;
			}
		}
		return isModified;
	}

	/**
		指定されたpreloadedPropertyが存在するかどうかを返す
	*/
	protected boolean hasPreloadedProperty(final String name, final int index){
		// A name this table does not handle gives null, so the result is false.
		return (null != getPreloadedProperty(name, index));
	}

	/**
		指定されたpreloadedPropertyの値を返す
		指定されたモデルと名前に対応する値を返す（戻り値はObjectとしている）。見つからなければnull
	*/
	protected Object getPreloadedProperty(final String name, final int index){
		mAutoLocker.lock(); try {
			// The item offset is the header size (non-zero only for V2) plus index times item
			// size. It is read under the lock that newModel also holds while appending to the same
			// table.
			ModelManagerPreloadedPropsTableItem item = new ModelManagerPreloadedPropsTableItem(preloadedPropsTable.getByteArray(), preloadedPropsTableHeaderSize + ModelManagerPreloadedPropsTableItem.SIZE * index);
			Object result = null;
			if(name.equals("!type")){
				int typeIndex = item.get(ModelManagerPreloadedPropsTableItem.typeIndex);
				// A destroyed model's type index is INVALID_TYPE_INDEX, so null is returned
				// instead of indexing the dictionary.
				if(ModelManager.INVALID_TYPE_INDEX == typeIndex){
					result = null; // 要らないんだけどね
				} else{
					result = modelTypeDictionary.get(typeIndex);
				}
			} else if(name.equals("!version")){
				int version = item.get(ModelManagerPreloadedPropsTableItem.version);
				// Version 0 is what is stored for no version, so it reads back as null. Any other
				// value is boxed as an Integer.
				if(version == 0){
					result = null;
				} else {
					result = version;
				}
			} else if(name.equals("!stopPropergation")){
				result = getPreloadedPropertyItemFlag(item, ModelManagerPreloadedPropsTableItem.flagsS1, ModelManagerPreloadedPropsTableItem.flagsV1, PRELOADED_FLAG1_EAT_EVENT_B);
			}
			return result;
		} finally { mAutoLocker.unlock(); }
	}

	/**
		指定されたpreloadedPropertyの値を設定する
		すでに値が設定されていた場合は、すでにある値を変更することになる
	*/
	protected void setPreloadedProperty(final Object value, final String name, final int index){
		mAutoLocker.lock(); try {
			// !type cannot be changed here. Only !version and the flag are handled, and any other
			// name changes nothing.
			ModelManagerPreloadedPropsTableItem item = new ModelManagerPreloadedPropsTableItem(preloadedPropsTable.getByteArray(), preloadedPropsTableHeaderSize + ModelManagerPreloadedPropsTableItem.SIZE * index);
			boolean isModified = false;
			if(name.equals("!version")){
				// int の範囲外のものはここでは想定しない
				int i;
				// Null and non-numbers both store 0, which reads back as absent. A Number is
				// truncated to int, so 2.9 stores 2.
				if(value == null){
					i = 0;
				} else if(value instanceof Number){
					i = ((Number)value).intValue();
				} else{
					i = 0;
				}
				if(item.get(ModelManagerPreloadedPropsTableItem.version) != i){
					item.set(ModelManagerPreloadedPropsTableItem.version, i);
					isModified = true;
				}
			} else if(name.equals("!stopPropergation")){
				isModified = setPreloadedPropertyItemFlag(item, ModelManagerPreloadedPropsTableItem.flagsS1, ModelManagerPreloadedPropsTableItem.flagsV1, PRELOADED_FLAG1_EAT_EVENT_B, value);
			}
			// The dirty flag is raised only when a byte actually changed, so setting the same
			// value twice does not force a save.
			if(isModified){
				preloadedPropsTableModified = true;
			}
		} finally { mAutoLocker.unlock(); }
	}

	/**
		指定されたpreloadedPropertyの値を設定解除する
		バージョンは0になり、!stopPropergation はフラグが解除される
	*/
	protected void deletePreloadedProperty(final String name, final int index) {
		// !type has no delete. The other two are reset by setting null, which stores version 0 or
		// clears both flag bits.
		if(name.equals("!version") || name.equals("!stopPropergation")){
			setPreloadedProperty(null, name, index);
		}
	}

	/**
		対象のモデルが持つpreloadedPropertyの名前リストを配列にして返す
	*/
	protected List<String> getAllPreloadedPropertyNames(final int index){
		mAutoLocker.lock(); try {
			ModelManagerPreloadedPropsTableItem item = new ModelManagerPreloadedPropsTableItem(preloadedPropsTable.getByteArray(), preloadedPropsTableHeaderSize + ModelManagerPreloadedPropsTableItem.SIZE * index);
			List<String> result = new ArrayList<String>();
			// The reported names follow the same rules as getPreloadedProperty: type unless
			// destroyed, version unless 0, and the flag whenever its S bit is set, whatever its
			// value.
			if(ModelManager.INVALID_TYPE_INDEX != item.get(ModelManagerPreloadedPropsTableItem.typeIndex)){
				result.add("!type");
			}
			if(item.get(ModelManagerPreloadedPropsTableItem.version) != 0){
				result.add("!version");
			}
			if((item.get(ModelManagerPreloadedPropsTableItem.flagsS1) & PRELOADED_FLAG1_EAT_EVENT_B) != 0){
				result.add("!stopPropergation");
			}
			return result;
		} finally { mAutoLocker.unlock(); }
	}

	/**
		アンドゥテーブルの指定された位置以降のモデルをdestroyする
	*/
	private void destroyModelsInUndoTable(final int start) {
		//未生成のモデルは destroyModel() で、生成済みのモデルは Model.destroy() で破棄する
		int undoModelCount = (undoTable.getLength() - UndoTableHeader.SIZE)/UndoTableItem.SIZE;
		// Destroys the models named by the entries from start to the end of the table; the table
		// itself is not shortened here, and callers set its length afterwards. Unloaded models go
		// straight to destroyModel, and loaded ones go through Model.destroy.
		byte[] undoBytes = undoTable.getByteArray();
		// One item view is repositioned for each entry instead of allocating a new one.
		UndoTableItem utItem = new UndoTableItem(undoBytes, 0);
		for(int ix = start; ix < undoModelCount; ix++){
			utItem.reposition(UndoTableHeader.SIZE + UndoTableItem.SIZE * ix);
			int dataModel = utItem.get(UndoTableItem.dataModel);
			Model model = modelList.get(dataModel);
			if(model == null){
				destroyModel(dataModel);
			}else{
				model.destroy();
			}
		}
	}

	/**
		指定されたモデルのメモリー使用量を最小にする
		注： まだ使う可能性のあるモデルは破壊されてはならない。このメソッドではメモリー不足を解消するのが目的であって、モデルデータを変更することではない。
	InputParam:
		index : 最小化する対象のモデルID
		isRecursive : true: 再帰的にサブツリーのmodel全てに対して効果を及ぼす, false: model単体まで。
	*/
	public void purgeModelMemory(final int index, final boolean isRecursive) {
		mAutoLocker.lock(); try {
			//最小化対象のModelに処理をさせる
			Model model = modelList.get(index);
			// Only a model object that was already built can free memory; an unloaded slot needs
			// nothing. Model data and tree links are not changed.
			if(model != null){
				model.freeUpMemory();
			}
			//isRecursiveの場合、childModelsに対して再帰的な呼び出しをする。
			if(isRecursive){
				ModelTableItem item = getModelItem(index);
				// Children are found through firstChild and then each child's nextSibling,
				// recursing into each child's own subtree.
				int childIndex = item.get(ModelTableItem.firstChild);
				while(-1 != childIndex){
					//modelListはいじらないし、modelTableのリレーションは変更しないので問題なくループ走行できる
					purgeModelMemory(childIndex, isRecursive);
					//次の兄弟を得るため子のModelTableItemを取得する
					item = getModelItem(childIndex);
					childIndex = item.get(ModelTableItem.nextSibling);
				}
			}
		} finally { mAutoLocker.unlock(); }
	}

	/**
		指定されたモデルのデータ（中身）が変更されたことを登録する
	InputParam :
		model: 変更されたモデルへの参照
	注意 : パラメーターはこのクラスのインスタンスを前提としている
	*/
	public void rememberModelContentModified(final Model model){
		mAutoLocker.lock(); try {
			// The set is created on first use and cleared, not dropped, after each save. Because
			// it is a set, a model changed several times is saved once.
			if(modifiedModels == null){
				modifiedModels = new HashSet<Integer>();
			}
			modifiedModels.add(model.getModelID());
		} finally { mAutoLocker.unlock(); }
	}

	/**
		指定されたモデルのバージョン情報を管理（辞書）に登録する
	InputParam :
		model: 対象のモデルへの参照
	*/
	public void addUsedVersionInfo(Model model) {
		//新しくバージョン情報が生じた時だけmodelTypeをキー、versionの集合を値としてdictionaryに登録する
		String type = model.getModelType();
		// Version 0 means no version and is not recorded. The dirty flag is raised only when the
		// map, a type's set or a version is new; adding version 2 to a type that already has {1,
		// 2} changes nothing.
		int version = model.getVersion();
		if(version != 0){ // 仕様による
			if(versionInfoDictionary == null){
				versionInfoDictionary = new HashMap<String, Set<Integer>>();
				versionInfoDictionaryModified = true;
			}
			Set<Integer> possibleVersion = versionInfoDictionary.get(type);
			if(possibleVersion == null){
				possibleVersion = new HashSet<Integer>();
				versionInfoDictionary.put(type, possibleVersion);
				versionInfoDictionaryModified = true;
			}
			if(possibleVersion.add(version)){
				versionInfoDictionaryModified = true;
			}
		}
	}

	/**
		モデルごとのバージョン情報辞書をセットする
	*/
	@Override
	public void setUsedVersionInfo(Map<String, Set<Integer>> value) {
		// The given map is stored as it is and marked for saving. Later calls to
		// addUsedVersionInfo add to that same map.
		versionInfoDictionary = value;
		versionInfoDictionaryModified = true;
	}

	/**
		モデルごとのバージョン情報辞書を読み取り用に受け取る
	*/
	@Override
	public Map<String, Set<Integer>> getUsedVersionInfo() {
		// Callers get a read-only view, or an empty map when nothing was recorded, so the result
		// is never null.
		return (versionInfoDictionary == null) ? Collections.<String, Set<Integer>> emptyMap():
			Collections.unmodifiableMap(this.versionInfoDictionary);
	}

	@Override
	public void close() {
		// Releases everything through destruct without saving. Changes must be written with
		// ensureSavedToStateData beforehand.
		destruct();
	}

///////////////////////////////////////
// IModelManager のインターフェース
///////////////////////////////////////
	@Override
	public IModel getModelByID(int modelIndex) {
		mAutoLocker.lock(); try {
			return getModel(modelIndex);
		} finally { mAutoLocker.unlock(); }
	}

	@Override
	public void addChildModel(int child, int parent) {
		mAutoLocker.lock(); try {
			ModelTableItem parentItem = getModelItem(parent);
			ModelTableItem childItem = getModelItem(child);
			// A child that already has a parent is detached first, which also notifies that old
			// parent.
			if(-1 != childItem.get(ModelTableItem.parent)){
				removeModelFromParent(child);
			}
			Model parentModel = getModel(parent);
			// Appending uses the parent's lastChild. With no children, the child becomes both
			// first and last; otherwise it is linked after the old last child and becomes the new
			// last.
			int parentsLastChild = parentItem.get(ModelTableItem.lastChild);
			if(-1 == parentsLastChild){
				// 親は子供なし
				parentItem.set(ModelTableItem.firstChild, child);
				parentItem.set(ModelTableItem.lastChild, child);
				childItem.set(ModelTableItem.parent, parent);
			} else {
				// 既に子供がいる
				ModelTableItem lastChildModel = getModelItem(parentsLastChild);
				lastChildModel.set(ModelTableItem.nextSibling, child);
				childItem.set(ModelTableItem.prevSibling, parentsLastChild);
				childItem.set(ModelTableItem.parent, parent);
				parentItem.set(ModelTableItem.lastChild, child);
			}
			modelTableModified = true;
			// The parent model object, loaded earlier if needed, is notified only after the table
			// links are complete.
			parentModel.childModelAdded(child);
		} finally { mAutoLocker.unlock(); }
	}

	public void insertChildModel(int child, int parent, int refChild) {
		mAutoLocker.lock(); try {
			// A refChild of -1 means insert at the end, the same as addChildModel.
			if(-1 == refChild){
				addChildModel(child, parent);
				return;
			}
			// refChild も parent に属しているかチェック
			ModelTableItem refChildItem = getModelItem(refChild);
			// If refChild is not a child of parent, the call does nothing and child stays where it
			// was.
			if(refChildItem.get(ModelTableItem.parent) != parent){
				return;
			}
			ModelTableItem childItem = getModelItem(child);
			if(-1 != childItem.get(ModelTableItem.parent)){
				removeModelFromParent(child);
			}
			Model parentModel = getModel(parent);
			// child is linked between refChild and its previous sibling; if refChild was first,
			// the parent's firstChild moves to child. For children A, B with refChild B, the order
			// becomes A, child, B.
			int prevSibling = refChildItem.get(ModelTableItem.prevSibling);
			if(-1 != prevSibling){
				ModelTableItem prevSiblingItem = getModelItem(prevSibling);
				prevSiblingItem.set(ModelTableItem.nextSibling, child);
			}else{
				// refChild が最初の子供の場合
				ModelTableItem parentItem = getModelItem(parent);
				parentItem.set(ModelTableItem.firstChild, child);
			}
			refChildItem.set(ModelTableItem.prevSibling, child);
			childItem.set(ModelTableItem.prevSibling, prevSibling);
			childItem.set(ModelTableItem.nextSibling, refChild);
			childItem.set(ModelTableItem.parent, parent);
			modelTableModified = true;
			parentModel.childModelAdded(child);
		} finally { mAutoLocker.unlock(); }
	}

	public void removeModelFromParent(int child) {
		mAutoLocker.lock(); try {
			ModelTableItem childItem = getModelItem(child);
			int parent = childItem.get(ModelTableItem.parent);
			// A model without a parent is left untouched, and no notification is sent.
			if(-1 == parent)	return;
			// 先に childModelWillBeRemoved(child) 通知
			Model parentModel = getModel(parent);
			// The parent is notified before any link changes, so it still sees the child in place.
			parentModel.childModelWillBeRemoved(child);

			ModelTableItem parentItem = getModelItem(parent);
			int prevSibling = childItem.get(ModelTableItem.prevSibling);
			int nextSibling = childItem.get(ModelTableItem.nextSibling);

			// The neighbours are joined around the child, and the parent's firstChild or lastChild
			// take over when the child was at an end. For A, B, C, removing B links A to C;
			// removing A makes B first.
			if(-1 != prevSibling){
				ModelTableItem prevSiblingItem = getModelItem(prevSibling);
				prevSiblingItem.set(ModelTableItem.nextSibling, nextSibling);
			}else{
				// child が最初の子供の場合
				parentItem.set(ModelTableItem.firstChild, nextSibling);
			}
			if(-1 != nextSibling){
				ModelTableItem nextSiblingItem = getModelItem(nextSibling);
				nextSiblingItem.set(ModelTableItem.prevSibling, prevSibling);
			}else{
				// child が最後の子供の場合
				parentItem.set(ModelTableItem.lastChild, prevSibling);
			}
			// The child's own links are reset so it can be added elsewhere. Its own children stay
			// attached to it.
			childItem.set(ModelTableItem.parent, -1);
			childItem.set(ModelTableItem.prevSibling, -1);
			childItem.set(ModelTableItem.nextSibling, -1);
			modelTableModified = true;
		} finally { mAutoLocker.unlock(); }
	}

	/**
		指定モデルのデータ実体およびデータ管理情報（ModelTableItem）を削除
		subtree を含むすべてをまとめて削除

		パラメーター modelIndex は modelTable の ModelTableItem のインデックス。
	*/
	protected void destroyModel(int modelIndex) {
		mAutoLocker.lock(); try {
			// A missing type means this index was already destroyed and sits in the boneyard, so a
			// second call only logs and returns.
			if(getPreloadedProperty("!type", modelIndex) == null){
				CmLog.error("destroying a destroyed model. index = %d", modelIndex);
				return;
			}
			ModelTableItem modelItem = getModelItem(modelIndex);
			if(-1 != modelItem.get(ModelTableItem.parent)){
				// 親から切り離す（childModelWillBeRemovedの通知はその中で行われる）
				removeModelFromParent(modelIndex);
			}
			// すべての子モデルを削除する
			int childIndex = modelItem.get(ModelTableItem.firstChild);
			// nextSibling is read before the child is destroyed, because destroyModel on the child
			// detaches it and resets its sibling links. The shared view is moved to each child and
			// moved back to modelIndex further down.
			while(-1 != childIndex){
				repositionModelItem(modelItem, childIndex);
				int nextChildIndex = modelItem.get(ModelTableItem.nextSibling);
				Model childModel = modelList.get(childIndex);
				if(childModel == null){
					destroyModel(childIndex);
				}else{
					childModel.destroy();
				}
				childIndex = nextChildIndex;
			}

			//モデルへの参照を消す
			Model model = modelList.get(modelIndex);
			// The slot is cleared, but destruct is not called on the Model object here.
			if(model != null){
				modelList.set(modelIndex, null);
			}

			//使用済みモデルの型インデックスを preloadedPropsTable から消す
			workOnPreloadedPropsDataWhenDestroyModel(modelIndex);

			// modelItemの位置を対象モデルに戻す
			repositionModelItem(modelItem, modelIndex);

			//データの実体を削除予約する（modelTableItemからは参照しなくなる）
			long dataPosition = modelItem.get(ModelTableItem.dataPosition);
			// The stored data is not deleted now. Its position is queued in deletedModelDataList
			// and deleted at the start of the next ensureSavedCore, and the item stops referring
			// to it.
			if(-1L != dataPosition){
				if(deletedModelDataList == null)	deletedModelDataList = new ArrayList<Long>();
				deletedModelDataList.add(modelItem.get(ModelTableItem.dataPosition));
				modelItem.set(ModelTableItem.dataPosition, -1L);
				modelTableModified = true;
			}
			//modifiedModelsから削除
			if(modifiedModels != null){
				// Removing the index keeps the next save from writing content for a destroyed
				// model.
				modifiedModels.remove(modelIndex);
			}

			//modelTableItem を boneyard に繋ぐ
			ModelTableHeader mtHeader = new ModelTableHeader(modelTable.getByteArray(), 0);

			// The freed item becomes the new boneyard head, with its nextSibling pointing at the
			// previous head. Freeing 3 and then 7 leaves the chain 7 -> 3 -> -1, and newModel
			// reuses 7 first.
			modelItem.set(ModelTableItem.parent, -1);
			modelItem.set(ModelTableItem.firstChild, -1);
			modelItem.set(ModelTableItem.lastChild, -1);
			modelItem.set(ModelTableItem.prevSibling, -1);
			modelItem.set(ModelTableItem.nextSibling, mtHeader.get(ModelTableHeader.boneyardTopIndex));
			mtHeader.set(ModelTableHeader.boneyardTopIndex, modelIndex);
			modelTableModified = true;
		} finally { mAutoLocker.unlock(); }
	}

	@Override
	public IModel newModel(String typeID) {
		mAutoLocker.lock(); try {
			//新しいModelTableItemを作成するかboneyardからリサイクルします
			ModelTableHeader mtHeader = new ModelTableHeader(modelTable.getByteArray(), 0);
			int newIndex;
			int boneyardTopIndex = mtHeader.get(ModelTableHeader.boneyardTopIndex);
			// Reuse takes the boneyard head and moves the head to its nextSibling. The reused item
			// already has dataPosition -1 and its other links -1 from destroyModel.
			if(-1 != boneyardTopIndex){
				// boneyard 使用
				newIndex = boneyardTopIndex;
				ModelTableItem reuseItem = getModelItem(newIndex);
				mtHeader.set(ModelTableHeader.boneyardTopIndex, reuseItem.get(ModelTableItem.nextSibling));
				reuseItem.set(ModelTableItem.nextSibling, -1);
				modelTableModified = true;
			}else{
				// 新規作成
				ModelTableItem newItem = new ModelTableItem(new byte[ModelTableItem.SIZE], 0);
				newItem.set(ModelTableItem.dataPosition, -1L);
				newItem.set(ModelTableItem.parent, -1);
				newItem.set(ModelTableItem.firstChild, -1);
				newItem.set(ModelTableItem.lastChild, -1);
				newItem.set(ModelTableItem.prevSibling, -1);
				newItem.set(ModelTableItem.nextSibling, -1);
				modelTable.appendBytes(newItem.getData());
				modelTableModified = true;
				// The new index is the current number of models, which equals the item count
				// because modelList has one slot per table item.
				newIndex = modelList.size();
			}

			//モデルを生成
			Model model = generateModel(typeID, newIndex);
			// A reused index already has a slot in modelList, set to null when it was destroyed; a
			// new index is appended.
			if(newIndex < modelList.size()){
				modelList.set(newIndex, model);
			}else{
				modelList.add(model);
			}

			//プリロード・プロパティーとそのテーブル情報に反映
			workOnPreloadedPropsDataWhenNewModel(newIndex, typeID);
			return model;
		} finally { mAutoLocker.unlock(); }
	}

	@Override
	public IModel importModel(IModel srcModel, boolean isRecursive, ModelManagerImportContext context) {
		mAutoLocker.lock(); try {
			// srcModel に対応するインポート先のモデルを取得する
			IModel importedModel = context.getDestModelCorrespondingTo(srcModel);
			if(isRecursive){
				IModel srcChild = srcModel.getFirstChild();
				while(srcChild != null){
					IModel importedChild = importModel(srcChild, isRecursive, context);
					addChildModel(importedChild.getModelID(), importedModel.getModelID());
					srcChild = srcChild.getNextSibling();
				}
			}
			return importedModel;
		} finally { mAutoLocker.unlock(); }
	}

	@Override
	public List<IModel> importModels(List<IModel> srcModelArray, boolean isRecursive, ModelManagerImportContext context) {
		mAutoLocker.lock(); try {
			List<IModel> result;
			// An empty input returns a new empty list rather than the input list.
			if(srcModelArray.size() == 0)	return result = new ArrayList<IModel>();
			result = new ArrayList<IModel>(srcModelArray.size()); //あらかじめ配列サイズを確保
			for(IModel srcModel : srcModelArray){
				IModel importedModel = importModel(srcModel, isRecursive, context);
				result.add(importedModel);
			}
			return result;
		} finally { mAutoLocker.unlock(); }
	}

	@Override
	public IModel getRootModel() {
		mAutoLocker.lock(); try {
			ModelTableHeader mtHeader = new ModelTableHeader(modelTable.getByteArray(), 0);
			// A treeRootIndex of -1 means there is no tree; otherwise the root is loaded on
			// demand.
			int rootModelIndex = mtHeader.get(ModelTableHeader.treeRootIndex);
			if(-1 != rootModelIndex){
				return getModel(rootModelIndex);
			}else{
				return null;
			}
		} finally { mAutoLocker.unlock(); }
	}

	/**
		ツリーのルートモデルのインデックスを返す
	戻り値 : ツリーのルートモデルのインデックス
	*/
	private int getRootModelOfTree(){
		ModelTableHeader mtHeader = new ModelTableHeader(modelTable.getByteArray(), 0);
		return mtHeader.get(ModelTableHeader.treeRootIndex);
	}

	@Override
	public IModel replaceRootModel(IModel root) {
		mAutoLocker.lock(); try {
			//新しいルートの設定
			// root が null なら treeRootIndex に -1 を設定する
			int rootIndex = -1;
			if(root != null){
				rootIndex = root.getModelID();
				// 他のどこかに連結している場合は切り離す
				ModelTableItem rootItem = getModelItem(rootIndex);
				// The new root is detached from any parent first, so it is not both root and
				// child.
				if(-1 != rootItem.get(ModelTableItem.parent)){
					removeModelFromParent(rootIndex);
				}
			}
			// 新しいルート情報をセットする
			ModelTableHeader mtHeader = new ModelTableHeader(modelTable.getByteArray(), 0);
			int orgRootIndex = mtHeader.get(ModelTableHeader.treeRootIndex);
			// The old root is returned and left as it is; it is neither destroyed nor detached.
			if(orgRootIndex != rootIndex){
				mtHeader.set(ModelTableHeader.treeRootIndex, rootIndex);
				modelTableModified = true;
			}
			//元々あったルートを返す
			if(-1 != orgRootIndex){
				return getModel(orgRootIndex);
			}else{
				return null;
			}
		} finally { mAutoLocker.unlock(); }
	}

	@Override
	public void registerUndoPerformer(final String name, final IUndoPerformer obj) {
		// Performers are keyed by type ID, and null removes the one for that type. This method
		// does not take the lock.
		if(undoPerformerDictionary == null){
			undoPerformerDictionary = new HashMap<String, IUndoPerformer>();
		}
		if(obj == null){
			undoPerformerDictionary.remove(name);
		}else{
			undoPerformerDictionary.put(name, obj);
		}
	}

	@Override
	public boolean checkUndoVersion() {
		boolean result = false;
		mAutoLocker.lock(); try {
			// Every undo entry's model must pass its performer's version check, and the first
			// failure returns false. A type without a performer also fails, because the check then
			// yields false. An empty table returns true.
			int undoModelCount = (undoTable.getLength() - UndoTableHeader.SIZE) / UndoTableItem.SIZE;
			UndoTableItem utItem = new UndoTableItem(undoTable.getByteArray(), 0);
			for(int ix = 0; ix < undoModelCount; ix++){
				utItem.reposition(UndoTableHeader.SIZE + UndoTableItem.SIZE * ix);
				int modelIndex = utItem.get(UndoTableItem.dataModel);
				if(!callUndoPerformerForCheckVersionWithModelIndex(modelIndex)){
					return false;
				}
			}
			result = true;
		} finally { mAutoLocker.unlock(); }
		return result;
	}

	@Override
	public void addUndo(IModel model) {
		// A model from another manager is only logged, because its index would refer to a
		// different table.
		if(this != model.getModelManager()){
			CmLog.error("invalid undoModel in addUndo()");
		}else{
			addUndoModel(model.getModelID());
		}
	}

	private void addUndoModel(int index) {
		mAutoLocker.lock(); try {
			//currentUndoIndex以降のモデルを破棄
			UndoTableHeader utHeader = new UndoTableHeader(undoTable.getByteArray(), 0);
			// Adding a step discards the redo entries. Entries from currentUndoIndex on are
			// destroyed and the table is cut to currentUndoIndex + 1 items, with the new entry in
			// the last one. With 3 entries and index 1, entries 1 and 2 are destroyed, 2 items
			// remain and the index becomes 2.
			int currentUndoIndex = utHeader.get(UndoTableHeader.currentUndoIndex);
			destroyModelsInUndoTable(currentUndoIndex);
			//UndoTableをcurrentUndoIndexに合わせて更新する
			undoTable.setLength(UndoTableHeader.SIZE + (currentUndoIndex + 1) * UndoTableItem.SIZE);
			UndoTableItem newItem = new UndoTableItem(new byte[UndoTableItem.SIZE], 0);
			newItem.set(UndoTableItem.dataModel, index);
			System.arraycopy(newItem.getData(), 0, undoTable.getByteArray(), UndoTableHeader.SIZE + UndoTableItem.SIZE * currentUndoIndex, UndoTableItem.SIZE);
			//UndoTableHeaderのCurrentIndexを更新する
			utHeader.reposition(undoTable.getByteArray(), 0);
			// setLength may give the table a new byte array, so the header view is pointed at the
			// current array before the index is written.
			utHeader.set(UndoTableHeader.currentUndoIndex, currentUndoIndex + 1);
			undoTableModified = true;
		} finally { mAutoLocker.unlock(); }
	}

	@Override
	public void clearAllUndo() {
		mAutoLocker.lock(); try {
			// With no entries there is nothing to destroy. Otherwise every entry's model is
			// destroyed and the table shrinks to its header, with index 0.
			int undoModelCount = (undoTable.getLength() - UndoTableHeader.SIZE) / UndoTableItem.SIZE;
			if(undoModelCount == 0){
				return;
			}
			destroyModelsInUndoTable(0);
			//undotableを消す
			undoTable.setLength(UndoTableHeader.SIZE);
			//currentIndexを0にしとく
			UndoTableHeader utHeader = new UndoTableHeader(undoTable.getByteArray(), 0);
			utHeader.set(UndoTableHeader.currentUndoIndex, 0);
			undoTableModified = true;
		} finally { mAutoLocker.unlock(); }
	}

	@Override
	public boolean canUndo() {
		mAutoLocker.lock(); try {
			UndoTableHeader utHeader = new UndoTableHeader(undoTable.getByteArray(), 0);
			// currentUndoIndex counts the applied steps: above 0 an undo is possible, and below
			// the entry count a redo is possible.
			return (utHeader.get(UndoTableHeader.currentUndoIndex) > 0)? true: false;
		} finally { mAutoLocker.unlock(); }
	}

	@Override
	public boolean canRedo() {
		mAutoLocker.lock(); try {
			int undoModelCount = (undoTable.getLength() - UndoTableHeader.SIZE) / UndoTableItem.SIZE;
			UndoTableHeader utHeader = new UndoTableHeader(undoTable.getByteArray(), 0);
			return (utHeader.get(UndoTableHeader.currentUndoIndex) < undoModelCount)? true: false;
		} finally { mAutoLocker.unlock(); }
	}

	@Override
	public void undo() {
		int modelIndex;
		mAutoLocker.lock(); try {
			UndoTableHeader utHeader = new UndoTableHeader(undoTable.getByteArray(), 0);
			int currentUndoIndex = utHeader.get(UndoTableHeader.currentUndoIndex);
			if(currentUndoIndex <= 0){
				return;
			}
			// Undo applies the entry just below currentUndoIndex and moves the index down by one;
			// with index 2, it applies entry 1 and leaves 1.
			UndoTableItem utItem = new UndoTableItem(undoTable.getByteArray(), UndoTableHeader.SIZE + (currentUndoIndex - 1) * UndoTableItem.SIZE);
			modelIndex = utItem.get(UndoTableItem.dataModel);
			//currentUndoIndexをアップデート
			utHeader.set(UndoTableHeader.currentUndoIndex, currentUndoIndex - 1);
			undoTableModified = true;
		} finally { mAutoLocker.unlock(); }
		//undo performer はロックの外で呼び出す
		callUndoPerformerWithModelIndex(modelIndex, true);
	}

	@Override
	public void redo() {
		int modelIndex;
		mAutoLocker.lock(); try {
			//redoできるかの判断
			int undoModelCount = (undoTable.getLength() - UndoTableHeader.SIZE) / UndoTableItem.SIZE;
			UndoTableHeader utHeader = new UndoTableHeader(undoTable.getByteArray(), 0);
			int currentUndoIndex = utHeader.get(UndoTableHeader.currentUndoIndex);
			if(currentUndoIndex >= undoModelCount){
				return;
			}
			//currentUndoModelを取り出す
			UndoTableItem utItem = new UndoTableItem(undoTable.getByteArray(), UndoTableHeader.SIZE + UndoTableItem.SIZE * currentUndoIndex);
			modelIndex = utItem.get(UndoTableItem.dataModel);
			//currentUndoIndexをアップデート
			utHeader.set(UndoTableHeader.currentUndoIndex, currentUndoIndex + 1);
			undoTableModified = true;
		} finally { mAutoLocker.unlock(); }
		//undo performer はロックの外で呼び出す
		callUndoPerformerWithModelIndex(modelIndex, false);
	}

	@Override
	public void callUndoPerformer(IModel model, boolean isUndo) {
		if(model.getModelManager() != this){
			CmLog.error("invalid model in callUndoPerformer()");
		}else{
			callUndoPerformerWithModelIndex(model.getModelID(), isUndo);
		}
	}

	private void callUndoPerformerWithModelIndex(int model, boolean isUndo) {
		// Nothing happens when no performer is registered for the model's type. The model is
		// loaded only when a performer exists.
		if(undoPerformerDictionary != null){
			String typeID = (String)getPreloadedProperty("!type", model);
			IUndoPerformer aPerformer = undoPerformerDictionary.get(typeID);
			if(aPerformer != null){
				aPerformer.performUndoOrRedo(getModel(model), isUndo);
			}
		}
	}

	@Override
	public boolean callUndoPerformerForCheckVersion(IModel model) {
		boolean result;
		if(model.getModelManager() != this){
			CmLog.error("invalid model in callUndoPerformerForCheckVersion()");
			result = false;
		}else{
			result = callUndoPerformerForCheckVersionWithModelIndex(model.getModelID());
		}
		return result;
	}

	private boolean callUndoPerformerForCheckVersionWithModelIndex(int model) {
		// Returns false when no performers are registered or none matches the type, so an unknown
		// type counts as failing the check.
		boolean result = false;
		if(undoPerformerDictionary != null){
			String typeID = (String)getPreloadedProperty("!type", model);
			IUndoPerformer aPerformer = undoPerformerDictionary.get(typeID);
			if(aPerformer != null){
				result = aPerformer.checkUndoModelVersion(getModel(model));
			}
		}
		return result;
	}

	@Override
	public void cleanupModels(ModelManagerCleanupContext context) {
		mAutoLocker.lock(); try {
			// The view starts with no array; repositionModelItem gives it the table bytes before
			// each use.
			ModelTableItem modelItem = new ModelTableItem(null, 0);
			int modelCount = (modelTable.getLength() - ModelTableHeader.SIZE)/ModelTableItem.SIZE;
			context.readyWithModelCount(modelCount);
			// Undo entries are cleared first, so models kept only for undo count as unused below.
			clearAllUndo(); // アンドゥ用のモデルを破棄する
			//boneyardを辿り、それらを破棄対象外にする
			ModelTableHeader mtHeader = new ModelTableHeader(modelTable.getByteArray(), 0);
			// Boneyard items are already destroyed. Marking them undestroyable keeps the final
			// loop from destroying them a second time.
			int gomiIndex = mtHeader.get(ModelTableHeader.boneyardTopIndex);
			while(-1 != gomiIndex){
				context.setModelUndestroyable(gomiIndex);
				repositionModelItem(modelItem, gomiIndex);
				gomiIndex = modelItem.get(ModelTableItem.nextSibling);
			}

			//treeRoot以下のmodelを辿りつつcleanupし、破棄対象外にする
			int rootModel = getRootModelOfTree();
			if(-1 != rootModel){
				cleanupModelWithSubTree(rootModel, context);
			}
			int ix;
			for(ix = 0; ix < modelCount; ix++){
				// A kept model whose parent is about to be destroyed is detached, because
				// destroyModel destroys every child and would otherwise take the kept model with
				// it.
				if(context.isModelUndestroyable(ix)){
					repositionModelItem(modelItem, ix);
					int parent = modelItem.get(ModelTableItem.parent);
					if((-1 != parent) && (!context.isModelUndestroyable(parent))){
						//使用中のモデルの親が使用中でない場合、親子関係を解除する
						removeModelFromParent(ix);
					}
				}
			}
			//親を持つモデルは破棄対象外にする
			for(ix = 0; ix < modelCount; ix++){
				// Unreached models that still have a parent are left out of the final loop.
				// Parentless unreached models are destroyed there, and destroyModel removes their
				// subtrees with them.
				if(!context.isModelUndestroyable(ix)){
					repositionModelItem(modelItem, ix);
					int parent = modelItem.get(ModelTableItem.parent);
					if(-1 != parent){
						context.setModelUndestroyable(ix);
					}
				}
			}
			//破棄対象のmodelをすべて破棄する
			for(ix = 0; ix < modelCount; ix++){
				// Unloaded models go straight to destroyModel, and loaded ones go through
				// Model.destroy. The changes are then saved and the store is cleaned up, all under
				// the lock.
				if(!context.isModelUndestroyable(ix)){
					Model model = modelList.get(ix);
					if(model == null){
						destroyModel(ix);
					}else{
						model.destroy();
					}
				}
			}
			//状態保存を促す
			ensureSavedCore(context);
			//stateDataをきれいにする
			stateData.cleanup();
		} finally { mAutoLocker.unlock(); }
	}

	private void cleanupModelWithSubTree(int index, ModelManagerCleanupContext context){
		//ChildProc for cleanupModels()
		if(!context.isModelUndestroyable(index)){
			// Marking before descending means a model reached a second time, for example through a
			// reference from its own subtree, is visited only once.
			context.setModelUndestroyable(index);
			//type skip判定
			boolean skipModel = false;
			// Skipping applies only to unloaded models whose type is in the skippable list. They
			// are marked in use and their children are still walked, but they are neither loaded
			// nor cleaned.
			Model model = modelList.get(index);
			if(model == null){
				//未生成のモデルは型辞書から型を取得する
		    	String type = (String)getPreloadedProperty("!type", index);
				List<String> skippableModelTypes = context.getSkippableModelTypes();
				if(skippableModelTypes != null){
	    			if(skippableModelTypes.contains(type)){
	    				//skip対象
	        			skipModel = true;
	    			}
				}
			}
			if(!skipModel){
				model = getModel(index);
				model.cleanupModel(context);
			}
			//context.refModelsに登録されているものも、合わせて使用中
    		List<IModel> refModels = new ArrayList<IModel>(context.getRefModels());
			// The referenced models are copied and the list is cleared before recursing, because
			// the recursive calls below work with the same list.
			context.getRefModels().clear(); //要らなくなるので中味をクリア
			for(IModel refModel : refModels){
				cleanupModelWithSubTree(refModel.getModelID(), context);
			}
			//childModelsを辿りつつcleanupし、破棄対象外にする
			ModelTableItem modelItem = getModelItem(index);
			int childIndex = modelItem.get(ModelTableItem.firstChild);
			while(-1 != childIndex){
				cleanupModelWithSubTree(childIndex, context);
				repositionModelItem(modelItem, childIndex);
				childIndex = modelItem.get(ModelTableItem.nextSibling);
			}
		}
	}

	@Override
	public void ensureSavedToStateData(final ModelManagerSaveContext context) {
		mAutoLocker.lock(); try {
			ensureSavedCore(context);
		} finally { mAutoLocker.unlock(); }
	}

	/**
		状態保存データへの展開を保証する処理
		cleanupModels()からも同じ処理を行うため、ensureSavedToStateData()と内部用とに分けている。
	*/
	private void ensureSavedCore(final ModelManagerSaveContext context){
		// Queued deletions go first. Model contents come next, because their writes can move data
		// positions and dirty the model table. Then the model table, the extra data and the undo
		// table are written, and the header goes last, once every position is known.
		if(deletedModelDataList != null){
        	for(Long numPosition : deletedModelDataList){
        		long position = numPosition;
    			stateData.deleteData(position);
    		}
			deletedModelDataList = null;
		}
        if(modifiedModels != null){
        	// Only loaded models are saved, since a null slot has nothing in memory to write.
        	for(int modelIndex : modifiedModels){
        		Model model = modelList.get(modelIndex);
                if(model != null){
                    model.ensureSavedToStateData(context);
                }
            }
            modifiedModels.clear();
        }
        StateDataHeader sdHeader = stateData.getHeader();
        // The returned position replaces the header's only when it changed, and the context
        // remembers that the header needs writing.
        if(modelTableModified){
			long modelTablePos;
			if(context.isCramped()){
				modelTablePos = stateData.writeData(modelTable, sdHeader.getModelTablePos(), modelTable.getLength());
			}else{
				modelTablePos = stateData.writeData(modelTable, sdHeader.getModelTablePos());
			}
            if(sdHeader.getModelTablePos() != modelTablePos){
                sdHeader.setModelTablePos(modelTablePos);
				context.setStateDataHeaderModified(true);
            }
			modelTableModified = false;
        }

        saveExtraData(context);

		if(undoTableModified){
			long undoTablePos;
			if(context.isCramped()){
				undoTablePos = stateData.writeData(undoTable, sdHeader.getUndoTablePos(), undoTable.getLength());
			}else{
				undoTablePos = stateData.writeData(undoTable, sdHeader.getUndoTablePos());
			}
            if(sdHeader.getUndoTablePos() != undoTablePos){
                sdHeader.setUndoTablePos(undoTablePos);
				context.setStateDataHeaderModified(true);
            }
			undoTableModified = false;
		}

		//フォーマットバージョンを更新する
		if(sdHeader.getFormatVersion() != currentStateDataVersion){
			// Writing currentStateDataVersion here completes an upgrade chosen at load, such as V2
			// data saved as V3.
			sdHeader.setFormatVersion(currentStateDataVersion);
			context.setStateDataHeaderModified(true);
		}
        if(context.isStateDataHeaderModified()){
			// 上記で FormatVersion を書き込んだ場合にも、ここでupdateHeader()が走る。
            stateData.updateHeader();
			context.setStateDataHeaderModified(false);
        }
        // The store is flushed on every call, whether or not anything changed.
        stateData.flush();
	}

	@Override
	public byte[] getOnMemoryModelAsByteArray() {
		mAutoLocker.lock(); try {
			return stateData.getResultBuffer();
		} finally { mAutoLocker.unlock(); }
	}

	@Override
	public void lock() {
		// Exposes the same reentrant lock, so a caller can hold it across several calls. Each lock
		// needs a matching unlock.
		mAutoLocker.lock();
	}

	@Override
	public void unlock() {
		mAutoLocker.unlock();
	}


/////////////////////////////////////////
// メモリ不足リスナー
/////////////////////////////////////////
	/**
		低メモリ通知を受け取るためのリスナー
	*/
	static class LowMemoryListener implements ICmAppLowMemory.ILowMemoryListener {

		/**
		 * Points back to the manager so warnings can reach its store and loaded models. destruct
		 * clears it, and a later warning then does nothing.
		 */
		ModelManager mOwner;

		LowMemoryListener(final ModelManager owner) {
			mOwner = owner;
		}

		void destruct(){
			mOwner = null;
		}

		@Override
		public void didReceiveMemoryWarning() {
			if(mOwner != null){
				mOwner.lock(); try {
					// Under the manager's lock the store is told first, then every loaded model.
					// Unloaded slots are skipped. The nested class reads the manager's private
					// fields directly.
					mOwner.stateData.didReceiveMemoryWarning();
					int modelCount = (mOwner.modelTable.getLength() - ModelTableHeader.SIZE)/ModelTableItem.SIZE;
					for(int ix = 0; ix < modelCount; ix++){
						Model model = mOwner.modelList.get(ix);
						if(model != null){
							model.didReceiveMemoryWarning();
						}
					}
				} finally { mOwner.unlock(); }
			}
		}
	}

    /**
    	HeaderTable の該当フィールドに入る INVALID_INDEX を表す値
    */
	static final public int INVALID_MODEL_TABLE_INDEX = -1;

    /**
    	型 index の無効値
    	型コードは 16bit なので 0xFFFF を使う
    */
	static final protected int INVALID_TYPE_INDEX = 0xFFFF;

    /**
    	状態保存データ v1
	*/
	static protected final int STATE_DATA_VERSION_1 = 1;

    /**
    	状態保存データ v2
	*/
	static protected final int STATE_DATA_VERSION_2 = 2;

    /**
    	状態保存データ v3
    	extraTable を持つ
	*/
	static protected final int STATE_DATA_VERSION_3 = 3;

	/** サポートされる最新のバージョン */
	static protected final int STATE_DATA_VERSION_NEWEST_IN_SUPPORTED = STATE_DATA_VERSION_3;

	/** サポートされる最古のバージョン */
	static protected final int STATE_DATA_VERSION_OLDEST_IN_SUPPORTED = STATE_DATA_VERSION_1;

// CreatorInfo に使用するキー文字列
private static final String CREATOR_INFO_PRODUCT_NAME = "pnm";
// CreatorInfo に使用するキー文字列
private static final String CREATOR_INFO_PRODUCT_VERSION = "pvs";
// CreatorInfo に使用するキー文字列
private static final String CREATOR_INFO_CAPABILITY = "cpb";

// extraTable のキー文字列
protected static final String EXTRA_KEY_PRELOADED_PROPS_TABLE = "pp";
// extraTable のキー文字列
protected static final String EXTRA_KEY_MODEL_TYPE_DIC = "td";
// extraTable のキー文字列
protected static final String EXTRA_KEY_VERSION_INFO = "vi";
// extraTable のキー文字列
protected static final String EXTRA_KEY_CREATOR_INFO = "ci";
// preloadedPropsStruct の flagsS1, flagsV1 の bit項目：StopPropergation の bit値
protected static final short PRELOADED_FLAG1_EAT_EVENT_B = 0x01;

}
