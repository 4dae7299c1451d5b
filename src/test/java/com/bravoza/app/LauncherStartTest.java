package com.bravoza.app;

import static com.bravoza.app.Screen.awaitInstall;
import static com.bravoza.app.Screen.button;
import static com.bravoza.app.Screen.installGame;
import static com.bravoza.app.Screen.shows;
import static com.bravoza.app.Screen.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
    private static final int SELECTED = Color.rgb(57, 227, 101);
    private final Context context = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        awaitInstall(activity);
        return activity;
    }

    @Test
    public void firstStartExtractsThePayloadAndAsksForTheGameFolder() throws Exception {
        MainActivity activity = start();
        File files = context.getFilesDir();
        assertTrue(new File(files, ".installed_v22_perm_on_start").exists());
        assertTrue(new File(files, "managed/PLACEHOLDER.txt").isFile());
        assertTrue(new File(files, "Assets/PLACEHOLDER.txt").isFile());
        assertTrue(new File(files, "managed/Assets/PLACEHOLDER.txt").isFile());
        try (InputStream packaged = context.getAssets().open("img.png")) {
            assertArrayEquals(packaged.readAllBytes(), Files.readAllBytes(new File(files, "img.png").toPath()));
        }
        assertTrue(shows(activity, "SELECT GAME FOLDER TO CONTINUE"));
        assertFalse(button(activity, "PLAY").isEnabled());
    }

    @Test
    public void installedGameWithThreeKnownNamesEnablesPlay() throws Exception {
        installGame(context.getFilesDir(), "Common", "missions", "config.qvm", "readme.txt");
        MainActivity activity = start();
        assertTrue(shows(activity, "GAME FILES VERIFIED & READY!"));
        assertTrue(button(activity, "PLAY").isEnabled());
    }

    @Test
    public void installedGameWithTwoKnownNamesLeavesPlayDisabled() throws Exception {
        installGame(context.getFilesDir(), "common", "missions", "readme.txt");
        MainActivity activity = start();
        assertTrue(shows(activity, "SELECT GAME FOLDER TO CONTINUE"));
        assertFalse(button(activity, "PLAY").isEnabled());
    }

    @Test
    public void chosenRendererIsKeptForTheNextStart() {
        MainActivity first = start();
        button(first, "WEBGPU").performClick();
        MainActivity second = start();
        assertEquals(SELECTED, fill(button(second, "WEBGPU")));
        assertNotEquals(SELECTED, fill(button(second, "VULKAN")));
    }

    private static int fill(Button button) {
        return ((GradientDrawable) button.getBackground()).getColor().getDefaultColor();
    }
}
