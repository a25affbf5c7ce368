/*
 * Gives Robolectric tests the app context and its default preferences, opens MainActivity with the
 * package's launch intent, and runs the paused main looper so that work the activity posts is done
 * before a test checks anything. findView searches a view tree for a widget. saveWordFile and
 * wordFile reach the word list in the files directory under BackgroundTaskFetchWordFile.WORD_FILE.
 * WordServer answers every path with one fixed body and counts the requests.
 */
package com.jalmevik.wordshelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/** Starts the app as the launcher does, and the word-list server on word_list_url's port. */
final class TestApp {

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    static ActivityController<MainActivity> launch() {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // setup() takes the activity through create, start, postCreate, resume and visible in
        // turn; idle() then runs what those steps left on the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return controller;
    }

    /** A later run: the first-run work and the What's New notice are behind. */
    static ActivityController<MainActivity> launchAgain() {
        // apply() changes the in-memory values at once, so the launch below already sees both
        // flags.
        prefs().edit().putBoolean(context().getString(R.string.prefs_first_time_run), false)
                .putBoolean(context().getString(R.string.prefs_shown_update_notice1), true).apply();
        return launch();
    }

    static void idle() {
        // The paused main looper runs nothing by itself; idle() runs every task that is due now,
        // and those they post, until none is left due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root, itself included, that matches. */
    static View findView(View root, Predicate<View> matches) {
        // Depth first in child order, each view before its children; the result is null when
        // nothing in the tree matches.
        if (matches.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findView(((ViewGroup) root).getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void saveWordFile(String words) throws IOException {
        Files.write(wordFile().toPath(), words.getBytes(StandardCharsets.UTF_8));
    }

    static File wordFile() {
        return new File(context().getFilesDir(), BackgroundTaskFetchWordFile.WORD_FILE);
    }

    /** Serves words; unless whole, it promises more bytes than it sends. */
    static final class WordServer implements AutoCloseable {
        final AtomicInteger requests = new AtomicInteger();
        private final HttpServer server;

        WordServer(String words, boolean whole) throws IOException {
            // The server has to listen where the app fetches from, so the port is read from that
            // URL; a URL without a port gives -1, which InetSocketAddress rejects.
            int port = URI.create(context().getString(R.string.word_list_url)).getPort();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                byte[] body = words.getBytes(StandardCharsets.UTF_8);
                // Content-Length is the true size only when whole; otherwise it is 100 more, so
                // for "new\n" the header says 104 bytes while 4 arrive, and the client's read ends
                // short.
                exchange.sendResponseHeaders(200, whole ? body.length : body.length + 100);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }

        @Override
        public void close() {
            // stop(0) waits for no exchange to finish, which frees the port for the next server.
            server.stop(0);
        }
    }
}
