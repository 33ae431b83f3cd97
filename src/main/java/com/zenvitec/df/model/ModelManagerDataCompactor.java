/*
 * Copies a state data file into a new one by reading each block that the header and its tables
 * point to and writing it again at a new position in the destination. Afterwards it rewrites every
 * table that holds those positions. Source formats 1 to 3 are accepted. Below version 3, the
 * positions sit in a fixed header at the start of the preloaded property table. In version 3 they
 * sit in a serialized key-to-positions map, the extra table. The steps share work fields holding
 * destination positions, so each save step depends on the load and convert steps before it.
 * Registered rearrangers, keyed by model type, may transform each model's bytes while they are
 * copied.
 */
package com.zenvitec.df.model;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.mutable.MutableInt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance holds the work state of a single compaction, and that state is reset at the start
 * and end of each call, so calls on the same instance must not overlap.
 */
public class ModelManagerDataCompactor
{
    //----------------------------------------------------------------------
    // publics
    
    public void registerRearranger(IModelManagerDataRearranger rearranger, String type)
    {
        // The map is created on the first registration; registering again for the same type
        // replaces the earlier rearranger.
        if(rearrangers == null)
            rearrangers = new HashMap<String, IModelManagerDataRearranger>();
        
        rearrangers.put(type, rearranger);
    }
    
    public void unregisterRearranger(String type)
    {
        if(rearrangers != null)
            rearrangers.remove(type);
    }
    
    /**
     * Returns false instead of throwing and drops the cause. Any java.lang.Exception is caught
     * here, including runtime ones. Only this class's own Exception type gets the warning logged
     * by the throwing variant.
     */
    public boolean compactDataFile(File srcDataFile, File destDataFile)
    {
        // 結果
        boolean succeeded = false;
        
        // The order matters. The dictionary and version info must be written before
        // savePreloadedPropertyList records their new positions. convertModels patches
        // dataPosition inside modelTable before saveModelTable writes it. saveHeader comes last
        // because it records the table positions set by the earlier steps.
        try
        {
            // compact
            compactDataFileThrowsException(srcDataFile, destDataFile);
            
            // finish successfully
            succeeded = true;
        }
        catch(java.lang.Exception ex)
        {
            // finish
        }
        
        // return (= finish)
        return succeeded;
    }
    
    public void compactDataFileThrowsException(File srcDataFile, File destDataFile) throws Exception
    {
        // 各 work ivar をクリーニング. 
        clearWorkIVars();
        
        // 処理開始
        try
        {
            // ファイルのオープン
            openSourceDataFile(srcDataFile);
            // The destination is created only after the source has opened and passed the version
            // check; if either fails, destStateData stays null and closeDestinationDataFile skips
            // it.
            openDestinationDataFile(destDataFile);
            
            // プリロードプロパティリストのロード
            loadPreloadedPropertyList();
            
            // モデルタイプ辞書のロードと変換. 
            loadAndConvertTypeDictionary();
            
            // バージョン情報の変換. 
            convertVersionInfo();
            
            // undo テーブルの変換. 
            convertUndoTable();
            
            // モデルテーブルのロード
            loadModelTable();
                        
            // 全 model の変換.
            convertModels();
            
            // モデルテーブルのセーブ
            saveModelTable();
            
            // プリロードプロパティリストのセーブ
            savePreloadedPropertyList();
            
            // StateData のヘッダの保存
            saveHeader();
        }
        catch(Exception ex)
        {
            // デバッグ用ログの表示
            CmLog.warn("compactDataFile:toDataFile:error: END: " + ex.toString());
            
            // 例外の再送出. 
            throw ex;
        }
        finally
        {
            // ファイルのクローズ. 
            closeDestinationDataFile();
            // This runs on success and on failure, so after an error the destination is still
            // flushed and closed with whatever was written up to that point.
            closeSourceDataFile();
            
            // 各 work ivar をクリーニング. 
            clearWorkIVars();
        }
    }
    
    /**
     * This shadows java.lang.Exception inside this class. Every throws clause and unqualified catch
     * here refers to this type, so other checked exceptions can't escape the declared signature.
     */
    public static class Exception extends java.lang.Exception {}
    
    /**
     * Thrown when StateData.openFile reports that the source cannot be opened read-only.
     */
    public static class OpenSourceFileException extends Exception {}
    
    /**
     * Thrown when StateData.createFile cannot create the destination.
     */
    public static class OpenDestFileException extends Exception {}
    
    /**
     * Thrown for a source format version below 1.
     */
    public static class TooOldVersionException extends Exception {}
    
