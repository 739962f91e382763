/*
 * Base for screens that forward lock-state, confirmation, API-error and tip-queue requests to a
 * host implementing BaseFragmentListener. The host is resolved in onAttach from the context or
 * else from the parent fragment. Each forwarding method does nothing, or returns null, until a
 * host is set. The public helpers below are further names for those same calls and for the
 * fragment's own activity and context.
 */
package com.garratro.billet.commonlib;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.network.ApiException;
import com.garratro.billet.commonlib.tip.TipQueue;

public abstract class BaseFragment extends Fragment implements BaseFragmentListener {
    // Listeners
    private BaseFragmentListener host;

    @Override
    public void onApiError(ApiException e) {
        if (host != null) {
            host.onApiError(e);
        }
    }

    @Override
    public void setLockState(boolean canLock, String status) {
        if (host != null) {
            host.setLockState(canLock, status);
        }
    }

    @Override
    public void confirmOperation(String message, Runnable process, String operation) {
        if (host != null) {
            host.confirmOperation(message, process, operation);
        }
    }

    @Override
    public TipQueue getTipQueue() {
        if (host != null) {
            return host.getTipQueue();
        } else {
            return null;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Object listener = context;

        // Subclasses that call super.onAttach must therefore sit under a host that implements
        // BaseFragmentListener as well as their own listener type, or attaching throws.
        if (!(context instanceof BaseFragmentListener)) {
            if (!(getParentFragment() instanceof BaseFragmentListener)) {
                throw new RuntimeException(getClass().getSimpleName() +
                        " can be attached only to " +
                        BaseFragmentListener.class.getSimpleName() +
                        " implementation.");
            }
            listener = getParentFragment();
        }
        host = (BaseFragmentListener)listener;
    }

    // The names the screens call the host's members and their own host by

    /**
     * Shows the status banner with the text, or hides it.
     */
    public void showStatus(boolean show, String status) {
        setLockState(show, status);
    }

    public void showMessage(String message, Runnable action, String actionLabel) {
        confirmOperation(message, action, actionLabel);
    }

    /**
     * Despite the name, this only forwards the exception to onApiError.
     */
    public void showScreen(ApiException e) {
        onApiError(e);
    }

    /**
     * Returns the host's TipQueue, or null while no host is set.
     */
    public TipQueue getScreen() {
        return getTipQueue();
    }

    /**
     * The activity the screen is shown in, or null while detached.
     */
    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public Context getHostContext() {
        return getContext();
    }

    /**
     * Same result as getContext(), so it is null while detached.
     */
    public Context getDialogContext() {
        return getHostContext();
    }

    /**
     * The activity whose window shows this screen.
     */
    public FragmentActivity requireDialogInstance() {
        // Throws IllegalStateException when the fragment is not attached to an activity, unlike
        // getHostActivity, which returns null.
        return requireActivity();
    }
}
