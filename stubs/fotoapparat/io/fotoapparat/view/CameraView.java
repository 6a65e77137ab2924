/*
 * Stand-in for the Fotoapparat 1.x camera library, which the registries here do not serve; a camera
 * is a device. Only the members that the app calls, plus CameraView.previewFrame for a run to hand
 * in preview frames as a camera would.
 */
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.parameter.Size;
import io.fotoapparat.preview.Frame;

public class CameraView extends FrameLayout {

    private Fotoapparat camera;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCamera(Fotoapparat camera) {
        this.camera = camera;
    }

    /**
     * Hands one preview frame (NV21 bytes of the given size) to the camera shown in this view.
     */
    public void previewFrame(byte[] image, int width, int height) {
        if (camera != null) {
            camera.onPreviewFrame(new Frame(new Size(width, height), image, 0));
        }
    }
}
