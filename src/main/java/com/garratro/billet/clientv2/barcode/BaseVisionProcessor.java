/*
 * Drives one detector over CameraX frames. processImageProxy wraps each frame for ML Kit, detect
 * runs the subclass's detectInImage and routes success or failure back on the main thread, and the
 * frame is closed when the task completes. Result callbacks pass through a CancellableExecutor, so
 * after stop no pending success or failure handler runs, while frames are still closed.
 */
package com.garratro.billet.clientv2.barcode;

import android.media.Image;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.common.InputImage;

import com.garratro.billet.clientv2.control.GraphicOverlay;
import com.garratro.billet.commonlib.utils.ViewUtils;

/**
 * A processor to run vision detector .
 */
public abstract class BaseVisionProcessor<T> {

    /**
     * Wraps the main-thread executor so that stop can drop callbacks that are already queued.
     */
    private final CancellableExecutor executor = new CancellableExecutor(TaskExecutors.MAIN_THREAD);

    private boolean stopped;

    protected BaseVisionProcessor() {
    }

    /**
     * Processes the images with the underlying machine learning models .
     */
    private Task<T> detect(InputImage image, GraphicOverlay graphicOverlay) {

        return detectInImage(image)
                .addOnSuccessListener(
                        executor,
                        results -> {
                            // The overlay is cleared before each result so only the latest frame's
                            // graphics remain; postInvalidate then asks for a redraw.
                            graphicOverlay.clear();
                            BaseVisionProcessor.this.onSuccess(results, graphicOverlay);
                            graphicOverlay.postInvalidate();
                        })
                .addOnFailureListener(
                        executor,
                        e -> {
                            graphicOverlay.clear();
                            graphicOverlay.postInvalidate();
                            // On failure the user sees a short toast with the message and cause,
                            // the error is logged, and then the subclass hook runs.
                            String error = "Failed to process. Error: " + e.getLocalizedMessage();
                            Toast.makeText(
                                    graphicOverlay.getContext(),
                                    error + "\nCause: " + e.getCause(),
                                    Toast.LENGTH_SHORT)
                                    .show();

                            ViewUtils.log(error);
                            ViewUtils.logException(e);
                            BaseVisionProcessor.this.onFailure(e);
                        });
    }

    /**
     * Processes the input image with the underlying machine learning models .
     */
    protected abstract Task<T> detectInImage(InputImage image);

    /**
     * Callback that executes with a successful processing result.
     */
    protected abstract void onSuccess(@NonNull T results, @NonNull GraphicOverlay graphicOverlay);

    /**
     * Callback that executes if there is an error during processing.
     */
    protected abstract void onFailure(@NonNull Exception e);

    public void processImageProxy(ImageProxy imageProxy, GraphicOverlay graphicOverlay) {
        // Every path must close the proxy so CameraX can deliver more frames; here it closes at
        // once because no detection will run.
        if (stopped) {
            imageProxy.close();
            return;
        }

        Image mediaImage = imageProxy.getImage();

        if (mediaImage == null) {
            imageProxy.close();
            return;
        }

        // The proxy stays open until the task completes because the InputImage is built on its
        // media image. This complete listener is not routed through the cancellable executor, so
        // frames are still closed after stop.
        detect(InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees()), graphicOverlay)
                .addOnCompleteListener(
                        task -> {
                            imageProxy.close();
                        });
    }

    public void stop() {
        // Shutting the executor first means callbacks queued behind this call are skipped.
        executor.shutdown();
        stopped = true;
    }
}
