package com.zenvitec.td;

import android.util.SparseArray;

import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.td.manager.TdTaggedDriveDAO;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.td.manager.bean.TdTagOrderBean;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for tag paths, order lists and conversion between beans, String maps and JSON;
 * the private constructor keeps it from being instantiated.
 */
public class TdUtils
{
    private TdUtils()
    {
        super();
    }
    
    /**
     * Joins tags into a path that both starts and ends with "/"; a null or empty list yields "/"
     * alone. Example: [A, B] gives "/A/B/". Element toString values go in unchecked, so a tag
     * containing "/" would split when read back.
     */
    public static String createAbsPath( List<Object> tagList )
    {
        String ret = null;
        if( tagList == null || tagList.size() == 0  ){
            // In the root of the tag definition table
            ret = TdConstants.MMJTD_PATH_SEPARATOR;
        }
        else {
            StringBuilder  lastTag = new StringBuilder();
            lastTag.append( TdConstants.MMJTD_PATH_SEPARATOR );
            
            for( Object tagId : tagList ){
                
                lastTag.append( tagId ) ;
                lastTag.append( TdConstants.MMJTD_PATH_SEPARATOR );
            }
            ret = lastTag.toString();
        }
        return ret ;
    }
  
    /**
     * Add path separator at the end of the specified absolute path string, if that is not present.
     * If the passed-in absolute path is null, returning the absolute path is null.
     * 
     * @param absPath absolute path string such as "/foo" or "/foo/bar/" for example.
     * @return  trailing "/" added absolute path. ex: "/foo/" or "/foo/bar/" for example.
     *
     */
    public static String normalizeAbsPath( String absPath )
    {
        String dbAbsPath = null ;
        if( absPath == null ){
            dbAbsPath = null ;
        }
        else if( !absPath.endsWith( TdConstants.MMJTD_PATH_SEPARATOR )){
            
            dbAbsPath = absPath + TdConstants.MMJTD_PATH_SEPARATOR;
        }
        else {
            dbAbsPath = absPath;
        }
        
        return dbAbsPath ; 
    }
    
    
    /**
     * Returns the tag name list corresponding to the specified absolute path string.
     * Empty path elements are skipped.
     * <p>
     * ex) absPath '/A/B/C' ==> List(3){'A','B','C'}
     */
    public static ArrayList<Object> getTagNameList( String absPath ) 
    {
        ArrayList<Object> ret = null;
        if( absPath == null ) {
            ret = null;
        }
        else {
            // split drops trailing empty strings and the loop skips the leading and repeated ones,
            // so "/A//B/" gives [A, B] and "/" gives an empty list.
            String[] nameList = absPath.split( "/" );
            int maxSize = nameList.length ;
            ret = new ArrayList<Object>( maxSize );
            
            for( int i=0; i<maxSize; i++ ){
                String tagName = nameList[i] ;
                if( tagName != null && tagName.length() > 0 ){
                    ret.add( tagName );
                }
            }
        }
        return ret;
    }
    
    /**
     * Extracts and returns the last tag name associated with the given absolute path. (The tag name before the last path separator)
     * <p>
     * ex) absPath "/"        ==> null
     *     absPath "/foo"     ==> "foo"
     *     absPath "/foo/bar" ==> "bar"
     * 
     * @param absPath  absolute path such as "/" or "/foo/bar/" for example.
     * @return the last tag name associated with the path. ex) "bar" for absolute path "/foo/bar".
     *  
     */
    public static String getLastTagName( String absPath)
    {
        String lastTagName = null;    
        
        // "/" is checked here because it has no last tag; "//" still reaches the split, gives an
        // empty list and so also returns null.
        if ( absPath != null && !TdConstants.MMJTD_PATH_SEPARATOR.equals( absPath )  )
        {
            List<Object> tagList = TdUtils.getTagNameList( absPath );
            
            if ( tagList != null && tagList.size() != 0 )
            {
                Object aTag = tagList.get( tagList.size() - 1 );
                lastTagName = aTag.toString();
            }
        }
        
        return lastTagName ;
    }

