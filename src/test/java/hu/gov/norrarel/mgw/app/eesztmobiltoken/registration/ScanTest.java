/*
 * Tests drive UuidActivity's QR scan screen by handing synthetic preview frames straight to its
 * camera view and then checking which activity, if any, gets started. scanScreen prepares each
 * test: it points the app at the shared registration server for "scanuser", grants the camera
 * permission and sets up the activity. frame draws a server-issued token as a QR code. The first
 * test checks that scanning starts ConfirmationCodeActivity exactly once. The second checks that
 * stopping the screen stops scanning, and that the typed-entry and scan fragments swap in the same
 * frame.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import hu.gov.norrarel.mgw.app.eesztmobiltoken.R;
import hu.gov.norrarel.mgw.app.eesztmobiltoken.TestSupport;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.fotoapparat.view.CameraView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * Width and height of every synthetic frame, passed alongside it to previewFrame so the
     * decoder reads the buffer with matching dimensions.
     */
    static final int SIZE = 240;
    /**
     * Fetched once in startServer and shared by all tests; tokens are issued from it for the same
     * "scanuser" account that scanScreen points the app at.
     */
    static RegistrationServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = RegistrationServer.shared();
    }

    /** An NV21 preview frame whose luminance shows text as a QR code, or nothing for null. */
    static byte[] frame(String text) throws Exception {
        // NV21 length is a full luminance plane plus half as many interleaved chroma bytes: 240 *
        // 240 = 57600, plus 28800, gives 86400.
        byte[] image = new byte[SIZE * SIZE * 3 / 2];
        // Every byte starts at 0xff, so with null text the luminance plane is uniformly white and
        // has nothing to decode; the chroma bytes are never changed after this.
        Arrays.fill(image, (byte) 0xff);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // Only the luminance plane is written, row-major: x = 5, y = 2 lands at 2 *
                    // 240 + 5 = 485. A dark module becomes 0 and a light one stays 0xff.
                    image[y * SIZE + x] = matrix.get(x, y) ? 0 : (byte) 0xff;
                }
            }
        }
        return image;
    }

    /**
     * The server is pointed and the permission granted before setup(), because setup() runs the
     * activity's lifecycle; the second test shows that with the permission denied, the switch to
     * scanning asks for it first.
     */
    static ActivityController<UuidActivity> scanScreen() {
        server.pointAppHere("scanuser");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<UuidActivity> controller = Robolectric.buildActivity(UuidActivity.class).setup();
        TestSupport.idle();
        return controller;
    }

    @Test
    public void scannedRegistrationCodeIsSentOnce() throws Exception {
        UuidActivity activity = scanScreen().get();
        CameraView camera = (CameraView) activity.findViewById(R.id.camera_view);
        // A frame with no QR code must not lead anywhere, so nothing may be started.
        camera.previewFrame(frame(null), SIZE, SIZE);
        TestSupport.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A scan result also arrives by broadcast before any QR frame. The intent checked below
        // must still carry the first scanned frame's token, not this broadcast's.
        activity.sendBroadcast(new Intent(ScanFragment.ScanBroadcastReceiver.ACTION)
                .putExtra("scanResult", server.issueToken("scanuser")));
        TestSupport.idle();

        String token = server.issueToken("scanuser");
        // Two frames with two different fresh tokens are fed back to back. Only the first token is
        // expected in the started intent.
        camera.previewFrame(frame(token), SIZE, SIZE);
        camera.previewFrame(frame(server.issueToken("scanuser")), SIZE, SIZE);
        Intent intent = TestSupport.awaitStarted(activity);
        assertEquals(ConfirmationCodeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(token, intent.getStringExtra("androidToken"));
        assertEquals(4, intent.getStringExtra("confirmationCode").length());
        // The pause and extra idle give any late work from the second frame time to post a second
        // start; none may appear.
        Thread.sleep(300);
        TestSupport.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cameraStopsWithTheFragmentAndTypedEntryAndScanReplaceEachOther() throws Exception {
        ActivityController<UuidActivity> controller = scanScreen();
        // Stopping the activity must also stop frame delivery, so a valid QR frame handed in
        // afterwards starts nothing even after waiting.
        controller.pause().stop();
        CameraView camera = (CameraView) controller.get().findViewById(R.id.camera_view);
        camera.previewFrame(frame(server.issueToken("scanuser")), SIZE, SIZE);
        Thread.sleep(300);
        TestSupport.idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.start().resume();
        // Switching to typed entry replaces the scan fragment in fragment_frame.
        controller.get().findViewById(R.id.changeTextView).performClick();
        TestSupport.idle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_frame)
                instanceof RegTextFragment);

        // With the permission denied, switching back must first issue a permission request. The
        // test then answers that request as granted, and only after that is ScanFragment in the
        // frame.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        controller.get().findViewById(R.id.changeQRView).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.idle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_frame)
                instanceof ScanFragment);
    }
}
