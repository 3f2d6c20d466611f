package com.za2;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: sets a track as a sound (issue 8).
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
