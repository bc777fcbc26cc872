/*
 * Runs the USB camera preview screen by tying the layout, toolbar menu and capture buttons to a
 * StreamViewModel that holds the USB session, the surface holder and the stream state. onCreate
 * builds the views and hands the preview surface holder to the view model. onPostCreate is where
 * the LiveData observers, the first USB connection and the attach/detach receiver are set up.
 * onResume and onStop restart and end the stream as the screen comes and goes. Menu choices open
 * dialogs, toggle the video controls list, or apply an orientation value from sizeMenuIds to the
 * running stream.
 */
package com.lorsalor.usb.camera

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media.FadeAnimation
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.Insets
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import broadcast.DispatchReceiver
import com.lorsalor.logging.AppLog
import com.lorsalor.usb.fs.UsbFs
import com.lorsalor.usb.fs.uvc.MediaCodecUrbHandler
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import listeners.AnimationEndAction
import app.usb.stream.AbstractVideoStream
import com.google.android.material.color.MaterialColors
import views.ViewInsetsUtil
import java.util.ArrayList
import java.util.Collections

/**
 * Field initializers below cast this to MainActivity, so every instance must be a MainActivity.
 * The class also serves as its own IAdCallback, returning itself from getActivity.
 */
open class AbsMainActivity : AppCompatActivity(), IAdCallback {
    /**
     * Assigned in onCreate before any other lifecycle method reads it.
     */
    lateinit var viewModel: StreamViewModel

    /**
     * lateinit, set in onCreateOptionsMenu; onPrepareOptionsMenu reads it, and Android only calls
     * that after the menu is created.
     */
    lateinit var debugMenuItem: MenuItem
    /**
     * These nullable menu items stay null until the menu is inflated, so each use checks for null
     * first.
     */
    @JvmField var captureSettingsItem: MenuItem? = null
    @JvmField var videoControlsItem: MenuItem? = null
    var resolutionMenuItem: MenuItem? = null
    var usbDeviceMenuItem: MenuItem? = null
    var resolutionItemA: MenuItem? = null
    var resolutionItemB: MenuItem? = null

    @JvmField var adShown: Boolean = false

    /**
     * Holds what UsbFs.init returns for this activity, cast to StreamHelper.
     */
    lateinit var streamHelper: StreamHelper

    lateinit var frame: ConstraintLayout
    lateinit var permissionFrame: FrameLayout
    lateinit var snackFrame: FrameLayout
    lateinit var messageView: TextView
    lateinit var snackCloseButton: ImageButton
    lateinit var noCameraFrame: FrameLayout
    lateinit var noUsbPermissionFrame: FrameLayout
    lateinit var noAdFrame: FrameLayout
    /**
     * Overlay frames that showOnlyFrame switches between; onCreate fills it with four frames.
     */
    val frames = ArrayList<View>(0)
    /**
     * Made focusable only while the controls are hidden, so focus can be parked here instead of on
     * an invisible button.
     */
    lateinit var focusHolder: View
    lateinit var controls: ViewGroup
    lateinit var captureButton: ImageButton
    lateinit var recordButton: ImageButton
    lateinit var pauseButton: ImageButton
    lateinit var audioButton: ImageButton

    lateinit var videoControls: RecyclerView

    @JvmField var toolbar: Toolbar? = null

    @JvmField var surfaceView: ScalingSurfaceView? = null
    /**
     * Main-looper handler used to post and cancel hideControlsRunnable.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Read from config_longAnimTime in onCreate and used for every fade of the controls overlay.
     */
    var animDuration = 0
    /**
     * Posted 5000 ms after setup or a key press when controlsAutoHide is on; it is always removed
     * before it is posted again, so at most one copy is pending.
     */
    @JvmField val hideControlsRunnable: MainActivityTask = MainActivityTask(this as MainActivity, 0)
    lateinit var prefs: SharedPreferences

    /**
     * Copied from viewModel.isTelevision in onCreate. When true, controls hide on a timer, back
     * closes the video controls, and the notification permission is not requested.
     */
    @JvmField var controlsAutoHide: Boolean = false

    // Set once POST_NOTIFICATIONS has been requested, so the USB permission request does not ask again.
    @JvmField var notificationsRequested: Boolean = false

    // Set when onStop ends the stream, so that onResume starts it again.
    var streamStopped: Boolean = false

