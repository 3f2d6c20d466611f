/*
 * Static helpers that read connectivity and external-storage state and choose the audio folder,
 * all through one stored application context. Until setContext is called, the connectivity checks
 * report not connected.
 */
package com.za2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Network and storage state for downloads. The app hands it its context once, when the cache
 * service is created.
 */
public class NetworkUtils {
    private static Context context;

    static void setContext(Context anyContext) {
        // The application context is kept rather than the given one, so a screen passed in is not
        // held by this static field.
        context = anyContext.getApplicationContext();
    }

    /**
     * A null type asks for the active network; any other value is a ConnectivityManager network
     * type such as TYPE_WIFI.
     */
    private static NetworkInfo getNetworkInfo(Integer type) {
        ConnectivityManager manager = (context == null ? null :
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (manager == null) {
            return null;
        }
        return (type == null ? manager.getActiveNetworkInfo() : manager.getNetworkInfo(type));
    }

    public static boolean isConnected() {
        NetworkInfo info = getNetworkInfo(null);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * Downloads need a connection and somewhere to put the file.
     */
    public static boolean isDownloadAllowed() {
        return isConnected() && isStorageAvailable();
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The folder that downloaded audio is kept in: the app's own external files, or its internal
     * files while no external storage is mounted.
     */
    static File getAudioFolder() {
        // getExternalFilesDir can return null even while storage is mounted, so both cases fall
        // back to internal files; for example, unmounted storage gives the internal files folder
        // plus "audio". The folder is not created here.
        File root = (isStorageAvailable() ? context.getExternalFilesDir(null) : null);
        return new File(root != null ? root : context.getFilesDir(), "audio");
    }
}
