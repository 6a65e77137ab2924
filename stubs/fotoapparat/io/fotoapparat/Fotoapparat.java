/*
 * Stand-in for the Fotoapparat 1.x camera library, which the registries here do not serve; a camera
 * is a device. Only the members that the app calls, plus CameraView.previewFrame for a run to hand
 * in preview frames as a camera would.
 */
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.Size;
import io.fotoapparat.parameter.selector.SelectorFunction;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.view.CameraView;

public class Fotoapparat {

    private final FrameProcessor frameProcessor;
    private boolean started;

    private Fotoapparat(Builder builder) {
        this.frameProcessor = builder.frameProcessor;
        if (builder.view != null) {
            builder.view.setCamera(this);
        }
    }

    public static Builder with(Context context) {
        return new Builder();
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /**
     * A preview frame reaches the frame processor only while the camera is started.
     */
    public void onPreviewFrame(Frame frame) {
        if (started && frameProcessor != null) {
            frameProcessor.processFrame(frame);
        }
    }

    public static class Builder {
        private CameraView view;
        private FrameProcessor frameProcessor;

        public Builder into(CameraView view) {
            this.view = view;
            return this;
        }

        public Builder previewScaleType(ScaleType scaleType) {
            return this;
        }

        public Builder photoSize(SelectorFunction<Size> selector) {
            return this;
        }

        public Builder lensPosition(SelectorFunction<LensPosition> selector) {
            return this;
        }

        public Builder focusMode(SelectorFunction<FocusMode> selector) {
            return this;
        }

        public Builder frameProcessor(FrameProcessor frameProcessor) {
            this.frameProcessor = frameProcessor;
            return this;
        }

        public Fotoapparat build() {
            return new Fotoapparat(this);
        }
    }
}
