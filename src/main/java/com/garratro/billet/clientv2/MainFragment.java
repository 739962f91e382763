/*
 * Hosts the app's main screen: a drawer with a navigation panel and one child container that shows
 * one content screen at a time. The navigation panel and the child screens call back into it
 * through the host interfaces it implements, and most navigation callbacks funnel through
 * replaceCurrentFragment, which posts showFragment to the UI thread. Shared state is the current
 * child screen, the BalanceView host set in onAttach and cleared in onDetach, and the drawer and
 * panel views, which exist only after onCreateView. It also runs side tasks: a city and country
 * field sync with the server after a fresh view, an upload of unsent push tokens on each resume,
 * and a support email with a zipped audit log attached.
 */
package com.garratro.billet.clientv2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import androidx.core.util.Pair;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.navigation.NavigationPanel;
import com.garratro.billet.clientv2.di.ActionCallback;
import com.garratro.billet.clientv2.di.BalanceView;
import com.garratro.billet.clientv2.di.ConfirmView;
import com.garratro.billet.clientv2.di.NfcTagChecker;
import com.garratro.billet.clientv2.di.NfcTagStateHandler;
import com.garratro.billet.clientv2.di.Readiness;
import com.garratro.billet.clientv2.di.RefreshListener;
import com.garratro.billet.clientv2.di.ResetView;
import com.garratro.billet.clientv2.di.RunningCheckable;
import com.garratro.billet.clientv2.di.TimedView;
import com.garratro.billet.clientv2.uzdash.UzcardDashFragment;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.data.FieldDto;
import com.garratro.billet.commonlib.data.FieldDtoList;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.FcmToken;
import com.garratro.billet.commonlib.data.dto.FcmTokenEntityInfo;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.ApiException;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;

