/*
 * Dialog that lets the user pick a coach and a seat for each passenger of a travel step and
 * returns the edited list through SeatSelectionListener. onCreate reads the persons and the step
 * from the arguments. onCreateView fills the passenger spinner and styles the coach tags, and 100
 * ms later setupView builds a CoachLayout for the first seated coach, fills the tags, renders it
 * and attaches the spinner listener. renderCoach paints every seat tile into a bitmap through the
 * shared canvas field, and onSeatTouched draws onto that same canvas when a seat is tapped,
 * updating the chosen person's seat, coach, price and ids. Changing the coach or the passenger
 * renders the bitmap again.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.TagList;
import com.garratro.billet.clientv2.map.CoachLayout;
import com.garratro.billet.clientv2.map.Seat;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import com.garratro.billet.commonlib.bitmapzoom.ImageViewTouch;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonSpinner;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.dtotrain.ServicePoint;
import com.garratro.billet.commonlib.data.dtotrain.Step;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CoachSeatDialog extends AppCompatDialogFragment
{
    /**
     * Holds the train whose coaches the tags and layouts come from.
     */
    private Step step;
    /**
     * Edited in place by seat taps; the same list instance goes to the listener on save.
     */
    private List<TrainPerson> persons;
    private ImageViewTouch seatView;
    private CommonButtonLight saveButton;
    private CommonSpinner passengerSpinner;
    private TagList coachTags;

    /**
     * The coach on screen; it is replaced when a coach tag is clicked or its state changes.
     */
    private CoachLayout coachLayout;
    /**
     * Seat numbers in the current coach held by passengers other than the selected one.
     * renderCoach rebuilds it, and onSeatTouched ignores taps on these seats.
     */
    private final List<String> takenSeats = new ArrayList<>();

    private SeatSelectionListener listener;

    private Paint selectedPaint;
    private Paint takenPaint;
    /**
     * Draws into the bitmap that seatView shows; each renderCoach replaces it, so tap highlights
     * always land on the coach on screen.
     */
    private Canvas canvas;

    private void onCancelClicked(final View view)
    {
        dismiss();
    }

    private void onSaveClicked(final View view)
    {
        if (getContext() == null || listener == null)
        {
            return;
        }

        // The first passenger who lacks a coach or a seat stops the save with a message, and the
        // dialog stays open.
        for (final TrainPerson person : persons)
        {
            if (TextUtils.isEmpty(person.coach) || TextUtils.isEmpty(person.seat))
            {
                showMessage("Choose seat for " + person.getNameFull() + " to continue");
                return;
            }
        }
        listener.onSeatsSelected(persons);

        dismiss();
    }

    private void onSeatTouched(final MotionEvent motionEvent, final int x, final int y)
    {
        final TrainPerson person = findSelectedPerson();
        final Paint paint = new Paint();
        // SRC mode makes a repainted tile replace its pixels, which removes any earlier tint.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // Only the first seat that contains the tap and is neither unavailable nor held by another
        // passenger is handled; the loop breaks after it.
        for (final Seat seat : coachLayout.seats)
        {
            if (seat.unavailable || takenSeats.contains(seat.number) || !seat.contains(x, y))
            {
                continue;
            }

            // Tapping the passenger's own seat in this coach repaints the plain tile and clears
            // the seat, but keeps the coach.
            if (seat.number.equals(person.seat) && coachLayout.name.equals(person.coach))
            {
                // remove old selection
                final Bitmap bitmap = drawSeat(seat);
                canvas.drawBitmap(bitmap, null, seat.getBounds(), paint);
                person.seat = "";
            }
            else
            {
                // A seat the passenger holds in this coach is repainted plain before the new seat
                // is highlighted; a seat in another coach is not on this bitmap, so nothing is
                // repainted.
                final Seat oldSeat = coachLayout.name.equals(person.coach) ? coachLayout.findSeat(person.seat) : null;
                if (oldSeat != null)
                {
                    final Bitmap bitmap = drawSeat(oldSeat);
                    canvas.drawBitmap(bitmap, null, oldSeat.getBounds(), paint);
                }

                if (!seat.number.equals(person.seat) || !coachLayout.name.equals(person.coach))
                {
                    // Tints the new seat with selectedPaint, which draws in DARKEN mode over the
                    // tile.
                    canvas.drawRect(seat.getBounds(), selectedPaint);

                    person.seat = seat.number;
                    person.coach = coachLayout.name;
                    // Cost is held in minor units of the app currency.
                    person.price = CurrencyUnit.forCode(ClientSettings.getInstance().getCurrency()).toMajorUnits(seat.cost);
                    person.seatId = seat.id;
                    person.workOrderId = coachLayout.orderId;
                    // The label gets the same "name / coach / seat" form as onCreateView uses, for
                    // example "Ann Lee / 3 / 12", so the name-based match in findSelectedPerson
                    // still finds this passenger.
                    passengerSpinner.replaceSelectedValue(
                            person.getNameFull()
                            + " / " + person.coach
                            + " / " + person.seat, true);
                }
                else
                {
                    person.seat = "";
                    person.coach = "";
                    passengerSpinner.replaceSelectedValue(person.getNameFull(), true);
                }
            }
            // The bitmap changed in place, so the view must be asked to redraw.
            seatView.invalidate();
            break;
        }
    }

    private void fillCoachTags()
    {
        for (final ServicePoint point : step.train.getSeatedCoaches())
        {
            // Adds one tag per seated coach and marks the coach on screen as selected.
            coachTags.addUniqueTag(point.name, coachLayout.name.equals(point.name));
        }
        coachTags.setOnClickListener(tagClickListener);
    }

    private void attachPassengerListener()
    {
        passengerSpinner.setOnSelectListener(passengerSelectListener);
    }

    private void renderCoach()
    {
        ViewUtils.log("----- RENDER COACH SIMPLE");

        // The bitmap covers the whole coach at maxX × maxY pixels, and each seat tile is drawn at
        // its x, y using the tile's own size.
        final Bitmap bitmap = Bitmap.createBitmap(coachLayout.maxX, coachLayout.maxY, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        final Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        final Rect rect = new Rect(0, 0, coachLayout.maxX, coachLayout.maxY);
        canvas.drawRect(rect, paint);

        final Paint bitPaint = new Paint();
        bitPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        for (final Seat seat : coachLayout.seats)
        {
            final Bitmap bitmap1 = drawSeat(seat);
            canvas.drawBitmap(bitmap1, null, new Rect(seat.x, seat.y, seat.x + bitmap1.getWidth(), seat.y + bitmap1.getHeight()), bitPaint);
        }

        // Rebuilt from scratch for each coach and each passenger change.
        takenSeats.clear();
        for (final TrainPerson person : persons)
        {
            if (!coachLayout.name.equals(person.coach) || TextUtils.isEmpty(person.seat))
            {
                continue;
            }
            final Seat seat = coachLayout.findSeat(person.seat);
            if (seat == null)
            {
                continue;
            }
            // The passenger whose name begins the spinner text is the one being edited, so that
            // seat is drawn as selected; any other passenger's seat in this coach is tinted as
            // taken and cannot be tapped.
            if (passengerSpinner.getText().startsWith(person.getNameFull()))
            {
                canvas.drawRect(seat.getBounds(), selectedPaint);
            }
            else
            {
                takenSeats.add(person.seat);
                canvas.drawRect(seat.getBounds(), takenPaint);
            }
        }

        // The new bitmap replaces the previous one and is scaled to fit the view.
        seatView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        seatView.setImageBitmap(bitmap);
    }

    private void setupView()
    {
        if (getContext() == null)
        {
            return;
        }

        seatView.setDoubleTapEnabled(false);
        seatView.setScaleEnabled(true);
        seatView.setQuickScaleEnabled(false);
        seatView.setSingleTapListener(seatTouchListener);

        // The first seated coach is shown first, so the train must have at least one seated coach.
        coachLayout = new CoachLayout(step.train.getSeatedCoaches().get(0), getContext());
        // These are posted in this order, so the passenger listener is attached only after the
        // first render has been queued.
        ViewUtils.runOnUiThread(this::fillCoachTags);
        ViewUtils.runOnUiThread(this::renderCoach);
        ViewUtils.runOnUiThread(this::attachPassengerListener);
    }

    // TIP: DIALOGS ---------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        final Object obj;

        // Same host lookup as the fragments use: the activity first, then the parent fragment,
        // otherwise a RuntimeException.
        if (context instanceof SeatSelectionListener)
        {
            obj = context;
        }
        else if (getParentFragment() instanceof SeatSelectionListener)
        {
            obj = getParentFragment();
        }
        else
        {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " +
                                       SeatSelectionListener.class.getSimpleName() + " implementation.");
        }
        listener = (SeatSelectionListener) obj;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.MainDialogWide);
        if (getArguments() != null)
        {
            // Callers must supply both "argPersons" and "argTravelStep"; onCreateView loops over
            // persons with no null check.
            persons = getArguments().getParcelableArrayList("argPersons");
            step = getArguments().getParcelable("argTravelStep");
        }
        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.MainDialogWide);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.dialog_coach, container, false);

        seatView = view.findViewById(R.id.d_coach_image);
        ((CommonButtonLightAccent) view.findViewById(R.id.d_coach_btn_cancel)).setOnClickListener(cancelListener);
        saveButton = view.findViewById(R.id.d_coach_btn_save);
        saveButton.setOnClickListener(saveListener);

        this.passengerSpinner = view.findViewById(R.id.d_coach_passenger);
        // A passenger's label is the name alone, or "name / coach / seat" when both are set. The
        // labels are sorted, so the spinner order can differ from persons, and the passenger is
        // found by name text, not by index.
        final List<String> passengerList = new ArrayList<>();
        for (final TrainPerson person : persons)
        {
            String name = person.getNameFull();
            final String seat = person.seat;
            final String coach = person.coach;
            if (!TextUtils.isEmpty(seat) && !TextUtils.isEmpty(coach))
            {
                name = name + " / " + coach + " / " + seat;
            }
            passengerList.add(name);
        }
        Collections.sort(passengerList);
        this.passengerSpinner.setValues(passengerList);

        coachTags = view.findViewById(R.id.d_coach_numbers);
        coachTags.setSingleValue(true);
        coachTags.setBgColorNormal(Color.WHITE);
        coachTags.setForeColorNormal(ClientSettings.getInstance().getPrimaryDarkColor());
        coachTags.setBgColorSelected(ClientSettings.getInstance().getPrimaryDarkColor());
        coachTags.setForeColorSelected(Color.WHITE);
        coachTags.setTagTextSize(2, 12);
        coachTags.setVerticalMargin(1, 2);
        coachTags.setVerticalPadding(1, 2);
        coachTags.setOnTagStateChangeListener(tagStateListener);

        selectedPaint = new Paint();
        // Selected seats get a semi-transparent green tint and taken seats a blue one; DARKEN
        // keeps the darker value of tint and tile, so the seat number and icon still show through.
        selectedPaint.setARGB(0xB0, 128, 0xFF, 128);
        selectedPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        takenPaint = new Paint();
        takenPaint.setARGB(0xB0, 128, 128, 0xFF);
        takenPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

        // Deferred 100 ms through the view's queue, so it runs after onCreateView returns;
        // setupView checks the context again before it uses it.
        view.postDelayed(this::setupView, 100);

        return view;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // After this, onSaveClicked returns without doing anything because the listener is null.
        listener = null;
    }

    // TIP: ON CLICK (OnClickListener) --------------------------------------------------------------------------------

    private final View.OnClickListener cancelListener = this::onCancelClicked;
    private final View.OnClickListener saveListener = this::onSaveClicked;

    // TIP: HELPERS ---------------------------------------------------------------------------------------------------

    private void showMessage(final String msg)
    {
        if (saveButton != null)
        {
            // Anchored to the save button, and shown only once onCreateView has set that button.
            MessageBar.create(saveButton, msg, -1).show();
        }
    }

    //TIP: SEAT

    private final ImageViewTouch.SingleTapListener seatTouchListener = this::onSeatTouched;

    // TIP : TAGS

    private void onCoachTagClicked(final View view)
    {
        if (view instanceof TextView)
        {
            // The tag's text is the coach name; it is matched against the seated coaches, and a
            // name with no match changes nothing.
            final String coachName = ((TextView) view).getText().toString();
            if (!TextUtils.isEmpty(coachName))
            {
                for (final ServicePoint point : step.train.getSeatedCoaches())
                {
                    if (point.name.equals(coachName))
                    {
                        coachLayout = new CoachLayout(point, view.getContext());
                        renderCoach();
                    }
                }
            }
        }
    }

    private final View.OnClickListener tagClickListener = this::onCoachTagClicked;

    private final AdapterView.OnItemSelectedListener passengerSelectListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l)
        {
            // Rendering again moves the selected and taken colouring to the newly chosen
            // passenger.
            ViewUtils.runOnUiThread(CoachSeatDialog.this::renderCoach);
        }

        @Override
        public void onNothingSelected(final AdapterView<?> adapterView)
        {
        }
    };

    private Bitmap drawSeat(final Seat seat)
    {
        // Each tile is a 64 dp square; the 24 dp icon at a 20 dp offset fills 20 to 44 dp, which
        // centres it, since 20 + 24 + 20 = 64.
        final int size = ViewUtils.dpToPx(getContext(), 64);
        final int iconSize = ViewUtils.dpToPx(getContext(), 24);
        final int iconMargin = ViewUtils.dpToPx(getContext(), 20);
        final int textSize = ViewUtils.dpToPx(getContext(), 12);
        final int textMargin = ViewUtils.dpToPx(getContext(), 4);
        final int lineWidth = ViewUtils.dpToPx(getContext(), 1);

        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(rect, paint);

        final Paint bitPaint = new Paint();
        bitPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        bitPaint.setAntiAlias(true);

        final Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);

        final boolean unavailable = seat.unavailable;
        textPaint.setColor(Color.BLACK);

        if (unavailable)
        {
            // The number's baseline sits at textSize plus textMargin, so the 12 dp text clears the
            // top edge by 4 dp.
            canvas.drawText(seat.number, textMargin, textSize + textMargin, textPaint);
        }
        else
        {
            canvas.drawText(seat.number, textMargin, textSize + textMargin, textPaint);

            // seat.cost is in minor units; for example, 1250 becomes 12.5 before it is formatted
            // with two decimals and right-aligned in the bottom corner.
            final String costStr = DateFormatUtils.formatDecimal(seat.cost / 100D, 2);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(costStr, bitmap.getWidth() - textMargin, bitmap.getHeight() - textMargin, textPaint);
        }

        final Drawable icon = androidx.core.content.ContextCompat.getDrawable(getContext(),
                                                                                unavailable ? R.drawable.ic_seat_occupied_24 : R.drawable.ic_seat_free_24);
        final Bitmap bitmapIcon = drawableToBitmap(icon, iconSize);
        canvas.drawBitmap(bitmapIcon, null, new Rect(iconMargin, iconMargin, iconMargin + bitmapIcon.getWidth(), iconMargin + bitmapIcon.getHeight()), bitPaint);

        final Paint paintBox = new Paint();
        paintBox.setColor(Color.LTGRAY);
        paintBox.setStyle(Paint.Style.STROKE);
        paintBox.setStrokeWidth(lineWidth);
        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paintBox);

        return bitmap;
    }

    private TrainPerson findSelectedPerson()
    {
        // With no selected text, null is returned.
        if (TextUtils.isEmpty(passengerSpinner.getText()))
        {
            return null;
        }

        for (final TrainPerson person : persons)
        {
            // Returns the first passenger whose full name appears anywhere in the label; if one
            // name contains another, the one listed earlier in persons wins.
            if (passengerSpinner.getText().contains(person.getNameFull()))
            {
                return person;
            }
        }

        return null;
    }

    private Bitmap drawableToBitmap(final Drawable drawable, final int size)
    {
        // Renders the drawable at size × size pixels over a white background.
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        final Rect rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRect(rect, paint);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void onTagStateChanged(final String tag, final boolean enabled)
    {
        // Searches all service points by name, not only the seated coaches; each match builds a
        // layout and renders it, so if names repeat, the last match is the one shown.
        for (final ServicePoint point: step.train.servicePoints)
        {
            if (point.name.equals(tag))
            {
                coachLayout = new CoachLayout(point, coachTags.getContext());
                renderCoach();
            }
        }
    }

    private final TagList.OnTagStateChangeListener tagStateListener = this::onTagStateChanged;

    /**
     * Coach dialog callback
     */
    public interface SeatSelectionListener
    {
        void onSeatsSelected(List<TrainPerson> persons);
    }
}
