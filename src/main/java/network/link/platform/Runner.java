/*
 * Hands a Runnable over to be run on another thread; Platform creates one only on Android.
 */
package network.link.platform;

interface Runner {
    void runOnThread(Runnable runnable);
}
