/*
 * Lets the user choose Simplified Chinese or English on the R.layout.language screen. init stores
 * the current language code and wires a click listener to each option row. It also shows the flag
 * image only beside the option that matches that code. Tapping the option that differs from the
 * current language, once lock() returns true, puts a LoadingLayout over the activity content and
 * asks the hosting MainActivity to update the language. Tapping the option already in use does
 * nothing.
 */
package com.evroren.schoolbus.view.my;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.evroren.schoolbus.MainActivity;
import com.evroren.schoolbus.R;
import com.evroren.schoolbus.local.Dataset;
import com.evroren.schoolbus.local.Language;
import com.evroren.schoolbus.view.Layout;
import com.evroren.schoolbus.view.other.LoadingLayout;

public class LanguageView extends Layout {

    // Language.CHINESE or Language.ENGLISH.
    private int mLanguage;

    private Dataset mDataset;

    public LanguageView(
        Context context,
        Dataset dataset,
        int language
    ) {
        super(context, R.layout.language);

        init(
            context,
            dataset,
            language
        );
    }

    private void onSimplifiedChinese() {
        // The && short-circuits, so lock() is called only when the tapped language differs from
        // mLanguage. Because the context is cast to MainActivity, this view must be created with
        // that activity as its context.
        if (mLanguage != Language.CHINESE && lock() == true) {
            LoadingLayout loadingLayout = new LoadingLayout(getContext());

            loadingLayout.show();

            MainActivity mainActivity = ((MainActivity) getContext());

            mainActivity.updateLanguage();
        }
    }

    private void onEnglish() {
        if (mLanguage != Language.ENGLISH && lock() == true) {
            LoadingLayout loadingLayout = new LoadingLayout(getContext());

            loadingLayout.show();

            MainActivity mainActivity = ((MainActivity) getContext());

            mainActivity.updateLanguage();
        }
    }

    private void init(
        Context context,
        Dataset dataset,
        int language
    ) {
        mDataset = dataset;

        mLanguage = language;

        View simplifiedChineseView = this.findViewById(R.id.simplified_chinese);

        simplifiedChineseView.setOnClickListener(new OnClickListener() {
            //响应点击事件
            @Override
            public void onClick(View v) {
                onSimplifiedChinese();
            }
        });

        View englishView = this.findViewById(R.id.engish);

        englishView.setOnClickListener(new OnClickListener() {
            //响应点击事件
            @Override
            public void onClick(View v) {
                onEnglish();
            }
        });

        ImageView chineseFlagView = findViewById(R.id.simplified_chinese_falg);

        // INVISIBLE keeps the hidden flag's layout space, unlike GONE, so only the marked row
        // changes between the two languages.
        chineseFlagView.setVisibility(language == Language.CHINESE ? View.VISIBLE : View.INVISIBLE);

        ImageView englishFlagView = findViewById(R.id.english_falg);

        englishFlagView.setVisibility(language == Language.ENGLISH ? View.VISIBLE : View.INVISIBLE);
    }
}
