/*
 * Records audio from an AudioRecord into a WAV file. The calls must come in the order reset (done
 * by the constructor), setOutputFile, prepare, startRecording, stopRecording; each one checks
 * mState and either does nothing or moves to ERROR when called out of turn. prepare writes a
 * 44-byte header, a worker thread appends PCM bytes while mState is RECORDING, and finish stops it
 * by changing the state, joins it and rewrites the header with the final size. mState is volatile
 * because the worker polls it.
 */
package com.ixnovik.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records uncompressed 16-bit PCM from an AudioRecord into a WAV file on its own thread. The
 * header is written with zero sizes by prepare and completed by stopRecording.
 */
public class ExtAudioRecorder {

	public enum State {
		INITIALIZING, READY, RECORDING, ERROR, STOPPED
	}

	public interface OnRecordingFinishedListener {
		void recordingFinished(ExtAudioRecorder recorder);
	}

	private static final String LOG_TAG = "ExtAudioRecorder";
	private static final int HEADER_SIZE = 44;

	private final boolean mUncompressed;
	private final int mAudioSource;
	private final int mSampleRate;
	private final int mChannelConfig;
	private final int mAudioFormat;
	private final int mChannels;
	private final int mReadSize;
	private final int mBufferSize;

	private AudioRecord mAudioRecord = null;
	private String mFilePath = null;
	private RandomAccessFile mFile = null;
	private Thread mThread = null;
	private int mDataSize = 0;
	private volatile State mState;
	private OnRecordingFinishedListener mListener = null;

