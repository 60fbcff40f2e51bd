/*
 * Settings screen with two rows that open sub-screens. A tap on account-and-security or
 * select-language, once lock() returns true, builds a SecurityView or LanguageView and calls
 * add(null) on it. Both get the stored dataset, and the LanguageView also gets the stored language
 * code.
 */
package com.evroren.schoolbus.view.my;

import android.content.Context;
import android.view.View;

import com.evroren.schoolbus.R;
import com.evroren.schoolbus.local.Dataset;
import com.evroren.schoolbus.view.Layout;

public class SettingView extends Layout {

    private int mLanguage;

    private Dataset mDataset;

    public SettingView(
        Context context,
        Dataset dataset,
        int language
    ) {
        super(context, R.layout.setting);

        init(
            context,
            dataset,
            language
        );
    }

    private void onSecurity() {
        // This method does not call unlock(), so further taps here open nothing until the lock is
        // released elsewhere.
        if (lock() == true) {
            new com.evroren.schoolbus.view.my.SecurityView(getContext(), mDataset).add(null);
        }
    }

    private void onLanguage() {
        if (lock() == true) {
            // mLanguage is the value given at construction, so the new LanguageView places its
            // flag beside that language.
            new com.evroren.schoolbus.view.my.LanguageView(getContext(), mDataset, mLanguage).add(null);
        }
    }

    private void init(
        Context context,
        Dataset dataset,
        int language
    ) {
        mDataset = dataset;

        mLanguage = language;

        View securityView = this.findViewById(R.id.account_and_security);

        securityView.setOnClickListener(new OnClickListener() {
            //响应点击事件
            @Override
            public void onClick(View v) {
                onSecurity();
            }
        });

        View languageView = this.findViewById(R.id.select_language);

        languageView.setOnClickListener(new OnClickListener() {
            //响应点击事件
            @Override
            public void onClick(View v) {
                onLanguage();
            }
        });
    }
}
