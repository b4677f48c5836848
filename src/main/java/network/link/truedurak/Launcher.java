/*
 * Start screen where the user picks the server or client role and TCP or Bluetooth transport,
 * enters a server code and a name, and launches either Host or Player. onCreate reads the earlier
 * choices back from shared preferences, and the start button writes them again, so the form
 * reopens with the last values. The role group's listener enables or disables the client-only
 * inputs. The protocol group's listener refills the code field with the stored IP for TCP or the
 * stored channel for Bluetooth. A Bluetooth client's server MAC comes from a paired-device dialog
 * and waits in serverMac until the start button reads it.
 */
package network.link.truedurak;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;

import network.link.Medium;
import network.link.utilities.Bluetooth;
import network.link.utilities.Misc;
import network.link.utilities.PairedDeviceDialogListener;

public class Launcher extends ToolbarActivity {

    private EditText etServerCode;
    private EditText etClientName;
    private RadioGroup rgConnection;
    private RadioGroup rgProtocol;

    /**
     * MAC of the chosen Bluetooth server: loaded from preferences, replaced when a paired device
     * is picked, and read by the start button.
     */
    private String serverMac;

    @Override
    protected int getLayoutId() {
        return R.layout.durak_launcher;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // If the stored value is neither radio id, for example 0 on first launch, client is used.
        int connection = getSharedPreferences().getInt(Values.Key.CONNECTION.name(), 0);
        if (connection != R.id.rbClient && connection != R.id.rbServer) {
            connection = R.id.rbClient;
        }

        // Likewise an unknown or missing protocol falls back to TCP.
        int protocol = getSharedPreferences().getInt(Values.Key.PROTOCOL.name(), 0);
        if (protocol != R.id.rbTcp && protocol != R.id.rbBt) {
            protocol = R.id.rbTcp;
        }

        final TextView bStart = (TextView) findViewById(R.id.bStart);

        rgConnection = (RadioGroup) findViewById(R.id.rgConnection);
        rgProtocol = (RadioGroup) findViewById(R.id.rgProtocol);

        etServerCode = (EditText) findViewById(R.id.etServerCode);
        etClientName = (EditText) findViewById(R.id.etClientName);

        // The protocol must be checked before inputDefaultServerCode, because that method chooses
        // what to load from the checked protocol.
        rgProtocol.check(protocol);
        inputDefaultServerCode();
        inputDefaultClientName();

        serverMac = getSharedPreferences().getString(Values.Key.SERVER_MAC.name(), "");

        // This listener is set before rgConnection.check below, so that check fires it and applies
        // the enabled state for the restored role.
        rgConnection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbServer:
                        // Server mode disables the protocol choices and both text fields, since
                        // the start button passes their values on only for clients.
                        for (int i = 0; i < rgProtocol.getChildCount(); i++) {
                            rgProtocol.getChildAt(i).setEnabled(false);
                        }
                        etServerCode.setEnabled(false);
                        etClientName.setEnabled(false);
                        bStart.setText(R.string.button_start);
                        break;
                    case R.id.rbClient:
                        inputDefaultServerCode();
                        inputDefaultClientName();
                        for (int i = 0; i < rgProtocol.getChildCount(); i++) {
                            rgProtocol.getChildAt(i).setEnabled(true);
                        }
                        etServerCode.setEnabled(true);
                        etClientName.setEnabled(true);
                        // Switching back to client with Bluetooth already checked asks for the
                        // server device again.
                        if (rgProtocol.getCheckedRadioButtonId() == R.id.rbBt) {
                            chooseServerMacAddress();
                        }
                        bStart.setText(R.string.button_connect);
                        break;
                }
            }
        });
        rgConnection.check(connection);

        // A click listener as well as the group listener: clicking an already checked Bluetooth
        // button does not change the checked id, so only this listener reopens the device chooser
        // then.
        findViewById(R.id.rbBt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rgConnection.getCheckedRadioButtonId() == R.id.rbClient) {
                    chooseServerMacAddress();
                }
            }
        });

        rgProtocol.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbTcp:
                        if (rgConnection.getCheckedRadioButtonId() == R.id.rbClient) {
                            inputDefaultServerCode();
                        }
                        break;
                    case R.id.rbBt:
                        if (rgConnection.getCheckedRadioButtonId() == R.id.rbClient
                                && BluetoothAdapter.getDefaultAdapter() != null) {
                            inputDefaultServerCode();
                        }
                        break;
                }
            }
        });

        bStart.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public void onClick(View v) {

                int connectionId = rgConnection.getCheckedRadioButtonId();
                boolean client = connectionId == R.id.rbClient;

                int protocolId = rgProtocol.getCheckedRadioButtonId();
                String serverCode = getTextFrom(etServerCode);
                Medium medium = protocolId == R.id.rbTcp ? Medium.WIFI : Medium.BLUETOOTH;
                // Only clients must supply a valid code; each medium checks the format itself.
                if (client && !medium.isValidCode(serverCode)) {
                    Misc.showToast(Launcher.this, protocolId == R.id.rbTcp ? R.string.toast_invalid_wifi_code
                            : R.string.toast_invalid_bt_code);
                    return;
                }

                // For TCP a blank code leaves serverId null. For Bluetooth the id is the MAC
                // chosen earlier, not the typed code.
                String serverId = null;
                switch (protocolId) {
                    case R.id.rbTcp:
                        if (serverCode.trim().length() > 0) {
                            serverId = serverCode;
                        }
                        break;
                    case R.id.rbBt:
                        // A client on Bluetooth needs a valid server MAC; a server skips this
                        // check.
                        if (client && !Medium.BLUETOOTH.isValidAddress(serverMac)) {
                            Misc.showToast(Launcher.this, R.string.dialog_bt_server);
                            return;
                        }
                        serverId = serverMac;
                        break;
                }

                // Client starts Player and server starts Host; only the client intent gets the
                // extras below.
                Intent intent = new Intent(Launcher.this, client ? Player.class : Host.class);
                Values.Key serverKey = null;

                if (client) {
                    intent.putExtra(Values.Key.PROTOCOL.name(), protocolId);
                    String clientName = getTextFrom(etClientName);
                    intent.putExtra(Values.Key.SERVER_ID.name(), serverId);
                    intent.putExtra(Values.Key.CLIENT_NAME.name(), clientName);
                    switch (protocolId) {
                        case R.id.rbTcp:
                            serverKey = Values.Key.SERVER_IP;
                            break;
                        case R.id.rbBt:
                            serverKey = Values.Key.SERVER_MAC;
                            // For Bluetooth the code field holds an optional channel number.
                            // parseInt throws on non-numeric text, so this relies on the
                            // isValidCode check above.
                            if (serverCode.trim().length() > 0) {
                                int channel = Integer.parseInt(serverCode);
                                intent.putExtra(Values.Key.SERVER_BT_CHANNEL.name(), channel);
                                getSharedPreferences().edit()
                                        .putInt(Values.Key.SERVER_BT_CHANNEL.name(), channel).commit();
                            }
                            break;
                    }
                    // serverKey is SERVER_IP or SERVER_MAC, so serverId is stored under the key
                    // that inputDefaultServerCode and onCreate read back.
                    getSharedPreferences().edit()
                            .putInt(Values.Key.PROTOCOL.name(), protocolId)
                            .putString(serverKey.name(), serverId)
                            .putString(Values.Key.CLIENT_NAME.name(), clientName).commit();
                }

                // The role is saved for both client and server, so the next launch restores it.
                getSharedPreferences().edit()
                        .putInt(Values.Key.CONNECTION.name(), connectionId).commit();

                startActivity(intent);
            }
        });

        findViewById(R.id.bHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Whenever the screen becomes visible again with server selected, the text fields are
        // disabled again.
        if (rgConnection.getCheckedRadioButtonId() == R.id.rbServer) {
            etServerCode.setEnabled(false);
            etClientName.setEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.launcher, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            showHelp();
        }
        // After showing help, the item still goes to the superclass, which handles the other menu
        // items.
        return super.onOptionsItemSelected(item);
    }

    private void chooseServerMacAddress() {
        // choosePairedDevice returns false when Bluetooth can't be used, and the protocol then
        // reverts to TCP. Picking a device stores its MAC, while opening settings also switches to
        // TCP.
        boolean available = Bluetooth.choosePairedDevice(this, R.string.dialog_bt_server,
                R.string.dialog_bt_settings, new PairedDeviceDialogListener() {
                    @Override
                    public void onServerChosen(String mac) {
                        serverMac = mac;
                    }

                    @Override
                    public void onOpenSettings() {
                        rgProtocol.check(R.id.rbTcp);
                    }
                });
        if (!available) {
            rgProtocol.check(R.id.rbTcp);
            showToast(R.string.toast_bt_not_supported);
        }
    }

    private void showHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_help);
        builder.setMessage(R.string.help);
        builder.show();
    }

    /**
     * Fills the code from the checked protocol: the stored IP for TCP, or for Bluetooth the stored
     * channel, left blank when it is 0 or missing; channel 3 shows "3". With nothing checked the
     * field is blank.
     */
    private void inputDefaultServerCode() {
        String serverCode = "";
        switch (rgProtocol.getCheckedRadioButtonId()) {
            case R.id.rbTcp:
                serverCode = getSharedPreferences().getString(Values.Key.SERVER_IP.name(), "");
                break;
            case R.id.rbBt:
                int channel = getSharedPreferences().getInt(
                        Values.Key.SERVER_BT_CHANNEL.name(), 0);
                if (channel > 0) {
                    serverCode = String.valueOf(channel);
                }
                break;
        }
        this.etServerCode.setText(serverCode);
    }

    private void inputDefaultClientName() {
        this.etClientName.setText(getSharedPreferences().getString(Values.Key.CLIENT_NAME.name(), ""));
    }

}
