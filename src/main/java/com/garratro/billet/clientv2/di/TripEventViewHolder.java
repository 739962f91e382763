/*
 * Binds one EventEntry into a list row with a collapsible details panel, an action popup menu and
 * an optional map. A tap either just animates the panel open or shut, or, on an interactive row,
 * loads nested events and renders each one as a child TripEventViewHolder inside the panel. Nested
 * events come from the local ObjectBox store for an open tap group and from BilletApi otherwise.
 * Children keep a parentItem link, so their height animations also resize the parent's panel. User
 * choices and errors go to the shared AccountMenuListener, and bindEvent supplies the eventId, map
 * location and collapsed state that later taps use.
 */
package com.garratro.billet.clientv2.di;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.ImageViewAccent;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.EventEntryEntityInfo;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.network.http.request.ApiRequest;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so expand can hand itself to MapView.getMapAsync, and onMapReady
 * then places the marker.
 */
public class TripEventViewHolder implements OnMapReadyCallback {

    private final TextView dateView;
    private final TextView actionView;
    private final TextView sumView;
    private final TextView actionTypeView;

    /**
     * Id of the bound event, set by bindEvent and sent with every menu, QR and event-data call.
     */
    private long eventId;
    /**
     * Becomes true when an expand animation starts, not when it ends, so a second tap during the
     * animation collapses from the current partial height.
     */
    private boolean expanded = false;
    private final LinearLayout detailsContainer;
    private final TextView idView;
    private final TextView tripActionView;
    private final TextView statusView;

    private final TextView eventDateView;
    private final TextView payDateView;
    private final TextView terminalDateView;

    private final TextView transportView;
    private final TextView fareView;
    private final TextView serviceView;


    private final TextView amountView;

    private final TextView currencyView;
    private final TextView tagNameView;

    /**
     * Event-data request for this row; it is cancelled on rebind and before any new request is
     * issued.
     */
    private ApiRequest pendingRequest;
    private AccountMenuListener listener;
    /**
     * When false, a tap only toggles the panel; when true, it loads nested events first. Children
     * created in showEvents keep the default false.
     */
    private boolean interactive = false;
    private final TextView tagNumberView;
    private final TextView tagTypeView;
    private final TextView accountView;
    private final TextView ticketView;
    private final TextView descView;
    private final MapView mapView;
    /**
     * Null means the event has no position, and the map view stays hidden.
     */
    private LatLng mapLocation;
    /**
     * Stays 0 until the first expand animation finishes; onMapReady moves the camera only when the
     * value is above 0.
     */
    private int zoomLevel;
    private final LinearLayout extendedContainer;
    private final TableLayout detailsTable;
    private GoogleMap googleMap;
    /**
     * Copied from the event in bindEvent; it selects the tap-group styling and the local-store
     * path in onItemClick.
     */
    private boolean openTapGroup = false;
    /**
     * Holder whose panel contains this row, or null for a top-level row; height changes here are
     * pushed up to it.
     */
    private TripEventViewHolder parentItem = null;
    /**
     * Guard against opening a second popup while one is visible; it is cleared by the dismiss
     * listener.
     */
    private boolean menuShowing = false;
    private LinearLayout rootLayout;

    /**
     * Result of the receipt check in bindEvent, reused to decide whether the popup offers item 3.
     */
    private boolean receiptAllowed = false;
    private final ImageViewAccent tapGroupIcon;
    private final ImageView closedIcon;
    private final ImageView openIcon;
    private final ImageButtonAccent actionIconButton;
    private final ImageButtonAccent qrButton;