public class MainFragment extends BaseFragment
        implements RefreshListener,
        TimedView,
        BaseFragmentListener,
        NfcTagChecker,
        SettingsFragment.SettingsHost,
        ConfirmView,
        TagsFragment.TagsHost,
        ResetView,
        MapFragment.MapFragmentListener,
        ActionCallback,
        NavigationPanel.NavigationListener,
        TrainSearchFragment.NavigationListener,
        ActiveTicketsFragment.BackListener,
        FavoritesFragment.FavoritesListener,
        ProfilesFragment.ProfilesListener,
        HistoryFragment.HistoryListener,
        DashboardFragment.DashboardHost,
        UzcardDashFragment.DashboardHost,
        DirectoryFragment.DirectoryHost,
        TilesFragment.BackListener,
        com.garratro.billet.clientv2.store.TrainSearchFragment.SearchHost {

    /**
     * The child screen last chosen for the container, or the first BaseFragment child found after
     * a state restore; the navigation handlers compare against its type, and tag and back handling
     * are routed to it.
     */
    protected BaseFragment currentFragment;
    /**
     * The panel held in the navigation drawer's header; set in onCreateView, so the methods that
     * use it need the view to exist.
     */
    private NavigationPanel navigationPanel;
    /**
     * Logs creation only; arguments are attached by newInstance.
     */
    public MainFragment() {
        super();
        ViewUtils.log("INIT");
    }

    /**
     * Runs a chain of four server callbacks, declared in reverse order: getFields, then
     * getUserFields, then either deleteUserFields followed by addUserFields, or addUserFields
     * directly. Each step starts only from inside the previous step's callback, and the shared
     * fieldsToAdd list is filled before getUserFields is called, so the later steps see the chosen
     * fields.
     */
    private void syncCityAndCountryFields() {
        // get city and country id
        final List<FieldDto> fieldsToAdd = new ArrayList<>();

        // Last step; it only logs whether adding the fields succeeded.
        ApiClient.ResultListener<Void> resultListener = (o, e) -> {
            ViewUtils.log(e == null ? "----- FIELDS SAVED" : "----- FIELDS SAVE ERROR!");
        };
        // Runs after the user's old city and country fields are deleted; a failed delete, or an
        // empty fieldsToAdd, ends the chain without adding anything.
        ApiClient.ResultListener<Void> saveFieldsListener = (do_, error) -> {
            for (FieldDto f : fieldsToAdd) {
                f.fieldsForTemplateId = null;
                f.entityObjectFields = null;
            }
            if (error == null && fieldsToAdd.size() > 0) {
                ApiClient.getInstance().addUserFields(fieldsToAdd, resultListener);
            }
        };
        // A failed or empty listing of the user's fields ends the chain silently, so nothing is
        // deleted or added.
        ApiClient.ResultListener<FieldDtoList> getUserFieldsListener = (fields, error) -> {
            if (fields != null && fields.items != null && error == null) {
                for (FieldDto f : fields.items) {
                    f.entityObjectFields = null;
                    f.fieldsForTemplateId = null;
                }
                // Both lookups go into one map, so when both return the same key, the country
                // entry replaces the city entry and only one field is deleted for it.
                Map<String, FieldDto> userFields = FieldDto.getFieldsByKey("city", fields.items);
                userFields.putAll(FieldDto.getFieldsByKey("country", fields.items));
                List<FieldDto> fieldsToDelete = new ArrayList<>();
                for (Map.Entry<String, FieldDto> entry : userFields.entrySet()) {
                    entry.getValue().entityObjectFields = null;
                    entry.getValue().fieldsForTemplateId = null;
                    fieldsToDelete.add(entry.getValue());
                }
                // With old fields present they are deleted first and the new ones added in the
                // delete callback; with none, the new ones are added at once.
                if (fieldsToDelete.size() > 0) {
                    ApiClient.getInstance().deleteUserFields(fieldsToDelete, saveFieldsListener);
                } else {
                    for (FieldDto f : fieldsToAdd) {
                        f.fieldsForTemplateId = null;
                        f.entityObjectFields = null;
                    }
                    if (fieldsToAdd.size() > 0) {
                        ApiClient.getInstance().addUserFields(fieldsToAdd, resultListener);
                    }
                }
            }
        };
        // A missing or empty field catalogue stops the chain before getUserFields, so no user
        // fields change.
        ApiClient.ResultListener<Paged<FieldDto>> getFieldsListener = (paged, error) -> {
            if (paged != null && paged.content != null && paged.content.size() != 0) {
                FieldDto cityField = null;
                FieldDto countryField = null;
                // The city is matched by the English name of the selected location's second
                // element, and the country, below, by its first element.
                String city = ClientSettings.getInstance().getCityEnglishName(ClientSettings.getInstance().getSelectedLocation().second);
                if (!TextUtils.isEmpty(city)) {
                    cityField = FieldDto.getCity(city, paged.content);
                }
                // The matched city's server id is stored in App right away, even if the later
                // server steps fail.
                if (cityField != null) {
                    App.put("cityServerId", cityField.id);
                }
                String country = ClientSettings.getInstance().getSelectedLocation().first;
                if (!TextUtils.isEmpty(country)) {
                    countryField = FieldDto.getCountry(country, paged.content);
                }
                if (cityField != null) {
                    fieldsToAdd.add(cityField);
                }
                if (countryField != null) {
                    fieldsToAdd.add(countryField);
                }
                // fetch added fields for existing entity
                ApiClient.getInstance().getUserFields(getUserFieldsListener);
            }
        };
        // Entry point of the chain; this call returns at once, and all work happens in the
        // callbacks.
        ApiClient.getInstance().getFields(getFieldsListener);

    }

    /**
     * Host that receives session, login, appeal and beacon requests; resolved in onAttach and set
     * to null in onDetach, so each forwarding method checks it first.
     */
    private BalanceView listener;

    /**
     * Shows a warning dialog whose confirm button calls confirmLogoff.
     */
    private void showLogoffWarning() {
        ViewUtils.showDialog(requireActivity(),
                getString(R.string.dlg_title_warning),
                getString(R.string.warning_logoff),
                getString(android.R.string.yes),
                R.drawable.ic_warning_red_48dp,
                () -> confirmLogoff(),
                null);
    }

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static MainFragment newInstance() {
        Bundle args = new Bundle();
        MainFragment fragment = new MainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tokens with server id 0 are those not yet stored on the server, and only the last one found
     * is uploaded. Example: with three unsent tokens, the third is uploaded; on success all three
     * stored rows are removed and only the uploaded one is stored again, now holding its server
     * id.
     */
    private void uploadFcmTokens() {
        List<FcmToken> list = App.getBoxStore().boxFor(FcmToken.class).query()
                .equal(FcmTokenEntityInfo.serverIdProperty, 0L).build().find();
        ViewUtils.log("fcm tokens to upload: " + list.size());
        if (list.size() > 0) {
            FcmToken unsavedToken = list.get(list.size() - 1);
            ViewUtils.log("uploading token");
            ViewUtils.log("uploading token for device: " + unsavedToken.getDeviceId());
            BilletApi.saveFcmToken(unsavedToken, (o, apiException) -> {
                // Only a non-empty response with no error changes the store; otherwise the tokens
                // stay unsent and the next onResume tries again.
                if (apiException == null && !TextUtils.isEmpty(o)) {
                    try {
                        unsavedToken.parseServerId(o);
                        App.getBoxStore()
                                .boxFor(FcmToken.class).query()
                                .equal(FcmTokenEntityInfo.serverIdProperty, 0L)
                                .build().remove();
                        App.getBoxStore().boxFor(FcmToken.class).put(unsavedToken);
                        ViewUtils.log("uploaded token");
                        ViewUtils.log("uploaded token for device: " + unsavedToken.getDeviceId());
                    } catch (JSONException e) {
                        AuditEvent.logException(e);
                        ViewUtils.logError(e);
                    }

                }
            });
        }
    }

    /**
     * Builds a support email with the audit log zipped and attached, device and location details
     * in the body, and the user's card list when any cards exist. It does nothing when no support
     * email is configured or the fragment has no context.
     */
    private void sendAppealEmail() {
        if (TextUtils.isEmpty(ClientSettings.getInstance().getSupportEmail()) || getContext() == null) {
            return;
        }
        try {
            // The zip is written under the app's internal files directory; a directory that cannot
            // be created raises an ApiException, caught by the outer handler.
            File fnew = new File(getContext().getFilesDir(), "audit_logs");
            if (!fnew.exists()) {
                if (!fnew.mkdirs()) {
                    throw ApiException.create(ApiException.ErrorCode.sendAppeal_115, "Cannot create log file: cannot create log file dir.");
                }
            }
            File zipFile = new File(fnew, "audit_log.zip");
            ByteArrayOutputStream baos = null;
            ZipOutputStream zos = null;
            FileOutputStream fos = null;
            // The zip is built in memory first and then written to the file in one go.
            try {
                baos = new ByteArrayOutputStream();
                zos = new ZipOutputStream(baos);
                byte[] zipData = AuditEvent.exportJson().getBytes(StandardCharsets.UTF_8);
                ZipEntry zipEntry = new ZipEntry("audit_log.json");
                zipEntry.setSize(zipData.length);
                zos.putNextEntry(zipEntry);
                zos.write(zipData);
                zos.closeEntry();
                // Closing the zip stream writes the archive's closing data into the memory buffer,
                // so it must come before writeTo; each stream is set to null after closing so the
                // finally block does not close it again.
                zos.close();
                zos = null;
                fos = new FileOutputStream(zipFile);
                baos.writeTo(fos);
                baos.close();
                baos = null;
                fos.close();
                fos = null;

                // The private file is exposed through a FileProvider URI so the receiving mail app
                // can read it; the authority must match a provider declared for the app.
                Uri emailUri = FileProvider.getUriForFile(getContext(), "bg.dskmobile.citybydsk.provider", zipFile);
                Pair<String, String> location = ClientSettings.getInstance().getSelectedLocation();
                StringBuilder builder = new StringBuilder(getString(R.string.appeal_email_body, "v5.6484.release", Integer.valueOf(Build.VERSION.SDK_INT), Build.MODEL, location.first + " / " + (TextUtils.isEmpty(location.second) ? "<none>" : location.second)));

                // The card section is added only when virtual or transport cards are counted; each
                // matching tag is listed by alias, or by UID when the alias is empty.
                if (TagsFragment.countVirtualCards() + TagsFragment.countTransportCards() > 0L) {
                    // tags greater than 0
                    List<NfcTag> allTagsList = App.getBoxStore().boxFor(NfcTag.class).query()
                            .equal(NfcTagEntityInfo.typeProperty, "virtual_card", QueryBuilder.StringOrder.CASE_INSENSITIVE)
                            .or()
                            .equal(NfcTagEntityInfo.typeProperty, "transport_card", QueryBuilder.StringOrder.CASE_INSENSITIVE).build().find();

                    builder.append("\n\n");
                    builder.append(getString(R.string.appeal_tags_list_title));
                    builder.append("\n");
                    for (NfcTag t : allTagsList) {
                        builder.append(TextUtils.isEmpty(t.getAlias()) ? t.getUid() : t.getAlias());
                        builder.append("\n");
                    }
                    builder.append("\n");

                }

                // The send intent targets the support address, and its flags let the chosen app
                // read the attached URI and start outside this task.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("vnd.android.cursor.dir/email");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ClientSettings.getInstance().getSupportEmail()});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.appeal_email_subject, SecurePreferences.getString2("loginClean"), Build.MODEL, "v5.6484.release"));
                emailIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
                emailIntent.putExtra(Intent.EXTRA_STREAM, emailUri);
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(Intent.createChooser(emailIntent, getString(R.string.appeal_email_chooser_title)));
            } catch (IOException e) {
                showScreen(ApiException.create(ApiException.ErrorCode.audit_event_create_file, e.getMessage()));
            } finally {
                if (zos != null) {
                    try {
                        zos.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        } catch (ActivityNotFoundException e) {
            AuditEvent.logException(e);
            showScreen(ApiException.create(ApiException.ErrorCode.audit_event_no_activity, e.getMessage()));
        } catch (ApiException e) {
            showScreen(e);
        }
    }

    private void confirmLogoff() {
        // Confirming the logoff warning ends the session on the host; nothing else happens here.
        BalanceView listener = this.listener;
        if (listener != null) {
            listener.endSession();
        }
    }

    @Override
    public void onLogout() {
        showLogoffWarning();
    }

    /**
     * Records the new screen before committing it and dismisses any overlay screen first. A forced
     * selection replaces the container's content, while a normal one pushes the screen with
     * animation.
     */
    private void showFragment(BaseFragment fragment, boolean isForceSelected) {
        currentFragment = fragment;
        if (getScreen() != null) {
            getScreen().dismiss();
        }
        if (isForceSelected) {
            CustomFragmentContainerRelative.replaceFragment(R.id.fragment_container, getChildFragmentManager(),
                    currentFragment);
        } else {
            CustomFragmentContainerRelative.pushFragmentAnimated(R.id.fragment_container,
                    getChildFragmentManager(), currentFragment,
                    true);
        }
    }

    /**
     * Logs the switch to the audit log, then defers the switch to the UI thread, so callbacks from
     * background threads can call it.
     */
    protected void replaceCurrentFragment(BaseFragment fragment, boolean isForceSelected) {

        AuditEvent.logEvent("log", "FragmentMain.replaceCurrentFragment: " + fragment.getClass().getName());
        ViewUtils.log("REPLACE TO FRAGMENT: " + fragment.getClass().getSimpleName());
        ViewUtils.runOnUiThread(() -> {
            showFragment(fragment, isForceSelected);
        });

    }

    /**
     * Drawer that holds the navigation panel; set in onCreateView and opened or closed by the
     * back, selection and tag callbacks.
     */
    private DrawerLayout drawerLayout;

    /**
     * A tag is passed on only when the current screen can handle tags; otherwise it is dropped.
     */
    @Override
    public void checkTag(NfcTag tag) {
        if (currentFragment instanceof NfcTagStateHandler) {
            ((NfcTagStateHandler) currentFragment).handleTag(tag);
        }
    }

    /**
     * Deleting an event is handled as an appeal for the same id.
     */
    @Override
    public void deleteEvent(long id) {
        onAppealRequested(id);
    }

    /**
     * Like the other navigation handlers below, it does nothing when the current screen already
     * has the target type, so repeated selection does not stack copies; isForceSelected picks
     * replace over animated push.
     */
    @Override
    public void onTicketsHistory(boolean isForceSelected) {
        if (!(currentFragment instanceof HistoryFragment)) {
            replaceCurrentFragment(HistoryFragment.newInstance(), isForceSelected);
        }
    }

    @Override
    public void onEvents(boolean isForceSelected) {
        if (!(currentFragment instanceof TripsFragment)) {
            replaceCurrentFragment(TripsFragment.newInstance(), isForceSelected);
        }
    }

    @Override
    public void onTiles(boolean isForceSelected) {
        if (!(currentFragment instanceof TilesFragment)) {
            replaceCurrentFragment(TilesFragment.newInstance(), isForceSelected);
        }
    }

    @Override
    public void onTicketSearch(boolean isForceSelected) {
        if (!(currentFragment instanceof TrainSearchFragment)) {
            replaceCurrentFragment(TrainSearchFragment.newInstance(), isForceSelected);
        }
    }

    /**
     * Checks against the search screen from the store package, a different class from the one used
     * by onTicketSearch.
     */
    @Override
    public void onTicketSearchBus(boolean isForceSelected) {
        if (!(currentFragment instanceof com.garratro.billet.clientv2.store.TrainSearchFragment)) {
            replaceCurrentFragment(com.garratro.billet.clientv2.store.TrainSearchFragment.newInstance(), isForceSelected);
        }
    }

    @Override
    public void onAccounts(boolean isForceSelected) {
        if (!(currentFragment instanceof AccountsFragment)) {
            replaceCurrentFragment(AccountsFragment.newInstance(), isForceSelected);
        }
    }

    @Override
    public void onSettings(boolean isForceSelected) {
        if (!(currentFragment instanceof SettingsFragment)) {
            replaceCurrentFragment(SettingsFragment.newInstance(), isForceSelected);
        }
    }

    @Override
    public void onCardsAll(boolean isForceSelected) {
        if (!(currentFragment instanceof TagsFragment)) {
            replaceCurrentFragment(TagsFragment.newInstance(), isForceSelected);
        }
    }

    /**
     * Always opens the market screen with an animated push, never a forced replace.
     */
    @Override
    public void onReset() {
        if (!(currentFragment instanceof MarketFragment)) {
            replaceCurrentFragment(MarketFragment.newInstance(), false);
        }
    }

    /**
     * Favorite changes need no action from this host.
     */
    @Override
    public void onFavoriteChanged(long id) {
        // do nothing
    }

    @Override
    public void onDashboard(boolean isForceSelected) {
        if (!(currentFragment instanceof UzcardDashFragment)) {
            replaceCurrentFragment(UzcardDashFragment.newInstance(), isForceSelected);
        }
    }

    @Override
    public void onDirectories(boolean isForceSelected) {
        if (!(currentFragment instanceof DirectoryFragment)) {
            replaceCurrentFragment(DirectoryFragment.newInstance(), isForceSelected);
        }
    }

    @Override
    public void onRoutesMap(boolean isForceSelected) {
        if (!(currentFragment instanceof MapFragment)) {
            replaceCurrentFragment(MapFragment.newInstance(), isForceSelected);
        }
    }

    @Override
    public void onReports(boolean isForceSelected) {
        if (!(currentFragment instanceof DashboardFragment)) {
            replaceCurrentFragment(DashboardFragment.newInstance(), isForceSelected);
        }
    }

    /**
     * Sends the same appeal email built for feedback.
     */
    @Override
    public void onFeedback() {
        sendAppealEmail();
    }

    /**
     * The host-forwarding methods below drop the call when no host is attached.
     */
    @Override
    public void onAppealRequested(long id) {
        if (listener != null) {
            listener.onAppealRequested(id);
        }
    }

    @Override
    public void onLoginRequired() {
        if (listener != null) {
            listener.onLoginRequired();
        }
    }

    @Override
    public void onBeaconsToggled(boolean newState) {
        if (listener != null) {
            listener.onBeaconsToggled(newState);
        }
    }

    /**
     * Back from a child screen opens the drawer rather than leaving the screen.
     */
    @Override
    public void onBackRequested() {
        drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Selects the panel's first menu item, which in turn triggers that item's navigation callback.
     */
    @Override
    public void onActionTriggered() {
        navigationPanel.selectFirstItem();
    }

    /**
     * Reports whether the current menu includes the routes map entry.
     */
    @Override
    public boolean isMapEnabled() {
        return navigationPanel.hasRoutesMap();
    }

    @Override
    public void onStoreFare(boolean isForceSelected) {
        if (!(currentFragment instanceof TicketsFragment)) {
            replaceCurrentFragment(TicketsFragment.newInstance(), isForceSelected);
        }
    }

    /**
     * Closes the drawer once a menu item is picked.
     */
    @Override
    public void onSelectionChanged() {
        drawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    public void onSavedSearches(boolean isForceSelected) {
        if (!(currentFragment instanceof FavoritesFragment)) {
            replaceCurrentFragment(FavoritesFragment.newInstance(), isForceSelected);
        }
    }

    @Override
    public void onPassengerProfiles(boolean isForceSelected) {
        if (!(currentFragment instanceof ProfilesFragment)) {
            replaceCurrentFragment(ProfilesFragment.newInstance(), isForceSelected);
        }
    }

    @Override
    public void onActiveTickets(boolean isForceSelected) {
        if (!(currentFragment instanceof ActiveTicketsFragment)) {
            replaceCurrentFragment(ActiveTicketsFragment.newInstance(), isForceSelected);
        }
    }

    /**
     * Resolves the host as the context if it implements BalanceView, otherwise as the parent
     * fragment; if neither does, it throws, so the fragment cannot be attached without such a
     * host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ViewUtils.log("ON ATTACH " + getClass().getSimpleName());

        Object actualListener = context;
        if (!(context instanceof BalanceView)) {
            if (getParentFragment() instanceof BalanceView) {
                actualListener = getParentFragment();
            } else {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + BalanceView.class.getSimpleName() + " implementation.");
            }
        }

        // The cast cannot fail: the checks above guarantee that actualListener implements
        // BalanceView.
        listener = (BalanceView) actualListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.log("FragmentMain onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        final NavigationView navigationView = view.findViewById(R.id.nav_view);
        drawerLayout = view.findViewById(R.id.ac_main_drawer_layout);
        navigationPanel = (NavigationPanel) navigationView.getHeaderView(0).findViewById(R.id.nav_header_panel);
        navigationPanel.setListener(this);
        navigationPanel.setMenuItems(ClientSettings.getInstance().getMenuContent());
        navigationPanel.setUserProfile(UserProfileDialog.loadProfile());

        // set server address to app info
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.drawer_text_version))
                .setText("v5.6484.release\n" +
                        ClientSettings.getInstance().getHostUrl().replace("https://", "").replace("http://", ""));

        // On recreation the child manager already holds the screens, so the first BaseFragment
        // among them becomes current instead of adding a new one.
        if (savedInstanceState != null) {
            List<Fragment> found = getChildFragmentManager().getFragments();
            for (Fragment f : found) {
                if (f instanceof BaseFragment) {
                    currentFragment = (BaseFragment) f;
                    break;
                }
            }
        } else {
            // First creation starts on the home screen with an animated push.
            replaceCurrentFragment(HomeFragment.newInstance(), false);
        }
        return view;
    }

    /**
     * Clearing the host makes later forwarding calls no-ops until the next attach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each resume retries uploading any unsent push token.
     */
    @Override
    public void onResume() {
        super.onResume();
        uploadFcmTokens();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Repeats the restore lookup of the current screen. Only when there is no saved state does it
     * start the city and country sync, so a recreated fragment does not sync again.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            List<Fragment> found = getChildFragmentManager().getFragments();
            for (Fragment f : found) {
                if (f instanceof BaseFragment) {
                    currentFragment = (BaseFragment) f;
                    break;
                }
            }
        } else {
            syncCityAndCountryFields();
        }
    }

    /**
     * Decides whether a tag event is consumed, checking in order and stopping at the first match.
     * An open drawer is closed. A ready or locked screen, or one with an active run, keeps the
     * event. The market screen is swapped for the tickets screen. Otherwise the panel's second
     * item is selected and its result is returned.
     */
    @Override
    public boolean isTagValid() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        } else if (currentFragment instanceof Readiness && ((Readiness) currentFragment).isReady()) {
            return true;
        } else if (currentFragment instanceof MarketFragment) {
            replaceCurrentFragment(TicketsFragment.newInstance(), true);
            return true;
        } else if (currentFragment instanceof NfcTagStateHandler && ((NfcTagStateHandler) currentFragment).isLocked()) {
            return true;
        } else if (currentFragment instanceof RunningCheckable && ((RunningCheckable) currentFragment).isActive()) {
            return true;
        } else {
            // The result depends on selectSecondItem, which may return false and leave the event
            // unconsumed.
            return navigationPanel.selectSecondItem();
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Reloads the saved profile into the panel header after the profile changes.
     */
    @Override
    public void onProfileUpdated() {
        navigationPanel.setUserProfile(UserProfileDialog.loadProfile());
    }

    /**
     * Opening the drawer and back clicks share onBackRequested.
     */
    @Override
    public void openDrawer() {
        onBackRequested();
    }

    /**
     * Reloading data and an unauthorized response both ask the host to log in again.
     */
    @Override
    public void reloadData() {
        onLoginRequired();
    }

    @Override
    public void onBackClick() {
        onBackRequested();
    }

    @Override
    public void onUnauthorized() {
        onLoginRequired();
    }
}