    public static boolean isAvailableTagName( String tagName ) {
        boolean ret = false ;
        
        // Null and empty names are rejected before the prohibited-character scan.
        if( tagName == null || tagName.length() == 0 ) {
            ret = false ;
        }
        else {
            String prohibitions = TdConstants.MMJTD_TAGNAME_PROHIBITION;
            for( int i=0; i < prohibitions.length(); i++ ) {
                CharSequence aChar = prohibitions.subSequence( i , i+1 );
                if( tagName.contains( aChar )) {
                    return ret ;
                }
            }
            ret = true;
        }
        return ret ;
    }
    
    /**
     * Extracts and returns a parent path of the specified absolute path.
     * @param absPath end with a path separator such as '/A/B/' for example.
     * @return   parent path end with a path separator such as '/A/' for example.
     */
    public static String getParentPath( String absPath ) 
    {
        String parentPath = null ;
        
        // Returns null for null or "/" input and "/" for a one-tag path. Example: "/A/B/" or
        // "/A/B" both give "/A/". The result always ends with "/".
        if ( absPath != null && !TdConstants.MMJTD_PATH_SEPARATOR.equals( absPath )   )
        {
            // Tag name list of parent path 
            List<Object> tagList = TdUtils.getTagNameList( absPath );           
            
            if ( tagList != null && tagList.size() != 0 )
            {
                StringBuilder parent = new StringBuilder(TdConstants.MMJTD_PATH_SEPARATOR);            
                if ( tagList.size() > 1 )
                {
                    for ( int i = 0, max = tagList.size() - 1 ; i < max ; i++ )
                    {
                        parent.append(tagList.get( i ));
                        parent.append( TdConstants.MMJTD_PATH_SEPARATOR );
                    }                
                }
                
                parentPath = parent.toString();
            }
        }
        
        return parentPath;
    }

    
    
    /**
     * Reorder original all collection sets by specified right order list. 
     * 
     * @param allCollection : left ordered objects
     * @param rightOrder    : right ordered objects
     * @return  : Ordered collection; objects not in the right order list come first,
     *            followed by the others in the right order.
     */
    public static ArrayList<Object> mergedSortOrderList( ArrayList<Object> allCollection , ArrayList<Object> rightOrder )
    {
        // When rightOrder is null or empty the input list itself comes back, not a copy, so later
        // changes to the result also change the caller's list.
        ArrayList<Object> sorted;
        // If the presence or absence of the sort list is undefined, return original list. 
        if ( rightOrder == null || rightOrder.size() == 0  )
        {
            sorted = allCollection ;
        }
        else {
            
            /*
             * Using sortmap, the elements found in rightOrder are arranged by their index in rightOrder.
             */
            SparseArray<Object> sortmap = new SparseArray<Object>();
            
            /* An arraylist for the elements that do not exist in rightOrder. */
            ArrayList<Object> unsortedPart = new ArrayList<Object>();
                       
            /*
             * Store elements in sortmap at their position when rightOrder has them.
             * Store elements in unsortedPart when rightOrder doesn't have them.
             */        
            for ( Object tagName : allCollection )
            {
                // If there is tag name list it sorts.
                if ( rightOrder.contains( tagName ) )
                {
                    // The key is the element's position in rightOrder, and SparseArray returns
                    // keys in ascending order, so the ordered part follows rightOrder. If
                    // allCollection holds duplicates, the later one takes that key and only one
                    // copy remains. Example: all [x, b, a] and order [a, b] give [x, a, b].
                    int sortedIndex = rightOrder.indexOf( tagName );
                    sortmap.put( sortedIndex, tagName );
                }
                else
                {
                    unsortedPart.add( tagName );
                }
            }
            
            // Construct the result from unsortedPart followed by sortmap.
            sorted = new ArrayList<Object>(unsortedPart); // make a separate instance.
            // contains and indexOf each scan rightOrder, so the merge costs about |allCollection|
            // × |rightOrder| comparisons.
            for( int i=0; i < sortmap.size(); i++ )
            {
                Object obj = sortmap.valueAt(i);
                sorted.add( obj );
            }
        }
        return sorted;
    }
    
   
    /**
     * Merge the order list into the original all collection sets. 
     * The elements of the order list that are missing from the collection are placed at the head of the array,
     * followed by all elements of the collection in their original order.
     * 
     * @param allCollection : tag definition list
     * @param tagOrder      : tag order list 
     * @return  merged list
     */
    public static ArrayList<Object> fullOuterMergedSortedOrderList( ArrayList<Object> allCollection, ArrayList<Object> tagOrder )
    {
        /*
         *  Process 
         *     - The elements of tagOrder not in the collection are placed at the head. 
         *     - All elements of the collection follow.
         */
        ArrayList<Object> sorted;
        if ( tagOrder == null || tagOrder.size() == 0  )
        {
            // As above, with a null or empty tagOrder the same list instance is returned.
            sorted = allCollection ;
        }
        else
        {   
            /* Find the elements of tagOrder which do not exist in the collection.
             * Store them to the set unsortedPart .*/ 
            HashSet<Object> unsortedPart = new HashSet<Object>( tagOrder );           
            for ( Object tagName : allCollection )
            {
                if ( unsortedPart.contains( tagName ) )
                {
                    unsortedPart.remove( tagName );
                }
            }           
            /* make an instance starting with the missing elements */
            sorted = new ArrayList<Object>(unsortedPart); // make a separate instance.
            
            for( Object obj : allCollection ){
                sorted.add( obj );
            }
        }
        
        return sorted;
    } 
    
    
        
