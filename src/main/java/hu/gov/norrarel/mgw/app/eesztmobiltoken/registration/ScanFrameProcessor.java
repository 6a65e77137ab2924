/*
 * Decodes a QR code from each camera preview frame with ZXing and sends the decoded text as a
 * local broadcast. A frame with no readable code ends quietly. One QRCodeReader is reused for
 * every frame and is reset after each attempt.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;

import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;

/**
 * Looks for a QR code in each preview frame; a code found is broadcast to ScanFragment's receiver.
 */
public class ScanFrameProcessor implements FrameProcessor {

    /**
     * Holds the application context, so a processor that lives as long as the camera does not keep
     * an activity alive.
     */
    private final Context context;
    private final QRCodeReader reader = new QRCodeReader();

    public ScanFrameProcessor(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void processFrame(Frame frame) {
        // The luminance (Y) plane leads an NV21 preview frame.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame.image,
                frame.size.width, frame.size.height, 0, 0, frame.size.width, frame.size.height, false);
        Result result;
        try {
            // HybridBinarizer turns the luminance plane into black and white before the reader
            // searches it for a code.
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            // This runs after success and after failure alike, so no state from this frame carries
            // over to the next decode.
            reader.reset();
        }
        Intent intent = new Intent(ScanFragment.ScanBroadcastReceiver.ACTION);
        // The decoded text travels under the "scanResult" extra.
        intent.putExtra("scanResult", result.getText());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
