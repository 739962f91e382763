/*
 * Wraps a screen header: a branded logo and icon, a text label, and one action button that either
 * runs a plain action or opens a popup menu, whichever was set last. setAction and setMenu each
 * clear the other's state and set the button's click listener and visibility, and the shared click
 * handler tries the action first, then the menu. A separate hidden gesture ties two views
 * together. Long presses on the label step a counter, and long presses on the icon fire the
 * long-press action only when that counter stands at five; both listeners are installed only while
 * such an action is set.
 */
package com.garratro.billet.commonlib.control;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.garratro.billet.commonlib.ViewIds;

public class HeaderActionButton {
    public interface MenuItemListener {
        /**
         * The returned value is handed back as the popup's item-click result.
         */
        boolean onMenuItem(int itemId);
    }

    private final ImageView icon;
    private final ImageButton actionButton;

    private TextView label;

    private Runnable action;
    private Runnable longPressAction;
    private MenuItemListener menuListener = null;
    private int menuResId = 0;
    private PopupMenu popupMenu;
    private int tapCount = 0;
    private int comboCount = 0;
    /**
     * True from the tap that shows the popup until the popup is dismissed, which blocks a second
     * show while it is open.
     */
    private boolean menuShowing = false;

    public HeaderActionButton(View root, String labelText) {
        ImageView logo = root.findViewById(ViewIds.headerLogo);
        ClientSettings.getInstance().setBrandingImage(logo, ClientSettings.getInstance().getHeaderLogo());

        icon = root.findViewById(ViewIds.headerIcon);
        ClientSettings.getInstance().setBrandingImage(icon, ClientSettings.getInstance().getHeaderLogo());

        actionButton = root.findViewById(ViewIds.headerActionButton);
        actionButton.setColorFilter(ClientSettings.getInstance().getAccentColor());

        label = root.findViewById(ViewIds.headerLabel);
        setLabelText(labelText);
    }


    private final View.OnClickListener clickListener = v -> this.onButtonClick(v);

    private final View.OnLongClickListener longClickListener = v -> this.onTapCounterLongPress(v);


    private final View.OnLongClickListener secretLongClickListener = this::onSecretLongPress;



    /**
     * With no listener the click is still reported as handled.
     */
    private boolean dispatchMenuItem(MenuItem menuItem) {
        if (menuListener != null) {
            return menuListener.onMenuItem(menuItem.getItemId());
        }
        return true;
    }

    private void onMenuDismiss(PopupMenu menu) {
        menuShowing = false;
    }

    /**
     * A non-null action wins; the menu branch needs both a non-zero resource id and a listener.
     */
    private void onButtonClick(View v) {
        if (action != null) {
            action.run();
        } else {
            if (menuResId != 0 && menuListener != null) {
                //noinspection ConstantConditions
                if (!menuShowing) {
                    menuShowing = true;
                } else {
                    return;
                }

                // The popup is built once and reused. A later setMenu with another resource id
                // drops it so the new menu is inflated on the next tap.
                if (popupMenu == null) {
                    popupMenu = new PopupMenu(v.getContext(), v);
                    popupMenu.inflate(menuResId);
                    popupMenu.setOnMenuItemClickListener(item -> dispatchMenuItem(item));
                    popupMenu.setOnDismissListener(menu -> onMenuDismiss(menu));
                }

                popupMenu.show();
            }
        }
    }

    private boolean onTapCounterLongPress(View v) {
        // Counts 1 to 5 and then wraps: the sixth long press sets it back to 0, so seven presses
        // leave it at 1.
        if (++tapCount > 5) {
            tapCount = 0;
        }

        ViewUtils.vibrate(label.getContext(), 100L);
        return true;
    }

    // The hidden action runs once the label counter stands at five and the icon has been long-pressed three times.
    @SuppressWarnings("UnusedParameters")
    private boolean onSecretLongPress(View view) {
        long duration;

        // The order of the checks matters: comboCount advances only while tapCount is 5, and the
        // action fires only on the press that makes it exactly 3. Later presses push it past 3
        // without firing until setLongPressAction resets both counters.
        if (tapCount == 5 && ++comboCount == 3 && longPressAction != null) {
            label.post(longPressAction);
            // The longer vibration signals that the hidden action was triggered.
            duration = 500;
        } else {
            duration = 100;
        }

        ViewUtils.vibrate(label.getContext(), duration);
        return true;
    }

    public void dismissMenu() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    public View getButton() {
        return actionButton;
    }

    /**
     * Resetting both counters starts the gesture over; a null action removes both long-press
     * listeners.
     */
    public void setLongPressAction(Runnable aLongPressAction) {
        tapCount = 0;
        comboCount = 0;
        this.longPressAction = aLongPressAction;

        label.setOnLongClickListener(aLongPressAction == null ? null : longClickListener);
        icon.setOnLongClickListener(aLongPressAction == null ? null : secretLongClickListener);
    }

    public void setLabelText(String labelText) {
        if (label != null) {
            label.setTextColor(ClientSettings.getInstance().getPrimaryDarkColor());
            label.setText(labelText);
        }
    }

    /**
     * Clears any plain action. The popup is dropped only when the resource id changes, so setting
     * the same id keeps the already inflated menu. A null listener hides the button with
     * INVISIBLE, which keeps its layout space.
     */
    public void setMenu(int menuResId, MenuItemListener menuListener) {
        action = null;
        this.menuListener = menuListener;
        if (this.menuResId != menuResId && popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        this.menuResId = menuResId;

        //noinspection ConstantConditions
        if (menuListener != null) {
            actionButton.setOnClickListener(clickListener);
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setOnClickListener(null);
            actionButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setAction(Runnable anAction) {
        // Clears the menu settings so the click handler takes the action branch; a null action
        // hides the button while keeping its space.
        menuResId = 0;
        menuListener = null;
        action = anAction;

        if (action != null) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(clickListener);

        } else {
            actionButton.setVisibility(View.INVISIBLE);
            actionButton.setOnClickListener(null);
        }
    }
}
