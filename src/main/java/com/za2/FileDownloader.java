package com.za2;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: downloads a file (issue 2).
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
