/*
 * Dialog for choosing the size and icon of the stop markers on the map; it opens with the current
 * values and reports the new ones to the host through MapSettingsListener. onCreate fills sizeDp
 * and iconRes from the arguments. onCreateView styles the header and footer, wires a seek bar that
 * resizes a live icon preview and a spinner of five named icons, and preloads both with the
 * current values. SET sends the seek bar's progress and the chosen icon's resource id, then
 * dismisses; cancel only dismisses.
 */
package com.garratro.billet.clientv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.util.Pair;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.SpinnerSquareDrawable;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class MapSettingsDialog extends AppCompatDialogFragment
{
    interface MapSettingsListener {
        void onSettingsConfirmed(int sizeDp, int iconRes);
    }

    /**
     * Argument keys shared by newInstance and onCreate; both sides must use the same names.
     */
    private final static String argSizeDp = "argSizeDp";
    private final static String argIconRes = "argIconRes";

    private MapSettingsListener listener;
    private ImageView iconPreview;
    private SeekBar sizeSeekBar;
    private SpinnerSquareDrawable iconSpinner;
    @SuppressWarnings("FieldCanBeLocal")
    private int sizeDp;
    @SuppressWarnings("FieldCanBeLocal")
    private int iconRes;

    public static MapSettingsDialog newInstance(int sizeDp, int iconRes) {
        Bundle args = new Bundle();
        args.putInt(argSizeDp, sizeDp);
        args.putInt(argIconRes, iconRes);
        MapSettingsDialog fragment = new MapSettingsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public MapSettingsDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);

        if (getArguments() != null) {
            // Missing arguments fall back to 16 dp and the darker blue stop icon; with no Bundle
            // at all, both fields stay 0.
            sizeDp = getArguments().getInt(argSizeDp, 16);
            iconRes = getArguments().getInt(argIconRes, R.mipmap.marker_stop_normal);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A single radius, 16 dp converted to pixels, is used for the rounded corners of both the
        // header and the footer.
        int cornerRadius = ViewUtils.dpToPx(getContext(), 16);
        View fragmentView = inflater.inflate(R.layout.dialog_map_settings, null);

        TextView header = fragmentView.findViewById(R.id.d_map_settings_header);
        GradientDrawable headerBackground = new GradientDrawable();
        headerBackground.setShape(GradientDrawable.RECTANGLE);
        headerBackground.setColor(ClientSettings.getInstance().getPrimaryDarkColor());
        // setCornerRadii takes x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so here only the two top corners are rounded.
        float [] headerCorners = new float[8];
        headerCorners[0] = headerCorners[1] = cornerRadius;
        headerCorners[2] = headerCorners[3] = cornerRadius;
        headerCorners[4] = headerCorners[5] = 0f;
        headerCorners[6] = headerCorners[7] = 0f;
        headerBackground.setCornerRadii(headerCorners);
        header.setBackground(headerBackground);

        LinearLayout footer = fragmentView.findViewById(R.id.d_map_settings_footer);
        GradientDrawable footerBackground = new GradientDrawable();
        footerBackground.setShape(GradientDrawable.RECTANGLE);
        // Opaque white, as an ARGB value with full alpha.
        footerBackground.setColor(0xFFFFFFFF);
        float [] footerCorners = new float[8];
        footerCorners[0] = footerCorners[1] = 0f;
        footerCorners[2] = footerCorners[3] = 0f;
        footerCorners[4] = footerCorners[5] = 0f;
        // Only the last pair is set, so only the bottom-left corner of the footer is rounded.
        footerCorners[6] = footerCorners[7] = cornerRadius;
        footerBackground.setCornerRadii(footerCorners);
        footer.setBackground(footerBackground);

        TextView sizeTextView = fragmentView.findViewById(R.id.f_map_settings_txt_size);
        iconPreview = fragmentView.findViewById(R.id.f_map_settings_icon_size);
        sizeSeekBar = fragmentView.findViewById(R.id.d_map_settings_seeker_size);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress is shown as a plain number in dp. The preview square gets the same
                // value converted to pixels, so 24 becomes 24 times the screen density.
                sizeTextView.setText(progress + "");

                int sizePx = ViewUtils.dpToPx(getContext(), progress);
                // Width and height are changed on the existing layout params, so requestLayout is
                // needed for the new size to take effect.
                iconPreview.getLayoutParams().width = iconPreview.getLayoutParams().height = sizePx;
                iconPreview.requestLayout();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Setting the progress after the listener is attached lets the label and the preview pick
        // up the starting size. SeekBar notifies only when the value actually changes, so a
        // starting size of 0 leaves them as inflated.
        sizeSeekBar.setProgress(sizeDp);

        iconSpinner = fragmentView.findViewById(R.id.d_map_settings_spinner_icon);
        iconSpinner.setLabel("Select icon");
        iconSpinner.setOnSelectListener(item -> applyIconPreview(item));
        // Each entry pairs a label with a mipmap resource id; applyIconPreview and onSetClicked
        // both read the id as the pair's second value.
        List icons = new ArrayList<>();
        icons.add(Pair.create("Light blue stop", R.mipmap.marker_stop_normal_lb));
        icons.add(Pair.create("Darker blue stop", R.mipmap.marker_stop_normal));
        icons.add(Pair.create("Red dot", R.mipmap.marker_stop_normal_dot_red));
        icons.add(Pair.create("Blue ring", R.mipmap.marker_stop_normal_ring));
        icons.add(Pair.create("Blue ring with shadow", R.mipmap.marker_stop_normal_ring_shadow));
        iconSpinner.setValues(icons);
        // The selection is requested with a pair that carries only the resource id and an empty
        // label.
        iconSpinner.selectItem(Pair.create("", iconRes));
        iconPreview.setImageResource(iconRes);

        CommonButtonLightAccent cancelButton = fragmentView.findViewById(R.id.ac_addaccount_cancel);
        cancelButton.setOnClickListener(view -> this.dismiss());

        CommonButtonLight setButton = fragmentView.findViewById(R.id.ac_addaccount_add);
        setButton.setText("SET");
        setButton.setOnClickListener(view -> onSetClicked(view));

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MapSettingsListener) {
            listener = (MapSettingsListener) context;
        } else if (getParentFragment() instanceof MapSettingsListener) {
            listener = (MapSettingsListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + MapSettingsListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void applyIconPreview(Pair item) {
        iconPreview.setImageResource((Integer) item.second);
    }

    private void onSetClicked(View view) {
        if( listener != null ) {
            // The size is the seek bar's current progress in dp, and the icon is the resource id
            // held as the second value of the selected spinner pair.
            listener.onSettingsConfirmed(sizeSeekBar.getProgress(), (Integer) ((Pair) iconSpinner.getItem()).second);
        }
        // The dialog closes even when no host is attached to receive the values.
        this.dismiss();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
