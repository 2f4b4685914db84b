/*
 * Estimates a playback gain for an audio source by decoding up to its first ten seconds and
 * comparing the root mean square of the 16-bit PCM samples with a fixed target. The extractor
 * feeds compressed samples to a MediaCodec decoder in one loop that alternates queuing input and
 * draining output. The loop stops at end of stream, at a bound on passes, or on thread
 * interruption. Any failure, another PCM encoding or too little audio gives a neutral gain of 1.
 */
package com.quadanex.covery;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

final class Level {
  static float analyze(Context context, String url) {
    MediaExtractor extractor = new MediaExtractor();
    MediaCodec decoder = null;
    try {
      if (url.startsWith("content:")) extractor.setDataSource(context, Uri.parse(url), null);
      else if (url.startsWith("https:")) extractor.setDataSource(url, new HashMap<>());
      else extractor.setDataSource(url);
      int track = 0;
      // With no audio track, track ends equal to the track count and selectTrack throws, which the
      // catch turns into gain 1.
      while (track < extractor.getTrackCount()) {
        if (extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME).startsWith("audio/")) break;
        track++;
      }
      extractor.selectTrack(track);
      MediaFormat format = extractor.getTrackFormat(track);
      decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      decoder.configure(format, null, null, 0);
      decoder.start();
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      int misses = 0;
      boolean input = false;
      long count = 0;
      double sum = 0;
      // misses grows on every pass, whether or not output arrived, so the loop runs at most 1500
      // times.
      while (misses < 1500 && !Thread.currentThread().isInterrupted()) {
        // Once end of stream has been queued, input stays true and no further input buffers are
        // taken.
        int buffer = input ? -1 : decoder.dequeueInputBuffer(3000);
        if (buffer >= 0) {
          int size = extractor.readSampleData(decoder.getInputBuffer(buffer), 0);
          long time = extractor.getSampleTime();
          // Only the first ten seconds are measured.
          boolean end = size < 0 || time > 10 * 1000000L;
          decoder.queueInputBuffer(buffer, 0, end ? 0 : size, end ? 0 : time, end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
          if (!end) extractor.advance();
          input = end;
        }
        int out = decoder.dequeueOutputBuffer(info, 5000);
        if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat changed = decoder.getOutputFormat();
          if (changed.containsKey(MediaFormat.KEY_PCM_ENCODING) && changed.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT) return 1f;
        }
        if (out < 0) { misses++; continue; }
        ByteBuffer data = decoder.getOutputBuffer(out).order(ByteOrder.LITTLE_ENDIAN);
        while (data.remaining() >= 2) {
          double value = data.getShort() / 32768.0;
          sum += value * value;
          count++;
        }
        decoder.releaseOutputBuffer(out, false);
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
        misses++;
      }
      // A short or silent capture returns 1 rather than dividing by a zero or unreliable RMS.
      if (count <= 4000 || sum <= 0) return 1f;
      // Gain toward the target RMS level, clamped to [0.28, 1].
      double rmsTarget = 0.11;
      // Example: RMS 0.22 gives 0.11 / 0.22 = 0.5; RMS 0.05 gives 2.2, clamped to 1; RMS 0.5 gives
      // 0.22, raised to 0.28.
      return (float) Math.min(1.0, Math.max(0.28, rmsTarget / Math.sqrt(sum / count)));
    } catch (Exception ignored) {
      return 1f;
    } finally {
      if (decoder != null) decoder.release();
      extractor.release();
    }
  }
}
