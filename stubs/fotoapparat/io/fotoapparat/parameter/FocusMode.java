/*
 * Stand-in for the Fotoapparat 1.x camera library, which the registries here do not serve; a camera
 * is a device. Only the members that the app calls, plus CameraView.previewFrame for a run to hand
 * in preview frames as a camera would.
 */
package io.fotoapparat.parameter;

public enum FocusMode {
    CONTINUOUS_FOCUS, AUTO, FIXED
}
