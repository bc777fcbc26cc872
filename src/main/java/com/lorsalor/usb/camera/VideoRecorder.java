/*
 * Encodes images from a USB video stream into the shared Mp4Recorder through a MediaCodec.
 * Construction picks a color format the codec supports and registers this object with UsbFs as the
 * stream's recorder. The stream then calls nextImage to borrow a codec input image and queueImage
 * to submit it or give it back. stop unregisters the recorder and calls poison, which queues
 * end-of-stream or, when no input is free, shuts the codec and muxer down at once.
 */
package com.lorsalor.usb.camera;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.lorsalor.logging.AppLog;
import com.lorsalor.usb.fs.UsbFs;
import com.lorsalor.usb.fs.uvc.IYuv420Recorder;

import app.media.CodecProbe;
import app.usb.stream.AbstractVideoStream;

import java.util.Objects;
import java.util.logging.Level;

public final class VideoRecorder extends VideoRecorderCodec implements IYuv420Recorder {
   public int frames;
   public int dropped;
   /**
    * Consecutive failed decodes, reset to 0 by each good frame.
    */
   public int failures;
   /**
    * Timestamp of the last good frame, used to shift the start time across dropped stretches.
    */
   public long lastTimestamp;
   public final Mp4Recorder connection;
   public final AbstractVideoStream videoUrbHandler;
   /**
    * Input index handed out by the last nextImage, -1 when none was free; queueImage either
    * submits it or puts it back.
    */
   public int pendingIndex;

   public VideoRecorder(Mp4Recorder connection, AbstractVideoStream videoUrbHandler, MediaFormat requestedFormat, String codecName) {
      super(connection, configureFormat(requestedFormat, codecName), codecName);
      this.connection = connection;
      this.videoUrbHandler = videoUrbHandler;
      this.pendingIndex = -1;
      // Registered under the stream's lock, the same lock stop takes to unregister.
      synchronized (videoUrbHandler) {
         UsbFs.setRecorder(videoUrbHandler.handle, this);
      }
   }

   private static MediaFormat configureFormat(MediaFormat requestedFormat, String codecName) {
      // Looks up the named codec in CodecProbe's list; an unknown name throws
      // IllegalArgumentException carrying that name.
      MediaCodecInfo[] codecInfos = CodecProbe.codecList.getCodecInfos();
      for (MediaCodecInfo info : codecInfos) {
         if (Objects.equals(info.getName(), codecName)) {
            String mime = requestedFormat.getString("mime");
            if (mime == null) {
               throw new IllegalArgumentException("Required value was null.");
            }
            int[] colorFormats = info.getCapabilitiesForType(mime).colorFormats;
            Integer[] preferredFormats = Mp4Recorder.COLOR_FORMATS;
            boolean colorFormatSet = false;
            int preferredCount = preferredFormats.length;

            // Use the first preferred color format the codec supports
            for (int i = 0; i < preferredCount; ++i) {
               int colorFormat = preferredFormats[i];
               int supportedCount = colorFormats.length;
               int found = 0;

               // Linear search; found ends as the match position or -1. E.g. preferred {A, B}
               // against a codec that supports only B sets B on the second pass.
               while (true) {
                  if (found >= supportedCount) {
                     found = -1;
                     break;
                  }

                  if (colorFormat == colorFormats[found]) {
                     break;
                  }

                  ++found;
               }

               if (found >= 0) {
                  requestedFormat.setInteger("color-format", colorFormat);
                  colorFormatSet = true;
                  break;
               }
            }

            if (!colorFormatSet) {
               // The format is still returned, with no color format added.
               AppLog.warning("VideoRecorder", "Color Format not set", null);
            }
            return requestedFormat;
         }
      }
      throw new IllegalArgumentException(codecName);
   }

