/*
 * Inflates R.layout.announcement through the Layout base constructor and attaches no behaviour of
 * its own to the inflated views.
 */
package com.evroren.schoolbus.view.my;

import android.content.Context;

import com.evroren.schoolbus.R;
import com.evroren.schoolbus.local.Dataset;
import com.evroren.schoolbus.view.Layout;

public class AnnouncementView extends Layout {

    private Dataset mDataset;

    public AnnouncementView(
        Context context,
        Dataset dataset
    ) {
        super(context, R.layout.announcement);
    }

    private void init(
        Context context,
        Dataset dataset
    ) {
        mDataset = dataset;
    }
}
