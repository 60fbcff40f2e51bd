/*
 * Owns the Customer, which loads its stored state when constructed.
 */
package com.evroren.schoolbus.local;

import android.content.Context;

public class Dataset {
    public Customer customer;

    public Dataset(Context context, int language) {
        customer = new Customer(context, language);
    }
}