    /**
     * Looks up every child view by id once and wires the clicks. Field initializers such as
     * itemClickListener run before this body, so the row click listener is already set when it is
     * assigned.
     */
    public TripEventViewHolder(View view, AccountMenuListener accountMenuListener) {
        listener = accountMenuListener;
        rootLayout = view.findViewById(R.id.item_event_root);
        dateView = view.findViewById(R.id.item_event_date);
        actionView = view.findViewById(R.id.item_event_action);
        sumView = view.findViewById(R.id.item_event_sum);
        actionTypeView = view.findViewById(R.id.item_event_action_type);

        detailsContainer = view.findViewById(R.id.item_event_container_details);
        idView = view.findViewById(R.id.item_trip_data_id);
        tripActionView = view.findViewById(R.id.item_trip_data_action);
        statusView = view.findViewById(R.id.item_trip_data_status);

        eventDateView = view.findViewById(R.id.item_trip_data_event_date);
        payDateView = view.findViewById(R.id.item_trip_data_pay_date);
        terminalDateView = view.findViewById(R.id.item_trip_data_terminal_date);

        transportView = view.findViewById(R.id.item_trip_data_transport);
        fareView = view.findViewById(R.id.item_trip_data_fare);
        serviceView = view.findViewById(R.id.item_trip_data_service);


        amountView = view.findViewById(R.id.item_trip_data_amount);

        currencyView = view.findViewById(R.id.item_trip_data_currency);
        tagNameView = view.findViewById(R.id.item_trip_data_tag_name);
        tagNumberView = view.findViewById(R.id.item_trip_data_tag_number_dsp);
        tagTypeView = view.findViewById(R.id.item_trip_data_tag_type);
        accountView = view.findViewById(R.id.item_trip_data_account);
        ticketView = view.findViewById(R.id.item_trip_data_ticket);

        descView = view.findViewById(R.id.item_trip_data_desc);
        mapView = view.findViewById(R.id.item_trip_data_map);

        extendedContainer = view.findViewById(R.id.item_event_container_extended);
        detailsTable = view.findViewById(R.id.item_event_table_details);
        tapGroupIcon = view.findViewById(R.id.item_event_icon_status_open_tap_group);
        closedIcon = view.findViewById(R.id.item_event_icon_status_closed);
        openIcon = view.findViewById(R.id.item_event_icon_status_open);


        view.setOnClickListener(this.itemClickListener);
        actionIconButton = view.findViewById(R.id.item_event_action_icon);
        actionIconButton.setOnClickListener(this::showActionMenu);
        qrButton = view.findViewById(R.id.item_event_action_qr);
        qrButton.setOnClickListener(this::onQrAction);

    }

