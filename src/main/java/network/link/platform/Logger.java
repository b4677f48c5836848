/*
 * Sink that Platform forwards its log calls to; init picks one implementation for the runtime.
 */
package network.link.platform;

interface Logger {
    void log(Exception e);
    void log(String s);
}
