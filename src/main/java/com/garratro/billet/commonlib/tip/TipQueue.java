/*
 * Shows TipConfig entries one at a time, in FIFO order, over the root view of the host. showNext
 * polls the next config, builds a Tip for it and registers onTipDismissed as its dismiss listener.
 * An orderly dismissal from the tip's content therefore leads straight to the next entry. dismiss
 * and clear stop the current tip without advancing, and showing and current track whether a tip is
 * on screen.
 */
package com.garratro.billet.commonlib.tip;

import android.text.TextUtils;
import android.view.View;

import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.tip.animation.HideAnimation;
import com.garratro.billet.commonlib.tip.animation.ShowAnimation;
import com.garratro.billet.commonlib.tip.transition.ArrowTransitionBuilder;
import com.garratro.billet.commonlib.tip.transition.EdgeTransitionBuilder;
import com.garratro.billet.commonlib.tip.transition.FadeTransition;
import com.garratro.billet.commonlib.tip.transition.ScaleTransition;
import com.garratro.billet.commonlib.tip.target.CircleTarget;
import com.garratro.billet.commonlib.tip.target.RectTarget;

import java.util.ArrayDeque;
import java.util.Queue;

public class TipQueue {

    private final Queue<TipConfig> queue;
    private final View host;

    private boolean showing;
    private Tip current;

    public TipQueue(View host) {
        queue = new ArrayDeque<>();
        showing = false;
        current = null;
        this.host = host;
    }

    private void onTipDismissed() {
        if (queue != null && queue.peek() != null) {
            showNext();
        }
        else {
            current = null;
            showing = false;
        }
    }

    public TipQueue enqueue(TipConfig config) {
        queue.add(config);
        return this;
    }

    public void clear() {
        if (showing) {
            dismiss(true);
        }

        if (queue != null && queue.size() > 0) {
            queue.clear();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void showNext() {
        final TipConfig config = queue.poll();
        if (config == null) {
            showing = false;
            current = null;
            return;
        }

        // An entry without a host, target or text, or whose key is already stored as shown, is
        // skipped by calling showNext again, one nested call per skipped entry.
        if (host != null && config.target != null && config.textRes !=
                0 &&!SecurePreferences.getBoolean2(config.key)) {
            // Circular tips use CircleTarget with an arrow show transition and a scale hide
            // transition; others use RectTarget with edge and fade. Taps on the target are not
            // passed to it (false).
            current = new Tip(host.getRootView())
                    .anchorTo(config.target, (config.circular)
                            ? new CircleTarget()
                            : new RectTarget(), false, config.offset)
                    .setTransitions(
                            (config.circular)
                                    ? new ArrowTransitionBuilder().build()
                                    : new EdgeTransitionBuilder().build(),
                            (config.circular)
                                    ? new ScaleTransition()
                                    : new FadeTransition()
                    )
                    .setContent(new ResetTipContent(config.textRes,
                                    config.alternateLayout),
                            new ShowAnimation(),
                            new HideAnimation())
                    .setDismissListener(() -> onTipDismissed());

            current.setDimmed(config.dimmed).setDismissible(config.dismissible);
            showing = true;

            // The key is stored before the tip appears, so the check above skips this tip next
            // time even if it is dismissed early.
            if (!TextUtils.isEmpty(config.key)) {
                SecurePreferences.putBoolean2(config.key, true);
            }
            current.show();
        }
        else {
            showNext();
        }
    }

    public void dismiss(boolean orderly) {
        if (current != null) {
            if (orderly) {
                // Passing false to Tip.dismiss keeps its dismiss listener from firing, so the
                // queue does not advance; destroy removes the tip without animation.
                current.dismiss(false);
            }
            else {
                current.destroy();
            }
        }

        showing = false;
        current = null;
    }

    public TipQueue add(TipConfig config) {
        return enqueue(config);
    }

    public void show() {
        showNext();
    }

    /** Hides the current tip, animated, without moving on to the next one. */
    public void dismiss() {
        dismiss(true);
    }
}
