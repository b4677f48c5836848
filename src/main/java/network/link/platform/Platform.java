/*
 * Detects at class load whether the code runs on Android, and sets up a matching logger and
 * main-thread runner. The Android classes are loaded by name through reflection, so they are
 * loaded only on Android. log stays silent until setDebug(true) is called. runOnThread hands work
 * to the runner when one exists and returns false otherwise, which leaves the caller to run it.
 */
package network.link.platform;

public enum Platform {
    DEFAULT, ANDROID;

    private static final String PACKAGE = "network.link.platform.";
    private static boolean debug, prepared;
    private static Logger logger;
    private static Runner runner;
    public static final Platform PLATFORM = init();

    private static Platform init() {
        String vmName = System.getProperty("java.vm.name");
        String runtimeName = System.getProperty("java.runtime.name");
        Platform platform;
        Class loggerClass, runnerClass;
        if(vmName.contains("Dalvik") || runtimeName.contains("Android")) {
            platform = ANDROID;
            try {
                loggerClass = Class.forName(PACKAGE + "AndroidLogger");
                runnerClass = Class.forName(PACKAGE + "AndroidMainThreadRunner");
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        } else {
            platform = DEFAULT;
            loggerClass = DefaultLogger.class;
            // With no runner, runOnThread returns false on the default platform.
            runnerClass = null;
        }
        try {
            logger = (Logger) loggerClass.getDeclaredConstructor().newInstance();
            if(runnerClass != null) runner = (Runner) runnerClass.getDeclaredConstructor().newInstance();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
        return platform;
    }

    public static void setDebug(boolean debug) {
        Platform.debug = debug;
    }

    public static void log(Exception e) {
        if(debug) logger.log(e);
    }

    public static void log(String s) {
        if(debug) logger.log(s);
    }

    public static boolean runOnThread(Runnable runnable) {
        if(runner != null) {
            runner.runOnThread(runnable);
            return true;
        } else {
            return false;
        }
    }

    public static void assertPrepared() {
        // Once a check has succeeded, prepared makes later calls return at once; on the default
        // platform the switch has no case to run.
        if(prepared) return;
        switch(PLATFORM) {
            case ANDROID:
                try {
                    Class.forName(PACKAGE + "AndroidContext").getDeclaredMethod("assertPrepared").invoke(null);
                } catch(Exception e) {
                    // Any failure, including one thrown by the invoked check, is raised as an
                    // IllegalStateException and leaves prepared false, so the next call checks
                    // again.
                    throw new IllegalStateException(e);
                }
                break;
        }
        prepared = true;
    }
}