    /**
     *Create export file name ;  "file_name_(no).extension"
     */
    public static String createExportFileName( String file_name , int no , String extension )
    {
        // Example: ("TAGDEF", 2, "json") gives "TAGDEF_2.json".
        return file_name + "_" + no + "." + extension ;
    }

    public static HashMap<String , String> mapFromFolderInfoForFolderDef( TdFolderInfoBean aFolder )
    {
        HashMap<String,String> dataMap = new HashMap<String, String>() ;
        
        // The path is normalized first so that the parent and last-tag values derive from a path
        // ending in "/". For the root, PARENTPATH and TAGNAME are left out because both helpers
        // return null.
        String absPath = TdUtils.normalizeAbsPath( aFolder.absPath );
        dataMap.put( TdConstants.COL_ABSPATH, absPath ) ;
        
        String parentPath = TdUtils.getParentPath( absPath ) ;
        if( parentPath != null ){
            dataMap.put( TdConstants.COL_PARENTPATH, parentPath );
        }
        
        String tagId = TdUtils.getLastTagName( absPath );
        if( tagId != null ){
            dataMap.put( TdConstants.COL_TAGNAME, tagId );
        }
        
        dataMap.put( TdConstants.COL_UPDATEFLG , ( aFolder.updateFlg ) ? TdConstants.UPDATEFLG_TRUE : TdConstants.UPDATEFLG_FALSE );
        // LASTUPDATE is stored as a number text with at most three decimals, so sub-millisecond
        // precision is dropped on the way to the map.
        DecimalFormat dm = DmUtils.getDecimalFormatForSync( "#.###" );
        String        lastUpdateStr = dm.format( DmUtils.dateAsNumber( aFolder.lastUpdate ) );
        dataMap.put( TdConstants.COL_LASTUPDATE , lastUpdateStr );
        
        // -1 marks an unset folder order; in that case the column is left out of the map rather
        // than written as -1.
        if( -1L != aFolder.folderOrder ){
            dataMap.put( TdConstants.COL_FOLDERORDER, Long.toString( aFolder.folderOrder ));
        }
        
        if( aFolder.lastSyncedRevision != null ) {
            dataMap.put( TdConstants.COL_LASTSYNCEDREVISION, aFolder.lastSyncedRevision );
        }
    
        return dataMap;
    }
    
    public static TdFolderInfoBean folderInfoBeanFromMap( HashMap<String, String> data ){
        
        TdFolderInfoBean resultBean = null;        
        if( data == null ) {
            resultBean = null;
        }
        else {
            resultBean = new TdFolderInfoBean();
            Set<Map.Entry<String,String>> entrySet = data.entrySet();
            // Keys not listed below are ignored. A non-numeric FOLDERORDER, UPDATE_FLG or
            // LASTUPDATE throws NumberFormatException out of this method.
            for( Map.Entry<String,String> entry : entrySet){
                String key   = entry.getKey();
                String value = entry.getValue();
                if(TdConstants.COL_ABSPATH.equals( key )){
                    resultBean.absPath = value ;
                }
                else if(TdConstants.COL_PARENTPATH.equals( key ) ) {
                    resultBean.parentPath = value ;
                }
                else if(TdConstants.COL_TAGNAME.equals( key )) {
                    resultBean.tagId = value ;
                }
                else if(TdConstants.COL_FOLDERORDER.equals( key )) {
                    resultBean.folderOrder = Long.parseLong( value );
                }
                else if(TdConstants.COL_UPDATEFLG.equals( key )) {
                    // Here any non-zero number reads as true, while tagInfoBeanFromMap accepts
                    // only "1" and the JSON readers only 1.
                    resultBean.updateFlg = ( Integer.parseInt( value ) != 0 );
                }
                else if(TdConstants.COL_LASTUPDATE.equals( key )) {
                    double date = Double.parseDouble( value ) ;
                    resultBean.lastUpdate = DmUtils.dateFromNumber( date );
                }
                else if(TdConstants.COL_CHILDRENORDER.equals( key )) {
                    // CHILDRENORDER is stored as a "/"-joined path string (see createAbsPath) and
                    // is split back into a list of names.
                    resultBean.childrenOrder = TdUtils.getTagNameList( value );
                }
                else if(TdConstants.COL_LASTSYNCEDREVISION.equals( key )) {
                    resultBean.lastSyncedRevision = value ;
                }
            }
        }        
        return resultBean ;
    }
    
