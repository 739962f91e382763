/*
 * Stand-in: the Robolectric host setup that the tests and the start command share. Robolectric is
 * the Android host here; this runner does what a device and a merged manifest would do before the
 * app's own code runs (README, "Stand-ins"), and nothing more.
 */
package stubs.host;

import java.util.Arrays;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubs.host.objectbox.ObjectBoxStandIn;

public class HostRunner extends RobolectricTestRunner {

    static {
        // the device's key store provider, which SecurePreferences uses
        AndroidKeyStoreProvider.install();
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** Where ObjectBox's native library can't be had, its native methods go to the stand-in. */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration config = super.createClassLoaderConfig(method);
        if (!ObjectBoxStandIn.ACTIVE) return config;
        return new InstrumentationConfiguration.Builder(config).addInstrumentedPackage("io.objectbox").build();
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        Class<?>[] shadows = super.getExtraShadows(method);
        if (!ObjectBoxStandIn.ACTIVE) return shadows;
        Class<?>[] all = Arrays.copyOf(shadows, shadows.length + ObjectBoxStandIn.SHADOWS.length);
        System.arraycopy(ObjectBoxStandIn.SHADOWS, 0, all, shadows.length, ObjectBoxStandIn.SHADOWS.length);
        return all;
    }
}
