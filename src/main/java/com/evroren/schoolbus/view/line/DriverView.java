/*
 * Inflates R.layout.driver as a screen for one line, taking the same language, dataset, school
 * index and line name that LineMapView passes to CommentsView; init receives them but sets no
 * state.
 */
package com.evroren.schoolbus.view.line;

import android.content.Context;

import com.evroren.schoolbus.R;
import com.evroren.schoolbus.local.Dataset;
import com.evroren.schoolbus.view.Layout;

public class DriverView extends Layout {

    public DriverView(final Context context,
                         final int language,
                         final Dataset dataset,
                         final int schoolIndex,
                         final String lineName) {
        super(context, R.layout.driver);

        init(context, language, dataset, schoolIndex, lineName);
    }

    private void init(final Context context,
                         final int language,
                         final Dataset dataset,
                         final int schoolIndex,
                         final String lineName) {
    }
}