    /**
     * Thrown for a source format version above 3.
     */
    public static class TooRecentVersionException extends Exception {}
    
    //----------------------------------------------------------------------
    // privates
    
    private StateData srcStateData = null;
    /**
     * This is null outside a run, and closeDestinationDataFile relies on that to tell whether the
     * destination was ever created.
     */
    private StateData destStateData = null;
    /**
     * Stays null until the first registration; while it is null, convertModelTableItem copies
     * every model unchanged.
     */
    private Map<String, IModelManagerDataRearranger> rearrangers = null;
    /**
     * Source format version, 1 to 3 once checked; it selects where block positions are stored and
     * is copied unchanged into the destination header.
     */
    private int formatVersion = 0;
    /**
     * Used in version 3 only. The "pp", "td" and "vi" keys hold the preloaded property table, type
     * dictionary and version info positions. All entries are replaced with destination positions
     * before the map is serialized again.
     */
    private Map<String, List<Number>> extraTable = null;
    /**
     * Type IDs in stored order; a preloaded item's typeIndex is a position in this list.
     */
    private List<String> modelTypeDictionary = null;
    /**
     * Below version 3, the bytes start with the V2 header and items follow after it. In version 3,
     * items start at offset 0.
     */
    private ByteData preloadedPropsTable = null;
    /**
     * Raw model table bytes: ModelTableHeader followed by ModelTableItem entries, whose
     * dataPosition fields are overwritten in place.
     */
    private ByteData modelTable = null;
    /**
     * These three are the destination positions written by saveHeader; -1 means the block is
     * absent.
     */
    private long modelTablePos = -1;
    private long undoTablePos = -1;
    private long extraTablePos = -1;
    
    /**
     * Destination positions of the copied type dictionary and version info, or -1 when nothing was
     * copied.
     */
    private long modelTypeDicPosition = -1;
    private long versionInfoPosition = -1;
    
    /**
     * Resets only per-run data; registered rearrangers survive from one run to the next.
     */
    private void clearWorkIVars()
    {
        formatVersion = 0;
        this.extraTable = null;
        this.modelTypeDictionary = null;
        this.preloadedPropsTable = null;
        this.modelTable = null;
        modelTablePos = -1;
        undoTablePos = -1;
        extraTablePos = -1;
        
        modelTypeDicPosition = -1;
        versionInfoPosition = -1;
    }
    
    private void openSourceDataFile(File srcDataFile) throws Exception
    {
        srcStateData = new StateData();
        if(!srcStateData.openFile(srcDataFile, true))
            throw new OpenSourceFileException();
        
        // バージョンによって格納形式が決まるので、あらかじめファイルのバージョンを確認しておく。
        StateDataHeader sdHeader = srcStateData.getHeader();
        // The version must be known before any block is read, because it decides where positions
        // are stored.
        this.formatVersion = sdHeader.getFormatVersion();
        
        if(1 > this.formatVersion)
            throw new TooOldVersionException();
        
        if(3 < this.formatVersion)
            throw new TooRecentVersionException();
    }
    
    private void closeSourceDataFile()
    {
        // srcStateData is always assigned before anything in the try block can throw, so it is
        // non-null here.
        srcStateData.destroy();
        srcStateData = null;
    }
    
    private void openDestinationDataFile(File destDataFile) throws Exception
    {
        destStateData = new StateData();
        if(!destStateData.createFile(destDataFile))
            throw new OpenDestFileException();
    }
    
    private void closeDestinationDataFile()
    {
        // ソース側のオープンで失敗した場合は未作成
        if(destStateData == null)
            return;
        
        // Flushing before destroy keeps buffered writes from being discarded.
        destStateData.flush();
        destStateData.destroy();
        destStateData = null;
    }
    
