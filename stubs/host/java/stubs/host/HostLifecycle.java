/*
 * Stand-in: the part of a device's start-up that a merged manifest and the Firebase Gradle setup do
 * before the app's code runs (README, "Stand-ins"). Robolectric reads only the app's own manifest,
 * so HostRunner runs this in each sandbox once the application exists:
 * - the <application>, <service> and <provider> meta-data of the libraries' manifests (unpacked by the build into
 *   target/aar), as the manifest merger would add them: Firebase's ComponentDiscoveryService lists
 *   the component registrars (messaging, installations, crashlytics, ...) that FirebaseApp looks
 *   up, and androidx.startup's InitializationProvider the initializers (WorkManager, lifecycle,
 *   ...). The libraries' providers are then created once per sandbox, as the system does at process
 *   start before Application.onCreate (here just after it), all but FirebaseInitProvider, whose
 *   part is the next step;
 * - the install-time permissions the manifest asks for, which the system grants at install; the
 *   platform's runtime ("dangerous") ones stay for the app to request and the user to answer;
 * - FirebaseApp.initializeApp with this machine's project settings, firebase.properties (a local
 *   project that no Firebase server knows), where a device would read them from google-services
 *   resources. The messaging host (Play services) isn't here, so a token fetch fails at once, as
 *   on a device without it.
 * After each test the user leaves the app and its process ends, as on a device: the screens still
 * open are paused, stopped and destroyed through their own lifecycle (which ends their timers),
 * and the requests still in the queue go with the process, so that no timer, reply or re-login
 * of one test reaches the next one's queue.
 */
