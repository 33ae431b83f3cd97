package com.zenvitec.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cs.CsHttpClient.HttpClientResponseBean;
import com.zenvitec.cs.dc.params.CsGetUserInfoParam;
import com.zenvitec.cs.dc.params.CsLoginParam;
import com.zenvitec.cs.dc.params.CsRegisterParam;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.stubs.server.CloudServer;
import com.zenvitec.stubs.server.DriveServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing up and in on the cloud account service through the app's client, at the server setting. */
@RunWith(RobolectricTestRunner.class)
public class CloudSignInTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer cloud;

    @After
    public void stop() {
        if (cloud != null) cloud.stop();
    }

    @Test
    public void registerThenLogInAndReadTheUserWithTheSessionCookie() throws Exception {
        NtUserDefaults.initialize(RuntimeEnvironment.getApplication());
        assertEquals("https://dc.example/", CsCloudServiceContext.dcServerURL()); // unset: the given constant
        cloud = new CloudServer((DriveServer)new DriveServer(tmp.getRoot()).start());
        cloud.start();
        NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER, cloud.baseUrl());

        CsHttpClient client = new CsHttpClient();
        // every API first reads the maintenance file: 404 means open
        HttpClientResponseBean maint = client.sendRequestWithURL(new java.net.URI(CsCloudServiceContext.getInstance().getRestHost()
                + "maintenance2_common.txt"), CsHttpClientMethod.GET, null);
        assertEquals(404, maint.httpStatusCode);

        CsRegisterParam register = new CsRegisterParam();
        register.email = "ann@example.org";
        register.password = "secret1";
        register.name = "Ann";
        assertTrue(client.sendRequestWithCommand("/users2/register", CsHttpClientMethod.POST, register.stringify()).isSuccessStatusCode());

        CsLoginParam login = new CsLoginParam();
        login.email = "ann@example.org";
        login.password = "wrong";
        HttpClientResponseBean refused = client.sendRequestWithCommand("/users2/login", CsHttpClientMethod.POST, login.stringify());
        assertEquals(500, refused.httpStatusCode);
        assertEquals(104, new JSONObject(refused.body).getJSONObject("data").getInt("errorCode"));
        // no session yet: the service answers "not logged in", which makes the app log in again
        HttpClientResponseBean noSession = client.sendRequestWithCommand("/users2/login/user", CsHttpClientMethod.GET, null);
        assertEquals(106, new JSONObject(noSession.body).getJSONObject("data").getInt("errorCode"));

        login.password = "secret1";
        HttpClientResponseBean in = client.sendRequestWithCommand("/users2/login", CsHttpClientMethod.POST, login.stringify());
        assertTrue(in.isSuccessStatusCode());
        String uuid = new JSONObject(in.body).getString("uuid");

        HttpClientResponseBean user = client.sendRequestWithCommand("/users2/login/user", CsHttpClientMethod.GET,
                new CsGetUserInfoParam().stringify());
        JSONObject info = new JSONObject(user.body);
        assertEquals(uuid, info.getString("userId"));
        assertEquals("Ann", info.getString("name"));
        assertNotNull(info.getString("appAuthKey"));
        assertTrue(info.getString("homeDir").startsWith("http://127.0.0.1:"));
    }
}