    private void loadPreloadedPropertyList() throws Exception
    {
        // バージョンごとの仕様によって分岐. 
        StateDataHeader sdHeader = srcStateData.getHeader();
        // Below version 3, the header's extra table slot points directly at the preloaded property
        // table; version 3 reaches that table through the "pp" entry of the extra table.
        if(formatVersion < 3)
        {
            // ver 1 and ver 2
            // 旧エクストラテーブルからプリロードプロパティリストをロードする. 
            if(-1 != sdHeader.getExtraTablePos())
                preloadedPropsTable = new ByteData(srcStateData.readData(sdHeader.getExtraTablePos()));
        }
        else
        {
            // ver 3
            // エクストラテーブルを読み込む
            if(-1 != sdHeader.getExtraTablePos())
            {
                // The version 3 extra table is a serialized map, decoded with the same serializer
                // that savePreloadedPropertyList later uses to encode it.
                byte[] extraTableData = srcStateData.readData(sdHeader.getExtraTablePos());
                PlainValueSerializer extraDeserializer = new PlainValueSerializer(null);
                @SuppressWarnings("unchecked")
                Map<String, List<Number>> extraTable = (Map<String, List<Number>>)extraDeserializer.readValue(extraTableData);
                this.extraTable = extraTable;
            }
            
            // プリロードプロパティリストをロード
            long preloadedPropsTablePos = ModelManager.readExtraTable(this.extraTable, "pp");
            // Without a "pp" position, preloadedPropsTable stays null and models are copied
            // without type lookup.
            if(-1 != preloadedPropsTablePos)
                preloadedPropsTable = new ByteData(srcStateData.readData(preloadedPropsTablePos));
        }
    }
    
    private void loadAndConvertTypeDictionary() throws Exception
    {
        long headerModelTypeDicPosition = -1;

        // バージョンによる差分を吸収. 
        if(formatVersion < 3)
        {
            if(preloadedPropsTable != null)
            {
                // The header is copied into its own buffer, so reading it leaves the table bytes
                // untouched.
                ModelManagerPreloadedPropsTableHeaderV2 header = new ModelManagerPreloadedPropsTableHeaderV2(new byte[ModelManagerPreloadedPropsTableHeaderV2.SIZE], 0);
                System.arraycopy(preloadedPropsTable.getByteArray(), 0, header.getData(), 0, ModelManagerPreloadedPropsTableHeaderV2.SIZE);
                headerModelTypeDicPosition = header.get(ModelManagerPreloadedPropsTableHeaderV2.modelTypeDicPosition);
            }
        }
        else
        {
            if(extraTable != null)
                headerModelTypeDicPosition = ModelManager.readExtraTable(extraTable, "td");
        }
        
        // load
        if(-1 != headerModelTypeDicPosition)
        {
            // Each block is located through a position read from the source, and -1 marks a
            // missing block.
            byte[] data = srcStateData.readData(headerModelTypeDicPosition);
            // If the read yields nothing, the dictionary stays null and modelTypeDicPosition stays
            // -1.
            if(data != null)
            {
                // load
                modelTypeDictionary = new ArrayList<String>();
                
                byte[] dicBytes = data;
                MutableInt offsetRef = new MutableInt(0);
                int dicLen = data.length;
                // Each read must move offsetRef past the string's terminator for the loop to end.
                // Empty data gives an empty dictionary.
                while(offsetRef.getValue() < dicLen)
                {
                    String typeID = ByteData.readZeroTerminatedUTF8String(dicBytes, offsetRef);
                    // Stored order matters because typeIndex values point into this list.
                    modelTypeDictionary.add(typeID);
                }
                
                // convert. 無変換なので dest データ上に同じものを書き込み. 
                modelTypeDicPosition = destStateData.writeData(new ByteData(data), -1, data.length);
            }
        }
    }
    
    private void convertVersionInfo() throws Exception
    {
        // ver1 にはこの情報はない. 
        if(1 == formatVersion)
            return;
        
        // For version 1 this method returns earlier, so versionInfoPosition keeps its initial -1.
        long headerVersionInfoPosition = -1;
        
        // バージョンによる差分を吸収. 
        if(formatVersion < 3)
        {
            if(preloadedPropsTable != null)
            {
                ModelManagerPreloadedPropsTableHeaderV2 header = new ModelManagerPreloadedPropsTableHeaderV2(new byte[ModelManagerPreloadedPropsTableHeaderV2.SIZE], 0);
                System.arraycopy(preloadedPropsTable.getByteArray(), 0, header.getData(), 0, ModelManagerPreloadedPropsTableHeaderV2.SIZE);
                headerVersionInfoPosition = header.get(ModelManagerPreloadedPropsTableHeaderV2.versionInfoPosition);
            }
        }
        else
        {
            if(extraTable != null)
                headerVersionInfoPosition = ModelManager.readExtraTable(extraTable, "vi");
        }
        
        // load
        if(-1 != headerVersionInfoPosition)
        {
            byte[] data = srcStateData.readData(headerVersionInfoPosition);
            // If the read yields nothing, versionInfoPosition stays -1.
            if(data != null)
            {
                // convert. 無変換なので dest データ上に同じものを書き込み. 
                versionInfoPosition = destStateData.writeData(new ByteData(data), -1, data.length);
            }
        }
    }
    
