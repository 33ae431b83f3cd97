/*
 * Runs a shared drive's REST sync against a stub cloud server and a stub drive server. signedIn
 * stores the cabinet user's id and password in the system settings. SdCloudService then logs in to
 * the drive itself whenever it has no session, so cookies are cleared to force that login. A
 * document zip of meta.json and contents is uploaded. The drive data and the document are
 * downloaded and read back with entries. Then a stale upload, an up-to-date drive fetch and a
 * non-member's start are checked against their error codes.
 */
package com.zenvitec.sd.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.sd.cs.params.SdGetDocumentDataParams;
import com.zenvitec.sd.cs.params.SdGetDriveDataParams;
import com.zenvitec.sd.cs.params.SdPutDocumentDataParams;
import com.zenvitec.sd.cs.params.SdSyncStartParams;
import com.zenvitec.sd.cs.response.SdFileResult;
import com.zenvitec.sd.cs.response.SdPutDocumentDataResult;
import com.zenvitec.sd.cs.response.SdResponseResult;
import com.zenvitec.sd.cs.response.SdSyncStartResult;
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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A shared drive's REST sync through SdCloudService, as SdDriveSyncProcess calls it: the drive
 * login made on demand with the cabinet user's password, a document zip up, the drive zip down,
 * a stale upload refused, a non-member denied.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveRestSyncTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Both servers are started inside the test and stopped in the cleanup below.
     */
    private DriveServer drive;
    private CloudServer cloud;

    @After
    public void stop() {
        drive.stop();
        cloud.stop();
        // Cookies hold the drive session, and the stored user holds the password, so both are
        // cleared to keep them from reaching the next test.
        SdHttpClient.clearCookies();
        CsDCUserInfoSettings.getInstanceFromSystemSettings().removeUserInfo();
    }

    /** The cabinet user the drive login is made for, as the cabinet login leaves it. */
    private static void signedIn(CloudServer.User user, String password) {
        CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo info = settings.getUserInfo();
        // The type value is set as the cabinet login leaves it; the drive login is made with this
        // id and password.
        info.userType = 4;
        info.userId = user.userId;
        info.loginedPassword = password;
        settings.updateUserInfoForSettings(info);
    }

    /**
     * Maps each entry name to its text, decoded as UTF-8, so JSON files and contents can be
     * compared as strings.
     */
    private static Map<String, String> entries(File zip) throws Exception {
        Map<String, String> entries = new HashMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Each entry is read to its end before moving on, so the stream is positioned at the
            // next entry.
            for (ZipEntry e; (e = in.getNextEntry()) != null;) entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return entries;
    }

    @Test
    public void aDocumentUploadedIsListedInTheDriveDataAndAStaleUploadConflicts() throws Exception {
        // The settings must exist before the user info below is read from them.
        NtSystemSettings.initialize(RuntimeEnvironment.getApplication()); // as NtStartup does first
        drive = new DriveServer(tmp.newFolder("drive"));
        drive.start();
        // The cloud server is given the drive server, so drives it creates exist on it and a
        // registered owner can sync.
        cloud = new CloudServer(drive);
        cloud.start();
        CloudServer.User owner = cloud.register("cy@example.org", "secret3", "Cy");
        String driveId = cloud.createDrive(owner, "Team");
        signedIn(owner, "secret3");
        // With no cookie there is no drive session, so the first call must go through the
        // automatic login.
        SdHttpClient.clearCookies();
        SdCloudServiceContext ctx = new SdCloudServiceContext(driveId);
        // The home URL is set directly, in the form the drive home lookup would return.
        ctx.setHomeDir(drive.baseUrl() + "sd"); // as /drives/{id}/home answers it
        SdCloudService service = new SdCloudService(ctx);

        // no drive session yet: the service logs in and starts again
        SdSyncStartResult start = (SdSyncStartResult)service.executeWithAutoLoginFor("executeSyncStartWithParams", new SdSyncStartParams());
        assertEquals(0, start.errorCode);
        // A start with no earlier sync returns entry type 0.
        assertEquals(0, start.entryType.intValue());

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
        SdPutDocumentDataParams upload = new SdPutDocumentDataParams();
        upload.documentId = "doc1";
        // An empty check means no earlier revision is claimed, so the first upload is accepted.
        upload.check = "";
        upload.dataFile = zip;
        // The revision assigned to this upload is used as the expected value in every later check.
        String revision = ((SdPutDocumentDataResult)service.executeWithAutoLoginFor("executePutDocumentDataWithParams", upload)).revision;

        SdGetDriveDataParams since = new SdGetDriveDataParams();
        // Revision "0" lies before any upload, so the whole drive comes down, including the
        // document list.
        since.lastSyncRevision = "0";
        Map<String, String> data = entries(((SdFileResult)service.executeWithAutoLoginFor("executeGetDriveDataWithParams", since)).file);
        assertEquals(revision, new JSONObject(data.get("drive.json")).getString("lastUpdateRevision"));
        // Documents are listed in documents_0.json; the only row is the uploaded one, carrying the
        // upload's revision.
        JSONObject row = new JSONArray(data.get("documents_0.json")).getJSONObject(0);
        assertEquals("doc1", row.getString("id"));
        assertEquals("Minutes", row.getString("title"));
        assertEquals(revision, row.getString("contentsRevision"));

        SdGetDocumentDataParams document = new SdGetDocumentDataParams();
        document.documentId = "doc1";
        document.revision = revision;
        File down = ((SdFileResult)service.executeWithAutoLoginFor("executeGetDocumentDataWithParams", document)).file;
        // The downloaded archive holds the same contents bytes as the uploaded one.
        assertEquals(new String(contents, StandardCharsets.UTF_8), entries(down).get("contents")); // the archive saveDocumentInArchive reads, with meta.json

        // an upload based on an older revision is a conflict
        upload.check = "0";
        assertEquals(SdCloudServiceErrorCode.DOCUMENT_REVISION_CONFLICT_EXCEPTION,
                service.executeWithAutoLoginFor("executePutDocumentDataWithParams", upload).errorCode);
        // nothing changed since the last sync: only drive.json comes down
        since.lastSyncRevision = revision;
        // Syncing from the current revision finds no changed documents, so the zip holds just one
        // entry.
        assertEquals(1, entries(((SdFileResult)service.executeWithAutoLoginFor("executeGetDriveDataWithParams", since)).file).size());

        // a user who is no member of the drive is denied
        signedIn(cloud.register("dee@example.org", "secret4", "Dee"), "secret4");
        SdHttpClient.clearCookies();
        // The login succeeds, but the start is refused with access denied rather than a login
        // error.
        assertEquals(SdCloudServiceErrorCode.ACCESS_DENIED_EXCEPTION,
                service.executeWithAutoLoginFor("executeSyncStartWithParams", new SdSyncStartParams()).errorCode);
    }
}
