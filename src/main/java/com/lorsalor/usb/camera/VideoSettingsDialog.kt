/*
 * Lets the user choose codec, resolution and frame rate for the current UVC stream through three
 * chained spinners in an alert dialog. The codec list comes from the stream's video control
 * interface; the chosen format fills the resolution spinner, and the chosen frame fills the rate
 * spinner. Each spinner is preselected from the stream's probe settings or, without them, from
 * defaults.
 */
package com.lorsalor.usb.camera

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.lorsalor.usb.desc.video.FormatDesc
import com.lorsalor.usb.desc.video.FrameDesc
import settings.StreamSettings
import app.tasks.PostAction
import uvc.VideoControlInterface
import java.nio.ByteBuffer
import java.util.Collections

class VideoSettingsDialog : DialogFragment() {

    lateinit var codec: Spinner
    lateinit var resolution: Spinner
    lateinit var rate: Spinner

    /**
     * The adapter shows each item by its toString. Passing Int.MIN_VALUE means nothing matched and
     * leaves the spinner on its first entry.
     */
    fun <T> populateSpinner(spinner: Spinner, list: ArrayList<T>, position: Int) {
        val spinnerAdapter = ArrayAdapter(requireContext(), R.layout.spinner_item, list)
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinner.adapter = spinnerAdapter
        if (position != Int.MIN_VALUE) spinner.setSelection(position)
    }

    fun populateRateSpinner(frameDesc: FrameDesc, streamSettings: StreamSettings?) {
        val list = ArrayList<RateItem>()
        // intervalType 0 or 0x100 is read as a continuous min/max/step range, 1 to 255 as a
        // discrete interval list, and any other value gives no rates.
        val fpsList: MutableList<Int> = when (frameDesc.intervalType) {
            0, 0x100 -> {
                // Continuous
                (mutableListOf<Int>()).also { list ->
                    val minInt = frameDesc.minInterval
                    var maxInt = frameDesc.maxInterval
                    var stepInt = frameDesc.stepInterval
                    if (minInt > 0 && maxInt >= minInt && stepInt > 0) {
                        val count = (maxInt - minInt) / stepInt
                        if (count > 8) {
                            // Enlarges the step so the list has at most nine entries. For example,
                            // min 100, max 2000 and step 100 give count 19, so the step becomes
                            // 300 and the list is 2000, 1700, 1400, 1100, 800, 500, 200.
                            stepInt *= (count + 7) / 8 // This is a round up
                        }
                        while (maxInt >= minInt) {
                            list.add(maxInt)
                            maxInt -= stepInt
                        }
                    }
                }
            }
            in 1..0xFF -> {
                // List
                val intervals = frameDesc.discreteIntervals
                ArrayList<Int>(intervals.size).apply {
                    for (interval in intervals) {
                        add(interval)
                    }
                }
            }
            else -> Collections.emptyList()
        }
        // Sorted by interval, largest first. Continuous lists already come out in this order;
        // discrete ones may not.
        fpsList.sortWith(Collections.reverseOrder() /* Descending */)
        // Build the list
        val currentInterval =
                if (streamSettings != null) (streamSettings.buffer as ByteBuffer).getInt(4)
                else frameDesc.defaultInterval
        var selectedPos = Int.MIN_VALUE
        for ((index, interval) in fpsList.withIndex()) {
            list.add(RateItem(FrameDesc.toFps(interval).toString() + " fps", interval))
            if (interval == currentInterval) selectedPos = index
        }
        populateSpinner(rate, list, selectedPos)
    }

    fun populateResolutionSpinner(formatDesc: FormatDesc, streamSettings: StreamSettings?) {
        val list = ArrayList<ComboItem>()
        val absMainActivity = requireActivity() as AbsMainActivity
        // Set the list while tracking the default frame
        val defaultFrameDesc = if (streamSettings == null) {
            absMainActivity.streamHelper.getDefaultFrameDesc(formatDesc)
        } else {
            // Byte 3 of the probe buffer is the frame index in the UVC probe/commit layout.
            formatDesc.getFrameDesc((streamSettings.buffer as ByteBuffer).get(3))
        }
        val frameIndex = defaultFrameDesc?.frameIndex ?: (-1).toByte()
        var selectedPos = Int.MIN_VALUE
        for ((index, frameDesc) in formatDesc.frameList.withIndex()) {
            val name = "${frameDesc.width}x${frameDesc.height}"
            list.add(ComboItem(name, frameDesc))
            if (frameDesc.frameIndex == frameIndex) selectedPos = index
        }
        populateSpinner(resolution, list, selectedPos)
        // Populate the rates as well
        defaultFrameDesc?.let {
            populateRateSpinner(it, streamSettings)
        }
    }

    companion object {
        /**
         * Maps FourCC codes to label resources, so only these five codecs can be listed. Their
         * spinner order follows HashMap iteration, not the order written below.
         */
        @JvmField val codecLabels: HashMap<String, Int> = HashMap()

        init {
            codecLabels["YUY2"] = R.string.codec_yuy2
            codecLabels["NV12"] = R.string.codec_nv12
            codecLabels["MJPG"] = R.string.codec_mjpeg
            codecLabels["H264"] = R.string.codec_h264
            codecLabels["H265"] = R.string.codec_h265
        }
    }

    override fun onCreateDialog(state: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.video_settings_dialog, null)
        // These lateinit spinners must be assigned before any populate method touches them.
        codec = view.findViewById(R.id.codec_spinner)
        resolution = view.findViewById(R.id.resolution_spinner)
        rate = view.findViewById(R.id.rate_spinner)
        // Set current stream settings
        val absMainActivity = requireActivity()
        // The view model is taken from the activity, so the dialog shares its stream. With no
        // stream, all three spinners stay empty.
        val streamSession = ViewModelProvider(absMainActivity).get(StreamViewModel::class.java).stream
        streamSession?.stream?.let { uvcStream ->
            val streamSettings = uvcStream.probe
            val videoControl = uvcStream.interfaces as VideoControlInterface
            var selectedCodecPos = Int.MIN_VALUE
            var selectedFormatDesc: FormatDesc? = null
            val list = ArrayList<ComboItem>()
            val settingsFormatIndex = streamSettings?.formatIndex() ?: (-1).toByte()
            for ((cc, resId) in codecLabels) {
                val formatDesc = videoControl.getFormatByFourCc(cc)
                formatDesc?.let {
                    if (settingsFormatIndex == it.formatIndex) {
                        // list.size before the add is the position the new entry takes.
                        selectedCodecPos = list.size
                        selectedFormatDesc = it
                    }
                    list.add(ComboItem(getString(resId), formatDesc))
                }
            }
            populateSpinner(codec, list, selectedCodecPos)
            selectedFormatDesc?.let {
                // Set spinner then call populate
                codec.setSelection(selectedCodecPos)
                populateResolutionSpinner(it, streamSettings)
            }
            // Posted to the spinner's queue, so it runs only after onCreateDialog returns and the
            // initial selections are in place.
            codec.post(PostAction(6, this))
        }
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.video_settings_menu)
                .setView(view)
                .setPositiveButton(android.R.string.ok, StartStreamListener(this))
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }
}
