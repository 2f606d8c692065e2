/*
 * Plays a local audio file through a native engine and manages Android audio focus around it. The
 * constructor picks an output sample rate and buffer size for the device. openStream passes these
 * values and the file to the native init, and playback is then driven by the native seek, toggle
 * and query methods. Starting playback through requestTogglePlay asks for music-stream focus
 * first, while stop and release give focus back before pausing.
 */
package fr.zaldevex.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.io.File;

public class SuperpoweredPlayer {
    protected AudioManager audioManager;
    protected AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Starts at 0, so the first focus request always clears the 50 ms throttle.
     */
    private long lastFocusRequestTime;
    /**
     * Filled once in the constructor and passed to the native init on each openStream.
     */
    int sampleRate, bufferSize;

    public SuperpoweredPlayer(Context ctx, AudioManager.OnAudioFocusChangeListener audioFocusListener) {
        this.audioFocusListener = audioFocusListener;
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        String samplerateString = null, buffersizeString = null;
        if (Build.VERSION.SDK_INT >= 17) {
            samplerateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            buffersizeString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }
        // A null property string, which is always the case below API 17, makes parseInt throw; the
        // empty catch leaves the field at 0 for the defaults below.
        try {
            sampleRate = Integer.parseInt(samplerateString);
            bufferSize = Integer.parseInt(buffersizeString);
        } catch (Exception nfe) {}
        // generic defaults if API < 17 or the properties couldn't be read
        if (sampleRate <= 0) sampleRate = 44100;
        // Buffer sizes outside 1 to 2048 are replaced; for example, a reported 4096 becomes 1024.
        if (bufferSize <= 0 || bufferSize > 2048) bufferSize = 1024;
    }

    public void openStream(File file, int start) {
        Log.i("player", "sample rate " + sampleRate + " | buffer " + bufferSize);
        // Always opens from offset 0 and covers the whole file length; start is the position to
        // begin from.
        init(sampleRate, bufferSize, file.getPath(), 0, (int) file.length(), start);
    }

    public void stop() {
        audioManager.abandonAudioFocus(audioFocusListener);
        togglePlay(false);
    }

    public void release() {
        audioManager.abandonAudioFocus(audioFocusListener);
        stop();
    }

    public native void seekBy(int delta);
    public native void seekTo(int pos);

    private native void togglePlay(boolean play);
    public native int getDuration();
    public native int getCurrentPosition();
    public native boolean isPlaying();
    public native void setFirstBeatMs(int ms);
    public native void init(int sr, int bs, String apkPath, int fileoffset, int filelength, int startMs);

    // CTRL AUDIO
    public void requestTogglePlay(boolean play) {
        if (play) registerAudioFocusListener();
        // Focus is requested only when starting playback, and the toggle runs whatever that
        // request returned.
        togglePlay(play);
    }

    public int registerAudioFocusListener() {
        int afrr = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        // Requests are throttled: a call at 1030 ms after one at 1000 ms asks for nothing and
        // returns AUDIOFOCUS_REQUEST_FAILED.
        if (audioManager != null && (System.currentTimeMillis() - lastFocusRequestTime) > 50) {
            afrr = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            lastFocusRequestTime = System.currentTimeMillis();
            Log.w("broadcast", "afreq / audiofocus result " + afrr);
        }
        return afrr;
    }
}
