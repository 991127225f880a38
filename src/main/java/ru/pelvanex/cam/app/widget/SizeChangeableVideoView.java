/*
 * A VideoView whose measured size is whatever changeVideoSize last set, ignoring the parent's
 * constraints and starting at 720x576. It also always reports that playback can be paused.
 */
package ru.pelvanex.cam.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class SizeChangeableVideoView extends VideoView {

    private int mVideoWidth = 720;
    private int mVideoHeight = 576;

    public SizeChangeableVideoView(Context context) {
        super(context);
    }

    public SizeChangeableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeChangeableVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean canPause() {
        return true;
    }

    public void changeVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // Fixes the surface buffer to the new size and marks this view for layout, so the next
        // measure pass reports it.
        getHolder().setFixedSize(mVideoWidth,mVideoHeight);
        forceLayout(); //this will cause us to re-enter onMeasure
        invalidate();
    }

    @Override
    public void onMeasure( int widthSpec, int heightSpec )
    {
        // Both measure specs are ignored; the stored size is used as is.
        setMeasuredDimension( mVideoWidth, mVideoHeight );
    }
}
