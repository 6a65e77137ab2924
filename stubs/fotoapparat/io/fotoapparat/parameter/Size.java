/*
 * Stand-in for the Fotoapparat 1.x camera library, which the registries here do not serve; a camera
 * is a device. Only the members that the app calls, plus CameraView.previewFrame for a run to hand
 * in preview frames as a camera would.
 */
package io.fotoapparat.parameter;

public class Size {

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
