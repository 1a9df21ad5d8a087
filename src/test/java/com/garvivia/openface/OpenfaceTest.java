/*
 * Drives Openface under Robolectric while ShadowOpenface records, in static fields, what reaches
 * the engine: the frame bitmap, start arguments, timer ticks, motion events, posted events and
 * counters. The tests cover fitting the app frame to the screen with or without rotation, flushing
 * it with letterbox bars, and the tick timer. They also cover mapping touches into frame
 * coordinates, measuring and drawing text and password dots, the input box, image decoding, folder
 * helpers and event forwarding. setUp resets the shadow's statics before each test, because they
 * outlive any one Openface.
 */
package com.garvivia.openface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenfaceTest {
    /**
     * Opaque colour expected in the letterbox bars; its blue part is 0x33, which the edge-line
     * check below relies on.
     */
    private static final int BAR = 0xffffb933;
    private Activity activity;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() {
        // The recorded values are static, so without this reset one test's frame, counters and
        // events would leak into the next.
        ShadowOpenface.reset();
        // Runs the activity lifecycle through setup, giving a live Context for each Openface.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ShadowOpenface.ScreenHolder screenOf(Openface openface) {
        // Reaches the shadow behind this Openface to get at its recording surface holder, which
        // holds the screen bitmap and a count of posts.
        ShadowOpenface shadow = Shadow.extract(openface);
        return shadow.getScreenHolder();
    }

    /**
     * Openface takes the screen width, screen height and density.
     */
    @Test
    public void notifyAppwhFitsTheAppToTheScreen() {
        Openface openface = new Openface(activity, 1080, 1920, 1f);
        openface.notifyAppwh(480, 800);
        assertEquals(0, openface.getRotDegree());
        // Worked: 1080/480 = 2.25 and 1920/800 = 2.4. The smaller value, 2.25, is used on both
        // axes, so the frame is 1080 by 1800.
        assertEquals(2.25f, openface.getScaleX(), 0f);
        assertEquals(2.25f, openface.getScaleY(), 0f);
        assertEquals(0, openface.getOffsetX());
        // The 120 spare rows (1920 - 1800) are split evenly, giving a 60-row bar above and below.
        assertEquals(60, openface.getOffsetY());
        Bitmap frame = ShadowOpenface.mainBuf;
        assertEquals(480, frame.getWidth());
        assertEquals(800, frame.getHeight());
        // The frame is the app's size, not the screen's, in RGB_565.
        assertEquals(Bitmap.Config.RGB_565, frame.getConfig());
        assertEquals(1, ShadowOpenface.updateAllCount);

        openface.notifyAppwh(480, 800);
        // The same app size again keeps the existing bitmap.
        assertSame(frame, ShadowOpenface.mainBuf);

        // A landscape app on a portrait screen is rotated; its width is fitted to the height.
        openface.notifyAppwh(800, 480);
        // Rotation is reported as 1 here, not in degrees. The frame then spans 800 × 2.25 = 1800
        // rows down and 480 × 2.25 = 1080 columns across, so the offsets match the unrotated case.
        assertEquals(1, openface.getRotDegree());
        assertEquals(2.25f, openface.getScaleX(), 0f);
        assertEquals(0, openface.getOffsetX());
        assertEquals(60, openface.getOffsetY());
        // A changed app size allocates a new frame.
        assertNotSame(frame, ShadowOpenface.mainBuf);
        assertEquals(800, ShadowOpenface.mainBuf.getWidth());

        // Within 1% of 1 counts as unscaled.
        Openface near = new Openface(activity, 484, 800, 1f);
        // Worked: 484/480 is about 1.008 and 800/800 is 1, so the scale stays 1 and the 4 spare
        // columns give an offset of 2.
        near.notifyAppwh(480, 800);
        assertEquals(1f, near.getScaleX(), 0f);
        assertEquals(2, near.getOffsetX());
    }

    @Test
    public void flushDrawsTheFrameWithLetterboxBars() {
        Openface openface = new Openface(activity, 1080, 1920, 1f);
        openface.notifyAppwh(480, 800);
        // A pure blue frame tells frame pixels apart from the bars.
        ShadowOpenface.mainBuf.eraseColor(0xff0000ff);
        ShadowOpenface.ScreenHolder holder = screenOf(openface);
        // Surface created, then changed: each flushes the whole screen.
        openface.surfaceCreated(holder);
        // Each flush of the whole screen counts as one post.
        assertEquals(1, holder.posts);
        holder.emitSurfaceChanged(0, 1080, 1920);
        assertEquals(2, holder.posts);
        Bitmap screen = holder.screen;
        // Row 30 lies in the top bar (rows 0 to 59), row 1900 in the bottom bar (1860 up) and row
        // 960 inside the frame.
        assertEquals(BAR, screen.getPixel(540, 30));
        assertEquals(BAR, screen.getPixel(540, 1900));
        assertEquals(0xff0000ff, screen.getPixel(540, 960));
        // The white edge lines lighten the rows next to the frame.
        assertTrue(Color.blue(screen.getPixel(540, 59)) > 0x33);
        assertTrue(Color.red(screen.getPixel(540, 1859)) > 0);

        // Rotated: the app's left half fills the screen's top half, its top at the right.
        openface.notifyAppwh(800, 480);
        // The app is 800 by 480 now, so the screen maps app x = (screen y - 60) / 2.25 and app y =
        // (1080 - screen x) / 2.25.
        Bitmap frame = ShadowOpenface.mainBuf;
        frame.eraseColor(0xff00ff00);
        Canvas topLeft = new Canvas(frame);
        topLeft.clipRect(0, 0, 400, 240);
        topLeft.drawColor(0xffff0000);
        openface.regionFlush(0, 0, 800, 480);
        // Worked: (800, 500) maps to app (195, 124), inside the red 400 by 240 corner.
        assertEquals(0xffff0000, screen.getPixel(800, 500));
        // (300, 500) maps to app y 346, in the lower half, so it stays green.
        assertEquals(0xff00ff00, screen.getPixel(300, 500));
        // (800, 1500) maps to app x 640, in the right half, so it stays green.
        assertEquals(0xff00ff00, screen.getPixel(800, 1500));
        // A region flush leaves the bars in place.
        assertEquals(BAR, screen.getPixel(540, 1900));
    }

    /**
     * The 100 ms to 10 ticks ratio shows a 10 ms tick interval.
     */
    @Test
    public void startTicksTheEngineUntilStopped() {
        Openface openface = new Openface(activity, 480, 800, 1f);
        openface.start();
        // The engine is started with no bitmap and the screen's size.
        assertNull(ShadowOpenface.startBitmap);
        assertEquals(480, ShadowOpenface.startWidth);
        assertEquals(800, ShadowOpenface.startHeight);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(100));
        assertEquals(10, ShadowOpenface.timerTicks);

        openface.startTimer(); // already running: no second tick
        openface.stopTimer();
        looper.idleFor(Duration.ofMillis(100));
        // After stopTimer no tick runs, even though startTimer was called once more before it.
        assertEquals(10, ShadowOpenface.timerTicks);

        openface.startTimer();
        openface.startTimer();
        looper.idleFor(Duration.ofMillis(50));
        // Two starts in a row give 5 ticks in 50 ms, not 10, so the second start added no tick.
        assertEquals(15, ShadowOpenface.timerTicks);

        openface.notifyAppwh(480, 800);
        Bitmap frame = ShadowOpenface.mainBuf;
        openface.elooDestroy();
        assertEquals(1, ShadowOpenface.destroyCount);
        // elooDestroy calls the engine's destroy once, recycles the frame and stops the timer, as
        // the unchanged tick count after it shows.
        assertTrue(frame.isRecycled());
        looper.idleFor(Duration.ofMillis(100));
        assertEquals(15, ShadowOpenface.timerTicks);
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Arguments are down time, event time, action, x, y and meta state.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /**
     * Action codes reach the engine as 2 for down, 3 for move and 1 for up. Worked: (540, 960)
     * gives x 540 / 2.25 = 240 and y (960 - 60) / 2.25 = 400.
     */
    @Test
    public void touchesReachTheEngineInFrameCoordinates() {
        RecordingListener host = new RecordingListener();
        Natives.setListener(host.listener);
        Openface openface = new Openface(activity, 1080, 1920, 1f);
        openface.notifyAppwh(480, 800);
        openface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 540, 960));
        openface.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 225, 510));
        openface.onTouchEvent(touch(MotionEvent.ACTION_UP, 225, 510));
        openface.onMotionEvent(5, 6, 7);
        // Cleared here because the listener is static and this class has no tearDown to clear it.
        Natives.setListener(null);
        // Only one call, OnDealIM, reaches the host listener. The motions themselves are recorded
        // by the shadow.
        assertEquals(List.of("OnDealIM"), host.names);
        assertArrayEquals(new int[] {2, 240, 400}, ShadowOpenface.motionEvents.get(0));
        assertArrayEquals(new int[] {3, 100, 200}, ShadowOpenface.motionEvents.get(1));
        assertArrayEquals(new int[] {1, 100, 200}, ShadowOpenface.motionEvents.get(2));
        // onMotionEvent passes its three values on unchanged.
        assertArrayEquals(new int[] {5, 6, 7}, ShadowOpenface.motionEvents.get(3));
    }

    @Test
    public void touchRotatedAndOutsideTheFrame() {
        Openface openface = new Openface(activity, 1080, 1920, 1f);
        openface.notifyAppwh(800, 480);
        // Screen y gives the app's x; screen x, mirrored, gives its y.
        openface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 810, 510));
        // Worked: x = (510 - 60) / 2.25 = 200 and y = (1080 - 810) / 2.25 = 120.
        assertArrayEquals(new int[] {2, 200, 120}, ShadowOpenface.motionEvents.get(0));
        // In the top bar: down and move are dropped, up is clamped to 0.
        openface.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 810, 30));
        // Screen y 30 gives app x (30 - 60) / 2.25, about -13, which is outside the frame.
        openface.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 810, 30));
        assertEquals(1, ShadowOpenface.motionEvents.size());
        openface.onTouchEvent(touch(MotionEvent.ACTION_UP, 810, 30));
        assertArrayEquals(new int[] {1, 0, 120}, ShadowOpenface.motionEvents.get(1));
    }

    /**
     * True if any pixel in the half-open box [left, right) × [top, bottom) differs from the ground
     * colour.
     */
    private static boolean inked(Bitmap bmp, int left, int top, int right, int bottom, int ground) {
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (bmp.getPixel(x, y) != ground) return true;
            }
        }
        return false;
    }

    @Test
    public void textIsMeasuredAndDrawnForTheEngine() {
        Openface openface = new Openface(activity, 480, 800, 1f);
        // Width sits in the high 16 bits and height in the low 16. For example, 45 by 23 packs as
        // (45 << 16) | 23. The bounds are loose because fonts differ.
        int wh = openface.getTextWH("Hello", 20);
        int w = wh >> 16;
        int h = wh & 0xffff;
        assertTrue(w > 30 && w < 80);
        assertTrue(h > 18 && h < 30);
        // Doubling the word plus a space must come out wider than twice one word.
        assertTrue(openface.getTextWH("Hello Hello", 20) >> 16 > 2 * w);
        Bitmap pixels = openface.getTxtPixels("Hello", w, h, 20);
        // In ALPHA_8, 0 is an untouched pixel. Ink in the first and last fifth shows the text
        // spans the bitmap's width.
        assertEquals(Bitmap.Config.ALPHA_8, pixels.getConfig());
        assertEquals(w, pixels.getWidth());
        assertEquals(h, pixels.getHeight());
        assertTrue(inked(pixels, 0, 0, w / 5, h, 0));
        assertTrue(inked(pixels, w - w / 5, 0, w, h, 0));
        // Empty text is no password: a blank bitmap of the asked size.
        assertEquals(w, openface.getTxtPixels("", w, h, 20).getWidth());
    }

    @Test
    public void passwordDotsAreMeasuredAndDrawnSpaced() {
        Openface openface = new Openface(activity, 480, 800, 1f);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(20);
        // Same paint settings as the engine's text so the widths line up. Each dot takes its width
        // plus 5, truncated; for example a dot 7.3 wide gives a step of 12 and a width of 36 for
        // three dots.
        float dotW = paint.measureText("\u2022");
        int step = (int) (dotW + 5);
        assertEquals(3 * step, openface.getTextWH("\u2022\u2022\u2022", 20) >> 16);
        // A mixed string is measured as plain text.
        assertEquals((int) paint.measureText("\u2022a"), openface.getTextWH("\u2022a", 20) >> 16);
        // The width argument is ignored for dots; each dot is inked, the gaps between are not.
        Bitmap dots = openface.getTxtPixels("\u2022\u2022\u2022", 999, 30, 20);
        // The bitmap's width comes from the dots, not the 999 asked for.
        assertEquals(3 * step, dots.getWidth());
        for (int k = 0; k < 3; k++) {
            // Dot k starts 3 pixels in and every dotW + 5 after. The three columns just past each
            // dot's right edge must be blank.
            float left = 3 + k * (5 + dotW);
            assertTrue(inked(dots, (int) left, 0, (int) (left + dotW), 30, 0));
            if (k < 2) {
                assertFalse(inked(dots, (int) (left + dotW) + 1, 0, (int) (left + dotW) + 4, 30, 0));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> lines(Openface openface) {
        // Reads the private list of lines laid out by the last modifyBitmap2 call.
        return (List<String>) ReflectionHelpers.getField(openface, "mLines");
    }

    @Test
    public void inputBoxDrawsTheTextInLinesAndHandsBackTheResult() {
        // Density 2, so a text size of 15 draws at 30 pixels, as the paint below uses.
        Openface openface = new Openface(activity, 480, 800, 2f);
        openface.notifyAppwh(480, 800);
        ShadowOpenface.mainBuf.eraseColor(Color.BLACK);
        openface.modifyBitmap(10, 20, 300, 200);
        // modifyBitmap fills a white block from (10, 20) through (309, 219) inclusive in the
        // frame, and also on screen at scale 1.
        assertEquals(Color.WHITE, ShadowOpenface.mainBuf.getPixel(10, 20));
        assertEquals(Color.WHITE, ShadowOpenface.mainBuf.getPixel(309, 219));
        assertEquals(Color.BLACK, ShadowOpenface.mainBuf.getPixel(310, 220));
        Bitmap screen = screenOf(openface).screen;
        assertEquals(Color.WHITE, screen.getPixel(100, 100));

        // Size 6 first, then 15: lines are broken and spaced at 15 times the density.
        openface.modifyBitmap2("ab", 10, 20, 300, 200, 6f, 0, 1);
        // Drawn after a size-6 call, so the layout must follow the latest size.
        String text = "The quick brown fox jumps";
        openface.modifyBitmap2(text, 10, 20, 300, 200, 15f, 0, 1);
        Paint paint = new Paint();
        paint.setTextSize(30);
        List<String> lines = lines(openface);
        assertTrue(lines.size() >= 2);
        // Joining the lines gives the text back, so breaks drop no characters, including spaces.
        assertEquals(text, String.join("", lines));
        for (String line : lines) {
            assertTrue(paint.measureText(line) <= 300);
        }
        // Line height is ceil(descent - top) - 1. The second line's band, inset 5 pixels each
        // side, must hold ink.
        int lineHeight = (int) Math.ceil(paint.getFontMetrics().descent - paint.getFontMetrics().top) - 1;
        assertTrue(inked(screen, 10, 20 + lineHeight + 5, 310, 20 + 2 * lineHeight - 5, Color.WHITE));
        // Nothing is drawn to the right of the box.
        assertFalse(inked(screen, 311, 20, 480, 220, Color.BLACK));

        // Single line, password: spaced dots drawn, not the letters.
        openface.modifyBitmap(10, 20, 300, 200);
        // modifyBitmap has just re-whitened the box, so only the dots show.
        openface.modifyBitmap2("abc", 10, 20, 300, 200, 15f, 1, 0);
        float dotW = paint.measureText("\u2022");
        for (int k = 0; k < 3; k++) {
            // Right edge of dot k is the box x of 10, plus 3, plus k steps of dotW + 5, plus dotW.
            float right = 10 + 3 + k * (dotW + 5) + dotW;
            assertTrue(inked(screen, (int) (right - dotW), 20, (int) right, 20 + lineHeight, Color.WHITE));
            assertFalse(inked(screen, (int) right + 1, 20, (int) right + 4, 220, Color.WHITE));
        }

        // Before the surface is ready the box draws nothing on screen; the block is in the frame.
        screenOf(openface).surfaceReady = false;
        // Posts are counted before the calls so that any drawing on screen would show as an
        // increase.
        int posts = screenOf(openface).posts;
        openface.modifyBitmap(20, 30, 40, 40);
        openface.modifyBitmap2("abc", 10, 20, 300, 200, 15f, 0, 1);
        assertEquals(posts, screenOf(openface).posts);
        // (59, 69) is the last pixel of the 40 by 40 block at (20, 30).
        assertEquals(Color.WHITE, ShadowOpenface.mainBuf.getPixel(59, 69));

        // The status and typed text are handed to the engine unchanged.
        openface.onImClose(1, "typed");
        assertEquals(Integer.valueOf(1), ShadowOpenface.imOk);
        assertEquals("typed", ShadowOpenface.imText);
    }

    @Test
    public void linesBreakPastTheBoxWidthAndAtNewlines() {
        Openface openface = new Openface(activity, 480, 800, 1f);
        openface.notifyAppwh(480, 800);
        Paint paint = new Paint();
        paint.setTextSize(20);
        float[] widths = new float[2];
        paint.getTextWidths("ab", widths);
        // The box width is the two characters' widths, each rounded up, so "ab" exactly fills it.
        int fill = (int) Math.ceil(widths[0]) + (int) Math.ceil(widths[1]);
        // A line that exactly fills the box stays whole; one more character starts the next.
        openface.modifyBitmap2("abab", 0, 0, fill, 100, 20f, 0, 1);
        assertEquals(List.of("ab", "ab"), lines(openface));
        openface.modifyBitmap2("ab\ncd", 0, 0, 400, 100, 20f, 0, 1);
        assertEquals(List.of("ab", "cd"), lines(openface));
        // A box narrower than one character holds one character a line.
        openface.modifyBitmap2("ab", 0, 0, 1, 100, 20f, 0, 1);
        // Even a 1-pixel box takes one character per line rather than giving empty lines.
        assertEquals(List.of("a", "b"), lines(openface));
    }

    @Test
    public void imagesAreDecodedInTheAskedConfigAndZoomed() throws Exception {
        Openface openface = new Openface(activity, 480, 800, 1f);
        // An 8 by 6 red image, encoded as PNG and also written to a file, so both decode paths get
        // the same bytes.
        Bitmap source = Bitmap.createBitmap(8, 6, Bitmap.Config.RGB_565);
        source.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] data = png.toByteArray();
        File file = temp.newFile("img.png");
        Files.write(file.toPath(), data);

        // The last argument picks the config: 4 gives ARGB_8888, while 3 and 0 give RGB_565.
        assertEquals(Bitmap.Config.ARGB_8888, openface.decodeImgBybuf(data, data.length, 4).getConfig());
        assertEquals(Bitmap.Config.RGB_565, openface.decodeImgBybuf(data, data.length, 3).getConfig());
        assertEquals(Bitmap.Config.RGB_565, openface.decodeImgBybuf(data, data.length, 0).getConfig());
        assertEquals(Bitmap.Config.ARGB_8888, openface.decodeImgByfile(file.getPath(), 4).getConfig());
        Bitmap decoded = openface.decodeImgByfile(file.getPath(), 3);
        assertEquals(Bitmap.Config.RGB_565, decoded.getConfig());
        // The centre pixel survives the round trip as red.
        assertEquals(Color.RED, decoded.getPixel(4, 3));

        // Zooming stretches the image to exactly 16 by 3, without keeping the aspect ratio, and
        // the corner stays red.
        Bitmap zoomed = Openface.zoomBitmap(decoded, 16, 3);
        assertEquals(16, zoomed.getWidth());
        assertEquals(3, zoomed.getHeight());
        assertEquals(Color.RED, zoomed.getPixel(15, 2));
    }

    @Test
    public void fileHelpersMakeFindAndRemoveFolders() throws Exception {
        String root = temp.getRoot().getPath();
        String deep = root + "/a/b/c";
        assertTrue(Openface.dirMk(deep));
        // dirMk makes every missing level and reports false when the folder is already there.
        assertFalse(Openface.dirMk(deep));
        assertTrue(new File(deep, "f.txt").createNewFile());
        // Spaces around the path are trimmed before the check.
        assertTrue(Openface.fileExist(" " + deep + "/f.txt "));
        assertTrue(Openface.dirExist(deep));
        assertFalse(Openface.dirExist(deep + "/f.txt"));
        // Removal is recursive: a goes with b, c and the file inside.
        assertTrue(Openface.dirRemove(root + "/a"));
        assertFalse(Openface.fileExist(root + "/a"));
        assertFalse(Openface.dirRemove(root + "/a"));
        // Null and blank paths give false rather than throwing.
        for (String none : new String[] {null, "  "}) {
            assertFalse(Openface.fileExist(none));
            assertFalse(Openface.dirExist(none));
        }
        assertFalse(Openface.dirMk(null));
        assertFalse(Openface.dirRemove(null));
    }

    @Test
    public void eventsReachTheEngine() {
        Openface openface = new Openface(activity, 480, 800, 1f);
        // Answers the shadow returns, so the forwarded calls' results can be told apart.
        ShadowOpenface.eventMsgAnswer = 42;
        ShadowOpenface.back2TableAnswer = 9;
        ShadowOpenface.updateStr = "v2";
        byte[] payload = {1, 2};
        openface.postEvent(PortEvent.JEVENT_SUSPEND);
        assertEquals(42, openface.postEvent(PortEvent.JEVENT_KEY_DOWN, PortEvent.MKEY_BACK, payload));
        Openface.postMusicEvent(PortEvent.JEVENT_EXIT);
        assertEquals(9, Openface.back2Table());
        assertEquals("v2", openface.getUpdatestr());
        openface.updateAll();
        openface.onTimerEvent();
        // Each call is recorded once, with its arguments in the order given.
        assertEquals(List.of(PortEvent.JEVENT_SUSPEND), ShadowOpenface.postedEvents);
        assertArrayEquals(new Object[] {PortEvent.JEVENT_KEY_DOWN, PortEvent.MKEY_BACK, payload},
                ShadowOpenface.eventMsgs.get(0));
        assertEquals(List.of(PortEvent.JEVENT_EXIT), ShadowOpenface.musicEvents);
        assertEquals(1, ShadowOpenface.updateAllCount);
        assertEquals(1, ShadowOpenface.timerTicks);
    }
}
