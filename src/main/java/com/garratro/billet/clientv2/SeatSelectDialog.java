/*
 * Lets the user assign a coach and seat to each traveller on one journey step, then reports the
 * result to a SeatsChosenListener host. The travellers and the journey step arrive as parcelable
 * arguments, and the list is sorted and shown through SeatAdapter. The choose button opens a
 * CoachDialog on a copy of the list, and that dialog's answer is merged back by traveller id.
 * Continue checks every traveller and only then dismisses and passes the list on.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.adapter.SeatAdapter;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.control.CommonButton;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.ExpandableTextView;
import com.garratro.billet.commonlib.data.dtotrain.JourneyStep;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SeatSelectDialog extends AppCompatDialogFragment implements CoachDialog.CoachListener
{
    /**
     * Implemented by the activity or a parent fragment; onAttach requires one of them.
     */
    public interface SeatsChosenListener extends BaseFragmentListener
    {
        void onSeatsChosen(List<TrainPerson> persons);
    }

    private ListView seatList;
    private ExpandableTextView errorView;
    private ExpandableTextView messageView;
    private CommonButtonLightAccent cancelButton;
    private CommonButtonLight continueButton;

    private JourneyStep coaches;
    /**
     * The list read from the arguments. Sorting and CoachDialog merges edit it in place, and it is
     * passed as is to the listener.
     */
    private List<TrainPerson> persons;
    private SeatsChosenListener listener;
    private final View.OnClickListener cancelClickListener = this::onCancelClick;
    private final View.OnClickListener continueClickListener = this::onContinueClick;

    /**
     * Sorts travellers by full name in place, so the adapter, the validation order and the list
     * given to the listener all follow that order. The cancel and continue buttons only get their
     * listeners here, so they do nothing until this posted call runs.
     */
    private void setupSeatList()
    {
        Collections.sort(persons, (o1, o2) -> o1.getNameFull().compareTo(o2.getNameFull()));
        SeatAdapter adapter = new SeatAdapter(getContext(), persons, coaches);
        seatList.setAdapter(adapter);
        cancelButton.setOnClickListener(cancelClickListener);
        continueButton.setOnClickListener(continueClickListener);
    }

    private void showError(String msg)
    {
        if (errorView == null)
            return;
        errorView.setString(msg);
    }

    private void onCancelClick(View view)
    {
        dismiss();
    }

    /**
     * Stops at the first traveller in list order with a problem: no coach, or a coach whose
     * service point has seats but no seat chosen. A coach without seats needs no seat. Only when
     * everyone passes is the dialog dismissed and the listener called.
     */
    private void onContinueClick(View view)
    {
        for (TrainPerson p : persons)
        {
            String errorMsg;
            if (TextUtils.isEmpty(p.coach))
            {
                errorMsg = getString(R.string.err_choose_coach, p.getNameFull());
            }
            else
            {
                if (coaches.findServicePoint(p.coach).hasSeats() && TextUtils.isEmpty(p.seat))
                    errorMsg = getString(R.string.err_choose_seat, p.getNameFull());
                else
                    continue;
            }
            showError(errorMsg);
            return;
        }
        dismiss();
        if (listener != null)
            listener.onSeatsChosen(persons);
    }


    private void onChooseClick(View view)
    {
        // Passes a copy so CoachDialog works on its own list; its changes reach this dialog only
        // through onSeatsChosen.
        CoachDialog dlg = CoachDialog.newInstance(new ArrayList<>(persons), coaches);
        dlg.show(getChildFragmentManager(), CoachSeatDialog.class.getSimpleName());
    }

    public static SeatSelectDialog newInstance(JourneyStep coaches, List<TrainPerson> persons)
    {
        Bundle args = new Bundle();
        args.putParcelable("argCoaches", coaches);
        args.putParcelableArrayList("argPersons", new ArrayList<>(persons));
        SeatSelectDialog result = new SeatSelectDialog();
        result.setArguments(args);
        return result;
    }

    /**
     * From interface CoachDialog.CoachListener
     **/
    @Override
    public void onSeatsChosen(List<TrainPerson> persons)
    {
        // Ignores results that arrive after detach or before the list view exists.
        if (getContext() == null || seatList == null)
            return;

        // Matches by id. A traveller missing from the incoming list keeps its earlier coach, seat,
        // order and price. With n travellers on each side this makes n times n comparisons.
        for (TrainPerson p : this.persons)
        {
            for (TrainPerson pp : persons)
            {
                if (!pp.id.equals(p.id))
                    continue;
                p.seat = pp.seat;
                p.coach = pp.coach;
                p.workOrderId = pp.workOrderId;
                p.price = pp.price;
                p.seatId = pp.seatId;
            }
        }
        // A fresh adapter is built over the updated list instead of refreshing the old one.
        SeatAdapter adapter = new SeatAdapter(getContext(), this.persons, coaches);
        seatList.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Runs at most once as a breakable block: the activity first, then the parent fragment;
        // with neither, attaching throws.
        while (true)
        {
            if (context instanceof SeatsChosenListener)
            {
                listener = (SeatsChosenListener) context;
                break;
            }
            if (getParentFragment() instanceof SeatsChosenListener)
            {
                listener = (SeatsChosenListener) getParentFragment();
                break;
            }
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + SeatsChosenListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);

        if (getArguments() != null)
        {
            coaches = getArguments().getParcelable("argCoaches");
            persons = getArguments().getParcelableArrayList("argPersons");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.dialog_seats_ex, null);

        TextView stationsTextView = result.findViewById(R.id.d_seats_stations);
        // The header line reads "From >>> To", using the journey step's station names.
        stationsTextView.setText(coaches.getFromStation().getName() + " >>> " + coaches.getToStation().getName());

        errorView = result.findViewById(R.id.f_common_msg_error);
        messageView = result.findViewById(R.id.f_common_msg_message);

        seatList = result.findViewById(R.id.d_seats_list);
        cancelButton = result.findViewById(R.id.d_d_seats_btn_cancel);
        continueButton = result.findViewById(R.id.d_d_seats_btn_continue);

        TextView seatHeader = result.findViewById(R.id.d_seats_header);
        seatHeader.setText(getString(R.string.d_seats_header));

        CommonButton chooseCoach = result.findViewById(R.id.d_seats_btn_choose);
        // Coach selection is offered only when the journey step has a boarding point.
        if (!coaches.hasBoardingPoint())
            chooseCoach.setVisibility(View.GONE);
        else
            chooseCoach.setOnClickListener(this::onChooseClick);


        // List and button setup is deferred 200 ms after the view is created.
        result.postDelayed(this::setupSeatList, 200);

        return result;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that a continue after detach no longer reaches the old host.
        listener = null;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }
}
