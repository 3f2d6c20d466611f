/*
 * Background task that fetches a status page from a stream's server and returns
 * ShoutcastInfo.parse of its text as the task's result.
 */
package com.za2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's /7.html page into a ShoutcastInfo; the result is null when the
 * page is missing or holds no station line.
 */
public class AudioLoader extends InfoLoadTask<String> {
    public interface LoadListener {
        void onLoaded(ShoutcastInfo info);

        void onError(String message, int code);
    }

    public AudioLoader(InfoCompleteListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... streamUris) {
        try {
            URL page = new URL(new URL(streamUris[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The servers answer browsers with the page and players with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 gives null without reading a body.
                    return null;
                }
                ByteArrayOutputStream html = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    // A cancel stops the reading, but what was read so far is still parsed.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        html.write(buffer, 0, n);
                    }
                }
                return ShoutcastInfo.parse(html.toString("UTF-8"));
            } finally {
                // disconnect runs on every path, the early null return included.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
