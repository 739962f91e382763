/*
 * Stand-in: the part of a device's start-up that a merged manifest and the Firebase Gradle setup do
 * before the app's code runs (README, "Stand-ins"). Robolectric reads only the app's own manifest,
 * so HostRunner runs this in each sandbox once the application exists:
 * - the <service> and <provider> meta-data of the libraries' manifests (unpacked by the build into
 *   target/aar), as the manifest merger would add them: Firebase's ComponentDiscoveryService lists
 *   the component registrars (messaging, installations, crashlytics, ...) that FirebaseApp looks
 *   up, and androidx.startup's InitializationProvider the initializers (WorkManager, lifecycle,
 *   ...). The libraries' providers are then created once per sandbox, as the system does at process
 *   start before Application.onCreate (here just after it), all but FirebaseInitProvider, whose
 *   part is the next step;
 * - FirebaseApp.initializeApp with this machine's project settings, firebase.properties (a local
 *   project that no Firebase server knows), where a device would read them from google-services
 *   resources. The messaging host (Play services) isn't here, so a token fetch fails at once, as
 *   on a device without it.
 */
package stubs.host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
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

    /** The providers' singletons outlive a test in the sandbox, as in one process: made once. */
    private static boolean started;

    @Override
    public void beforeTest(Method method) {
        super.beforeTest(method);
        Application app = RuntimeEnvironment.getApplication();
        try {
            mergeLibraryComponents(app);
            if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app, firebaseOptions());
        } catch (Exception e) {
            throw new IllegalStateException("host setup failed", e);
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
        for (File library : libraries) {
            File manifest = new File(library, "AndroidManifest.xml");
            if (!manifest.isFile()) continue;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            org.w3c.dom.Document document = factory.newDocumentBuilder().parse(manifest);
            merge(document.getElementsByTagName("service"), services);
            merge(document.getElementsByTagName("provider"), providers);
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
}
