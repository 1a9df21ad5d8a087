/*
 * Checks Natives' static engine calls by reflection. With a RecordingListener installed, each call
 * must reach the listener under the name On plus its own name, with the same arguments, and return
 * the listener's answer. With no listener, each call must return a fixed fallback. A third test
 * checks that the two volume calls drop a repeat of their last value. Natives keeps the listener
 * and the last volumes in static fields, so setUp and tearDown reset them around every test.
 */
package com.garvivia.openface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativesTest {
    /**
     * Grows by one per argument built. JUnit makes a new instance per test, so each test starts it
     * at 0 and no two arguments in a test share a value.
     */
    private int nextValue;

    @Before
    public void setUp() {
        // Without this reset a previous test's last volume would carry over, and a first call at
        // that value would be dropped.
        ReflectionHelpers.setStaticField(Natives.class, "lastAudioVol", -1);
        ReflectionHelpers.setStaticField(Natives.class, "lastMusicVol", -1);
    }

    @After
    public void tearDown() {
        Natives.setListener(null);
    }

    /** The engine's calls out, as JNI sees them: every static except setListener. */
    private static List<Method> engineCalls() {
        List<Method> calls = new ArrayList<>();
        for (Method m : Natives.class.getDeclaredMethods()) {
            // Names with '$' or "__" are Robolectric's instrumented copies and static initializer.
            if (Modifier.isStatic(m.getModifiers()) && !m.getName().matches(".*(\\$|__).*")
                    && !m.getName().equals("setListener")) {
                // Lets invoke reach these methods whatever their access modifier.
                m.setAccessible(true);
                calls.add(m);
            }
        }
        return calls;
    }

    /** Distinct arguments for each call, so a swapped or dropped argument shows. */
    private Object[] argsFor(Method m) {
        Class<?>[] types = m.getParameterTypes();
        Object[] a = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Example on a fresh instance: a call taking (int, String) gets 1 and "s2", and a
            // later float argument gets its count plus 0.5, such as 3.5f.
            nextValue++;
            if (types[i] == int.class) a[i] = nextValue;
            else if (types[i] == float.class) a[i] = nextValue + 0.5f;
            else if (types[i] == String.class) a[i] = "s" + nextValue;
            else if (types[i] == byte[].class) a[i] = new byte[] {(byte) nextValue};
            else throw new AssertionError("no argument for " + types[i]);
        }
        return a;
    }

    @Test
    public void eachCallReachesTheListenerWithItsArgumentsAndAnswer() throws Exception {
        RecordingListener recorder = new RecordingListener();
        Natives.setListener(recorder.listener);
        List<Method> calls = engineCalls();
        // Guards against the filter matching nothing, which would let the loop pass without
        // checking anything.
        assertTrue(calls.size() > 60);
        for (Method m : calls) {
            Object[] a = argsFor(m);
            // Index where this call's record will land, since records from earlier calls stay in
            // the lists.
            int before = recorder.names.size();
            Object answer = m.invoke(null, a);
            // GetHostbyName is expected to leave the listener untouched, so only the unchanged
            // record count is checked for it.
            if (m.getName().equals("GetHostbyName")) {
                assertEquals(before, recorder.names.size());
                continue;
            }
            // PhoneModel is the one call whose listener method is not On plus its own name.
            String expected = m.getName().equals("PhoneModel") ? "OnGetPhoneModel" : "On" + m.getName();
            assertEquals(expected, recorder.names.get(before));
            // The proxy records Arrays.asList of its arguments. A byte[] element matches only if
            // the very same array is passed on, because list equality compares arrays by identity.
            assertEquals(m.getName(), Arrays.asList(a), recorder.args.get(before));
            // IsCmwap must give 1 rather than the listener's 77. Every other call returns
            // answerFor of its return type, so a void call must give null.
            Object want = m.getName().equals("IsCmwap") ? 1 : RecordingListener.answerFor(m.getReturnType());
            assertEquals(m.getName(), want, answer);
        }
    }

    @Test
    public void withNoListenerEachCallGivesItsFallback() throws Exception {
        // Calls whose fallback differs from the default of their return type.
        Map<String, Object> special = Map.of("AudioPlay", 1, "AudioStop", -1, "MusicPlay", -1,
                "MusicStop", -1, "MusicPause", -1, "MusicResume", -1, "GetStatusbar", 1);
        for (Method m : engineCalls()) {
            Object answer = m.invoke(null, argsFor(m));
            Class<?> type = m.getReturnType();
            Object want = special.containsKey(m.getName()) ? special.get(m.getName())
                    : type == int.class ? 0 : type == boolean.class ? false : null;
            assertEquals(m.getName(), want, answer);
        }
    }

    @Test
    public void volumeCallsSkipAnUnchangedValue() throws Exception {
        RecordingListener recorder = new RecordingListener();
        Natives.setListener(recorder.listener);
        Method audio = Natives.class.getDeclaredMethod("AudioSetVolume", int.class);
        Method music = Natives.class.getDeclaredMethod("MusicSetVol", int.class);
        audio.setAccessible(true);
        music.setAccessible(true);
        // Goes through, since setUp left the last audio volume at -1.
        audio.invoke(null, 5);
        // Dropped as a repeat of 5.
        audio.invoke(null, 5);
        // Each call keeps its own last value: music at the audio volume still goes through.
        music.invoke(null, 5);
        // Dropped, because the music call repeats its own last value.
        music.invoke(null, 5);
        // A new audio value goes through again and gives the third expected name.
        audio.invoke(null, 6);
        assertEquals(List.of("OnAudioSetVolume", "OnMusicSetVol", "OnAudioSetVolume"), recorder.names);
    }
}
