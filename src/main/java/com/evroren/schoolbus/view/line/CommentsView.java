/*
 * Collects a free-text comment and three 1-to-5 star ratings for one bus line and posts them
 * through Session.comment. Each rating group is a map from checkbox view id to star value. star()
 * wires every checkbox in a group to a handler that turns the tapped value into that group's
 * rating and re-checks the boxes up to it. A text watcher keeps the submit button and the
 * remaining-character label in step with the content. Submitting shows a LoadingLayout and, once
 * the server replies, either removes this view or unlocks it for another try.
 */
package com.evroren.schoolbus.view.line;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evroren.schoolbus.R;
import com.evroren.schoolbus.local.Dataset;
import com.evroren.schoolbus.proto.Session;
import com.evroren.schoolbus.view.Layout;
import com.evroren.schoolbus.view.other.LoadingLayout;

import java.util.HashMap;

public class CommentsView extends Layout {

    private Dataset mDataset;
    private String mLineName;

    private EditText mContentEditText;
    private TextView mWordsTextView;
    private Button mSubmitButton;

    /**
     * Current rating per group, with 0 meaning no star chosen. These values are sent as they are
     * on submit, so an unrated group is posted as 0.
     */
    private int mBusEnvironmentStar;
    private int mBusArrivalTimeStar;
    private int mDriverServiceQualityStar;

    private int mLanguage;
    private int mSchoolIndex;

    /**
     * Character budget for the words label. It is assigned in init before the label is first
     * filled, and here it only feeds the label; it does not limit the EditText.
     */
    private int mMaxLength;

    /**
     * Maps each environment checkbox id to its star value, 1 to 5. The click handler reads the
     * value back by the clicked box's id, and star() registers listeners only on these keys, so
     * that lookup always finds an entry.
     */
    private HashMap<Integer, Integer> mBusEnvironmentStarMap = new HashMap<Integer, Integer>() {
        {
            put(R.id.bus_environment_star_1, 1);
            put(R.id.bus_environment_star_2, 2);
            put(R.id.bus_environment_star_3, 3);
            put(R.id.bus_environment_star_4, 4);
            put(R.id.bus_environment_star_5, 5);
        }
    };

    /**
     * Same id-to-value scheme for the arrival-time stars.
     */
    private HashMap<Integer, Integer> mBusArrivalTimeStarMap = new HashMap<Integer, Integer>() {
        {
            put(R.id.bus_arrival_time_star_1, 1);
            put(R.id.bus_arrival_time_star_2, 2);
            put(R.id.bus_arrival_time_star_3, 3);
            put(R.id.bus_arrival_time_star_4, 4);
            put(R.id.bus_arrival_time_star_5, 5);
        }
    };

    /**
     * Same id-to-value scheme for the driver-service stars.
     */
    private HashMap<Integer, Integer> mDriverServiceQualityStarMap = new HashMap<Integer, Integer>() {
        {
            put(R.id.driver_service_quality_star_1, 1);
            put(R.id.driver_service_quality_star_2, 2);
            put(R.id.driver_service_quality_star_3, 3);
            put(R.id.driver_service_quality_star_4, 4);
            put(R.id.driver_service_quality_star_5, 5);
        }
    };

    /**
     * The Layout superclass inflates R.layout.comments before init runs, which matters because
     * init finds every widget by id.
     */
    public CommentsView(final Context context,
                        final int language,
                        final Dataset dataset,
                        final int schoolIndex,
                        final String lineName) {
        super(context, R.layout.comments);

        init(context, language, dataset, schoolIndex, lineName);
    }

