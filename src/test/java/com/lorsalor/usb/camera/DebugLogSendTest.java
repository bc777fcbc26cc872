/*
 * Drives the debug-log send dialog end to end on a Robolectric MainActivity. Turning the "debug"
 * preference on reveals the menu item, openSendDialog opens the dialog, and send types a note and
 * presses its button. One test reads the mail intent the app starts and checks that the note heads
 * the text, followed by timestamped log lines. The other marks the device as a TV, points the
 * "ucv.uploadUrl" system property at a loopback HTTP server and checks the body that server
 * receives. Both tests log lines after the dialog is already open, so the log must be read when
 * send is pressed.
 */
package com.lorsalor.usb.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.widget.EditText;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import com.lorsalor.logging.AppLog;
import com.sun.net.httpserver.HttpServer;
import debug.DebugLog;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Send the debug log with a note, by mail or (TV) by upload. */
@RunWith(RobolectricTestRunner.class)
public class DebugLogSendTest {
    @Rule
    public final FreshViewModels freshViewModels = new FreshViewModels();

    /**
     * System properties and DebugLog's static switch outlive the test's Application, so they are
     * reset here; otherwise a later test in the same JVM would still log, or upload to this test's
     * stopped server.
     */
    @After
    public void debugLogOff() {
        DebugLog.setEnabled(false);
        System.clearProperty("ucv.uploadUrl");
    }

    /** Turns the "debug" preference on, which shows the menu item, and opens the send-debug dialog. */
    private static DialogFragment openSendDialog(MainActivity main) {
        // The item must start hidden, which proves that the preference write below is what shows
        // it.
        assertFalse(main.toolbar.getMenu().findItem(R.id.action_send_debug).isVisible());
        // commit writes synchronously, so the menu rebuilt next already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("debug", true).commit();
        // invalidateOptionsMenu only schedules the rebuild; idling the main looper runs it before
        // the menu is read.
        main.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        Menu menu = main.toolbar.getMenu();
        assertTrue(menu.findItem(R.id.action_send_debug).isVisible());
        menu.performIdentifierAction(R.id.action_send_debug, 0);
        ShadowLooper.idleMainLooper();
        // Gives null if no dialog was shown under the tag "SendDebug", and the caller then fails
        // on its first use of it.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SendDebug");
    }

    private static void send(DialogFragment dialog, String note) {
        ((EditText) dialog.getDialog().findViewById(R.id.edit_text)).setText(note);
        dialog.getDialog().findViewById(R.id.send_button).performClick();
        // Idles the main looper so that anything the click posts runs before the caller checks the
        // result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mailsTheNoteAndTheLogLines() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment dialog = openSendDialog(main);
        // An error the app reports, and records with a method and format arguments, and an unmapped level.
        main.getViewModel().showError(R.string.email, new IOException("boom"));
        AppLog.info("Probe", "run", "%d frames", 3);
        AppLog.logger.logp(Level.CONFIG, "Probe", null, "config");

        // A note of only spaces counts as empty: the field gets the "required" error and the
        // dialog stays open.
        send(dialog, "  ");
        EditText note = dialog.getDialog().findViewById(R.id.edit_text);
        assertEquals(main.getString(R.string.required), note.getError().toString());
        assertTrue(dialog.getDialog().isShowing());

        send(dialog, "it froze");
        Intent mail = null;
        // Drains every started activity and keeps the last ACTION_SEND, skipping other intents in
        // the queue.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_SEND.equals(started.getAction())) mail = started;
        }
        assertEquals("text/plain", mail.getType());
        assertEquals(main.getString(R.string.email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("it froze\n"));
        // Each log line starts with a time such as 12:34:56:789 and a space, then the level
        // letter, the tag and the message.
        String time = "\\d\\d:\\d\\d:\\d\\d:\\d\\d\\d ";
        assertTrue(text, text.matches("(?s).*\n" + time + "E/StreamViewModel: support@vendor.example\njava.io.IOException: boom\n.*"));
        // The info line puts the method as "run() " before the message and fills in the format, so
        // "%d frames" with 3 becomes "3 frames".
        assertTrue(text, text.matches("(?s).*\n" + time + "I/Probe: run\\(\\) 3 frames\n.*"));
        // CONFIG has no letter and shows as "?", and the null method adds no prefix; with no
        // trailing (?s).* this line, logged last, must end the text.
        assertTrue(text, text.matches("(?s).*\n" + time + "\\?/Probe: config\n"));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void uploadsToTheConfiguredServerOnTv() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // Capacity 1: the test expects exactly one request.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 200 with length -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // Set before the activity exists, so the app sees it whenever it reads it.
            System.setProperty("ucv.uploadUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/php/dump.php");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            DialogFragment dialog = openSendDialog(main);
            AppLog.debug("Probe", "on tv");
            send(dialog, "tv note");
            // The upload runs off the test thread, so poll blocks up to 10 s for it; the body is
            // the note, a newline, then the log lines.
            String request = received.poll(10, TimeUnit.SECONDS);
            assertTrue(request, request.startsWith("PUT tv note\n") && request.endsWith(" D/Probe: on tv\n"));
            // The success toast follows the server's answer; up to 100 rounds of a 10 ms sleep
            // plus a main-looper idle, about one second, give it time.
            for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(main.getString(R.string.dump_upload_success), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }
}
