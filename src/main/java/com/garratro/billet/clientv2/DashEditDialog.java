/*
 * Edits one Dash in place. onCreate takes it from the "argCard" argument or makes a new one,
 * onCreateView fills the text fields at once, and populatePeriods fills the four spinners in a
 * post 200 ms later. On save, every field is copied back into that same Dash; an empty description
 * stops before any change, and a bad order stops after the other fields are written. On success it
 * calls onEditConfirmed and dismisses. The host activity or parent fragment must implement
 * DashEditListener.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.chart.model.AggregateMode;
import com.garratro.billet.clientv2.chart.model.ChartStyle;
import com.garratro.billet.clientv2.chart.model.GroupingMode;
import com.garratro.billet.clientv2.chart.model.PeriodPreset;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonSpinner;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.data.dto.Dash;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that edits a Dash's description, chart type, grouping, value, display order and last
 * period. It passes the edited dash to the listener.
 */
public class DashEditDialog extends DialogFragment {
   //== Interfaces ===============================================================================

   public interface DashEditListener extends BaseFragmentListener {
      /**
       * Receives the instance read from the arguments, already changed in place.
       */
      void onEditConfirmed(Dash dash);
   }

   //== Fields ===================================================================================

   private final Runnable  periodUpdater = this::populatePeriods;
   /**
    * Set once in onCreate and never replaced, so edits written on save land on the object given to
    * newInstance's arguments.
    */
   private       Dash      dash;
   private       CommonText descText;
   private       CommonSpinner typeSpinner;
   private CommonSpinner groupingSpinner;
   private CommonSpinner      aggregateSpinner;
   private CommonSpinner      periodSpinner;
   private CommonText orderText;

   /**
    * Set in onAttach and cleared in onDetach; save still dismisses when it is null.
    */
   private       DashEditListener listener = null;
   private final View.OnClickListener saveClickListener = this::onSaveClick;

   //== Static Methods ===========================================================================

   @NonNull
   public static DashEditDialog newInstance(Dash dash) {
      final DashEditDialog dialog = new DashEditDialog();
      final Bundle arg = new Bundle();
      // The key must match the one read in onCreate.
      arg.putParcelable("argCard", dash);
      dialog.setArguments(arg);

      return dialog;
   }

   //== Private/Protected Methods ================================================================

   private void populatePeriods() {
      // Runs 200 ms after view creation. It exits if any spinner is not yet bound or the dialog is
      // detached. Chart type, grouping and value show the dash's own; a new dash's show the first.
      if (groupingSpinner == null
            ||
            aggregateSpinner == null
            ||
            periodSpinner == null
            ||
            typeSpinner == null
            ||
            getContext() == null) {
         return;
      }
      // The spinner shows localized labels, while dash.lastPeriod stores the enum name. Each label
      // is mapped back to its enum and compared by name, and when none matches no label is
      // selected silently.
      periodSpinner.setValues(PeriodPreset.getLocalizedLabels(getContext()));
      for (String label : PeriodPreset.getLocalizedLabels(getContext())) {
         if (PeriodPreset.fromLocalizedLabel(getContext(), label).name().equals(dash.lastPeriod)) {
            periodSpinner.selectValueSilently(label);
         }
      }
      // Values are the enum constant names, so diagramType, grouping and aggregation store those
      // raw names.
      typeSpinner.setValues(names(ChartStyle.values()));
      typeSpinner.selectValueSilently(dash.diagramType);
      groupingSpinner.setValues(names(GroupingMode.values()));
      groupingSpinner.selectValueSilently(dash.grouping);
      aggregateSpinner.setValues(names(AggregateMode.values()));
      aggregateSpinner.selectValueSilently(dash.aggregation);
   }

   /**
    * Keeps the declaration order given by values().
    */
   private static List<String> names(Enum<?>[] values) {
      List<String> names = new ArrayList<>();
      for (Enum<?> value : values) {
         names.add(value.name());
      }
      return names;
   }

