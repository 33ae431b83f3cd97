/*
 * Robolectric tests for PointArray. They cover a round trip of a map holding a PointArray through
 * PlainValueSerializer, parsing the toString text form back, the live backing list, and a deep
 * clone. stroke builds a fresh three-point array on every call, so each comparison uses an
 * unmodified copy. assertSamePoints compares sizes and then every coordinate exactly.
 */
package com.zenvitec.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.zenvitec.df.model.PlainValueSerializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A stroke's point array is stored in model properties and in the XML export. */
@RunWith(RobolectricTestRunner.class)
public class PointArraySerializationTest {

    private static PointArray stroke() {
        PointArray points = new PointArray();
        points.add(new PointF(1.5f, -2.25f));
        points.add(new PointF(1024.125f, 0.1f));
        points.add(new PointF(-3e-5f, 7f));
        return points;
    }

    private static void assertSamePoints(PointArray expected, PointArray actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            // A delta of 0 demands exact float equality, so values such as 1024.125 and -3e-5 must
            // come back unchanged.
            assertEquals(expected.get(i).x, actual.get(i).x, 0f);
            assertEquals(expected.get(i).y, actual.get(i).y, 0f);
        }
    }

    @Test
    public void pointArrayPropertySurvivesTheModelSerializer() {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("points", stroke());
        PlainValueSerializer serializer = new PlainValueSerializer(null);

        // The map is written to bytes and read back as a new map.
        Map<?, ?> read = (Map<?, ?>) serializer.readValue(serializer.writeValue(props).getByteArray());

        // written as a point array ('p'), not as a list of values
        assertTrue(read.get("points") instanceof PointArray);
        assertSamePoints(stroke(), (PointArray) read.get("points"));
    }

    @Test
    public void textFormParsesBackAndRejectsOtherText() {
        assertSamePoints(stroke(), PointArray.parse(stroke().toString()));
        // An empty array's text parses to an empty array, not to null.
        assertEquals(0, PointArray.parse(new PointArray().toString()).size());
        // Parsing returns null both for a pair missing its second value and for a non-numeric
        // value.
        assertNull(PointArray.parse("1,2 3"));
        assertNull(PointArray.parse("1,2 x,4"));
    }

    @Test
    public void backingStoreIsLiveAndCloneIsDeep() {
        PointArray points = stroke();
        List<PointF> store = points.getBackingStoreList();
        store.add(new PointF(9f, 9f));
        // The size rises to 4, showing that the store is the array's own list, not a copy.
        assertEquals(4, points.size());

        PointArray copy = points.clone();
        copy.get(0).x = 100f;
        // The original keeps 1.5, so the clone copies the PointF objects as well as the list.
        assertEquals(1.5f, points.get(0).x, 0f);
    }
}
