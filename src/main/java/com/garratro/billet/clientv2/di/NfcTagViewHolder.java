/*
 * Binds one tag (a bank card, transport card or virtual card) into a RecyclerView row, and turns
 * its buttons and popup menu into TagActionListener calls keyed by tag id. bind must run before
 * any click, because every handler reads the tagId it stores. bind also decides which of the QR,
 * NFC, branding and default-QR views show, from the tag's type and block state, client settings
 * and secure preferences. The popup menu is rebuilt on each open from similar rules, and menuOpen
 * stops a second popup until the first is clicked or dismissed. Two statics cache a typeface and a
 * label across all holders.
 */
package com.garratro.billet.clientv2.di;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.control.ImageViewAccent;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.model.settings.BrandingLogoProvider;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.CommonUtils;

import java.util.List;

public class NfcTagViewHolder extends RecyclerView.ViewHolder {

    /**
     * Each callback receives the id of the tag last bound to this holder, not the tag itself.
     */
    public interface TagActionListener {
        void onDelete(long tagId);

        void onQrClick(long tagId);

        void onTopUp(long tagId);

        void onNfcClick(long tagId);

        void onToggleBlock(long tagId);

        void onSetDefaultQr(long tagId);

        void onEdit(long tagId);

        void onShowInfo(long tagId);
    }

    /**
     * May be null, in which case every callback is skipped; the default-QR preference and tint
     * still change.
     */
    private final TagActionListener listener;
    private final BrandingLogoProvider brandingHelper;
    /**
     * True while a popup from showTagMenu is up. It is cleared on item click, on dismiss and on
     * every bind, so a recycled row never stays locked out of its menu.
     */
    private boolean menuOpen;

    private final TextView cardNameView;
    private final TextView cardTypeView;
    private final TextView cardNumberView;
    private final TextView accountView;
    private final TextView balanceView;
    private final LinearLayout accountContainer;
    private final TextView textBlockView;
    private final TextView panView;
    private final ImageView brandingLogo;
    private final ImageViewAccent qrButton;
    private final ImageView nfcButton;
    private final ImageButtonAccent actionButton;
    private final ImageButtonAccent defaultQrButton;

    /**
     * Id of the last bound tag, read by the click handlers at the moment of the click.
     */
    private long tagId;

    /**
     * Shared by all holders and loaded on first use, so the font asset is read once and reused by
     * every later construction.
     */
    private static Typeface panTypeface;
    /**
     * Resolved from the first context that needs it and then reused, so it keeps that context's
     * language for as long as the static lives.
     */
    private static String deletedAccountName;

    /**
     * Creates the asset font on the first call and returns the cached instance on every later
     * call.
     */
    private static Typeface loadPanTypeface(Context context) {
        if (panTypeface == null) {
            panTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/pan.otf");
        }
        return panTypeface;
    }

    public NfcTagViewHolder(View itemView,
                            TagActionListener listener,
                            BrandingLogoProvider brandingHelper) {
        super(itemView);
        this.listener = listener;
        this.brandingHelper = brandingHelper;

        cardNameView = itemView.findViewById(R.id.item_tag_card_name);
        cardTypeView = itemView.findViewById(R.id.item_tag_card_type);
        cardNumberView = itemView.findViewById(R.id.item_tag_card_number);
        accountView = itemView.findViewById(R.id.item_tag_account);
        balanceView = itemView.findViewById(R.id.item_tag_balance);
        accountContainer = itemView.findViewById(R.id.item_tag_account_container);
        textBlockView = itemView.findViewById(R.id.item_tag_text_block);
        panView = itemView.findViewById(R.id.item_tag_pan);

        // Applied once here, since bind never changes the typeface.
        Typeface tf = loadPanTypeface(panView.getContext());
        panView.setTypeface(tf);

        brandingLogo = itemView.findViewById(R.id.item_tag_branding_logo);
        qrButton = itemView.findViewById(R.id.item_tag_btn_qr);
        nfcButton = itemView.findViewById(R.id.item_tag_btn_nfc);
        actionButton = itemView.findViewById(R.id.item_tag_action_icon);
        defaultQrButton = itemView.findViewById(R.id.item_tag_btn_default_qr);
    }

