/*
 * Stand-in for vosk-android's RecognitionListener, which no registry here serves: written for this
 * app from MainActivity's calls. SpeechService hands each of these the Recognizer's JSON.
 */
package org.vosk.android;

public interface RecognitionListener {

    /** Partial hypothesis, as {"partial": "..."}. */
    void onPartialResult(String hypothesis);

    /** A finished utterance, as {"text": "..."}. */
    void onResult(String hypothesis);

    /** What the Recognizer still holds when listening stops, as {"text": "..."}. */
    void onFinalResult(String hypothesis);

    void onError(Exception exception);

    void onTimeout();
}
