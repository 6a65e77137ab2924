/*
 * A FrameLayout that always lays itself out as a square. onMeasure passes whichever incoming
 * measure spec has the smaller size as both the width and the height.
 */
package hu.gov.norrarel.mgw.app.eesztmobiltoken.registration;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScanWindowFrameLayout extends FrameLayout {

    public ScanWindowFrameLayout(Context context) {
        super(context);
    }

    public ScanWindowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScanWindowFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: width 1080 and height 1920 pick the width spec, giving 1080 by 1080; the whole
        // spec, mode included, is reused.
        int size = MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec) ? widthMeasureSpec : heightMeasureSpec;
        super.onMeasure(size, size);
    }
}
