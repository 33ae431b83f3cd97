package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenvitec.dm.fw.sync.DmIntentServiceEventParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cabinet follows a sync from SyncEventService's events, which arrive with no activity when
 * none is in front: every handler takes a null activity, the sync and tag-lock flags follow the
 * start and end events, the notes being synced are marked with their direction until their end
 * event, and the end of the sync clears everything.
 */
@RunWith(RobolectricTestRunner.class)
public class CabinetSyncEventsTest {

	private static DmIntentServiceEventParams event(String name, Object... keyValues) {
		ConcurrentHashMap<String, Serializable> params = new ConcurrentHashMap<String, Serializable>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put((String) keyValues[i], (Serializable) keyValues[i + 1]);
		}
		return DmIntentServiceEventParams.newDmBackgroundContext("sync", "list", null, name, "", params);
	}

	@Test
	public void everyHandlerTakesANullActivity() throws Exception {
		int handlers = 0;
		for (Method m : MainActivity.class.getMethods()) {
			if (m.getName().startsWith("syncEventHandler_")) {
				m.invoke(null, null, event(m.getName()));
				handlers++;
			}
		}
		assertEquals(33, handlers);
	}

	@Test
	public void flagsAndNoteMarksFollowTheSync() {
		Activity none = null;
		MainActivity.syncEventHandler_ProcessStart(none, event("backgroundProcessesStart"));
		assertTrue(MainActivity.getStartSyncFlg());
		assertTrue(MainActivity.getSyncInfoString() != null);

		MainActivity.syncEventHandler_TaggedDriveStart(none, event("taggedDriveSyncStart"));
		assertTrue(MainActivity.getTagDBLockedFlg());
		MainActivity.syncEventHandler_TaggedDriveError(none, event("taggedDriveSyncError"));
		assertFalse(MainActivity.getTagDBLockedFlg());

		MainActivity.syncEventHandler_ANoteStart(none, event("onenoteSyncStart", "entityId", "up", "action", "upload"));
		MainActivity.syncEventHandler_Sd_OneNoteStart(none, event("sharedOnenoteSyncStart", "entityId", "down", "action", "download"));
		assertEquals(Boolean.TRUE, MainActivity._docIdToSyncWay.get("up"));
		assertEquals(Boolean.FALSE, MainActivity._docIdToSyncWay.get("down"));
		MainActivity.syncEventHandler_ANoteEnd(none, event("onenoteSyncEnd", "entityId", "up"));
		assertFalse(MainActivity._docIdToSyncWay.containsKey("up"));

		MainActivity.syncEventHandler_NotesStart(none, event("notesSyncStart",
				"entityIds", new ArrayList<String>(Arrays.asList("a", "b")), "action", "upload"));
		assertEquals(Boolean.TRUE, MainActivity._docIdToSyncWay.get("b"));

		MainActivity.syncEventHandler_ProcessEnd(none, event("backgroundProcessesEnd"));
		assertFalse(MainActivity.getStartSyncFlg());
		assertTrue(MainActivity._docIdToSyncWay.isEmpty());
		assertNull(MainActivity.getSyncInfoString());
	}
}