    public static HashMap<String ,String > mapFromFolderInfoForFolderProperty( TdFolderInfoBean aFolder )
    {
        HashMap<String,String> dataMap = new HashMap<String, String>() ;

        String absPath = TdUtils.normalizeAbsPath( aFolder.absPath );
        dataMap.put( TdConstants.COL_ABSPATH, absPath ) ;

        if( aFolder.childrenOrder != null ){

            // The child order is written as "/A/B/" using the path format; an empty list becomes
            // "/", which reads back as an empty list.
            String childrenFolderOrder = TdUtils.createAbsPath( aFolder.childrenOrder );
            dataMap.put( TdConstants.COL_CHILDRENORDER, childrenFolderOrder );
        }
        
        dataMap.put( TdConstants.COL_UPDATEFLG , ( aFolder.updateFlg ) ? TdConstants.UPDATEFLG_TRUE : TdConstants.UPDATEFLG_FALSE );
        
        DecimalFormat dm = DmUtils.getDecimalFormatForSync( "#.###" );
        String        lastUpdateStr = dm.format( DmUtils.dateAsNumber( aFolder.lastUpdate ) );
        dataMap.put( TdConstants.COL_LASTUPDATE , lastUpdateStr );
        
        return dataMap;
    }
    
    /**
     * data must not be null; unlike folderInfoBeanFromMap there is no null check, and parse
     * failures propagate.
     */
    public static TdTagOrderBean tagOrderBeanFromFromMap( HashMap<String, String> data ){

        TdTagOrderBean resultBean  = new TdTagOrderBean();

        Set<Map.Entry<String,String>> entrySet = data.entrySet();
        for( Map.Entry<String,String> entry : entrySet){
            String key   = entry.getKey();
            String value = entry.getValue();

            if(TdConstants.COL_TAGORDER.equals( key )) {
                resultBean.tagOrder = TdUtils.getTagNameList( value );
            }
            else if(TdConstants.COL_UPDATEFLG.equals( key )) {
                resultBean.updateFlg = ( Integer.parseInt( value ) != 0 );
            }
            else if(TdConstants.COL_LASTUPDATE.equals( key )) {
                double date = Double.parseDouble( value ) ;
                resultBean.lastUpdate = DmUtils.dateFromNumber( date );
            }
            else if(TdConstants.COL_LASTSYNCEDREVISION.equals( key )) {
                resultBean.lastSyncedRevision = value ;
            }
        }
        return resultBean ;
    }    
            
    public static HashMap<String, String> mapFromFolderInfoForConditionNot( TdFolderInfoBean aFolder )
    {
        HashMap<String,String> dataMap = new HashMap<String, String>() ;

        String absPath = TdUtils.normalizeAbsPath( aFolder.absPath );
        // A NOT-condition row belongs to the parent folder, so the root, which has no parent,
        // yields a null map that callers must handle.
        String parentPath = TdUtils.getParentPath( absPath ) ;
        
        if( parentPath == null ){
            // error. Folder does not have the NOT condition.
            dataMap = null ;
        }
        else
        {
            String tagId = null;
            // ABSPATH holds the parent path and TAGNAME the folder's own last tag. Example: "/A/B"
            // gives ABSPATH "/A/" and TAGNAME "B".
            dataMap.put( TdConstants.COL_ABSPATH, TdUtils.normalizeAbsPath(parentPath) ) ;            
            tagId = TdUtils.getLastTagName( absPath );
            if( tagId != null ){
                dataMap.put( TdConstants.COL_TAGNAME, tagId );
            }
            dataMap.put( TdConstants.COL_UPDATEFLG , ( aFolder.updateFlg ) ? TdConstants.UPDATEFLG_TRUE : TdConstants.UPDATEFLG_FALSE );
            DecimalFormat dm = DmUtils.getDecimalFormatForSync( "#.###" );
            String        lastUpdateStr = dm.format( DmUtils.dateAsNumber( aFolder.lastUpdate ) );
            dataMap.put( TdConstants.COL_LASTUPDATE , lastUpdateStr );
        }        
        return dataMap; 
    }
        
