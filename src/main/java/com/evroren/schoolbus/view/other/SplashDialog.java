package com.evroren.schoolbus.view.other;

import android.app.Dialog;
import android.content.Context;

import com.evroren.schoolbus.R;

/**
 * Full-screen splash shown over the activity while the dataset loads; it cannot be cancelled, so
 * only dismiss() takes it away.
 */
public class SplashDialog extends Dialog {

    public SplashDialog(Context context) {
        // The platform theme gives a full-screen window with no title bar over the activity.
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);

        setContentView(R.layout.splash);

        setCancelable(false);
    }
}
