package it.norbero.callforwarding_app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Slide-to-act control of the incoming-call screen. The image (android:src) is the thumb. It
 * starts on the side android:scaleType puts it (fitStart: left, fitEnd: right) and must be dragged
 * across the view; released near the other side, it stays there and the listener fires, once.
 */
public class Slider extends ImageView {

    public interface OnTriggerListener {
        void onTrigger();
    }

    /**
     * Share of the free track the thumb must have covered when released.
     */
    private static final float TRIGGER_FRACTION = 0.9f;

    private OnTriggerListener mListener;
    private float mDownX;
    private float mOffset;
    private boolean mDragging;
    private boolean mTriggered;

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb starts a drag.
                mDragging = !mTriggered && getDrawable() != null && thumbRect().contains(event.getX(), event.getY());
                mDownX = event.getX();
                return mDragging;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    mOffset = Math.max(0, Math.min(freeTrack(), direction() * (event.getX() - mDownX)));
                    invalidate();
                }
                return mDragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging && event.getActionMasked() == MotionEvent.ACTION_UP && mOffset >= freeTrack() * TRIGGER_FRACTION) {
                    mTriggered = true;
                    mListener.onTrigger();
                } else {
                    mOffset = 0;
                }
                mDragging = false;
                invalidate();
                return true;
            default:
                return mDragging;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(direction() * mOffset, 0);
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * Where the thumb is drawn at rest, in view coordinates.
     */
    private RectF thumbRect() {
        RectF thumb = new RectF(getDrawable().getBounds());
        getImageMatrix().mapRect(thumb);
        thumb.offset(getPaddingLeft(), getPaddingTop());
        return thumb;
    }

    private float freeTrack() {
        return getWidth() - getPaddingLeft() - getPaddingRight() - thumbRect().width();
    }

    private int direction() {
        return getScaleType() == ScaleType.FIT_END ? -1 : 1;
    }
}
