/*
 * Runs FMWebDAVRequest against a DriveServer fronted by a CloudServer and checks each call the
 * document sync makes: creating directories, upload, property patch, move, directory listing,
 * property fetch, download, delete and head. One request object is reused for all of them. Its URL
 * is reset before each call, and responseStatusCode reports the most recent call. The cloud server
 * is built on the drive server, so the drive is started first, and stop shuts both down after the
 * test.
 */
package com.zenvitec.dm.impl.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvitec.stubs.server.CloudServer;
import com.zenvitec.stubs.server.DriveServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/** The WebDAV verbs the document sync sends through FMWebDAVRequest, against the drive storage. */
@RunWith(RobolectricTestRunner.class)
public class WebDavSyncRequestTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private DriveServer drive;
    private CloudServer cloud;

    @After
    public void stop() {
        drive.stop();
        cloud.stop();
    }

    @Test
    public void putPropfindGetMoveDeleteKeepFilesAndDeadProperties() throws Exception {
        drive = new DriveServer(tmp.getRoot());
        drive.start();
        cloud = new CloudServer(drive);
        cloud.start();
        CloudServer.User user = cloud.register("bob@example.org", "secret2", "Bob");
        String home = cloud.homeDir(user);

        // as DmDigitalCabinetAccessUtils.prepareRequest sets it up
        FMWebDAVRequest req = new FMWebDAVRequest(new HashMap<String, String>());
        req.setUsername(user.userId);
        req.setPassword("secret2");
        req.setAppAuthKey(CloudServer.appAuthKey(user));

        req.setUrlString(home + "noteanytime/");
        // The parent directory is created first, then documents/ inside it.
        req.createDirectory();
        assertEquals(201, req.responseStatusCode());
        req.setUrlString(home + "noteanytime/documents/");
        req.createDirectory();

        byte[] note = "zipped note".getBytes(StandardCharsets.UTF_8);
        req.setUrlString(home + "noteanytime/documents/tmp-1");
        // The note is uploaded under a temporary name and later moved to doc-1; the propfind on
        // doc-1 shows that the dead properties set here move with it.
        req.putData(note);
        assertEquals(201, req.responseStatusCode());
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("create", "1700000000,5");
        props.put("lastSyncedRevision", "3");
        req.proppatch(props, new ArrayList<String>());
        // 207 is the WebDAV multi-status reply.
        assertEquals(207, req.responseStatusCode());

        req.setUrlString(home + "noteanytime/documents/tmp-1");
        req.moveToDestinationURL(home + "noteanytime/documents/doc-1", false);
        // 201 reports that doc-1 was created by the move, so it did not exist before.
        assertEquals(201, req.responseStatusCode());

        req.setUrlString(home + "noteanytime/documents/");
        req.fetchDirectoryListing();
        assertEquals(207, req.responseStatusCode());
        // Only entries inside the directory are listed, not the directory itself, so after the
        // move doc-1 is the only name.
        assertEquals(Collections.singletonList("doc-1"), req.directoryListing());

        req.setUrlString(home + "noteanytime/documents/doc-1");
        req.propfind();
        // propertiesListing runs between propfind and deadProperties; the single entry of
        // deadProperties holds doc-1's properties.
        req.propertiesListing();
        HashMap<String, String> dead = req.deadProperties().values().iterator().next();
        assertEquals("1700000000.5", dead.get("create")); // the sync reads a decimal comma as a point
        assertEquals("3", dead.get("lastSyncedRevision"));

        req.get();
        assertEquals(200, req.responseStatusCode());
        // get stores the body in a response file, which is compared byte for byte with the upload.
        assertArrayEquals(note, Files.readAllBytes(req.responseFile().toPath()));

        req.delete();
        assertEquals(204, req.responseStatusCode());
        // After delete answers 204, head on the same URL answers 404.
        req.head();
        assertEquals(404, req.responseStatusCode());

        // another user's password is refused
        FMWebDAVRequest stranger = new FMWebDAVRequest(new HashMap<String, String>());
        stranger.setUsername(user.userId);
        stranger.setPassword("guess");
        stranger.setUrlString(home + "noteanytime/documents/");
        stranger.fetchDirectoryListing();
        assertEquals(401, stranger.responseStatusCode());
        assertTrue(stranger.directoryListing().isEmpty());
    }
}
