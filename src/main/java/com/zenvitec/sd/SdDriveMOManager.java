package com.zenvitec.sd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.zenvitec.sd.entities.SdMODiscardedDrive;
import com.zenvitec.sd.entities.SdMODrive;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SdDriveMOManager extends SdManagedObjectManager {
    
    /**
     * The column name used to look up a drive by its drive id.
     */
    private final static String DRIVE_ID_NAME   = "f_id";

    /**
     * SdMODriveのDaoを取得する
     * @param context   コンテキスト
     * @return SdMODriveが対象のDao
     * @throws SQLException
     */
    public Dao<SdMODrive, Integer> getDriveDao(SdManagedObjectContext context) throws SQLException {
        // An unchecked cast; it relies on the context returning the DAO for the requested class.
        return (Dao<SdMODrive, Integer>)context.getDao(SdMODrive.class);
    }
    
    /**
     * ドライブを生成する
     * 
     * @param drive         生成するドライブオブジェクト
     * @param context       コンテキスト
     * @throws SQLException
     */
    public void createDrive(SdMODrive drive, SdManagedObjectContext context) throws SQLException {
        Dao<SdMODrive, Integer> dao = this.getDriveDao(context);
        dao.create(drive);
    }

    /**
     * ドライブを更新する
     * 
     * @param drive         更新するドライブオブジェクト
     * @param context       コンテキスト
     * @throws SQLException
     */
    public void updateDrive(SdMODrive drive, SdManagedObjectContext context) throws SQLException {
        Dao<SdMODrive, Integer> dao = this.getDriveDao(context);
        dao.update(drive);
    }

    /**
     * ドライブを削除する
     * @param drive         削除するドライブオブジェクト
     * @param context       コンテキスト
     * @throws SQLException
     */
    public void deleteDrive(SdMODrive drive, SdManagedObjectContext context) throws SQLException {
        Dao<SdMODrive, Integer> dao = this.getDriveDao(context);
        // Deletes by the object's id field.
        dao.delete(drive);
    }
    
    /**
     * ドライブIDを指定して、ドライブを取得する
     * 
     * @param idvalue       ドライブID
     * @param context       コンテキスト
     * @return ドライブ
     * @throws SQLException
     */
    public SdMODrive getDriveById(String idvalue, SdManagedObjectContext context) throws SQLException {
        Dao<SdMODrive, Integer> dao = this.getDriveDao(context);
        // Returns the first match, or null when no drive has that id.
        return dao.queryForFirst(dao.queryBuilder().where().eq(DRIVE_ID_NAME, idvalue).prepare());
    }

    /**
     * 全ドライブを取得する
     * Drive名の昇順に返す
     * @param context       コンテキスト
     * @return ドライブリスト
     * @throws SQLException
     */
    public List<SdMODrive> getDriveAll(SdManagedObjectContext context) throws SQLException {
        Dao<SdMODrive, Integer> dao = this.getDriveDao(context);
        // Sorted by f_name in ascending order.
        return dao.query(dao.queryBuilder().orderBy("f_name", true).prepare());
    }

    /**
     * 全ドライブIDリストを取得する
     * @param context       コンテキスト
     * @return ドライブリスト
     * @throws SQLException
     */
    public List<String> getDriveIdAll(SdManagedObjectContext context) throws SQLException {
        List<String> result = new ArrayList<String>();
        Dao<SdMODrive, Integer> dao = this.getDriveDao(context);

        QueryBuilder<SdMODrive, Integer> qb = dao.queryBuilder();
        // Selects only the id column, so each raw row holds just vals[0].
        qb.selectColumns("f_id");

        // The raw results are not closed here.
        GenericRawResults<String[]> rawResults = dao.queryRaw(qb.prepareStatementString());
        for (String[] vals: rawResults.getResults()) {
            result.add(vals[0]);
        }
        
        return result;
    }

    /**
     * SdMODiscardedDrive のDaoを取得する
     * @param context       コンテキスト
     * @return SdMODiscardedDriveが対象のDao
     * @throws SQLException
     */
    public Dao<SdMODiscardedDrive, Integer> getDiscardedDriveDao(SdManagedObjectContext context) throws SQLException
    {
        return (Dao<SdMODiscardedDrive, Integer>)context.getDao(SdMODiscardedDrive.class);
    }
    
    /**
     * 破棄されたドライブを生成する
     * @param discardedDrive    生成するSdMODiscardedDriveオブジェクト
     * @param context           コンテキスト
     * @throws SQLException
     */
    public void createDiscardedDrive(SdMODiscardedDrive discardedDrive, SdManagedObjectContext context) throws SQLException
    {
        Dao<SdMODiscardedDrive, Integer> dao = this.getDiscardedDriveDao(context);
        dao.create(discardedDrive);
    }

    /**
     * 破棄されたドライブを削除する
     * @param discardedDrive    削除するSdMODiscardedDriveオブジェクト
     * @param context           コンテキスト
     * @throws SQLException
     */
    public void deleteDiscardedDrive(SdMODiscardedDrive discardedDrive, SdManagedObjectContext context) throws SQLException 
    {
        Dao<SdMODiscardedDrive, Integer> dao = this.getDiscardedDriveDao(context);
        dao.delete(discardedDrive);
    }

    /**
     * 全破棄ドライブを取得する
     * @param context       コンテキスト
     * @return 破棄ドライブリスト
     * @throws SQLException
     */
    public List<SdMODiscardedDrive> getDiscardedDriveAll(SdManagedObjectContext context) throws SQLException
    {
        Dao<SdMODiscardedDrive, Integer> dao = this.getDiscardedDriveDao(context);
        // Returned in no particular order.
        return dao.queryForAll();
    }    
    

}
