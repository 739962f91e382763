/*
 * Follows the same flow as the pattern-based processor but reads QR and Code 128 codes, and
 * accepts a code when ValidatedBarcodeGraphic's label check passes. Each accepted raw value is
 * tallied. The first one starts a one-second window with a short vibration, and the first accepted
 * code after that window stops detection and the scanner, fills the overlay and passes the most
 * frequent value to the listener. Counts and start time are never reset, so one instance covers
 * one scan.
 */
package com.garratro.billet.clientv2.barcode;

import android.graphics.Color;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import com.garratro.billet.clientv2.control.GraphicOverlay;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValidatedBarcodeProcessor extends BaseVisionProcessor<List<Barcode>> {

    private final BarcodeScanner scanner;
    private final HashMap<String, Integer> barcodeCounts = new HashMap<>();

    private long firstDetectionTime = 0;
    private ValidResultListener listener;
    /**
     * Zero disables the length check; any other value must equal the normalized code length.
     */
    private int expectedLength;
    private String prefix;
    private String fallbackText;

    public ValidatedBarcodeProcessor(int expectedLength, ValidResultListener listener, String prefix, String fallbackText) {

        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_CODE_128)
                        .build();

        scanner = BarcodeScanning.getClient(options);
        this.prefix = prefix;
        this.fallbackText = fallbackText;
        this.expectedLength = expectedLength;
        this.listener = listener;
    }

    @Override
    protected Task<List<Barcode>> detectInImage(InputImage image) {
        return scanner.process(image);
    }

    @Override
    protected void onSuccess(
            @NonNull List<Barcode> barcodes, @NonNull GraphicOverlay graphicOverlay) {

        for (int i = 0; i < barcodes.size(); ++i) {
            Barcode barcode = barcodes.get(i);
            ValidatedBarcodeGraphic ValidatedBarcodeGraphic = new ValidatedBarcodeGraphic(graphicOverlay, barcode, expectedLength, prefix, fallbackText);
            graphicOverlay.add(ValidatedBarcodeGraphic);
            // getLabel recomputes the check here, and draw computes it again.
            if (ValidatedBarcodeGraphic.getLabel().second) {
                Integer val = barcodeCounts.get(barcode.getRawValue());
                if (val == null) {
                    val = 0;
                }

                // Counts are keyed by raw value, so two raw values that normalize alike are
                // tallied separately.
                barcodeCounts.put(barcode.getRawValue(), val + 1);

                if (firstDetectionTime == 0) {
                    firstDetectionTime = new Date().getTime();
                    ViewUtils.vibrate(App.getContext(), 50);
                }

                // Example: first accepted at 0 ms; an accepted code at 900 ms only adds to the
                // tally, while one at 1200 ms ends the scan.
                if ((new Date().getTime() - firstDetectionTime) > 1000 && barcodeCounts.size() > 0) {
                    Set<Map.Entry<String, Integer>> entries = barcodeCounts.entrySet();
                    Iterator<Map.Entry<String, Integer>> it = entries.iterator();
                    String successBarcode = null;
                    int count = 0;
                    // The strictly-greater comparison keeps the first highest entry in HashMap
                    // iteration order, so counts {X=5, Y=5, Z=1} yield X or Y depending on that
                    // order.
                    while (it.hasNext()) {
                        Map.Entry<String, Integer> entry = it.next();
                        if (entry.getValue() > count) {
                            count = entry.getValue();
                            successBarcode = entry.getKey();
                        }
                    }
                    // stop shuts the executor and closes the scanner; the return ends the loop so
                    // no further code in this frame is counted.
                    this.stop();
                    graphicOverlay.clear();
                    graphicOverlay.add(new FillGraphic(graphicOverlay, Color.argb(0xe0, 0x20, 0x40, 0x20)));
                    listener.onValidBarcodeDetected(successBarcode);
                    return;
                }
            }
        }
    }

    @Override
    protected void onFailure(@NonNull Exception e) {
        ViewUtils.log("BARCODE DETECTION FAILED " + e);
    }

    @Override
    public void stop() {
        super.stop();
        scanner.close();
    }

    public interface ValidResultListener {
        void onValidBarcodeDetected(String barcode);
    }
}
