/*
 * A wakeful broadcast receiver whose onReceive takes no action on what it receives.
 */
package com.ixsafen;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class IGcmBroadcastReceiver extends WakefulBroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