    private long getTagId() {
        return tagId;
    }

    private void onQrClick(View v) {
        if (listener != null) {
            listener.onQrClick(tagId);
        }
    }

    private void onNfcClick(View v) {
        if (listener != null) {
            listener.onNfcClick(tagId);
        }
    }

    /**
     * Builds the menu anew on each open from the tag captured at bind time, so it reflects that
     * tag's state as of the last bind. Item ids 1 to 6 double as their order and are the cases
     * matched in onMenuItemClick.
     */
    private void showTagMenu(NfcTag tag, View anchor) {
        if (menuOpen) return;
        menuOpen = true;

        PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);

        // Exactly one edit item is always added: id 1 for bank cards, id 2 otherwise; both lead to
        // onEdit.
        if (tag.isBankCard()) {
            popupMenu.getMenu().add(Menu.NONE, 1, 1,
                    actionButton.getContext().getString(R.string.menu_item_tag_edit_card));
        } else {
            popupMenu.getMenu().add(Menu.NONE, 2, 2,
                    actionButton.getContext().getString(R.string.menu_item_tag_edit_tag));
        }

        // A system-blocked tag offers only the edit item, with no block, delete or top-up.
        boolean systemBlock = tag.isSystemBlocked();
        if (!systemBlock) {
            // A tag the user blocked offers unblock, any other block.
            if (tag.isUserBlocked()) {
                popupMenu.getMenu().add(Menu.NONE, 3, 3,
                        actionButton.getContext().getString(R.string.menu_item_tag_unblock));
            } else {
                popupMenu.getMenu().add(Menu.NONE, 4, 4,
                        actionButton.getContext().getString(R.string.menu_item_tag_block));
            }

            // Delete shows if any one type check passes with its own setting. For example, a
            // transport tag with transport deletion allowed gets it even when bank deletion is
            // off.
            boolean del = false;

            if (tag.isBankCard() && ClientSettings.getInstance().isDeleteBankAllowed()) del = true;

            if (tag.isTransport() && ClientSettings.getInstance().isDeleteTransportAllowed()) del = true;

            if (tag.isVirtual() && ClientSettings.getInstance().isDeleteVirtualAllowed()) del = true;

            if (del) {
                popupMenu.getMenu().add(Menu.NONE, 5, 5,
                        actionButton.getContext().getString(R.string.menu_item_tag_delete_tag));
            }

            // Top-up needs the configured top-up code to be exactly the string "0" and a virtual
            // or transport tag, so bank cards never get it. Comparing with "0".equals means a null
            // code just disables top-up.
            boolean topUp = "0".equals(ClientSettings.getInstance().getTopupCode()) &&
                    (tag.isVirtual() || tag.isTransport());
            if (topUp) {
                popupMenu.getMenu().add(Menu.NONE, 6, 6,
                        actionButton.getContext().getString(R.string.action_top_up0));
            }
        }

