/*
 * Stand-in for the Fotoapparat 1.x camera library, which the registries here do not serve; a camera
 * is a device. Only the members that the app calls, plus CameraView.previewFrame for a run to hand
 * in preview frames as a camera would.
 */
package io.fotoapparat.parameter.selector;

import java.util.Collection;

/**
 * Picks one of the values that a camera offers, or null.
 */
public interface SelectorFunction<T> {

    T select(Collection<T> items);
}
