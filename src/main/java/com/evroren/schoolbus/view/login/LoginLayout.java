/*
 * Builds the sign-in screen, fills the username and password from the stored customer, and enables
 * the login button only while both fields hold text. Pressing the button takes the activity's
 * lock, shows a loading overlay and passes the credentials and current language to the customer's
 * login. Its callback releases the lock and then either notifies the LoginListener or shows an
 * error, leaving the screen in place. The owner attaches the screen with add, which records the
 * parent, and detaches it with remove, which slides it out first; add must come before remove.
 */
package com.evroren.schoolbus.view.login;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.evroren.schoolbus.MainActivity;
import com.evroren.schoolbus.R;
import com.evroren.schoolbus.event.LoginListener;
import com.evroren.schoolbus.local.Customer;
import com.evroren.schoolbus.local.Dataset;
import com.evroren.schoolbus.local.Language;
import com.evroren.schoolbus.view.other.LoadingLayout;

public class LoginLayout extends RelativeLayout {
    /**
     * Parent recorded by add and used when the slide-out animation ends; remove needs add to have
     * run first or there is no parent to detach from.
     */
    private ViewGroup mViewGroup;
    private Dataset mDataset;
    private Language mLanguage;
    private LoginListener mLoginListener;
    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    private Button mLoginButton;

    public LoginLayout(Context context, Dataset dataset, Language language, LoginListener listener) {
        super(context);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.login, this, true);
        mDataset = dataset;
        mLanguage = language;
        mLoginListener = listener;
        mUserNameEditText = findViewById(R.id.username);
        mPasswordEditText = findViewById(R.id.password);
        mLoginButton = findViewById(R.id.login);
        // Both watchers call the same check after each edit, so a change in either field
        // recomputes the button state from both fields together.
        mUserNameEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                LoginLayout.this.onTextChanged();
            }
        });
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                LoginLayout.this.onTextChanged();
            }
        });
        View languageView = findViewById(R.id.language);
        languageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage();
            }
        });
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        // The watchers are attached before this prefill, so setting the text runs the check and
        // the button starts enabled only if both stored values are non-empty.
        mUserNameEditText.setText(mDataset.customer.phone);
        mPasswordEditText.setText(mDataset.customer.password);
    }

    public void add(ViewGroup viewGroup) {
        mViewGroup = viewGroup;
        mViewGroup.addView(this);
    }

    public void remove() {
        // The view stays in its parent while the animation plays and is removed only in
        // onAnimationEnd, so the slide-out is visible.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation anim) {
                mViewGroup.removeView(LoginLayout.this);
            }

            public void onAnimationRepeat(Animation anim) {
            }

            public void onAnimationStart(Animation anim) {
            }
        });
        startAnimation(animation);
    }

    private void login() {
        // The context is cast to MainActivity, so this layout only works when created with that
        // activity as its context.
        final MainActivity activity = (MainActivity) getContext();
        // If lock returns false, another operation holds it and the press is ignored; both
        // callbacks below unlock, so a later press can try again.
        if (activity.lock()) {
            final LoadingLayout loadingLayout = new LoadingLayout(getContext());
            loadingLayout.show();
            mDataset.customer.login(getContext(),
                    mLanguage.getLanguage(),
                    mUserNameEditText.getText().toString(),
                    mPasswordEditText.getText().toString(),
                    new Customer.Callback() {
                        @Override
                        public void onSuccess() {
                            loadingLayout.hide();
                            activity.unlock();
                            mLoginListener.onLoginSuccess();
                        }

                        @Override
                        public void onFailure(boolean networkError) {
                            // networkError picks the message: true shows the network error text,
                            // false the wrong-credentials text. The listener is not called, so the
                            // user stays here to retry.
                            loadingLayout.hide(getResources().getString(networkError ? R.string.network_error : R.string.login_user_password_error), null);
                            activity.unlock();
                        }
                    });
        }
    }

    /**
     * Enabled only when each field has at least one character; for example "abc" and an empty
     * password leave the button disabled.
     */
    private void onTextChanged() {
        mLoginButton.setEnabled(
                mUserNameEditText.getText().toString().length() > 0 &&
                        mPasswordEditText.getText().toString().length() > 0);
    }

    private void selectLanguage() {
        // Switching the language is left to the activity.
        MainActivity mainActivity = (MainActivity) getContext();
        mainActivity.updateLanguage();
    }

    // Consume all touches so they do not reach the views underneath.
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

}
