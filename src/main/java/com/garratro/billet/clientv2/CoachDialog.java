/*
 * Seat-picking dialog for train passengers that gets the passenger list and a journey step through
 * its arguments and draws the current coach as one bitmap of 64dp seat tiles. The user assigns
 * seats by tapping that bitmap. The spinner chooses which passenger a tap acts on, and the tag
 * list switches coaches by rebuilding coachLayout and redrawing. renderCoach must run before any
 * tap, because it creates the canvas field that onCoachTouch draws on, so initCoach posts it after
 * building the first layout. Seat choices are written straight into the TrainPerson objects, and
 * save hands that same list to the listener once each passenger has a coach and a seat.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.TagList;
import com.garratro.billet.clientv2.map.RawCoachLayout;
import com.garratro.billet.clientv2.map.RawSeat;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import com.garratro.billet.commonlib.bitmapzoom.ImageViewTouch;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonSpinner;
import com.garratro.billet.commonlib.control.ExpandableTextView;
import com.garratro.billet.commonlib.data.dtotrain.CoachSeats;
import com.garratro.billet.commonlib.data.dtotrain.JourneyStep;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host activity or parent fragment must implement CoachListener, or onAttach throws.
 */
public class CoachDialog extends AppCompatDialogFragment {

   /**
    * Receives the same TrainPerson objects passed in, with coach, seat, price, seatId and
    * workOrderId set by taps.
    */
   public interface CoachListener {
      void onSeatsChosen(List<TrainPerson> persons);
   } // interface CoachListener


   /**
    * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
    * constants.
    */
   private static final String ARG_PERSONS = "argPersons";
   private static final String ARG_STEP    = "argTravelStep";

