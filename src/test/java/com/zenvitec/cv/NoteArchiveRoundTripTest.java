package com.zenvitec.cv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ICmApplication;
import com.zenvitec.cm.ICmUIProvider;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A note's model exported to a zipped-XML file (manifest, sheet, attachments, signature) and
 * imported back into another model manager.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteArchiveRoundTripTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Until NoteAnytimeApplication compiles: the application parts the model manager asks for. */
    private static final class App implements ICmApplication, ICmAppLowMemory {
        public ICmAppLowMemory getLowMemoryManager() { return this; }
        public ICmUIProvider getUIProvider() { return null; }
        public boolean isDebug() { return false; }
        public boolean isTabletSize(Context context) { return false; }
        public void onApplicationLowMemory() { }
        public void addLowMemoryEventListener(ILowMemoryListener listener) { }
        public void removeLowMemoryEventListener(ILowMemoryListener listener) { }
    }

    private static IModel page(IModelManager m, String id, double width, String note) {
        IModel page = m.newModel("$page");
        page.setProperty("pageId", id);
        page.setProperty("paperWidth", width);
        page.setProperty("paperHeight", 842.0);
        IModel additionals = m.newModel("additionals");
        additionals.setProperty("note", note);
        page.setProperty("additionals", additionals);
        IModel layer = m.newModel("$layer");
        layer.setProperty("layerId", id + "-edit");
        layer.setProperty("layerType", "system:edit");
        page.add(layer);
        return page;
    }

    @Before
    public void init() {
        CmUtils.initialize(new App(), RuntimeEnvironment.getApplication());
    }

    @Test
    public void noteModelExportsToZippedXmlAndImportsWithSamePagesAndProperties() throws Exception {
        IModelManager source = ModelManagerFactory.newModelManager(tmp.newFile("source.state"), "$freenote");
        IModel note = source.getRootModel();
        IModel meta = source.newModel("docmeta");
        meta.setProperty("title", "Meeting <notes> & plans");
        meta.setProperty("create", 1.7e9);
        note.setProperty("docMetaData", meta);
        note.setProperty("attachments", source.newModel("attachments"));
        note.setProperty("currentPage", 1);
        note.add(page(source, "p1", 595.0, "first"));
        note.add(page(source, "p2", 420.5, "second"));

        File archive = new File(tmp.getRoot(), "note.atdoc");
        assertEquals(CvResult.Export.Success, CvZippedXMLConvertUtils.exportModelManager(
                source, archive, CvZippedXMLKind.Hayabusadoc, new HashMap<String, Object>(), null, null));

        IModelManager target = ModelManagerFactory.newModelManager(tmp.newFile("target.state"), null);
        assertEquals(CvResult.Import.Success, CvZippedXMLConvertUtils.importArchivedDoc(
                archive, target, CvZippedXMLKind.Hayabusadoc, new HashMap<String, Object>(), null));
        IModel imported = target.getRootModel();

        assertEquals("Meeting <notes> & plans", imported.getPropertyAsModel("docMetaData").getPropertyAsString("title"));
        assertEquals("$freenote", imported.getModelType());
        assertEquals(1, imported.getPropertyAsInt("currentPage", -1));
        List<IModel> pages = imported.getChildModels();
        assertEquals(2, pages.size());
        String[] ids = { "p1", "p2" };
        double[] widths = { 595.0, 420.5 };
        String[] notes = { "first", "second" };
        for (int i = 0; i < 2; i++) {
            IModel p = pages.get(i);
            assertEquals("$page", p.getModelType());
            assertEquals(ids[i], p.getPropertyAsString("pageId"));
            assertEquals(widths[i], p.getPropertyAsDouble("paperWidth", 0), 0.0);
            assertEquals(842.0, p.getPropertyAsDouble("paperHeight", 0), 0.0);
            Map<String, String> additionals = CvConverterUtils.loadAdditionalsPropertyFromModel(p);
            assertNotNull(additionals);
            assertEquals(notes[i], additionals.get("note"));
            IModel layer = p.getFirstChild();
            assertEquals("system:edit", layer.getPropertyAsString("layerType"));
            assertEquals(ids[i] + "-edit", layer.getPropertyAsString("layerId"));
        }
    }
}
