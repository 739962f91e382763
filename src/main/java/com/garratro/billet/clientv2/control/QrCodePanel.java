/*
 * Shows a QR code for a given string in a panel that slides open by animating its height from 0 to
 * 296 dp, and slides it shut again on stop. startService draws the bitmap, marks the panel
 * running, then starts an open animator that is built once and reused. Only when that animation
 * ends without being cancelled are the close and lock buttons wired, a pulse animation from
 * resources started on the image, FLAG_SECURE set on the window to block screenshots, and the bars
 * set rotating. stop undoes this: it halts the rotation and any opening in progress, animates the
 * height back to 0, disables the drawer through the host and clears FLAG_SECURE. The lock button
 * switches between those two window states and keeps its own state in the view's tag.
 */
package com.garratro.billet.clientv2.control;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import bg.dskmobile.citybydsk.R;

import com.google.zxing.WriterException;

import com.garratro.billet.clientv2.di.MainActivityHolder;
import com.garratro.billet.clientv2.di.ServiceControl;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class QrCodePanel implements ServiceControl {

    private final RelativeLayout container;
    private final ImageView qrImage;
    private ImageView qrBars;
    private final ImageButton closeButton;
    private final ImageButton lockButton;

    private MainActivityHolder host;
    /**
     * True from a successful QR render until stop; isRunning returns it as is.
     */
    private boolean running;

    /**
     * Built on the first successful startService and reused after that, so its listeners are
     * attached only once.
     */
    private ValueAnimator openAnimator = null;

    public QrCodePanel(View root, MainActivityHolder host) {
        this.host = host;
        //region View finding and initialisation
        container = root.findViewById(R.id.f_tags_qr_container);
        qrImage = root.findViewById(R.id.c_qr_image);
        qrBars = root.findViewById(R.id.c_qr_bars);
        closeButton = root.findViewById(R.id.c_qr_btn_close);
        lockButton = root.findViewById(R.id.c_qr_btn_lock);
        running = false;
        //endregion
    }

    //region OnClickListener for View
    private final View.OnClickListener lockClickListener = view -> {
        // The button's tag holds the last state applied. A null or false tag means unlocked, so
        // this click locks (true); a tag of true means this click unlocks (false).
        @Nullable Boolean _checked = null;
        if (view.getTag() != null && (Boolean) view.getTag()) {
            _checked = false;
        } else {
            _checked = true;
        }
        final boolean checked = _checked;
        // Locking turns the icon red, stops and hides the bars and clears FLAG_SECURE so the
        // screen can be captured. Unlocking turns it white, sets FLAG_SECURE again and restarts
        // the rotation.
        if (checked) {
            ((ImageButton) view).setColorFilter(Color.RED);
            if (qrBars != null) {
                if (qrBars.getAnimation() != null) {
                    qrBars.getAnimation().cancel();
                }
                qrBars.setVisibility(View.INVISIBLE);
            }
            Window window = null;
            if (host != null) {
                window = host.getActivityMain().getWindow();
            }
            if (window != null)
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            ((ImageButton) view).setColorFilter(Color.WHITE);

            Window window = host.getActivityMain().getWindow();
            if (window != null)
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);

            if (qrBars != null) {
                qrBars.setVisibility(View.VISIBLE);
                // One full turn around the view's centre every 600 ms, repeated forever with a
                // linear interpolator so the speed stays even and there is no pause between turns.
                final RotateAnimation barsRotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                barsRotation.setDuration(600L);
                barsRotation.setRepeatMode(Animation.RESTART);
                barsRotation.setRepeatCount(Animation.INFINITE);
                barsRotation.setInterpolator(new LinearInterpolator());
                qrBars.startAnimation(barsRotation);
            }
        }
        // Storing the new state only after applying it makes the next click take the other branch.
        view.setTag(checked);
    };
    //endregion

    private void onOpenAnimationUpdate(ValueAnimator animator) {
        // Each frame writes the animated int straight into the layout height in pixels.
        // requestLayout is needed because changing the params alone does not make the container
        // re-measure.
        final int containerHeight = (int) animator.getAnimatedValue();
        final ViewGroup.LayoutParams params = container.getLayoutParams();
        params.height = containerHeight;
        container.requestLayout();
    }

    /**
     * Same height update as the opening path, driven by the close animator that stop creates.
     */
    private void onCloseAnimationUpdate(ValueAnimator animator) {
        final int containerHeight = (int) animator.getAnimatedValue();
        final ViewGroup.LayoutParams params = container.getLayoutParams();
        params.height = containerHeight;
        container.requestLayout();
    }

    @Override
    public void startService(String data) {
        // Without the container or the image there is nothing to show, so the call returns at once
        // and running keeps its old value.
        if (container == null || qrImage == null) return;
        try {
            // 280 dp, converted to pixels for this screen, is the size passed for the QR bitmap.
            int _width = 280;
            int width = ViewUtils.dpToPx(App.getContext(), _width);
            Bitmap bitmap = ViewUtils.createQrBitmap(data, width);
            qrImage.setImageBitmap(bitmap);
            running = true;
        } catch (WriterException ignored) {
            // If encoding fails, the panel neither opens nor becomes running, and the image view
            // keeps whatever it showed before.
            return;
        }
        // The animator and its listeners are created only on the first call. Later calls reuse
        // them, so edits to duration or height here take effect only on that first start.
        if (openAnimator == null) {
            // The opened height, in pixels. It matches the 296 dp that stop animates down from.
            final int openedHeightPx = ViewUtils.dpToPx(App.getContext(), 296);
            openAnimator = ValueAnimator.ofInt(0, openedHeightPx);
            openAnimator.setDuration(200L).setInterpolator(new AccelerateInterpolator());
            openAnimator.setRepeatCount(0);
            openAnimator.addUpdateListener(valueAnimator -> QrCodePanel.this.onOpenAnimationUpdate(valueAnimator));
            openAnimator.addListener(new Animator.AnimatorListener() {
                // Set when stop cancels the opening partway. Android still delivers onAnimationEnd
                // after a cancel, and this flag makes that callback skip the button wiring and the
                // window securing.
                private boolean cancelled = false;

                private void closeQrPanel(final View v) {
                    stop();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // Reset on every start so that a cancel from an earlier run does not suppress
                    // the end of this one.
                    cancelled = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (cancelled) return;

                    // The buttons get their click listeners only here, so before the first full
                    // opening they do not react to taps.
                    if (closeButton != null) {
                        closeButton.setOnClickListener(v -> closeQrPanel(v));
                    }
                    if (lockButton != null) {
                        lockButton.setOnClickListener(lockClickListener);
                    }
                    // The animator set is loaded from resources and aimed at the QR image; what it
                    // does is defined by that animator resource.
                    AnimatorSet nfcAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(container.getContext(), R.animator.nfc_logo_anim);
                    nfcAnimator.setTarget(qrImage);
                    nfcAnimator.start();

                    Window window = host.getActivityMain().getWindow();
                    if (window != null) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }

                    final RotateAnimation barsRotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    barsRotation.setDuration(600L);
                    barsRotation.setRepeatMode(Animation.RESTART);
                    barsRotation.setRepeatCount(Animation.INFINITE);
                    barsRotation.setInterpolator(new LinearInterpolator());
                    qrBars.startAnimation(barsRotation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                    // Drops the container to height 0 at once, so a cancelled opening leaves the
                    // panel shut rather than half open.
                    final ViewGroup.LayoutParams params = container.getLayoutParams();
                    params.height = 0;
                    container.requestLayout();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
        }
        // Each start runs from height 0 up to the opened height over 200 ms.
        openAnimator.start();
    }

    @Override
    public void setServiceEnabled(boolean enabled) {
        // Only the lock button is shown or hidden. GONE also frees its space. The QR panel itself
        // is not affected.
        if (lockButton != null) {
            lockButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void stop() {
        if (container == null) return;

        // Stops the infinite bar rotation before the panel collapses.
        if (qrBars.getAnimation() != null) {
            qrBars.getAnimation().cancel();
        }
        // Cancelling an opening that is still running triggers its cancel callback: the height is
        // set to 0 and the end-of-open setup is skipped.
        if (openAnimator != null && openAnimator.isRunning())
            openAnimator.cancel();
        final int openedHeightPx = ViewUtils.dpToPx(App.getContext(), 296);
        // A new close animator is made on each call. It always runs from the full opened height
        // down to 0 over 200 ms, whatever the current height is.
        ValueAnimator closeAnimator = ValueAnimator.ofInt(openedHeightPx, 0);
        closeAnimator.setDuration(200L).setInterpolator(new AccelerateInterpolator());
        closeAnimator.setRepeatCount(0);
        closeAnimator.addUpdateListener(valueAnimator -> QrCodePanel.this.onCloseAnimationUpdate(valueAnimator));
        closeAnimator.start();

        if (host != null) {
            host.setDrawerEnabled(false);
        }
        // Cleared as soon as closing starts, not when the close animation finishes.
        running = false;

        // The secure flag is cleared only if a host exists, because the window is reached through
        // the host.
        Window window = null;
        if (host != null) {
            window = host.getActivityMain().getWindow();
        }
        if (window != null)
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
