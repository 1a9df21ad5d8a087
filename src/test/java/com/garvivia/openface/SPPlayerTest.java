/*
 * Tests SPPlayer against RecordingSoundPool, a SoundPool shadow that logs each call as a string
 * and gives a stream id only once a sample has loaded. Large files run on Robolectric's shadow
 * MediaPlayer instead. Files are made at exact sizes because size picks the route: here 61440
 * bytes or more go to a MediaPlayer, and smaller files to SoundPool. The tests check handle
 * numbering, play and pause held until a load completes, unloading, resuming only endless loops
 * after stop, and mixer-wide volume.
 */
package com.garvivia.openface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.media.SoundPool;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SPPlayerTest.RecordingSoundPool.class)
public class SPPlayerTest {
    /**
     * SoundPool as a device runs it, for these tests: play gives 0 until the sample has loaded,
     * then a new stream id; the calls that the mixer makes are recorded.
     */
    @Implements(SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool {
        /**
         * Each call as a readable string, in the order made.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Maps sample id to path so a load notice by path can mark the right ids loaded.
         */
        final Map<Integer, String> paths = new HashMap<>();
        final Set<Integer> loaded = new HashSet<>();
        /**
         * Last stream id handed out; streams are numbered 1, 2, 3 in play order.
         */
        int streams;

        @Implementation
        @Override
        protected int load(String path, int priority) {
            int id = super.load(path, priority);
            paths.put(id, path);
            return id;
        }

        @Override
        public void notifyPathLoaded(String path, boolean success) {
            // Ids are marked loaded before super runs the load listener, so a play made from that
            // listener already finds its sample loaded.
            paths.forEach((id, p) -> { if (p.equals(path)) loaded.add(id); });
            super.notifyPathLoaded(path, success);
        }

        @Override
        protected int _play(int sample, float l, float r, int priority, int loop, float rate) {
            // An unloaded sample gives stream 0 and logs nothing.
            if (!loaded.contains(sample)) return 0;
            // For example "play 1 as 1 2 3 1.5" means sample 1 became stream 1 with priority 2,
            // loop 3 and rate 1.5.
            calls.add("play " + sample + " as " + ++streams + " " + priority + " " + loop + " " + rate);
            return streams;
        }

        @Implementation protected void pause(int stream) { calls.add("pause " + stream); }
        @Implementation protected void resume(int stream) { calls.add("resume " + stream); }
        @Implementation protected void autoPause() { calls.add("autoPause"); }
        @Implementation protected void autoResume() { calls.add("autoResume"); }
        @Implementation protected void setLoop(int stream, int loop) { calls.add("loop " + stream + " " + loop); }
        @Implementation protected void setPriority(int stream, int p) { calls.add("priority " + stream + " " + p); }
        @Implementation protected void setRate(int stream, float rate) { calls.add("rate " + stream + " " + rate); }
        @Implementation protected void _setVolume(int stream, float l, float r) { calls.add("volume " + stream + " " + l + " " + r); }
        @Implementation protected void native_release() { calls.add("release"); }

        @Implementation
        protected boolean unload(int sample) {
            calls.add("unload " + sample);
            // The result is true only for a sample that had loaded.
            return loaded.remove(sample);
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private SPPlayer player;
    private RecordingSoundPool pool;

    @Before
    public void setUp() {
        player = new SPPlayer(null, 4);
        // The mixer's SoundPool field is read reflectively, then its recording shadow is taken.
        pool = Shadow.extract(ReflectionHelpers.getField(player, "pool"));
    }

    private String file(String name, int bytes) throws Exception {
        File f = temp.newFile(name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // setLength gives the file its exact size without writing content.
            raf.setLength(bytes);
        }
        // The shadow MediaPlayer needs media info for a source before it can prepare it: 1000 ms
        // long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return f.getPath();
    }

    private int loadedClip(String name) throws Exception {
        String path = file(name, 10);
        int handle = player.load(path);
        // 10 bytes is well under the size limit, so the file takes a SoundPool sample, which is
        // then marked loaded.
        pool.notifyPathLoaded(path, true);
        return handle;
    }

    private MediaPlayer mediaPlayerOf(int handle) {
        // Handles map to their MusicBean entries in this private map.
        Map<Integer, MusicBean> entries = ReflectionHelpers.getField(player, "musicList");
        return entries.get(handle).getMediaPlayer();
    }

    private static State stateOf(MediaPlayer mp) {
        ShadowMediaPlayer shadow = Shadow.extract(mp);
        return shadow.getState();
    }

    @Test
    public void mixerLoadsPlaysAndControlsClips() throws Exception {
        String clip = file("clip.ogg", 1000);
        String song = file("song.ogg", 100 * 1024);
        // Handles count from 1 in load order, whichever route the file takes.
        assertEquals(1, player.load(clip));
        assertEquals(2, player.load(song));
        pool.notifyPathLoaded(clip, true);
        // Arguments are handle, priority, loop and rate, as the logged play shows.
        assertEquals(1, player.play(1, 2, 3, 1.5f));
        assertEquals(2, player.play(2, 1, -1, 1f));
        MediaPlayer mp = mediaPlayerOf(2);
        assertEquals(State.STARTED, stateOf(mp));
        // A loop of -1 sets the MediaPlayer to loop.
        assertTrue(mp.isLooping());
        // Played again without the endless loop, it stops when it completes.
        player.play(2, 1, 0, 1f);
        Shadow.<ShadowMediaPlayer>extract(mp).invokeCompletionListener();
        assertEquals(State.PLAYBACK_COMPLETED, stateOf(mp));
        player.play(2, 1, -1, 1f);

        player.pause(1);
        player.pause(2);
        assertEquals(State.PAUSED, stateOf(mp));
        player.resume(1);
        player.resume(2);
        assertEquals(State.STARTED, stateOf(mp));
        player.setLoop(1, -1);
        player.setPriority(1, 5);
        // Volumes 80 and 40 reach SoundPool as 0.8 and 0.4.
        player.setVolume(1, 80, 40);
        player.setRate(1, 2f);
        player.stop(2);
        assertEquals(State.STOPPED, stateOf(mp));
        player.pauseMixer();
        player.resumeMixer();
        player.close();
        assertEquals(State.END, stateOf(mp));
        // Nothing for handle 2 appears here, because its controls go to its MediaPlayer. close
        // releases both the pool and that player.
        assertEquals(List.of("play 1 as 1 2 3 1.5", "pause 1", "resume 1", "loop 1 -1", "priority 1 5",
                "volume 1 0.8 0.4", "rate 1 2.0", "autoPause", "autoResume", "release"), pool.calls);
    }

    @Test
    public void aClipPlayedBeforeItsLoadStartsWhenItLoads() throws Exception {
        String a = file("a.ogg", 10);
        String b = file("b.ogg", 10);
        String c = file("c.ogg", 10);
        player.load(a);
        player.load(b);
        player.unload(1);
        // Handle 1 is not reused after its unload; the next load gets 3.
        assertEquals(3, player.load(c));
        player.play(3, 1, 0, 1f);
        // Only the unload is logged; the play is held because c has not loaded.
        assertEquals(List.of("unload 1"), pool.calls);
        pool.notifyPathLoaded(c, true);
        // c is the third pool load, so it is sample 3; it becomes stream 1 as soon as its load
        // completes.
        assertEquals("play 3 as 1 1 0 1.0", pool.calls.get(1));

        // Paused before its load completes: started, then paused at once.
        player.play(2, 1, 0, 1f);
        player.pause(2);
        pool.notifyPathLoaded(b, true);
        // b, sample 2, starts as stream 2 and is paused straight after.
        assertEquals(List.of("play 2 as 2 1 0 1.0", "pause 2"), pool.calls.subList(2, 4));
    }

    @Test
    public void unloadFreesTheEntrysOwnSample() throws Exception {
        String song = file("song.ogg", 60 * 1024);
        String clip = file("clip.ogg", 60 * 1024 - 1);
        // 60 × 1024 = 61440 bytes reaches the limit and goes to a MediaPlayer, while 61439 bytes
        // goes to SoundPool.
        assertEquals(1, player.load(song));
        assertEquals(2, player.load(clip));
        pool.notifyPathLoaded(clip, true);
        // The 60 KB file took no sample: the clip's sample is 1, under handle 2. Its player is
        // released.
        player.play(1, 1, 0, 1f);
        MediaPlayer mp = mediaPlayerOf(1);
        // An entry with no sample returns false and logs nothing in the pool.
        assertFalse(player.unload(1));
        assertEquals(State.END, stateOf(mp));
        assertTrue(pool.calls.isEmpty());
        assertTrue(player.unload(2));
        assertEquals(List.of("unload 1"), pool.calls);
    }

    @Test
    public void stopThenPlayResumesOnlyAnEndlessLoop() throws Exception {
        loadedClip("loop.ogg");
        loadedClip("once.ogg");
        player.play(1, 1, -1, 1f);
        player.play(2, 1, 0, 1f);
        // stop pauses each pool stream, as the logged pauses show.
        player.stop(1);
        player.stop(2);
        player.play(1, 1, -1, 1f);
        player.play(2, 1, 0, 1f);
        // Replaying the -1 entry resumes stream 1, while the 0 entry is played again as a new
        // stream 3.
        assertEquals(List.of("play 1 as 1 1 -1 1.0", "play 2 as 2 1 0 1.0", "pause 1", "pause 2",
                "resume 1", "play 2 as 3 1 0 1.0"), pool.calls);
    }

    @Test
    public void mixerVolumeReachesEverySoundPoolStream() throws Exception {
        player.play(loadedClip("a.ogg"), 1, 0, 1f);
        player.play(loadedClip("b.ogg"), 1, 0, 1f);
        player.setMixerVolume(0.5f, 0.25f);
        // subList(2, 4) skips the two play calls; each live stream gets the mixer's left and right
        // volume.
        assertEquals(List.of("volume 1 0.5 0.25", "volume 2 0.5 0.25"), pool.calls.subList(2, 4));
    }
}