   /**
    * Set in onAttach and cleared in onDetach; onSaveClick does nothing while it is null.
    */
   private CoachListener listener;
   private final View.OnClickListener cancelClickListener = this::onCancelClick;
   private final View.OnClickListener saveClickListener = this::onSaveClick;
   private ExpandableTextView errorView;
   private ExpandableTextView messageView;
   private ImageViewTouch coachImage;
   private CommonButtonLight saveButton;
   private CommonSpinner passengerSpinner;
   private List<TrainPerson> persons;
   private JourneyStep travelStep;
   private TagList coachTags;
   private RawCoachLayout coachLayout;
   private Paint selectedPaint;
   private Paint occupiedPaint;
   /**
    * Seat numbers in the shown coach that belong to passengers other than the selected one. It is
    * rebuilt on every renderCoach, and onCoachTouch skips these seats so two passengers cannot
    * share one.
    */
   private final List<String> occupiedSeats = new ArrayList<>();
   private final View.OnClickListener numberClickListener = this::onNumberClick;
   private final TagList.OnTagStateChangeListener tagStateListener = this::onTagStateChanged;
   private final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
         // Redraws so the newly selected passenger's seat turns green and the others' turn blue;
         // renderCoach reads the spinner text to decide which is which.
         ViewUtils.post(CoachDialog.this::renderCoach);
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) { }
   };
   /**
    * Canvas over the bitmap from the latest renderCoach; it is null until the first render, and
    * taps paint highlights into it directly.
    */
   private Canvas canvas;
   private final ImageViewTouch.SingleTapListener touchListener = this::onCoachTouch;

   private void onCancelClick(View view) {
      dismiss();
   }

   private void onSaveClick(View view) {
      // No callback is possible after onDetach, so the dialog stays open instead of dropping the
      // choices.
      if (getContext()==null || listener == null) {
         return;
      }

      // Stops at the first passenger without a coach or seat. Deselecting a seat clears only seat
      // and keeps coach, and this check still catches that.
      for (TrainPerson person: persons) {
         if (TextUtils.isEmpty(person.coach) || TextUtils.isEmpty(person.seat)) {
            showError("Choose seat for "+ person.getNameFull() + " to continue");
            return;
         }
      }

      // The list holds the original objects changed in place, not copies.
      listener.onSeatsChosen(persons);
      dismiss();
   }

   private void onCoachTouch(MotionEvent e, int x, int y) {
      // The passenger whose name appears in the spinner text is the one this tap assigns or
      // clears.
      final TrainPerson person = findSelectedPerson();
      Paint clearPaint = new Paint();
      // SRC mode makes a redrawn tile replace the pixels under it, which erases a green highlight
      // that was blended on earlier.
      clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

      for (RawSeat seat: coachLayout.seats) {

         // Unavailable seats and seats held by other passengers ignore taps entirely.
         if (seat.unavailable || occupiedSeats.contains(seat.number)) {
            continue;
         }
         else if (!seat.contains(x, y)) {
            continue;
         }
         else {

            // Tapping the passenger's own current seat deselects it: the plain tile is painted
            // back and seat is emptied, while coach keeps its value.
            if (seat.number.equals(person.seat) && coachLayout.name.equals(person.coach)) {
               Bitmap seatBitmap = renderSeat(seat);
               canvas.drawBitmap(seatBitmap, null, seat.getBounds(), clearPaint);
               person.seat = "";
            }
            else {
               //clear previous seat
               RawSeat prevSeat = coachLayout.name.equals(person.coach) ? coachLayout.findSeat(person.seat) : null;
               if (prevSeat != null) {
                  Bitmap bmp = renderSeat(prevSeat);
                  canvas.drawBitmap(bmp, null, prevSeat.getBounds(), clearPaint);
               }

               if (seat.number.equals(person.seat) && coachLayout.name.equals(person.coach)) {
                  person.seat = "";
                  person.coach = "";
                  passengerSpinner.replaceSelectedValue(person.getNameFull(), true);
               }
               else {
                  // The highlight is drawn before the fields change. The price is seat.cost
                  // converted to major units of the currency from ClientSettings.
                  canvas.drawRect(seat.getBounds(), selectedPaint);

                  person.seat = seat.number;
                  person.coach = coachLayout.name;
                  person.price = CurrencyUnit.forCode(ClientSettings.getInstance().getCurrency()).toMajorUnits(seat.cost);
                  person.seatId = seat.id;
                  person.workOrderId = coachLayout.orderId;
                  // Rewrites the spinner entry as "name / coach / seat", the same format
                  // onCreateView builds, so findSelectedPerson still finds the name in it.
                  passengerSpinner.replaceSelectedValue(person.getNameFull() + " / " + person.coach + " / " + person.seat, true);
               }
            }
            // The bitmap was changed in place, so the view must be told to redraw it.
            coachImage.invalidate();
            // Only the first seat whose area contains the tap is handled.
            break;
         }
      }
   }

   private void bindTags() {
      // Adds one tag per boarding point and marks as chosen the one whose name equals the coach
      // now shown.
      final List<CoachSeats> points = travelStep.getBoardingPoints();

      for (CoachSeats coach : points) {
         coachTags.addUniqueTag(coach.getPointName(),coachLayout.name.equals(coach.getPointName()));
      }

      // Clicks on the tags go to onNumberClick.
      coachTags.setOnClickListener(numberClickListener);
   }

   private void bindPassengerSpinner() {
      // Bound only after initCoach has posted the first render, so a selection event never arrives
      // before there is a canvas.
      passengerSpinner.setOnSelectListener(itemSelectedListener);
   }

   /**
    * Puts both values into arguments so they survive the fragment being recreated.
    */
   public static CoachDialog newInstance(final ArrayList<TrainPerson> persons, JourneyStep step) {
      final CoachDialog dialog = new CoachDialog();
      final Bundle arg = new Bundle();
      arg.putParcelableArrayList(ARG_PERSONS, persons);
      arg.putParcelable(ARG_STEP, step);
      dialog.setArguments(arg);
      return dialog;
   }

   private void renderCoach() {
      ViewUtils.log("----- RENDER COACH SIMPLE");

      // A fresh bitmap of maxX by maxY is made on every call, so highlights drawn by earlier taps
      // are thrown away and rebuilt from the persons below.
      Bitmap bitmap = Bitmap.createBitmap(coachLayout.maxX, coachLayout.maxY, Bitmap.Config.ARGB_8888);
      canvas = new Canvas(bitmap);

      Paint rectColor = new Paint();
      rectColor.setColor(0xFFFFFFFF);
      rectColor.setStyle(Paint.Style.FILL_AND_STROKE);
      Rect myRect = new Rect(0, 0, coachLayout.maxX, coachLayout.maxY);
      canvas.drawRect(myRect, rectColor);

      Paint clearPaint = new Paint();
      clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

      for (RawSeat seat: coachLayout.seats) {
         Bitmap seatBitmap = renderSeat(seat);
         // Each tile goes at the seat's x,y, sized by the tile bitmap, which is 64dp square.
         canvas.drawBitmap(seatBitmap, null, new Rect(seat.x, seat.y, seat.x + seatBitmap.getWidth(), seat.y + seatBitmap.getHeight()), clearPaint);
      }

      // Cleared first so passengers moved to another coach or deselected no longer lock their old
      // seat.
      occupiedSeats.clear();
      for (TrainPerson person : persons) {
         if (coachLayout.name.equals(person.coach) && !TextUtils.isEmpty(person.seat)) {
            RawSeat seat = coachLayout.findSeat(person.seat);
            if (seat != null) {

               // With spinner text "Ann / 3 / 12", Ann's seat in this coach is drawn green and
               // stays tappable, while every other passenger's seat here is drawn blue and locked.
               if (passengerSpinner.getText().startsWith(person.getNameFull())) {
                  canvas.drawRect(seat.getBounds(), selectedPaint);
               } else {
                  occupiedSeats.add(person.seat);
                  canvas.drawRect(seat.getBounds(), occupiedPaint);
               }
            }
         }
      }

      // Fit-to-screen scales the whole coach bitmap into the view.
      coachImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
      coachImage.setImageBitmap(bitmap);
   }


   /**
    * Runs 100 ms after onCreateView. It needs at least one boarding point, since get(0) throws on
    * an empty list. It then posts the three steps in order: tags, render, spinner listener.
    */
   private void initCoach() {
      if (getContext() == null) {
         return;
      }

      coachImage.setDoubleTapEnabled(false);
      coachImage.setScaleEnabled(true); // or false to make image fixed and occupy whole space of screen
      coachImage.setQuickScaleEnabled(false);
      coachImage.setSingleTapListener(touchListener);

      coachLayout = new RawCoachLayout(travelStep.getBoardingPoints().get(0), getContext());
      ViewUtils.post(CoachDialog.this::bindTags);
      ViewUtils.post(CoachDialog.this::renderCoach);
      ViewUtils.post(CoachDialog.this::bindPassengerSpinner);
   }


   /**
    * Does nothing before onCreateView has found errorView.
    */
   private void showError(final String msg) {
      if (errorView != null) {
         errorView.setString(msg);
      }
   }

   /**
    * Matches the clicked tag's text to a boarding point name. There is no break, so each matching
    * point rebuilds and redraws, and the last match is what stays shown.
    */
   private void onNumberClick(View v) {
      if (v instanceof TextView) {
         final String number = ((TextView) v).getText().toString();
         if (!TextUtils.isEmpty(number)) {
            for (CoachSeats coach: travelStep.getBoardingPoints()) {
               if (coach.getPointName().equals(number)) {
                  coachLayout = new RawCoachLayout(coach, v.getContext());
                  renderCoach();
               }
            }

         }
      }
   }

   // рисуем плитку кресла: номер, цена (для свободного) и значок
   private Bitmap renderSeat(RawSeat seatLayout) {

      // The 64dp tile puts a 24dp icon 20dp from the top and left edges; 20 + 24 + 20 = 64, so the
      // icon sits centred. The number's baseline is 12 + 4 = 16dp from the top.
      final int microsoftRecommendedTouchSize = ViewUtils.dpToPx(getContext(), 64);
      final int seatPicSize = ViewUtils.dpToPx(getContext(), 24);
      final int seatPicMargin = ViewUtils.dpToPx(getContext(), 20);
      final int textSize = ViewUtils.dpToPx(getContext(), 12);
      final int margin = ViewUtils.dpToPx(getContext(),4);
      final int border = ViewUtils.dpToPx(getContext(),1);

      Bitmap bitmap = Bitmap.createBitmap(microsoftRecommendedTouchSize, microsoftRecommendedTouchSize, Bitmap.Config.ARGB_8888);

      Paint rectColor = new Paint();
      rectColor.setColor(0xFFFFFFFF);
      rectColor.setStyle(Paint.Style.FILL_AND_STROKE);
      Rect myRect = new Rect(0, 0, microsoftRecommendedTouchSize, microsoftRecommendedTouchSize);
      Canvas seatCanvas = new Canvas(bitmap);
      seatCanvas.drawRect(myRect, rectColor);

      Paint clearPaint = new Paint();
      clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
      clearPaint.setAntiAlias(true);

      Paint textPaint = new Paint();
      textPaint.setTextSize(textSize);
      textPaint.setAntiAlias(true);
      textPaint.setTextAlign(Paint.Align.LEFT);

      // Unavailable seats show the occupied icon and no price; free seats show a price and the
      // free icon.
      boolean busy = seatLayout.unavailable;
      if (busy) {
         textPaint.setColor(0xFF000000);
         seatCanvas.drawText(seatLayout.number, margin, textSize+margin, textPaint);
         Bitmap seat = drawableToBitmap(ContextCompat.getDrawable(getContext(), R.drawable.ic_seat_occupied_24), seatPicSize);
         seatCanvas.drawBitmap(seat, null, new Rect(seatPicMargin, seatPicMargin, seatPicMargin+seat.getWidth(), seatPicMargin+seat.getHeight()), clearPaint);
      }
      else {
         textPaint.setColor(0xFF000000);
         seatCanvas.drawText(seatLayout.number, margin, textSize+margin, textPaint);
         // The price uses the same major-unit conversion as onCoachTouch, with two decimals,
         // right-aligned at the tile's bottom-right corner.
         String cost = DateFormatUtils.formatAmount(CurrencyUnit.forCode(ClientSettings.getInstance().getCurrency()).toMajorUnits(seatLayout.cost), 2);
         textPaint.setTextAlign(Paint.Align.RIGHT);
         seatCanvas.drawText(cost, bitmap.getWidth()-margin, bitmap.getHeight()-margin, textPaint);

         Bitmap seat = drawableToBitmap(ContextCompat.getDrawable(getContext(), R.drawable.ic_seat_free_24), seatPicSize);
         seatCanvas.drawBitmap(seat, null, new Rect(seatPicMargin, seatPicMargin, seatPicMargin+seat.getWidth(), seatPicMargin+seat.getHeight()), clearPaint);
      }

      Paint paint = new Paint();
      paint.setColor(0xFFCCCCCC); //CCCCCC
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(border);
      // A 1dp grey outline separates tiles that touch.
      seatCanvas.drawRect(0f, 0f, bitmap.getWidth(), bitmap.getHeight(), paint);

      return bitmap;
   }

   // смотрим спиннер и ищем пассажира, имя которого содержится в тексте спиннера
   private TrainPerson findSelectedPerson() {
      // Uses contains because spinner entries may carry a " / coach / seat" suffix. When one full
      // name is part of another, the passenger earlier in persons wins.
      if (TextUtils.isEmpty(passengerSpinner.getText()))
         return null;
      for (TrainPerson p: persons) {
         if (passengerSpinner.getText().contains(p.getNameFull())) {
            return p;
         }
      }
      // Null when no name matches.
      return null;
   }

   /**
    * Makes a square of pictureSize, fills it white and stretches the drawable over it, so
    * transparent parts of the icon come out white.
    */
   private Bitmap drawableToBitmap(Drawable drawable, final int pictureSize) {
      Bitmap bitmap = Bitmap.createBitmap(pictureSize, pictureSize, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);

      Paint modePaint = new Paint();
      modePaint.setColor(0xFFFFFFFF);
      Rect paintedRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
      canvas.drawRect(paintedRect, modePaint);

      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);

      return bitmap;
   }

   /**
    * Looks the tag up among service points, not boarding points, and rebuilds whatever the
    * isChosen value, so deselecting a tag also redraws.
    */
   private void onTagStateChanged(String tag, boolean isChosen) {
      for (CoachSeats coach: travelStep.getServicePoints()) {
         if (coach.getPointName().equals(tag)) {
            coachLayout = new RawCoachLayout(coach, coachTags.getContext());
            renderCoach();
         }
      }
   }

   //== Override methods (generic) ===============================================================

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // The activity is tried first, then the parent fragment.
      if (!(context instanceof CoachListener)) {
         if (!(getParentFragment() instanceof CoachListener)) {
            throw new RuntimeException(
                  this.getClass().getSimpleName() + " can be attached only to " + CoachListener
                        .class.getSimpleName() + " implementation.");
         }
         listener = (CoachListener) getParentFragment();
      }
      else {
         listener = (CoachListener) context;
      }
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);

      // Without arguments, persons and travelStep stay null.
      if (getArguments() != null) {
         persons = getArguments().getParcelableArrayList(ARG_PERSONS);
         travelStep = getArguments().getParcelable(ARG_STEP);
      }

      setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final View v = inflater.inflate(R.layout.dialog_coach_ex, container, false);

      errorView = v.findViewById(R.id.f_common_msg_error);
      messageView = v.findViewById(R.id.f_common_msg_message);
      coachImage = v.findViewById(R.id.d_coach_image);

      ((CommonButtonLightAccent) v.findViewById(R.id.d_coach_btn_cancel)).setOnClickListener(cancelClickListener);
      saveButton = v.findViewById(R.id.d_coach_btn_save);
      saveButton.setOnClickListener(saveClickListener);

      // passengerSpinner
      passengerSpinner = v.findViewById(R.id.d_coach_passenger);
      List<String> passSpinnerValues = new ArrayList<>();
      // Passengers who already have a seat appear as "name / coach / seat"; the others appear by
      // name alone.
      for (TrainPerson person : persons) {
         String value = person.getNameFull();
         if (!TextUtils.isEmpty(person.seat) && !TextUtils.isEmpty(person.coach)) {
            value = value + " / " + person.coach + " / " + person.seat;
         }
         passSpinnerValues.add(value);
      }
      // Sorting makes the spinner order differ from persons, which is why every lookup matches
      // names rather than positions.
      Collections.sort(passSpinnerValues);
      passengerSpinner.setValues(passSpinnerValues);

      // coachTags widget
      coachTags = (TagList)v.findViewById(R.id.d_coach_numbers);
      // Only one coach tag can be chosen at a time.
      coachTags.setSingleValue(true);
      coachTags.setBgColorNormal(0xFFFFFFFF);
      coachTags.setForeColorNormal(ClientSettings.getInstance().getPrimaryDarkColor());
      coachTags.setBgColorSelected(ClientSettings.getInstance().getPrimaryDarkColor());
      coachTags.setForeColorSelected(0xFFFFFFFF);
      coachTags.setTagTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      coachTags.setVerticalMargin(TypedValue.COMPLEX_UNIT_DIP, 2);
      coachTags.setVerticalPadding(TypedValue.COMPLEX_UNIT_DIP, 2);
      coachTags.setOnTagStateChangeListener(tagStateListener);

      selectedPaint = new Paint();
      // A green tint at alpha 176 with DARKEN keeps the darker value in each channel, so the white
      // tile turns green while black text and icons stay readable; occupiedPaint does the same in
      // blue.
      selectedPaint.setARGB(176, 128, 255, 128);
      selectedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

      occupiedPaint = new Paint();
      occupiedPaint.setARGB(176, 128, 128, 255);
      occupiedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

      // Deferred by 100 ms; initCoach checks getContext in case the dialog was detached in the
      // meantime.
      v.postDelayed(CoachDialog.this::initCoach, 100);

      return v;
   }

   @Override
   public void onDetach() {
      super.onDetach();
      // Stops onSaveClick from calling a host that is gone.
      listener = null;
   }

   @Override
   public String toString() {
      return getClass().getSimpleName();
   }
}