package stubs.host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.android.volley.RequestQueue;
import com.garratro.billet.clientv2.uzdash.DashboardStore;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HostLifecycle extends DefaultTestLifecycle {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** The platform's runtime permissions: the user grants these when the app asks. */
    private static final List<String> RUNTIME_PERMISSIONS = List.of("ACCESS_FINE_LOCATION",
            "ACCESS_COARSE_LOCATION", "ACCESS_BACKGROUND_LOCATION", "CAMERA", "RECORD_AUDIO", "READ_CONTACTS",
            "WRITE_CONTACTS", "GET_ACCOUNTS", "READ_CALENDAR", "WRITE_CALENDAR", "READ_PHONE_STATE",
            "READ_PHONE_NUMBERS", "CALL_PHONE", "READ_CALL_LOG", "WRITE_CALL_LOG", "SEND_SMS", "RECEIVE_SMS",
            "READ_SMS", "BODY_SENSORS", "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE", "ACTIVITY_RECOGNITION",
            "POST_NOTIFICATIONS", "BLUETOOTH_SCAN", "BLUETOOTH_CONNECT", "READ_MEDIA_IMAGES");

    /** The providers' singletons outlive a test in the sandbox, as in one process: made once. */
    private static boolean started;

    @Override
    public void beforeTest(Method method) {
        super.beforeTest(method);
        Application app = RuntimeEnvironment.getApplication();
        try {
            mergeLibraryComponents(app);
            grantInstallPermissions(app);
            if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app, firebaseOptions());
        } catch (Exception e) {
            throw new IllegalStateException("host setup failed", e);
        }
    }

    @Override
    public void afterTest(Method method) {
        close(Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.RESTARTED, Stage.STOPPED, Stage.CREATED);
        RequestQueue queue = App.getRequestQueue();
        if (queue != null) {
            queue.cancelAll(request -> true);
            queue.stop();
        }
        try {
            endProcess();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method);
    }

    /**
     * What a new process starts without: Robolectric gives each test a new application, but the
     * classes keep the singletons the test before left (settings, preferences, API client, login,
     * the dashboard's data, the currency's display names).
     */
    public static void endProcess() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{SecurePreferences.class, ClientSettings.class, ApiClient.class, DashboardStore.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        App.setPassword(null);
        App.setToken(null);
        // ActivitySplash names the lev's display symbol for the process
        Field names = CurrencyUnit.class.getDeclaredField("displayNames");
        names.setAccessible(true);
        ((Map<?, ?>) names.get(null)).clear();
    }

    /** Takes each screen in the given stages down to destroyed, one lifecycle step after another. */
    private static void close(Stage... stages) {
        for (Stage stage : stages) {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                Instrumentation screens = InstrumentationRegistry.getInstrumentation();
                try {
                    if (stage == Stage.RESUMED) screens.callActivityOnPause(activity);
                    if (stage != Stage.STOPPED && stage != Stage.CREATED) screens.callActivityOnStop(activity);
                    screens.callActivityOnDestroy(activity);
                } catch (RuntimeException e) {
                    System.err.println("closing " + activity + ": " + e);
                }
            }
        }
    }

    private static FirebaseOptions firebaseOptions() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = HostLifecycle.class.getResourceAsStream("/firebase.properties")) {
            settings.load(in);
        }
        return new FirebaseOptions.Builder()
                .setApplicationId(settings.getProperty("applicationId"))
                .setApiKey(settings.getProperty("apiKey"))
                .setProjectId(settings.getProperty("projectId"))
                .setGcmSenderId(settings.getProperty("gcmSenderId"))
                .build();
    }

    /**
     * Registers each library <service> and <provider> that carries meta-data, its entries merged by
     * component name, then creates the providers.
     */
    private static void mergeLibraryComponents(Application app) throws Exception {
        File aars = new File("aar").isDirectory() ? new File("aar") : new File("target/aar");
        File[] libraries = aars.listFiles();
        if (libraries == null) return;
        Map<String, Bundle> services = new LinkedHashMap<>();
        Map<String, Bundle> providers = new LinkedHashMap<>();
        Bundle application = new Bundle();
        for (File library : libraries) {
            File manifest = new File(library, "AndroidManifest.xml");
            if (!manifest.isFile()) continue;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            org.w3c.dom.Document document = factory.newDocumentBuilder().parse(manifest);
            merge(document.getElementsByTagName("service"), services);
            merge(document.getElementsByTagName("provider"), providers);
            NodeList entries = document.getElementsByTagName("meta-data");
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                if (!entry.getParentNode().getNodeName().equals("application")) continue;
                putValue(app, application, entry.getAttributeNS(ANDROID, "name"), entry.getAttributeNS(ANDROID, "value"));
            }
        }
        for (android.content.pm.ApplicationInfo info : new android.content.pm.ApplicationInfo[]{app.getApplicationInfo(),
                Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo}) {
            if (info.metaData == null) info.metaData = new Bundle();
            info.metaData.putAll(application);
        }
        for (Map.Entry<String, Bundle> service : services.entrySet()) {
            ServiceInfo info = new ServiceInfo();
            info.name = service.getKey();
            info.packageName = app.getPackageName();
            info.applicationInfo = app.getApplicationInfo();
            info.metaData = service.getValue();
            Shadows.shadowOf(app.getPackageManager()).addOrUpdateService(info);
        }
        for (Map.Entry<String, Bundle> provider : providers.entrySet()) {
            if (provider.getKey().equals("com.google.firebase.provider.FirebaseInitProvider")) continue;
            ProviderInfo info = new ProviderInfo();
            info.name = provider.getKey();
            info.packageName = app.getPackageName();
            info.applicationInfo = app.getApplicationInfo();
            info.authority = app.getPackageName() + "." + provider.getKey();
            info.metaData = provider.getValue();
            Shadows.shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
            if (started) continue;
            Class<? extends ContentProvider> type = Class.forName(info.name).asSubclass(ContentProvider.class);
            Robolectric.buildContentProvider(type).create(info);
        }
        started = true;
    }

    /** A meta-data value; a resource reference such as @integer/name is read from the resources. */
    private static void putValue(Application app, Bundle data, String name, String value) {
        if (!value.startsWith("@")) {
            data.putString(name, value);
            return;
        }
        String[] ref = value.substring(1).split("/");
        int id = app.getResources().getIdentifier(ref[1], ref[0], app.getPackageName());
        if (ref[0].equals("integer")) data.putInt(name, app.getResources().getInteger(id));
        else if (ref[0].equals("bool")) data.putBoolean(name, app.getResources().getBoolean(id));
        else data.putString(name, app.getResources().getString(id));
    }

    private static void merge(NodeList declared, Map<String, Bundle> components) {
        for (int i = 0; i < declared.getLength(); i++) {
            Element component = (Element) declared.item(i);
            Bundle data = components.computeIfAbsent(component.getAttributeNS(ANDROID, "name"), name -> new Bundle());
            NodeList entries = component.getElementsByTagName("meta-data");
            for (int j = 0; j < entries.getLength(); j++) {
                Element entry = (Element) entries.item(j);
                data.putString(entry.getAttributeNS(ANDROID, "name"), entry.getAttributeNS(ANDROID, "value"));
            }
        }
    }

    private static void grantInstallPermissions(Application app) throws Exception {
        String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        for (String permission : requested == null ? new String[0] : requested) {
            if (!RUNTIME_PERMISSIONS.contains(permission.replace("android.permission.", ""))) {
                Shadows.shadowOf(app).grantPermissions(permission);
            }
        }
    }
}
