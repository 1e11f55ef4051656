/*
 * Copies live sound from an AudioRecord source to an AudioTrack on one worker thread. start spawns
 * the loop; stop clears the running flag and the thread reference, after which the loop ends and
 * releases both devices.
 */
package com.ralroren.mcsvr;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

// HDMI-in sound: records from the given audio source and plays it out until stopped (TVTexture_Rk3566).
public class AudioStream {
	private static final int RATE = 44100;
	private volatile Thread mThread = null;
	private volatile boolean mRunning = false;

	public AudioStream(Context context) {
	}

	public synchronized void start(final int audioSource) {
		// A start while a thread exists does nothing, so changing the audio source needs a stop
		// first.
		if (mThread != null) return;
		mRunning = true;
		mThread = new Thread("AudioStream") {
			@Override
			public void run() {
				int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
				// A result of zero or below is an error code, so a fixed 8192-byte buffer is tried
				// instead.
				if (size <= 0) size = 8192;
				AudioRecord rec = null;
				AudioTrack track = null;
				try {
					rec = new AudioRecord(audioSource, RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, size);
					track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_STEREO,
							AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
					rec.startRecording();
					track.play();
					byte[] buf = new byte[size];
					// Comparing mThread with this thread also ends a loop left over when stop is
					// quickly followed by a new start that installs another thread.
					while (mRunning && mThread == this) {
						int n = rec.read(buf, 0, buf.length);
						if (n > 0) track.write(buf, 0, n);
						else SystemClock.sleep(10);
					}
				} catch (Exception e) {
					sa.ps("AudioStream failed:" + e);
				} finally {
					if (rec != null) rec.release();
					if (track != null) track.release();
				}
			}
		};
		mThread.start();
	}

	public synchronized void stop() {
		mRunning = false;
		mThread = null;
	}
}
