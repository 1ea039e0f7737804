// Stand-in for the device id service, which can't be had: an id made once and kept in the app's
// preferences.
package com.mm.mdata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MData {

    public static synchronized String getMmuid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("mdata", Context.MODE_PRIVATE);
        String id = preferences.getString("mmuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("mmuid", id).apply();
        }
        return id;
    }
}
