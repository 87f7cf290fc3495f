/*
 * Tests the Slider view at 400x64 with a 64x64 thumb, placed on the left by FIT_START and on the
 * right by FIT_END. Each drag is a down, move and up at height 32. One listener counter is shared
 * by both sliders in the test, so every assertion counts triggers from the start.
 */
package it.norbero.callforwarding_app.views;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SliderTest {

    /**
     * The counter is never reset between sliders, which is why the reject checks expect 1 and then
     * 2.
     */
    private int triggers;

    /**
     * A 400x64 slider whose 64x64 thumb sits at the side the scale type says.
     */
    private Slider slider(ImageView.ScaleType scaleType) {
        Slider slider = new Slider(RuntimeEnvironment.getApplication(), null);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setSize(64, 64);
        slider.setImageDrawable(thumb);
        slider.setScaleType(scaleType);
        slider.setOnTriggerListener(() -> triggers++);
        // Exact measure specs and layout fix the thumb's place: x 0 to 64 under FIT_START and x
        // 336 to 400 under FIT_END.
        slider.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 400, 64);
        return slider;
    }

    private static void drag(Slider slider, float fromX, float toX) {
        // Touches start at x 32, the middle of the left thumb, or at 368, the middle of the right
        // one.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 32, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 32, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 32, 0));
    }

    @Test
    public void onlyAFullSlideFromTheThumbTowardsTheOtherSideTriggers() {
        Slider accept = slider(ImageView.ScaleType.FIT_START);
        // The first drag stops at 200, short of the far side, and the second starts at 200, off
        // the thumb, so neither triggers.
        drag(accept, 32, 200);
        drag(accept, 200, 399);
        assertEquals("short slide, or a drag not started on the thumb", 0, triggers);
        // Both drags run from the thumb to 390, near the right edge, yet the assertion allows only
        // one trigger for the pair.
        drag(accept, 32, 390);
        drag(accept, 32, 390);
        assertEquals("the short slide sprang back, so a full one still works, once", 1, triggers);

        Slider reject = slider(ImageView.ScaleType.FIT_END);
        // A drag from the right thumb towards the right edge moves away from the other side and
        // must not trigger; the drag to x 10 does.
        drag(reject, 368, 399);
        assertEquals("the right-hand thumb does not go right", 1, triggers);
        drag(reject, 368, 10);
        assertEquals(2, triggers);
    }
}
