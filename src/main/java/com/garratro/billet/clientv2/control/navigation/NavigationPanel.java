/*
 * A vertical drawer panel: a header with the branding logo, an optional user name, a subtitle and
 * banner text, followed by rows built from a comma-separated list of MenuItem2 names. Row clicks
 * come back through onItemClick. It highlights items that are not actions, keeps them in a history
 * of capacity four, and calls the matching NavigationListener method. selectSecondItem steps back
 * through that history. Clicks are ignored until setListener has been called, and setMenuItems
 * must run before selectFirstItem.
 */
package com.garratro.billet.clientv2.control.navigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.BoundedStack;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class NavigationPanel extends LinearLayout implements NavigationItemView.OnItemClickListener {

    /**
     * The accent colour's RGB with alpha 33 out of 255, about 13% opacity. It is read once when
     * the panel is built, so later accent changes do not reach it.
     */
    private final int highlightColor = Color.argb(33, Color.red(ClientSettings.getInstance().getAccentColor()), Color.green(ClientSettings.getInstance().getAccentColor()), Color.blue(ClientSettings.getInstance().getAccentColor()));

    private final TextViewPrimaryDark userNameView;

    private final ImageView logoView;
    private final TextViewPrimaryDark subtitleView;
    private final TextViewPrimaryDark infoView;

    private final List<NavigationItemView> items;
    /**
     * The top of the stack is the highlighted row; the stack holds at most four entries.
     */
    private final BoundedStack<NavigationItemView> selectionHistory;

    private NavigationListener listener;

    public NavigationPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NavigationPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setFitsSystemWindows(true);
        setOrientation(VERTICAL);
        setGravity(Gravity.START | Gravity.TOP);
        // The logo sits in a 160 by 80 dp box with 16 dp margins on every side except the bottom.
        int widthPx = ViewUtils.dpToPx(context, 160);
        int heightPx = ViewUtils.dpToPx(context, 80);
        LayoutParams params = new LayoutParams(widthPx, heightPx);
        int marginPx = ViewUtils.dpToPx(context, 16);
        params.setMargins(marginPx, marginPx, marginPx, 0);
        logoView = new ImageView(context);
        logoView.setLayoutParams(params);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(logoView);

        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params2.setMargins(marginPx, marginPx, marginPx, 0);
        userNameView = new TextViewPrimaryDark(context);
        userNameView.setLayoutParams(params2);
        userNameView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        userNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        userNameView.setMaxLines(1);
        // Hidden until setUserProfile receives both a first and a last name.
        userNameView.setVisibility(View.GONE);
        addView(userNameView);

        LayoutParams params3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params3.setMargins(marginPx, marginPx, marginPx, 0);
        subtitleView = new TextViewPrimaryDark(context);
        subtitleView.setLayoutParams(params3);
        subtitleView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        subtitleView.setMaxLines(1);
        addView(subtitleView);

        LayoutParams params4 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params4.setMargins(marginPx, marginPx, marginPx, 0);
        infoView = new TextViewPrimaryDark(context);
        infoView.setLayoutParams(params4);
        infoView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        infoView.setMaxLines(2);
        addView(infoView);

        items = new ArrayList<>();
        selectionHistory = new BoundedStack<>(4);
    }

    /**
     * Maps the item type to exactly one listener call. The flag tells the listener whether the
     * change came from a user click (false) or from selectSecondItem (true). Feedback and logout
     * get no flag. DIVIDER falls through to the default and throws.
     */
    private void dispatchItemAction(@NonNull NavigationItemView item, boolean _programmatically) {
        switch (item.getType()) {
            case CARDS_ALL:
                listener.onCardsAll(_programmatically);
                break;
            case ACCOUNTS:
                listener.onAccounts(_programmatically);
                break;
            case ROUTES_MAP:
                listener.onRoutesMap(_programmatically);
                break;
            case STORE_FARE:
                listener.onStoreFare(_programmatically);
                break;
            case EVENTS:
                listener.onEvents(_programmatically);
                break;
            case TICKET_SEARCH:
                listener.onTicketSearch(_programmatically);
                break;
            case TICKETS_ACTIVE:
                listener.onActiveTickets(_programmatically);
                break;
            case SAVED_SEARCHES:
                listener.onSavedSearches(_programmatically);
                break;
            case TICKETS_HISTORY:
                listener.onTicketsHistory(_programmatically);
                break;
            case PASSENGER_PROFILES:
                listener.onPassengerProfiles(_programmatically);
                break;
            case REPORTS:
                listener.onReports(_programmatically);
                break;
            case DASHBOARD:
                listener.onDashboard(_programmatically);
                break;
            case DIRECTORIES:
                listener.onDirectories(_programmatically);
                break;
            case FEEDBACK:
                listener.onFeedback();
                break;
            case LOGOUT:
                listener.onLogout();
                break;
            case SETTINGS:
                listener.onSettings(_programmatically);
                break;
            case TILES:
                listener.onTiles(_programmatically);
                break;
            case TICKET_SEARCH_BUS:
                listener.onTicketSearchBus(_programmatically);
                break;
            default:
                throw new IllegalArgumentException("Unknown ItemType: " + item.getType().name());
        }
    }

    @Override
    public void onItemClick(NavigationItemView item) {
        // Does nothing until a listener is set.
        if (listener == null || item == null) {
            return;
        }
        // A click on a row of the same type as the current selection does nothing: no callback and
        // no onSelectionChanged.
        NavigationItemView lastSelected = selectionHistory.peek();
        if (lastSelected != null) {
            if (lastSelected.getType() == item.getType()) {
                return;
            }
        }
        // Action items fire their callback without moving the highlight or entering the history,
        // so the previous screen stays selected after them.
        if (!item.getType().isAction) {
            if (lastSelected != null)
                lastSelected.setBackgroundColor(Color.TRANSPARENT);
            item.setBackgroundColor(highlightColor);
            selectionHistory.push(item);
        }
        // false marks the change as user-driven. onSelectionChanged then fires after every
        // dispatch, actions included.
        dispatchItemAction(item, false);
        listener.onSelectionChanged();
    }

    // Drops the current selection and reselects the previous one
    public boolean selectSecondItem() {
        // Needs the current entry plus at least one before it. For example, with a history of
        // TILES then EVENTS, EVENTS is popped and unhighlighted, TILES is highlighted, and
        // onTiles(true) is called. onSelectionChanged is not called on this path.
        if (selectionHistory.size() < 2 || listener == null)
            return false;

        selectionHistory.pop().setBackgroundColor(Color.TRANSPARENT);
        selectionHistory.peek().setBackgroundColor(highlightColor);

        dispatchItemAction(selectionHistory.peek(), true);
        return true;
    }

    public boolean hasRoutesMap() {
        for (NavigationItemView item : items) {
            if (item.getType() == MenuItem2.ROUTES_MAP) {
                return true;
            }
        }
        return false;
    }

    /**
     * Simulates a click on the first row. It needs setMenuItems to have built at least one row;
     * with no rows, get(0) throws IndexOutOfBoundsException.
     */
    public void selectFirstItem() {
        onItemClick(items.get(0));
    }

    public void setMenuItems(String menuItems) {
        ClientSettings.getInstance().setBrandingImage(logoView, ClientSettings.getInstance().getDrawerLogo());
        // The subtitle is the stored login value, passed through the localisation helper.
        subtitleView.setText(ViewUtils.getLocalizedString(getContext(), SecurePreferences.getString("loginClean")));
        // Shows the English banner when the app_lang resource is "en" and the local banner
        // otherwise.
        infoView.setText("en".equals(getContext().getString(R.string.app_lang)) ? ClientSettings.getInstance().getBannerEng() : ClientSettings.getInstance().getBannerLocal());

        // Old rows are removed only if they are still children of this layout.
        for (NavigationItemView oldItemView : items) {
            if (indexOfChild(oldItemView) > -1) {
                removeView(oldItemView);
            }
        }
        items.clear();
        // The history is cleared along with the rows, so nothing is highlighted after a rebuild.
        selectionHistory.clear();

        // Names are split on commas with no trimming, and each must exactly match a constant or
        // valueOf throws IllegalArgumentException. For example, "TILES,DIVIDER,LOGOUT" gives three
        // rows, while "TILES, LOGOUT" fails because of the space.
        String[] matchItems = menuItems.split(",");
        for (String menuItem : matchItems) {
            MenuItem2 item = MenuItem2.valueOf(menuItem);

            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Only the first row gets a 32 dp top margin, which separates the rows from the
            // header.
            if (items.size() == 0) {
                params.topMargin = ViewUtils.dpToPx(getContext(), 32);
            }
            NavigationItemView itemView = new NavigationItemView(getContext());
            itemView.setLayoutParams(params);
            // The panel is every row's click listener, which routes all clicks through
            // onItemClick.
            itemView.bind(item, NavigationPanel.this);

            addView(itemView);
            items.add(itemView);
        }
    }

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    public void setUserProfile(UserProfile profile) {
        // The name is shown only when both parts are present, and they are joined with a single
        // space.
        if (profile == null || profile.firstName == null || profile.lastName == null) {
            userNameView.setVisibility(GONE);
        } else {
            userNameView.setText(profile.firstName + " " + profile.lastName);
            userNameView.setVisibility(VISIBLE);
        }

    }

    /**
     * One callback for each menu item except the divider, plus onSelectionChanged, which fires
     * after each click-driven dispatch.
     */
    public interface NavigationListener {
        void onCardsAll(boolean programmatically);

        void onAccounts(boolean programmatically);

        void onRoutesMap(boolean programmatically);

        void onStoreFare(boolean programmatically);

        void onEvents(boolean programmatically);

        void onTicketSearch(boolean programmatically);

        void onActiveTickets(boolean programmatically);

        void onSavedSearches(boolean programmatically);

        void onTicketsHistory(boolean programmatically);

        void onPassengerProfiles(boolean programmatically);

        void onReports(boolean programmatically);

        void onDashboard(boolean programmatically);

        void onDirectories(boolean programmatically);

        void onTiles(boolean programmatically);

        void onFeedback();

        void onLogout();

        void onSelectionChanged();

        void onSettings(boolean programmatically);

        void onTicketSearchBus(boolean programmatically);

    }
}
