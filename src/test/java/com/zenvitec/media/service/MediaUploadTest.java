package com.zenvitec.media.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.stubs.server.CloudServer;
import com.zenvitec.stubs.server.GalleryServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** A recording uploaded to the media server, then found in the uploaded list, downloaded and removed. */
@RunWith(RobolectricTestRunner.class)
public class MediaUploadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer cloud;
    private GalleryServer gallery;

    @After
    public void stop() {
        gallery.stop();
        cloud.stop();
        CsDCUserInfoSettings.getInstanceFromSystemSettings().removeUserInfo();
    }

    /** Idles the main looper (wait views) until the task's complete action has answered. */
    private static <T> T await(AtomicReference<T> answer) throws Exception {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (answer.get() != null) return answer.get();
            Thread.sleep(25);
        }
        fail("the media task did not complete");
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list() throws Exception {
        final AtomicReference<Object> answer = new AtomicReference<Object>();
        new MediaBgTaskForGetList(MediaBgTask.IMediaAction.NOP, new MediaBgTaskForGetList.IMediaBgTaskForGetListCompleteAction() {
            public void action(List<Object> mediaList) { answer.set(mediaList == null ? "failed" : mediaList); }
        }).doInBackground();
        Object got = await(answer);
        return got instanceof List ? (List<Object>)got : null;
    }

    @Test
    public void anUploadedRecordingIsListedDownloadedAndRemoved() throws Exception {
        cloud = new CloudServer(null);
        cloud.start();
        gallery = new GalleryServer(tmp.newFolder("gallery"), cloud);
        NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.DEV_EDITIT_SERVER, gallery.start().baseUrl());
        CloudServer.User ann = cloud.register("ann@example.org", "secret1", "Ann");
        NtSystemSettings.initialize(RuntimeEnvironment.getApplication()); // as NtStartup does first
        CsDCUserInfoSettings users = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        CsDCUserInfo info = users.getUserInfo();
        info.userType = 4;
        info.userId = ann.userId;
        info.password = "wrong";
        users.updateUserInfoForSettings(info);

        File recording = tmp.newFile(MediaUtil.createCacheFileName(MediaUtil.makeTicket(), ".m4a"));
        byte[] sound = "ftypM4A recorded sound".getBytes("UTF-8");
        Files.write(recording.toPath(), sound);

        assertNull("a refused user gets no list", list());
        info.password = "secret1";
        users.updateUserInfoForSettings(info);

        // as VcRecordingsManager uploads a recording
        final AtomicReference<Object[]> uploaded = new AtomicReference<Object[]>();
        MediaBgTaskForUpload upload = new MediaBgTaskForUpload(MediaBgTask.IMediaAction.NOP, new MediaBgTaskForUpload.IMediaBgTaskForUploadCompleteAction() {
            public void action(int statusCode, String ticket, String recordId, String url) { uploaded.set(new Object[] { statusCode, recordId, url }); }
        });
        upload.setShareFile(recording.getPath());
        upload.setTitle("Minutes\tMeeting");
        upload.setNickname("Ann");
        upload.setDate(new Date());
        upload.doInBackground();
        Object[] result = await(uploaded);
        assertEquals(0, result[0]);

        List<Object> media = list();
        assertEquals(1, media.size());
        Map<String, String> item = (Map<String, String>)media.get(0);
        assertEquals(result[1], item.get("recordId"));
        assertEquals("Minutes\tMeeting", item.get("title"));
        assertEquals(String.valueOf(sound.length), item.get("fileSize"));
        assertEquals(result[2], item.get("url"));

        final AtomicReference<File> downloaded = new AtomicReference<File>();
        MediaBgTaskForDownload download = new MediaBgTaskForDownload(MediaBgTask.IMediaAction.NOP, false, new MediaBgTaskForDownload.IMediaBgTaskForDownloadCompleteAction() {
            public void action(File file) { downloaded.set(file == null ? new File("failed") : file); }
        });
        download.setUrl(item.get("url"));
        download.doInBackground();
        assertArrayEquals(sound, Files.readAllBytes(await(downloaded).toPath()));

        final AtomicReference<Boolean> removed = new AtomicReference<Boolean>();
        MediaUtil.removeMedia(item.get("recordId"), new MediaBgTaskForDelete.IMediaBgTaskForDeleteCompleteAction() {
            public void action(boolean ok) { removed.set(ok); }
        });
        assertTrue(await(removed));
        assertTrue(list().isEmpty());
    }
}
