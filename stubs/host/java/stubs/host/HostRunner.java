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
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubs.host.maps.MapsStandIn;
import stubs.host.objectbox.ObjectBoxStandIn;

public class HostRunner extends RobolectricTestRunner {

    static {
        // the device's key store provider, which SecurePreferences uses
        AndroidKeyStoreProvider.install();
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Retrofit's platform answers as on a device (RetrofitPlatformShadow). Where ObjectBox's native
     * library can't be had, its native methods go to the stand-in.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder config = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedClass(RetrofitPlatformShadow.PLATFORM)
                // the map renderer's stand-in shadows the maps classes
                .addInstrumentedPackage(MapsStandIn.PACKAGE)
                // the Play Store's update answer (PlayStoreStandIn)
                .addInstrumentedClass(PlayStoreStandIn.FACTORY);
        if (ObjectBoxStandIn.ACTIVE) config.addInstrumentedPackage("io.objectbox");
        return config.build();
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        Class<?>[] shadows = withShadows(super.getExtraShadows(method), MapsStandIn.SHADOWS);
        shadows = withShadows(shadows, new Class<?>[]{RetrofitPlatformShadow.class, PlayStoreStandIn.class});
        return ObjectBoxStandIn.ACTIVE ? withShadows(shadows, ObjectBoxStandIn.SHADOWS) : shadows;
    }

    private static Class<?>[] withShadows(Class<?>[] shadows, Class<?>[] more) {
        Class<?>[] all = Arrays.copyOf(shadows, shadows.length + more.length);
        System.arraycopy(more, 0, all, shadows.length, more.length);
        return all;
    }

    /** Library manifest entries and Firebase, set up as on a device before the app's code runs. */
    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return HostLifecycle.class;
    }
}