	public ExtAudioRecorder(boolean uncompressed, int audioSource, int sampleRate, int channelConfig, int audioFormat) {
		mUncompressed = uncompressed;
		mAudioSource = audioSource;
		mSampleRate = sampleRate;
		mChannelConfig = channelConfig;
		mAudioFormat = audioFormat;
		// Any channel mask other than CHANNEL_IN_STEREO counts as mono.
		mChannels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
		// 50 ms per read, so stopping waits at most that long; the AudioRecord buffer is at least
		// the platform's minimum.
		mReadSize = sampleRate / 20 * mChannels * 2;
		// Example: 44100 Hz stereo reads 44100 / 20 × 2 × 2 = 8820 bytes, and the buffer is the
		// larger of that and the minimum. A negative error code from getMinBufferSize always loses
		// to the positive read size.
		mBufferSize = Math.max(mReadSize, AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat));
		reset();
	}

	/**
	 * Ends any recording without calling the listener and makes a fresh AudioRecord; the state
	 * becomes INITIALIZING, or ERROR when that fails (only uncompressed 16-bit PCM is recorded).
	 */
	public void reset() {
		// finish runs before release so the worker has stopped reading before the AudioRecord goes
		// away.
		if (mState == State.RECORDING)
			finish();
		release();
		mFilePath = null;
		mListener = null;
		mDataSize = 0;
		// The state is set to ERROR first, so every path that makes no recorder leaves that state,
		// including a compressed or non-16-bit format.
		mState = State.ERROR;
		try {
			if (mUncompressed && mAudioFormat == AudioFormat.ENCODING_PCM_16BIT) {
				mAudioRecord = new AudioRecord(mAudioSource, mSampleRate, mChannelConfig, mAudioFormat, mBufferSize);
				mState = State.INITIALIZING;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "AudioRecord could not be created", e);
		}
	}

	public void setOutputFile(String path) {
		// Ignored outside INITIALIZING, so the path can only be set after reset and before
		// prepare.
		if (mState == State.INITIALIZING)
			mFilePath = path;
	}

	public void prepare() {
		// Any failed check moves to ERROR, and only reset leaves that state. mAudioRecord is
		// non-null here because INITIALIZING is set only after it was created.
		if (mState != State.INITIALIZING || mFilePath == null
				|| mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			mState = State.ERROR;
			return;
		}
		try {
			mFile = new RandomAccessFile(mFilePath, "rw");
			// setLength(0) drops older content at the path, so a shorter recording leaves no stale
			// tail.
			mFile.setLength(0);
			// mDataSize is 0 after reset, so the header holds a RIFF size of 36 and a data size of
			// 0, and the file pointer ends at byte 44.
			writeHeader();
			mState = State.READY;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Output file could not be set up", e);
			mState = State.ERROR;
		}
	}

	public State getRecorderState() {
		return mState;
	}

	public void setOnRecordingFinishedListener(OnRecordingFinishedListener listener) {
		mListener = listener;
	}

	public void startRecording() {
		if (mState != State.READY)
			return;
		// The state becomes RECORDING before the thread starts, because the loop ends as soon as
		// it sees any other state.
		mAudioRecord.startRecording();
		mState = State.RECORDING;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[mReadSize];
				try {
					while (mState == State.RECORDING) {
						// A negative read is an error code and ends the loop, but the state stays
						// RECORDING until stopRecording or reset.
						int n = mAudioRecord.read(buffer, 0, buffer.length);
						if (n > 0) {
							mFile.write(buffer, 0, n);
							// Only the worker writes mDataSize while recording; finish reads it
							// after join.
							mDataSize += n;
						}
						else if (n < 0)
							break;
					}
				} catch (IOException e) {
					Log.e(LOG_TAG, "Recording failed", e);
				}
			}
		}, LOG_TAG);
		mThread.start();
	}

	public void stopRecording() {
		if (mState != State.RECORDING)
			return;
		boolean ok = finish();
		// The listener runs on the caller's thread, and only when the header was completed and the
		// file closed.
		if (ok && mListener != null)
			mListener.recordingFinished(this);
	}

	public void release() {
		if (mState == State.RECORDING)
			finish();
		// A released AudioRecord cannot be reused, so recording again needs reset to make a new
		// one.
		if (mAudioRecord != null)
			mAudioRecord.release();
		mAudioRecord = null;
	}

	/** Ends the thread, completes the header and closes the file; STOPPED, or ERROR on failure. */
	private boolean finish() {
		// Setting STOPPED is what ends the worker's loop, and join then waits for its current read
		// of about 50 ms.
		mState = State.STOPPED;
		try {
			mThread.join();
			// After join the worker no longer touches mAudioRecord or mFile, so stopping and
			// rewriting the header do not race with it.
			mAudioRecord.stop();
			writeHeader();
			mFile.close();
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Recording could not be finished", e);
			mState = State.ERROR;
			return false;
		}
	}

	private void writeHeader() throws IOException {
		// Example: 16000 Hz mono gives a byteRate of 32000 and a block align of 2; with 32000 data
		// bytes the RIFF size is 36 + 32000 = 32036.
		int byteRate = mSampleRate * mChannels * 2;
		mFile.seek(0);
		// RandomAccessFile writes numbers big-endian, so each one is byte-reversed into WAV's
		// little-endian order. writeBytes keeps the low byte of each char, which suits these ASCII
		// tags.
		mFile.writeBytes("RIFF");
		mFile.writeInt(Integer.reverseBytes(36 + mDataSize));
		mFile.writeBytes("WAVEfmt ");
		// 16 is the fmt chunk's length and 1 marks uncompressed PCM; the final 16 is bits per
		// sample.
		mFile.writeInt(Integer.reverseBytes(16));
		mFile.writeShort(Short.reverseBytes((short) 1));
		mFile.writeShort(Short.reverseBytes((short) mChannels));
		mFile.writeInt(Integer.reverseBytes(mSampleRate));
		mFile.writeInt(Integer.reverseBytes(byteRate));
		mFile.writeShort(Short.reverseBytes((short) (mChannels * 2)));
		mFile.writeShort(Short.reverseBytes((short) 16));
		mFile.writeBytes("data");
		mFile.writeInt(Integer.reverseBytes(mDataSize));
		// Seeking back to the end of the data lets the worker keep appending after prepare's
		// header write.
		mFile.seek(HEADER_SIZE + mDataSize);
	}
}