    /** Generate new TdFolderInfoBean instance using JSON object.
     * 
     * @param json folder definition record
     * @return  return TdFolderInfoBean instance. if some exception occured , this method returns null.
     */
    public static TdFolderInfoBean folderInfoBeanFromJSONObject( JSONObject json )
    {
        TdFolderInfoBean bean ;
        try
        {
            bean = new TdFolderInfoBean();
                
            // ABSPATH:"/testtag-0/"
            bean.absPath = json.getString(TdConstants.COL_ABSPATH);

            // PARENTPATH:"/"
            bean.parentPath = json.getString(TdConstants.COL_PARENTPATH);

            // TAGNAME:"testtag-0"
            bean.tagId = json.getString(TdConstants.COL_TAGNAME);

            // UPDATE_FLG:0
            if( json.isNull(TdConstants.COL_UPDATEFLG) ) {

                //case of null
                bean.updateFlg = false;
            }
            else {

                // The flag may arrive as a JSON number such as 1.0; it is truncated, and only
                // exactly 1 counts as true.
                double  flgValue = json.getDouble(TdConstants.COL_UPDATEFLG);
                int updateFlgNum = (int)flgValue; 
                bean.updateFlg = ( updateFlgNum == 1 ) ? true : false;
            }

            //LastUpdate:1411617898.64
            bean.lastUpdate        = DmUtils.dateFromNumber( json.getDouble(TdConstants.COL_LASTUPDATE));
            // getString throws when the key is absent or null, so a record without
            // LASTSYNCEDREVISION, ABSPATH, PARENTPATH, TAGNAME or LASTUPDATE produces null for the
            // whole bean.
            bean.lastSyncedRevision = json.getString(TdConstants.COL_LASTSYNCEDREVISION);
                        
        }
        catch (JSONException e)
        {
            // A malformed record is reported as null, not as an exception; callers must test for
            // it.
            bean = null ;   // fatal error
        }
        return bean ;   
    }
            
    public static HashMap<String ,String> mapFromTagInfo( TdTagInfoBean aTag )
    {
        HashMap<String,String> dataMap = new HashMap<String, String>() ;
        
        dataMap.put( TdConstants.COL_TAGNAME , aTag.tagId );
        dataMap.put( TdConstants.COL_DISPLAYNAME , aTag.name);
        dataMap.put( TdConstants.COL_COLOR , Long.toString( aTag.color ));
        
        long tagOrder = aTag.order;
        // -1 means no explicit order, so TAGORDER is left out and tagInfoBeanFromMap keeps the
        // bean's default.
        if( tagOrder != -1 ) {
            dataMap.put( TdConstants.COL_TAGORDER , Long.toString( aTag.order ));
        }
        dataMap.put( TdConstants.COL_UPDATEFLG , ( aTag.updateFlg ) ? TdConstants.UPDATEFLG_TRUE : TdConstants.UPDATEFLG_FALSE );
        
        Date lastupdate = aTag.lastUpdate;
        if( lastupdate != null ){
            DecimalFormat df = DmUtils.getDecimalFormatForSync( "#.###" );
            String s = df.format( DmUtils.dateAsNumber( lastupdate ));
            dataMap.put( TdConstants.COL_LASTUPDATE , s);
        }
        
        String lastSyncedRevision = aTag.lastSyncedRevision;
        if( lastSyncedRevision != null ){
            dataMap.put( TdConstants.COL_LASTSYNCEDREVISION, lastSyncedRevision );
        }
        
        return dataMap;
    }
    
