/*
 * Stand-in: the Play Store's answer to Play Core's in-app update query (README, "Stand-ins"). The
 * store is a host program that isn't here, so the library's own manager finds no store service and
 * every check fails. HostRunner has Robolectric shadow AppUpdateManagerFactory.create, which hands
 * out the served library's own FakeAppUpdateManager, one per test's application, as the one store
 * of the device: it answers "no update" unless a test's own call (setUpdateAvailable) makes one
 * available.
 */
package stubs.host;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppUpdateManagerFactory.class)
public class PlayStoreStandIn {

    public static final String FACTORY = "com.google.android.play.core.appupdate.AppUpdateManagerFactory";

    private static Context device;
    private static FakeAppUpdateManager store;

    @Implementation
    protected static AppUpdateManager create(Context context) {
        if (device != context.getApplicationContext()) {
            device = context.getApplicationContext();
            store = new FakeAppUpdateManager(device);
        }
        return store;
    }
}
