/*
 * Opens SettingsActivity from MainActivity's toolbar menu and clicks rows of SettingsFragment's
 * list. It checks that the audio switch changes the view model's audioMode, that the debug switch
 * creates DebugLog.instance, and that a storage entry shows GoProDialogFragment instead of a
 * folder picker. The storage category shows only when the package manager has an activity for
 * ACTION_OPEN_DOCUMENT_TREE, so the test registers one before settings open. DebugLog state is
 * static, so debugLogOff turns it off after each test.
 */
package com.lorsalor.usb.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;
import debug.DebugLog;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** The settings screen, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Rule
    public final FreshViewModels freshViewModels = new FreshViewModels();

    @After
    public void debugLogOff() {
        DebugLog.setEnabled(false);
    }

    /** Clicks the preference's row in the settings list. */
    private static void clickRow(SettingsFragment fragment, String key) {
        RecyclerView list = fragment.getListView();
        // The adapter maps a key to its row. Scrolling, measuring and a 320x2000 layout make the
        // row's view holder exist, since nothing else lays the list out before the click.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idles the looper so the click's preference change reaches its listeners before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void togglesAudioAndDebugAndGatesTheStorageFolders() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The host has a folder picker, so the storage category shows.
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        pm.addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(picker, filter);

        // The menu action only starts an intent; SettingsActivity is built from that intent below.
        main.toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        for (String key : new String[] {"audio", "debug", "renderRgb", "closeOnDisconnect", "videoStorage", "photoStorage"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        assertTrue(fragment.findPreference("storage").isVisible());

        // Audio is on by default; switching it off reaches the view model, debug reaches DebugLog.
        assertEquals(0, main.getViewModel().audioMode);
        clickRow(fragment, "audio");
        // Integer.MIN_VALUE is what audioMode holds once the audio switch is off.
        assertEquals(Integer.MIN_VALUE, main.getViewModel().audioMode);
        assertNull(DebugLog.instance);
        clickRow(fragment, "debug");
        assertNotNull(DebugLog.instance);

        // A storage entry opens the upgrade dialog, never the folder picker.
        clickRow(fragment, "videoStorage");
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag(GoProDialogFragment.FRAG_TAG));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(settings.getString(R.string.go_pro), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Drains every started intent, so none of them may open the folder picker.
        for (Intent started; (started = shadowOf(settings).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.getAction());
        }
    }
}
