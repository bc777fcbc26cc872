/*
 * Opens MainActivity's camera controls panel on a StandInCamera and checks that rows show the
 * camera's values and that changing a row changes the camera. Rows are found by label in the
 * adapter, scrolled into view and read through their widgets. cameraValue reads the camera's
 * current value directly, so each test can compare both sides. Changes travel asynchronously, so
 * checks poll with AttachTest.idleUntil. Further tests cover auto modes, a refused value, a change
 * made on the camera, and closing the panel by menu or by back in TV mode.
 */
package com.lorsalor.usb.camera;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.control.Control;
import app.media.FadeAnimation;
import app.media.KeyedItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.camera.StandInCamera;

/** The camera controls panel of MainActivity on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsPanelTest {
    /**
     * Unit IDs sent in the high byte of wIndex: 1 is the camera terminal and 2 the processing
     * unit.
     */
    static final int CT = 1, PU = 2;
    @Rule public FreshViewModels vm = new FreshViewModels();
    final Application app = RuntimeEnvironment.getApplication();
    StandInCamera camera;
    MainActivity activity;

    /** Plugs in the camera with the host's grants, starts the app and opens the panel from the menu. */
    void openPanel() throws Exception {
        camera = StandInCamera.plugIn(app);
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS);
        ((UsbManager) app.getSystemService(Application.USB_SERVICE)).grantPermission(camera.device);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the controls menu item exists and is visible before toggling it.
        AttachTest.idleUntil(() -> activity.videoControlsItem != null && activity.videoControlsItem.isVisible());
        toggleFromMenu();
        // More than 10 items means the controls have loaded past the header row; the full list has
        // 15 rows.
        AttachTest.idleUntil(() -> activity.videoControlsAdapter.getItemCount() > 10);
    }

    void toggleFromMenu() {
        // performIdentifierAction runs the item's action as a tap would, so the same call both
        // opens and closes the panel.
        activity.toolbar.getMenu().performIdentifierAction(R.id.action_video_controls, 0);
    }

    List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (KeyedItem item : activity.videoControlsAdapter.items) {
            // Rows that are not ListItem, such as the header, become "-" so list positions match
            // the adapter's.
            labels.add(item instanceof ListItem ? ((ListItem) item).label : "-");
        }
        return labels;
    }

    /** The row of the control named by labelId, scrolled into view. */
    View row(int labelId) {
        // indexOf finds the first row with that label; a missing label fails the check with the
        // label as the message.
        int position = labels().indexOf(app.getString(labelId));
        assertTrue(app.getString(labelId), position >= 0);
        // Scrolling and then idling lays the row out; findViewHolderForAdapterPosition returns
        // null for a row that is not laid out.
        activity.videoControls.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        View row = activity.videoControls.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(app.getString(labelId), ((TextView) row.findViewById(R.id.label)).getText().toString());
        return row;
    }

    /** GET_CUR on the camera itself. */
    int cameraValue(int unit, int selector, int length) {
        byte[] data = new byte[length];
        // A class GET_CUR sent to the interface, with the selector in the high byte of wValue and
        // the unit in the high byte of wIndex, interface 0.
        camera.controlTransfer(0xA1, 0x81, selector << 8, unit << 8, data, 0, length, 0);
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Reads 1 or 2 bytes as signed little-endian values; any other length is read as 4 bytes.
        return length == 1 ? b.get(0) : length == 2 ? b.getShort(0) : b.getInt(0);
    }

    @Test
    public void openingThePanelShowsTheCamerasControlsWithTheirValues() throws Exception {
        openPanel();
        assertEquals(View.VISIBLE, activity.videoControls.getVisibility());
        assertTrue(activity.videoControlsItem.isChecked());
        // The header row, then every control the app names, in label order.
        List<String> expected = new ArrayList<>();
        for (int id : new int[]{R.string.ae_mode, R.string.backlight_compensation, R.string.brightness,
                R.string.contrast, R.string.exposure_time, R.string.focus, R.string.gain, R.string.gamma,
                R.string.hue, R.string.power_line_frequency, R.string.saturation, R.string.sharpness,
                R.string.white_balance_temperature, R.string.zoom}) {
            expected.add(app.getString(id));
        }
        // Sorted in natural String order, with the header "-" then put first.
        expected.sort(null);
        expected.add(0, "-");
        assertEquals(expected, labels());
        // Brightness -64..64 at 0, contrast 0..64 at 32, power line 50 Hz, AE mode aperture priority.
        SeekBar brightness = row(R.string.brightness).findViewById(R.id.range);
        // The range -64..64 spans 128; progress is value minus minimum, so a value of 0 shows as
        // 64.
        assertEquals(128, brightness.getMax());
        assertEquals(64, brightness.getProgress());
        assertTrue(brightness.isEnabled());
        // Contrast runs from 0, so a value of 32 shows as progress 32.
        assertEquals(32, ((SeekBar) row(R.string.contrast).findViewById(R.id.range)).getProgress());
        // Spinner position equals the camera value here: position 1 is 50 Hz, which matches the
        // camera value of 1 checked in a later test.
        assertEquals(1, ((Spinner) row(R.string.power_line_frequency).findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) row(R.string.ae_mode).findViewById(R.id.spinner)).getSelectedItemPosition());
    }

    @Test
    public void movingASliderSetsTheCameraAndTheRowShowsItsValue() throws Exception {
        openPanel();
        SeekBar brightness = row(R.string.brightness).findViewById(R.id.range);
        // One key step right, as a TV remote or keyboard moves the bar.
        brightness.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Subtracting 64, the brightness minimum, turns progress back into a value.
        int wanted = brightness.getProgress() - 64;
        assertTrue(wanted > 0);
        // Brightness is processing unit selector 2, a two-byte value.
        AttachTest.idleUntil(() -> cameraValue(PU, 2, 2) == wanted);
        Control control = ((RangeHolder) activity.videoControls.getChildViewHolder(row(R.string.brightness))).rangeItem.control;
        // Also waits for the control's cached current value to match, so the redrawn row shows the
        // camera's value rather than just the bar's own move.
        AttachTest.idleUntil(() -> control.readValue(control.curBuffer) == wanted);
        assertEquals(wanted + 64, ((SeekBar) row(R.string.brightness).findViewById(R.id.range)).getProgress());
    }

    @Test
    public void autoModesDisableTheirDependentControls() throws Exception {
        openPanel();
        // Auto white balance is on at first: the box is ticked and the temperature can't be moved.
        CheckBox auto = row(R.string.white_balance_temperature).findViewById(R.id.checkbox);
        assertEquals(View.VISIBLE, auto.getVisibility());
        assertTrue(auto.isChecked());
        assertFalse(((SeekBar) row(R.string.white_balance_temperature).findViewById(R.id.range)).isEnabled());
        auto.performClick();
        // Processing unit selector 11 is a one-byte value; it reads 0 after unticking, and the
        // temperature bar becomes movable.
        AttachTest.idleUntil(() -> cameraValue(PU, 11, 1) == 0
                && row(R.string.white_balance_temperature).findViewById(R.id.range).isEnabled());
        ((CheckBox) row(R.string.white_balance_temperature).findViewById(R.id.checkbox)).performClick();
        AttachTest.idleUntil(() -> cameraValue(PU, 11, 1) == 1
                && !row(R.string.white_balance_temperature).findViewById(R.id.range).isEnabled());
    }

    @Test
    public void pickingAPowerLineFrequencySetsTheCamera() throws Exception {
        openPanel();
        ((Spinner) row(R.string.power_line_frequency).findViewById(R.id.spinner)).setSelection(2);
        // Position 2 is sent as value 2; the camera accepts it, so no error snack appears.
        AttachTest.idleUntil(() -> cameraValue(PU, 5, 1) == 2);
        assertEquals(View.GONE, activity.snackFrame.getVisibility());
    }

    @Test
    public void aValueTheCameraRefusesShowsTheError() throws Exception {
        openPanel();
        // The camera knows no "Auto" power line frequency (3): it stalls the SET_CUR.
        ((Spinner) row(R.string.power_line_frequency).findViewById(R.id.spinner)).setSelection(3);
        AttachTest.idleUntil(() -> activity.snackFrame.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.error_set_control), activity.messageView.getText().toString());
        // The camera still holds 1 (50 Hz) after the stall.
        assertEquals(1, cameraValue(PU, 5, 1));
        // The row goes back to the value the camera keeps.
        AttachTest.idleUntil(() -> ((Spinner) row(R.string.power_line_frequency).findViewById(R.id.spinner))
                .getSelectedItemPosition() == 1);
    }

    @Test
    public void aChangeOnTheCameraRefreshesItsRow() throws Exception {
        openPanel();
        row(R.string.zoom);
        // Zoom is camera terminal selector 11; the change is made on the camera's side, with no
        // request from the app.
        camera.changeControl(CT, 11, 300);
        // As with brightness, progress counts from the minimum, so 300 shows as 200 on a bar that
        // starts at 100.
        AttachTest.idleUntil(() -> ((SeekBar) row(R.string.zoom).findViewById(R.id.range)).getProgress() == 200);
    }

    /** The panel slides out, and is gone once the slide has run. */
    void slidesOut() throws InterruptedException {
        // While the panel slides away, its animation is the one with fadeIn false.
        assertFalse(((FadeAnimation) activity.videoControls.getAnimation()).fadeIn);
        // Visibility turns GONE only after the animation ends, so the test waits for it.
        AttachTest.idleUntil(() -> activity.videoControls.getVisibility() == View.GONE);
    }

    @Test
    public void theMenuClosesThePanelAndStopsObserving() throws Exception {
        openPanel();
        StreamViewModel model = activity.getViewModel();
        toggleFromMenu();
        assertFalse(activity.videoControlsItem.isChecked());
        // Closing removes the panel's observers from both LiveData fields, so the panel stops
        // following the controls.
        assertFalse(model.controlListData.hasObservers());
        assertFalse(model.controlsData.hasObservers());
        slidesOut();
        // Opened again, it shows the controls again.
        toggleFromMenu();
        // The panel is visible as soon as it reopens, while its items load asynchronously and are
        // waited for.
        assertEquals(View.VISIBLE, activity.videoControls.getVisibility());
        AttachTest.idleUntil(() -> activity.videoControlsAdapter.getItemCount() > 10);
    }

    @Test
    public void backClosesThePanelInTvMode() throws Exception {
        // The leanback feature is declared before start so the app runs in TV mode, where back
        // closes the panel.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        openPanel();
        // Back goes through the dispatcher, as a key press would.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.videoControlsItem.isChecked());
        assertFalse(activity.getViewModel().controlListData.hasObservers());
        slidesOut();
        // The panel takes the back press, so the activity does not finish.
        assertFalse(activity.isFinishing());
    }
}
