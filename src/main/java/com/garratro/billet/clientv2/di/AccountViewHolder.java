/*
 * Binds one Account into a list row: bind fills name, balance and optional limit, sets two icons
 * and clears any card rows, with all lookups going through App's box store. A tap on the row
 * builds, on the first expand after a bind, one row per NfcTag of the account or a single
 * placeholder, then animates the card container's height between zero and its measured full
 * height. The menu popup and the transfer button pass the bound account id to a
 * ChartPeriodListener. bind must run before clicks, since accountId and the -1 height sentinel are
 * only set there.
 */
package com.garratro.billet.clientv2.di;

import android.animation.ValueAnimator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.ImageButtonPrimaryDark;
import com.garratro.billet.commonlib.control.ImageViewAccent;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountLimit;
import com.garratro.billet.commonlib.data.dto.AccountLimitInfo;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.List;

public class AccountViewHolder {

    private final LinearLayout containerLayout;
    private final ImageViewAccent iconCommon;
    private final TextViewPrimaryDark nameView;
    private final ImageViewAccent iconCurrent;
    private final TextViewPrimaryDark balanceView;
    private final LinearLayout limitContainer;
    private final TextView limitView;
    private final LinearLayout cardsContainer;
    private final LinearLayout dataContainer;
    /**
     * Every menu and transfer callback goes here with accountId as its only argument.
     */
    private final ChartPeriodListener listener;
    /**
     * Applied to all four sides of containerLayout in bind.
     */
    private final int margin;
    /**
     * Set in bind and read at click time, so callbacks report the most recently bound account.
     */
    private long accountId;
    /**
     * Blocks a second popup on repeated taps; only the dismiss listener clears it.
     */
    private boolean menuOpen = false;
    /**
     * Flipped on each row tap and passed to animateCards as the target state; bind resets it to
     * collapsed.
     */
    private boolean expanded;
    /**
     * True once card rows for the bound account exist; bind clears it so a recycled holder queries
     * again.
     */
    private boolean loaded;
    /**
     * -1 means not measured yet; bind sets it, so the first animation after each bind measures the
     * rows that exist then.
     */
    private int measuredHeight;

    public AccountViewHolder(View view, ChartPeriodListener listener, int margin) {
        this.listener = listener;
        this.margin = margin;

        containerLayout = view.findViewById(R.id.item_account_container);
        iconCommon = view.findViewById(R.id.item_account_icon_common);
        nameView = view.findViewById(R.id.item_account_name);
        iconCurrent = view.findViewById(R.id.item_account_icon_current);
        balanceView = view.findViewById(R.id.item_account_balance);
        limitContainer = view.findViewById(R.id.item_account_limit_container);
        limitView = view.findViewById(R.id.item_account_limit);
        cardsContainer = view.findViewById(R.id.item_account_cards);
        dataContainer = view.findViewById(R.id.item_account_data_container);

        // The menu button is always tinted with the accent colour and opens the popup.
        ImageButtonPrimaryDark btn = view.findViewById(R.id.item_account_icon_menu);
        btn.setColorFilter(ClientSettings.getInstance().getAccentColor());
        btn.setOnClickListener(this::onMenuClick);

        // Without transfers enabled the transfer button is neither shown nor wired, so its layout
        // visibility stands.
        if (ClientSettings.getInstance().isTransferEnabled()) {
            btn = view.findViewById(R.id.item_account_icon_transfer);
            btn.setVisibility(View.VISIBLE);
            btn.setColorFilter(ClientSettings.getInstance().getAccentColor());
            btn.setOnClickListener(this::onTransferClick);
        }

        containerLayout.setOnClickListener(this::onContainerClick);
    }

    /**
     * Maps the ids given in onMenuClick to callbacks: 1 to onYearChanged, 2 to onMonthChanged, 3
     * to onWeekChanged, 4 to onDayChanged; e.g. the entry added with id 3 calls
     * onWeekChanged(accountId). Other ids return false, leaving the click unconsumed.
     */
    private boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 4:
                listener.onDayChanged(accountId);
                return true;

            case 3:
                listener.onWeekChanged(accountId);
                return true;

            case 2:
                listener.onMonthChanged(accountId);
                return true;

