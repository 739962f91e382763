/*
 * Shows a live back-camera preview and scans each analysed frame for a barcode, handing the first
 * validated code to the host's TextCallbacks and then closing. onCreate reads the format argument
 * and either starts the camera at once or asks for camera permission, and
 * onRequestPermissionsResult starts it on grant or calls onClear and dismisses on refusal.
 * startCamera waits for the camera provider asynchronously, and bindCamera then binds a preview
 * and an analysis use case to this fragment's lifecycle, with frames analysed on the main thread.
 * The overlay learns its source size from the first frame after each binding, so its drawings
 * match the rotated image. The host must be the activity or the parent fragment, and either one
 * must implement TextCallbacks.
 */
package com.garratro.billet.clientv2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;

import bg.dskmobile.citybydsk.R;

import com.google.common.util.concurrent.ListenableFuture;

import com.garratro.billet.clientv2.control.GraphicOverlay;
import com.garratro.billet.clientv2.di.TextCallbacks;
import com.garratro.billet.clientv2.barcode.ValidatedBarcodeProcessor;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.concurrent.ExecutionException;

public class CameraTagDialog extends AppCompatDialogFragment implements ValidatedBarcodeProcessor.ValidResultListener {
    /**
     * Barcode format given to ValidatedBarcodeProcessor; onCreate reads it from the "argFormat"
     * argument, and it stays 0 when there are no arguments.
     */
    private int format;

    private PreviewView previewView;
    private GraphicOverlay overlay;

    /**
     * Set to true on every binding and cleared after the first analysed frame, so the overlay's
     * source size is set once per binding rather than on every frame.
     */
    private boolean overlayNeedsSetup;

    /**
     * Host callback, set in onAttach and cleared in onDetach; it gets the scanned text, or onClear
     * when the camera permission is refused.
     */
    private TextCallbacks listener;

    private void onCancelClicked(View view) {
        dismiss();
    }

    private void startCamera() {

        // ProcessCameraProvider.getInstance needs a context, so a detached fragment does nothing
        // here.
        if (getContext() == null) {
            return;
        }

        // The provider arrives as a future; bindCamera is added as its listener on the main
        // executor, so it runs on the UI thread only after the provider is ready.
        ListenableFuture providerFuture = ProcessCameraProvider.getInstance(getContext());
        Runnable action = () -> bindCamera(providerFuture);
        if (getContext() != null) {
            providerFuture.addListener(action, ContextCompat.getMainExecutor(getContext()));
        } else {
            String error = getString(R.string.error_cannot_use_camera);
            showError(error);
        }
    }

    /**
     * Analyser callback for each frame, run on the main executor set in bindCamera.
     */
    private void processImage(ValidatedBarcodeProcessor processor, ImageProxy image) {
        if (overlayNeedsSetup) {
            int rotation = image.getImageInfo().getRotationDegrees();
            // At 90 or 270 degrees the buffer is sideways to the screen, so width and height are
            // swapped; for example a 1280x720 frame at 90 degrees gives the overlay 720x1280.
            if (rotation == 0 || rotation == 180) {
                overlay.setImageSourceInfo(image.getWidth(), image.getHeight(), false);
            } else {
                overlay.setImageSourceInfo(image.getHeight(), image.getWidth(), false);
            }
            overlayNeedsSetup = false;
        }

        // Processor failures are logged and not rethrown out of the analyser callback.
        try {
            processor.processImageProxy(image, overlay);
        } catch (Exception e) {
            ViewUtils.logMessage("ERROR PROCESSING IMAGEPROXY");
            ViewUtils.logError(e);
        }
    }

