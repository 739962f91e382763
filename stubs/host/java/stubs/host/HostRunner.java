/*
 * Stand-in: the Robolectric host setup that the tests and the start command share. Robolectric is
 * the Android host here; this runner does what a device and a merged manifest would do before the
 * app's own code runs (README, "Stand-ins"), and nothing more.
 */
package stubs.host;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

public class HostRunner extends RobolectricTestRunner {

    static {
        // the device's key store provider, which SecurePreferences uses
        AndroidKeyStoreProvider.install();
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
