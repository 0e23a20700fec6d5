/*
 * Stand-in for ML Kit's BarcodeScanner (barcode-scanning 17.x; its native model does not run on the
 * JVM). Decoding is handed to ZXing's core (com.google.zxing:core), all formats, off the calling
 * thread; the task ends with the codes found (none when the image holds no readable code).
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BarcodeScanner {
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "barcode-stand-in");
        t.setDaemon(true);
        return t;
    });

    BarcodeScanner() {
    }

    public Task<List<Barcode>> process(InputImage image) {
        TaskCompletionSource<List<Barcode>> result = new TaskCompletionSource<>();
        DECODER.execute(() -> {
            try {
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.luminance, image.width,
                        image.height, 0, 0, image.width, image.height, false);
                String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
                result.setResult(Collections.singletonList(new Barcode(text)));
            } catch (ReaderException e) {
                result.setResult(Collections.emptyList());
            } catch (RuntimeException e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }
}
