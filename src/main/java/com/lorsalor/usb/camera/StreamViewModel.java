/*
 * Keeps the state of a USB camera screen: it opens UVC devices, starts and stops streams on the
 * camera session's executor, records MP4 files, feeds camera audio to a PCM player, and publishes
 * video size, session and audio state through LiveData. The constructor registers a USB detach
 * receiver, a preference listener and, on API 29 and lower, a media scanner connection, and
 * onCleared() releases all three. startStream() and startRecording() do nothing until the
 * cameraSession field is set, and disconnect() closes that session on its own executor before it
 * closes the USB connection. UI work is posted to mainHandler, and errors go to Crashlytics, the
 * app log and a snackbar on the activity. Saved files end in a notification, or in a UI message on
 * television devices.
 */
package com.lorsalor.usb.camera;

import androidx.preference.PreferenceManager;
import androidx.documentfile.provider.DocumentFile;
import app.usb.stream.AbstractVideoStream;
import app.usb.stream.BytesSource;
import app.usb.stream.PcmAudioPlayer;
import dispatch.UiMessageRunnable;
import broadcast.DispatchReceiver;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import debug.DebugLog;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorsalor.logging.AppLog;
import com.lorsalor.usb.fs.uvc.MediaCodecUrbHandler;
import com.lorsalor.usb.fs.uvc.PcmAudioUrbHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StreamViewModel extends AndroidViewModel
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        MediaScannerConnection.MediaScannerConnectionClient,
        SurfaceHolder.Callback {
    private static final String TAG = "StreamViewModel";
    public ControlGroup controlSource;
    public Handler workerHandler;
    public UsbConnection usbSession;
    public CameraSession cameraSession;
    public AbsMainActivity activity;
    public AbstractVideoStream videoHandler;
    /**
     * Video surface.
     */
    public SurfaceHolder surfaceHolder;
    transient public BytesSource audioSink;
    public Mp4Recorder recorder;
    /**
     * Audio output for the PCM data of the camera.
     */
    public PcmAudioPlayer audioPlayer;
    /**
     * Builds the timestamp part of recorded file names, giving names of the form
     * VID_yyyyMMdd_HHmmss.mp4.
     */
    public final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Registered in the constructor and unregistered in onCleared(), so the two must stay paired.
     */
    public final DispatchReceiver detachReceiver = new DispatchReceiver(9, this);
    public final MutableLiveData<Point> videoSizeData = new MutableLiveData<>();
    public final MutableLiveData<CameraSession> sessionData = new MutableLiveData<>();
    public final MutableLiveData audioConnectionData = new MutableLiveData();
    public final MutableLiveData<Boolean> audioActiveData = new MutableLiveData<>(false);
    public final MutableLiveData<Integer> streamStatus = new MutableLiveData<>(0);
    public final MutableLiveData<List<ListItem>> controlListData = new MutableLiveData<>();
    public final MutableLiveData<List<ListItem>> controlsData = new MutableLiveData<>(Collections.emptyList());
    public final HandlerThread workerThread;
    /**
     * Integer.MIN_VALUE marks audio as disabled; updateAudioPreference() switches between this
     * value and 0, and startStream() passes the current value to the camera task.
     */
    public int audioMode = Integer.MIN_VALUE;
    public boolean surfaceReady = false;
    public int surfaceFormat = -1;
    public int selectedIndex = -1;
    /**
     * errorFrameStart and errorFrameCount track a run of error frames in onStreamError(); -1 and 0
     * mean that no run is being counted.
     */
    public int errorFrameStart = -1;
    public int errorFrameCount = 0;
    public final Handler mainHandler;
    /**
     * Posted to the main thread once nine error frames have been counted in a row.
     */
    public final PhotoSaver shutdownTask = new PhotoSaver(this, 1);
    /**
     * Bit value 4 swaps width and height in updateVideoSize(), and the whole value is passed to
     * stream requests and to the MP4 recorder.
     */
    public int orientation;
    public MediaScannerConnection mediaScanner;
    /**
     * Decided once from the package manager features; when true, showNotification() posts a UI
     * message instead of building a system notification.
     */
    public final boolean isTelevision;

    /**
     * The current stream.
     * This might not exist
     *
     * @return Current stream or null if a stream has not been started
     */
    public final CameraSession getStream() {
        // Reads the LiveData copy of the session, which can differ from the cameraSession field
        // that startStream() and disconnect() use.
        return sessionData.getValue();
    }

    public final VideoStreamConnection getVideoConnection() {
        CameraSession stream = sessionData.getValue();
        // Returns null when no session has been published, so callers such as showError() must
        // check the result.
        return stream != null ? stream.stream : null;
    }

    public final Application getContext() {
        return getApplication();
    }

    //region Life Cycle
    public StreamViewModel(Application application) {
        super(application);
        // The worker thread is only created here; this class never starts it.
        workerThread = new HandlerThread("Worker");
        mainHandler = new Handler(Looper.getMainLooper());
        //Listen to USB detach intents
        application.registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(application);
        pref.registerOnSharedPreferenceChangeListener(this);
        updateAudioPreference(pref);
        // The media scanner is used only up to API 29; its onScanCompleted() callback is what
        // shows the notification for a scanned file.
        if (Build.VERSION.SDK_INT <= 29) {
            mediaScanner = new MediaScannerConnection(application, this);
            mediaScanner.connect();
        }
        PackageManager pm = application.getPackageManager();
        isTelevision = pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
                pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    @Override
    public final void onCleared() {
        // Disconnects before the recorder's tracks are stopped, and unregisters the receiver and
        // listener so that no callbacks reach a cleared view model.
        disconnect();
        if (recorder != null) {
            recorder.stopTracks();
        }
        getApplication().unregisterReceiver(detachReceiver);
        Context context = getApplication();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.unregisterOnSharedPreferenceChangeListener(this);
        if (mediaScanner != null) {
            mediaScanner.disconnect();
        }
    }
    //endregion

    /**
     * Starts the video stream on the executor of the camera session.
     * If we are not connected to the camera, does nothing.
     */
    public void startStream(byte formatIndex, byte frameIndex, int frameInterval) {
        CameraSession cameraSession = this.cameraSession;
        if (cameraSession != null) {
            // Resets the error-frame window so that error frames left over from an earlier stream
            // cannot add up toward the shutdown threshold.
            errorFrameStart = -1;
            errorFrameCount = 0;
            int orientation = this.orientation;
            int audioMode = this.audioMode;
            // running is set before the start task is queued, and orientation and audioMode are
            // read into locals so the task gets the values from the time of the call.
            cameraSession.running = true;
            StreamRequest startTask = new StreamRequest(formatIndex, frameIndex, frameInterval, orientation, this);
            CameraTask task = new CameraTask(cameraSession, startTask, audioMode, 1);
            cameraSession.executor.execute(task);
        }
    }

    @Override
    public final void onMediaScannerConnected() {
        //Just wait for onScanCompleted()
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        File file = new File(path);
        showNotification(uri, file.getName());
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("audio".equals(key)) {
            updateAudioPreference(sharedPreferences);
        } else if ("debug".equals(key)) {
            DebugLog.setEnabled(sharedPreferences.getBoolean(key, false));
        }
    }

    public final void updateAudioPreference(SharedPreferences sharedPreferences) {
        // The default comes from the R.bool.default_audio resource when the user has never set the
        // preference.
        boolean audio = sharedPreferences.getBoolean("audio", getApplication().getResources().getBoolean(R.bool.default_audio));
        if (audio) {
            // Turning audio on resets the mode only when it was disabled, so any other existing
            // value is kept.
            if (audioMode == Integer.MIN_VALUE) {
                audioMode = 0;
            }
        } else {
            audioMode = Integer.MIN_VALUE;
        }
    }

    /**
     * Opens the first already attached device that is an UVC Camera.
     */
    public final void connectFirstUsbDevice() {
        Context context = getApplication();
        List<UsbDevice> deviceList = new ArrayList<>();
        // Only devices that CameraSession.isUvcDevice() accepts are collected; "first" means first
        // in the iteration order of the manager's device map, and nothing happens when no UVC
        // device is attached.
        for (UsbDevice usbDevice : ((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList().values()) {
            if (CameraSession.isUvcDevice(usbDevice)) {
                deviceList.add(usbDevice);
            }
        }
        if (!deviceList.isEmpty()) {
            openDevice(deviceList.get(0));
        }
    }

    public void stopStream() {
        final CameraSession stream = getStream();
        if (stream != null) {
            // running is cleared before the connections stop. Audio stops before video.
            stream.running = false;
            UvcStream audioConnection = stream.audioConnection;
            if (audioConnection != null) {
                audioConnection.stopStream();
            }
            stream.stream.stopStream();
        }
    }

    public final void disconnect() {
        Log.d(TAG, "Disconnect()");
        // usbSession is cleared even when its connection is null, so a later openDevice() call
        // always builds a fresh UsbConnection.
        UsbConnection lastSession = usbSession;
        if (lastSession != null) {
            if (lastSession.connection != null) {
                // Close the camera session on its executor before the USB connection is stopped
                CameraSession cameraSession = this.cameraSession;
                if (cameraSession != null) {
                    ScheduledExecutorService executor = cameraSession.executor;
                    if (executor != null) {
                        // The close runnable is queued before shutdown(), so it still runs. The
                        // wait is capped at one second, and interruption is ignored.
                        // lastSession.disconnect() runs either way.
                        executor.execute(new StreamTask(cameraSession, 1));
                        executor.shutdown();
                        try {
                            executor.awaitTermination(1L, TimeUnit.SECONDS);
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
                lastSession.disconnect();
            }
            usbSession = null;
        }
    }

    /**
     * Start recording.
     */
    public void startRecording(Predicate<Integer> documentFileHandler) throws IOException {
        CameraSession cameraSession = this.cameraSession;
        if (cameraSession == null) {
            Log.w(TAG, "Record called when not connected!");
            return;
        }
        // A call made while a recorder already exists does nothing; a failed storage branch
        // returns with recorder still null, so the next call can try again.
        if(recorder == null) {
            Application applicationContext = getApplication();
            String videoFileName = "VID_" + timestampFormat.format(new Date()) + ".mp4";
            Context context = getApplication();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String uriNameStr = pref.getString("videoStorage", null);
            // A user-chosen tree from the "videoStorage" preference comes first, on API 26 and
            // later and only when that tree can be written; otherwise the file goes to MediaStore
            // on Q and later, or to the public Movies folder on older versions.
            Uri videoStorageUri = uriNameStr != null ? Uri.parse(uriNameStr) : null;
            DocumentFile videoDir = null;
            if (videoStorageUri != null) {
                videoDir = DocumentFile.fromTreeUri(context, videoStorageUri);
            }
            Uri finalVideoUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && videoDir != null && videoDir.canWrite()) {
                DocumentFile file = videoDir.createFile("video/mp4", videoFileName);
                if (file == null) {
                    showError(R.string.failed_write_to_storage, null);
                    return;
                }
                finalVideoUri = file.getUri();
                // Document and MediaStore targets are written through a content uri with the
                // current orientation, while the legacy branch writes through a MediaMuxer opened
                // on an absolute file path.
                recorder = new Mp4Recorder(applicationContext, finalVideoUri, orientation);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                ContentResolver resolver = getApplication().getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, videoFileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                finalVideoUri = resolver.insert(collection, values);
                if (finalVideoUri == null) {
                    AppLog.warning(TAG, "Could not insert into MediaStore", null);
                    showError(R.string.failed_write_to_storage, null);
                    return;
                }
                recorder = new Mp4Recorder(applicationContext, finalVideoUri, orientation);
            } else {
                File videoFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                if (videoFolder == null || !videoFolder.canWrite()) {
                    AppLog.warning(TAG, "Could not write to external storage " + videoFolder, null);
                    showError(R.string.failed_write_to_storage, null);
                    return;
                }
                File finalOutFile = new File(videoFolder, videoFileName);
                finalVideoUri = Uri.fromFile(finalOutFile);
                // MUXER_OUTPUT_MPEG_4 matches the .mp4 name; the MediaMuxer constructor can throw
                // IOException, which startRecording() passes on to its caller.
                recorder = new Mp4Recorder(new MediaMuxer(finalOutFile.getAbsolutePath(),
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
            }
            // The record session gets the handler passed in, the final uri and the display name,
            // so later steps can report the saved file.
            recorder.session = new RecordSession(this, documentFileHandler, finalVideoUri, videoFileName);
            VideoStreamConnection connection = cameraSession.stream;
            AbstractVideoStream stream = (AbstractVideoStream) connection.streamSession;
            if (stream != null) {
                // Nothing is started when the connection has no stream session yet; in that case
                // the recorder is kept with its session but no track is added.
                recorder.setState(1);
                // Encoded streams start the recording on a key frame
                if (stream instanceof MediaCodecUrbHandler) {
                    connection.requestKeyFrame();
                }
                // Audio is added before video, and only when the recorder has no audio track yet
                // and the camera has an audio connection.
                if (recorder.audioTrack == null && cameraSession.audioConnection != null) {
                    recorder.addStream(cameraSession.audioConnection);
                }
                // An audio track with no encoder has already ended the recording and dropped it.
                if (recorder != null && recorder.videoTrack == null) {
                    recorder.addStream(connection);
                }
            }
        }
    }

    /**
     * Publishes the video size, swapping width and height when bit 2 of the orientation is set.
     */
    public final void updateVideoSize(AbstractVideoStream handler) {
        // For example, with orientation 4 a 640x480 stream is published as Point(480, 640), and
        // with orientation 0 as Point(640, 480).
        Point point = (orientation & 4) == 4 ? new Point(handler.getHeight(), handler.getWidth())
                : new Point(handler.getWidth(), handler.getHeight());
        // postValue() lets this be called from a stream thread rather than only the main thread.
        videoSizeData.postValue(point);
    }

    public final void showError(int id, Exception e) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // The stream format is logged before the exception is recorded, so Crashlytics shows it in
        // the breadcrumb log of the report.
        VideoStreamConnection videoConnection = getVideoConnection();
        if (videoConnection != null) {
            String format = videoConnection.describeFormat();
            if (format != null) {
                crashlytics.log(format);
            }
        }
        String message = getApplication().getString(id);
        if (e == null) {
            //If there isn't an exception, we need to put the message somewhere in the trace
            crashlytics.recordException(new RuntimeException(message));
        } else {
            crashlytics.log(message);
            crashlytics.recordException(e);
        }
        AppLog.error(TAG, message, e);
        AbsMainActivity main = this.activity;
        if (main != null) {
            // On the main thread the snackbar is shown at once; from any other thread a CameraTask
            // carrying the activity, message id and exception is posted to the main handler.
            // Nothing is shown when no activity is attached.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                main.showErrorSnack(id, e);
            } else {
                mainHandler.post(new CameraTask(main, id, e, 0));
            }
        }
    }

    public final boolean handleUsbAttached(Intent intent) {
        final UsbDevice device;
        // The assignment inside the condition only runs after the action check passes; a null
        // device or a non-UVC device makes the method return false without opening anything.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()) &&
                (device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)) != null &&
                CameraSession.isUvcDevice(device)) {
            openDevice(device);
            return true;
        }
        return false;
    }

    /**
     * Switches the recording between state 2 and state 6 when the video track is an encoded one.
     */
    public final void setPaused(boolean paused) {
        Mp4Recorder recorder = this.recorder;
        if (recorder != null) {
            StreamControl videoTrack = recorder.videoTrack;
            // Pause and resume only act on an encoded video track, and only from the matching
            // state; any other state leaves the recorder unchanged.
            if (videoTrack instanceof VideoRecorder) {
                if (paused) {
                    if (recorder.state == 2) {
                        recorder.setState(6);
                    }
                } else if (recorder.state == 6) {
                    recorder.setState(2);
                }
            }
        }
    }

    public final void openDevice(UsbDevice device) {
        // Without an attached activity the request is ignored entirely.
        if (activity != null) {
            // Close any open device
            final UsbConnection lastSession = usbSession;
            if (lastSession != null) {
                // Reopening the same device returns early, so the stream already running on it is
                // left alone; a different device goes through disconnect() first.
                if (lastSession.usbDevice.equals(device)) {
                    return;
                } else {
                    disconnect();
                }
            }
            usbSession = new UsbConnection(device, getApplication(), this);
            usbSession.connect();
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(getClass().getSimpleName(), "surfaceChanged() (" + w + 'x' + h + ") format=" + format + " UI: "
                + (Looper.myLooper() == Looper.getMainLooper()));
        // Each surface change rebinds the current holder, which covers new sizes and formats as
        // well as a first creation.
        onSurfaceHolderChanged(holder);
    }

    /**
     * Detaches the surface from the video stream.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        onSurfaceHolderChanged(null);
    }

    public final void onSurfaceHolderChanged(SurfaceHolder holder) {
        if (videoHandler != null) {
            Surface surface = null;
            if (holder != null) {
                Surface surfaceHolder = holder.getSurface();
                // A surface that is no longer valid is handled like no surface, so the stream
                // detaches instead of drawing into it.
                if (surfaceHolder.isValid()) {
                    surface = surfaceHolder;
                }
            }
            final AbstractVideoStream handler = videoHandler;
            // outputSurface is updated only when setOutputSurface() reports success, so a failed
            // switch is tried again on the next surface change.
            if (handler.outputSurface != surface && handler.setOutputSurface(surface)) {
                Log.d("h", "setSurface() " + surface);
                handler.outputSurface = surface;
            }
        }
    }

    public final void setAudioSink(BytesSource audioSink) {
        this.audioSink = audioSink;
        AbsMainActivity activity = this.activity;
        if (activity != null) {
            // The activity is notified on the main thread by a UiMessageRunnable with code 13;
            // without an activity the sink is only stored.
            mainHandler.post(new UiMessageRunnable(this, 13, activity));
        }
    }

    public final void startAudio(PcmAudioUrbHandler audioHandler) {
        PcmAudioPlayer pcmAudioOutPlayer = audioPlayer;
        // A new player is built only when none exists or its thread has terminated, since a Thread
        // cannot be started twice. A running player goes to the handler of a restarted stream, and
        // the same handler never gets it twice.
        if (pcmAudioOutPlayer == null ||
                pcmAudioOutPlayer.thread.getState() == Thread.State.TERMINATED) {
            // Ten packets of the endpoint's maximum packet size
            int bufferSize = (audioHandler.endpoint.buffer.getShort(4) & 0x7ff) * 10;
            audioPlayer = pcmAudioOutPlayer = new PcmAudioPlayer(audioHandler.audioFormat, bufferSize);
            pcmAudioOutPlayer.track.play();
            pcmAudioOutPlayer.thread.start();
            // setValue() is the main-thread LiveData setter, so startAudio() has to run on the
            // main thread.
            audioActiveData.setValue(true);
        }
        // The contains() check keeps one player from being added twice as a callback of the same
        // handler, which would feed it every frame twice.
        if (!audioHandler.frameCallbacks.contains(pcmAudioOutPlayer)) {
            audioHandler.frameCallbacks.add(pcmAudioOutPlayer);
        }
    }

    /**
     * Handler to log errors to Crashlytics
     */
    public final void onStreamError(int handle, int msgno, int frameNumber, String s) {
        CameraSession stream;

        // All of this handling needs an active camera session; without one only the generic error
        // log at the end runs.
        if ((stream = cameraSession) != null) {
            if (msgno == -100)
                showError(R.string.failed_decode, new RuntimeException(s));
            else if (msgno == -101)
                showError(R.string.failed_encode, new RuntimeException(s));
            else if(msgno == 11){
                AppLog.warning(TAG, "onStreamError() handle=" + handle, null);
            }else {
                // Positive message numbers are status reports: values under 256 are logged as
                // warnings and higher values as info, and they return early without going to
                // Crashlytics.
                if(msgno > 0){
                    s += " Handle: " + handle + " MsgNo: " + msgno + " Frames: " + frameNumber;
                    if (msgno < 256) {
                        AppLog.warning(TAG, s, null);
                    } else {
                        AppLog.info(TAG, s);
                    }
                    return;
                }

                // Error frames are counted only for non-negative handles. A frame equal to the
                // run's start or to start plus count extends the run, so from start 100 the frames
                // 100, 101 and on up to 108 bring the count to 9 and post shutdownTask once.
                if (handle >= 0) {
                    int start = errorFrameStart;
                    if(start < 0){
                        errorFrameStart = start = frameNumber;
                        errorFrameCount = 1;
                    }else{
                        int errorCount = errorFrameCount;
                        int end = errorCount + start;

                        // Repeats of the start frame also raise the count, while frames between
                        // the start and the run's end are ignored.
                        if (frameNumber == end || frameNumber == start) {
                            errorFrameCount = ++errorCount;
                            if (errorCount == 9) {
                                Log.w(TAG, "Too many error frames, shutting down handle: " + handle);
                                mainHandler.post(shutdownTask);
                            }
                        }else if(frameNumber > end){
                            errorFrameStart = -1;
                            errorFrameCount = 0;
                        }
                    }
                }
            }
        }
        // Every path that did not return is logged here, including decode and encode failures that
        // showError() has already reported.
        s = "Error: " + s + " Handle: " + handle + " Errno: " + msgno + " Frames: " + frameNumber;
        FirebaseCrashlytics.getInstance().log(s);
        AppLog.error(TAG, s, null);
    }

    public final void showNotification(final Uri fileUri, final String fileName) {
        Application applicationContext = getApplication();
        int flags = 0;
        Uri notificationIntentUri = fileUri;
        // Only document uris get special handling, so MediaStore and file uris pass through
        // unchanged.
        boolean isDocument = DocumentsContract.isDocumentUri(applicationContext, fileUri);
        if (isDocument) {
            // Before Q grant read access to the document, from Q on open it through its MediaStore uri
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            } else {
                notificationIntentUri = MediaStore.getMediaUri(applicationContext, fileUri);
            }
        }
        if (isTelevision) {
            // Television devices get a UI message with code 11 and the file name instead of a
            // system notification.
            mainHandler.post(new UiMessageRunnable(this, 11, fileName));
        } else {
            ContentResolver contentResolver = getApplication().getContentResolver();
            int resId;
            // A uri with no row (a file deleted meanwhile) has no type and gets the plain icon.
            String mimetype = Objects.toString(contentResolver.getType(notificationIntentUri), "");
            switch (mimetype) {
                case "image/jpeg":
                    resId = R.drawable.ic_baseline_image_24;
                    break;
                case "video/mp4":
                    resId = R.drawable.ic_baseline_movie_creation_24;
                    break;
                default:
                    resId = android.R.drawable.ic_dialog_info;
            }
            Bitmap bitmap = null;
            // On Q and later a thumbnail sized for the large notification icon is loaded; if
            // loading fails the bitmap stays null and the notification has no large icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    int width = getApplication().getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    int height = getApplication().getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                    bitmap = contentResolver.loadThumbnail(notificationIntentUri, new Size(width, height), null);
                } catch (IOException ignore) {
                }
            } else if (!isDocument && mimetype.equals("image/jpeg")) {
                // Expects the uri to end with a numeric row id, which a document uri has not.
                long id = ContentUris.parseId(notificationIntentUri);
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                        contentResolver,
                        id,
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        new BitmapFactory.Options()
                );
            } else if (!isDocument && mimetype.equals("video/mp4")) {
                long id = ContentUris.parseId(notificationIntentUri);
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                        contentResolver,
                        id,
                        MediaStore.Video.Thumbnails.MINI_KIND,
                        new BitmapFactory.Options()
                );
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, notificationIntentUri);
            intent.addFlags(flags);
            // FLAG_IMMUTABLE keeps the view intent from being changed by the app that receives the
            // pending intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplication(), 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplication(), "UcvNotificationChannel");
            builder.setSmallIcon(resId);
            builder.setContentText(fileName);
            builder.setLargeIcon(bitmap);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            builder.setGroup("UcvNotificationGroup");
            builder.setPriority(Notification.PRIORITY_HIGH);
            Context context = getApplication();
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            // Each notification takes the next number from the shared counter, so a new
            // notification never replaces an earlier one.
            int id = CamaraApplication.notificationCounter.getAndIncrement();
            // From API 33 on, posting needs the POST_NOTIFICATIONS permission; without it the
            // notification is silently skipped, although the counter has already moved on.
            if (Build.VERSION.SDK_INT < 33 ||
                    ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                Notification notification = builder.build();
                manager.notify(id, notification);
            }
        }
    }
}