    /**
     * Backs the videoControls list; showVideoControls attaches its two observers and
     * hideVideoControls detaches them.
     */
    @JvmField val videoControlsAdapter: ControlAdapter = ControlAdapter(this as MainActivity)

    // Listens for USB attach/detach
    val usbAttachReceiver: DispatchReceiver = DispatchReceiver(8, this as MainActivity)

    /**
     * Unregistered and set to null in both onStop and onDestroy; the null check keeps it from
     * being unregistered twice.
     */
    var dynamicReceiver: DispatchReceiver? = null

    /**
     * Non-null only while the video controls are open in auto-hide mode.
     */
    var backCallback: OnBackPressedCallback? = null

    /**
     * When the action bar hides, these insets are applied to videoControls; when null, the list's
     * insets are left unchanged.
     */
    @JvmField var cutoutInsets: Insets? = null

    /**
     * Holds the view that had focus when the controls were hidden, so showControls(true) can
     * restore it.
     */
    var lastFocusedView: View? = null

    /**
     * Set in onPostCreate; setSystemUiVisible throws UninitializedPropertyAccessException if it
     * runs before that.
     */
    lateinit var windowInsetsController: WindowInsetsControllerCompat

    /**
     * Both launchers are registered from field initializers, so registration happens before the
     * lifecycle reaches STARTED, which the result registry requires.
     */
    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(), PermissionResultCallback(this as MainActivity)
    )

    /**
     * The result is ignored; the request runs from onPostCreate whenever the permission is not yet
     * granted.
     */
    val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { }

    /**
     * The string becomes a SpannableStringBuilder so Linkify can turn email addresses into
     * clickable spans, which work because onCreate gives messageView a LinkMovementMethod. Focus
     * moves to the close button so a D-pad user can dismiss the snack. cause is not used.
     */
    fun showErrorSnack(@StringRes msgId: Int, @Suppress("UNUSED_PARAMETER") cause: Exception?) {
        val text = SpannableStringBuilder(getString(msgId))
        Linkify.addLinks(text, Linkify.EMAIL_ADDRESSES)
        snackFrame.visibility = View.VISIBLE
        messageView.text = text
        snackCloseButton.requestFocus()
    }

    /**
     * Does nothing before the menu exists. A checked item is tinted with colorPrimary and an
     * unchecked one with another theme attribute; if the attribute does not resolve, the tint
     * falls back to white.
     */
    fun setVideoControlsChecked(checked: Boolean) {
        if (videoControlsItem != null) {
            videoControlsItem!!.isChecked = checked
            val colorAttr = if (checked) R.attr.colorPrimary else 2130968816
            val icon = videoControlsItem!!.icon
            icon?.setTint(MaterialColors.getColor(this, colorAttr, Color.WHITE))
        }
    }

    /**
     * Shows or hides the action bar, fades the controls overlay, and moves focus. The overlay
     * stays up only while a stream exists and either show is true or a recorder is running.
     */
    fun showControls(show: Boolean) {
        val actionBar = supportActionBar
        if (actionBar == null) return
        if (show) {
            if (!actionBar.isShowing) {
                actionBar.show()
                // With the bar visible the list gets no extra inset; with it hidden, the cutout
                // insets are applied instead.
                ViewInsetsUtil.applyInsets(videoControls, 4, Insets.NONE)
            }
        } else {
            if (actionBar.isShowing) {
                actionBar.hide()
                val alphaOut: Insets? = this.cutoutInsets
                if (alphaOut != null) ViewInsetsUtil.applyInsets(videoControls, 4, alphaOut)
            }
        }
        // Example: show is false, a stream exists and recorder is null, so this is false and the
        // overlay fades out. The same call with a recorder running keeps the overlay visible.
        val recording = viewModel.getStream() != null && (show || viewModel.recorder != null)
        if (recording) {
            // Alpha is checked as well as visibility, so a fade that was cut off midway is still
            // finished.
            if (controls.visibility == View.INVISIBLE || controls.alpha != 1f) {
                controls.visibility = View.VISIBLE
                // Clearing the listener keeps the end action from an earlier fade-out from firing
                // when this fade-in ends, since the ViewPropertyAnimator keeps its listener
                // between animations.
                controls.animate().alpha(1f).setDuration(animDuration.toLong()).setListener(null)
            }
        } else {
            if (controls.visibility == View.VISIBLE || controls.alpha != 0f) {
                controls.animate().alpha(0f).setDuration(animDuration.toLong())
                    .setListener(AnimationEndAction(3, this))
            }
        }
        if (show) {
            if (lastFocusedView != null) {
                lastFocusedView!!.requestFocus()
                Log.d("MainActivity", "showControls requestFocus $lastFocusedView")
                lastFocusedView = null
            }
            // Focus is back on a real control, so the placeholder stops taking focus.
            focusHolder.isFocusable = false
        } else if (!recording) {
            // The current focus is saved, and focus is parked on focusHolder while the controls
            // are hidden.
            lastFocusedView = currentFocus
            if (lastFocusedView != null) {
                focusHolder.isFocusable = true
                focusHolder.requestFocus()
            }
        }
    }

    /**
     * Passing null hides every frame. Only frames that are VISIBLE become GONE; an INVISIBLE frame
     * is left as it is, and views not in frames are never touched.
     */
    fun showOnlyFrame(view: View?) {
        for (f in frames) {
            if (f === view) {
                f.visibility = View.VISIBLE
            } else if (f.visibility == View.VISIBLE) {
                f.visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        streamHelper = UsbFs.init(this) as StreamHelper
        // Setting this before setContentView lets the layout draw behind the system bars, which
        // the inset handling relies on.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.main)
        frame = findViewById(R.id.frame)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Install the toolbar as the action bar
        setSupportActionBar(toolbar)
        val typedValue = TypedValue()
        val theme = getTheme()
        // Resolves colorPrimaryDark to a resource id. The color is then given alpha 64 out of 255,
        // about 25% opaque, so the video shows through the toolbar.
        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true)
        val value = typedValue.resourceId
        toolbar.setBackgroundColor(
            ColorUtils.setAlphaComponent(
                ContextCompat.getColor(
                    this, value
                ), 64
            )
        )
        this.toolbar = toolbar
        animDuration = resources.getInteger(android.R.integer.config_longAnimTime)
        // Created before controlsAutoHide and the surface hookup below, since both read it.
        viewModel = ViewModelProvider(this).get(StreamViewModel::class.java)
        controls = findViewById(R.id.controls)
        focusHolder = findViewById(R.id.focus_holder)

        captureButton = controls.findViewById(R.id.capture_button)
        captureButton.setOnClickListener(MainClickListener(this, 0))
        recordButton = controls.findViewById(R.id.record_button)
        recordButton.setOnClickListener(MainClickListener(this, 1))
        pauseButton = controls.findViewById(R.id.pause_button)
        // The pause state starts as the Boolean false stored in the button's tag.
        pauseButton.tag = false
        pauseButton.setOnClickListener(MainClickListener(this, 2))
        audioButton = controls.findViewById(R.id.audio_button)
        audioButton.setOnClickListener(MainClickListener(this, 3))

        permissionFrame = findViewById(R.id.permission_frame)
        noCameraFrame = findViewById(R.id.no_camera_frame)
        noAdFrame = findViewById(R.id.no_ad_frame)
        noUsbPermissionFrame = findViewById(R.id.no_usb_permission_frame)
        controlsAutoHide = viewModel.isTelevision

        // Only on Android 10 does the no-permission frame show a refresh link. The span covers the
        // whole string, and LinkMovementMethod is needed for the span to receive clicks.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            val view = noUsbPermissionFrame.findViewById<TextView>(R.id.refresh)
            view.visibility = View.VISIBLE
            val text = SpannableStringBuilder(getString(R.string.permission_usb_refresh))
            val end = text.length
            text.setSpan(LinkSpan(this), 0, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            view.text = text
            view.movementMethod = LinkMovementMethod.getInstance()
        }

        snackFrame = findViewById(R.id.snack_frame)
        messageView = findViewById(R.id.message)
        messageView.setLinksClickable(true)
        messageView.movementMethod = LinkMovementMethod.getInstance()
        snackCloseButton = findViewById(R.id.snack_close)
        snackCloseButton.setOnClickListener(MainClickListener(this, 4))
        videoControls = findViewById(R.id.action_video_controls)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The RecyclerView needs a layout manager before it can lay out any rows.
        videoControls.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
        videoControls.setAdapter(videoControlsAdapter)

        // Filled after every frame has been found, so showOnlyFrame never sees an uninitialized
        // view.
        frames.add(permissionFrame)
        frames.add(noCameraFrame)
        frames.add(noAdFrame)
        frames.add(noUsbPermissionFrame)

        // Attach the surface holder to the view model
        val surfaceView = findViewById<ScalingSurfaceView>(R.id.video_texture)
        val model = viewModel
        val holder = surfaceView.holder
        val currentHolder = model.surfaceHolder
        // Only a different holder triggers a swap. surfaceReady resets until the new holder
        // reports, the old callback is removed so the view model gets no events from a stale
        // surface, and surfaceFormat is reset to -1.
        if (currentHolder !== holder) {
            model.surfaceReady = false
            currentHolder?.removeCallback(model)
            model.surfaceHolder = holder
            if (holder != null) {
                model.surfaceFormat = -1
                holder.addCallback(model)
            }
            model.onSurfaceHolderChanged(holder)
        }
        this.surfaceView = surfaceView
    }

    /**
     * Both observers are bound to this activity's lifecycle. LiveData ignores a repeat observe
     * with the same observer and owner, so calling this twice is harmless.
     */
    fun showVideoControls() {
        videoControls.visibility = View.VISIBLE
        val adapter = videoControlsAdapter
        viewModel.controlsData.observe(this, adapter.controlObserver)
        viewModel.controlListData.observe(this, adapter.listObserver)
    }

    /**
     * No session shows the no-camera frame and closes the video controls. A session with USB
     * permission hides every frame, and one without permission shows the no-permission frame.
     */
    fun updateFrameVisibility() {
        val usbSession = viewModel.usbSession
        if (usbSession == null) {
            showOnlyFrame(noCameraFrame)
            hideVideoControls()
        } else if ((usbSession.usbManager as UsbManager).hasPermission(usbSession.usbDevice as UsbDevice)) {
            showOnlyFrame(null)
        } else {
            showOnlyFrame(noUsbPermissionFrame)
        }
    }

    /**
     * From API 30 on, this checks whether the status bars are visible. Below that, it returns
     * false only when SYSTEM_UI_FLAG_HIDE_NAVIGATION is set in the decor view's flags.
     */
    fun isSystemUiVisible(): Boolean {
        if (Build.VERSION.SDK_INT >= 30) {
            val insets = window.decorView.rootWindowInsets
            return insets!!.isVisible(WindowInsets.Type.statusBars())
        }
        @Suppress("DEPRECATION")
        val uiOptions: Int = window.decorView.systemUiVisibility
        return (uiOptions and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    fun setSystemUiVisible(show: Boolean) {
        if (show) {
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        } else {
            // Hiding also sets swipe behavior, so a swipe brings the bars back only for a moment.
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * This does nothing unless the controls are visible. It removes the back callback, then stops
     * observing the controls data.
     */
    fun hideVideoControls() {
        if (videoControls.visibility == View.VISIBLE) {
            if (backCallback != null) {
                backCallback!!.remove()
                backCallback = null
            }
            videoControls.setAnimation(FadeAnimation(videoControls, false))
            val adapter = videoControlsAdapter
            // With both observers removed, the adapter gets no updates while the list is hidden.
            viewModel.controlsData.removeObserver(adapter.controlObserver)
            viewModel.controlListData.removeObserver(adapter.listObserver)
        }
    }

    fun updateAudioIcon() {
        // A null value counts as audio off.
        if (viewModel.audioActiveData.getValue() == true) {
            audioButton.setImageResource(R.drawable.ic_volume_up_black_24dp)
        } else {
            audioButton.setImageResource(R.drawable.ic_volume_off_black_24dp)
        }
    }

    /**
     * Caches the menu items for onPrepareOptionsMenu and setVideoControlsChecked. The check state
     * comes from the list's current visibility, so restored state carries over.
     */
    final override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        debugMenuItem = menu.findItem(R.id.action_send_debug)
        captureSettingsItem = menu.findItem(R.id.action_video_settings)
        videoControlsItem = menu.findItem(R.id.action_video_controls)
        resolutionMenuItem = menu.findItem(R.id.action_video_resolution)
        setVideoControlsChecked(videoControls.visibility == View.VISIBLE)
        usbDeviceMenuItem = menu.findItem(R.id.action_usb_device)
        resolutionItemA = menu.findItem(R.id.size_640_a)
        resolutionItemB = menu.findItem(R.id.size_640_b)

        usbAttachReceiver.onReceive(this, Intent())
        return true
    }

    /**
     * The view model outlives the activity, so its activity reference and surface holder are
     * cleared here and its callback is removed from the holder.
     */
    final override fun onDestroy() {
        super.onDestroy()
        viewModel.activity = null
        val model = viewModel
        val holder = model.surfaceHolder
        if (holder != null) {
            model.surfaceReady = false
            holder.removeCallback(model)
            model.surfaceHolder = null
            model.onSurfaceHolderChanged(null)
        }
        if (dynamicReceiver != null) {
            unregisterReceiver(dynamicReceiver)
            dynamicReceiver = null
        }
        unregisterReceiver(usbAttachReceiver)
        @Suppress("DEPRECATION")
        window.decorView.setOnSystemUiVisibilityChangeListener(null)
    }

    /**
     * The result of super is returned unchanged. In auto-hide mode any key shows the controls and
     * restarts the 5 s hide timer, but no timer is posted while a recorder is running.
     */
    final override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val result: Boolean = super.onKeyDown(keyCode, event)
        if (controlsAutoHide) {
            val actionBar = supportActionBar
            if (actionBar != null) {
                showControls(true)

                if (viewModel.recorder == null) {
                    handler.removeCallbacks(hideControlsRunnable)
                    handler.postDelayed(hideControlsRunnable, 5000)
                }
            }
        }
        return result
    }

    final override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // USB attach intents that reach the running activity are passed to the view model.
        viewModel.handleUsbAttached(intent)
    }

    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (super.onOptionsItemSelected(item)) {
            return true
        }
        val itemId = item.itemId
        if (itemId == R.id.action_send_debug) {
            LogDialogFragment().show(supportFragmentManager, "SendDebug")
        } else if (itemId == R.id.action_settings) {
            val settings = Intent(this, SettingsActivity::class.java)
            startActivity(settings)
            return true
        } else if (itemId == R.id.action_usb_device) {
            UsbDeviceDialog().show(supportFragmentManager, "UsbDevice")
        } else if (itemId == R.id.action_video_controls) {
            // The check state is flipped first, so item.isChecked below holds the new state.
            setVideoControlsChecked(!item.isChecked)
            if (item.isChecked) {
                videoControls.setAnimation(FadeAnimation(videoControls, true))
                showVideoControls()
                val model = viewModel
                val controller = model.cameraSession
                if (controller != null) {
                    // The list is cleared before StreamTask refills it. controlSource is created
                    // once per view model and reused after that.
                    model.controlListData.setValue(Collections.emptyList())
                    if (model.controlSource == null) {
                        model.controlSource = ControlGroup(model.getApplication(), controller.stream)
                    }
                    controller.executor.execute(StreamTask(controller, 2))
                }
                // Added only in auto-hide mode and only once, so back closes the list instead of
                // leaving the activity.
                if (controlsAutoHide && backCallback == null) {
                    val callback = object : OnBackPressedCallback(true) {
                        override fun handleOnBackPressed() {
                            setVideoControlsChecked(false)
                            hideVideoControls()
                        }
                    }
                    onBackPressedDispatcher.addCallback(this, callback)
                    backCallback = callback
                }
            } else {
                hideVideoControls()
            }
        } else if (itemId == R.id.action_video_settings) {
            if (viewModel.getStream() != null) {
                VideoSettingsDialog().show(supportFragmentManager, "CaptureSettings")
            }
            return true
        } else {
            // Looks up the orientation for size items; any other id gives -1 and the method
            // returns false. Example: size_640_a maps to 1.
            val orientation = sizeMenuIds.get(itemId, -1)
            if (orientation != -1) {
                val viewModel = viewModel
                // The bit with value 4 is compared before and after the change, and the video size
                // is recomputed only when it flips. Example: 3 to 7 flips it; 1 to 2 does not.
                val wasFixed = (viewModel.orientation and 4) == 4
                viewModel.orientation = orientation
                val session = viewModel.videoConnection
                if (session != null) {
                    val handler = session.streamSession as AbstractVideoStream?
                    if (handler != null && handler.applyTransform(orientation)) {
                        val tmpFixed = (viewModel.orientation and 4) == 4
                        if (wasFixed != tmpFixed) {
                            viewModel.updateVideoSize(handler)
                        }
                        // While streaming, the decoder is stopped and fed again under the
                        // handler's lock. Otherwise the stream is restarted on the session's
                        // executor.
                        if (handler is MediaCodecUrbHandler) {
                            if (session.streaming) {
                                synchronized(handler) {
                                    handler.decoder.stopCodec()
                                    handler.decoder.feedInput()
                                }
                            } else {
                                val controller = session.owner
                                AppLog.debug("a0", "restartStream()")
                                controller.executor.execute(StreamTask(controller, 0))
                            }
                        }
                    }
                }
                // Makes onPrepareOptionsMenu run again, so the checked size item follows the new
                // orientation.
                invalidateOptionsMenu()
                return true
            }
        }
        return false
    }

    final override fun onPause() {
        super.onPause()
        val application = application as CamaraApplication
        val dialogFragmentShower = application.getDialogFragmentShower()
        // The lock matches the one in onResume, so the shower never sees an activity that is
        // partly attached or detached.
        synchronized(dialogFragmentShower) {
            dialogFragmentShower.activity = null
        }
    }

    final override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Compares the night bits of uiMode with UI_MODE_NIGHT_YES.
        val nightMode =
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        if (nightMode) {
            val decorView = window.decorView
            windowInsetsController = WindowInsetsControllerCompat(window, decorView)
            if (controlsAutoHide) {
                handler.removeCallbacks(hideControlsRunnable)
                handler.postDelayed(hideControlsRunnable, 5000)
            } else {
                decorView.setOnApplyWindowInsetsListener(
                    WindowInsetsApplier(this)
                )
            }
            frame.setOnClickListener(MainClickListener(this, 5))
            // These observers are bound to the lifecycle, so LiveData removes them when the
            // activity is destroyed.
            viewModel.videoSizeData.observe(this, LiveDataObserver(ActivityStateCallback(this, 0)))
            viewModel.sessionData.observe(this, LiveDataObserver(ActivityStateCallback(this, 1)))
            viewModel.audioConnectionData.observe(this, LiveDataObserver(ActivityStateCallback(this, 2)))
            viewModel.audioActiveData.observe(this, LiveDataObserver(ActivityStateCallback(this, 3)))
            viewModel.streamStatus.observe(this, LiveDataObserver(ActivityStateCallback(this, 4)))

            val viewModel = viewModel
            val intent = intent
            viewModel.activity = this
            // A connection is started only when no session is published yet. An existing
            // usbSession reconnects; otherwise the launch intent is tried, and if it starts
            // nothing, the first USB device is used.
            if (viewModel.sessionData.getValue() == null) {
                val session = viewModel.usbSession
                if (session == null) {
                    val connecting = viewModel.handleUsbAttached(intent)
                    if (!connecting) {
                        viewModel.connectFirstUsbDevice()
                    }
                } else {
                    session.connect()
                }
            }
            // Reads the keys that onSaveInstanceState writes, with defaults of visible UI and a
            // hidden controls list.
            if (savedInstanceState != null) {
                // Restore UI display status on activity re-creation
                setSystemUiVisible(savedInstanceState.getBoolean("uiVisibility", true))
                if (savedInstanceState.getBoolean("videoControlsVisibility", false)) {
                    showVideoControls()
                }
            }

            // Matches the unregisterReceiver call in onDestroy.
            val filter = IntentFilter()
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            registerReceiver(usbAttachReceiver, filter)
        }
        // Requested only on Android 13 and later, and not in auto-hide mode.
        if (!controlsAutoHide && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notificationsRequested = true
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Item visibility follows the current state: debug follows the preference, capture settings
     * and video controls need a video connection, and resolution needs a stream that reports
     * isApi26OrLater.
     */
    final override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val result = super.onPrepareOptionsMenu(menu)

        debugMenuItem.isVisible = prefs.getBoolean("debug", false)

        val session = viewModel.videoConnection
        val hasUsb = session != null
        if (captureSettingsItem != null) {
            captureSettingsItem!!.isVisible = hasUsb
        }
        if (videoControlsItem != null) {
            videoControlsItem!!.setVisible(hasUsb)
        }
        val stream = if (session != null) session.streamSession as AbstractVideoStream? else null
        // No session or no stream counts as unsupported.
        val isSupported = stream?.isApi26OrLater ?: false
        if (resolutionMenuItem != null) {
            resolutionMenuItem!!.setVisible(isSupported)
        }
        if (isSupported) {
            val canSetAspectRatio = stream?.canSetSurface() ?: false
            if (resolutionItemA != null) {
                resolutionItemA!!.setVisible(canSetAspectRatio)
            }
            if (resolutionItemB != null) {
                resolutionItemB!!.setVisible(canSetAspectRatio)
            }
            // Check the item of the current mode
            val submenu = resolutionMenuItem?.getSubMenu()
            if (submenu != null) {
                val orientation = viewModel.orientation
                val size = sizeMenuIds.size()
                for (i in 0 until size) {
                    if (sizeMenuIds.valueAt(i) == orientation) {
                        val item = submenu.findItem(sizeMenuIds.keyAt(i))
                        item.isChecked = true
                        break
                    }
                }
            }
        }

        return result
    }

    /**
     * Below Android 10, permissionName stays set only if WRITE_EXTERNAL_STORAGE is missing, which
     * hides both buttons. From Android 10 on it stays null, so the buttons always show.
     */
    final override fun onResume() {
        super.onResume()
        var permissionName: String? = null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE
            if (ContextCompat.checkSelfPermission(this, permissionName) == PackageManager.PERMISSION_GRANTED) {
                permissionName = null
            }
        }
        // Show or hide the read/write buttons based on permissions
        val hidden = if (permissionName == null) {
            View.VISIBLE
        } else {
            View.GONE
        }
        captureButton.setVisibility(hidden)
        recordButton.setVisibility(hidden)
        val viewModel = viewModel
        if (viewModel.usbSession == null) {
            viewModel.connectFirstUsbDevice()
        }
        // The session goes to its observer once more, which starts the stream that onStop ended.
        val stoppedSession = viewModel.getStream()
        if (streamStopped && stoppedSession != null) {
            streamStopped = false
            viewModel.sessionData.value = stoppedSession
        }
        // Runs after any reconnect above, so the frames reflect the current session.
        updateFrameVisibility()

        val application = application as CamaraApplication
        val dialogFragmentShower = application.getDialogFragmentShower()
        synchronized(dialogFragmentShower) {
            dialogFragmentShower.activity = this
            // Runs at once on the main thread; otherwise it is posted to the UI thread through the
            // activity just attached.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                dialogFragmentShower.run()
            } else {
                dialogFragmentShower.activity!!.runOnUiThread(dialogFragmentShower)
            }
        }
    }

    /**
     * Saved only when an action bar exists; onPostCreate reads these keys back.
     */
    final override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val actionBar = supportActionBar
        if (actionBar != null) {
            outState.putBoolean("uiVisibility", actionBar.isShowing)
            outState.putBoolean("videoControlsVisibility", videoControls.visibility == View.VISIBLE)
        }
    }

    final override fun onShowAdFailed() {
        // This callback can arrive on any thread, so the work is posted to the UI thread.
        runOnUiThread(AbsMainActivityTask(this, 1))
    }

    final override fun onStop() {
        super.onStop()
        // A configuration change such as rotation keeps the stream running. A real stop ends it
        // until onResume and drops the dynamic receiver.
        if (!isChangingConfigurations) {
            viewModel.stopStream()
            streamStopped = true
            if (dynamicReceiver != null) {
                unregisterReceiver(dynamicReceiver)
                dynamicReceiver = null
            }
        }
    }

    final override fun getActivity(): AbsMainActivity {
        return this
    }

    companion object {
        @JvmField
        val ZERO_MODE = ActionKey(0)

        @JvmField
        val ONE_MODE = ActionKey(1)

        /**
         * Maps size menu item ids to orientation values. The six values are all different, so the
         * reverse scan in onPrepareOptionsMenu finds at most one item.
         */
        @JvmField
        val sizeMenuIds = SparseIntArray(6).apply {
            put(2131296395, 0)
            put(2131296643, 7)
            put(2131296644, 4)
            put(2131296642, 3)
            put(R.id.size_640_b, 2)
            put(R.id.size_640_a, 1)
        }

        @JvmStatic
        fun showBugReportDialog(activity: AbsMainActivity) {
            val builder = AlertDialog.Builder(activity)
            val wv = WebView(activity)
            wv.loadUrl("https://vendor.example/ucv/index.shtml#qbug")
            builder.setView(wv)
            val listener = DismissDialogListener()
            builder.setPositiveButton(android.R.string.ok, listener)
            val dialog = builder.create()
            dialog.show()
        }
    }
}
