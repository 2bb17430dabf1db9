/*
 * String ArrayAdapter that only forwards context and layout resource to its superclass.
 */
package com.tormetor.android.act;

import android.content.Context;
import android.widget.ArrayAdapter;

public class BaseArrayAdapter extends ArrayAdapter<String> {
    public BaseArrayAdapter(Context context, int resource) {
        super(context, resource);
    }
}
