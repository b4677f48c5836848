/*
 * Lists the transport media, each with a transfer rating and an address pattern: a dotted IPv4
 * quad for WIFI, six colon-separated hex pairs with an optional #number for BLUETOOTH, and
 * anything for WIFI_DIRECT. isValidCode checks the optional node code and isValidAddress checks
 * addresses, and their rules differ per medium.
 */
package network.link;

import network.link.platform.Platform;
import network.link.platform.Values;

public enum Medium {

    WIFI(5, "(([01]?[0-9][0-9]?|2[0-4][0-9]|25[0-5])\\.){3}([01]?[0-9][0-9]?|2[0-4][0-9]|25[0-5])"), BLUETOOTH(3, "([0-9A-F]{2}:){5}([0-9A-F]{2})(#[0-9][0-9]?)?"), WIFI_DIRECT(5, ".*");

    private int transferRating;
    private String addressPattern;

    Medium(int transferRate, String addressPattern) {
        this.transferRating = transferRate;
        this.addressPattern = addressPattern;
    }

    public int getTransferRating() {
        return transferRating;
    }

    public boolean isValidCode(String address) {
        // A blank code is accepted for every medium.
        if (address == null || address.trim().length() == 0)
            return true;
        // All-digit codes: WIFI accepts any value and BLUETOOTH accepts 1..BT_CHANNELS, so "0"
        // fails; WIFI_DIRECT falls through to false. Digits too large for an int throw, are logged
        // and give false.
        if (address.matches("[0-9]+")) {
            try {
                int val = Integer.parseInt(address);
                switch (this) {
                    case WIFI:
                        return true;
                    case BLUETOOTH:
                        return val > 0 && val <= Values.BT_CHANNELS;
                }
            } catch (NumberFormatException e) {
                Platform.log(e);
            }
        } else {
            // Non-numeric codes pass only for WIFI and only when they match the address pattern.
            switch (this) {
                case WIFI:
                    return address.matches(addressPattern);
            }
        }
        return false;
    }

    public boolean isValidAddress(String address) {
        // Non-WIFI media only match their pattern; WIFI accepts a blank address, any digit string
        // that fits in an int, and any non-numeric string.
        switch (this) {
            case WIFI:
                if (address == null || address.trim().length() == 0)
                    return true;
                break;
            default:
                return address.matches(addressPattern);
        }
        if (address.matches("[0-9]+")) {
            try {
                Integer.parseInt(address);
                return true;
            } catch (NumberFormatException e) {
                Platform.log(e);
            }
        } else {
            return true;
        }
        return false;
    }
}
