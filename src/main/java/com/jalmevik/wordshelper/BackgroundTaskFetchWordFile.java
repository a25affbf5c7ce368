/*
 * Downloads the word list on a background thread and swaps it in only when the whole download
 * succeeds. doInBackground checks for HTTP 200 and streams the body into a .part file in 8 KB
 * chunks while counting bytes. It compares that count with the Content-Length when the server sent
 * one, then renames the part file onto WORD_FILE and returns whether the rename worked. The
 * finally block deletes the part file on every path; after a good rename it finds nothing left to
 * remove. onPostExecute runs on the main thread and shows a result toast only when showToast was
 * set.
 */
package com.jalmevik.wordshelper;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the word file, one word a line, from the word_list_url string and saves it in the
 * app's files folder as WORD_FILE. Only a whole download replaces the old file.
 */
@SuppressWarnings("deprecation")
public class BackgroundTaskFetchWordFile extends AsyncTask<Void, Void, Boolean> {

    static final String WORD_FILE = "words.txt";
    private final Context context;
    private final boolean showToast;

    public BackgroundTaskFetchWordFile(Context context, boolean showToast) {
        // Keeping the application context lets the task outlive the screen that started it without
        // holding on to that screen.
        this.context = context.getApplicationContext();
        this.showToast = showToast;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        File part = new File(context.getFilesDir(), WORD_FILE + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.word_list_url)).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                long saved = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; saved += read) {
                        out.write(buffer, 0, read);
                    }
                }
                // A connection that closes early can end the stream without an error.
                if (connection.getContentLengthLong() >= 0 && saved != connection.getContentLengthLong()) {
                    return false;
                }
            } finally {
                connection.disconnect();
            }
            return part.renameTo(new File(context.getFilesDir(), WORD_FILE));
        } catch (IOException e) {
            return false;
        } finally {
            part.delete();
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        if (showToast) {
            Toast.makeText(context, saved ? R.string.word_list_updated : R.string.word_list_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
