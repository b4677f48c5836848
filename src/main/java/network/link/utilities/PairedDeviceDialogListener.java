/*
 * Callbacks for choosePairedDevice: a chosen device's MAC address, or settings opened.
 */
package network.link.utilities;

public interface PairedDeviceDialogListener {

	public void onServerChosen(String macAddress);

	public void onOpenSettings();
}
