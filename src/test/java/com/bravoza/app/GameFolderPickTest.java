package com.bravoza.app;

import static com.bravoza.app.Screen.GAME_FOLDER;
import static com.bravoza.app.Screen.awaitInstall;
import static com.bravoza.app.Screen.button;
import static com.bravoza.app.Screen.shows;
import static com.bravoza.app.Screen.view;
import static com.bravoza.app.Screen.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.ProgressBar;

import com.bravoza.stubs.FolderDocumentsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class GameFolderPickTest {
    private static final String AUTHORITY = "com.bravoza.stubs.documents";
    private final Context context = RuntimeEnvironment.getApplication();
    private File picked;
    private File installed;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        picked = new File(context.getCacheDir(), "picked");
        installed = new File(context.getFilesDir(), GAME_FOLDER);
        activity = Robolectric.setupActivity(MainActivity.class);
        awaitInstall(activity);
    }

    private void write(String name, int size) throws Exception {
        File file = new File(picked, name);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
    }

    /** Picks the folder in the system picker as a player would, and waits for the result. */
    private void pick(String result) {
        button(activity, "SELECT GAME FOLDER").performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, picked.getAbsolutePath());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        waitFor(result, () -> shows(activity, result));
    }

    private List<Path> tree(File root) throws Exception {
        try (var files = Files.walk(root.toPath())) {
            return files.filter(Files::isRegularFile).map(root.toPath()::relativize).sorted().toList();
        }
    }

    @Test
    public void aGameFolderIsCopiedWholeAndEnablesPlay() throws Exception {
        write("COMMON/models/soldier.bin", 300_000);
        write("Missions/m1/level.dat", 1_000);
        write("IGI.exe", 50);
        write("readme.txt", 10);
        pick("GAME FILES VERIFIED & READY!");
        assertEquals(tree(picked), tree(installed));
        for (Path file : tree(picked)) {
            assertArrayEquals(Files.readAllBytes(picked.toPath().resolve(file)), Files.readAllBytes(installed.toPath().resolve(file)));
        }
        assertEquals(100, view(activity, ProgressBar.class).getProgress());
        assertTrue(button(activity, "PLAY").isEnabled());
    }

    @Test
    public void aFolderWithOneKnownNameIsRefused() throws Exception {
        write("common/textures.res", 100);
        write("readme.txt", 10);
        pick("INVALID GAME FOLDER");
        assertFalse(installed.exists());
        assertFalse(button(activity, "PLAY").isEnabled());
    }

    @Test
    public void pickingAgainRewritesOnlyFilesWhoseLengthChanged() throws Exception {
        write("common/textures.res", 100);
        write("weapons/ak47.dat", 200);
        write("config.qvm", 20);
        pick("GAME FILES VERIFIED & READY!");
        File same = new File(installed, "common/textures.res");
        File changed = new File(installed, "weapons/ak47.dat");
        Files.write(same.toPath(), new byte[100]);
        Files.write(changed.toPath(), new byte[5]);
        pick("GAME FILES VERIFIED & READY!");
        assertArrayEquals(new byte[100], Files.readAllBytes(same.toPath()));
        assertArrayEquals(Files.readAllBytes(new File(picked, "weapons/ak47.dat").toPath()), Files.readAllBytes(changed.toPath()));
    }
}
