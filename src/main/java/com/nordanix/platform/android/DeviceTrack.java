/*
 * AudioTrack that writes one native buffer of zero bytes right after playback starts. frameSize
 * must be set before play(); at 0 the write is empty.
 */
package com.nordanix.platform.android;

import android.media.AudioTrack;

/**
 * AudioTrack that writes a buffer of silence when playback starts
 */
final class DeviceTrack extends AudioTrack {
  public int frameSize = 0;
  
  protected DeviceTrack(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int mode) {
    super(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
  }

  @Override
  public final void
  play()
    throws IllegalStateException {
    
    super.play();
    // For example, 1024 native frames of 16-bit stereo with frameSize 4 write 4096 bytes.
    byte[] audioData = new byte[getNativeFrameCount() * frameSize];
    write(audioData,0,audioData.length);
    String message = "initial audio data length=" + audioData.length;
  }
}
