/*
 * Inflates R.layout.about through the Layout base constructor. In init, it then loads one of two
 * bundled HTML asset pages into the screen's WebView, chosen by the language code passed in.
 */
package com.evroren.schoolbus.view.my;

import android.content.Context;
import android.webkit.WebView;

import com.evroren.schoolbus.R;
import com.evroren.schoolbus.local.Dataset;
import com.evroren.schoolbus.local.Language;
import com.evroren.schoolbus.view.Layout;

public class AboutView extends Layout {

    private Dataset mDataset;

    private WebView mWebView;

    public AboutView(
        Context context,
        Dataset dataset,
        int language
    ) {
        // The base constructor has to inflate the layout first, because init looks up R.id.webview
        // inside it.
        super(context, R.layout.about);

        init(
            context,
            dataset,
            language
        );
    }

    private void init(
        Context context,
        Dataset dataset,
        int language
    ) {
        mDataset = dataset;

        mWebView = findViewById(R.id.webview);

        // Any language other than Chinese shows the English page.
        mWebView.loadUrl(language != Language.CHINESE ? "file:///android_asset/about_en.html" : "file:///android_asset/about_zh_cn.html");

    }
}