    /**
     * Puts the new dictionary and version info positions into the saved table, copies the other
     * extra-table blocks, and sets extraTablePos for the header.
     */
    private void savePreloadedPropertyList() throws Exception
    {
        // A source without these tables has nothing to save here, and extraTablePos stays -1.
        if(formatVersion < 3 ? preloadedPropsTable == null : extraTable == null)
            return;
        
        // 処理の分岐
        if(formatVersion < 3)
        {
            // ver 1 and ver 2
 
            // ヘッダ部を改変
            ModelManagerPreloadedPropsTableHeaderV2 header = new ModelManagerPreloadedPropsTableHeaderV2(new byte[ModelManagerPreloadedPropsTableHeaderV2.SIZE], 0);
            // preloadedPropsTable is non-null here, since a version 1 or 2 source without an
            // extra table returns early above.
            System.arraycopy(preloadedPropsTable.getByteArray(), 0, header.getData(), 0, ModelManagerPreloadedPropsTableHeaderV2.SIZE);
            // The new positions are patched into the separate header buffer and then copied back
            // over the first SIZE bytes of the table, which are the bytes that get saved.
            header.set(ModelManagerPreloadedPropsTableHeaderV2.modelTypeDicPosition, modelTypeDicPosition);
            header.set(ModelManagerPreloadedPropsTableHeaderV2.versionInfoPosition, versionInfoPosition);
            System.arraycopy(header.getData(), 0, preloadedPropsTable.getByteArray(), 0, ModelManagerPreloadedPropsTableHeaderV2.SIZE);
        }
        else
        {
            // ver 3
            
            // エクストラテーブルにそれぞれの項目を再登録. 
            ModelManager.writeExtraTable(extraTable, "td", modelTypeDicPosition);
            // Both calls record -1 when that block was not copied.
            ModelManager.writeExtraTable(extraTable, "vi", versionInfoPosition);
        }
        
        // プリロードプロパティテーブルのセーブ
        long preloadedPropsTablePos = -1;
        // In version 3 the table may be absent, and then "pp" is recorded as -1.
        if(preloadedPropsTable != null)
            preloadedPropsTablePos = destStateData.writeData(preloadedPropsTable, -1, preloadedPropsTable.getLength());
        
        // バージョンによる分岐
        if(formatVersion < 3)
        {
            // StateData ヘッダに記録する extraTablePos を設定.
            extraTablePos = preloadedPropsTablePos;
        }
        else
        {
            // エクストラテーブルにプリロードプロパティテーブルを登録
            ModelManager.writeExtraTable(extraTable, "pp", preloadedPropsTablePos);
            
            // その他のエクストラテーブルがあれば、データの場所を更新し、あわせて登録.
            List<String> keys = new ArrayList<String>(extraTable.keySet());
            // Iterates over a copy of the keys, so updating entries through writeExtraTable cannot
            // disturb the iteration.
            for(String key: keys)
            {
                // These three keys already hold destination positions.
                if( key.equals("td") || key.equals("vi") || key.equals("pp") )
                    continue;

                long position = ModelManager.readExtraTable(extraTable, key);
                if(-1 != position)
                {
                    // Other blocks are copied unchanged; if a block cannot be read, its key
                    // records -1 instead of a stale source position.
                    byte[] data = srcStateData.readData(position);
                    position = -1;
                    if(data != null)
                    {
                        position = destStateData.writeData(new ByteData(data), -1, data.length);
                    }
                    
                    ModelManager.writeExtraTable(extraTable, key, position);
                }
            }
            
            // エクストラテーブルのセーブ.
            PlainValueSerializer serializer = new PlainValueSerializer(null);
            // The extra table is serialized only after every entry holds a destination position.
            ByteData extraTableData = serializer.writeValue(extraTable);
            extraTablePos = destStateData.writeData(extraTableData, -1, extraTableData.getLength());
        }
    }
    
    private void convertUndoTable() throws Exception
    {
        StateDataHeader sdHeader = srcStateData.getHeader();
        // A source without an undo table leaves undoTablePos at -1.
        if(-1 != sdHeader.getUndoTablePos())
        {
            // The undo block is copied byte for byte.
            byte[] data = srcStateData.readData(sdHeader.getUndoTablePos());
            // write を直接呼び出しているのは無編集で書き込むため. 
            undoTablePos = destStateData.writeData(new ByteData(data), -1, data.length);
        }
    }
    
    private void loadModelTable() throws Exception
    {
        StateDataHeader sdHeader = srcStateData.getHeader();
        // Without a model table, convertModels and saveModelTable do nothing and modelTablePos
        // stays -1.
        if(-1 != sdHeader.getModelTablePos())
            modelTable = new ByteData(srcStateData.readData(sdHeader.getModelTablePos()));
    }
    
