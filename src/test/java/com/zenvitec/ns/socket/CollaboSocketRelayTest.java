package com.zenvitec.ns.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenvitec.df.model.ByteData;
import com.zenvitec.stubs.server.LobbyServer;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Two members of a lobby room exchange a posted direction and a mode change over NsCollaboSocket. */
@RunWith(RobolectricTestRunner.class)
public class CollaboSocketRelayTest {
    private LobbyServer lobby;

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
    }

    private JSONObject lobbyPost(String cmd, String... parts) throws Exception {
        HttpPost post = new HttpPost(lobby.baseUrl() + "cosmos/" + cmd);
        MultipartEntity body = new MultipartEntity();
        for (int i = 0; i < parts.length; i += 2) body.addPart(parts[i], new StringBody(parts[i + 1]));
        post.setEntity(body);
        return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()));
    }

    @Test
    public void aPostedDirectionAndAModeChangeReachTheOtherMemberOfTheRoom() throws Exception {
        lobby = new LobbyServer(null);
        lobby.start();
        String guest = "{ \"deviceID\":\"d\", \"authType\":\"guest\" }";
        String roomId = lobbyPost("CreateRoom", "authInfo", guest, "roomInfo", "{ \"roomType\":\"casual\", \"title\":\"dGl0bGU=\" }").getString("roomID");

        Member a = new Member(), b = new Member();
        for (Member m : new Member[] { a, b }) {
            JSONObject login = lobbyPost("LoginRoom", "authInfo", guest, "roomID", roomId);
            m.socket.connect(login.getString("serverAddress"), login.getInt("serverPort"), false);
            m.socket.postCommandLoginWithRoomId(roomId, "dev", login.getString("sessionID"), "bmFtZQ==");
            Map<String, Object> result = m.next("LoginRoomResult");
            assertEquals("0", result.get("status"));
            assertEquals("casual", result.get("rtype"));
            m.socket.postCommandAttachBooth("page1", 0);
            assertEquals("page1", m.next("AttachBoothResult").get("bid"));
        }

        byte[] direction = { 1, 2, '\n', 3, '\t', 4 };
        a.socket.postCommandDirectionBinary(direction, "page1", false, true, "6");
        assertEquals("0", a.next("PostDataResult").get("status"));
        Map<String, Object> post = b.next("PostData");
        ByteData data = (ByteData)post.get("binaryData");
        assertArrayEquals(direction, Arrays.copyOf(data.getByteArray(), data.getLength()));
        assertEquals("0", post.get("self"));

        a.socket.postCommandChangeMode("presenter", "enable");
        Map<String, Object> mode = b.next("ModeChanged");
        assertEquals("presenter", mode.get("key"));
        assertEquals("enable", mode.get("value"));

        // a saved post is replayed to a member attaching later
        b.socket.postCommandDetachBooth("page1");
        b.next("DetachBoothResult");
        b.socket.postCommandAttachBooth("page1", 0);
        ByteData again = (ByteData)b.next("PostData").get("binaryData");
        assertEquals(direction.length, again.getLength());

        // a session the lobby never gave is refused
        Member c = new Member();
        c.socket.connect("127.0.0.1", lobby.socketPort(), false);
        c.socket.postCommandLoginWithRoomId(roomId, "dev", "forged", "bmFtZQ==");
        assertEquals("-1", c.next("LoginRoomResult").get("status"));
        for (Member m : new Member[] { a, b, c }) m.socket.disconnect();
    }
}
