/*
 * Builds the "my" tab menu and routes each item tap to a handler. Four items open a Layout subpage
 * (suggestion, announcement, about, settings), and the fifth queues an APK download with the
 * system DownloadManager. One lock flag, shared by all handlers, stops repeated taps: a subpage
 * handler sets it and clears it only when the new layout reports it is visible. The menu layout is
 * inflated inside init, before the item views are looked up and given click listeners.
 */
package com.evroren.schoolbus.view.main;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evroren.schoolbus.R;
import com.evroren.schoolbus.local.Dataset;
import com.evroren.schoolbus.view.Layout;
import com.evroren.schoolbus.view.my.AboutView;
import com.evroren.schoolbus.view.my.AnnouncementView;
import com.evroren.schoolbus.view.my.SettingView;
import com.evroren.schoolbus.view.my.SuggestionView;

public class MyView extends LinearLayout {
    private Dataset mDataset;
    private int mLanguage;
    /**
     * Shared by all five handlers, so while one subpage is opening, taps on every other item are
     * ignored as well.
     */
    private boolean mLock;

    public MyView(Context context, Dataset dataset, int language) {
        super(context);
        init(context, dataset, language);
    }

    private void onSuggestion() {
        if (!mLock) {
            mLock = true;
            // The subpage is created and added here; the lock stays set until its onVisible
            // callback fires.
            Layout layout = new SuggestionView(getContext(), mLanguage, mDataset);
            layout.add(new Layout.VisibleListener() {
                @Override
                public void onVisible() {
                    mLock = false;
                }
            });
        }
    }

    private void onAnnouncement() {
        if (!mLock) {
            mLock = true;
            Layout layout = new AnnouncementView(getContext(), mDataset);
            layout.add(new Layout.VisibleListener() {
                @Override
                public void onVisible() {
                    mLock = false;
                }
            });
        }
    }

    private void onAbout() {
        if (!mLock) {
            mLock = true;
            Layout layout = new AboutView(getContext(), mDataset, mLanguage);
            layout.add(new Layout.VisibleListener() {
                @Override
                public void onVisible() {
                    mLock = false;
                }
            });
        }
    }

    private void onSetting() {
        if (!mLock) {
            mLock = true;
            Layout layout = new SettingView(getContext(), mDataset, mLanguage);
            layout.add(new Layout.VisibleListener() {
                @Override
                public void onVisible() {
                    mLock = false;
                }
            });
        }
    }

    // Downloads the latest APK over Wi-Fi via the system download manager.
    private void onUpdate() {
        if (!mLock) {
            mLock = true;
            // The lock is held only while the request is built and queued, because enqueue hands
            // the download to the system service and returns without waiting.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://203.0.113.10:10008/app/app-release.apk"));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setTitle("下载");
            request.setDescription("星河校车正在下载");
            // Downloading while roaming is not allowed either.
            request.setAllowedOverRoaming(false);
            // Saves under the app's own external downloads directory with a fixed file name.
            request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, "sample-schoolbus.apk");
            // The system download service carries out the request once it is queued.
            DownloadManager downManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            downManager.enqueue(request);
            mLock = false;
        }
    }

    private void init(Context context, Dataset dataset, int language) {
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_my, this, true);
        mLanguage = language;
        mDataset = dataset;
        mLock = false;
        // One variable is reused to look up each menu item in turn and attach its click listener.
        View view;
        view = findViewById(R.id.suggestion);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onSuggestion();
            }
        });
        view = findViewById(R.id.announcement);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onAnnouncement();
            }
        });
        view = findViewById(R.id.about);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onAbout();
            }
        });
        view = findViewById(R.id.setting);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onSetting();
            }
        });
        view = findViewById(R.id.update_version);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onUpdate();
            }
        });
    }

    // Consume all touches so they do not reach the views underneath.
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
