/*
 * Sorts the running system into a Platform. A Dalvik VM counts as Android before os.name is looked
 * at; otherwise os.name picks Windows or Mac, and anything else, including a missing os.name, is
 * Linux.
 */
package app.sync;

public class SystemUtils {

    public Platform getPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (System.getProperty("java.vm.name", "").equalsIgnoreCase("Dalvik"))
            return Platform.ANDROID;
        if (os.startsWith("windows"))
            return Platform.WINDOWS;
        if (os.startsWith("mac"))
            return Platform.MAC;
        return Platform.LINUX;
    }
}
