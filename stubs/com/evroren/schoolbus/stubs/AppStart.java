/*
 * Stand-in for the Android device: plays the host that starts the app, under Robolectric. It starts
 * the server replacement on this machine, opens MainActivity, lets the splash go, then runs the steps
 * given in -Dsteps, separated by ';':
 *   type:ID=TEXT   sets the text of the view with that id
 *   click:ID       clicks the view with that id
 *   tap:TEXT       clicks the row or view that shows that text
 *                  (as with a touch, a disabled view is not clicked: the run says so and goes on)
 *   back           presses the back key
 *   wait:SECONDS   lets that much time pass
 *   pause, resume  pauses or resumes the activity
 * After the start and after each step it prints the texts on the screen and saves a PNG of it under
 * target/screens. A restart that the app asks for (language, log off) is followed.
 * As on a device, Retrofit hands its answers to the main thread (see onAndroid).
 */
package com.evroren.schoolbus.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evroren.schoolbus.MainActivity;
import com.evroren.schoolbus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private ActivityController<MainActivity> controller;
    private int shot;

    /**
     * Retrofit picks Android's main-thread callbacks only where java.vm.name is Dalvik; the JVM
     * under Robolectric is not, so the name is Dalvik while Retrofit's platform is first loaded.
     */
    public static void onAndroid() {
        String name = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", name);
        }
    }

    @Test
    public void start() throws Exception {
        onAndroid();
        SchoolBusServer server = new SchoolBusServer("stubs/schoolbus.json").start(System.getProperty("schoolbus.host"));
        try {
            new File("target/screens").mkdirs();
            for (File old : new File("target/screens").listFiles(File::isFile)) {
                old.delete();
            }
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            pass(3);
            show("start");
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    run(step.trim());
                    pass(0.5);
                    show(step.trim());
                }
            }
        } finally {
            server.stop();
        }
    }

    private void run(String step) throws InterruptedException {
        MainActivity activity = controller.get();
        String[] parts = step.split(":", 2);
        switch (parts[0]) {
            case "type":
                String[] field = parts[1].split("=", 2);
                ((EditText) find(field[0])).setText(field[1]);
                break;
            case "click":
                press(find(parts[1]), parts[1]);
                break;
            case "tap":
                View view = withText(top(), parts[1]);
                if (view == null) {
                    throw new IllegalArgumentException("nothing shows " + parts[1]);
                }
                while (!view.hasOnClickListeners()) {
                    view = (View) view.getParent();
                }
                press(view, parts[1]);
                break;
            case "back":
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                pass(Double.parseDouble(parts[1]));
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    /** Clicks the view as a touch would: a disabled view takes no touch. */
    private static void press(View view, String name) {
        if (view.isEnabled()) {
            view.performClick();
        } else {
            System.out.println("   " + name + " is disabled: nothing happens");
        }
    }

    /** Lets the seconds pass on the main looper's clock and in real time, for the app's timers. */
    private void pass(double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent restart = shadowOf(controller.get()).getNextStartedActivity();
            if (controller.get().isFinishing() && restart != null) {
                controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
            }
        }
    }

    private View find(String idName) {
        int id = controller.get().getResources().getIdentifier(idName, "id", "com.evroren.schoolbus");
        View view = top().findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on the screen");
        }
        return view;
    }

    /** The topmost child of the content view. */
    private View top() {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** The topmost child of the content view, and of the main screen's tab group: what a user sees. */
    private View screen() {
        View top = top();
        ViewGroup group = top.findViewById(R.id.group_layout);
        return group != null && group.getChildCount() > 0 ? group.getChildAt(group.getChildCount() - 1) : top;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void show(String step) throws Exception {
        StringBuilder texts = new StringBuilder();
        collect(screen(), texts);
        System.out.println("== " + step + " ==" + (controller.get().isFinishing() ? " (the activity has finished)" : "") + texts);
        View decor = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        settle(decor);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + (shot++) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    /** Lets go of views removed while they slid out, which a device stops drawing once they are out. */
    private static void settle(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            settle(((ViewGroup) view).getChildAt(i));
        }
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
        }
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            texts.append("\n   [page ").append(((WebView) view).getUrl()).append("]");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n   [").append(((TextView) view).getText()).append(view.isEnabled() ? "]" : "] (disabled)");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
