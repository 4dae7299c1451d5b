package com.bravoza.app;

import static com.bravoza.app.Screen.awaitInstall;
import static com.bravoza.app.Screen.button;
import static com.bravoza.app.Screen.installGame;
import static com.bravoza.app.Screen.view;
import static com.bravoza.app.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogExportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void playSavesTheLogToDownloads() throws Exception {
        installGame(context.getFilesDir(), "common", "missions", "weapons");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        awaitInstall(activity);
        activity.surfaceCreated(view(activity, SurfaceView.class).getHolder());
        button(activity, "PLAY").performClick();

        waitFor("the saved-log toast", () -> "Logs saved to Downloads/bravoza_logs.txt".equals(ShadowToast.getTextOfLatestToast()));
        List<InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("bravoza_logs.txt", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try (InputStream saved = context.getContentResolver().openInputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"))) {
            String log = new String(saved.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(log, log.contains("I/BravoZa: Calling nativeStartGame: "));
            assertTrue(log, log.contains("I/BravoZa: Loaded launcher background from: img.png"));
        }
    }
}
