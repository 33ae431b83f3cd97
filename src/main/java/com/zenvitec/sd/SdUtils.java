/*
 * Stateless static helpers for the sd package: whole-file byte and text I/O, conversion between
 * slash paths and tag lists, tag ordering, matching and validation, naming of duplicated
 * documents, and merging of the protect bit into a contents attribute. Paths and tags are two
 * views of one folder location. tagsFromPath splits a slash path into tag names, and pathFromTags
 * rebuilds the path with a leading and trailing slash, so running a path through both normalizes
 * it. getTempDir and deleteTempDir work on the same sdtemp folder under CmUtils' temporary data
 * directory.
 */
package com.zenvitec.sd;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmConstants;
import com.zenvitec.dm.IDmDocumentEditor;
import com.zenvitec.noteanytime.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdUtils {
	/**
	 * Shared non-null placeholder stored as a map value, so a non-null HashMap.remove result or
	 * containsKey can only mean the key was present.
	 */
	public static final Object NULL_OBJECT = new Object();

	private static final String TEMP_DIR_NAME = "sdtemp";
	
	private SdUtils() {}
	
	/**
	 * Creates or truncates aFile and writes the whole array. The stream is closed in finally even
	 * when write throws, and the IOException still propagates.
	 */
	public static void writeBytesAsFile(byte[] aFileContents, File aFile) throws IOException
	{
		FileOutputStream fos = null;
		
		try
		{
			fos = new FileOutputStream(aFile);
			
			fos.write(aFileContents);
			fos.flush();
		}
		finally
		{
			if( fos != null )
			{
				fos.close();
			}
		}
	}
	
	public static byte[] readFileAsByte(File aFile) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		FileInputStream fis = null;
		
		try
		{
			fis = new FileInputStream(aFile);
			
			// Reads 4 KB chunks until read returns -1, copying only the count actually read, so a
			// short final chunk adds no stale bytes.
			byte[] buffer = new byte[1024 * 4];
			
			for( ; ; )
			{
				int read = fis.read(buffer, 0, buffer.length);
				
				if( read == - 1 )
				{
					break;
				}
				
				bos.write(buffer, 0, read);
			}
			
			bos.flush();
		}
		finally
		{
			if( fis != null )
			{
				fis.close();
			}
		}
		
		return bos.toByteArray();
	}

	public static void writeStringAsFile(String aFileContents, File aFile) throws IOException
	{
		FileWriter fileWriter = null;
		try
		{
			fileWriter = new FileWriter(aFile);
			fileWriter.write(aFileContents);
			fileWriter.flush();
		}
		finally
		{
			if( fileWriter != null )
			{
				fileWriter.close();
			}
		}
		
	}
	
	/**
	 * Opens aFile, decodes it through readStreamAsString and closes the stream in finally, since
	 * readStreamAsString leaves its stream open.
	 */
	public static String readFileAsString(File aFile) throws IOException
	{
		FileInputStream fis = null;
		
		try
		{
			fis = new FileInputStream(aFile);
			return SdUtils.readStreamAsString(fis);
		}
		finally
		{
			if( fis != null )
			{
				fis.close();
			}
		}
	}
	
	/**
	 * Decodes the stream as UTF-8 in 1024-char chunks until end of stream. The caller owns
	 * aInputStream and must close it.
	 */
	public static String readStreamAsString(InputStream aInputStream) throws IOException
	{
		InputStreamReader isr = new InputStreamReader(aInputStream, "UTF-8");
		
		char[] buf = new char[1024];
		
		StringBuffer sb = new StringBuffer();
		
		for( ; ; )
		{
			int read = isr.read(buf);
			
			if( read == -1 )
			{
				break;
			}
			
			sb.append(buf, 0, read);
		}
		
		return sb.toString();
	}
	
	public static Date timeToDate(long aTime)
	{
		return new Date(aTime);
	}

	public static long dateToTime(Date aDate)
	{
		return aDate.getTime();
	}
	
	/**
	 * Returns each distinct tag of aTagList once. Tags named in aOrder come first, in aOrder's
	 * sequence, and the rest follow in HashMap iteration order, which is unspecified. Order
	 * entries absent from aTagList are dropped, and a repeated order entry is added once because
	 * the second remove returns null. Example: tags [a,b,c] with order [c,x,a] give [c,a,b].
	 */
	public static List<String> matchOrderWithTagList(List<String> aTagList, List<String> aOrder)
	{
		ArrayList<String> ret = new ArrayList<String>();
		
		HashMap<String, Object> indexMap = new HashMap<String, Object>();
	
		for (String tagName : aTagList) {
			indexMap.put(tagName, NULL_OBJECT);
		}
	
		for (String tagName : aOrder) {
			if (indexMap.remove(tagName) != null) {
				ret.add(tagName);
			}
		}

		for (String tagName : indexMap.keySet()) {
			ret.add(tagName);
		}
		
		return ret;
	}
	
	/**
	 * Builds a new list with every element equal to aFindTag replaced by aReplaceTag, leaving
	 * aTags unchanged; [a,b,a] with a→z gives [z,b,z].
	 */
	public static List<String> replaceTagFromTags(List<String> aTags, String aFindTag, String aReplaceTag) {
		List<String> ret = new ArrayList<String> ();
		for (String tagName : aTags) {
			if (aFindTag.equals(tagName)) {
				ret.add(aReplaceTag);
			}
			else {
				ret.add(tagName);
			}
		}
		return ret;
	}
	
	/**
	 * path形式からtag形式に変換する
	 * @param aPath 対象となるパス
	 * @return path形式のtag（末尾にタグなし）
	 */
	public static List<String> tagsFromPath(String aPath) {
		
		//  末尾の/は削除
		if (aPath != null) {
			aPath = aPath.replaceAll("/$", "");		
		}
		
		//  先頭の/は削除
		if (aPath != null) {
			aPath = aPath.replaceAll("^/", "");
		}
		
		List<String> ret;
		
		// The empty case must be caught here because splitting an empty string yields one empty
		// element. Only one slash is stripped at each end, so "/a/b/" gives [a,b] while "//a"
		// gives ["", a].
		if (aPath == null || aPath.length() == 0) {
			ret = new ArrayList<String>();
		}
		else {
			ret = new ArrayList<String>();
			String[] pathArray = aPath.split("/");
			for (String folderName : pathArray) {
				ret.add(folderName);
			}
		}
		
		return ret;
	}
	
	/**
	 * tag形式からpath形式に変換する
	 * @param aTags 対象となるtag（末尾にタグなし）
	 * @return path形式のパス
	 */
	public static String pathFromTags(List<String> aTags) {
		
		String ret;
		// Each tag is followed by a slash after a leading slash, so [a,b] gives "/a/b/". Null or
		// empty input gives "", which tagsFromPath maps back to an empty list.
		if (aTags != null && aTags.size() > 0) {

			StringBuilder sb = new StringBuilder();
			sb.append("/");

			for (String tagName : aTags) {
				sb.append(tagName);
				sb.append("/");
			}

			ret = sb.toString();
		}
		else {
			ret = "";
		}
		
		return ret;
	}
	
	public static File getTempDir() {
		// Creates only the final sdtemp level when it is absent. This is the folder deleteTempDir
		// removes, so a later call recreates it empty.
		File ret = new File(CmUtils.getTemporaryDataDirectory(), TEMP_DIR_NAME);
		if (!ret.exists()) {
			ret.mkdir();
		}
		return ret;
	}
	
	public static void deleteTempDir() {
		File tempDir = new File(CmUtils.getTemporaryDataDirectory(), TEMP_DIR_NAME);
		CmUtils.deleteDirOrFile(tempDir);
	}
	
	/**
	 * Rejects null, empty and any name containing one of the characters in prohibitions, which are
	 * checked one at a time.
	 */
	public static boolean isAvailableTagName(String aTagName) {
		
		boolean ret;
		if (aTagName == null || aTagName.length() == 0) {
			return false;
		}
		
		String prohibitions = "?\\/:*?\"<>|";
		ret = true;
		
		for (int i = 0; i < prohibitions.length(); i++) {
			CharSequence aChar = prohibitions.subSequence(i, i + 1);
			
			if (aTagName.contains(aChar)) {
				ret = false;
				break;
			}
		}
		
		
		return ret;
	}
	
	public static void removeLast(List<String> aList) {
		
		if (aList == null || aList.size() <= 0) {
			return ;
		}
		
		int lastIdx = aList.size() - 1;
		aList.remove(lastIdx);
	}
	
	/**
	 * Appends the localized copy label and 1 to a title, or increments the number when the title
	 * already ends with label plus digits. With L for the label, "Memo" gives "MemoL1" and
	 * "MemoL9" gives "MemoL10".
	 */
	public static String makeDuplicatedDocumentTitle(String aOldTitle) {
		
		String base = CmUtils.getApplicationContext().getResources().getString(R.string.Cabinet_DocInfo_Copied_Title);
		
		//  ドキュメント名に複写(x)という文句が含まれているかを探索するRegexp
		Pattern regexp = Pattern.compile("^(.*)" + base + "([0-9]{1,10})$");
		Matcher match = regexp.matcher(aOldTitle);

		String newTitleBase;
		String newTitleSuffix;
		
		if (!match.find()) {
			//  パターンに合致しない
			newTitleBase   = aOldTitle;
			newTitleSuffix = base + "1";
		}
		else {
			//  パターンに合致する
			newTitleBase = aOldTitle.substring(0, match.group(1).length());
			
			String numstr = aOldTitle.substring(aOldTitle.length() - match.group(2).length());
			int newNum = Integer.parseInt(numstr) + 1;
			newTitleSuffix = base + newNum;
		}

		//  LimitIs 64characters
		if (newTitleBase.length() + newTitleSuffix.length() > DmConstants.MMJDM_MAX_DOCUMENT_TITLE_LENGTH) {
			newTitleBase = newTitleBase.substring(0, DmConstants.MMJDM_MAX_DOCUMENT_TITLE_LENGTH - newTitleSuffix.length());
		}
		
		return newTitleBase + newTitleSuffix;
	}

	/**
	 * True when the document's tags include every search tag and none of the excluded tags. A null
	 * search list adds no condition, but aDocTags must not be null. Search [a] with excluded [b]
	 * matches doc tags [a,c] but not [a,b].
	 */
	public static boolean exsitsDocumentOnFolder(List<String> aSearchTags, List<String> aSearchNoTags, List<String> aDocTags) {
		
		boolean ret = false;
		
		Map<String, Object> docTagCheck = new HashMap<String, Object>();
		for (String tag: aDocTags) {
			docTagCheck.put(tag, NULL_OBJECT);
		}
		
		if (aSearchTags != null) {
			for (String tag : aSearchTags) {
				if (! docTagCheck.containsKey(tag)) {
					return false;
				}
			}
		}
		
		if (aSearchNoTags != null) {
			for (String tag : aSearchNoTags) {
				if (docTagCheck.containsKey(tag)) {
					return false;
				}
			}
			
			ret =true;
		}
		else {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Integer形式のContentsAttributeを生成します。
	 * aEditorのprotectedとaOldContensAttributeのprotectedフラグをマージして生成します
	 * @param aEditor 対象のエディタ
	 * @param aOldContensAttribute 対象となるContensAttribute (null以外、保護フラグを持っているか確認されます)
	 * @return 生成されたInteger形式のContentsAttribute
	 */
	public static Integer contentsAttributeFromEditor(IDmDocumentEditor aEditor, Integer aOldContensAttribute) {
		
		int ret;
		if (aOldContensAttribute != null) {
			ret = aOldContensAttribute;
		}
		else {
			ret = 0;
		}
		
		// Only bit 0 changes, set or cleared to match the editor's protected metadata. Other bits
		// are kept, and a null old value starts from 0. Old 6 with protected gives 7; old 7
		// without it gives 6.
		boolean isProtected = CmUtils.toBool(aEditor.metaDataForKey("protected"), false);
		
		if (isProtected) {
			if ((ret & 1) == 0) {
				ret = ret + 1;
			}
		}
		else {
			if ((ret & 1) > 0) {
				ret = ret - 1;
			}
		}
		
		return ret;
		
	}
	
	/**
	 * Null and empty IDs count as the same absent drive, so (null, "") is true. Otherwise the IDs
	 * are compared with string equality.
	 */
	public static boolean isSameDrive(String aDriveId1, String aDriveId2) {
		
		String driveId1;
		String driveId2;
		
		if (aDriveId1 != null && aDriveId1.length() > 0) {
			driveId1 = aDriveId1;
		}
		else {
			driveId1 = null;
		}
		
		if (aDriveId2 != null && aDriveId2.length() > 0) {
			driveId2 = aDriveId2;
		}
		else {
			driveId2 = null;
		}
		
		return (driveId1 == null && driveId2 == null ) || (driveId1 != null && driveId1.equals(driveId2));
	}
	
	/**
	 * Null and empty lists count as equal. Non-empty lists use List.equals, so order matters and
	 * [a,b] differs from [b,a].
	 */
	public static boolean isSameTags(List<String> aList1, List<String> aList2) {
		
		List<String> list1;
		List<String> list2;
		
		if (aList1 != null && aList1.size() > 0) {
			list1 = aList1;
		}
		else {
			list1 = null;
		}
		
		if (aList2 != null && aList2.size() > 0) {
			list2 = aList2;
		}
		else {
			list2 = null;
		}
		
		return (list1 == null && list2 == null ) || (list1 != null && list1.equals(list2));
	}
}
