package com.zenvitec.tle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.graphics.PointF;

import com.zenvitec.tntc.LineResultList;
import com.zenvitec.tntc.LineResultRef;
import com.zenvitec.tntc.TextLineUtFigSeparation;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Strokes to text lines, as TextLineExtractorManager drives the two engines (getLineResult for the
 * engine kinds, getLineResultOfNoTextNoClassify for the All kinds). The manager itself is not in the
 * build yet (it needs the editor), so its steps are taken here on the engine classes.
 */
@RunWith(RobolectricTestRunner.class)
public class StrokesToTextLinesTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Two handwritten lines: "ab" over y 100..140, "cd" over y 200..250, added in writing order. */
    private static final String[] IDS = { "a", "b", "c", "d" };
    private static final float[][] BOXES = {
            { 10, 100, 40, 135 }, { 50, 105, 90, 140 }, { 12, 200, 45, 250 }, { 55, 210, 95, 245 } };

    private static List<PointF> stroke(float[] box) {
        // a zigzag through the box, as a pen would leave it
        return new ArrayList<PointF>(Arrays.asList(new PointF(box[0], box[3]), new PointF((box[0] + box[2]) / 2, box[1]),
                new PointF(box[2], box[3]), new PointF((box[0] + box[2]) / 2, (box[1] + box[3]) / 2)));
    }

    /** The three dictionary paths, copied out of the asset as initTextLineExtractorDic does. */
    private String[] dictionaryFromAsset() throws Exception {
        File dir = tmp.newFolder("TextLineExtractorDic");
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        try (ZipInputStream zip = new ZipInputStream(assets.open("TextLineExtractorDic.zip", AssetManager.ACCESS_STREAMING))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                try (OutputStream out = new FileOutputStream(new File(dir, entry.getName()))) {
                    byte[] buff = new byte[1024];
                    int len;
                    while ((len = zip.read(buff)) > 0) out.write(buff, 0, len);
                }
            }
        }
        // the names getDictionaryFilePaths asks for
        String base = dir + "/";
        return new String[] { base + "unarySvmModel.res", base + "binarySvmScoreTbl.res", base + "dictInfo.xml" };
    }

    @After
    public void closeExtractor() {
        TextLineExtractor.getInstance().close();
    }

    @Test
    public void dictionaryFromTheAssetAttaches() throws Exception {
        String[] paths = dictionaryFromAsset();
        for (String path : paths) assertTrue(path, new File(path).exists());
        assertEquals(ProcessingStatus.Success, TextLineExtractor.getInstance().attachDictionary(paths));
    }

    @Test
    public void twoLinesOfStrokesBecomeTwoTextLines() throws Exception {
        TextLineExtractor extractor = TextLineExtractor.getInstance();
        extractor.attachDictionary(dictionaryFromAsset());
        extractor.setLineCoef(4.0f);
        for (int i = 0; i < IDS.length; i++) {
            assertEquals(ProcessingStatus.Success, extractor.addStrokePoint(IDS[i], stroke(BOXES[i])));
        }
        assertEquals(ProcessingStatus.Success, extractor.extractTextLine());

        TextLineArrayList lines = extractor.getResult();
        try {
            assertEquals(2, lines.getCount());
            assertLine(lines.getRefAt(0), 10, 100, 90, 140, "a", "b");
            assertLine(lines.getRefAt(1), 12, 200, 95, 250, "c", "d");
        } finally {
            lines.dispose();
        }
    }

    private static void assertLine(TextLineRef line, float l, float t, float r, float b, String... ids) {
        InkStrokeArrayListRef strokes = line.getStrokesRef();
        List<String> got = new ArrayList<String>();
        for (int i = 0; i < strokes.getCount(); i++) {
            assertFalse(strokes.getRefAt(i).isFigure());
            got.add(strokes.getRefAt(i).getId());
        }
        assertEquals(Arrays.asList(ids), got);

        CPolygonRef bound = line.getBoundRef();
        List<PointF> boundPoints = new ArrayList<PointF>();
        float[] xy = new float[2];
        for (int i = 0; i < bound.getVertexNum(); i++) {
            bound.getVertex(i, xy);
            boundPoints.add(new PointF(xy[0], xy[1]));
        }
        assertEquals(Arrays.asList(new PointF(l, t), new PointF(r, t), new PointF(r, b), new PointF(l, b)), boundPoints);
        // the manager takes the baseline from the bound: its bottom edge
        List<PointF> baseline = new ArrayList<PointF>();
        TextLineExtractUtil.addBaseLine(boundPoints, baseline);
        assertEquals(Arrays.asList(new PointF(l, b), new PointF(r, b)), baseline);
    }

    @Test
    public void twoLinesOfStrokesBecomeTwoLineResultsWithoutTheEngine() {
        TextLineUtFigSeparation utfig = new TextLineUtFigSeparation();
        LineResultList lines;
        try {
            for (int i = IDS.length - 1; i >= 0; i--) utfig.addStrokePoint(IDS[i], stroke(BOXES[i]));
            utfig.classify();
            lines = utfig.getResult();
        } finally {
            // released before the results are read, as the manager does
            utfig.dispose();
        }
        try {
            assertEquals(2, lines.getLineResultCount());
            assertLineResult(lines.getLineResultRefAt(0), 10, 100, 90, 140, "b", "a");
            assertLineResult(lines.getLineResultRefAt(1), 12, 200, 95, 250, "d", "c");
        } finally {
            lines.dispose();
        }
    }

    private static void assertLineResult(LineResultRef line, float l, float t, float r, float b, String... ids) {
        float[] xy = new float[2];
        List<PointF> bound = new ArrayList<PointF>();
        for (int i = 0; i < line.getBoundPtCount(); i++) {
            line.getBoundPtAt(i, xy);
            bound.add(new PointF(xy[0], xy[1]));
        }
        assertEquals(Arrays.asList(new PointF(l, t), new PointF(r, t), new PointF(r, b), new PointF(l, b)), bound);
        List<PointF> baseline = new ArrayList<PointF>();
        for (int i = 0; i < line.getBaselinePtCount(); i++) {
            line.getBaselinePtAt(i, xy);
            baseline.add(new PointF(xy[0], xy[1]));
        }
        assertEquals(Arrays.asList(new PointF(l, b), new PointF(r, b)), baseline);
        List<String> got = new ArrayList<String>();
        for (int i = 0; i < line.getStrokeIdCount(); i++) got.add(line.getStrokeIdAt(i));
        assertEquals(Arrays.asList(ids), got);
    }
}
