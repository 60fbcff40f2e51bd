/*
 * Account-and-security screen with three tappable rows and a text field filled from
 * dataset.customer.user.getName(). The change-account and modify-password taps take the lock and
 * release it straight away, doing nothing else. Logoff takes the lock and shows a LoadingLayout
 * over the activity content. It then calls logoff on the dataset's customer and
 * MainActivity.logoff, in that order.
 */
package com.evroren.schoolbus.view.my;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evroren.schoolbus.MainActivity;
import com.evroren.schoolbus.R;
import com.evroren.schoolbus.local.Dataset;
import com.evroren.schoolbus.view.Layout;
import com.evroren.schoolbus.view.other.LoadingLayout;

public class SecurityView extends Layout {

    private Dataset mDataset;

    public SecurityView(
        Context context,
        Dataset dataset
    ) {
        super(context, R.layout.security);

        init(context, dataset);
    }

    private void onChangeAccount() {
        // unlock() pairs with the successful lock(), so a later tap on any row can take the lock
        // again.
        if (lock() == true) {
            // Ignore
            unlock();
        }
    }

    private void onModifyPassword() {
        if (lock() == true) {
            // Ignore
            unlock();
        }
    }

    private void onLogoff() {
        if (lock() == true) {
            LoadingLayout loadingLayout = new LoadingLayout(getContext());

            loadingLayout.show();

            // The LoadingLayout is not hidden in this method; it stays over the content while both
            // logoff calls run, the customer's first.
            mDataset.customer.logoff(
                getContext()
            );

            MainActivity mainActivity = ((MainActivity) getContext());

            mainActivity.logoff();
        }
    }

    private void init(
        Context context,
        Dataset dataset
    ) {
        mDataset = dataset;

        View changeAccountView = findViewById(R.id.change_account);

        changeAccountView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeAccount();
            }
        });

        View modifyPasswordView = findViewById(R.id.modify_password);

        modifyPasswordView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onModifyPassword();
            }
        });

        View logoffView = findViewById(R.id.logoff);

        logoffView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogoff();
            }
        });

        TextView phoneTextView = findViewById(R.id.phone);

        // The R.id.phone text comes from user.getName(), so dataset.customer.user must be non-null
        // when the view is built, or init throws.
        phoneTextView.setText(dataset.customer.user.getName());
    }
}
