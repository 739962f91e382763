/*
 * Opens the back camera in a dialog, scans frames for a fare QR code and hands the decoded text
 * back with the coordinates given at creation. onCreate reads the coordinates, then starts the
 * camera or asks for the camera permission, whose answer arrives in onRequestPermissionsResult.
 * startCamera waits for the camera provider and then runs bindCamera on the main thread.
 * bindCamera attaches a preview and a frame analyzer to this fragment's lifecycle. Each frame goes
 * through analyzeFrame to a BarcodeProcessor, which calls onBarcodeDetected on a match; that
 * closes the dialog and notifies the ScanResultListener found in onAttach.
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

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.GraphicOverlay;
import com.garratro.billet.clientv2.barcode.BarcodeProcessor;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * Implements the processor's callback so a recognized code comes straight back to
 * onBarcodeDetected.
 */
public class ScanQrFareDialog extends AppCompatDialogFragment implements BarcodeProcessor.ResultListener {
    private static final String ARG_LAT = "argLat";
    private static final String ARG_LNG = "argLng";
    private double lat;
    private double lng;
    private PreviewView previewView;
    private GraphicOverlay overlay;
    /**
     * Set when analysis is bound so that the first frame tells the overlay the image size; cleared
     * after that.
     */
    private boolean pendingSizeUpdate;

    private ScanResultListener listener;

