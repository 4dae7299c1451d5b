/*
 * Exposes the native engine's entry points as static JNI methods and loads the shared library
 * once, when the class is first initialized. Callers start the engine with a surface and directory
 * paths, forward surface lifecycle changes, touch, gyro, key and text input, poll keyboard and
 * focus state, and finally shut down.
 */
package com.bravoza.app;

import android.util.Log;
import android.view.Surface;

/**
 * Bridge do natywnej biblioteki libprojectigi.so.
 */
public final class NativeEngine {
    private static final String TAG = "BravoZa";

    static {
        try {
            System.loadLibrary("projectigi");
            Log.i(TAG, "Successfully loaded native NDK library libprojectigi.so");
        } catch (UnsatisfiedLinkError e) {
            // A load failure is only logged, so the class still initializes and any later native
            // call throws UnsatisfiedLinkError.
            Log.e(TAG, "Failed to load native library libprojectigi.so", e);
        }
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private NativeEngine() {}

    // Uruchamianie silnika
    public static native boolean nativeStartGame(Surface surface, int width, int height, String gameDir, String libDir, String cmdLine);

    // Cykl życia Surface
    public static native void nativeOnSurfaceRecreated(Surface surface, int width, int height);
    /**
     * Unlike nativeOnSurfaceRecreated, this passes only the new dimensions, with no Surface.
     */
    public static native void nativeOnSurfaceChanged(int width, int height);
    public static native void nativeOnSurfaceDestroyed();

    // Wejście kontrolerów
    public static native void nativeOnTouch(int action, int pointerId, float x, float y);
    public static native void nativeOnGyro(float rx, float ry);
    public static native void nativeOnKey(int keyCode, boolean isDown);

    // Wejście tekstowe
    public static native void nativeOnText(String text);

    // Odpytywanie silnika o stan klawiatury i pola tekstowego
    public static native boolean nativeIsKeyboardRequested();
    public static native boolean nativeIsTextFieldFocused();
    public static native boolean nativeIsGameRunning();

    public static native void nativeSetKeyboardRequested(boolean requested);

    // Zamykanie silnika
    public static native void nativeShutdown();
}
