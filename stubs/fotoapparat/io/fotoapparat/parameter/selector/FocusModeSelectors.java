/*
 * Stand-in for the Fotoapparat 1.x camera library, which the registries here do not serve; a camera
 * is a device. Only the members that the app calls, plus CameraView.previewFrame for a run to hand
 * in preview frames as a camera would.
 */
package io.fotoapparat.parameter.selector;

import io.fotoapparat.parameter.FocusMode;

public class FocusModeSelectors {

    public static SelectorFunction<FocusMode> continuousFocus() {
        return Selectors.single(FocusMode.CONTINUOUS_FOCUS);
    }

    public static SelectorFunction<FocusMode> autoFocus() {
        return Selectors.single(FocusMode.AUTO);
    }

    public static SelectorFunction<FocusMode> fixed() {
        return Selectors.single(FocusMode.FIXED);
    }
}
