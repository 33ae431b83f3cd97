package com.zenvitec.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.ct.object.CtObjectReference;
import com.zenvitec.ct.object.CtObjectReferenceFactory;
import com.zenvitec.ct.object.CtObjectType;
import com.zenvitec.ct.property.CtProperty;
import com.zenvitec.ct.property.CtPropertyType;
import com.zenvitec.ct.search.CtPropertyCondition;
import com.zenvitec.ct.search.CtSearchCondition;
import com.zenvitec.ct.search.CtSortCondition;
import com.zenvitec.ct.search.CtSortKey;
import com.zenvitec.ct.search.CtTagCondition;
import com.zenvitec.ct.tag.CtTagInstance;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerInitializer;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.NtUserDefaultsConstants;
import com.zenvitec.td.manager.bean.TdTagInfoBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Object tags in a note's tag database, through the document tag manager NtDocument makes for an
 * open note: set on an object, found by a property search, removed.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectTagSearchTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private CtDocTagManager tags;
    /**
     * Filled only by the handler registered in openNote; two attaches leave two events here and
     * the one removal adds a third.
     */
    private final List<CtEventTagChanged> changes = new ArrayList<CtEventTagChanged>();

    @Before
    public void openNote() throws Exception {
        DmDocumentManagerInitializer.doInitialize();   // as NtStartup does on every start
        NtFactoryMaps.registerModelCreators();
        // an object's tags are the cabinet's tags
        DmDocumentManager.getInstance().createTag(TdTagInfoBean.beanWithTagNameAndColor("todo", 2L), true);
        NtDocument.setAsAzami();                  // object tags are kept for notes of this format
        // Each test gets its own temporary state file, so no note state is carried from one test
        // to the next.
        IModelManager manager = ModelManagerFactory.newModelManager(tmp.newFile("doc.state"), "$freenote");
        // Uses the same document id, doc-1, that every reference built in tag() carries.
        tags = CtFactory.instance().createDocTagManager(manager.getRootModel(), "doc-1");
        tags.addTagChangedEventHandler(new ICmEventHandler<List<CtEventTagChanged>>() {
            public void invoke(List<CtEventTagChanged> events) { changes.addAll(events); }
        });
    }

    @After
    public void closeNote() {
        tags.close();
        // KEY_IS_AZAMI is a shared user default, so it is put back to its default value for the
        // tests that run after this one.
        NtUserDefaults.getInstance().setValue(NtUserDefaultsConstants.Keys.KEY_IS_AZAMI, NtUserDefaultsConstants.DefValues.DEFAULT_KEY_IS_AZAMI);
    }

    private CtObjectReference tag(String unitId, String owner, int priority) {
        CtObjectReference ref = CtObjectReferenceFactory.instance().create(CtObjectType.CT_OBJTYPE_UNIT, unitId, null, null, "doc-1");
        tags.attachTags(ref, null, Arrays.asList(new CtTagInstance("todo", Arrays.asList(
                new CtProperty("owner", owner), new CtProperty("priority", CtPropertyType.CT_PROPTYPE_INTEGER, priority)), ref)), null);
        return ref;
    }

    private static CtSearchCondition todo(CtPropertyCondition condition, CtSortKey sortKey) {
        return new CtSearchCondition(
                Collections.singletonMap("todo", new CtTagCondition("todo", Arrays.asList(condition))),
                sortKey == null ? null : Collections.singletonMap("todo", new CtSortCondition(Arrays.asList(sortKey))));
    }

    @Test
    public void tagSetOnObjectIsFoundByPropertySearchAndRemoved() {
        // Confirms the factory returned the concrete manager class.
        assertTrue(tags instanceof CtDocTagManagerImpl);
        CtObjectReference alice = tag("u1", "alice", 2);
        CtObjectReference bob = tag("u2", "bob_b", 5);
        // One change event for each attach.
        assertEquals(2, changes.size());

        CtPropertyCondition isAlice = new CtPropertyCondition("owner", CtPropertyType.CT_PROPTYPE_STRING, CtPropertyCondition.Operator.CT_OPERATOR_EQ, "alice");
        // Equality on owner matches only the first object.
        assertEquals(Arrays.asList(alice), tags.searchTaggedObjects(todo(isAlice, null)).getObjectReferences());
        // LIKE with its wildcard escaped: "_" matches only itself
        assertEquals(Arrays.asList(bob), tags.searchTaggedObjects(todo(new CtPropertyCondition("owner",
                CtPropertyType.CT_PROPTYPE_STRING, CtPropertyCondition.Operator.CT_OPERATOR_CONTAINS, "_"), null)).getObjectReferences());
        // a number comparison, sorted by the property, descending
        assertEquals(Arrays.asList(bob, alice), tags.searchTaggedObjects(todo(new CtPropertyCondition("priority",
                CtPropertyType.CT_PROPTYPE_INTEGER, CtPropertyCondition.Operator.CT_OPERATOR_GTE, 2), new CtSortKey("priority", false))).getObjectReferences());

        // Reading back gives exactly one instance: priority comes back as the Integer 2, not as
        // text, and owner as its string.
        List<CtTagInstance> onAlice = tags.getTagInstances(alice);
        assertEquals(1, onAlice.size());
        assertEquals(Integer.valueOf(2), onAlice.get(0).getProperty("priority").getValue());
        assertEquals("alice", onAlice.get(0).getProperty("owner").getStringValue());

        // The instance read back is the one removed; after that neither the property search nor
        // getTagInstances finds the first object.
        tags.removeTagInstance(onAlice.get(0), null);
        assertTrue(tags.searchTaggedObjects(todo(isAlice, null)).getObjectReferences().isEmpty());
        assertTrue(tags.getTagInstances(alice).isEmpty());
        assertEquals(Arrays.asList("todo"), tags.getAllUsedTagNames());
        // The removal raised exactly one more event.
        assertEquals(3, changes.size());
    }
}
