/*
 * Streams 8-bit mono PCM from an Engine to an AudioTrack at 44100 Hz. setEngine must be called
 * before prepare, which creates the track, shares a direct buffer of the engine's chosen size with
 * the engine and registers this object as its writer. start then begins playback, and the engine
 * calls write after filling the buffer.
 */
package com.zennofen.hundouluo2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SoundPlayer implements GameEntry.SoundWriter {
    private Engine mEngine;
    private AudioTrack mTracker;
    private BufObj mBufObj = new BufObj();
    
    public void setEngine(Engine e) {
	mEngine = e;
    }
    
    public void prepare() {
	if (mEngine != null) {
	    int sampleRate = 44100;
	    int ms = AudioTrack.getMinBufferSize(sampleRate,
		    				 AudioFormat.CHANNEL_OUT_MONO,
		    				 AudioFormat.ENCODING_PCM_8BIT);
	    int es = mEngine.getSoundBufferSize();
	    mTracker = new AudioTrack(AudioManager.STREAM_MUSIC,
		    		      sampleRate,
		    		      AudioFormat.CHANNEL_OUT_MONO,
		    		      AudioFormat.ENCODING_PCM_8BIT,
		    		      ms,
		    		      AudioTrack.MODE_STREAM);
	    mBufObj.byteArray = new byte[es];
	    mBufObj.dbuffer = ByteBuffer.allocateDirect(es);
	    mBufObj.size = es;
	    mEngine.setSoundBuffer(mBufObj.dbuffer);
	    mEngine.setSoundWriter(this);
	}
    }

    @Override
    public void write(int size) {
	// The whole shared buffer is copied out and rewound for the engine's next fill, but only the
	// first size bytes are played; after stop this does nothing until prepare runs again.
	if (mTracker != null) {
	    BufObj bfo = mBufObj;
	    ((Buffer) bfo.dbuffer).position(0);
	    bfo.dbuffer.get(bfo.byteArray);
	    ((Buffer) bfo.dbuffer).position(0);
	    mTracker.write(bfo.byteArray, 0, size);
	}
    }
    
    public boolean start() {
	if (mEngine == null)
	    return false;
	if (mTracker != null)
	    mTracker.play();
	return true;
    }
    
    public void stop() {
	if (mTracker != null) {
	    mTracker.flush();
	    mTracker.stop();
	    mTracker.release();
	    mTracker = null;
	}
    }
}
