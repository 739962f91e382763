package com.garratro.billet.clientv2;

import static org.junit.Assert.fail;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.di.ConfirmView;
import com.garratro.billet.clientv2.di.ResetView;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.ApiException;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.tip.TipQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.host.AppStart;

/**
 * Test setup: an activity that hosts one screen in the place MainFragment gives it and answers the
 * screens' host contracts as MainFragment does (the reset opens the fare store), until MainFragment's
 * layer compiles. It keeps what the screens hand to their host.
 */
public class ScreenHost extends AppCompatActivity implements BaseFragmentListener, ResetView, ConfirmView,
        TrainSearchFragment.NavigationListener, FavoritesFragment.FavoritesListener, ProfilesFragment.ProfilesListener,
        UserProfileDialog.UserProfileListener, LocationPickerFragment.OnLocationChosenListener,
        MapSettingsDialog.MapSettingsListener {

    /** Messages, status lines and dialog results, in order. */
    final List<String> said = new ArrayList<>();
    private TipQueue tips;

    /**
     * A user registered at the backend stand-in, with the app as onboarding leaves it: the single
     * city chosen, the login and the password kept, no token yet.
     */
    static RegisteredUser signIn() throws Exception {
        App.setToken(null);
        ApiClient.getInstance().clearInstance();
        RegisteredUser user = new RegisteredUser();
        SecurePreferences.getInstance().setPacketPassword(RegisteredUser.PASSWORD);
        ClientSettings.getInstance().autoSelectSingleCity();
        return user;
    }

    static ScreenHost show(Fragment screen) {
        ScreenHost host = Robolectric.buildActivity(ScreenHost.class).setup().get();
        host.replace(screen);
        return host;
    }

    void replace(Fragment screen) {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, screen).commitNow();
    }

    Fragment screen() {
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Lets the app run until the condition holds, for up to 15 seconds. */
    static void until(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            if (condition.getAsBoolean()) return;
            AppStart.run(100);
        }
        fail("timed out waiting for " + what);
    }

    @Override
    public void onApiError(ApiException e) {
        said.add("error " + e.getMessage());
    }

    @Override
    public void setLockState(boolean show, String status) {
        if (show) said.add("status " + status);
    }

    @Override
    public void confirmOperation(String message, Runnable action, String actionLabel) {
        said.add(message);
    }

    @Override
    public TipQueue getTipQueue() {
        if (tips == null) tips = new TipQueue(getWindow().getDecorView());
        return tips;
    }

    @Override
    public void onReset() {
        if (!(screen() instanceof MarketFragment)) replace(MarketFragment.newInstance());
    }

    @Override
    public void onBackRequested() {
        said.add("back");
    }

    @Override
    public void onFavoriteChanged(long favoriteId) {
        said.add("favorite " + favoriteId);
    }

    @Override
    public void onProfileSaved(UserProfile profile) {
        said.add("profile " + profile.firstName + " " + profile.lastName);
    }

    @Override
    public void onLocationChosen(String countryCode, String cityName) {
        said.add("location " + countryCode + " " + cityName);
    }

    @Override
    public void onSettingsConfirmed(int sizeDp, int iconRes) {
        said.add("map " + sizeDp + " " + App.getContext().getResources().getResourceEntryName(iconRes));
    }
}
