/*
 * Robolectric tests of how MainActivity handles the back key and touches: back pops the top
 * screen, a loading overlay swallows back, a second back while the exit popup shows finishes the
 * activity, and a touch outside the focused field hides the keyboard. Each test starts from a
 * logged-in launch and stops the test server afterwards. Back presses go through the back helper,
 * which sends a full key press.
 */
package com.evroren.schoolbus;

import static com.evroren.schoolbus.TestSupport.click;
import static com.evroren.schoolbus.TestSupport.idle;
import static com.evroren.schoolbus.TestSupport.idleUntil;
import static com.evroren.schoolbus.TestSupport.launchLoggedIn;
import static com.evroren.schoolbus.TestSupport.screen;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.evroren.schoolbus.view.PopupLayout;
import com.evroren.schoolbus.view.my.SecurityView;
import com.evroren.schoolbus.view.my.SettingView;
import com.evroren.schoolbus.view.other.LoadingLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class BackTest {
    @After
    public void stopServer() {
        TestSupport.stopServer();
    }

    @Test
    public void backClosesTheTopScreenAndHandsBackToTheOneBelow() throws Exception {
        MainActivity activity = launchLoggedIn().get();
        click(activity, R.id.setting);
        click(activity, R.id.account_and_security);

        // Closing is not asserted at once: the test idles and then waits for SettingView before
        // re-entering security, which proves the screen below still takes clicks.
        back(activity);
        idle(100);
        idleUntil(() -> screen(activity) instanceof SettingView);
        click(activity, R.id.account_and_security);
        assertTrue(screen(activity) instanceof SecurityView);
    }

    @Test
    public void aLoadingOverlaySwallowsBack() throws Exception {
        MainActivity activity = launchLoggedIn().get();
        ((ListView) activity.findViewById(R.id.list)).getChildAt(0).performClick();

        // Clicking the first line row leaves a LoadingLayout on top; back while it shows must
        // neither remove it nor finish the activity.
        back(activity);

        assertTrue(screen(activity) instanceof LoadingLayout);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theFirstBackShowsTheExitPopupForASecondAndASecondBackWhileItShowsFinishes() throws Exception {
        MainActivity activity = launchLoggedIn().get();

        // The first back only shows the exit popup; once the popup has gone by itself the activity
        // is still running, so a later back starts over with a new popup.
        back(activity);
        assertTrue(screen(activity) instanceof PopupLayout);
        idleUntil(() -> !(screen(activity) instanceof PopupLayout));
        assertFalse(activity.isFinishing());

        // These two backs come close together, so the second arrives while the popup from the
        // first still shows and finishes the activity.
        back(activity);
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = ActiveKeyboard.class)
    public void aTouchOutsideTheFocusedFieldsBoxHidesTheKeyboard() throws Exception {
        MainActivity activity = launchLoggedIn().get();
        click(activity, R.id.suggestion);
        EditText content = screen(activity).findViewById(R.id.content);
        content.requestFocus();
        // Robolectric reports the focused view to getCurrentFocus only when told.
        shadowOf(activity).setCurrentFocus(content);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(content, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        int[] location = new int[2];
        content.getLocationInWindow(location);
        // A touch 5 px inside the field's top-left corner, in window coordinates, lands in the
        // field's box and must leave the keyboard up.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, location[0] + 5, location[1] + 5, 0));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // A touch 5 px above the bottom-left corner of the decor view falls outside the field, so
        // the keyboard must hide and the field must lose focus.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, activity.getWindow().getDecorView().getHeight() - 5, 0));

        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertFalse(content.hasFocus());
    }

    /**
     * Sends both halves of a press, as a device does, so that handling tied to either the down or
     * the up event runs.
     */
    private static void back(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Robolectric's keyboard is never active; on a device it is while it shows. */
    @Implements(InputMethodManager.class)
    public static class ActiveKeyboard extends ShadowInputMethodManager {
        @Implementation
        @Override
        protected boolean isActive() {
            // Reports active exactly while the shadow records the soft input as shown.
            return isSoftInputVisible();
        }
    }
}
