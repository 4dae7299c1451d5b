package com.bravoza.app;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests read off the launcher's window, as a player would see it. */
final class Screen {
    /** The folder under files/ where the launcher keeps the installed game. */
    static final String GAME_FOLDER = "Project IGI";

    private Screen() {}

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        }
        return found;
    }

    static <T extends View> T view(Activity activity, Class<T> type) {
        return views(activity.getWindow().getDecorView(), type).get(0);
    }

    static Button button(Activity activity, String text) {
        for (Button b : views(activity.getWindow().getDecorView(), Button.class)) {
            if (b.getText().toString().equals(text)) return b;
        }
        throw new AssertionError("no button " + text);
    }

    static boolean shows(Activity activity, String text) {
        for (TextView t : views(activity.getWindow().getDecorView(), TextView.class)) {
            if (t.getText().toString().equals(text)) return true;
        }
        return false;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the start-up install to end: the launcher then asks for the game folder or has verified it. */
    static void awaitInstall(Activity activity) {
        waitFor("the start-up install", () -> shows(activity, "SELECT GAME FOLDER TO CONTINUE")
                || shows(activity, "GAME FILES VERIFIED & READY!"));
    }

    /** Puts a game folder with the given top-level entries (a dotted name is a file) under files/. */
    static void installGame(File filesDir, String... names) throws IOException {
        File game = new File(filesDir, GAME_FOLDER);
        for (String name : names) {
            File f = new File(game, name);
            if (name.contains(".")) {
                f.getParentFile().mkdirs();
                f.createNewFile();
            } else {
                f.mkdirs();
            }
        }
    }
}
