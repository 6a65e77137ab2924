/*
 * Stand-in for the Fotoapparat 1.x camera library, which the registries here do not serve; a camera
 * is a device. Only the members that the app calls, plus CameraView.previewFrame for a run to hand
 * in preview frames as a camera would.
 */
package io.fotoapparat.parameter.selector;

import java.util.Collection;

public class Selectors {

    @SafeVarargs
    public static <T> SelectorFunction<T> firstAvailable(final SelectorFunction<T>... functions) {
        return new SelectorFunction<T>() {
            @Override
            public T select(Collection<T> items) {
                for (SelectorFunction<T> function : functions) {
                    T result = function.select(items);
                    if (result != null) {
                        return result;
                    }
                }
                return null;
            }
        };
    }

    static <T> SelectorFunction<T> single(final T value) {
        return new SelectorFunction<T>() {
            @Override
            public T select(Collection<T> items) {
                return items.contains(value) ? value : null;
            }
        };
    }
}
