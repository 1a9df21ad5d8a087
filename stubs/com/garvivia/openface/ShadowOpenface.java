package com.garvivia.openface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native engine (libjnieloo) and for the screen, which can't be had under
 * Robolectric. As the engine, it records what Openface's native methods receive and answers the
 * native calls that return a value with what a run sets (0 or null until then). As the screen,
 * getHolder() hands out a holder whose canvas draws into a bitmap of the Openface's size and
 * counts posts.
 */
@Implements(Openface.class)
public class ShadowOpenface extends ShadowSurfaceView {
    public static Bitmap startBitmap;
    public static int startWidth;
    public static int startHeight;
    public static Bitmap mainBuf;
    public static int updateAllCount;
    public static int timerTicks;
    public static int destroyCount;
    public static final List<int[]> motionEvents = new ArrayList<>();
    public static final List<Integer> postedEvents = new ArrayList<>();
    public static final List<Integer> musicEvents = new ArrayList<>();
    public static final List<Object[]> eventMsgs = new ArrayList<>();
    public static Integer imOk;
    public static String imText;

    /** The engine's answers, set by a run. */
    public static int eventMsgAnswer;
    public static int back2TableAnswer;
    public static String updateStr;

    @RealObject
    private Openface realOpenface;
    private ScreenHolder screenHolder;

    public static void reset() {
        startBitmap = mainBuf = null;
        startWidth = startHeight = updateAllCount = timerTicks = destroyCount = 0;
        motionEvents.clear();
        postedEvents.clear();
        musicEvents.clear();
        eventMsgs.clear();
        imOk = null;
        imText = updateStr = null;
        eventMsgAnswer = back2TableAnswer = 0;
    }

    @Implementation
    protected static void opfStart(Bitmap bmp, int w, int h) {
        startBitmap = bmp;
        startWidth = w;
        startHeight = h;
    }

    @Implementation
    protected static void opfSetMainbuf(Bitmap bmp) {
        mainBuf = bmp;
    }

    @Implementation
    protected static void opfUpdateAll() {
        updateAllCount++;
    }

    @Implementation
    protected static void opfTimerEvent() {
        timerTicks++;
    }

    @Implementation
    protected static void opfPostEvent(int msg) {
        postedEvents.add(msg);
    }

    @Implementation
    protected static void opfPostMusicEvent(int msg) {
        musicEvents.add(msg);
    }

    @Implementation
    protected static void motionEvent(int type, int x, int y) {
        motionEvents.add(new int[] {type, x, y});
    }

    @Implementation
    protected static int opfPostEventMsg(int msg, int p1, byte[] p2) {
        eventMsgs.add(new Object[] {msg, p1, p2});
        return eventMsgAnswer;
    }

    @Implementation
    protected static int opfBack2Table() {
        return back2TableAnswer;
    }

    @Implementation
    protected static String opfGetUpdatestr() {
        return updateStr;
    }

    @Implementation
    protected static void opfDestory() {
        destroyCount++;
    }

    @Implementation
    protected static void imClose(int isOk, String imStr) {
        imOk = isOk;
        imText = imStr;
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        if (screenHolder == null) {
            screenHolder = new ScreenHolder();
        }
        return screenHolder;
    }

    public ScreenHolder getScreenHolder() {
        return (ScreenHolder) getHolder();
    }

    /** A surface holder whose canvas, dirty area or not, draws into the whole screen bitmap. */
    public class ScreenHolder extends FakeSurfaceHolder {
        public Bitmap screen;
        public int posts;
        /** False stands for a surface not yet created or already destroyed: no canvas. */
        public boolean surfaceReady = true;

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        /**
         * The dirty rectangle is ignored and the canvas covers the whole bitmap, unlike Android,
         * which clips the canvas to that rectangle.
         */
        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (!surfaceReady) return null;
            if (screen == null) {
                // Read here: the constructor asks for the holder before it sets W and H.
                int w = ReflectionHelpers.getField(realOpenface, "W");
                int h = ReflectionHelpers.getField(realOpenface, "H");
                screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(screen);
        }

        /**
         * This only counts posts and ignores its argument, unlike Android, which throws when the
         * canvas did not come from lockCanvas.
         */
        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posts++;
        }
    }
}
