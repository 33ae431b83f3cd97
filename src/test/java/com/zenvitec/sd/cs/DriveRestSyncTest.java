package com.zenvitec.sd.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvitec.stubs.server.CloudServer;
import com.zenvitec.stubs.server.DriveServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** A shared drive's REST sync through SdHttpClient: a document zip up, the drive zip down, a stale upload refused. */
@RunWith(RobolectricTestRunner.class)
public class DriveRestSyncTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private DriveServer drive;
    private CloudServer cloud;

    @After
    public void stop() {
        drive.stop();
        cloud.stop();
    }

    private SdHttpClient.HttpClientResponse send(SdCloudServiceContext ctx, String command, String method, Map<String, Object> params) {
        return new SdHttpClient(ctx).sendRequestWithCommand(command, method, params);
    }

    private static Map<String, Object> body(String json) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("requestBody", json);
        return params;
    }

    @Test
    public void aDocumentUploadedIsListedInTheDriveDataAndAStaleUploadConflicts() throws Exception {
        drive = new DriveServer(tmp.newFolder("drive"));
        drive.start();
        cloud = new CloudServer(drive);
        cloud.start();
        CloudServer.User owner = cloud.register("cy@example.org", "secret3", "Cy");
        String driveId = cloud.createDrive(owner, "Team");
        SdHttpClient.clearCookies();
        SdCloudServiceContext ctx = new SdCloudServiceContext(driveId);
        ctx.setHomeDir(drive.baseUrl() + "sd"); // as /drives/{id}/home answers it

        String path = "/rest/drives/" + driveId;
        assertEquals("11001", errorCode(send(ctx, path + "/syncstart", "GET", null))); // not logged in yet
        SdHttpClient.HttpClientResponse login = send(ctx, "/rest/users/login", "POST",
                body(new JSONObject().put("userId", owner.userId).put("password", "secret3").toString()));
        assertEquals(owner.userId, login.bodyJsonMap.get("userId"));
        assertEquals(0, send(ctx, path + "/syncstart", "GET", null).bodyJsonMap.get("entryType"));

        // as SdDriveSyncProcess zips a document for upload
        File zip = tmp.newFile("doc.zip");
        byte[] contents = "note archive".getBytes(StandardCharsets.UTF_8);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("meta.json"));
            out.write(new JSONObject().put("title", "Minutes").put("titleUpdate", 1L).put("titleRevision", "").put("tags", "")
                    .put("tagsUpdate", 1L).put("tagsRevision", "").put("contentsMimeType", "application/zip")
                    .put("contentsCreate", 1L).put("contentsUpdate", 1L).put("contentsRevision", "").toString().getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("contents"));
            out.write(contents);
        }
        Map<String, Object> upload = new HashMap<String, Object>();
        upload.put("contentType", "application/zip");
        upload.put("requestBodyFile", zip);
        String revision = (String)send(ctx, path + "/documents/doc1/data?check=", "PUT", upload).bodyJsonMap.get("revision");

        File data = (File)send(ctx, path + "/data?lastsyncrev=0", "GET", null).bodyJsonMap.get("responseBodyFile");
        Map<String, String> entries = new HashMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(data))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(revision, new JSONObject(entries.get("drive.json")).getString("lastUpdateRevision"));
        JSONObject row = new JSONArray(entries.get("documents_0.json")).getJSONObject(0);
        assertEquals("doc1", row.getString("id"));
        assertEquals("Minutes", row.getString("title"));
        assertEquals(revision, row.getString("contentsRevision"));

        File down = (File)send(ctx, path + "/documents/doc1/data?revision=" + revision, "GET", null).bodyJsonMap.get("responseBodyFile");
        assertArrayEquals(contents, Files.readAllBytes(down.toPath()));

        // an upload based on an older revision is a conflict
        assertEquals("11002", errorCode(send(ctx, path + "/documents/doc1/data?check=0", "PUT", upload)));
        // nothing changed since the last sync: only drive.json comes down
        File none = (File)send(ctx, path + "/data?lastsyncrev=" + revision, "GET", null).bodyJsonMap.get("responseBodyFile");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(none))) {
            assertEquals("drive.json", in.getNextEntry().getName());
            assertTrue(in.getNextEntry() == null);
        }

        // a user who is no member of the drive is denied
        CloudServer.User stranger = cloud.register("dee@example.org", "secret4", "Dee");
        send(ctx, "/rest/users/login", "POST", body(new JSONObject().put("userId", stranger.userId).put("password", "secret4").toString()));
        assertEquals("11007", errorCode(send(ctx, path + "/syncstart", "GET", null)));
    }

    @SuppressWarnings("unchecked")
    private static String errorCode(SdHttpClient.HttpClientResponse response) {
        assertEquals(500, response.httpStatusCode);
        return String.valueOf(((Map<String, Object>)response.bodyJsonMap.get("data")).get("errorCode"));
    }
}
