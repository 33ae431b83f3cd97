package com.zenvitec.cv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ICmApplication;
import com.zenvitec.cm.ICmUIProvider;
import com.zenvitec.cv.xml.CvHayabusadocConvertContext;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.cv.xml.CvZippedXmlConverterTable;
import com.zenvitec.cv.xml.XmlUtils;
import com.zenvitec.cv.xml.docmanifest.CvDocManifestDef;
import com.zenvitec.cv.xml.docmanifest.CvDocManifestIncomingSubconverter;
import com.zenvitec.cv.xml.docmanifest.CvDocManifestOutgoingSubconverter;
import com.zenvitec.cv.xml.freenotesheet.CvFreeNoteIncomingSubconverter;
import com.zenvitec.cv.xml.freenotesheet.CvFreeNoteOutgoingSubconverter;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A note's model written as the interchange XML files (manifest, sheet) and read back, through the
 * converter rows NtFactoryMaps registers. (The zip, attachments and password step joins once
 * CvZippedXMLConvertUtils is in the build.)
 */
@RunWith(RobolectricTestRunner.class)
public class NoteXmlRoundTripTest {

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

    /** The rows of NtFactoryMaps' table for the manifest and the sheet. */
    private static CvModelConverter converter(CvConvertType type) {
        CvZippedXmlConverterTable[] rows = {
            new CvZippedXmlConverterTable(CvZippedXMLKind.Hayabusadoc, CvDocManifestOutgoingSubconverter.class, CvDocManifestIncomingSubconverter.class),
            new CvZippedXmlConverterTable(CvZippedXMLKind.Hayabusadoc, CvFreeNoteOutgoingSubconverter.class, CvFreeNoteIncomingSubconverter.class),
        };
        CvModelConverter mc = new CvModelConverter();
        for (CvZippedXmlConverterTable row : rows) row.register(mc, CvZippedXMLKind.Hayabusadoc, type);
        return mc;
    }

    @Test
    public void noteModelExportsAndImportsWithSamePagesAndProperties() throws Exception {
        IModelManager source = ModelManagerFactory.newModelManager(tmp.newFile("source.state"), null);
        IModel note = source.newModel("$freenote");
        IModel meta = source.newModel("docmeta");
        meta.setProperty("title", "Meeting <notes> & plans");
        meta.setProperty("create", 1.7e9);
        note.setProperty("docMetaData", meta);
        note.setProperty("currentPage", 1);
        note.add(page(source, "p1", 595.0, "first"));
        note.add(page(source, "p2", 420.5, "second"));

        File dir = tmp.newFolder("doc");
        CvHayabusadocConvertContext out = new CvHayabusadocConvertContext(source, dir);
        Object manifestRef = converter(CvConvertType.Outgoing).exportModels(note, out);
        assertEquals("manifest.1.xml", out.makeExternalFilePathRelative(manifestRef));

        // the manifest, in the namespace its reader takes, refers to the sheet
        Document manifest = XmlUtils.loadXMLFile(new File(dir, "manifest.1.xml"));
        Element manifestElem = XmlUtils.Incoming.getChildElementByName(manifest, CvDocManifestDef.ELEMENT_MANIFEST, CvDocManifestDef.NAMESPACE_URI_FREENOTE);
        assertNotNull(manifestElem);
        Element title = XmlUtils.Incoming.getChildElementByName(manifestElem, CvDocManifestDef.ELEMENT_TITLE, CvDocManifestDef.NAMESPACE_URI_FREENOTE);
        assertEquals("Meeting <notes> & plans", title.getTextContent());
        String sheetRef = XmlUtils.Incoming.getChildElementByName(manifestElem, "sheet", CvDocManifestDef.NAMESPACE_URI_FREENOTE).getAttribute("ref");

        // read back as the manifest reader does: the note model first, then its sheet
        // (the whole zipped file once CvZippedXMLConvertUtils is in the build)
        IModelManager target = ModelManagerFactory.newModelManager(tmp.newFile("target.state"), null);
        CvHayabusadocConvertContext in = new CvHayabusadocConvertContext(target, dir);
        in.freenoteModel = target.newModel("$freenote");
        IModel imported = converter(CvConvertType.Incoming).importModels(sheetRef, in);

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