            case 1:
                listener.onYearChanged(accountId);
                return true;
        }

        return false;
    }

    /**
     * PopupMenu also dismisses after an item is clicked, so this is where menuOpen is reset in
     * both cases.
     */
    private void onMenuDismiss(PopupMenu menu) {
        menuOpen = false;
    }

    private void onMenuClick(View view) {
        if (menuOpen) {
            return;
        }

        // Set before the popup exists, so a tap arriving while it is open returns early.
        menuOpen = true;
        PopupMenu menu = new PopupMenu(view.getContext(), view);
        // Each item's id equals its order value, giving the 1 to 4 ids that onMenuItemClick
        // switches on.
        menu.getMenu().add(Menu.NONE, 1, 1, R.string.item_account_menu_edit);
        // The transfer entry is added only when transfers are enabled, so the menu holds three or
        // four items.
        if (ClientSettings.getInstance().isTransferEnabled()) {
            menu.getMenu().add(Menu.NONE, 2, 2, R.string.item_account_menu_transfer);
        }
        menu.getMenu().add(Menu.NONE, 3, 3, R.string.action_top_up0);
        menu.getMenu().add(Menu.NONE, 4, 4, R.string.btn_delete);

        menu.setOnMenuItemClickListener(this::onMenuItemClick);
        menu.setOnDismissListener(this::onMenuDismiss);
        menu.show();
    }

    /**
     * Reports through onMonthChanged, the same callback as the menu entry with id 2.
     */
    private void onTransferClick(View view) {
        listener.onMonthChanged(accountId);
    }

    private void onContainerClick(View view) {

        // The card rows are created lazily on the first expand
        if (!loaded) {

            // Fetches every NfcTag whose account id equals the bound account's id.
            List<NfcTag> cards = App.getBoxStore().boxFor(NfcTag.class).query()
                    .equal(NfcTagEntityInfo.accountIdProperty, this.accountId).build().find();
            // With no tags, a single placeholder row is added so the expanded list still has
            // height.
            if (cards.size() == 0) {
                cardsContainer.addView(createCardRow(null));
            } else {
                for (NfcTag card : cards) {
                    cardsContainer.addView(createCardRow(card));
                }
            }
            loaded = true;
        }

        // Toggling after the loading block matters: animateCards measures the container, so rows
        // must already be added.
        expanded = !expanded;
        animateCards(expanded);
    }

    // A null card produces a greyed-out "no card" row
    private LinearLayout createCardRow(NfcTag card) {

        LinearLayout linearLayout = new LinearLayout(cardsContainer.getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        linearLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        int inactiveColor = ViewUtils.getColor(cardsContainer.getContext(), R.color.colorControlDecorInactive);

        // The icon is 24 dp square, and icon and text both get 8 dp margins; this local margin
        // shadows the field used in bind.
        int size = ViewUtils.dpToPx(App.getContext(), 24);
        int margin = ViewUtils.dpToPx(App.getContext(), 8);
        ImageView imageView = new ImageView(cardsContainer.getContext());
        imageView.setImageResource(R.drawable.ic_bank_card_black_24);
        if (card == null) {
            ViewUtils.setTint(imageView, inactiveColor);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(lp);
        linearLayout.addView(imageView);

        TextView textView = new TextView(cardsContainer.getContext());
        if (card == null) {
            textView.setTextColor(inactiveColor);
            textView.setText(R.string.f_account_no_card_for_account);
        } else {
            textView.setTextColor(ViewUtils.getColor(cardsContainer.getContext(), R.color.colorControlContentActive));
            textView.setText(card.getName());
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(margin, margin, margin, margin);
        textView.setLayoutParams(lp);
        linearLayout.addView(textView);

        return linearLayout;
    }

    /**
     * Copies each animated value into the container's layout height; requestLayout makes the
     * parent apply it.
     */
    private void onAnimationUpdate(ValueAnimator valueAnimator) {
        cardsContainer.getLayoutParams().height = (int) valueAnimator.getAnimatedValue();
        cardsContainer.requestLayout();
    }

    private void animateCards(boolean expand) {
        // Measure the full height of the card list once, then animate between 0 and it
        if (measuredHeight == -1) {
            // Width is pinned to dataContainer's current width and height left unspecified, so the
            // result is the full natural height of all card rows.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(dataContainer.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            cardsContainer.measure(widthSpec, heightSpec);
            measuredHeight = cardsContainer.getMeasuredHeight();
        }

        ValueAnimator animator;
        if (expand) {
            animator = ValueAnimator.ofInt(0, measuredHeight);
        } else {
            animator = ValueAnimator.ofInt(measuredHeight, 0);
        }

        // AccelerateInterpolator(1f) squares the elapsed fraction: with measuredHeight 200 px, at
        // 75 of 150 ms the height is 200 x 0.25 = 50 px.
        animator.setDuration(150);
        animator.setInterpolator(new AccelerateInterpolator(1f));
        animator.addUpdateListener(this::onAnimationUpdate);
        animator.start();
    }

    public void bind(Account account) {
        this.accountId = account.getId();
        // The cast requires containerLayout's parent to be a FrameLayout; any other layout params
        // type throws ClassCastException.
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
        flp.setMargins(margin, margin, margin, margin);
        containerLayout.setLayoutParams(flp);
        // Counts the account's tags: the common icon shows only when more than one exists, and
        // INVISIBLE keeps its space in the row.
        long cnt = App.getBoxStore().boxFor(NfcTag.class).query()
                .equal(NfcTagEntityInfo.accountIdProperty, account.getId()).build().count();
        iconCommon.setVisibility(cnt > 1 ? View.VISIBLE : View.INVISIBLE);

        nameView.setText(account.getName());

        iconCurrent.setVisibility(account.isCurrent() ? View.VISIBLE : View.INVISIBLE);

        // The currency code supplies fraction digits and display name for both balance and limit.
        CurrencyUnit currencyUnit = CurrencyUnit.forCode(account.getCurrency());
        balanceView.setText(DateFormatUtils.formatAmount(account.getBalance(), currencyUnit.getFractionDigits(), currencyUnit.getDisplayName()));

        // Only the first matching limit is used; with none the limit block is GONE and takes no
        // space.
        AccountLimit accountLimit = App.getBoxStore().boxFor(AccountLimit.class).query()
                .equal(AccountLimitInfo.accountIdProperty, account.getId()).build().findFirst();
        if (accountLimit != null) {
            limitContainer.setVisibility(View.VISIBLE);
            limitView.setText(DateFormatUtils.formatAmount(accountLimit.limit, currencyUnit.getFractionDigits(), currencyUnit.getDisplayName()));
        } else {
            limitContainer.setVisibility(View.GONE);
        }

        // Collapse the card list; it is rebuilt on the next expand
        cardsContainer.removeAllViews();
        // Zero height hides the card area until the next expand; the flag resets make that expand
        // query tags and measure afresh.
        cardsContainer.getLayoutParams().height = 0;
        expanded = false;
        loaded = false;
        measuredHeight = -1;
    }
}
