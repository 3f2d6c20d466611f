package com.za2;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: loads a cache map file (issue 2).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
