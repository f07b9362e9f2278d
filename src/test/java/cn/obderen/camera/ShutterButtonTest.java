/*
 * Checks that ShutterButton clicks only when a press is followed by a release: a cancelled gesture
 * gives no click, and a disabled button refuses both touches and clicks nothing. Touches go
 * through dispatchTouchEvent, as on a device.
 */
package cn.obderen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShutterButtonTest {

    @Test
    public void releaseAfterPressClicksUnlessCancelledOrDisabled() {
        ShutterButton button = new ShutterButton(RuntimeEnvironment.getApplication());
        int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);

        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        assertEquals(1, clicks[0]);

        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_CANCEL);
        assertEquals(1, clicks[0]);

        button.setEnabled(false);
        // False means the disabled button did not handle the touch.
        assertFalse(touch(button, MotionEvent.ACTION_DOWN));
        assertFalse(touch(button, MotionEvent.ACTION_UP));
        assertEquals(1, clicks[0]);
    }

    private static boolean touch(ShutterButton button, int action) {
        // Both events are at (1,1), inside the button, with times 0.
        return button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }
}
