/*
 * Drives the launcher screen under Robolectric by clicking its views, then checks which activity
 * it starts and which extras it sends. Each test gets a new launcher from open(). Three tests then
 * open a second launcher and expect it to show the code, name or connection choice used by the
 * first, so those settings must outlast one activity. The Bluetooth tests set up the shadow
 * default adapter before the launcher opens, because what the launcher does depends on the paired
 * devices it finds.
 */
package network.link.truedurak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.support.v7.app.AlertDialog;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper then
     * runs anything posted during start-up, so the views have settled before a test reads them.
     */
    private Launcher open() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    @Test
    public void joiningOverWifiOpensThePlayerAndIsRemembered() {
        Launcher launcher = open();
        ((EditText) launcher.findViewById(R.id.etServerCode)).setText("127.0.0.1");
        ((EditText) launcher.findViewById(R.id.etClientName)).setText(" Ann ");
        // The code is a dotted address and the name has spaces around it, so the click has to
        // accept the address and send the name trimmed.
        launcher.findViewById(R.id.bStart).performClick();

        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Player.class.getName(), intent.getComponent().getClassName());
        // The protocol travels as the id of the checked radio button. A missing extra reads as the
        // default 0, which fails this check.
        assertEquals(R.id.rbTcp, intent.getIntExtra(Values.Key.PROTOCOL.name(), 0));
        assertEquals("127.0.0.1", intent.getStringExtra(Values.Key.SERVER_ID.name()));
        assertEquals("Ann", intent.getStringExtra(Values.Key.CLIENT_NAME.name()));

        // The second launcher must show the saved address and the trimmed name "Ann", with the
        // client choice checked.
        Launcher again = open();
        assertEquals("127.0.0.1", ((EditText) again.findViewById(R.id.etServerCode)).getText().toString());
        assertEquals("Ann", ((EditText) again.findViewById(R.id.etClientName)).getText().toString());
        assertEquals(R.id.rbClient, ((RadioGroup) again.findViewById(R.id.rgConnection)).getCheckedRadioButtonId());
    }

    @Test
    public void aCodeThatIsNoNumberOrAddressOnlyShowsAToast() {
        Launcher launcher = open();
        ((EditText) launcher.findViewById(R.id.etServerCode)).setText("table 1");
        launcher.findViewById(R.id.bStart).performClick();
        // "table 1" is neither a number nor an address, so the click starts nothing and shows only
        // the toast.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals(launcher.getString(R.string.toast_invalid_wifi_code), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hostingOpensTheHostAndIsRemembered() {
        // The controller is kept so the first launcher can be paused, stopped and destroyed before
        // the second opens. The second launcher therefore sees only what the first left behind
        // after a full teardown.
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        Launcher launcher = controller.get();
        launcher.findViewById(R.id.rbServer).performClick();
        // Choosing to host gives the start button the button_start text.
        assertEquals(launcher.getString(R.string.button_start),
                ((TextView) launcher.findViewById(R.id.bStart)).getText().toString());
        launcher.findViewById(R.id.bStart).performClick();
        assertEquals(Host.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();

        Launcher again = open();
        assertEquals(R.id.rbServer, ((RadioGroup) again.findViewById(R.id.rgConnection)).getCheckedRadioButtonId());
        // When the host choice is restored, the server code field comes back disabled.
        assertTrue(!again.findViewById(R.id.etServerCode).isEnabled());
    }

    @Test
    public void joiningOverBluetoothTakesAPairedHostAndAChannel() {
        // The shadow adapter is enabled and given one bonded device with a name, so the launcher's
        // list of paired hosts has exactly one row.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:1A:2B:3C:4D:5E");
        shadowOf(device).setName("Host phone");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Launcher launcher = open();
        launcher.findViewById(R.id.rbBt).performClick();
        // Picking Bluetooth opens a list dialog that shows each paired device by its name.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Host phone", dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog.getListView()).performItemClick(0);
        ((EditText) launcher.findViewById(R.id.etServerCode)).setText("5");
        launcher.findViewById(R.id.bStart).performClick();

        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(R.id.rbBt, intent.getIntExtra(Values.Key.PROTOCOL.name(), 0));
        assertEquals("00:1A:2B:3C:4D:5E", intent.getStringExtra(Values.Key.SERVER_ID.name()));
        assertEquals(5, intent.getIntExtra(Values.Key.SERVER_BT_CHANNEL.name(), 0));
    }

    @Test
    public void withNoPairedHostTheLauncherOpensBluetoothSettings() {
        // This test sets no bonded devices, so picking Bluetooth has no host to offer.
        Launcher launcher = open();
        launcher.findViewById(R.id.rbBt).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
        // Because it opened the settings screen instead, the launcher must leave the protocol at
        // TCP.
        assertEquals(R.id.rbTcp, ((RadioGroup) launcher.findViewById(R.id.rgProtocol)).getCheckedRadioButtonId());
    }

    @Test
    public void helpShowsTheHelpDialog() {
        Launcher launcher = open();
        launcher.findViewById(R.id.bHelp).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The help dialog's message view must show the help string.
        assertEquals(launcher.getString(R.string.help),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
