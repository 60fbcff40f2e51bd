/*
 * Starts the app and switches between its screens. onCreate sets the language, map layout and
 * splash, then runs a Task whose onExecute builds the Dataset and whose onFinish shows either the
 * login layout or the two main tab views. Those views are stacked in one RelativeLayout, and the
 * RadioGroup picks one through mMainGroupMap. A language change or log off relaunches the activity
 * with mExitSystem cleared, while a confirmed back press exits the process in onDestroy. Lifecycle
 * and back key events go to the map and to the Layout children of the content frame.
 */
package com.evroren.schoolbus;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.evroren.schoolbus.event.LoginListener;
import com.evroren.schoolbus.local.Dataset;
import com.evroren.schoolbus.local.Language;
import com.evroren.schoolbus.other.Scheduler;
import com.evroren.schoolbus.other.Task;
import com.evroren.schoolbus.view.Layout;
import com.evroren.schoolbus.view.MapLayout;
import com.evroren.schoolbus.view.PopupLayout;
import com.evroren.schoolbus.view.login.LoginLayout;
import com.evroren.schoolbus.view.main.LineView;
import com.evroren.schoolbus.view.main.MyView;
import com.evroren.schoolbus.view.other.LoadingLayout;
import com.evroren.schoolbus.view.other.SplashDialog;

import java.util.HashMap;
import java.util.Map;

/* The Main Activity */
public class MainActivity extends AppCompatActivity {
    /* Private Variable */
    private boolean mLock;                                                      // Main Thread Lock
    /**
     * Starts true so that a plain finish() counts as leaving the app; updateLanguage and logoff
     * clear it before they relaunch.
     */
    private boolean mExitSystem;                                                // System Exit Flag
    private Language mLanguage;                                                 // Language
    private Dataset mDataset;                                                   // Root Dataset
    private ViewGroup mViewGroup;                                               // Layout Group
    private LoginLayout mLoginLayout;                                           // Login Layout
    private MapLayout mMapLayout;                                               // Map Layout
    private RelativeLayout mGroupLayout;                                        // Group Layout
    private PopupLayout mToast;                                                 // Toast
    private SplashDialog mSplashDialog;                                         // Splash
    /**
     * Maps a radio button id to the view it brings forward; filled by initView and read by
     * onGroupChanged.
     */
    private Map<Integer, View> mMainGroupMap = new HashMap<>();