    /**
     * Opens the panel by animating its height from 0 to its natural height, measured at the root's
     * exact width with unbounded height. The map is created and requested again on every expand
     * when the event has a position.
     */
    private void expand() {
        if (mapLocation == null) {
            mapView.setVisibility(View.GONE);
        } else {
            mapView.setVisibility(View.VISIBLE);
            mapView.onCreate(null);
            mapView.getMapAsync(this);
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(rootLayout.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        detailsContainer.measure(widthSpec, heightSpec);

        // Example: a panel that measures 320 px grows from 0 to 320 over 400 ms, slowing toward
        // the end.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, detailsContainer.getMeasuredHeight());
        valueAnimator.setDuration(400);
        valueAnimator.setInterpolator(new DecelerateInterpolator(1.f));
        valueAnimator.addUpdateListener(this::applyExpandHeight);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (TripEventViewHolder.this.mapLocation != null) {
                    TripEventViewHolder.this.zoomLevel = 17;
                    if (TripEventViewHolder.this.googleMap != null) {
                        TripEventViewHolder.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(TripEventViewHolder.this.mapLocation, TripEventViewHolder.this.zoomLevel));
                    }
                }
            }
        });
        valueAnimator.start();
        // Set at the start of the animation, so toggling again mid-animation takes the collapse
        // branch.
        expanded = true;
    }

    /**
     * Plain open and close, used directly by non-interactive rows.
     */
    private void toggleDetails() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    /**
     * Snaps this panel to its natural height for its current content, then repeats up the parent
     * chain, so a nested row's size change reaches every enclosing row.
     */
    private void updateHeight() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(rootLayout.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        detailsContainer.measure(widthSpec, heightSpec);
        detailsContainer.getLayoutParams().height = detailsContainer.getMeasuredHeight();
        detailsContainer.requestLayout();
        if (parentItem != null) {
            parentItem.updateHeight();
        }
    }

    /**
     * Animates from the current laid-out height, which may be partway through an expand, down to
     * 0. Content and map stay in place and are only hidden by the zero height.
     */
    private void collapse() {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(detailsContainer.getHeight(), 0);
        valueAnimator.setDuration(400);
        valueAnimator.setInterpolator(new DecelerateInterpolator(1.f));
        valueAnimator.addUpdateListener(this::applyCollapseHeight);
        valueAnimator.start();
        expanded = false;
    }

    /**
     * Routes BilletApi results to onResponse; the one field instance is passed with every request.
     */
    private final StringResultListener responseListener = (response, error) -> onResponse(response, error);

    /**
     * Runs on each animation frame; the parent is re-measured through updateHeight, so its panel
     * shrinks along with this one.
     */
    private void applyCollapseHeight(ValueAnimator va) {
        int newHeight = (Integer) va.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = detailsContainer.getLayoutParams();
        layoutParams.height = newHeight;
        detailsContainer.requestLayout();
        if (parentItem != null) {
            parentItem.updateHeight();
        }
    }

    /**
     * Maps the popup ids set in showActionMenu to listener calls with eventId: 1 to onTransfer, 2
     * to onEdit, 3 to onDelete. Known ids return true even with no listener, so the click counts
     * as handled; any other id returns false.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            if (listener != null) {
                listener.onTransfer(eventId);
            }
            return true;
        } else if (item.getItemId() == 2) {
            if (listener != null) {
                listener.onEdit(eventId);
            }
            return true;
        } else if (item.getItemId() == 3) {
            if (listener != null) {
                listener.onDelete(eventId);
            }
            return true;
        }
        return false;
    }

    /**
     * Clears the guard so the next tap on the action icon can open a new popup.
     */
    private void onMenuDismissed(PopupMenu menu) {
        menuShowing = false;
    }


    /**
     * Builds the popup fresh on each tap. Item 1 is always added, item 2 only when fiscal receipts
     * are enabled in ClientSettings, and item 3 only when QR receipts are enabled and this event
     * passed the receipt check in bindEvent.
     */
    private void showActionMenu(View v) {
        // Ignores taps while a popup from this row is open, so repeated taps do not stack menus.
        if (this.menuShowing) {
            return;
        }
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.getMenu().add(0, 1, 1, R.string.menu_entry_make_appeal);
        if (ClientSettings.getInstance().isFiscalReceiptAllowed()) {
            popup.getMenu().add(0, 2, 2, R.string.menu_entry_receipt);
        }
        if (ClientSettings.getInstance().isQrReceiptAllowed() && this.receiptAllowed) {
            popup.getMenu().add(0, 3, 3, R.string.menu_entry_qr_receipt);
        }
        popup.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
        popup.setOnDismissListener(menu -> onMenuDismissed(menu));
        popup.show();
        menuShowing = true;
    }

    /**
     * The QR button makes the same listener call as popup item 3, using this row's eventId.
     */
    private void onQrAction(View v) {
        if (listener != null) {
            listener.onDelete(eventId);
        }
    }

    /**
     * Handles the event-data reply for an interactive row. The panel expands on every path (error,
     * parse failure or success), so a tap always shows a visible result.
     */
    private void onResponse(String response, ApiError error) {
        if (error != null) {
            expand();
            if (listener != null) {
                // A 400 status only opens the panel. Any other error passes the text of the
                // error's string resource to listener.onName.
                if (error.getStatusCode() != 400) {
                    listener.onName(dateView.getContext().getString(error.getMessageResId()));
                }
            }
            return;
        }
        List<EventEntry> list = new ArrayList<EventEntry>();
        try {
            // A null response becomes an empty string, which org.json rejects with JSONException,
            // so it takes the invalid-response path below.
            JSONObject jo = new JSONObject(response == null ? "" : response);
            JSONArray array = jo.optJSONArray("events");
            // A missing or empty events array leaves the list empty, and showEvents then just
            // clears the nested rows.
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject eventItem = array.getJSONObject(i);
                    // Each element is converted by EventEntry.fromJson, which also receives the
                    // localized route_name_not_set string.
                    list.add(EventEntry.fromJson(eventItem, rootLayout.getContext().getString(R.string.route_name_not_set)));
                }
            }
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
            if (listener != null) {
                listener.onName(dateView.getContext().getString(R.string.err_invalid_response));
            }
        }
        showEvents(list);
        expand();
    }

    /**
     * Replaces the nested rows with one child holder per entry, each inflated from the same
     * item_event layout. Without a listener it does nothing, and any old nested rows remain. Each
     * child shares this listener and gets this holder as parent for height propagation.
     */
    private void showEvents(List<EventEntry> list) {
        if (listener != null && extendedContainer != null) {
            extendedContainer.removeAllViews();
            for (EventEntry entry : list) {
                LinearLayout itemEventLayout = (LinearLayout)LayoutInflater.from(extendedContainer.getContext())
                        .inflate(R.layout.item_event, extendedContainer, false);
                TripEventViewHolder tripEventViewHolder = new TripEventViewHolder(itemEventLayout, listener);
                tripEventViewHolder.setParentItem(TripEventViewHolder.this);
                tripEventViewHolder.bindEvent(entry);
                extendedContainer.addView(itemEventLayout);
            }
        }
    }

    /**
     * Kept as a field so the constructor can pass it to the row view.
     */
    private final View.OnClickListener itemClickListener = (view) -> onItemClick(view);


    /**
     * Decides what a tap does. Non-interactive rows just toggle. Interactive tap-group rows fill
     * from stored events whose action is TAP and status is OPEN, ignoring case. Other interactive
     * rows fetch from the server and open when the reply arrives. Any interactive row that is
     * already open collapses.
     */
    private void onItemClick(View v) {
        if (v == null) {
            return;
        }
        if (interactive) { // Открытие вложенных операций
            // Only a closed tap-group row loads; an open one falls through to the collapse at the
            // end.
            if (openTapGroup) { // Открытие вложенных операций через основную
                if (!expanded) {
                    // The query returns every stored TAP/OPEN event, not only those tied to this
                    // row's eventId.
                    showEvents(App.getBoxStore().boxFor(EventEntry.class).query()
                            .equal(EventEntryEntityInfo.actionProperty, "TAP", QueryBuilder.StringOrder.CASE_INSENSITIVE)
                            .and()
                            .equal(EventEntryEntityInfo.statusProperty, "OPEN", QueryBuilder.StringOrder.CASE_INSENSITIVE)
                            .build().find());
                    expand();
                    return;
                }
            } else if (pendingRequest != null) {
                pendingRequest.cancel();
            }
            if (!expanded) {
                // Returns without expanding; onResponse expands once the reply or error arrives.
                pendingRequest = BilletApi.getEventData(eventId, responseListener);
                return;

            }
        } else {
            toggleDetails();
            return;
        }
        // Reached only by interactive rows that are already expanded.
        collapse();
    }

    /**
     * Each map tap zooms in one level up to 19, then wraps back to 15; from 17 the sequence is 18,
     * 19, 15, 16. The listener is set only in onMapReady, so googleMap is already assigned here.
     */
    private void onMapClicked(LatLng latLng) {
        if (TripEventViewHolder.this.zoomLevel < 19) {
            TripEventViewHolder.this.zoomLevel += 1;
        } else {
            TripEventViewHolder.this.zoomLevel = 15;
        }
        TripEventViewHolder.this.googleMap.moveCamera(CameraUpdateFactory.zoomTo(TripEventViewHolder.this.zoomLevel));
    }


    /**
     * Per-frame height update while opening. Unlike updateHeight, it re-measures only the direct
     * parent's panel and sets that height, without walking further up the chain.
     */
    private void applyExpandHeight(ValueAnimator va) {
        int newHeight = (Integer) va.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = detailsContainer.getLayoutParams();
        layoutParams.height = newHeight;
        detailsContainer.requestLayout();
        if (parentItem != null) {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parentItem.rootLayout.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            parentItem.detailsContainer.measure(widthSpec, heightSpec);
            parentItem.detailsContainer.getLayoutParams().height = parentItem.detailsContainer.getMeasuredHeight();
        }
    }

    /**
     * Called by showEvents before bindEvent, so height changes reach the enclosing row.
     */
    public void setParentItem(TripEventViewHolder parent) {
        parentItem = parent;
    }

    /**
     * Fills the row and its detail rows from one event, reading the tag and account from the local
     * ObjectBox store. It ends by resetting the panel to collapsed. A null event leaves the
     * previous contents untouched.
     */
    public void bindEvent(EventEntry event) {
        if (event == null) {
            return;
        }
        this.openTapGroup = event.isOpenTapGroup;
        // Cancels a request started for whichever event this holder showed before.
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        // Tap-group rows hide the status icons, action button and details table; normal rows bring
        // back the action button and table.
        if (openTapGroup) {
            this.tapGroupIcon.setVisibility(View.VISIBLE);
            this.closedIcon.setVisibility(View.GONE);
            this.openIcon.setVisibility(View.GONE);
            actionIconButton.setVisibility(View.GONE);
            dateView.setText(DateFormatUtils.formatDateTime(new Date()));
            tripActionView.setText(accountView.getContext().getString(R.string.item_event_tap_group));
            sumView.setText(null);
            actionTypeView.setText(null);
            detailsTable.setVisibility(View.GONE);
        } else {
            this.tapGroupIcon.setVisibility(View.GONE);
            actionIconButton.setVisibility(View.VISIBLE);
            detailsTable.setVisibility(View.VISIBLE);
        }
        // A receipt is offered only when there is an order number, the event is a ride and QR
        // receipts are enabled in settings. The result drives both the QR button and popup item 3.
        boolean canBeReceipt = !TextUtils.isEmpty(event.getOrderNumber()) && event.isRide() && ClientSettings.getInstance().isQrReceiptAllowed();
        receiptAllowed = canBeReceipt;
        if (canBeReceipt) {
            qrButton.setVisibility(View.VISIBLE);
        } else {
            qrButton.setVisibility(View.GONE);
        }
        eventId = event.getId();
        Date date = event.getSortDate();
        dateView.setText(DateFormatUtils.formatDate(date));

        CurrencyUnit currencyUnit = CurrencyUnit.forCode(event.getAmountCurrency());
        // The currency code selects the fraction digits and display name used for the sum and the
        // amount rows.
        String sumStr = DateFormatUtils.formatAmountWithCurrency(event.getAmount(), currencyUnit.getFractionDigits(), currencyUnit.getDisplayName());
        // Example: params with distance "3.2 km" turn the sum into "3.2 km", three spaces, then
        // the formatted amount. A missing key or bad JSON throws JSONException, and the plain sum
        // is kept.
        if (!TextUtils.isEmpty(event.getParams())) {
            try {
                JSONObject paramInfo = new JSONObject(event.getParams());
                String distance = paramInfo.getString("distance");
                if (!TextUtils.isEmpty(distance)) {
                    sumStr = distance + "   " + sumStr;
                }
            } catch (JSONException e) {
                // Simply do not add distance info, if could not parse it
            }
        }
        sumView.setText(sumStr);

        actionView.setText(event.getActionExtended());
        // Only rides show the fare name under the action.
        if (event.isRide()) {
            actionTypeView.setVisibility(View.VISIBLE);
            actionTypeView.setText(event.getFareName());
        } else {
            actionTypeView.setVisibility(View.GONE);
        }

        // Closed events show the closed icon and all others the open icon; tap-group rows keep the
        // icons set above.
        if (!openTapGroup) {
            this.tapGroupIcon.setVisibility(View.GONE);
            this.closedIcon.setVisibility(event.isClosed() ? View.VISIBLE : View.GONE);
            this.openIcon.setVisibility(event.isClosed() ? View.GONE : View.VISIBLE);
        }


        // Each detail field below is null-checked, and a value's parent row is hidden when the
        // value is empty or absent, so no blank labels remain.
        if (idView != null) {
            idView.setText(String.valueOf(event.getId()));
        }
        if (tripActionView != null) {
            tripActionView.setText(event.getActionExtended());
        }
        if (statusView != null) {
            statusView.setText(event.getStatusText(statusView.getContext()));
        }

        if (eventDateView != null) {
            ((View)eventDateView.getParent()).setVisibility(event.getEventDate() == null ? View.GONE : View.VISIBLE);
            eventDateView.setText(event.getEventDate() == null ? "" : DateFormatUtils.formatTime(event.getEventDate()));
        }
        if (payDateView != null) {
            ((View) payDateView.getParent()).setVisibility(event.getPaymentDate() == null ? View.GONE : View.VISIBLE);
            payDateView.setText(event.getPaymentDate() == null ? "" : DateFormatUtils.formatTime(event.getPaymentDate()));
        }
        if (terminalDateView != null) {
            Date terminalDate = event.getTerminalDate();
            ((View) terminalDateView.getParent()).setVisibility(event.getTerminalDate() == null ? View.GONE : View.VISIBLE);
            terminalDateView.setText(terminalDate == null ? "" : DateFormatUtils.formatTime(terminalDate));
        }
        if (transportView != null) {
            ((View)transportView.getParent()).setVisibility(TextUtils.isEmpty(event.getTransportName()) ? View.GONE : View.VISIBLE);
            transportView.setText(event.getTransportName());
        }
        if (fareView != null) {
            ((View)fareView.getParent()).setVisibility(TextUtils.isEmpty(event.getFareName()) ? View.GONE : View.VISIBLE);
            fareView.setText(event.getFareName());
        }
        if (serviceView != null) {
            ((View) serviceView.getParent()).setVisibility(TextUtils.isEmpty(event.getServiceName()) ? View.GONE : View.VISIBLE);
            serviceView.setText(event.getServiceName());
        }
        // The amount and currency rows are hidden for any amount below 1e-6, which also covers
        // zero and negative amounts.
        if (amountView != null) {
            ((View)amountView.getParent()).setVisibility(event.getAmount() < 1e-6 ? View.GONE : View.VISIBLE);
            amountView.setText(DateFormatUtils.formatAmount(event.getAmount(), currencyUnit.getFractionDigits()));
        }
        if (currencyView != null) {
            ((View)currencyView.getParent()).setVisibility(event.getAmount() < 1e-6 ? View.GONE : View.VISIBLE);
            currencyView.setText(currencyUnit.getDisplayName());
        }
        if (tagNameView != null) {
            ((View)tagNameView.getParent()).setVisibility(TextUtils.isEmpty(event.getIdTagName()) ? View.GONE : View.VISIBLE);
            tagNameView.setText(event.getIdTagName());
        }

        // Id 0 means no tag and skips the store lookup. An id with no stored tag yields null,
        // which hides both tag rows.
        NfcTag nfcTag = event.getIdTagId() == 0L ? null : App.getBoxStore().boxFor(NfcTag.class).get(event.getIdTagId());

        if (tagNumberView != null) {
            String tagNumber = "";
            if (nfcTag != null) {
                // Bank cards show their UID; other tags show their alias.
                tagNumber = nfcTag.isBankCard() ? nfcTag.getUid() : nfcTag.getAlias();
            }
            ((View)tagNumberView.getParent()).setVisibility(TextUtils.isEmpty(tagNumber) ? View.GONE : View.VISIBLE);
            tagNumberView.setText(tagNumber);
        }

        if (tagTypeView != null) {
            String tagType = "";
            if (nfcTag != null) {
                tagType = nfcTag.isBankCard() ? tagTypeView.getContext().getString(R.string.tag_type_name_bank) : tagTypeView.getContext().getString(R.string.tag_type_name_transport);
            }
            ((View)tagTypeView.getParent()).setVisibility(TextUtils.isEmpty(tagType) ? View.GONE : View.VISIBLE);
            tagTypeView.setText(tagType);
        }

        // Account ids of 0 or below skip the lookup. The row is hidden when the account or its
        // name is missing.
        Account account = event.getAccountId() <= 0 ? null : App.getBoxStore()
                .boxFor(Account.class)
                .get(event.getAccountId());
        if (accountView != null) {

            ((View)accountView.getParent()).setVisibility(account == null || TextUtils.isEmpty(account.getName()) ? View.GONE : View.VISIBLE);
            accountView.setText(account == null ? "" : account.getName());
        }
        if (ticketView != null) {
            ((View)ticketView.getParent()).setVisibility(TextUtils.isEmpty(event.getTicketNumber()) ? View.GONE : View.VISIBLE);
            ticketView.setText(event.getTicketNumber());
        }
        if (descView != null) {
            // getActionDesc yields a string resource id, with 0 meaning no description.
            int descResId = event.getActionDesc();
            descView.setVisibility(descResId == 0 ? View.GONE : View.VISIBLE);
            if (descResId != 0) {
                descView.setText(descResId);
            }
        }

        // Stored for expand and onMapReady; null keeps the map hidden.
        mapLocation = event.getPosition();
        // Reset because holders are rebound to new events, so the panel starts closed at zero
        // height and the next tap opens it.
        this.expanded = false;
        detailsContainer.getLayoutParams().height = 0;
    }

    /**
     * Runs after getMapAsync on each expand. It clears markers left by a previous event, places
     * one at mapLocation, and moves the camera only once a finished expand has set zoomLevel, so
     * the first reveal zooms after the animation.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        MapsInitializer.initialize(App.getContext());
        this.googleMap = googleMap;
        this.googleMap.clear();
        this.googleMap.addMarker(new MarkerOptions().position(this.mapLocation));
        if (this.zoomLevel > 0) {
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.mapLocation, this.zoomLevel));
        }
        this.googleMap.setOnMapClickListener((latLng) -> onMapClicked(latLng));
    }

    /**
     * Switches tap handling between plain toggling and loading nested events; children built in
     * showEvents never have it switched on there.
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }
}
