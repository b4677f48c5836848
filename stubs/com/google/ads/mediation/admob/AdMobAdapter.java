// Stand-in for the ad SDK's mediation adapter, used only as a key for network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
