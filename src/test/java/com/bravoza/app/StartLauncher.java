package com.bravoza.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not a test: runs MainActivity in Robolectric as a user starts it on a landscape phone,
 * prints the launcher's status line once the start-up install is done and writes a picture of the
 * window to target/screen.png. Run it with `mvn -q test -Dtest=StartLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("statusText");
        field.setAccessible(true);
        TextView status = (TextView) field.get(activity);
        Screen.waitFor("the start-up install", () -> !status.getText().toString().endsWith("..."));
        System.out.println("Status: " + status.getText());

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: target/screen.png");
    }
}
