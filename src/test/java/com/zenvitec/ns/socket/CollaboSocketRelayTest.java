package com.zenvitec.ns.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.model.ByteData;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.service.NsCollaboServiceException;
import com.zenvitec.ns.service.NsCollaboURLConnectionForCreateRoom;
import com.zenvitec.ns.service.NsCollaboURLConnectionForCreateUniqueID;
import com.zenvitec.ns.service.NsCollaboURLConnectionForLoginRoom;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.stubs.server.CloudServer;
import com.zenvitec.stubs.server.LobbyServer;
import com.zenvitec.stubs.server.SysInfoServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A room created through the lobby client (NsCollaboURLConnection*) by a cabinet user, and its two
 * members exchanging a posted direction and a mode change over NsCollaboSocket.
 */
@RunWith(RobolectricTestRunner.class)
public class CollaboSocketRelayTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer cloud;
    private LobbyServer lobby;
    private SysInfoServer sysInfo;

    /** The task the lobby requests run for, as the ns tasks pass themselves. */
    private final NsCollaboBgTaskBase task = new NsCollaboBgTaskBase(null) {
        protected void taskExec() {}
    };

    /** Collects what the socket hands to its handler, as NsCollaboManager receives it. */
    static class Member implements INsCollaboSocketHandler {
        final NsCollaboSocket socket = new NsCollaboSocket();
        final BlockingQueue<Map<String, Object>> received = new LinkedBlockingQueue<Map<String, Object>>();
        Member() { socket.setHandler(this); }
        public void collaboSocketReceivingData(boolean isReceiving) {}
        public void collaboSocketSendingData(boolean isSending) {}
        public void collaboSocketReceivedData(Map<String, Object> packet, String senderDeviceId, String packetNo) { received.add(packet); }
        public void collaboSocketClose() {}
        Map<String, Object> next(String cmd) throws InterruptedException {
            for (Map<String, Object> p; (p = received.poll(10, TimeUnit.SECONDS)) != null;) {
                if (cmd.equals(p.get("cmd"))) return p;
            }
            throw new AssertionError("no " + cmd);
        }
    }

    @After
    public void stop() {
        lobby.stop();
        cloud.stop();
        sysInfo.stop();
        CsDCUserInfoSettings.getInstanceFromSystemSettings().removeUserInfo();
    }

    /** LoginRoom as NsCollaboBgTaskForLogin sends it, then the socket login with the session given. */
    private Member enter(String roomId, String email, String password, String roomPassword) throws Exception {
        NsCollaboURLConnectionForLoginRoom login = new NsCollaboURLConnectionForLoginRoom(task);
        login.roomId = roomId;
        login.roomPassword = roomPassword;
        login.email = email;
        login.password = password;
        Map<String, Object> reply = login.responseJsonFromRequest();
        Member m = new Member();
        m.socket.connect(NsCollaboManager.<String>GetValue(reply, "serverAddress"),
                ((Number)NsCollaboManager.GetValue(reply, "serverPort")).intValue(), false);
        m.socket.postCommandLoginWithRoomId(roomId, NsCollaboDeviceInfo.getInstance().getDeviceId(),
                NsCollaboManager.<String>GetValue(reply, "sessionID"), "bmFtZQ==");
        assertEquals("0", m.next("LoginRoomResult").get("status"));
        m.socket.postCommandAttachBooth("page1", 0);
        assertEquals("page1", m.next("AttachBoothResult").get("bid"));
        return m;
    }

    @Test
    public void aRoomCreatedThroughTheLobbyRelaysADirectionAndAModeChangeBetweenItsMembers() throws Exception {
        File keys = tmp.newFile("sysinfo.properties");
        Files.write(keys.toPath(), "share_EULA_version=1\n".getBytes("UTF-8"));
        sysInfo = new SysInfoServer(keys);
        cloud = new CloudServer(null);
        lobby = new LobbyServer(cloud);
        NtUserDefaults settings = NtUserDefaults.getInstance();
        settings.setValue(NtUserDefaultsConstants.Keys.DEV_SYSINFO_SERVER, sysInfo.start().baseUrl());
        settings.setValue(NtUserDefaultsConstants.Keys.DEV_LOBBY_SERVER, lobby.start().baseUrl());
        cloud.start();
        cloud.register("ann@example.org", "secret1", "Ann");
        NtSystemSettings.initialize(RuntimeEnvironment.getApplication()); // as NtStartup does first
        CsDCUserInfoSettings users = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo ann = users.getUserInfo();
        ann.email = "ann@example.org";
        ann.loginedPassword = "secret1";
        users.updateUserInfoForSettings(ann);

        // the device's lobby identity, as NsCollaboBgTaskForCreateUniqueID and the settings dialog keep it
        NsCollaboDeviceInfo device = NsCollaboDeviceInfo.getInstance();
        NsCollaboURLConnectionForCreateUniqueID unique = new NsCollaboURLConnectionForCreateUniqueID(task);
        unique.deviceCode = "1234";
        device.setDeviceId(NsCollaboManager.<String>GetValue(unique.responseJsonFromRequest(), "deviceID"));
        device.setDeviceCode("1234");
        device.setNickName("Ann");
        device.setConfirmEULAVersion(1);

        NsCollaboManager.initialize(); // as NsCollaboBgTaskBase.checkServerVersion does first
        NsCollaboURLConnectionForCreateRoom create = new NsCollaboURLConnectionForCreateRoom(task); // as NsCollaboBgTaskForCreateRoom
        create.email = ann.email;
        create.password = ann.loginedPassword;
        create.roomType = "casual";
        create.roomPassword = "98765";
        create.title = "Minutes";
        create.formalPresenterArray = create.formalSpeakerArray = create.formalVisitorArray = Collections.emptyList();
        String roomId = NsCollaboManager.GetValue(create.responseJsonFromRequest(), "roomID");

        try {
            enter(roomId, null, null, null);
            fail("a room password is needed");
        } catch (NsCollaboServiceException refused) {
            assertEquals("214", refused.getErrorCode()); // NsCollaboUtils.showLoginRoomErrorMessage has its own text for it
        }
        Member owner = enter(roomId, ann.email, ann.loginedPassword, "98765");
        Member guest = enter(roomId, null, null, "98765");

        byte[] direction = { 1, 2, '\n', 3, '\t', 4 };
        owner.socket.postCommandDirectionBinary(direction, "page1", false, true, "6");
        assertEquals("0", owner.next("PostDataResult").get("status"));
        Map<String, Object> post = guest.next("PostData");
        ByteData data = (ByteData)post.get("binaryData");
        assertArrayEquals(direction, Arrays.copyOf(data.getByteArray(), data.getLength()));
        assertEquals("0", post.get("self"));

        owner.socket.postCommandChangeMode("presenter", "enable");
        Map<String, Object> mode = owner.next("ModeChanged"); // the owner's own mode
        assertEquals("presenter", mode.get("key"));
        assertEquals("enable", mode.get("value"));
        Map<String, Object> user = guest.next("RoomUpdated"); // the others hear the owner's new entry
        while (!"mode".equals(user.get("value"))) user = guest.next("RoomUpdated");
        assertEquals("owner=enable,presenter=enable,clerk=disable,speaker=enable", user.get("mode"));
        owner.socket.disconnect();
        guest.socket.disconnect();
    }
}
