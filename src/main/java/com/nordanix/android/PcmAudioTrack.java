package com.nordanix.android;

import android.media.AudioFormat;
import android.media.AudioTrack;

class PcmAudioTrack extends AudioTrack
{
    public PcmAudioTrack(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int mode)
    {
        super(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
        frameSize = 0;
        // 16-bit PCM takes 2 bytes per channel, so stereo gives 4. Any other format counts 1 byte
        // per channel.
        if(audioFormat == AudioFormat.ENCODING_PCM_16BIT)
            frameSize = getChannelCount() * 2;
        else
            frameSize = getChannelCount();
    }

    @Override
    public void play()
    {
        super.play();
        // Right after starting, one native buffer of zeros is written so output begins with
        // silence.
        byte silence[] = new byte[getNativeFrameCount() * frameSize];
        write(silence, 0, silence.length);
    }

    public int frameSize;
}
