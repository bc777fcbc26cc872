/*
 * Starts MainActivity with no camera attached and checks what the application and the activity set
 * up along the way: night mode, the notification channel and group, the log level, the toolbar
 * menu and the no-camera frame. A shadow of StreamHelper counts calls to init(). That call comes
 * late, so the test polls the looper until it arrives.
 */
package com.lorsalor.usb.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;
import android.view.View;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import com.lorsalor.logging.AppLog;
import debug.DebugLog;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/** The app starts to its main screen, as the README's start does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStartTest.InitCounter.class)
public class AppStartTest {
    /** Counts StreamHelper.init() calls; the rest of StreamHelper runs as written. */
    @Implements(StreamHelper.class)
    public static class InitCounter {
        /**
         * The count is static so the shadow and the test share it; the test resets it first
         * because a static value outlives a single test.
         */
        static int inits;

        @Implementation
        protected void init() {
            // This replaces init entirely, so the counted call does none of StreamHelper's own
            // init work.
            inits++;
        }
    }

    @Test
    public void startsToTheNoCameraScreen() throws Exception {
        InitCounter.inits = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // CamaraApplication ran first (default preferences: no debug log).
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("UcvNotificationChannel"));
        assertNotNull(nm.getNotificationChannelGroup("UcvNotificationGroup"));
        assertEquals(Level.FINE, AppLog.logger.getLevel());
        assertNull(DebugLog.instance);
        // MainActivity is resumed, with the toolbar as its action bar (the menu lives in it).
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertSame(toolbar, activity.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings));
        assertEquals(View.VISIBLE, activity.noCameraFrame.getVisibility());
        // Consent, then ads (on their own thread), then the stream helper's init on the UI thread.
        for (int i = 0; i < 50 && InitCounter.inits == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // The check is for exactly 1 rather than at least 1, so an init that ran twice before the
        // loop ended also fails.
        assertEquals(1, InitCounter.inits);
    }
}
