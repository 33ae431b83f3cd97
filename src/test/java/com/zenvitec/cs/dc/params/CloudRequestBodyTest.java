package com.zenvitec.cs.dc.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The JSON bodies CsCloudService posts to the account server. */
@RunWith(RobolectricTestRunner.class)
public class CloudRequestBodyTest {

    @Test
    public void loginBodyCarriesTheKeysTheServerReads() throws Exception {
        // as CsReLoginExecutor fills it
        CsLoginParam param = new CsLoginParam();
        param.email = "user@example.org";
        param.password = "secret";
        param.userId = "42";

        JSONObject body = new JSONObject(param.stringify());

        assertEquals("user@example.org", body.getString("email"));
        assertEquals("secret", body.getString("password"));
        assertEquals("42", body.getString("userId"));
        for (String common : new String[] { "deviceName", "productName", "productVersion", "locale", "timezone" }) {
            assertTrue(common, body.has(common));
        }
    }

    @Test
    public void driveIdGoesInThePathAndTheInviteListInTheBody() throws Exception {
        // as DriveMemberDialog fills it
        CsInviteToDriveParam param = new CsInviteToDriveParam();
        param.driveId = "d1";
        List<Map<String, Object>> emailList = new ArrayList<Map<String, Object>>();
        Map<String, Object> invitee = new HashMap<String, Object>();
        invitee.put("email", "guest@example.org");
        invitee.put("type", 0);
        emailList.add(invitee);
        param.emailList = emailList;
        param.message = "";

        JSONObject body = new JSONObject(param.stringify());

        assertFalse(body.has("driveId"));
        JSONArray list = body.getJSONArray("emailList");
        assertEquals("guest@example.org", list.getJSONObject(0).getString("email"));
        assertEquals(0, list.getJSONObject(0).getInt("type"));

        // rename has a fixed path, so its drive id travels in the body
        CsRenameDriveParam rename = new CsRenameDriveParam();
        rename.driveId = "d1";
        rename.driveName = "Team";
        JSONObject renameBody = new JSONObject(rename.stringify());
        assertEquals("d1", renameBody.getString("driveId"));
        assertEquals("Team", renameBody.getString("driveName"));
    }
}
