/*
 * Round-trips values through the message parsers and checks Json's helpers and
 * SparseArrayIterator. Each parser serializes a value to bytes and parses them back. Input that a
 * parser cannot read, or that yields the wrong type, comes back as null. Json's create and get
 * methods instead throw IllegalArgumentException for values they cannot represent or convert.
 */
package network.link.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import network.link.utilities.SparseArrayIterator;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /**
     * The enum serves both as a JSON key and as a stored value, which checks that Json.get maps a
     * string back to the constant.
     */
    enum Key {PLAY, CARD}

    @Test
    public void parsersRoundTripAValue() {
        // Arguments alternate key and value. 10000000000L is outside the int range, so reading it
        // back as a Long checks that the value is not narrowed.
        JSONObject object = Json.createJsonObject(Key.PLAY, Key.CARD, "n", 7, "big", 10000000000L);
        JSONObject parsed = JsonObjectParser.INSTANCE.parse(JsonObjectParser.INSTANCE.serialize(object));
        assertEquals(Key.CARD, Json.get(Key.class, parsed, Key.PLAY));
        assertEquals(Integer.valueOf(7), Json.get(Integer.class, parsed, "n"));
        assertEquals(Long.valueOf(10000000000L), Json.get(Long.class, parsed, "big"));
        // Text that is a JSON array, not an object, parses to null.
        assertNull(JsonObjectParser.INSTANCE.parse("[1]".getBytes()));

        // A null element keeps its index, so index 3 still holds the long, and 'b' reads back as a
        // Character.
        JSONArray array = Json.createJsonArray("a", 'b', null, -10000000000L);
        JSONArray back = JsonArrayParser.INSTANCE.parse(JsonArrayParser.INSTANCE.serialize(array));
        assertEquals(Character.valueOf('b'), Json.get(Character.class, back, 1));
        assertEquals(Long.valueOf(-10000000000L), Json.get(Long.class, back, 3));
        // "PASS" is not JSON and "[1," is cut short, so both parse to null.
        assertNull(JsonArrayParser.INSTANCE.parse("PASS".getBytes()));
        assertNull(JsonArrayParser.INSTANCE.parse("[1,".getBytes()));

        // The parser is given ArrayList as its class. A Date still deserializes but is not that
        // class, so parse returns null.
        SerializableParser<ArrayList<String>> serializable = new SerializableParser<>(ArrayList.class);
        ArrayList<String> list = new ArrayList<>(Arrays.asList("x", "y"));
        assertEquals(list, serializable.parse(serializable.serialize(list)));
        assertNull(serializable.parse(serializable.serialize(new Date(0)))); // a class it was not given

        ParcelableParser<Rect> parcelable = new ParcelableParser<>();
        assertEquals(new Rect(1, 2, 3, 4), parcelable.parse(parcelable.serialize(new Rect(1, 2, 3, 4))));
    }

    @Test
    public void jsonRefusesWhatItCannotRepresent() {
        // Each case throws: an odd number of arguments, a value of an unsupported type, and a key
        // that is neither a string nor an enum.
        for (Object[] vars : new Object[][] {{"odd"}, {"key", new Object()}, {new Object(), 1}}) {
            try {
                Json.createJsonObject(vars);
                fail(Arrays.toString(vars));
            } catch (IllegalArgumentException expected) {
            }
        }
        // Each get throws: "ab" is two chars, not a Character; 300 does not fit a Byte; Object is
        // no supported target; "NONE" is no Key constant; and a missing key throws rather than
        // returning null. The same 5 reads as a Long and 300 reads as a Short.
        JSONObject object = Json.createJsonObject("c", "ab", "b", 300, "l", 5, "e", "NONE");
        for (Object[] get : new Object[][] {{Character.class, "c"}, {Byte.class, "b"}, {Object.class, "l"},
                {Key.class, "e"}, {Integer.class, "missing"}}) {
            try {
                Json.get((Class<?>) get[0], object, (String) get[1]);
                fail(Arrays.toString(get));
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals(Long.valueOf(5), Json.get(Long.class, object, "l"));
        assertEquals(Short.valueOf((short) 300), Json.get(Short.class, object, "b"));
    }

    @Test
    public void sparseArraysTravelAsJsonArraysWithGaps() {
        // The keys become array indexes: keys 1 and 5 give a six-element array with nulls in the
        // gaps. On the way back the nulls are skipped, which leaves two entries.
        SparseArray<String> sizes = new SparseArray<>();
        sizes.put(5, "2");
        sizes.put(1, "6");
        JSONArray array = Json.toJsonArray(sizes);
        assertEquals("[null,\"6\",null,null,null,\"2\"]", array.toString());
        SparseArray<String> back = Json.toSparseArray(array);
        assertEquals(2, back.size());
        assertEquals("6", back.get(1));
        assertEquals("2", back.get(5));

        List<String> keysAndValues = new ArrayList<>();
        // The iterator yields values in key order, and nextIndex gives each value's key: 1=6, then
        // 5=2. At the end previousIndex is the last key, 5, and previous steps back to "2".
        ListIterator<String> it = SparseArrayIterator.iterate(back);
        assertFalse(it.hasPrevious());
        while (it.hasNext())
            keysAndValues.add(it.nextIndex() + "=" + it.next());
        assertEquals(Arrays.asList("1=6", "5=2"), keysAndValues);
        assertEquals(5, it.previousIndex());
        assertEquals("2", it.previous());
    }
}
