/*
 * Lists the bus lines of the signed-in user's school at index zero and, on a tap, asks the server
 * where that line's bus is, then opens a map view with the answer. The title uses the school's
 * Chinese or English name depending on the language code. A boolean lock blocks further taps while
 * a request is in flight, and each response path clears it. After a successful locate, the
 * customer's insert supplies a new line-name list and the adapter redraws from it.
 */
package com.evroren.schoolbus.view.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evroren.schoolbus.R;
import com.evroren.schoolbus.local.Dataset;
import com.evroren.schoolbus.local.Language;
import com.evroren.schoolbus.proto.Protoc;
import com.evroren.schoolbus.proto.Session;
import com.evroren.schoolbus.view.Layout;
import com.evroren.schoolbus.view.MapLayout;
import com.evroren.schoolbus.view.line.LineMapView;
import com.evroren.schoolbus.view.other.ListAdapter;
import com.evroren.schoolbus.view.other.LoadingLayout;

import java.util.ArrayList;

public class LineView extends LinearLayout {

    private Dataset mDataset;
    private int mLanguage;
    private ScrollView mContentScrollView;
    private ListView mListView;
    /**
     * Row text source, indexed by list position; replaced in init and after each successful
     * locate.
     */
    private ArrayList<String> mLineNames = new ArrayList<String>();
    private int mSchoolIndex;
    /**
     * Set when a tap starts a request and cleared by the response callbacks or when the map view
     * becomes visible; taps in between do nothing.
     */
    private boolean mLock;
    private MapLayout mMapLayout;

    public LineView(Context context, Dataset dataset, int language, MapLayout mapLayout) {
        super(context);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_line, this, true);
        init(context, dataset, language, mapLayout);
    }

    private void onClick(final int position) {
        if (!mLock) {
            mLock = true;
            final LoadingLayout loadingLayout = new LoadingLayout(getContext());
            loadingLayout.show();
            Protoc.School school = mDataset.customer.user.getSchool(mSchoolIndex);
            // The request carries the line name at the tapped position, so that position must be
            // valid in mLineNames.
            Session.locate(mLanguage, school.getId(), mLineNames.get(position), new Session.Response<Protoc.Location>() {
                @Override
                public void onSuccess(Protoc.Location response) {
                    // An empty time means the bus has no current position
                    if (response.getTime().length() > 0) {
                        loadingLayout.hide();
                        locateCompleted(position, response);
                    } else {
                        loadingLayout.hide(getResources().getString(R.string.school_bus_in_maintenance), null);
                    }
                    mLock = false;
                }

                @Override
                public void onFailure() {
                    loadingLayout.hide(getResources().getString(R.string.network_error), null);
                    mLock = false;
                }
            });
        }
    }

    private void locateCompleted(final int position, Protoc.Location response) {
        // The map view is built before mLineNames is replaced, so it gets the tapped line's name
        // and not whatever sits at that position in the new list.
        Layout layout = new LineMapView(getContext(), mLanguage, mDataset, mSchoolIndex, mLineNames.get(position), mMapLayout, response);
        // The list returned by insert becomes the new row source; notifying the adapter makes
        // updateView read names from it.
        mLineNames = mDataset.customer.insert(getContext(), mSchoolIndex, mLineNames.get(position));
        ((ListAdapter) mListView.getAdapter()).notifyDataSetChanged();
        layout.add(new Layout.VisibleListener() {
            @Override
            public void onVisible() {
                mLock = false;
            }
        });
    }

    private void init(Context context, Dataset dataset, int language, MapLayout mapLayout) {
        mLock = false;
        mSchoolIndex = 0;
        mDataset = dataset;
        mLanguage = language;
        mMapLayout = mapLayout;
        mContentScrollView = findViewById(R.id.content);
        mListView = findViewById(R.id.list);
        mLineNames = mDataset.customer.lineList(mSchoolIndex);
        TextView titleTextView = findViewById(R.id.title);
        // The language code decides the title: CHINESE uses getName, any other value uses
        // getEname.
        titleTextView.setText(language == Language.CHINESE ? dataset.customer.user.getSchool(mSchoolIndex).getName() : dataset.customer.user.getSchool(mSchoolIndex).getEname());
        mListView.setAdapter(new ListAdapter(context, R.layout.line_item, new ListAdapter.Adapter() {
            @Override
            public int getCount() {
                // The row count comes from the school's line count, and updateView looks up
                // mLineNames with each of these positions.
                return mDataset.customer.user.getSchool(mSchoolIndex).getLineCount();
            }

            @Override
            public void updateView(int position, View itemView) {
                LineView.this.updateView(position, itemView);
            }

            @Override
            public void onClick(int position) {
                LineView.this.onClick(position);
            }
        }));
        // Starts the content scrolled to the top.
        mContentScrollView.scrollTo(0, 0);
        // Keeps the list from taking focus.
        mListView.setFocusable(false);
    }

    private void updateView(int position, View itemView) {
        TextView sequenceTextView = itemView.findViewById(R.id.sequence);
        TextView nameTextView = itemView.findViewById(R.id.name);
        // The sequence label is one-based: row 0 shows 1, row 4 shows 5, formatted through the
        // sequence string.
        sequenceTextView.setText(getContext().getString(R.string.sequence, position + 1));
        nameTextView.setText(mLineNames.get(position));
    }

    // Consume all touches so they do not reach the views underneath.
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

}
