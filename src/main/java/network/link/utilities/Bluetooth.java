/*
 * Keeps at most one receiver for Bluetooth on/off broadcasts, which starts the given Node when the
 * adapter turns on and stops it when the adapter turns off. registerOnOffReceiver replaces any
 * earlier receiver, and unregisterOnOffReceiver drops it. choosePairedDevice separately lists
 * bonded devices in a dialog and reports either the chosen device's address or a trip to system
 * settings through a PairedDeviceDialogListener.
 */
package network.link.utilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import network.link.Node;
import network.link.platform.Platform;

public final class Bluetooth extends BroadcastReceiver {
	
	private final Context context;
	private final Node node;
	
	private Bluetooth (Context context, Node node) {
		
		this.context = context;
		this.node = node;
	}
	
	@Override
	public void onReceive (Context context, Intent intent) {
		
		// A missing EXTRA_STATE yields 0, which matches no case, and STATE_TURNING_ON is also
		// ignored.
		switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
		
		case BluetoothAdapter.STATE_ON:
			
			node.start();
			break;
			
		case BluetoothAdapter.STATE_TURNING_OFF:
		case BluetoothAdapter.STATE_OFF:
			
			node.stop();
			break;
		}
	}
	
	private void register () {
		
		context.registerReceiver(this, 
				new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}
	
	private void unregister () {
		
		try {
			
			// unregisterReceiver throws IllegalArgumentException when this receiver is not
			// registered; the exception is logged rather than propagated.
			context.unregisterReceiver(this);
		} catch (IllegalArgumentException ex) { Platform.log(ex); }
	}
	
	// single

	private static Bluetooth instance;

	public static synchronized void registerOnOffReceiver (Context context, Node node) {

		// Unregistering first means a second call does not leave the earlier receiver attached.
		unregisterOnOffReceiver();
		instance = new Bluetooth(context, node);
		instance.register();
	}

	public static synchronized void unregisterOnOffReceiver () {

		if (instance != null) {

			instance.unregister();
			instance = null;
		}
	}
	
	// choose paired device

	public static boolean choosePairedDevice (final Context context,
			int titleId, int neutralButtonId, final PairedDeviceDialogListener listener) {

		// Returns false without showing anything when the device has no adapter or
		// getBondedDevices gives null.
		if (BluetoothAdapter.getDefaultAdapter() == null)
			return false; // bluetooth not supported

		Set<BluetoothDevice> deviceSet = BluetoothAdapter
				.getDefaultAdapter().getBondedDevices();

		if (deviceSet == null)
			return false; // bluetooth is off

		// Execution continues after opening settings, so a dialog with no items is still built and
		// true is returned.
		if (deviceSet.isEmpty()) { // no paired devices: open settings

			context.startActivity(new Intent (android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
			listener.onOpenSettings();
		}

		final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		List<String> names = new ArrayList<String>();

		for (BluetoothDevice device : deviceSet) {

			// devices and names are filled in step and nameless devices are skipped, so the dialog
			// index which picks the matching device.
			if (device != null && device.getName() != null) {
				devices.add(device);
				names.add(device.getName());
			}
		}

		CharSequence[] items = new CharSequence [names.size()];
		names.toArray(items);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleId);

		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				listener.onServerChosen(devices.get(which).getAddress());
				dialog.dismiss();
			}
		});

		builder.setNeutralButton(neutralButtonId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick (DialogInterface dialog, int which) {

				context.startActivity(new Intent (android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
				listener.onOpenSettings();
				dialog.dismiss();
			}
		});

		builder.create().show();

		return true;
	}
}
