/*
 * Holds the per-handle playback state of one sound: its SoundPool sample and stream ids, priority,
 * loop count, rate, file path, stopped and paused flags, and a MediaPlayer built on demand. Each
 * field but the key is read and written through plain accessors with no checks, so callers keep
 * the values consistent. The numbers start at 0 and the path at null until set.
 */
package com.garvivia.openface;

import android.media.MediaPlayer;

/**
 * One entry of SPPlayer's mixer, under the handle that load() returned. A SoundID of 0 marks a
 * file played through this entry's own MediaPlayer.
 */
public class MusicBean {
    /**
     * Fixed at construction; it has no getter and is read only by toString.
     */
    private final int key;
    private int soundID = 0;
    private int streamID = 0;
    private int priority = 0;
    private int loop = 0;
    private float rate = 0;
    private String path = null;
    private boolean isStoped = false;
    private boolean isPaused = false;
    /**
     * Null until the first getMediaPlayer call, which is the only place that assigns it.
     */
    private MediaPlayer mediaPlayer;

    public MusicBean(int key) {
        this.key = key;
    }

    public int getSoundID() {
        return soundID;
    }

    public void setSoundID(int soundID) {
        this.soundID = soundID;
    }

    public int getStreamID() {
        return streamID;
    }

    public void setStreamID(int streamID) {
        this.streamID = streamID;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getLoop() {
        return loop;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean getIsStoped() {
        return isStoped;
    }

    public void setIsStoped(boolean isStoped) {
        this.isStoped = isStoped;
    }

    public boolean getIsPaused() {
        return isPaused;
    }

    public void setIsPaused(boolean isPaused) {
        this.isPaused = isPaused;
    }

    /** Made on first use; the same player afterwards. */
    public MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        return mediaPlayer;
    }

    @Override
    public String toString() {
        // Shows only key, soundID and streamID; path, rate, flags and the player are left out.
        return "MusicBean{key=" + key + ", soundID=" + soundID + ", streamID=" + streamID + "}";
    }
}