    /**
     * onCreate
     *
     * @param savedInstanceState - saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLock = false;
        mExitSystem = true;
        mLanguage = new Language(this);
        mLanguage.update(this);
        /* Layout */
        setContentView(R.layout.activity_main);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The content frame: the login layout and popups are added here, and onPause, onResume and
        // onKeyDown scan its children.
        mViewGroup = getWindow().getDecorView().findViewById(android.R.id.content);
        // Null means no exit prompt is showing; onBackPressed uses this to tell a first back press
        // from a second.
        mToast = null;
        /* Map */
        mMapLayout = new MapLayout(this, savedInstanceState);
        // Any language other than Chinese gives the map English.
        mMapLayout.setLanguage(mLanguage.getLanguage() == Language.CHINESE ? MapLayout.CHINESE : MapLayout.ENGLISH);
        mSplashDialog = new SplashDialog(this);
        // The splash stays up until two seconds after initializeCompleted runs.
        mSplashDialog.show();
        /* Load Task */
        Task task = new Task(new Task.Callback() {
            @Override
            public boolean onExecute() {
                // Builds mDataset, which onFinish reads through mDataset.customer.user, so this
                // step has to finish first.
                MainActivity.this.initialize();
                return true;
            }

            @Override
            public void onFinish(boolean success) {
                // onExecute always returns true, so the success flag is not checked here.
                MainActivity.this.initializeCompleted();
            }
        });
        task.execute();
    }

    /**
     * Update Language
     */
    public void updateLanguage() {
        // Each call flips between Chinese and English, then the activity restarts so every view
        // is rebuilt in the new language.
        if (mLanguage.getLanguage() == Language.CHINESE) {
            mLanguage.setEnglish();
        } else {
            mLanguage.setChinese();
        }
        mLanguage.update(this);
        // Cleared so that onDestroy of this instance skips System.exit, which would otherwise end
        // the process along with the new activity just started.
        mExitSystem = false;
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Log off
     */
    public void logoff() {
        // The new instance builds a fresh Dataset, and its stored user decides again whether login
        // is shown.
        mExitSystem = false;
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Lock
     *
     * @return True: Lock Success.  False: Lock Failure
     */
    public boolean lock() {
        // A test and set that cannot be taken twice: the first call returns true, and later calls
        // return false until unlock(); onKeyDown swallows back presses while it is held.
        boolean ret = true;
        if (mLock == false) {
            mLock = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Unlock
     */
    public void unlock() {
        mLock = false;
    }

    private void initializeCompleted() {
        // With no stored user the login layout is shown first; otherwise the main views are built
        // at once.
        if (mDataset.customer.user == null) {
            login();
        } else {
            onLoginSuccess();
        }
        Scheduler schedule = new Scheduler();
        // The splash is dismissed 2000 ms after this point, and the field is cleared once it has
        // gone.
        schedule.execute(2000L, new Scheduler.OnCallBack() {
            @Override
            public void onTimer() {
                mSplashDialog.dismiss();
                mSplashDialog = null;
            }
        });
    }

    private void initialize() {
        // The Dataset gets the current language code, so a language change only takes effect
        // through the restart in updateLanguage.
        mDataset = new Dataset(this, mLanguage.getLanguage());
    }

    private void login() {
        mLoginLayout = new LoginLayout(this, mDataset, mLanguage, new LoginListener() {
            @Override
            public void onLoginSuccess() {
                // The main views are built under the login layout before that layout is removed.
                MainActivity.this.onLoginSuccess();
                mLoginLayout.remove();
            }
        });
        mLoginLayout.add(mViewGroup);
    }

    private void onLoginSuccess() {
        initView();
    }

    private void initView() {
        mGroupLayout = findViewById(R.id.group_layout);
        LineView lineView = new LineView(this, mDataset, mLanguage.getLanguage(), mMapLayout);
        MyView myView = new MyView(this, mDataset, mLanguage.getLanguage());
        mMainGroupMap.put(R.id.line_button, lineView);
        mMainGroupMap.put(R.id.my_button, myView);
        // myView is added first and lineView second, so lineView is the last child and sits on top
        // until a radio button changes it.
        mGroupLayout.addView(myView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mGroupLayout.addView(lineView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RadioGroup group = findViewById(R.id.main_group);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                MainActivity.this.onGroupChanged(radioGroup, id);
            }
        });
    }

    private void onGroupChanged(RadioGroup radioGroup, int id) {
        // Checking the id again keeps the group's state in step when this is reached from the
        // listener.
        radioGroup.check(id);
        View view = mMainGroupMap.get(id);
        // bringChildToFront moves the chosen view to the end of the child list; updateViewLayout
        // then requests a new layout so the new order shows.
        mGroupLayout.bringChildToFront(view);
        mGroupLayout.updateViewLayout(view, view.getLayoutParams());
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in));
    }

    /* Hide the keyboard when touching outside the parent of the focused text field */
    private void hideInput(MotionEvent ev) {
        View v = getCurrentFocus();
        // Acts only when an EditText has focus and its parent is a View whose bounds can be
        // measured.
        if (v != null && v instanceof EditText && v.getParent() != null && v.getParent() instanceof View) {
            View parentView = (View) v.getParent();
            int[] location = new int[2];
            parentView.getLocationInWindow(location);
            // The touch is compared with the parent's window rectangle; for example, a parent at
            // (0, 100) sized 300 by 50 covers y 100 to 150, so a touch at y 200 hides the
            // keyboard.
            if (ev.getX() < location[0] || ev.getX() > location[0] + parentView.getWidth() || ev.getY() < location[1] || ev.getY() > location[1] + parentView.getHeight()) {
                final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    v.clearFocus();
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, and the event is always passed on so views still get the
        // touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            hideInput(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPause() {
        /* System Events */
        super.onPause();
        mMapLayout.onPause();
        // Each Layout child of the content frame is told to sleep; onResume mirrors this with
        // onWake.
        for (int i = 0; i < mViewGroup.getChildCount(); i++) {
            View view = mViewGroup.getChildAt(i);
            if (view instanceof Layout) {
                Layout layout = (Layout) view;
                layout.onSleep();
            }
        }
    }

    @Override
    protected void onResume() {
        /* System Events */
        super.onResume();
        mMapLayout.onResume();
        for (int i = 0; i < mViewGroup.getChildCount(); i++) {
            View view = mViewGroup.getChildAt(i);
            if (view instanceof Layout) {
                Layout layout = (Layout) view;
                layout.onWake();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapLayout.onDestroy();
        // Only a real exit, such as the second back press, finishes with the flag set; restarts for
        // language or log off clear it first, and a recreation by the system does not finish.
        if (mExitSystem && isFinishing()) {
            // Ends the whole process, not just this activity.
            System.exit(0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapLayout.onSaveInstanceState(outState);
    }

    /**
     * Event - Key Down
     *
     * @param keyCode - Key Code
     * @param event   - Key Event
     * @return True if the event was handled
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /* Back Key */
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // While lock() is held, back presses are consumed and do nothing.
            if (mLock) {
                return true;
            }
            int count = mViewGroup.getChildCount();
            if (count > 0) {
                // Only the topmost child of the content frame is checked: a LoadingLayout swallows
                // the key, other Layouts handle it themselves, and anything else falls through to
                // the default handling, which ends in onBackPressed.
                View view = mViewGroup.getChildAt(count - 1);
                /* Last Layout */
                if (view instanceof LoadingLayout) {
                    return true;
                } else if (view instanceof Layout) {
                    Layout layout = (Layout) view;
                    layout.onBackPressed();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Event - Back Pressed
     */
    @Override
    public void onBackPressed() {
        /* Exit the system */
        if (mToast != null) {
            // A second press while the exit prompt is still showing finishes with the exit flag
            // set, so onDestroy ends the process.
            mExitSystem = true;
            finish();
        } else {
            // The first press shows the exit prompt; its cancel listener clears mToast, so after
            // it closes the next press shows the prompt again instead of exiting.
            mToast = new PopupLayout(this, R.layout.application_exit, mViewGroup, new PopupLayout.OnCancelListener() {
                @Override
                public void onCancel() {
                    mToast = null;
                }
            });
            mToast.show();
        }
    }
}
