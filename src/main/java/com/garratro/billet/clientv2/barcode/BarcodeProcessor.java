/*
 * Scans camera frames for QR codes only, draws each found code through BarcodeGraphic, and tallies
 * how often each accepted raw value is seen. The first accepted code starts a one-second window
 * and a short vibration. The first accepted code in a frame more than a second later ends the
 * scan: detection and the scanner stop, a translucent fill covers the overlay, and the most
 * frequent value goes to the listener. The tally and start time live for the whole processor, so
 * one instance serves a single scan.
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

/**
 * Detects QR codes that match a pattern or prefix and reports the value seen most often.
 */
public class BarcodeProcessor extends BaseVisionProcessor<List<Barcode>> {

    private final BarcodeScanner scanner;
    /**
     * Counts sightings per accepted raw value across all frames since construction; it is never
     * cleared.
     */
    private final HashMap<String, Integer> barcodeCounts = new HashMap<>();

    /**
     * Zero until the first accepted code; it also marks that the vibration has already fired.
     */
    private long firstDetectionTime = 0;
    private ResultListener listener;
    private String pattern;
    private String prefixes[];
    private String label;

    public BarcodeProcessor(ResultListener listener, String pattern, String prefixes[], String label) {
        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                        .build();
        scanner = BarcodeScanning.getClient(options);
        this.listener = listener;
        this.pattern = pattern;
        this.prefixes = prefixes;
        this.label = label;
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
            BarcodeGraphic barcodeGraphic = new BarcodeGraphic(graphicOverlay, barcode, pattern, prefixes, label);
            graphicOverlay.add(barcodeGraphic);
            // Every code gets a graphic, so rejected ones still show in red, but only accepted
            // codes are counted.
            if (barcodeGraphic.isValid()) {
                Integer val = barcodeCounts.get(barcode.getRawValue());
                if (val == null) {
                    val = 0;
                }

                barcodeCounts.put(barcode.getRawValue(), val + 1);

                if (firstDetectionTime == 0) {
                    firstDetectionTime = new Date().getTime();
                    ViewUtils.vibrate(App.getContext(), 50);
                }

                // Example: first accepted at t=0 ms, later frames at 600 and 1100 ms; only the
                // 1100 ms frame passes this check, and only if it holds an accepted code.
                if ((new Date().getTime() - firstDetectionTime) > 1000 && barcodeCounts.size() > 0) {
                    Set<Map.Entry<String, Integer>> entries = barcodeCounts.entrySet();
                    Iterator<Map.Entry<String, Integer>> it = entries.iterator();
                    String successBarcode = null;
                    int count = 0;
                    // Picks the value with the highest count, so {A=4, B=2} gives A. Because the
                    // comparison is strict, on a tie the entry met first in HashMap order wins.
                    while (it.hasNext()) {
                        Map.Entry<String, Integer> entry = it.next();
                        if (entry.getValue() > count) {
                            count = entry.getValue();
                            successBarcode = entry.getKey();
                        }
                    }
                    // Stopping shuts the executor so no later frame callbacks run, and the return
                    // skips the remaining codes in this frame.
                    this.stop();
                    graphicOverlay.clear();
                    graphicOverlay.add(new FillGraphic(graphicOverlay, Color.argb(0xe0, 0x20, 0x40, 0x20)));
                    listener.onBarcodeDetected(successBarcode);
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

    public interface ResultListener {
        void onBarcodeDetected(String barcode);
    }

}
