/*
 * Streams native-decoded PCM audio to an AudioTrack on its own thread. The thread polls native
 * code every 200 ms until the format is known. It then allocates a byte buffer shared with native
 * code and starts a streaming track. After that it repeatedly locks the buffer, writes the bytes
 * that are ready and unlocks it. Interrupting the thread stops and releases the track.
 */
package com.dallevel.rockplayer.android;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioThread extends Thread {
    private AudioTrack mAudio=null;
    private byte[] mAudioBuffer = null;
    public AudioThread( Activity parent) {
        // The thread starts itself, so the caller must not call start() again.
        start();
    }
    public void run() {
        while(!this.isInterrupted()) {
            if( mAudio == null) {
                // params[0] is the sample rate, params[1] is 1 for mono (otherwise stereo),
                // params[2] is 1 for 16-bit (otherwise 8-bit) and params[3] is the native minimum
                // buffer size. Null means the format is not ready yet.
                int  params[] = nativeAudioSetup();
                if(params == null) {
                	// parameters not yet provided by native code
                	try {
						this.sleep(200);
					} catch (InterruptedException e) {
						// An interrupt during sleep clears the interrupted flag, so the loop test
						// alone would not end the thread; breaking out here is what stops it.
						break;
					}
                } else {
                    int rate = params[0];
                    int channels =  (params[1] == 1) ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
                    int encoding =  (params[2] == 1) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
                    
                    int bufsize=AudioTrack.getMinBufferSize(rate,channels,encoding);
                    // For example, a minimum of 4096 becomes 32768, unless params[3] asks for
                    // more, such as 50000, in which case that value is used.
                    bufsize*=8;
                    if(params[3]> bufsize)
                        bufsize = params[3];
                    mAudioBuffer = new byte[bufsize];	
                    
                    // Native code gets the buffer before the track starts, and it fills the buffer
                    // between lock and unlock.
                    nativeAudioInit(mAudioBuffer);
                    Log.v("player", String.format("new AudioTrack rate =%d,channels =%d,bufsize =%d", rate,channels,bufsize));
                    mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels,
                        encoding, bufsize,
                        AudioTrack.MODE_STREAM);
                    mAudio.play();
                }
            } else {
                // rc is the number of bytes ready in the shared buffer. Unlock runs even when rc
                // is zero or negative, so each lock has a matching unlock.
                int rc = nativeAudioBufferLock();	
                if(rc > 0) {
                    mAudio.write(mAudioBuffer, 0, rc);
                }
                nativeAudioBufferUnlock();
            }
        }
        if(mAudio != null) {
            mAudio.stop();
            mAudio.release();
            mAudio = null;
        }
    }
	private static native int[] nativeAudioSetup();
    private static native int  nativeAudioInit(byte[] byte_buffer);    
    private static native int  nativeAudioBufferLock();
    private static native int  nativeAudioBufferUnlock();
}
