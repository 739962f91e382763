/*
 * Shows a placeholder layout and, 350 ms after each view creation, asks an ActionListener host to
 * perform one of three actions chosen by an integer argument. The delay runs on a main-thread
 * Handler. The pending run is removed in onDestroyView, so it only fires while the view that
 * scheduled it exists. It reaches the host only while a listener is attached.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.garratro.billet.commonlib.callback.ActionListener;

public class DelayedActionFragment extends BaseFragment {
    private ActionListener listener;
    /**
     * 1 calls showWelcome, 2 calls openStartScreenAsync and 3 calls chooseCountry; 0 schedules
     * nothing, and any other value is scheduled but does nothing when it runs.
     */
    private int action = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept in a field so that removeCallbacks matches the one passed to
     * postDelayed.
     */
    private final Runnable actionRunnable = this::runAction;

    // Utilities
    private void runAction() {
        // Covers a run that fires after onDetach has cleared the listener.
        if (listener == null) {
            return;
        }
        if (action == 1) {
            listener.showWelcome();
        }
        else if (action == 2) {
            listener.openStartScreenAsync();
        }
        else if (action == 3){
            listener.chooseCountry();
        }
    }

    // Construction
    public static DelayedActionFragment newInstance(int action) {
        DelayedActionFragment res = new DelayedActionFragment();
        Bundle args = new Bundle();
        args.putInt("argAction", action);
        res.setArguments(args);
        return res;
    }

    // LIFECYCLE
    @Override
    public void onAttach(@NonNull Context context) {
        // super.onAttach already requires a BaseFragmentListener host; this adds the
        // ActionListener requirement, checked the same way on the context and then on the parent
        // fragment.
        super.onAttach(context);
        Object listener = context;

        if (!(context instanceof ActionListener)) {
            if (!(getParentFragment() instanceof ActionListener)) {
                throw new RuntimeException(getClass().getSimpleName() +
                        " can be attached only to " +
                        ActionListener.class.getSimpleName() +
                        " implementation.");
            }
            listener = getParentFragment();
        }
        this.listener = (ActionListener)listener;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            action = args.getInt("argAction", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(LayoutIds.action, container, false);

        if (action != 0) {
            // Posted for each new view, so it runs again each time the view is recreated.
            handler.postDelayed(actionRunnable, 350L);
        }

        return res;
    }

    @Override
    public void onDestroyView() {
        // Removing the callback before super drops a run that has not fired yet, so it cannot
        // reach the listener after the view is gone.
        handler.removeCallbacks(actionRunnable);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
