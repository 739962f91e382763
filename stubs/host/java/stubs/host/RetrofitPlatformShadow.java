/*
 * Stand-in: what the device's runtime tells Retrofit. On Android, Retrofit's platform hands every
 * call's callback to the main thread; on the JVM that hosts Robolectric it finds no Android and
 * runs the callbacks on OkHttp's threads, where the screens' result handlers can't touch their
 * views. This shadow gives Retrofit's platform the main-thread executor it has on a device.
 */
package stubs.host;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

@Implements(className = RetrofitPlatformShadow.PLATFORM, isInAndroidSdk = false)
public class RetrofitPlatformShadow {
    static final String PLATFORM = "retrofit2.Platform";

    @Implementation
    protected Executor defaultCallbackExecutor() {
        Handler mainThread = new Handler(Looper.getMainLooper());
        return mainThread::post;
    }
}
