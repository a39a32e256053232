/*
 * Host of the app on this machine (Robolectric stands in for the phone). On a phone an SDK's crash
 * handler (Umeng's, after Bugly's) ends the app's process with System.exit when a background
 * thread dies; here that process is the whole test JVM. Registered with surefire, this listener
 * refuses System.exit while the tests run and logs the refusal; the thread that crashed still ends.
 * (Java, not Kotlin: the checks must not load classes, or they would check themselves.)
 */
package stub.host;

import java.security.Permission;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class HostListener extends RunListener {
    private volatile boolean running;

    @Override
    @SuppressWarnings("removal")
    public void testRunStarted(Description description) {
        running = true;
        final SecurityException refusal = new SecurityException("System.exit refused by the host");
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
            @Override public void checkExit(int status) {
                if (running) {
                    System.err.println("host: System.exit(" + status + ") from the app refused");
                    throw refusal;
                }
            }
        });
    }

    @Override
    public void testRunFinished(Result result) {
        running = false;
    }
}