    private void init(final Context context,
                      final int language,
                      final Dataset dataset,
                      final int schoolIndex,
                      final String lineName) {
        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText(context.getString(R.string.line_comments_format, lineName));

        // Set before the words label is filled below, which shows it as the starting count.
        mMaxLength = 200;

        mDataset = dataset;
        mLanguage = language;
        mSchoolIndex = schoolIndex;
        mLineName = lineName;

        // All three groups start unrated.
        mBusEnvironmentStar = 0;
        mBusArrivalTimeStar = 0;
        mDriverServiceQualityStar = 0;

        // Each group needs its own handler because each writes a different rating field; star()
        // does the same wiring for all three.
        star(mBusEnvironmentStarMap, new OnStarClickListener() {
            @Override
            public void onClick(CheckBox checkBox) {
                onClickBusEnvironmentStar(checkBox);
            }
        });

        star(mBusArrivalTimeStarMap, new OnStarClickListener() {
            @Override
            public void onClick(CheckBox checkBox) {
                onClickBusArrivalTimeStar(checkBox);
            }
        });

        star(mDriverServiceQualityStarMap, new OnStarClickListener() {
            @Override
            public void onClick(CheckBox checkBox) {
                onClickDriverServiceQualityStar(checkBox);
            }
        });

        mSubmitButton = findViewById(R.id.submit);

        mContentEditText = findViewById(R.id.content);

        mWordsTextView = findViewById(R.id.words);
        mWordsTextView.setText(context.getString(R.string.max_length, mMaxLength));

        // Only afterTextChanged is used, because it sees the final text after each edit.
        mContentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onAfterTextChanged(s.toString());
            }
        });

        mSubmitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
    }

    /**
     * Proceeds only when lock() returns true. The request carries the user's name, the id of the
     * school at mSchoolIndex, the line name, the raw content and the three ratings. On success the
     * success message is shown and the view is removed once the loader hides. On failure the
     * network error is shown and unlock() is called so the user can submit again.
     */
    private void onSubmit() {
        if (lock()) {
            final LoadingLayout loadingLayout = new LoadingLayout(getContext());
            loadingLayout.show();

            Session.comment(mLanguage,
                    mDataset.customer.user.getName(),
                    mDataset.customer.user.getSchool(mSchoolIndex).getId(),
                    mLineName,
                    mContentEditText.getText().toString(),
                    mBusEnvironmentStar,
                    mBusArrivalTimeStar,
                    mDriverServiceQualityStar,
                    new Session.Response<String>() {
                        @Override
                        public void onSuccess(String response) {
                            loadingLayout.hide(
                                    CommentsView.this.getResources().getString(R.string.comment_success),
                                    new LoadingLayout.HideListener() {
                                        @Override
                                        public void onHide() {
                                            remove();
                                        }
                                    });
                        }

                        @Override
                        public void onFailure() {
                            loadingLayout.hide(
                                    CommentsView.this.getResources().getString(R.string.network_error),
                                    new LoadingLayout.HideListener() {
                                        @Override
                                        public void onHide() {
                                            unlock();
                                        }
                                    });
                        }
                    });
        }
    }

    private void onAfterTextChanged(String s) {
        // The button is disabled whenever the text becomes empty and enabled again from the first
        // character.
        mSubmitButton.setEnabled(s.length() > 0);
        // Counts down from mMaxLength, e.g. 12 characters typed shows 188; goes negative past 200
        // characters.
        mWordsTextView.setText(getContext().getString(R.string.max_length, mMaxLength - s.length()));
    }

    /**
     * Tapping star 1 while the rating is already 1 clears the rating to 0 and unchecks that box.
     * Any other tap sets the rating to the tapped value and checks every box whose value is at or
     * below it. Example: with rating 4, tapping star 2 gives rating 2, with boxes 1 and 2 checked
     * and 3 to 5 unchecked. Tapping star 3 twice keeps the rating at 3, since only star 1 toggles
     * off.
     */
    private void onClickBusEnvironmentStar(CheckBox checkBox) {
        int star = mBusEnvironmentStarMap.get(checkBox.getId());
        if (star == 1 && mBusEnvironmentStar == 1) {
            mBusEnvironmentStar = 0;
            checkBox.setChecked(false);
        } else {
            mBusEnvironmentStar = star;
            // Every box in the group is set explicitly, so the HashMap's unordered iteration does
            // not matter, and any checked state left by the click itself is overwritten.
            for (Integer key : mBusEnvironmentStarMap.keySet()) {
                int s = mBusEnvironmentStarMap.get(key);
                CheckBox cb = findViewById(key);
                cb.setChecked(s <= star);
            }
        }
    }

    /**
     * Same rules as the environment group, applied to the arrival-time rating.
     */
    private void onClickBusArrivalTimeStar(CheckBox checkBox) {
        int star = mBusArrivalTimeStarMap.get(checkBox.getId());
        if (star == 1 && mBusArrivalTimeStar == 1) {
            mBusArrivalTimeStar = 0;
            checkBox.setChecked(false);
        } else {
            mBusArrivalTimeStar = star;
            for (Integer key : mBusArrivalTimeStarMap.keySet()) {
                int s = mBusArrivalTimeStarMap.get(key);
                CheckBox cb = findViewById(key);
                cb.setChecked(s <= star);
            }
        }
    }

    /**
     * Same rules as the environment group, applied to the driver-service rating.
     */
    private void onClickDriverServiceQualityStar(CheckBox checkBox) {
        int star = mDriverServiceQualityStarMap.get(checkBox.getId());
        if (star == 1 && mDriverServiceQualityStar == 1) {
            mDriverServiceQualityStar = 0;
            checkBox.setChecked(false);
        } else {
            mDriverServiceQualityStar = star;
            for (Integer key : mDriverServiceQualityStarMap.keySet()) {
                int s = mDriverServiceQualityStarMap.get(key);
                CheckBox cb = findViewById(key);
                cb.setChecked(s <= star);
            }
        }
    }

    /**
     * Registers a click listener on the view for each id in the map and passes the clicked view on
     * as a CheckBox. Every id in the map must therefore belong to a CheckBox in this layout, or
     * the cast fails.
     */
    private void star(HashMap<Integer, Integer> map, final OnStarClickListener onStarClickListener) {
        for (Integer key : map.keySet()) {
            View checkBox = findViewById(key);
            checkBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStarClickListener.onClick((CheckBox) v);
                }
            });
        }
    }

    @Override
    protected void onInVisible() {
        super.onInVisible();

        unlock();
    }

    /**
     * Callback that takes the clicked checkbox, so star() can wire any group to that group's own
     * handler.
     */
    interface OnStarClickListener {
        void onClick(CheckBox checkBox);
    }
}
