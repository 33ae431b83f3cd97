/*
 * Posts a GetMemberList request that asks about several room and user pairs at once. Each map in
 * memberDicArray is reduced to a {roomID, userID} JSON object, the objects are joined with
 * NsCollaboUtils.jointString and wrapped in a memberList array, and the result is sent as a single
 * JSON multipart part.
 */
package com.zenvitec.ns.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class NsCollaboURLConnectionForGetMemberList extends NsCollaboURLConnection
{
	/**
	 * Each map is read for String values under "roomID" and "userID"; a null list makes
	 * sendRequest return false without a request.
	 */
	public List<Map<String, Object>> memberDicArray;
	
	public NsCollaboURLConnectionForGetMemberList(NsCollaboBgTaskBase aBgTask)
    {
        super(aBgTask);
    }
	
	@Override
    public boolean sendRequest()
    {
		boolean result = false;
		
		if ( memberDicArray == null )
			return result;
		
		String postURL = baseURL("cosmos/GetMemberList");
        
        try {
        	
        	Charset charsetUTF_8 = Charset.forName("UTF-8");
        	MultipartEntity bodyData = new MultipartEntity(HttpMultipartMode.STRICT, null, charsetUTF_8);
        	
        	List<String> memberStrArray = new ArrayList<String>();			// 1つ1つの項目を文字列化した結果を格納する配列
    		for ( Map<String, Object> memberDic : memberDicArray ) {
    			String roomId = (String)NsCollaboManager.GetValue(memberDic, "roomID");
    			String userId = (String)NsCollaboManager.GetValue(memberDic, "userID");
    			
    			// Entries with a missing or empty roomID or userID are dropped; if every entry is
    			// dropped the request is still sent.
    			if ( roomId == null || roomId.length() == 0 || userId == null || userId.length() == 0 ) continue;
    			
    			String str = String.format("{ \"roomID\":\"%s\", \"userID\":\"%s\" }", roomId, userId);
    			memberStrArray.add(str);
    		}
    		
    		String roomLineStr = NsCollaboUtils.jointString(memberStrArray, false);
    		
            // part-1 : memberList
            String memberListStr = String.format("{ \"memberList\":[%s] }", roomLineStr);
            // For two valid entries the part holds a memberList array with two roomID/userID
            // objects, separated as jointString decides.
            StringBody body = new StringBody(memberListStr, "application/json", charsetUTF_8);
            FormBodyPart part = new FormBodyPart("memberList", body);
            bodyData.addPart(part);	
            
            // True when response data came back; the member details are then read from the stored
            // response.
            result = postRequest(postURL, bodyData);
	    }
        catch (UnsupportedEncodingException e) {
        	CmLog.error(e, "NsCollaboURLConnectionForGetMemberList.sendRequest");
        	// Encoding failures are rethrown as NsCollaboServiceException with error code
        	// "encoding".
        	throw new NsCollaboServiceException(0, "encoding", "", e);
        }
        
        return result;
    }
}