   private void onSaveClick(View v) {
      if (getContext() == null) {
         return;
      }
      // An empty description blocks the save and only recolours the field.
      if (!TextUtils.isEmpty(descText.getText())) {
         // Description, chart and period are written to dash before the order is parsed, so a
         // rejected order still leaves these fields changed on this dash.
         dash.description = descText.getText();
         dash.diagramType = typeSpinner.getText();
         dash.grouping = groupingSpinner.getText();
         dash.aggregation = aggregateSpinner.getText();
         // Maps the shown label back to its enum name, the reverse of the lookup in
         // populatePeriods.
         dash.lastPeriod = PeriodPreset.fromLocalizedLabel(getContext(), periodSpinner.getText()).name();
         try {
            // Order must parse as an int. On failure the field is replaced with its sanitized text
            // and the dialog stays open for another try.
            dash.order = Integer.parseInt(orderText.getText());
         }
         catch (NumberFormatException e) {
            orderText.setText(ViewUtils.sanitizeNumber(orderText.getText()));
            orderText.applyDefaultColors();
            return;
         }

         if (listener != null) {
            listener.onEditConfirmed(dash);
         }

         // Dismisses even when no listener is attached.
         dismiss();
      }
      else {
         descText.applyDefaultColors();
      }
   }

   /**
    * Runs on the keyboard's Done action. The keyboard is hidden only when the order parses;
    * otherwise the field is sanitized as on save.
    */
   private void validateOrder() {
      try {
         Integer.parseInt(orderText.getText());
      }
      catch (NumberFormatException e) {
         orderText.setText(ViewUtils.sanitizeNumber(orderText.getText()));
         orderText.applyDefaultColors();
         return;
      }
      orderText.setKeyboardVisible(false);
   }

   private void onCancelClick(View v) {
      dismiss();
   }

   //== Lifecycle and related ====================================================================

   public DashEditDialog() {
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // The activity is tried first, then the parent fragment; if neither implements the
      // interface, attaching fails.
      if (!(context instanceof DashEditListener)) {
         if (!(getParentFragment() instanceof DashEditListener)) {
            throw new RuntimeException(this.getClass().getSimpleName() + " can be attached only to " + DashEditListener.class.getSimpleName() + " implementation.");
         }
         listener = (DashEditListener) getParentFragment();
      } else {
         listener = (DashEditListener) context;
      }
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setStyle(STYLE_NO_TITLE, R.style.MainDialog);

      // Without arguments the dialog edits a fresh Dash.
      if (getArguments() != null)
         dash = getArguments().getParcelable("argCard");
      else
         dash = new Dash();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final View v = inflater.inflate(R.layout.dialog_dash_edit, container, false);

      descText = v.findViewById(R.id.d_edit_dash_desc);
      descText.setText(dash.description);
      // Next moves focus to the order field only when a description is present.
      descText.setEditorAction(EditorInfo.IME_ACTION_NEXT, () -> {
         if (TextUtils.isEmpty(descText.getText()))
            descText.applyDefaultColors();
         else {
            orderText.requestInputFocus();
         }
      });

      typeSpinner = v.findViewById(R.id.d_edit_dash_type);
      groupingSpinner = v.findViewById(R.id.d_edit_dash_grouping);
      aggregateSpinner = v.findViewById(R.id.d_edit_dash_aggregate);
      periodSpinner = v.findViewById(R.id.d_edit_dash_period);

      orderText = v.findViewById(R.id.d_edit_dash_order);
      // Concatenation turns the int into text for the field.
      orderText.setText("" + dash.order);
      orderText.setEditorAction(EditorInfo.IME_ACTION_DONE, this::validateOrder);

      ((CommonButtonLight) v.findViewById(R.id.d_edit_dash_btn_save)).setOnClickListener(saveClickListener);
      ((CommonButtonLightAccent) v.findViewById(R.id.d_edit_dash_btn_cancel)).setOnClickListener(this::onCancelClick);

      // Spinners are filled only after this delay; populatePeriods exits if views are missing or
      // the dialog is detached by then.
      descText.postDelayed(periodUpdater, 200);

      return v;
   }

   @Override
   public void onDetach() {
      super.onDetach();
      // Prevents a callback to a host that is gone.
      listener = null;
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
   }

   @Override
   public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
      super.onViewStateRestored(savedInstanceState);
   }

   @Override
   public String toString() {
      return getClass().getSimpleName();
   }
}