    // ========= Camera handling section ===============
    /**
     * Requests camera, call from onCreate
     */
    private void startCamera() {
        if (getContext() == null) {
            return;
        }
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getContext());
        if (getContext() != null) {
            // The provider is ready asynchronously; bindCamera is queued on the main thread and
            // uses previewView, which onCreateView assigns.
            cameraProviderFuture.addListener(() -> bindCamera(cameraProviderFuture),
                    ContextCompat.getMainExecutor(getContext()));
        } else {
            showError(getString(R.string.error_cannot_use_camera));
        }
    }

    private void onCancelClicked(View view) {
        this.dismiss();
    }

    private void analyzeFrame(BarcodeProcessor analyzer, ImageProxy imageProxy) {
        if (pendingSizeUpdate) {
            // At 90 or 270 degrees width and height are swapped so the overlay matches the upright
            // image; a 1280x720 frame at 90 degrees is reported as 720 by 1280.
            if (imageProxy.getImageInfo().getRotationDegrees() == 0 || imageProxy.getImageInfo().getRotationDegrees() == 180) {
                overlay.setImageSourceInfo(imageProxy.getWidth(), imageProxy.getHeight(), false);
            } else {
                overlay.setImageSourceInfo(imageProxy.getHeight(), imageProxy.getWidth(), false);
            }
            pendingSizeUpdate = false;
        }
        // Errors from one frame are logged and kept inside this callback, so later frames are
        // still delivered.
        try {
            analyzer.processImageProxy(imageProxy, overlay);
        } catch (Exception e) {
            ViewUtils.logError("ERROR PROCESSING IMAGEPROXY");
            ViewUtils.logException(e);
        }

    }

    /**
     * Binds image analyzer to camera
     *  @param cameraProviderFuture CameraProviderFuture instance
     *
     */
    private void bindCamera(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        // The fragment may have been detached while the provider was loading; binding then is
        // skipped.
        if (getContext() == null) {
            return;
        }
        ProcessCameraProvider cameraProvider;
        try {
            cameraProvider = cameraProviderFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            AuditEvent.logException(e);
            ViewUtils.logException(e);
            showError(getString(R.string.error_cannot_use_camera));
            return;
        }

        // The pattern accepts two or more letters, digits, underscores, dots, commas, hyphens or
        // spaces, then a semicolon and one or more digits, e.g. "AB-12;345". The configured QR
        // prefixes and the bad-code label are passed with it.
        final BarcodeProcessor analyzer = new BarcodeProcessor(
                this,
                "[\\dA-Za-z_.,\\- ]{2,};\\d+",
                ClientSettings.getInstance().getQrPrefixes(),
                getContext().getString(R.string.d_camera_label_qr_bad));

        // Preview and analysis request the same target size; CameraX may choose the closest size
        // the device supports.
        Size size = new Size(1280, 720);

        ImageAnalysis imageAnalysis =
                new ImageAnalysis.Builder()
                        .setTargetResolution(size)
                        .setBackpressureStrategy(0)
                        .build();
        pendingSizeUpdate = true;
        // The analyzer runs on the main thread, so pendingSizeUpdate and the overlay are touched
        // only from that thread.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(getContext()), image -> {
            analyzeFrame(analyzer, image);
        });

        Preview mPreview =
                new Preview.Builder()
                        .setTargetResolution(size)
                        .build();

        mPreview.setSurfaceProvider(previewView.getSurfaceProvider());

        CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

        try {
            // Unbind use cases before rebinding
            cameraProvider.unbindAll();

            // Binds selector, preview and image analysis to camera
            cameraProvider.bindToLifecycle(
                    this, cameraSelector, mPreview, imageAnalysis);

        } catch (Exception e) {
            AuditEvent.logException(e);
            ViewUtils.logException(e);
            showError(getString(R.string.error_cannot_use_camera));
        }
    }


    public static ScanQrFareDialog newInstance(final double lat, final double lng) {
        final Bundle args = new Bundle();
        args.putDouble(ARG_LAT, lat);
        args.putDouble(ARG_LNG, lng);
        final ScanQrFareDialog dialog = new ScanQrFareDialog();
        dialog.setArguments(args);
        return dialog;
    }


    private void showError(String message) {
        if (overlay != null) {
            // Messages are shown only once the view exists; an error raised before onCreateView
            // runs is dropped.
            MessageBar.create(overlay, message, -1).show();
        }
    }

    @Override
    public void onBarcodeDetected(String code) {
        // The listener is read after dismissing and skipped if it is already null.
        dismiss();
        if (listener != null) {
            listener.onFareScanned(code, lat, lng);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // check activity first
        if (context instanceof ScanResultListener) {
            listener = (ScanResultListener) context;
        } else {
            // if activity is not our -- check, if our parent is a listener...
            if (getParentFragment() instanceof ScanResultListener) {
                listener = (ScanResultListener) getParentFragment();
            } else {
                // Attaching to a host that is neither kind of listener fails at once.
                throw new RuntimeException(this.getClass().getSimpleName() + " can be attached only to " + ScanResultListener.class.getSimpleName() + " implementation.");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Missing arguments leave both coordinates at 0.0.
            lat = getArguments().getDouble(ARG_LAT);
            lng = getArguments().getDouble(ARG_LNG);
        }

        setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);
        // check if permission granted
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
            // Below API 23 the permission is granted at install, so the camera starts directly;
            // otherwise request code 1 is answered in onRequestPermissionsResult.
            startCamera();
        } else {
            // permission is not granted: request it from user
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_scan_qr_fare, null);
        previewView = view.findViewById(R.id.d_camera_preview);
        overlay = view.findViewById(R.id.d_camera_overlay);
        // setup header close button
        final CommonButtonLightAccent cancel = view.findViewById(R.id.d_camera_cancel_start);
        cancel.setOnClickListener(this::onCancelClicked);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached, a later detection closes the dialog without reporting the code.
        listener = null;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // Empty arrays mean the permission request was interrupted, so nothing was
                // granted.
                if (permissions.length == 0) {
                    showError(getString(R.string.err_camera_permission_required));
                    return;
                }

                // permissions[i] pairs with grantResults[i]; for example, ["CAMERA"] with
                // [PERMISSION_DENIED] falls through to the error below.
                for (int i = 0; i < permissions.length; i++) {
                    if (Manifest.permission.CAMERA.equals(permissions[i])
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        startCamera();
                        return;
                    }
                }
                showError(getString(R.string.err_camera_permission_required));
                return;
            }
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Implemented by the host activity or parent fragment; onAttach picks whichever of them
     * implements it.
     */
    public interface ScanResultListener extends BaseFragmentListener {
        /**
         * Sends scanned fare id and current location.
         *
         * @param fareId - fare id from barcode
         * @param lat    - current location latitude
         * @param lng    - current location longitude
         */
        void onFareScanned(String fareId, double lat, double lng);
    }
}
