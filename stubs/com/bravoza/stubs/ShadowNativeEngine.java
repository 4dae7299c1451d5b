package com.bravoza.stubs;

import android.view.Surface;

import com.bravoza.app.NativeEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native game engine under Robolectric, the host: the engine library is not part
 * of this project and is not rebuilt. It shadows every native method of NativeEngine, keeps the
 * state that the activity asks about and records each call with its arguments.
 */
@Implements(NativeEngine.class)
public class ShadowNativeEngine {

    /** One call that the engine was handed. */
    public record Call(String method, List<Object> args) {}

    private static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean running;
    private static volatile boolean refuseNextStart;
    private static volatile boolean keyboardRequested;
    private static volatile boolean textFieldFocused;

    /** The calls so far, oldest first. */
    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The calls of one method so far, oldest first. */
    public static List<Call> calls(String method) {
        return calls().stream().filter(c -> c.method().equals(method)).toList();
    }

    /** The next nativeStartGame returns false and starts nothing. */
    public static void refuseNextStart() {
        refuseNextStart = true;
    }

    /** Ends the game as a player who picks Quit would. */
    public static void quitGame() {
        running = false;
    }

    public static void setTextFieldFocused(boolean focused) {
        textFieldFocused = focused;
    }

    /** Forgets the calls and the state; a test calls it first, as Robolectric resets no custom shadow. */
    public static void reset() {
        calls.clear();
        running = false;
        refuseNextStart = false;
        keyboardRequested = false;
        textFieldFocused = false;
    }

    private static void record(String method, Object... args) {
        calls.add(new Call(method, Arrays.asList(args)));
    }

    @Implementation
    protected static boolean nativeStartGame(Surface surface, int width, int height, String gameDir, String libDir, String cmdLine) {
        record("nativeStartGame", surface, width, height, gameDir, libDir, cmdLine);
        running = !refuseNextStart;
        refuseNextStart = false;
        return running;
    }

    @Implementation
    protected static void nativeOnSurfaceRecreated(Surface surface, int width, int height) {
        record("nativeOnSurfaceRecreated", surface, width, height);
    }

    @Implementation
    protected static void nativeOnSurfaceChanged(int width, int height) {
        record("nativeOnSurfaceChanged", width, height);
    }

    @Implementation
    protected static void nativeOnSurfaceDestroyed() {
        record("nativeOnSurfaceDestroyed");
    }

    @Implementation
    protected static void nativeOnTouch(int action, int pointerId, float x, float y) {
        record("nativeOnTouch", action, pointerId, x, y);
    }

    @Implementation
    protected static void nativeOnGyro(float rx, float ry) {
        record("nativeOnGyro", rx, ry);
    }

    @Implementation
    protected static void nativeOnKey(int keyCode, boolean isDown) {
        record("nativeOnKey", keyCode, isDown);
    }

    @Implementation
    protected static void nativeOnText(String text) {
        record("nativeOnText", text);
    }

    @Implementation
    protected static boolean nativeIsKeyboardRequested() {
        record("nativeIsKeyboardRequested");
        return keyboardRequested;
    }

    @Implementation
    protected static boolean nativeIsTextFieldFocused() {
        record("nativeIsTextFieldFocused");
        return textFieldFocused;
    }

    @Implementation
    protected static boolean nativeIsGameRunning() {
        record("nativeIsGameRunning");
        return running;
    }

    @Implementation
    protected static void nativeSetKeyboardRequested(boolean requested) {
        record("nativeSetKeyboardRequested", requested);
        keyboardRequested = requested;
    }

    @Implementation
    protected static void nativeShutdown() {
        record("nativeShutdown");
        running = false;
    }
}