    private void convertModels() throws Exception
    {
        // Preloaded items are read after the header bytes below version 3, and from offset 0 in
        // version 3.
        int preloadedPropsTableHeaderSize;
        if(formatVersion < 3)
            preloadedPropsTableHeaderSize = ModelManagerPreloadedPropsTableHeaderV2.SIZE;
        else
            preloadedPropsTableHeaderSize = 0;
        
        // The item count is the table length minus the header, divided by the item size; integer
        // division ignores a trailing partial item.
        if(modelTable != null)
        {
            // モデルテーブルアイテム数
            int modelCount = (modelTable.getLength() - ModelTableHeader.SIZE) / ModelTableItem.SIZE;
            
            // モデルテーブルアイテム操作用構造体.
            ModelTableItem modelTableItem = new ModelTableItem(null, 0);
            // The two accessors are reused for every item and just moved over the byte arrays, so
            // no object is created per model.
            ModelManagerPreloadedPropsTableItem preloadedPropsTableItem = new ModelManagerPreloadedPropsTableItem(null, 0);
            
            // 各アイテムについて順に処理
            for(int index = 0; index < modelCount; ++index)
            {
                // Entry index 3, for example, starts at ModelTableHeader.SIZE + 3 *
                // ModelTableItem.SIZE. The preloaded table is parallel by index, so its entry 3
                // starts at 3 * ModelManagerPreloadedPropsTableItem.SIZE plus the header size.
                modelTableItem.reposition(modelTable.getByteArray(), ModelTableHeader.SIZE + ModelTableItem.SIZE * index);
                if(preloadedPropsTable != null)
                    preloadedPropsTableItem.reposition(preloadedPropsTable.getByteArray(), ModelManagerPreloadedPropsTableItem.SIZE * index + preloadedPropsTableHeaderSize);
                // Passing null when the preloaded table is absent turns off type lookup, so the
                // model is copied unchanged.
                convertModelTableItem(modelTableItem,
                        preloadedPropsTable != null ? preloadedPropsTableItem : null,
                        index);
            }
        }
    }
    
    private void convertModelTableItem(ModelTableItem item, ModelManagerPreloadedPropsTableItem preloadedItem, int index) throws Exception
    {
        // モデルデータの位置. 
        long dataPosition = item.get(ModelTableItem.dataPosition);
        
        // モデルデータの位置が設定されていたら読み込む
        if(-1 == dataPosition)
            return;
        
        // データの読み込み
        ByteData data = new ByteData(srcStateData.readData(dataPosition));
        
        // データ配置加工が必要か調べる. 
        if(rearrangers != null && preloadedItem != null)
        {
            // モデルタイプ文字列を preloadedItem & modelTypeDictionary から導出. 
            String modelType = null;
            // 0xffff marks an item that has no dictionary type.
            int typeIndex = preloadedItem.get(ModelManagerPreloadedPropsTableItem.typeIndex);
            if(0xffff != typeIndex && modelTypeDictionary != null)
                modelType = modelTypeDictionary.get(typeIndex);
            
            // モデルデータのリアレンジ
            if(modelType != null)
            {
                // A rearranger is chosen by the exact type string; types without one are copied
                // unchanged.
                IModelManagerDataRearranger rearranger = rearrangers.get(modelType);
                if(rearranger != null)
                    data = rearranger.rearrangeModelData(data, modelType, index);
            }
        }
        
        // データの場所を更新.
        dataPosition = destStateData.writeData(data, -1, data.getLength());
        // This writes into modelTable's bytes, and saveModelTable later stores them. Items whose
        // dataPosition is -1 keep -1.
        item.set(ModelTableItem.dataPosition, dataPosition);
    }
    
    private void saveModelTable() throws Exception
    {
        // This runs after convertModels, so the saved table holds destination data positions.
        if(modelTable != null)
            modelTablePos = destStateData.writeData(modelTable, -1, modelTable.getLength());
    }
    
    private void saveHeader() throws Exception
    {
        // StateDataHeader 取得
        StateDataHeader sdHeader = destStateData.getHeader();

        // 各項目の設定
        sdHeader.setFormatVersion(formatVersion);
        // Each position is -1 when its block was absent in the source.
        sdHeader.setModelTablePos(modelTablePos);
        sdHeader.setUndoTablePos(undoTablePos);
        sdHeader.setExtraTablePos(extraTablePos);

        // ヘッダブロックへの保存
        destStateData.updateHeader();
    }
}
