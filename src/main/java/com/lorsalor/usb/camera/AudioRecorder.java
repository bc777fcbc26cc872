/*
 * Feeds audio frames from a USB audio stream into an AAC encoder whose output goes to the shared
 * Mp4Recorder. Construction sets a bitrate from the requested channel count and sample rate, and
 * takes the audio stream's handler. start adds the muxer track and registers this object as a
 * frame callback; stop unregisters it and releases the codec. Each onFrame blocks until
 * pendingInputs holds a free input index, then copies the frame into that buffer.
 */
package com.lorsalor.usb.camera;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorsalor.usb.fs.uvc.IFrameCallback;
import com.lorsalor.usb.fs.uvc.PcmAudioUrbHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class AudioRecorder extends VideoRecorderCodec implements IFrameCallback {
   public final Mp4Recorder connection;
   /**
    * Null when the audio stream's session is null, which isReady reports.
    */
   public PcmAudioUrbHandler urbHandler;

   public AudioRecorder(Mp4Recorder connection, UvcStream audioConnection, MediaFormat requestedFormat, String codecName) throws IOException {
      super(connection, prepareFormat(requestedFormat, codecName), codecName);
      this.connection = connection;
      if (this.urbHandler == null) {
         this.urbHandler = (PcmAudioUrbHandler) audioConnection.streamSession;
      }
   }

   private static MediaFormat prepareFormat(MediaFormat requestedFormat, String codecName) throws IOException {
      int channelCount = requestedFormat.getInteger("channel-count");
      int sampleRate = requestedFormat.getInteger("sample-rate");
      // A throwaway codec instance, created by name only to read its AAC capabilities.
      MediaCodec probeCodec = MediaCodec.createByCodecName(codecName);
      MediaCodecInfo.CodecCapabilities capabilities;
      try {
         capabilities = probeCodec.getCodecInfo().getCapabilitiesForType("audio/mp4a-latm");
      } finally {
         // Only needed to read the capabilities
         probeCodec.release();
      }
      // Bitrate is (channels * 0.5 + 0.5) * sampleRate / 1000 * 2048; e.g. stereo at 48000 Hz
      // gives 1.5 * 48 * 2048 = 147456, which is then clamped to the codec's supported range.
      int bitrate = (int) ((channelCount * 0.5F + 0.5) * (sampleRate / 1000.0F * 1024.0F * 2.0F));
      requestedFormat.setInteger("bitrate",
              capabilities != null
              ? capabilities.getAudioCapabilities().getBitrateRange().clamp(bitrate)
              : bitrate);
      return requestedFormat;
   }

   @Override
   public final void onFrame(ByteBuffer byteBuffer, long presentationTime) {
      // Frames are discarded while the recorder is in state 6, the same state in which
      // VideoRecorder drops video frames.
      if (this.connection.state == 6) {
         return;
      }
      int index;
      waitForInput:
      {
         // Waits on pendingInputs, the same monitor VideoRecorder.poison locks, while no input
         // index is queued.
         synchronized (this.pendingInputs) {
            if (this.pendingInputs.size == 0) {
               try {
                  this.pendingInputs.wait();
               } catch (InterruptedException e) {
                  index = -1;
                  break waitForInput;
               }
            }
            index = this.pendingInputs.take();
         }
      }
      try {
         ByteBuffer inputBuffer = this.codec.getInputBuffer(index);
         if (inputBuffer != null) {
            // If getInputBuffer or queuing fails with IllegalStateException, the error is sent to
            // Crashlytics instead of being thrown to the handler.
            inputBuffer.put(byteBuffer);
            this.queueInput(index, byteBuffer.limit(), presentationTime);
         }
      } catch (IllegalStateException e) {
         FirebaseCrashlytics.getInstance().recordException(e);
      }
   }

   /** Ready once there is a handler to take frames from. */
   public final boolean isReady() {
      return this.urbHandler != null;
   }

   @Override
   public final void start() {
      // The AAC encoder reports its output format only after input, when the muxer has already
      // started, so the track is added here from the configured format; the muxer takes the
      // codec-specific data from the encoder's CODEC_CONFIG sample.
      if (this.trackIndex == -1) {
         this.trackIndex = this.connection.muxer.addTrack(this.codec.getOutputFormat());
      }
      PcmAudioUrbHandler handler = this.urbHandler;
      if (handler != null) {
         // From here on onFrame is called for frames the handler delivers.
         handler.frameCallbacks.add(this);
      }
   }

   @Override
   public final void stop() {
      PcmAudioUrbHandler handler = this.urbHandler;
      if (handler != null) {
         handler.frameCallbacks.remove(this);
      }

      // Unregistering first stops new frames from this handler before the codec is released.
      this.codec.release();
   }
}