    private void bindCamera(ListenableFuture cameraProviderFuture) {
        if (getContext() == null) {
            return;
        }
        ProcessCameraProvider cameraProvider;
        try {
            // get() returns at once because this method only runs as the future's completion
            // listener; a failed or interrupted future shows the camera error and stops.
            cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
            String cameraError = getString(R.string.error_cannot_use_camera);
            showError(cameraError);
            return;
        }

        // This dialog is the result listener, so a validated code arrives in
        // onValidBarcodeDetected; the two strings are the labels for a good and a bad code.
        ValidatedBarcodeProcessor processor = new ValidatedBarcodeProcessor(format,
                this, getString(R.string.d_camera_tag_label_code_good),
                getString(R.string.d_camera_label_qr_bad));

        // Analysis and preview both ask for 1280x720; CameraX takes a target resolution as a
        // preference, not a guarantee.
        Size analysisSize = new Size(1280, 720);
        ImageAnalysis analysis = new ImageAnalysis.Builder()
                .setTargetResolution(analysisSize)
                .setBackpressureStrategy(0)
                .build();

        // Reset before frames start, so the first frame of this binding sizes the overlay.
        overlayNeedsSetup = true;

        analysis.setAnalyzer(
                ContextCompat.getMainExecutor(getContext()),
                img -> processImage(processor, img));

        Size previewSize = new Size(1280, 720);
        Preview preview = new Preview.Builder()
                .setTargetResolution(previewSize)
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        CameraSelector selector = CameraSelector.DEFAULT_BACK_CAMERA;
        try {
            // Unbinding first releases any use cases bound earlier, and binding to this fragment's
            // lifecycle stops the camera when the dialog goes away.
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(this, selector, preview, analysis);

        } catch (Exception e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
            String cameraError = getString(R.string.error_cannot_use_camera);
            showError(cameraError);
        }
    }

    /**
     * The format is kept in the arguments Bundle so it survives recreation of the fragment;
     * onCreate reads it back.
     */
    public static CameraTagDialog newInstance(int format) {
        Bundle args = new Bundle();
        args.putInt("argFormat", format);
        CameraTagDialog fragment = new CameraTagDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The message bar is anchored on the overlay, so an error raised before onCreateView has set
     * the overlay is not shown.
     */
    private void showError(String error) {
        if (overlay != null) {
            MessageBar.create(overlay, error, -1).show();
        }
    }

    /**
     * Called by the processor for a validated code: vibrate for 200 ms, pass the text to the host,
     * then close; a detached dialog ignores the call.
     */
    @Override
    public void onValidBarcodeDetected(String barcode) {
        if (getContext() == null) {
            return;
        }
        ViewUtils.vibrate(getContext(), 200);
        if (listener != null) {
            listener.onText(barcode);
        }
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TextCallbacks) {
            listener = (TextCallbacks) context;
        } else if (getParentFragment() instanceof TextCallbacks) {
            listener = (TextCallbacks) getParentFragment();
        } else {
            final String message = getClass().getSimpleName()
                    + " can be attached only to " + TextCallbacks.class.getSimpleName() + " implementation.";
            throw new RuntimeException(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);
        if (getArguments() != null) {
            format = getArguments().getInt("argFormat");
        }
        // Runtime permission only applies from API 23 on; if it is missing, the camera is not
        // started here but from onRequestPermissionsResult, and request code 1 links the two.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String cameraPermission = Manifest.permission.CAMERA;
            if (ContextCompat.checkSelfPermission(App.getContext(), cameraPermission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{cameraPermission}, 1);
                return;
            }
        }
        startCamera();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // previewView and overlay are kept for bindCamera and showError, which run later.
        View view = inflater.inflate(R.layout.dialog_camera_tag, null);
        previewView = view.findViewById(R.id.d_camera_tag_preview);
        overlay = view.findViewById(R.id.d_camera_tag_overlay);

        CommonButtonLightAccent cancelButton = view.findViewById(R.id.d_camera_tag_cancel);
        cancelButton.setOnClickListener(this::onCancelClicked);
        return view;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Result arrays are scanned pair by pair, and the camera starts on the first CAMERA grant;
        // a denial, or empty arrays from an interrupted request, fall through to onClear and
        // dismiss.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.CAMERA.equals(permissions[i])
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                    return;
                }
            }
            if (listener != null) {
                listener.onClear();
            }

            dismiss();
        }
    }
}