   @Override
   public final void onShutdown() {
      Object[] stats = new Object[]{this.frames, this.dropped};
      AppLog.logger.logp(Level.FINE, "VideoRecorder", "dumpStats", "BitmapEncoder frames: %d dropped: %d", stats);
   }

   public final void poison() {
      // -1 means no free input buffer is queued.
      int index = this.pendingInputs.poll();
      // Without a free buffer no end-of-stream can be queued, so the codec, muxer and stats are
      // shut down directly.
      if (index == -1) {
         Log.w("VideoRecorder", "poison() called with no index shutting down now.");
         this.codec.release();
         this.muxer.shutdownMuxer();
         this.onShutdown();
      } else {
         this.codec.getInputBuffer(index);
         // BUFFER_FLAG_END_OF_STREAM
         this.codec.queueInputBuffer(index, 0, 0, 0L, 4);
      }

      synchronized (this.pendingInputs) {
         // The count is zeroed under the same monitor AudioRecorder waits on.
         this.pendingInputs.size = 0;
      }
   }

   @Override
   public final Image nextImage() {
      // Counted before polling, so frames includes requests that found no free buffer.
      ++this.frames;
      int index = this.pendingInputs.poll();
      this.pendingIndex = index;
      return index == -1 ? null : this.codec.getInputImage(index);
   }

   @Override
   public final void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
      super.onOutputBufferAvailable(codec, index, info);
   }

   @Override
   public final void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
      super.onOutputFormatChanged(codec, format);
      // tryStart is attempted only while the encoder still reports running.
      if (this.isRunning()) {
         Mp4Recorder.tryStart(this.connection);
      }
   }

   @Override
   public final void queueImage(long timestamp, int size) {
      // A negative size reports a failed decode: the borrowed index goes back to the queue and the
      // frame counts as dropped.
      if (size < 0) {
         int index = this.pendingIndex;
         if (index != -1) {
            this.pendingInputs.put(index);
         }

         Log.w("VideoRecorder", "queueImage() decode failed reason=" + size);
         // E.g. the first four frames all failing with -1 give 4 > 8, false, while four failures
         // in a row after a good frame give 4 > 3 and poison the encoder.
         int failureCount = this.failures + 1;
         this.failures = failureCount;
         ++this.dropped;
         // Allow more failures while no frame has been decoded yet
         if (failureCount > (failureCount == this.frames && size == -1 ? 8 : 3)) {
            this.poison();
            // Thrown after poison, so end-of-stream or shutdown has already begun when the caller
            // sees it.
            throw new RuntimeException("Too many failures, frames=" + this.frames + ", failures=" + this.failures);
         }
         return;
      }

      this.failures = 0;
      Mp4Recorder connection = this.connection;
      // Long.MAX_VALUE marks an unset start; the first good frame sets it.
      if (connection.startPtsUs == Long.MAX_VALUE) {
         connection.startPtsUs = timestamp;
      }

      if (connection.state == 6) {
         // Frames are dropped in this state; shift the start time by the skipped interval
         long startPtsUs = connection.startPtsUs;
         // E.g. start 1000, last frame 5000, this frame 9000 gives start 5000, so the 4000 µs gap
         // is cut from the output timeline.
         connection.startPtsUs = timestamp - this.lastTimestamp + startPtsUs;
         int index = this.pendingIndex;
         if (index != -1) {
            this.pendingInputs.put(index);
         }
      } else {
         this.queueInput(this.pendingIndex, size, timestamp);
      }

      // Updated on every good frame, dropped or queued, so each shift covers only the gap since
      // the previous frame.
      this.lastTimestamp = timestamp;
   }

   @Override
   public final void stop() {
      AbstractVideoStream handler = this.videoUrbHandler;
      // Unregistering under the stream's lock removes this recorder from UsbFs before poison ends
      // the codec.
      synchronized (handler) {
         UsbFs.setRecorder(handler.handle, null);
      }

      this.poison();
   }

   @Override
   public final void start() {
   }
}
