/*
 * Checks rules that need no running link: which codes and addresses each Medium accepts, how a
 * builder cleans a node's name, the #-joined payload lists that Signal builds, and that building a
 * node fails until an Android context is set. Every case compares a fixed input with its expected
 * result.
 */
package network.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import network.link.linkage.Signal;
import network.link.platform.AndroidContext;
import network.link.platform.Platform;
import network.link.platform.Values;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void mediumCodesAndAddresses() {
        // WIFI codes accept the short host code, a full IPv4 address and even a blank, but refuse
        // octets above 255 and words. Bluetooth codes accept 30 but refuse 31 and 0. WIFI_DIRECT
        // refuses "1".
        assertTrue(Medium.WIFI.isValidCode("1"));
        assertTrue(Medium.WIFI.isValidCode("192.168.0.17"));
        assertTrue(Medium.WIFI.isValidCode(" "));
        assertFalse(Medium.WIFI.isValidCode("256.1.1.1"));
        assertFalse(Medium.WIFI.isValidCode("table"));
        assertTrue(Medium.BLUETOOTH.isValidCode("30"));
        assertFalse(Medium.BLUETOOTH.isValidCode("31"));
        assertFalse(Medium.BLUETOOTH.isValidCode("0"));
        assertFalse(Medium.WIFI_DIRECT.isValidCode("1"));

        // A WIFI address may be a name like "table" but not a long number. A Bluetooth address
        // needs an uppercase MAC followed by "#12", and a lowercase MAC without that suffix is
        // refused.
        assertTrue(Medium.WIFI.isValidAddress("table"));
        assertFalse(Medium.WIFI.isValidAddress("99999999999"));
        assertTrue(Medium.BLUETOOTH.isValidAddress("00:1A:2B:3C:4D:5E#12"));
        assertFalse(Medium.BLUETOOTH.isValidAddress("00:1a:2b:3c:4d:5e"));
    }

    @Test
    public void namesStayOnOneLine() {
        Support.loopbackWifi();
        // setName drops spaces, '#' and tabs, so " a#b\tc " becomes "abc". A blank or null name
        // then leaves "abc" in place.
        NodeBuilder builder = new ServerBuilder(new Support.Recorder(), Medium.WIFI).setName(" a#b\tc ");
        assertEquals("abc", builder.getName());
        assertEquals("abc", builder.setName("  ").setName(null).getName());
        try {
            // The constructor itself throws when the address is not valid for the medium.
            new ClientBuilder(new Support.Recorder(), Medium.BLUETOOTH, "nowhere");
            fail("a client needs a valid address");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void signalPayloadLists() {
        Map<Integer, String> nodes = new LinkedHashMap<>();
        // LinkedHashMap keeps the insertion order, so the # order is fixed: 1#ann#3#bob. An empty
        // map or set gives an empty string.
        assertEquals("", Signal.createKeyValueList(nodes));
        nodes.put(1, "ann");
        nodes.put(3, "bob");
        assertEquals("1#ann#3#bob", Signal.createKeyValueList(nodes));
        assertEquals("", Signal.createValueList(new LinkedHashSet<Integer>()));
        assertEquals("2#5", Signal.createValueList(new LinkedHashSet<>(Arrays.asList(2, 5))));
    }

    @Test
    public void buildingANodeNeedsAContextFirst() throws Exception {
        // Platform.prepared is reset by reflection so that the check runs again, and the context
        // is cleared. The builder then throws, and the test walks the cause chain to its innermost
        // message. Restoring loopback Wi-Fi lets the final build succeed.
        Field prepared = Platform.class.getDeclaredField("prepared");
        prepared.setAccessible(true);
        prepared.set(null, false);
        AndroidContext.setContext(null);
        try {
            new ServerBuilder(new Support.Recorder(), Medium.WIFI);
            fail("no context was set");
        } catch (IllegalStateException e) {
            Throwable cause = e;
            while (cause.getCause() != null)
                cause = cause.getCause();
            assertEquals(Values.ERROR_CONTEXT_NOT_SPECIFIED, cause.getMessage());
        }
        Support.loopbackWifi();
        new ServerBuilder(new Support.Recorder(), Medium.WIFI);
    }
}