        // Item click and dismiss both clear menuOpen; without that the action button would stop
        // opening menus.
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemClick(item));
        popupMenu.setOnDismissListener(menu -> onMenuDismiss(menu));
        popupMenu.show();
    }

    /**
     * Returns true for the ids this holder adds, so the popup treats the click as handled; any
     * other id returns false.
     */
    private boolean onMenuItemClick(MenuItem item) {
        menuOpen = false;

        switch (item.getItemId()) {
            case 1:
            case 2:
                if (listener != null) {
                    listener.onEdit(tagId);
                }
                return true;
            case 3:
                if (listener != null) {
                    listener.onShowInfo(getTagId());
                }
                return true;

            case 4:
                if (listener != null) {
                    listener.onToggleBlock(getTagId());
                }
                return true;
            case 5:
                if (listener != null) {
                    listener.onDelete(getTagId());
                }
                return true;
            case 6:
                if (listener != null) {
                    listener.onTopUp(getTagId());
                }
                return true;
        }

        return false;
    }

    private void onMenuDismiss(PopupMenu menu) {
        menuOpen = false;
    }

    /**
     * Stores the tag id as the default QR tag in secure preferences, tints this button with the
     * accent color at once, and shows a toast before notifying the listener. Other rows keep their
     * old tint until updateDefaultQrTint or bind runs on them.
     */
    private void onSetDefaultQrClick(View v) {
        SecurePreferences.putLong2("qrDefaultTagId", tagId);

        defaultQrButton.setColorFilter(
                ClientSettings.getInstance().getAccentColor());

        Toast.makeText(defaultQrButton.getContext(),
                R.string.msg_set_as_default_qr, Toast.LENGTH_SHORT).show();

        if (listener != null) {
            listener.onSetDefaultQr(tagId);
        }
    }

    /**
     * Detaches the four button handlers, so the row no longer fires callbacks for its last bound
     * id.
     */
    public void clearClickListeners() {
        qrButton.setOnClickListener(null);
        nfcButton.setOnClickListener(null);
        actionButton.setOnClickListener(null);
        defaultQrButton.setOnClickListener(null);
    }

    /**
     * Only greys out a row that is not the given default; a matching row keeps its current tint.
     */
    public void updateDefaultQrTint(long currentDefaultTagId) {
        if (currentDefaultTagId != tagId) {
            defaultQrButton.setColorFilter(
                    androidx.core.content.ContextCompat.getColor(defaultQrButton.getContext(),
                            R.color.colorControlDecorInactive));
        }
    }

    /**
     * menuOpen and tagId are reset first, so handlers attached later act on this tag. A tag that
     * is none of bank, transport or virtual throws IllegalStateException, leaving the row partly
     * bound.
     */
    public void bind(NfcTag tag,
                     boolean nfcAvailable) {
        CommonUtils.log("render tag: " + tag.getType());
        menuOpen = false;
        this.tagId = tag.getId();

        cardNameView.setText(tag.getName());

        if (tag.isBankCard()) {
            cardTypeView.setText(R.string.menu_item_add_bank);
        } else if (tag.isTransport()) {
            cardTypeView.setText(R.string.menu_item_add_transport);
        } else if (tag.isVirtual()) {
            cardTypeView.setText(R.string.menu_item_add_vurtual);
        } else {
            throw new IllegalStateException("Unknown tag type: " + tag.getType());
        }

        // A system block takes precedence over a user block and is drawn fully opaque, while a
        // user block is drawn at 0.7 alpha.
        if (tag.isSystemBlocked()) {
            textBlockView.setVisibility(View.VISIBLE);
            textBlockView.setAlpha(1.0f);
            textBlockView.setText(R.string.item_tag_blocked_system);
        } else if (tag.isUserBlocked()) {
            textBlockView.setVisibility(View.VISIBLE);
            textBlockView.setAlpha(0.7f);
            textBlockView.setText(R.string.item_tag_blocked_user);
        } else {
            textBlockView.setVisibility(View.GONE);
        }

        // Bank cards show the masked PAN in panView and hide the number and account line; other
        // tags show their number and linked account instead.
        if (tag.isBankCard()) {
            cardNumberView.setVisibility(View.INVISIBLE);
            accountContainer.setVisibility(View.GONE);

            // Widen the masked part so the PAN splits into groups of four
            List<String> shifted = CommonUtils.splitIntoChunks(tag.getMaskedPan().replace("**", "******"), 4);

            // Chunks are joined with two spaces, so chunks "1234" and "5678" give "1234  5678".
            StringBuilder panBuilder = new StringBuilder(shifted.get(0));
            for (int i = 1; i < shifted.size(); i++) {
                panBuilder.append("  ").append(shifted.get(i));
            }

            panView.setText(panBuilder.toString());

            panView.setVisibility(View.VISIBLE);
        } else {
            StringBuilder panBuilder;
            // Uses the same joining as for bank cards, but an empty chunk list leaves the number
            // blank instead of calling get(0).
            List<String> shifted = CommonUtils.splitIntoChunks(tag.getNumber(), 4);
            if (shifted.size() > 0) {
                panBuilder = new StringBuilder(shifted.get(0));
                for (int i = 1; i < shifted.size(); i++) {
                    panBuilder.append("  ").append(shifted.get(i));
                }
                cardNumberView.setText(panBuilder.toString());
            } else {
                cardNumberView.setText("");
            }

            accountContainer.setVisibility(View.VISIBLE);

            panView.setVisibility(View.GONE);
            cardNumberView.setVisibility(View.VISIBLE);

            // An account id of 0 skips the store lookup. Both 0 and an id missing from the Account
            // box end in the deleted-account label with an empty balance.
            Account account = tag.getAccountId() == 0 ?
                    null : App.getBoxStore().boxFor(Account.class).get(tag.getAccountId());

            if (account == null) {
                if (deletedAccountName == null)
                    deletedAccountName = textBlockView.getContext().getString(R.string.item_tag_deleted_account_name);
                accountView.setText(deletedAccountName);
                balanceView.setText(null);
            } else {
                accountView.setText(account.getName());
                balanceView.setText(account.getFormattedBalance());
            }
        }

        // QR shows only if every check passes: not blocked, linked to an account, not a bank card,
        // and QR pay enabled in settings. The click listener is cleared when the button is hidden,
        // so a recycled row cannot fire it.
        boolean qrAvailable = true;

        if (tag.isSystemBlocked() || tag.isUserBlocked()) {
            qrAvailable = false;
        }

        if (tag.getAccountId() == 0) {
            qrAvailable = false;
        }

        if (tag.isBankCard()) {
            qrAvailable = false;
        }

        if (!ClientSettings.getInstance().isQrPayAllowed()) {
            qrAvailable = false;
        }

        if (qrAvailable) {
            qrButton.setVisibility(View.VISIBLE);
            qrButton.setOnClickListener(this::onQrClick);
        } else {
            qrButton.setVisibility(View.GONE);
            qrButton.setOnClickListener(null);
        }

        // Starts from the caller's nfcAvailable flag; the checks below can only turn it off.
        boolean nfcAvailable1 = nfcAvailable;

        if (tag.isSystemBlocked() || tag.isUserBlocked()) {
            nfcAvailable1 = false;
        }

        if (!SecurePreferences.getBoolean2("nfcSupported")) {
            nfcAvailable1 = false;
        }

        // Both ids must be positive; a zero or negative account or tag id hides NFC.
        if (tag.getAccountId() <= 0) {
            nfcAvailable1 = false;
        }

        if (tag.getId() <= 0) {
            nfcAvailable1 = false;
        }

        // NFC survives only for a transport tag with NFC pay allowed or a virtual tag with virtual
        // cards allowed. For a bank card both halves are true, so NFC is always hidden.
        if ((!tag.isTransport() || !ClientSettings.getInstance().isNfcPayAllowed())
                && (!tag.isVirtual() || !ClientSettings.getInstance().isVirtualCardAllowed())) {
            nfcAvailable1 = false;
        }

        if (nfcAvailable1) {
            nfcButton.setVisibility(View.VISIBLE);
            nfcButton.setOnClickListener(this::onNfcClick);
        } else {
            nfcButton.setVisibility(View.GONE);
            nfcButton.setOnClickListener(null);
        }

        // Captures this tag object, so the menu uses its state from this bind rather than any
        // later change.
        actionButton.setOnClickListener(v -> showTagMenu(tag, v));

        // The logo shows only for transport or virtual tags, when a provider exists and loadLogo
        // reports success.
        boolean brandingVisible = false;
        if ((tag.isTransport() || tag.isVirtual())) {
            if (brandingHelper != null) {
                boolean brandingAvailable = brandingHelper.loadLogo(brandingLogo);
                brandingVisible = brandingAvailable;
            }
        }
        brandingLogo.setVisibility(brandingVisible ? View.VISIBLE : View.GONE);

        // With no QR prefixes (null or empty), the default-QR button is hidden and gets no new
        // click handler.
        if (ClientSettings.getInstance().getQrPrefixes() == null
                || ClientSettings.getInstance().getQrPrefixes().length <= 0) {
            defaultQrButton.setVisibility(View.GONE);
        } else {
            defaultQrButton.setOnClickListener(this::onSetDefaultQrClick);

            // Greys the button when the stored default id differs from this tag; for the default
            // tag the tint is left as it was.
            if (SecurePreferences.getLong2("qrDefaultTagId") != tag.getId()) {
                defaultQrButton.setColorFilter(
                        androidx.core.content.ContextCompat.getColor(defaultQrButton.getContext(),
                                R.color.colorControlDecorInactive));
            }
        }
    }
}
