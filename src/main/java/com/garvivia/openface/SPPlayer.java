/*
 * Plays short sounds through a SoundPool and longer files through per-entry MediaPlayers, behind
 * integer ids handed out by load. Each id maps to a MusicBean in musicList: a stored path with
 * sample id 0 marks a MediaPlayer entry, while a null path with the SoundPool sample id marks a
 * SoundPool entry. Callers load first, then play, pause, resume or stop by that id, and close
 * releases the pool and any remaining players. SoundPool loads finish asynchronously, so
 * onLoadComplete plays the sample once it is ready if play has already set a positive rate.
 */
package com.garvivia.openface;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class SPPlayer implements SoundPool.OnLoadCompleteListener, MediaPlayer.OnCompletionListener {

    /**
     * Last id handed out by load; ids start at 1 and are never reused, which lets close walk
     * 1..mSoundID.
     */
    private int mSoundID = 0;
    private SoundPool pool;
    private final HashMap<Integer, MusicBean> musicList = new HashMap<>();

    @SuppressWarnings("deprecation")
    public SPPlayer(AudioManager mgr, int maxChannels) {
        // maxChannels caps simultaneous SoundPool streams, all on the music stream; the last
        // argument is the sample quality, 0 being the default.
        pool = new SoundPool(maxChannels, AudioManager.STREAM_MUSIC, 0);
        pool.setOnLoadCompleteListener(this);
    }

    //OnLoadCompleteListener接口实现
    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // A linear scan is needed because the map is keyed by this player's own ids, not by
        // SoundPool sample ids; the first match ends the search.
        for (int i : musicList.keySet()) {
            MusicBean musicBean = musicList.get(i);
            if (musicBean == null)
                continue;
            if (musicBean.getSoundID() == sampleId) {
                Log.i("music", "key: " + i);
                Log.i("music", "sampleId:  " + sampleId + "   " + musicBean + "  musicList.size:" + musicList.size());
                // A positive rate means play has already run for this entry, so playback it asked
                // for before the sample was ready starts here.
                if (musicBean.getRate() > 0) {
                    int sid = pool.play(sampleId,0.8f,0.8f,musicBean.getPriority(),musicBean.getLoop(),musicBean.getRate());
                    musicBean.setStreamID(sid);
                    // Pausing at once keeps a pause or stop issued before the load finished in
                    // effect.
                    if(musicBean.getIsStoped()||musicBean.getIsPaused()){
                        pool.pause(sid);
                    }
                }
                return;
            }
        }
    }

    /**
     * 加载声音文件，返回一个id，后续操作均使用此id进行操作
     *
     * @param path  完整的sd卡文件路径，如："mnt/sdcard/***.mp3"
     */
    public int load(String path) {
        // Incremented before use, so the first call returns 1 and 0 never names an entry.
        mSoundID = mSoundID + 1;
        MusicBean musicBean = findMusicBean(mSoundID);
        if (musicBean == null) {
            musicBean = new MusicBean(mSoundID);
            musicList.put(mSoundID, musicBean);
        }
        File mFile = new File(path);
        // The threshold is 60 * 1024 = 61440 bytes: a 40 KB clip goes to SoundPool, a 200 KB track
        // to MediaPlayer. A missing file has length 0 and goes to SoundPool.
        if(mFile.length()<60*1024){
            int soundID = pool.load(path, 1);
            Log.i("music", "soundID: " + soundID + "  mSoundID: " + mSoundID + "  musicBean" + musicBean);
            // 小文件交给SoundPool播放
            musicBean.setSoundID(soundID);
            musicBean.setPath(null);
        }else{
            musicBean.setPath(path);
            musicBean.setSoundID(0); // 为0，证明是使用mediaplayer控制的音频文件。
        }
        return mSoundID;
    }

    /*
     * 释放内存中的声音文件
     */
    public boolean unload(int soundID) {
        MusicBean musicBean = musicList.remove(soundID);
        // A MediaPlayer entry (sample id 0) releases its player here: close() no longer sees it.
        if (musicBean != null && musicBean.getPath() != null)
            musicBean.getMediaPlayer().release();
        // Frees the entry's own SoundPool sample; a MediaPlayer entry holds none.
        return musicBean != null && musicBean.getSoundID() > 0 && pool.unload(musicBean.getSoundID());
    }

    /**
     * 播放声音文件
     *
     * @param soundID     load返回的id
     * @param priority    播放优先级，一般为1
     * @param loop        循环次数，0不循环，-1永远循环，大于0循环次数
     * @param rate        播放速率0.5-2.0之间，1为原速
     */
    public int play(int soundID, int priority, int loop, float rate) {
        Log.i("music", "play soundID :" + soundID);
        // The id must come from load and still be in the map.
        MusicBean musicBean = findMusicBean(soundID);
        String path = musicBean.getPath();
        int sampleId = musicBean.getSoundID();
        if (path == null) {
            // These are stored before the stream checks, so the loop test below and onLoadComplete
            // both see this call's values.
            musicBean.setLoop(loop);
            musicBean.setPriority(priority);
            musicBean.setRate(rate);
            int sid = musicBean.getStreamID(); //音频流id
            if (sid == 0) {//0表示未播放，大于0表示播放id
                sid = pool.play(sampleId, 0.8f, 0.8f, priority, loop, rate);
                musicBean.setStreamID(sid);
            } else if (!musicBean.getIsStoped()) {
                sid = pool.play(sampleId, 0.8f, 0.8f, priority, loop, rate);
                musicBean.setStreamID(sid);
            } else {
                // stop only pauses SoundPool streams, so an endless loop resumes where it left
                // off. getLoop already holds this call's loop: after stop, play(id, 1, -1, 1f)
                // resumes and play(id, 1, 0, 1f) starts a new stream. In that second case the
                // stopped flag stays set.
                if (musicBean.getLoop() == -1) {
                    pool.resume(sid);
                    musicBean.setIsStoped(false);
                }else{
                    sid = pool.play(sampleId, 0.8f, 0.8f, priority, loop, rate);
                    musicBean.setStreamID(sid);
                }
            }
        } else {
            MediaPlayer mMediaPlayer = musicBean.getMediaPlayer();
            try {
                // reset returns the player to idle so setDataSource is allowed on every replay;
                // prepare is synchronous, so start can follow directly.
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(path);
                mMediaPlayer.prepare();
                if (loop == -1) {
                    mMediaPlayer.setLooping(true);
                } else {
                    mMediaPlayer.setLooping(false);
                }
                mMediaPlayer.seekTo(0);
                mMediaPlayer.start();
            } catch (IllegalArgumentException e) {

            } catch (IllegalStateException e) {

            } catch (IOException e) {

            }catch (Exception e){

            }
            // The completion listener restarts playback after it ends, along with
            // setLooping(true); a play that does not loop endlessly clears it.
            if(loop == -1)
                mMediaPlayer.setOnCompletionListener(this);
            else
                mMediaPlayer.setOnCompletionListener(null);
        }

        return soundID; // 返回音频id
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) { // 音频循环播放
        // Runs only while play has registered this listener for loop -1, and starts the track
        // again when it ends.
        mediaPlayer.start();
    }

    /*
     * *关闭音频
     */
    public void close() {
        // Releasing the pool frees all of its samples at once, so only MediaPlayer entries need
        // releasing one by one.
        pool.release();
        Log.i("music", "close: -----");

        // Ids are never reused, so this range covers every entry still present; unloaded ids
        // return null and are skipped.
        for (int i = 1; i <= mSoundID; i++) {
            MusicBean musicBean = findMusicBean(i);
            if (musicBean != null) {
                String path = musicBean.getPath();
                if (path != null) {
                    MediaPlayer mMediaPlayer = musicBean.getMediaPlayer();
                    mMediaPlayer.release();
                }
            }
        }
        musicList.clear();
    }

    private MusicBean findMusicBean(int sid) {
        return musicList.get(sid);
    }

    public void pauseMixer() {
        // Affects only active SoundPool streams; MediaPlayer entries keep playing.
        pool.autoPause();
    }

    public void resumeMixer() {
        pool.autoResume();
    }

    public void resume(int soundID) {
        Log.i("music", "resume: -----");
        MusicBean musicBean = findMusicBean(soundID);
        if (musicBean != null ) {
            if (musicBean.getPath() == null) {
                int streamId = musicBean.getStreamID();
                if (streamId > 0) {
                    pool.resume(streamId);
                }
                musicBean.setIsPaused(false);
            } else {
                MediaPlayer mMediaPlayer = musicBean.getMediaPlayer();
                mMediaPlayer.start();
            }
        }
    }

    public void pause(int soundID) {
        Log.i("music", "pause: -----");
        MusicBean musicBean = findMusicBean(soundID);
        if (musicBean != null ) {
            if (musicBean.getPath() == null) {
                int streamId = musicBean.getStreamID();
                if (streamId > 0) {
                    pool.pause(streamId);
                }
                // The flag is recorded even when there is no stream yet, so onLoadComplete can
                // pause a stream that starts after the load.
                musicBean.setIsPaused(true);
            } else {
                MediaPlayer mMediaPlayer = musicBean.getMediaPlayer();
                mMediaPlayer.pause();
            }
        }
    }

    public void stop(int soundID) {
        Log.i("music", "stop: -----");
        MusicBean musicBean = findMusicBean(soundID);
        if(musicBean != null ){
            if (musicBean.getPath() == null) {
                int streamId =musicBean.getStreamID();
                if(streamId>0)
                    pool.pause(musicBean.getStreamID());
                musicBean.setIsStoped(true);
            } else {
                MediaPlayer mMediaPlayer = musicBean.getMediaPlayer();
                try {
                    // A player that play never prepared may reject stop; play's reset makes it
                    // usable again.
                    mMediaPlayer.stop();
                } catch (IllegalStateException e) {

                }
            }
        }
    }

    public void setLoop(int soundID, int loop) {
        MusicBean musicBean = findMusicBean(soundID);
        if(musicBean != null ){
            // Only the current SoundPool stream changes; the bean keeps its stored loop, so play's
            // choice between resume and replay is not affected.
            pool.setLoop(musicBean.getStreamID(), loop);
        }
    }

    public void setPriority(int soundID, int priority) {
        MusicBean musicBean = findMusicBean(soundID);
        if(musicBean != null ){
            pool.setPriority(musicBean.getStreamID(), priority);
        }
    }

    public void setVolume(int soundID, int l, int r) {
        // l and r are percentages: 50 becomes 0.5f and 100 is full volume.
        float lv = l / 100f;
        float rv = r / 100f;
        MusicBean musicBean = findMusicBean(soundID);
        if(musicBean != null ){
            pool.setVolume(musicBean.getStreamID(), lv, rv);
        }
    }

    public void setRate(int soundID, float rate) {
        MusicBean musicBean = findMusicBean(soundID);
        if(musicBean != null ){
            // The stored rate in the bean is unchanged, so a later onLoadComplete or play uses the
            // earlier value.
            pool.setRate(musicBean.getStreamID(), rate);
        }
    }

    public void setMixerVolume(float lVol, float rVol) {
        for (MusicBean musicBean : musicList.values()) {
            // Uses each entry's current stream id; the volume of MediaPlayer entries is not
            // adjusted here.
            pool.setVolume(musicBean.getStreamID(), lVol, rVol);
        }
    }
}
