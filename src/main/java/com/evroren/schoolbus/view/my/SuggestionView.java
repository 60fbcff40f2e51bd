/*
 * Collects free text from an EditText and sends it, with the language code and the user's name,
 * through Session.suggest. A TextWatcher enables the submit button only for non-empty text and
 * updates a counter of mMaxLength minus the current length. Submitting takes the lock and shows a
 * LoadingLayout. On success the overlay shows a success string for about a second and then
 * remove() is called. On failure it shows a network-error string and then calls unlock(), so the
 * user can submit again. onInVisible also unlocks.
 */
package com.evroren.schoolbus.view.my;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evroren.schoolbus.R;
import com.evroren.schoolbus.local.Dataset;
import com.evroren.schoolbus.proto.Session;
import com.evroren.schoolbus.view.Layout;
import com.evroren.schoolbus.view.other.LoadingLayout;

/**
 * Feedback form limited to mMaxLength characters, sent through Session.suggest.
 */
public class SuggestionView extends Layout {

    private int mLanguage;

    private Dataset mDataset;

    private TextView mWordsTextView;

    private EditText mContentEditText;

    private Button mSubmitButton;

    private int mMaxLength;

    public SuggestionView(
        Context context,
        int language,
        Dataset dataset
    ) {
        super(context, R.layout.suggestion);

        init(
            context,
            language,
            dataset
        );
    }

    private void onSubmit() {
        if (lock() == true) {
            final LoadingLayout loadingLayout = new LoadingLayout(getContext());

            loadingLayout.show();

            // The text is read at tap time, so later edits are not sent. Each callback first swaps
            // the overlay to its message and acts on this view only in onHide, after the overlay
            // is gone.
            Session.suggest(mLanguage, mDataset.customer.user.getName(), mContentEditText.getText().toString(), new Session.Response<String>() {
                @Override
                public void onSuccess(String data) {
                    loadingLayout.hide(
                        getResources().getString(R.string.suggest_success),
                        new LoadingLayout.HideListener() {
                            @Override
                            public void onHide() {
                                remove();
                            }
                        }
                    );
                }

                @Override
                public void onFailure() {
                    loadingLayout.hide(
                        getResources().getString(R.string.network_error),
                        new LoadingLayout.HideListener() {
                            @Override
                            public void onHide() {
                                unlock();
                            }
                        }
                    );
                }
            });
        }
    }

    private void onAfterTextChanged(String sequence) {
        // Example: with mMaxLength 200 and 15 characters typed, R.string.max_length is formatted
        // with 185. Clearing the field disables the button, so an empty suggestion cannot be
        // submitted.
        mSubmitButton.setEnabled(sequence.length() > 0);

        mWordsTextView.setText(getContext().getString(R.string.max_length, mMaxLength - sequence.length()));
    }

    private void init(
        Context context,
        int language,
        Dataset dataset
    ) {
        mDataset = dataset;

        mLanguage = language;

        mMaxLength = 200;

        mSubmitButton = findViewById(R.id.submit);

        mContentEditText = findViewById(R.id.content);

        mWordsTextView = findViewById(R.id.words);

        // Before any typing, the counter shows the full 200; mMaxLength must be assigned before
        // this line, or the counter would show 0.
        mWordsTextView.setText(context.getString(R.string.max_length, mMaxLength));

        mContentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // invoked when edit text about to be changed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // invoked when edit text is changed
            }

            @Override
            public void afterTextChanged(Editable s) {
                // invoked after edit text changed
                onAfterTextChanged(s.toString());
            }

        });

        mSubmitButton.setOnClickListener(new OnClickListener() {
            //响应点击事件
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
    }

    @Override
    protected void onInVisible() {
        // Releasing the lock when the view stops being visible lets a later return to this screen
        // tap submit again.
        super.onInVisible();

        unlock();
    }
}
