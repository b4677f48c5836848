/*
 * Logger for non-Android runtimes: exceptions print their stack trace to standard error, and
 * strings print to standard output.
 */
package network.link.platform;

final class DefaultLogger implements Logger {
    @Override public final void log(Exception e) {
        e.printStackTrace();
    }

    @Override public final void log(String s) {
        System.out.println(s);
    }
}
