/*
 * Tip content that shows a text resource and a reset button, inflated from one of two layouts
 * chosen by alternateLayout.
 */
package com.garratro.billet.commonlib.tip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.LayoutIds;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.control.CommonButtonImage;

public class ResetTipContent extends TipContent {

    private boolean alternateLayout;
    private int textRes;

    ResetTipContent(int textRes, boolean alternateLayout) {
        this.alternateLayout = alternateLayout;
        this.textRes = textRes;
    }

    @Override
    public View createView(
            Context context, Tip owner, ViewGroup parent) {

        View view = LayoutInflater.from(context).inflate(
                alternateLayout
                        ? LayoutIds.tipLayoutAlternate
                        : LayoutIds.tipLayout,
                parent, false);

        ((TextView) view.findViewById(ViewIds.tipText)).setText(textRes);

        ((CommonButtonImage) view.findViewById(ViewIds.tipResetButton)).setOnClickListener(v -> {
            // Clearing the listener first makes repeat taps do nothing while the tip animates out.
            // The tap then resets the tip settings and dismisses the owner with true, so its
            // dismiss listener is notified.
            v.setOnClickListener(null);

            App.resetTipSettings(true);
            owner.dismiss(true);
        });

        return view;
    }
}
