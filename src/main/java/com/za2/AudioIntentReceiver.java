/*
 * A broadcast receiver whose onReceive does nothing with any intent it gets.
 */
package com.za2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
    @Override public void onReceive(Context context, Intent intent)
    {
        // Nothing to do here.
    }
}
