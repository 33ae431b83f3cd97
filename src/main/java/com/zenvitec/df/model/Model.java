/*
 * Holds one node of a model tree whose links, preloaded properties and serialized content all live
 * in a ModelManager, which identifies the node by an integer index. Other properties are loaded
 * lazily. readyContent deserializes the manager's stored bytes into a map on first access, setters
 * mark the content modified and report it to the manager, and ensureSavedToStateData serializes
 * the map plus any subclass data back. Tree navigation reads parent, child and sibling indexes
 * from the manager's table entry, and most public methods hold the manager lock while they work.
 * Subclasses extend loading, unloading, saving, import and cleanup through the protected hooks
 * whose names end in AdditionalContent.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.PointArray;
import com.zenvitec.cm.Structured;
import com.zenvitec.cm.mutable.MutableInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Model implements IModel {

	/**
	 * Set to null by destruct; most methods use it without a null check, and destroy is the
	 * exception.
	 */
	private ModelManager manager;
	/**
	 * Row of this model in the manager's table; it becomes -1 after destruct, which
	 * didReceiveMemoryWarning checks.
	 */
	private int index;
	/**
	 * True once readyContent has run, even if loading failed, or once an import has filled props;
	 * it stops a reload from overwriting in-memory values.
	 */
	private boolean contentLoaded;
	/**
	 * Set by rememberContentModified and cleared only by ensureSavedToStateData after writing;
	 * while it is true, freeUpMemory keeps the content.
	 */
	private boolean contentModified;
	/**
	 * Non-preloaded properties; null until content is loaded or a setter needs the map, and null
	 * again after unloading.
	 */
	private Map<String, Object> props;
	/**
	 * Children in sibling order, built lazily by getChildModels and reset to null when children
	 * are added or removed or memory is freed.
	 */
	private List<IModel> childModelCache;

	public Model(ModelManager manager, int index)
	{
		this.manager = manager;
		this.index = index;
		this.contentLoaded = false;
		this.contentModified = false;
		this.props = null;
		this.childModelCache = null;
	}
	
	/**
	 * Setting the index to -1 marks the instance as detached, so didReceiveMemoryWarning ignores
	 * it afterwards.
	 */
	public void destruct()
	{
		this.childModelCache = null;
		this.unloadContent();
		this.manager = null;
		this.index = -1;
	}

	/**
	 * Records the change on this model and also with the manager, both under the manager lock.
	 */
	protected void rememberContentModified()
	{
		this.manager.lock();
		try {
			this.contentModified = true;
			this.manager.rememberModelContentModified(this);
		} finally {
			this.manager.unlock();
		}
	}
		
	/**
	 * Lists the preloaded names from the manager first, then the keys of the loaded map, in one
	 * list sized for both. Callers must load content first, as getAllPropertyNames does, or only
	 * preloaded names appear.
	 */
	private List<String> getAllPropertyNamesCore() {
		List<String> preloadedPropsKeys = this.manager.getAllPreloadedPropertyNames(this.index);
		Set<String> propsKeys = null;
		int propsKeysCount = 0;
		if (this.props != null) {
			propsKeys = this.props.keySet();
			propsKeysCount = propsKeys.size();
		}
		List<String> allKeys = new ArrayList<String>(preloadedPropsKeys.size() + propsKeysCount);
		allKeys.addAll(preloadedPropsKeys);
		if (propsKeys != null) {
			allKeys.addAll(propsKeys);
		}
		return allKeys;
	}
	
	// Castメソッド（警告を消す為だけに実装しているので注意）
	@SuppressWarnings("unchecked")
	private Map<String, Object> castStringToObjectMap(Object props)
	{
		return (Map<String, Object>)props;
	}
	@SuppressWarnings("unchecked")
	private Set<Object> castObjectSet(Object objectSet)
	{
		return (Set<Object>)objectSet;
	}
	
	/**
	 * Loads content once. It returns false without work if content is already loaded, and
	 * otherwise true after a load attempt, even when the manager has no data and props stays null;
	 * importModelData uses this to know whether it loaded the source itself. A deserialization or
	 * format failure is logged and leaves an empty map, and contentLoaded is still set, so the
	 * model behaves as having no loaded properties and does not retry. Callers such as
	 * getPropertyRaw already hold the lock when this takes it again.
	 */
	protected boolean readyContent()
	{
		boolean ready = true;
		
		this.manager.lock(); try {
			if (this.contentLoaded == true)
				return false;
			
			try {
				// A null result means nothing is stored for this model yet, and props stays as it
				// was.
				byte[] data = this.manager.readModelData(this.index);
				if (data != null) {
					PlainValueSerializer serializer = new PlainValueSerializer(this.manager);
					Object props; int additionalContentOffset;
					try {
						// The serializer advances offset past the property map, so its final value
						// marks where subclass data starts.
						MutableInt offset = new MutableInt(0); 
						props = serializer.readValue(data, offset);
						additionalContentOffset = offset.getValue();
					} catch (Exception ex) {
						CmLog.debug("properties deserialization was failed: %s", ex);
						throw new CmException("MD0018", "properties deserialization was failed", ex);
					}
					// Stored content must start with a map; any other value is rejected and
					// handled by the outer catch.
					if (props == null || props instanceof Map == false) {
						throw new CmException("MD0019", "properties should be Map");
					}
					this.props = castStringToObjectMap(props);
					
					// Runs with the lock held, as loadAdditionalContent requires.
					loadAdditionalContent(data, additionalContentOffset);
				}
			} catch (Exception e) {
				// Exceptionが発生した場合は全てのデータを消す（更新はできないのでロールバック不要）
				CmLog.error(e, "An error occured in loading model content.");
				this.props = new HashMap<String, Object>();
			}
			this.contentLoaded = true;
			
		} finally {
			this.manager.unlock();
		}
		return ready;
	}
		
	/**
	 * (override)シリアライズされている追加のコンテントデータを読み込みます。
	 * 派生クラスでオーバーライドして追加コンテントデータの読み込みを行います。
	 * 
	 * readyContentメソッドを経由することが頻繁にあるので、ロジックの無駄を省く為にこのメソッド内でロックをかけていません。（呼び出し元でロックをかけて下さい）
	 * @param data model-manager-data
	 * @param offset 追加コンテントデータの開始位置
	 */
	protected void loadAdditionalContent(byte[] data, int offset) {
	}
	
	/**
	 * Does nothing unless content is loaded. It releases subclass data through
	 * unloadAdditionalContent and clears contentLoaded, so the next access reloads from the
	 * manager. Unsaved changes are discarded, which is why freeUpMemory checks contentModified and
	 * cleanupModel saves first.
	 */
	private void unloadContent()
	{
		if (this.contentLoaded) {
			this.props = null;
			unloadAdditionalContent();
			this.contentLoaded = false;
		}
	}
	
	protected void unloadAdditionalContent()
	{
	}

	/**
	 * Called by ensureSavedToStateData after the property map is written, so subclass bytes follow
	 * it at the offset loadAdditionalContent later receives.
	 */
	protected void saveAdditionalContent(ByteData data)
	{
		// overrideして実装
	}
	
	/**
	 * Any change to the child list invalidates the list cached by getChildModels.
	 */
	public void childModelAdded(int childModel)
	{
		this.childModelCache = null;
	}
	
	public void childModelWillBeRemoved(int childModel)
	{
		this.childModelCache = null;
	}

	/**
	 * Importによって自分がこのManagerにインポートされた場合に呼ばれます
	 * 
	 * @param srcModel
	 * @param context
	 */
	public void importModelData(Model srcModel, ModelManagerImportContext context)
	{
		// Discards this model's own loaded content first, so the imported values replace it.
		this.unloadContent();
		// True only if this call loaded the source; the source is then unloaded at the end,
		// leaving it as it was found.
		boolean isNeedUnloadSrc = srcModel.readyContent();

		// Copies the source's loaded properties, then its preloaded ones. Each value is
		// deep-imported and routed by this manager's preload rule, so a key preloaded in one
		// manager may land in the map of the other.
		if (srcModel.props != null) {
			for (Map.Entry<String, Object> entry : srcModel.props.entrySet())
			{
				String key = entry.getKey();

				List<String> ignorePropNames = context.getIgnorePropNames();
				if (ignorePropNames!=null && ignorePropNames.contains(key)) continue;

				Object srcSubValue = entry.getValue();
				Object destSubValue = importValue(srcSubValue, context);
				if (this.manager.isPreloadProperty(key) == true) {
					this.manager.setPreloadedProperty(destSubValue, key, this.index);
				} else {
					if (this.props == null)
						this.props = new HashMap<String, Object>();
					this.props.put(key, destSubValue);
					this.rememberContentModified();
				}
				// Setting !version registers this model with the manager's version bookkeeping, as
				// setPropertyRaw does.
				if (key.equals("!version")==true) this.manager.addUsedVersionInfo(this);
			}
		}
		ModelManager srcManager = srcModel.manager;
		// Preloaded values of the source are read from the source's manager by the source's index.
		List<String> preloadProps = srcManager.getAllPreloadedPropertyNames(srcModel.index);
		for (String key : preloadProps)
		{
			List<String> ignorePropNames = context.getIgnorePropNames();
			if (ignorePropNames!=null && ignorePropNames.contains(key)) continue;

			Object srcSubValue = srcManager.getPreloadedProperty(key, srcModel.index);
			Object destSubValue = importValue(srcSubValue, context);
			if (this.manager.isPreloadProperty(key) == true) {
				this.manager.setPreloadedProperty(destSubValue, key, this.index);
			} else {
				if (this.props == null)
					this.props = new HashMap<String, Object>();
				this.props.put(key, destSubValue);
				this.rememberContentModified();
			}
			if (key.equals("!version")==true) this.manager.addUsedVersionInfo(this);
		}
		
		// Runs after all properties are copied, so subclasses can rely on them.
		this.importAdditionalContent(srcModel, context);

		// Marks content loaded so a later readyContent does not replace the imported map with
		// stored data.
		this.contentLoaded = true;
		
		if (isNeedUnloadSrc == true) {
			// importした側はunloadしない（元のインスタンスがアンロードされるので）
			srcModel.unloadContent();
		}
	}

	/**
	 * Recursively copies a property value into this manager. Lists, maps and sets get new
	 * containers with imported elements, models are imported through the manager's importModel,
	 * blobs are rebuilt and point arrays cloned; any other value, such as a string, number or
	 * boolean, is shared as is. For example, a list holding a model and the string "a" becomes a
	 * new ArrayList holding the imported model and the same string.
	 */
	@SuppressWarnings("unchecked")
	private Object importValue(Object srcValue, ModelManagerImportContext context)
	{
		Object result;
		if (srcValue instanceof List) {
			List<Object> destValue = new ArrayList<Object>();
			List<Object> srcList = (List<Object>)srcValue;
			for (Object srcSubValue : srcList) {
				Object destSubValue = importValue(srcSubValue, context);
				destValue.add(destSubValue);
			}
			result = destValue;
		} else if (srcValue instanceof Map) {
			Object srcDic_ = srcValue;
			Map<String, Object> srcDic = castStringToObjectMap(srcDic_);
			Map<String, Object> destValue = new HashMap<String, Object>();
			for (Map.Entry<String, Object> entry : srcDic.entrySet()) {
				Object destSubValue = importValue(entry.getValue(), context);
				destValue.put(entry.getKey(), destSubValue);
			}
			result = destValue;
		} else if (srcValue instanceof IModel) {
			ModelManager manager = this.manager;
			Object srcModel = (IModel) srcValue;
			// The model returned by the manager replaces the source reference in the copied value.
			result = manager.importModel((IModel)srcModel, true, context);
		} else if (srcValue instanceof Blob) {
			// Blobはdeep-copy
			Blob srcBlobValue = (Blob)srcValue;
			result = new Blob(srcBlobValue.getData(), srcBlobValue.getMimeType());
		} else if (srcValue instanceof PointArray) {
			// PointArrayはクローン
			PointArray srcPointArrayValue = (PointArray)srcValue;
			result = srcPointArrayValue.clone();
		} else if (srcValue instanceof Set) {
			// Setは中のValueをimportし、内容を新しいSetに詰め直す
			Object srcSetValue_ = srcValue;
			Set<Object> srcSetValue = castObjectSet(srcSetValue_);
			Set<Object> destValue = new HashSet<Object>();
			for (Object srcSubValue : srcSetValue) {
				Object destSubValue = importValue(srcSubValue, context);
				destValue.add(destSubValue);
			}
			result = destValue;
		} else {
			result = srcValue;
		}
		return result;
	}

	protected void importAdditionalContent(Model srcModel, ModelManagerImportContext context)
	{
		// do nothing. override in derived class.
	}
	
	/**
	 * 保存される可能性のある自身の内容から「削除すべきデータ」を削ぎ落とします
	 * 
	 * @param context
	 * 
	 * 派生クラスはcleanupAdditionalContentで独自の削除処理を行う。
	 */
	public void cleanupModel(ModelManagerCleanupContext context) {
		// Models of a skippable type are only saved and unloaded; their properties are neither
		// dropped nor scanned for references.
		List<String> skippableModelTypes = context.getSkippableModelTypes();
		if (skippableModelTypes!=null && skippableModelTypes.contains(getModelType())) {
			// cleanup対象外モデルなので、先にcontentを読み込まずにensureSavedToStateDataで保存するだけとする
			if (this.contentModified) this.manager.ensureSavedToStateData(context);
			unloadContent();
			return;
		}
		
		// Content must be loaded before loaded properties can be dropped or scanned; the return
		// value is ignored because content is unloaded at the end either way.
		this.readyContent();
		
		// ⅰ) context.dropPropertyNamesに含まれるKeyを削除する
		List<String> dropPropertyNames = context.getDropPropertyNames();
		if (dropPropertyNames != null) {
			for (String key : dropPropertyNames) {
				// !type is never dropped, matching the rule in deleteProperty.
				if (key.equals("!type")==true) continue;
				if (this.manager.isPreloadProperty(key) == true) {
					this.manager.deletePreloadedProperty(key, this.index);
				} else {
					if (this.props != null) {
						// Only a removal that returns a non-null value counts as a change.
						if (this.props.remove(key) != null) this.rememberContentModified();
					}
				}
			}
		}

		// ⅱ) dropPropertyNames以外のKeyに対し、参照を列挙し、contextのrefModelsに退避する
		if (this.props != null) {
			// Scans every remaining loaded value, then every preloaded value, for model
			// references.
			for (Object srcSubValue : this.props.values()) {
				cleanupModelPropertyValue(srcSubValue, context);
			}
		}
		List<String> preloadProps = this.manager.getAllPreloadedPropertyNames(this.index);
		for (String key : preloadProps) {
			Object srcSubValue = this.manager.getPreloadedProperty(key, this.index);
			cleanupModelPropertyValue(srcSubValue, context);
		}
		
		this.cleanupAdditionalContent(context);
		
	
		// Saves the drops made above before unloading, since unloadContent discards unsaved props.
		if (this.contentModified) this.manager.ensureSavedToStateData(context);
		
		this.unloadContent();
	}
	
	// コンテントを掃除する際に、Dictionary/ListからValueを用意に取り出すために実装したメソッド
	private void cleanupModelPropertyValue(Object value, ModelManagerCleanupContext context)
	{
		// Sets are walked here too, so models held inside a Set are recorded.
		if (value instanceof List) {
			// Recurses through containers of any depth and ignores values that are neither
			// containers nor models; each model found is appended to refModels, even if it is
			// already there.
			List<Object> valueList = (List<Object>)value;
			for (Object subValue : valueList) {
				cleanupModelPropertyValue(subValue, context);
			}
		} else if (value instanceof Map) {
			Map<String, Object> valueMap = (Map<String, Object>)value;
			for (Object subValue : valueMap.values()) {
				cleanupModelPropertyValue(subValue, context);
			}
		} else if (value instanceof Set) {
			Set<Object> valueSet = castObjectSet(value);
			for (Object subValue : valueSet) {
				cleanupModelPropertyValue(subValue, context);
			}
		} else if (value instanceof IModel) {
			IModel model = (IModel)value;
			context.getRefModels().add(model);
		}
	}
	
	protected void cleanupAdditionalContent(ModelManagerCleanupContext context)
	{
		
	}
	
	public void didReceiveMemoryWarning() {
		// Skips models already destructed, whose index is -1.
		if (-1 != this.index) {
			this.freeUpMemory();
		}
	}
		
	//--------------------------
	//MARK: - IModel interface

	// マネージャ所属の解除
	// 階層に繋がっていたら、切り離し、および、明示的load済みコンテントがあれば開放してください
	public void	destroy() {
		
		// The manager is kept in a local so the lock can still be released after destruct sets
		// this.manager to null; an already destructed model does nothing.
		ModelManager mang = this.manager;
		if (mang != null) {
			mang.lock();
			try {
				ModelTableItem modelTableItem = this.manager.getModelItem(this.index);
				// Detaches from the parent only if the table entry has one.
				if (-1 != modelTableItem.get(ModelTableItem.parent)) {
					this.manager.removeModelFromParent(this.index);
				}
				// destroyEachChild
				IModel childModel = this.getFirstChild(), nextChildModel;
				// Each next sibling is read before its predecessor is destroyed, because
				// destroying a child detaches it from the sibling chain.
				while (childModel != null) {
					nextChildModel = childModel.getNextSibling();
					childModel.destroy();
					childModel = nextChildModel;
				}
				// DestroyThisModel
				ModelManager manager = this.manager;
				int modelIndex = this.index;
				this.destruct();
				manager.destroyModel(modelIndex);
			} finally {
				mang.unlock();
			}
		}
	}

	// 同一ModelManager所属の同一モデルか？
	public boolean equalsToModel(IModel other) {
		// True for the same manager instance and the same index; a null argument gives false.
		return (other != null && this.manager == other.getModelManager() && this.index == other.getModelID());		
	}

	/** ModelManagerの取得 */
	public IModelManager getModelManager()		{ return this.manager; }
	public int getModelID()						{ return this.index; }

	public IModel getParent() {
		this.manager.lock();
		try {
			return getModel(ModelTableItem.parent);
		} finally {
			this.manager.unlock();
		}
	}
	
	public IModel getFirstChild() {
		this.manager.lock();
		try {
			return getModel(ModelTableItem.firstChild);
		} finally {
			this.manager.unlock();
		}
	}
	public IModel getLastChild() {
		this.manager.lock();
		try {
			return getModel(ModelTableItem.lastChild);
		} finally {
			this.manager.unlock();
		}
	}
	public IModel getNextSibling() {
		this.manager.lock();
		try {
			return getModel(ModelTableItem.nextSibling);
		} finally {
			this.manager.unlock();
		}
	}
	public IModel getPrevSibling() {
		this.manager.lock();
		try {
			return getModel(ModelTableItem.prevSibling);
		} finally {
			this.manager.unlock();
		}
	}
	/**
	 * Reads one link field of this model's table entry; -1 means there is no such model and gives
	 * null. Callers hold the lock.
	 */
	private IModel getModel(Structured.SInt32LEMember which) {
		IModel result = null;
		ModelTableItem myItem = this.manager.getModelItem(this.index);
		int itemIndex = myItem.get(which);
		if (-1 != itemIndex) {
			result = this.manager.getModel(itemIndex);
		}
		return result;
	}
	
	/**
	 * Returns the cached list itself, not a copy, so callers share one list until it is
	 * invalidated.
	 */
	public List<IModel> getChildModels() {
		this.manager.lock();
		try {
			if (this.childModelCache == null) {
				this.childModelCache = new ArrayList<IModel>();
				for (IModel child = getFirstChild(); child != null; child = child.getNextSibling()) {
					this.childModelCache.add(child);
				}
			}
			return this.childModelCache;
		} finally {
			this.manager.unlock();
		}
	}
	
	/**
	 * Compares managers by identity; a model from another manager is rejected with MD0020 before
	 * any change is made.
	 */
	private void checkManager(IModel other) {
		if (this.manager != other.getModelManager()) {
			throw new CmException("MD0020", "Passed model is in different model tree");
		}
	}
	
	// 追加は末尾に追加(appendChild)
	public void add(IModel child) {
		checkManager(child);
		this.manager.addChildModel(child.getModelID(), this.index);
	}
	
	/**
	 * Holds the lock across the whole loop. A child from another manager stops the loop, and the
	 * children before it stay added.
	 */
	public void add(List<IModel> children) {
		this.manager.lock();
		try {
			for (IModel child : children) add(child);
		} finally {
			this.manager.unlock();
		}
	}
	
	public void insertBefore(IModel refChild, IModel child) {
		checkManager(child);
		if (refChild != null) checkManager(refChild);
		// -1 is passed to the manager when refChild is null.
		this.manager.insertChildModel(child.getModelID(), this.index, refChild != null ? refChild.getModelID() : -1);
	}
	
	public void remove(IModel child) {
		checkManager(child);
		this.manager.lock();
		try {
			ModelTableItem childItem = this.manager.getModelItem(child.getModelID());
			// A model that is not a child of this one is left untouched.
			if (childItem.get(ModelTableItem.parent) == this.index) {
				this.manager.removeModelFromParent(child.getModelID());
			}
		} finally {
			this.manager.unlock();
		}
	}

	//--------------------------
	//MARK: - IModel interface : Properties

	// 存在チェック
	public boolean hasProperty(String name)
	{
		// Preloaded names are answered from the manager without loading content; other names load
		// it first.
		this.manager.lock();
		try {
			if (this.manager.isPreloadProperty(name) == true) {
				return this.manager.hasPreloadedProperty(name, this.index);
			} else {
				readyContent();
				return this.props != null ? this.props.containsKey(name) : false; 
			}
		} finally {
			this.manager.unlock();
		}
	}
	
	/**
	 * Routes names as hasProperty does; a missing property and a model with no stored content both
	 * give null.
	 */
	private Object getPropertyRaw(String name) {
		this.manager.lock();
		try {
			if (this.manager.isPreloadProperty(name) == true) {
				return this.manager.getPreloadedProperty(name, this.index);
			} else {
				readyContent();
				if (this.props != null) {
					return this.props.get(name);
				} else {
					return null;
				}
			}
		} finally {
			this.manager.unlock();
		}
	}
	
	public Object getPropertyAsObject(String name) 	{ return getPropertyRaw(name); }
	/**
	 * Typed getters return null, or the given default for primitive forms, when the value is
	 * missing or of another type. The int and double forms accept any Number, so a stored 3.7 read
	 * by getPropertyAsInt gives 3.
	 */
	public Number  getPropertyAsNumber(String name)	{ Object value = getPropertyRaw(name); value = (value instanceof Number)  ? (Number)value : null; return (Number)value; }
	public String  getPropertyAsString(String name)	{ Object value = getPropertyRaw(name); value = (value instanceof String)  ? (String)value : null; return (String)value; }
	public List    getPropertyAsList(String name)	{ Object value = getPropertyRaw(name); value = (value instanceof List)    ? (List)value   : null; return (List)value; }
	public Map     getPropertyAsDictionary(String name)		{ Object value = getPropertyRaw(name); value = (value instanceof Map)     ? (Map)value    : null; return (Map)value; }
	public PointArray getPropertyAsPointArray(String name)		{ Object value = getPropertyRaw(name); value = (value instanceof PointArray)     ? (PointArray)value    : null; return (PointArray)value; }
	public Blob    getPropertyAsBlob(String name)	{ Object value = getPropertyRaw(name); value = (value instanceof Blob)    ? (Blob)value   : null; return (Blob)value; }
	public IModel  getPropertyAsModel(String name)	{ Object value = getPropertyRaw(name); value = (value instanceof IModel)  ? (IModel)value : null; return (IModel)value; }
	public boolean getPropertyAsBool  (String name, boolean defVal)	{ Object value = getPropertyRaw(name); return (value instanceof Boolean) ? (Boolean)value : defVal; }
	public int	   getPropertyAsInt   (String name, int defVal)	 	{ Object value = getPropertyRaw(name); return (value instanceof Number) ? ((Number)value).intValue() : defVal; }
	public double  getPropertyAsDouble(String name, double defVal)	{ Object value = getPropertyRaw(name); return (value instanceof Number) ? ((Number)value).doubleValue() : defVal; }

	/**
	 * Loads content before writing, because a load made later would replace the map and lose the
	 * new value. The !type check comes after the load, so even a rejected call may load content.
	 * Preloaded names go to the manager and leave contentModified unchanged; other names go into
	 * the map and mark the model modified.
	 */
	private void setPropertyRaw(String name, Object value) {
		this.manager.lock();
		try {
			this.readyContent();
			if (name.equals("!type")==true) {
				throw new CmException("MD0021", "type property must not be changed.");
			}
			
			boolean isPreloaded = this.manager.isPreloadProperty(name);
			
			if (isPreloaded == false
				&& this.props == null) {
				this.props = new HashMap<String, Object>();
			}
			
			if (isPreloaded == true) {
				this.manager.setPreloadedProperty(value, name, this.index);
			} else {
				this.props.put(name, value);
				this.rememberContentModified();
			}
			if (name.equals("!version")==true) this.manager.addUsedVersionInfo(this);
		} finally {
			this.manager.unlock();
		}
	}
	
	/**
	 * Every overload passes to setPropertyRaw; primitives are boxed, so an int is stored as an
	 * Integer.
	 */
	public void setPropertyWithObject(String name, Object value){ setPropertyRaw(name, value); }
	public void setProperty(String name, String value)			{ setPropertyRaw(name, value); }
	public void setProperty(String name, Number value)			{ setPropertyRaw(name, value); }
	public void setProperty(String name, List value)			{ setPropertyRaw(name, value); }
	public void setProperty(String name, Map value)				{ setPropertyRaw(name, value); }
	public void setProperty(String name, PointArray value)		{ setPropertyRaw(name, value); }
	public void setProperty(String name, Blob value)			{ setPropertyRaw(name, value); }
	public void setProperty(String name, IModel value)			{ setPropertyRaw(name, value); }
	public void setProperty(String name, boolean value)			{ setPropertyRaw(name, value); }
	public void setProperty(String name, int value)				{ setPropertyRaw(name, value); }
	public void setProperty(String name, double value)			{ setPropertyRaw(name, value); }
	
	public void deleteProperty(String name) {
		// !type is rejected before the lock is taken. Deleting an absent name does nothing, and a
		// preloaded name is deleted through the manager only when its value is non-null.
		if (name.equals("!type")==true) {
			throw new CmException("MD0022", "type property must not be deleted.");
		}
		this.manager.lock();
		try {
			readyContent();
			
			boolean isPreloaded = this.manager.isPreloadProperty(name);
			if (isPreloaded == true) {
				if (this.manager.getPreloadedProperty(name, this.index) != null) {
					this.manager.deletePreloadedProperty(name, this.index);
				}
			} else {
				if (this.props != null && this.props.containsKey(name) == true) {
					this.props.remove(name);
					this.rememberContentModified();
				}
			}
		} finally {
			this.manager.unlock();
		}
	}
	
	public List<String> getAllPropertyNames() {
		this.manager.lock();
		try {
			// Loads content first so that names of loaded properties are included, not only
			// preloaded ones.
			readyContent();
			return getAllPropertyNamesCore();
		} finally {
			this.manager.unlock();
		}
	}
	
	//--------------------------
	//MARK: - IModel interface : Common Properties
	public String  getModelType() 					{ return getPropertyAsString("!type"); }
	/**
	 * Gives 0 when !version is missing or not a number.
	 */
	public int getVersion()	 						{ return getPropertyAsInt("!version", 0); }
	public void setVersion(int value) 				{ setProperty("!version", value); }
	
	//--------------------------
	//MARK: - IModel interface : Memory Management
	
	public void ensureSavedToStateData(ModelManagerSaveContext context) {
		// Writes only when there are unsaved changes, using the layout readyContent parses: the
		// property map followed by subclass bytes.
		if (this.contentModified) {
			ByteData outData = new ByteData();
			
			// Write Properties
			PlainValueSerializer serializer = new PlainValueSerializer(this.manager);
			try {
				// A null map is written as an empty map, since readyContent rejects stored data
				// that does not start with a map.
				if (this.props == null)
					this.props = new HashMap<String, Object>();
				serializer.writeValue(this.props, outData);
			} catch (Exception ex) {
				CmLog.debug("properties serialization was failed: %s", ex);
				throw new CmException("MD0023", "properties serialization was failed", ex);
			}
			
			// Write Additional Content
			this.saveAdditionalContent(outData);
			
			this.manager.writeModelData(outData, this.index, context);
			
			// Cleared only after the manager write; if serialization throws, the flag stays set
			// and the change remains pending.
			this.contentModified = false;
		}
	}
	
	/**
	 * Always drops the child cache, but unloads content only when nothing is unsaved, so pending
	 * changes survive.
	 */
	public void freeUpMemory() {
		// childModelCacheは破棄
		if (this.childModelCache != null) {
			this.childModelCache = null;
		}
		
		// contentLoadedがTrue&&contentModifiedがFalseの場合は、unloadContent
		if (this.contentModified == false) {
			unloadContent();
		}
	}
	
	public void purgeMemory(boolean isSubTree) {
		// Delegates to the manager, passing this model's index and whether its subtree is
		// included.
		this.manager.purgeModelMemory(this.index, isSubTree);
	}
	
	/**
	 * Reports whether content is loaded, not whether the model exists.
	 */
	public boolean isOnMemory() {
		this.manager.lock();
		try {
			return (this.contentLoaded == true);
		} finally {
			this.manager.unlock();
		}
	}
}