    public static HashMap<String ,String> mapFromTagOrder( TdTagOrderBean aTagOrder )
    {
        HashMap<String,String> dataMap = new HashMap<String, String>() ;
        
        String tagOrderString = TdUtils.createAbsPath( aTagOrder.tagOrder );
        dataMap.put( TdConstants.COL_TAGORDER , tagOrderString );
        
        dataMap.put( TdConstants.COL_UPDATEFLG , ( aTagOrder.updateFlg ) ? TdConstants.UPDATEFLG_TRUE : TdConstants.UPDATEFLG_FALSE );
        
        Date lastupdate = aTagOrder.lastUpdate;
        if( lastupdate != null ){
            DecimalFormat df = DmUtils.getDecimalFormatForSync( "#.###" );
            String s = df.format( DmUtils.dateAsNumber( lastupdate ));
            dataMap.put( TdConstants.COL_LASTUPDATE , s);
        }
        
        return dataMap;
    }
    
    public static TdTagInfoBean tagInfoBeanFromMap( HashMap<String, String> data ){
        
        TdTagInfoBean resultBean  = new TdTagInfoBean();
        
        Set<Map.Entry<String,String>> entrySet = data.entrySet();
        for( Map.Entry<String,String> entry : entrySet){
            String key   = entry.getKey();
            String value = entry.getValue();
            
            if(TdConstants.COL_TAGNAME.equals( key )){
                resultBean.tagId = value ;
            }
            else if(TdConstants.COL_COLOR.equals( key ) ) {
                resultBean.color = Long.parseLong( value );
            }
            else if(TdConstants.COL_DISPLAYNAME.equals( key )) {
                resultBean.name = value ;
            }
            else if(TdConstants.COL_TAGORDER.equals( key )) {
                resultBean.order = Long.parseLong( value );
            }
            else if(TdConstants.COL_UPDATEFLG.equals( key )) {
                // Only the exact text "1" counts as true here.
                resultBean.updateFlg = TdConstants.UPDATEFLG_TRUE.equals( value );
            }
            else if(TdConstants.COL_LASTUPDATE.equals( key )) {
                double date = Double.parseDouble( value ) ;
                resultBean.lastUpdate = DmUtils.dateFromNumber( date );
            }
            else if(TdConstants.COL_LASTSYNCEDREVISION.equals( key )) {
                resultBean.lastSyncedRevision = value ;
            }
        }

        return resultBean ;
    }
    
    public static TdTagInfoBean tagInfoBeanFromJSONObject( JSONObject json ) {
        
        TdTagInfoBean bean ;
        try {
            bean = new TdTagInfoBean();
            
            // TAGNAME:"testtag-0"
            bean.tagId = json.getString(TdConstants.COL_TAGNAME);

            // DISPLAYNAME:"testtag-0"
            bean.name = json.getString(TdConstants.COL_DISPLAYNAME);

            // COLOR:-1481
            Double  colorD  = json.getDouble(TdConstants.COL_COLOR);
            // COLOR is read as a double and truncated to long; values above 2^53 would lose
            // precision.
            bean.color = colorD.longValue();
            
            // TAGORDER:-1
            if( !json.isNull(TdConstants.COL_TAGORDER) ) {
                Double  orderD = json.getDouble(TdConstants.COL_TAGORDER);
                bean.order = orderD.longValue();
            }

            // UPDATE_FLG:0
            if( json.isNull(TdConstants.COL_UPDATEFLG) ) {

                //case of null
                bean.updateFlg = false;
            }
            else {

                double  flgValue = json.getDouble(TdConstants.COL_UPDATEFLG);
                int updateFlgNum = (int)flgValue; 
                bean.updateFlg = ( updateFlgNum == 1 ) ? true : false;
            }
            //LastUpdate:1411617898.64
            bean.lastUpdate        = DmUtils.dateFromNumber( json.getDouble(TdConstants.COL_LASTUPDATE));
            bean.lastSyncedRevision = json.getString(TdConstants.COL_LASTSYNCEDREVISION);
            
        }catch(JSONException e){
            bean = null ; // fatal error
        }
        return bean ;
    }
    
    /**
     * Roll back the transaction, do not throw an exception.
     */
    public static void rollbackQuietly( TdTaggedDriveDAO tdDao )
    {
        try 
        {
            if( tdDao != null ){
                tdDao.rollback() ;
            }
        }
        catch( Exception e ) 
        {
            // ignore
        }
    }
}
