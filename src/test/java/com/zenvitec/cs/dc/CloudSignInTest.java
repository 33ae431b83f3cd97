package com.zenvitec.cs.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cs.dc.params.CsGetUserInfoParam;
import com.zenvitec.cs.dc.response.CsGetUserInfoResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.stubs.server.CloudServer;
import com.zenvitec.stubs.server.DriveServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Signing up and in on the cloud account service through CsCloudService, driven by the executors
 * the state machine runs once the register and login dialogs have answered.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSignInTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private DriveServer drive;
    private CloudServer cloud;

    @After
    public void stop() {
        cloud.stop();
        drive.stop();
        CsCloudService.renewConnection();
        CsDCUserInfoSettings.getInstanceFromSystemSettings().removeUserInfo();
    }

    private static int run(ICsExecutor executor) {
        CsCloudServiceStateMachine machine = new CsCloudServiceStateMachine();
        machine.pushExecutor(executor);
        return machine.executeWithState(false, false).errorCode;
    }

    private static CsDCUserInfo user() {
        return CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
    }

    @Test
    public void aRegisteredUserLogsInAndIsLoggedInAgainWhenTheSessionIsLost() throws Exception {
        NtSystemSettings.initialize(RuntimeEnvironment.getApplication()); // as NtStartup does first
        drive = (DriveServer)new DriveServer(tmp.getRoot()).start();
        cloud = new CloudServer(drive);
        cloud.start();
        NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_DC_SERVER, cloud.baseUrl());
        CsCloudService.renewConnection();

        CsRegisterExecutor register = new CsRegisterExecutor(); // the register dialog answered -201
        register.email = "ann@example.org";
        register.password = "secret1";
        register.nickname = "Ann";
        assertEquals(-207, run(register)); // registered: the user procedure comes next
        assertEquals(2, user().userType);
        assertEquals(107, run(register)); // the address is taken now

        CsReLoginExecutor login = new CsReLoginExecutor(); // the login dialog answered -1105
        login.email = "ann@example.org";
        login.password = "wrong";
        assertEquals(-202, run(login));
        assertFalse(user().alreadyLogined);
        login.password = "secret1";
        login.doAutoLogin = true;
        assertEquals(0, run(login));
        CsDCUserInfo info = user();
        assertEquals(4, info.userType);
        assertTrue(info.alreadyLogined);
        String userId = info.userId;

        // the cabinet's user cache is read with the session
        assertEquals(0, new CsDigitalCabinetUserManager().updateUserInfoCacheSync(
                CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING).errorCode);
        assertEquals("free", user().dcPlanName);
        assertEquals("Ann", user().nickname);

        // a lost session ("not logged in") logs in again with the stored password, then retries
        CsCloudService.renewConnection();
        CsGetUserInfoResponse again = (CsGetUserInfoResponse)CsCloudService.executeWithAutoLoginFor(
                "executeGetUserInfoWithParams", new CsGetUserInfoParam());
        assertEquals(0, again.errorCode);
        assertEquals(userId, again.userId);
        assertTrue(again.homeDir.startsWith(drive.baseUrl()));

        // under maintenance no call reaches the service
        cloud.maintenanceText = "maintenance\nen=closed until noon";
        assertEquals(-102, CsCloudService.executeGetUserInfoWithParams(new CsGetUserInfoParam()).errorCode);
    }
}
