package com.bravoza.app;

import static com.bravoza.app.Screen.awaitInstall;
import static com.bravoza.app.Screen.button;
import static com.bravoza.app.Screen.installGame;
import static com.bravoza.app.Screen.view;
import static com.bravoza.app.Screen.waitFor;
import static com.bravoza.stubs.ShadowNativeEngine.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bravoza.stubs.ShadowNativeEngine;
import com.bravoza.stubs.ShadowNativeEngine.Call;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SurfaceView surfaceView;
    /** The view's holder, with a surface in it as the system would give. */
    private final Surface surface = new Surface();
    private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
        @Override public Surface getSurface() {
            return surface;
        }

        @Override public Rect getSurfaceFrame() {
            return new Rect(0, 0, 2400, 1080);
        }
    };

    @Before
    public void resetEngine() {
        ShadowNativeEngine.reset();
    }

    /** Each Play exports the log two seconds later: its toast is awaited, so it lands in no later test. */
    @After
    public void closeActivity() {
        waitFor("the log exports", () -> ShadowToast.shownToastCount() >= calls("nativeStartGame").size());
        if (controller != null && !activity.isDestroyed()) controller.destroy();
    }

    /** Installs the given game entries, starts the activity as the system does and hands it a surface. */
    private void launch(String... gameEntries) throws Exception {
        installGame(context.getFilesDir(), gameEntries);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        awaitInstall(activity);
        surfaceView = view(activity, SurfaceView.class);
        activity.surfaceCreated(holder);
    }

    private void launch() throws Exception {
        launch("common", "missions", "weapons");
    }

    private void play() throws Exception {
        launch();
        button(activity, "PLAY").performClick();
    }

    private static List<Object> last(String method) {
        List<Call> found = calls(method);
        return found.get(found.size() - 1).args();
    }

    /** The arguments of each call of one method so far, oldest first. */
    private static List<List<Object>> args(String method) {
        return calls(method).stream().map(Call::args).toList();
    }

    private static List<List<Object>> keys() {
        return args("nativeOnKey");
    }

    private void pressKey(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playStartsTheEngineOnceOnTheHeldSurface() throws Exception {
        play();
        List<Object> args = last("nativeStartGame");
        int w = surfaceView.getWidth(), h = surfaceView.getHeight();
        assertSame(surface, args.get(0));
        assertEquals(Arrays.asList(Math.max(w, h), Math.min(w, h), context.getFilesDir().getAbsolutePath(),
                context.getApplicationInfo().nativeLibraryDir, "-vulkan"), args.subList(1, 6));
        assertTrue(w < h);
        ShadowLooper.idleMainLooper();
        assertFalse(button(activity, "PLAY").isShown());
        button(activity, "PLAY").performClick();
        assertEquals(1, calls("nativeStartGame").size());
    }

    @Test
    public void playAfterChoosingWebgpuStartsTheWebgpuRenderer() throws Exception {
        launch();
        button(activity, "WEBGPU").performClick();
        button(activity, "PLAY").performClick();
        assertEquals("-webgpu", last("nativeStartGame").get(5));
    }

    @Test
    public void playBeforeTheGameFilesAreVerifiedStartsNothing() throws Exception {
        launch(new String[0]);
        button(activity, "PLAY").performClick();
        assertTrue(calls("nativeStartGame").isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please select a valid"));
    }

    @Test
    public void aStartThatTheEngineRefusesCanBeRetried() throws Exception {
        ShadowNativeEngine.refuseNextStart();
        play();
        button(activity, "PLAY").performClick();
        assertEquals(2, calls("nativeStartGame").size());
        assertTrue(NativeEngine.nativeIsGameRunning());
    }

    @Test
    public void theEngineStoppingInTheForegroundClosesTheApp() throws Exception {
        play();
        waitFor("the watcher to see the game run", () -> calls("nativeIsGameRunning").size() >= 2);
        ShadowNativeEngine.quitGame();
        waitFor("the app to close", activity::isFinishing);
    }

    @Test
    public void theEngineStoppingWhilePausedLeavesTheAppOpen() throws Exception {
        play();
        waitFor("the watcher to see the game run", () -> calls("nativeIsGameRunning").size() >= 2);
        controller.pause();
        ShadowNativeEngine.quitGame();
        int polls = calls("nativeIsGameRunning").size();
        waitFor("the watcher to see the game stopped", () -> calls("nativeIsGameRunning").size() > polls + 1);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void surfaceChangesAreHandedOn() throws Exception {
        play();
        activity.surfaceCreated(holder);
        assertEquals(List.of(surface, 2400, 1080), last("nativeOnSurfaceRecreated"));
        activity.surfaceChanged(holder, 0, 1080, 2400);
        assertEquals(List.of(2400, 1080), last("nativeOnSurfaceChanged"));
        activity.surfaceDestroyed(holder);
        assertEquals(1, calls("nativeOnSurfaceDestroyed").size());
    }

    @Test
    public void touchesReachTheEngineOnlyAfterPlay() throws Exception {
        launch();
        long t = SystemClock.uptimeMillis();
        surfaceView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        assertTrue(calls("nativeOnTouch").isEmpty());

        button(activity, "PLAY").performClick();
        surfaceView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[0].id = 0;
        ids[1].id = 3;
        at[0].x = 15f;
        at[0].y = 25f;
        at[1].x = 100f;
        at[1].y = 200f;
        surfaceView.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0));
        assertEquals(List.of(
                List.of(MotionEvent.ACTION_DOWN, 0, 10f, 20f),
                List.of(MotionEvent.ACTION_MOVE, 0, 15f, 25f),
                List.of(MotionEvent.ACTION_MOVE, 3, 100f, 200f)), args("nativeOnTouch"));
    }

    @Test
    public void keysGoToTheEngineAndBackIsOneTap() throws Exception {
        play();
        pressKey(KeyEvent.KEYCODE_BUTTON_A);
        pressKey(KeyEvent.KEYCODE_BACK);
        assertEquals(List.of(
                List.of(KeyEvent.KEYCODE_BUTTON_A, true), List.of(KeyEvent.KEYCODE_BUTTON_A, false),
                List.of(KeyEvent.KEYCODE_BACK, true), List.of(KeyEvent.KEYCODE_BACK, false)), keys());
    }

    @Test
    public void gyroSamplesBecomeAngleChanges() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyro);
        play();
        float[] rate = {2f, -1f, 0f};
        for (long ns : new long[] {1_000_000_000L, 1_005_000_000L, 1_200_000_000L}) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(gyro).setValues(rate).setTimestamp(ns).build());
        }
        assertEquals(List.of(List.of(-2f * 0.005f, 1f * 0.005f)), args("nativeOnGyro"));
    }

    @Test
    public void theSoftKeyboardFollowsTheEngine() throws Exception {
        play();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        NativeEngine.nativeSetKeyboardRequested(true);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        EditText input = view(activity, EditText.class);
        input.append("go");
        input.getText().delete(1, 2);
        assertEquals(List.of("go"), last("nativeOnText"));
        assertEquals(List.of(List.of(KeyEvent.KEYCODE_DEL, true), List.of(KeyEvent.KEYCODE_DEL, false)), keys());

        pressKey(KeyEvent.KEYCODE_BACK);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(NativeEngine.nativeIsKeyboardRequested());
    }

    @Test
    public void pauseTapsBackAndDestroyShutsTheEngineDown() throws Exception {
        play();
        NativeEngine.nativeSetKeyboardRequested(true);
        controller.pause();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(List.of(List.of(KeyEvent.KEYCODE_BACK, true), List.of(KeyEvent.KEYCODE_BACK, false)), keys());
        assertFalse(NativeEngine.nativeIsKeyboardRequested());
        controller.stop().destroy();
        assertEquals(1, calls("nativeShutdown").size());
    }
}
