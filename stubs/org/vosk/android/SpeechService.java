/*
 * Stand-in for vosk-android's SpeechService, which no registry here serves: written for this app
 * from MainActivity's calls. It reads 16-bit mono audio at the given rate from the microphone
 * (AudioRecord) on its own thread, feeds it to the Vosk Recognizer and hands the Recognizer's JSON
 * to the listener on the main thread.
 */
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.vosk.Recognizer;

public class SpeechService {

    private final Recognizer recognizer;
    private final AudioRecord recorder;
    private final int bufferSize;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Thread thread;
    private volatile boolean running;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        int rate = (int) sampleRate;
        bufferSize = Math.round(rate * 0.2f);   // 0.2 s of samples a read
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IOException("Microphone could not be opened");
        }
    }

    /** Starts listening on a new thread; false if it is listening already. */
    public boolean startListening(RecognitionListener listener) {
        if (thread != null) return false;
        running = true;
        thread = new Thread(() -> listen(listener));
        thread.start();
        return true;
    }

    private void listen(RecognitionListener listener) {
        short[] buf = new short[bufferSize];
        try {
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException("Microphone is in use");
            }
            while (running) {
                int n = recorder.read(buf, 0, buf.length);
                if (n < 0) throw new IOException("Audio read failed: " + n);
                if (recognizer.acceptWaveForm(buf, n)) {
                    String result = recognizer.getResult();
                    main.post(() -> listener.onResult(result));
                } else {
                    String partial = recognizer.getPartialResult();
                    main.post(() -> listener.onPartialResult(partial));
                }
            }
            recorder.stop();
            String last = recognizer.getFinalResult();
            main.post(() -> listener.onFinalResult(last));
        } catch (Exception e) {
            running = false;
            main.post(() -> listener.onError(e));
        }
    }

    /** Stops listening; the listener gets the final result. False if it was not listening. */
    public boolean stop() {
        if (thread == null) return false;
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        return true;
    }

    /** Releases the microphone. */
    public void shutdown() {
        stop();
        recorder.release();
    }
}
