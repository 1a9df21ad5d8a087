package com.garvivia.openface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OpenfaceTest {
    private static final int BAR = 0xffffb933;
    private Activity activity;

    @Before
    public void setUp() {
        ShadowOpenface.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ShadowOpenface.ScreenHolder screenOf(Openface openface) {
        ShadowOpenface shadow = Shadow.extract(openface);
        return shadow.getScreenHolder();
    }

    @Test
    public void notifyAppwhFitsTheAppToTheScreen() {
        Openface openface = new Openface(activity, 1080, 1920, 1f);
        openface.notifyAppwh(480, 800);
        assertEquals(0, openface.getRotDegree());
        assertEquals(2.25f, openface.getScaleX(), 0f);
        assertEquals(2.25f, openface.getScaleY(), 0f);
        assertEquals(0, openface.getOffsetX());
        assertEquals(60, openface.getOffsetY());
        Bitmap frame = ShadowOpenface.mainBuf;
        assertEquals(480, frame.getWidth());
        assertEquals(800, frame.getHeight());
        assertEquals(Bitmap.Config.RGB_565, frame.getConfig());
        assertEquals(1, ShadowOpenface.updateAllCount);

        openface.notifyAppwh(480, 800);
        assertSame(frame, ShadowOpenface.mainBuf);

        // A landscape app on a portrait screen is rotated; its width is fitted to the height.
        openface.notifyAppwh(800, 480);
        assertEquals(1, openface.getRotDegree());
        assertEquals(2.25f, openface.getScaleX(), 0f);
        assertEquals(0, openface.getOffsetX());
        assertEquals(60, openface.getOffsetY());
        assertNotSame(frame, ShadowOpenface.mainBuf);
        assertEquals(800, ShadowOpenface.mainBuf.getWidth());

        // Within 1% of 1 counts as unscaled.
        Openface near = new Openface(activity, 484, 800, 1f);
        near.notifyAppwh(480, 800);
        assertEquals(1f, near.getScaleX(), 0f);
        assertEquals(2, near.getOffsetX());
    }

    @Test
    public void flushDrawsTheFrameWithLetterboxBars() {
        Openface openface = new Openface(activity, 1080, 1920, 1f);
        openface.notifyAppwh(480, 800);
        ShadowOpenface.mainBuf.eraseColor(0xff0000ff);
        ShadowOpenface.ScreenHolder holder = screenOf(openface);
        // Surface created, then changed: each flushes the whole screen.
        openface.surfaceCreated(holder);
        assertEquals(1, holder.posts);
        holder.emitSurfaceChanged(0, 1080, 1920);
        assertEquals(2, holder.posts);
        Bitmap screen = holder.screen;
        assertEquals(BAR, screen.getPixel(540, 30));
        assertEquals(BAR, screen.getPixel(540, 1900));
        assertEquals(0xff0000ff, screen.getPixel(540, 960));
        // The white edge lines lighten the rows next to the frame.
        assertTrue(Color.blue(screen.getPixel(540, 59)) > 0x33);
        assertTrue(Color.red(screen.getPixel(540, 1859)) > 0);

        // Rotated: the app's left half fills the screen's top half, its top at the right.
        openface.notifyAppwh(800, 480);
        Bitmap frame = ShadowOpenface.mainBuf;
        frame.eraseColor(0xff00ff00);
        Canvas topLeft = new Canvas(frame);
        topLeft.clipRect(0, 0, 400, 240);
        topLeft.drawColor(0xffff0000);
        openface.regionFlush(0, 0, 800, 480);
        assertEquals(0xffff0000, screen.getPixel(800, 500));
        assertEquals(0xff00ff00, screen.getPixel(300, 500));
        assertEquals(0xff00ff00, screen.getPixel(800, 1500));
        assertEquals(BAR, screen.getPixel(540, 1900));
    }

    @Test
    public void startTicksTheEngineUntilStopped() {
        Openface openface = new Openface(activity, 480, 800, 1f);
        openface.start();
        assertNull(ShadowOpenface.startBitmap);
        assertEquals(480, ShadowOpenface.startWidth);
        assertEquals(800, ShadowOpenface.startHeight);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(100));
        assertEquals(10, ShadowOpenface.timerTicks);

        openface.startTimer(); // already running: no second tick
        openface.stopTimer();
        looper.idleFor(Duration.ofMillis(100));
        assertEquals(10, ShadowOpenface.timerTicks);

        openface.startTimer();
        openface.startTimer();
        looper.idleFor(Duration.ofMillis(50));
        assertEquals(15, ShadowOpenface.timerTicks);

        openface.notifyAppwh(480, 800);
        Bitmap frame = ShadowOpenface.mainBuf;
        openface.elooDestroy();
        assertEquals(1, ShadowOpenface.destroyCount);
        assertTrue(frame.isRecycled());
        looper.idleFor(Duration.ofMillis(100));
        assertEquals(15, ShadowOpenface.timerTicks);
    }
}
