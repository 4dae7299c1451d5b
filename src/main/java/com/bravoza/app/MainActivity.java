/*
 * Runs a landscape, full-screen launcher that prepares bundled files in app storage, copies a
 * user-chosen game folder into internal storage, and then hands a SurfaceView's surface to
 * NativeEngine. onCreate builds the splash panel and starts prepareAssetsAndStart on a worker
 * thread. The folder picker's result feeds processAndCopyGameFolder on another thread, and that
 * method enables PLAY through updatePlayButtonState when the copy succeeds. PLAY can start the
 * engine only after surfaceCreated has stored a holder in pendingHolder. Once the engine runs,
 * isGameStarted gates all touch, key, gyro and soft-keyboard forwarding, while the surface
 * callbacks, lifecycle methods and a polling quit watcher keep the engine in step with the window.
 */
package com.bravoza.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The activity is its own SurfaceHolder.Callback, so the SurfaceView's create, change and destroy
 * events arrive in surfaceCreated, surfaceChanged and surfaceDestroyed below.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "BravoZa";
    /**
     * Forms part of the marker file name in prepareAssetsAndStart. A new value makes the next
     * start treat the install as fresh, delete the old managed and Assets folders, and extract
     * them again.
     */
    private static final String ASSET_VERSION = "v22_perm_on_start";
    /**
     * Matched in onActivityResult to recognise the folder picker's answer among other activity
     * results.
     */
    private static final int REQUEST_SELECT_GAME_FOLDER = 2001;
    private static final int REQUEST_STORAGE_PERMISSIONS = 1002;

    private static final String PREFS_NAME = "bravoza_prefs";
    /**
     * Holds the renderer choice across launches. Both onCreate and setRendererBackend reduce any
     * stored value other than "webgpu" to "vulkan", so only those two strings reach the command
     * line built in startGameWithHolder.
     */
    private static final String PREF_RENDERER_BACKEND = "renderer_backend";
    private String rendererBackend = "vulkan";
    
    private FrameLayout rootLayout;
    private SurfaceView surfaceView;
    private SensorManager sensorManager;
    private Sensor gyroSensor;
    private SensorEventListener gyroListener;
    private EditText hiddenInput;

    private FrameLayout splashLayout;
    private ProgressBar progressBar;
    private TextView statusText;
    private Button playBtn;
    private Button selectFolderBtn;
    private Button vulkanBtn;
    private Button webGpuBtn;
    
    private boolean isExtracted = false;
    /**
     * Mirrors whether PLAY is enabled, and onPlayButtonClicked checks it as well. Only
     * updatePlayButtonState writes it.
     */
    private boolean isGameFolderVerified = false;
    private volatile boolean isGameStarted = false;
    /**
     * Holder of the live surface, set in surfaceCreated and cleared in surfaceDestroyed.
     * launchGameNow does nothing while it is null.
     */
    private SurfaceHolder pendingHolder = null;
    /**
     * Copy progress counters, reset and advanced only on the folder-copy thread.
     * reportCopyProgress hands copies of them to the UI thread. A lastProgressUiMs of 0 lets the
     * first report through the 150 ms throttle.
     */
    private long copyTotalBytes = 0;
    private long copyDoneBytes = 0;
    private long lastProgressUiMs = 0;

    /**
     * Sensor timestamp of the previous gyro sample, in nanoseconds. A value of 0 means there is no
     * baseline yet, so the next sample only records one. onPause resets it so the gap spent in the
     * background is never turned into motion.
     */
    private long lastGyroTimestampNs = 0;
    /**
     * True while this code has asked the IME to show. updateImeVisibility sets it,
     * hideSoftKeyboard clears it, and the text watcher turns shrinking text into DEL keys only
     * while it is true.
     */
    private boolean imeShown = false;
    /**
     * isResumed and isGameStarted are written on the main thread and read by the quit watcher.
     */
    private volatile boolean isResumed = false;
    /**
     * Set by onDestroy to end the watcher loop. startQuitWatcher clears it before starting a new
     * thread.
     */
    private volatile boolean quitWatcherStopped = false;
    private Thread quitWatcherThread = null;
    /**
     * Main-looper handler that reschedules imePoller every 250 ms until onDestroy removes its
     * callbacks.
     */
    private Handler imeHandler;
    private Runnable imePoller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allows both landscape orientations, following the sensor, so the long side stays
        // horizontal. The surface code also swaps width and height to match this.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Asks the system for a steady performance level instead of short bursts.
        getWindow().setSustainedPerformanceMode(true);

        String gameDir = getFilesDir().getAbsolutePath();
        if (savedInstanceState != null) {
            try {
                savedInstanceState.getString("engine_mode");
            } catch (Throwable t) {
                Log.w(TAG, "Safe savedInstanceState extra read bypassed.");
            }
        }

        Intent intent = getIntent();
        if (intent != null) {
            try {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String mapName = extras.getString("map_name");
                    if (mapName == null) {
                        Log.d(TAG, "map_name intent string is null, using fallback game directory: " + gameDir);
                    }
                    extras.getString("game_dir");
                } else {
                    Log.w(TAG, "Intent bundle is null, explicitly falling back to default string.");
                }
            } catch (Throwable t) {
                Log.e(TAG, "Failed to parse intent bundle safely.", t);
            }
        }
        // Asked before any UI exists. The result is not awaited, so startup goes on whatever the
        // user answers.
        requestStoragePermissionsOnStart();
        // Reads the stored backend. The next line maps anything unexpected, including a value
        // absent from older prefs, to "vulkan".
        rendererBackend = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(PREF_RENDERER_BACKEND, "vulkan");
        if (!"webgpu".equals(rendererBackend)) rendererBackend = "vulkan";

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        surfaceView = new SurfaceView(this);
        // Requests a 32-bit RGBA surface for the engine's output.
        surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        surfaceView.getHolder().addCallback(this);
        // Surface touches go to this activity's onTouchEvent. It returns false until the game
        // starts, so the view consumes nothing before then.
        surfaceView.setOnTouchListener((v, e) -> onTouchEvent(e));
        rootLayout.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Must run after rootLayout exists, because it adds the hidden EditText to it. It must
        // also run before splashLayout is added, so the 1x1 input sits under the splash in the
        // z-order.
        setupGyroAndKeyboard();

        // Launcher splash
        splashLayout = new FrameLayout(this);
        splashLayout.setBackgroundColor(Color.rgb(10, 12, 8));

        // Candidate background images, tried in order. A missing asset throws and is skipped, and
        // the first one that decodes to a bitmap wins. If none load, only the dark background
        // colour shows.
        String[] bgPaths = {"img.png", "public/img.png", "public/boot-bg.png", "boot-bg.png"};
        Bitmap bgBitmap = null;
        for (String path : bgPaths) {
            try (InputStream is = getAssets().open(path)) {
                bgBitmap = BitmapFactory.decodeStream(is);
                if (bgBitmap != null) {
                    Log.i(TAG, "Loaded launcher background from: " + path);
                    break;
                }
            } catch (Exception ignored) {}
        }
        if (bgBitmap != null) {
            ImageView bgImg = new ImageView(this);
            bgImg.setImageBitmap(bgBitmap);
            // Stretches the image to the splash size and ignores its aspect ratio.
            bgImg.setScaleType(ImageView.ScaleType.FIT_XY);
            splashLayout.addView(bgImg, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Floating launcher panel
        float density = getResources().getDisplayMetrics().density;
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        int padH = (int)(32 * density);
        int padV = (int)(24 * density);
        panel.setPadding(padH, padV, padH, padV);
        
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(Color.argb(225, 10, 22, 14));
        panelBg.setStroke((int)(2 * density), Color.rgb(57, 227, 101));
        panelBg.setCornerRadius(10 * density);
        panel.setBackground(panelBg);

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                (int)(540 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
        panelParams.gravity = Gravity.CENTER;

        TextView title = new TextView(this);
        title.setTextColor(Color.rgb(57, 227, 101));
        title.setTextSize(18);
        title.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        title.setLetterSpacing(0.12f);
        title.setGravity(Gravity.CENTER);
        title.setText("PROJECT I.G.I.: I'M GOING IN");
        panel.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setTextColor(Color.rgb(180, 205, 185));
        subtitle.setTextSize(11);
        subtitle.setTypeface(Typeface.MONOSPACE);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, (int)(4 * density), 0, (int)(16 * density));
        subtitle.setText("AUTHENTIC GAME FILES REQUIRED");
        panel.addView(subtitle);

        // Horizontal style so that processAndCopyGameFolder can switch it to a 0 to 100
        // determinate bar during a copy. Until then it animates indeterminately.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(57, 227, 101)));
        // The indeterminate drawable is tinted only from API 29 up, because BlendModeColorFilter
        // appeared there. Older devices keep the default colour for that animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            progressBar.getIndeterminateDrawable().setColorFilter(new BlendModeColorFilter(Color.rgb(57, 227, 101), BlendMode.SRC_IN));
        }
        LinearLayout.LayoutParams progParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(5 * density));
        progParams.bottomMargin = (int)(12 * density);
        panel.addView(progressBar, progParams);

        statusText = new TextView(this);
        statusText.setTextColor(Color.rgb(109, 184, 74));
        statusText.setTextSize(12);
        statusText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, 0, 0, (int)(18 * density));
        statusText.setText("INITIALIZING SYSTEM ASSEMBLIES...");
        panel.addView(statusText);

        TextView rendererTitle = new TextView(this);
        rendererTitle.setTextColor(Color.rgb(180, 205, 185));
        rendererTitle.setTextSize(10);
        rendererTitle.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        rendererTitle.setGravity(Gravity.CENTER);
        rendererTitle.setLetterSpacing(0.12f);
        rendererTitle.setPadding(0, 0, 0, (int)(6 * density));
        rendererTitle.setText("RENDERER");
        panel.addView(rendererTitle);

        LinearLayout backendRow = new LinearLayout(this);
        backendRow.setOrientation(LinearLayout.HORIZONTAL);
        backendRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams backendRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backendRowParams.bottomMargin = (int)(14 * density);
        panel.addView(backendRow, backendRowParams);

        vulkanBtn = new Button(this);
        vulkanBtn.setText("VULKAN");
        vulkanBtn.setTextSize(11);
        vulkanBtn.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        LinearLayout.LayoutParams vulkanParams = new LinearLayout.LayoutParams((int)(160 * density), (int)(40 * density));
        vulkanParams.rightMargin = (int)(12 * density);
        vulkanBtn.setOnClickListener(v -> setRendererBackend("vulkan"));
        backendRow.addView(vulkanBtn, vulkanParams);

        webGpuBtn = new Button(this);
        webGpuBtn.setText("WEBGPU");
        webGpuBtn.setTextSize(11);
        webGpuBtn.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        LinearLayout.LayoutParams webGpuParams = new LinearLayout.LayoutParams((int)(160 * density), (int)(40 * density));
        webGpuBtn.setOnClickListener(v -> setRendererBackend("webgpu"));
        backendRow.addView(webGpuBtn, webGpuParams);
        // Called after both buttons exist, since updateRendererButtons returns early while either
        // is null.
        updateRendererButtons();

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);

        selectFolderBtn = new Button(this);
        selectFolderBtn.setText("SELECT GAME FOLDER");
        selectFolderBtn.setTextSize(11);
        selectFolderBtn.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        selectFolderBtn.setTextColor(Color.WHITE);
        GradientDrawable selectBg = new GradientDrawable();
        selectBg.setColor(Color.rgb(20, 52, 28));
        selectBg.setStroke((int)(1.5f * density), Color.rgb(57, 227, 101));
        selectBg.setCornerRadius(6 * density);
        selectFolderBtn.setBackground(selectBg);
        LinearLayout.LayoutParams selectParams = new LinearLayout.LayoutParams((int)(220 * density), (int)(44 * density));
        selectParams.rightMargin = (int)(12 * density);
        selectFolderBtn.setOnClickListener(v -> openGameFolderPicker());
        buttonRow.addView(selectFolderBtn, selectParams);

        playBtn = new Button(this);
        playBtn.setText("PLAY");
        playBtn.setTextSize(13);
        playBtn.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams((int)(160 * density), (int)(44 * density));
        playBtn.setOnClickListener(v -> onPlayButtonClicked());
        buttonRow.addView(playBtn, playParams);

        panel.addView(buttonRow);

        splashLayout.addView(panel, panelParams);

        // Added last so the splash covers the surface until startGameWithHolder hides it.
        rootLayout.addView(splashLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(rootLayout);

        // PLAY starts disabled. Only a successful check in prepareAssetsAndStart or a completed
        // copy turns it on.
        updatePlayButtonState(false);
        applyImmersiveMode();

        // Launch asset synchronization
        new Thread(this::prepareAssetsAndStart).start();
    }

    /**
     * Below API 33 it requests write and read external storage together when either is missing. On
     * API 33 and up nothing is requested.
     */
    private void requestStoragePermissionsOnStart() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            boolean hasWrite = (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            boolean hasRead = (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (!hasWrite || !hasRead) {
                requestPermissions(new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                }, REQUEST_STORAGE_PERMISSIONS);
            }
        }
    }

    /**
     * Sets the verified flag right away on the calling thread and restyles PLAY on the UI thread.
     * runOnUiThread runs the block directly when the caller is already on that thread, as every
     * call here is. The enabled look uses a bright fill with a thicker stroke, and the disabled
     * look uses a dull fill and grey text.
     */
    private void updatePlayButtonState(boolean enabled) {
        isGameFolderVerified = enabled;
        float density = getResources().getDisplayMetrics().density;
        runOnUiThread(() -> {
            playBtn.setEnabled(enabled);
            GradientDrawable playBtnBg = new GradientDrawable();
            playBtnBg.setCornerRadius(6 * density);
            if (enabled) {
                playBtnBg.setColor(Color.rgb(57, 227, 101));
                playBtnBg.setStroke((int)(2 * density), Color.rgb(180, 255, 195));
                playBtn.setTextColor(Color.BLACK);
            } else {
                playBtnBg.setColor(Color.rgb(38, 48, 40));
                playBtnBg.setStroke((int)(1 * density), Color.rgb(65, 80, 68));
                playBtn.setTextColor(Color.rgb(100, 120, 105));
            }
            playBtn.setBackground(playBtnBg);
        });
    }

    /**
     * Normalises the choice to one of the two backends and saves it with apply(), which writes in
     * the background. The choice takes effect the next time startGameWithHolder builds its command
     * line.
     */
    private void setRendererBackend(String backend) {
        rendererBackend = "webgpu".equals(backend) ? "webgpu" : "vulkan";
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(PREF_RENDERER_BACKEND, rendererBackend).apply();
        updateRendererButtons();
    }

    private void updateRendererButtons() {
        if (vulkanBtn == null || webGpuBtn == null) return;
        float density = getResources().getDisplayMetrics().density;
        styleRendererButton(vulkanBtn, "vulkan".equals(rendererBackend), density);
        styleRendererButton(webGpuBtn, "webgpu".equals(rendererBackend), density);
    }

    /**
     * A selected button gets the bright fill, a 2 dp light stroke and black text. An unselected
     * one keeps the dark fill, a 1 dp grey stroke and grey text.
     */
    private void styleRendererButton(Button button, boolean selected, float density) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(6 * density);
        if (selected) {
            bg.setColor(Color.rgb(57, 227, 101));
            bg.setStroke((int)(2 * density), Color.rgb(180, 255, 195));
            button.setTextColor(Color.BLACK);
        } else {
            bg.setColor(Color.rgb(20, 52, 28));
            bg.setStroke((int)(1 * density), Color.rgb(65, 80, 68));
            button.setTextColor(Color.rgb(100, 120, 105));
        }
        button.setBackground(bg);
    }


    /**
     * Runs on the worker thread started in onCreate. If the marker file is missing, it does a full
     * reinstall and creates the marker only after every copy has succeeded, so a failure part-way
     * leaves no marker and the next start tries again. If the marker exists, it recopies managed
     * every time and restores the two Assets trees only when they are absent. In both cases it
     * ends by checking for an installed game folder and setting PLAY.
     */
    private void prepareAssetsAndStart() {
        File outDir = getFilesDir();
        File versionFile = new File(outDir, ".installed_" + ASSET_VERSION);
        
        if (!versionFile.exists()) {
            runOnUiThread(() -> statusText.setText("Extracting system assemblies..."));
            Log.i(TAG, "Extracting managed assets to " + outDir.getAbsolutePath());
            try {
                File oldManaged = new File(outDir, "managed");
                File oldAssets = new File(outDir, "Assets");
                // Removes the old trees first so files no longer present in the package do not
                // linger beside the new copies.
                deleteRecursively(oldManaged);
                deleteRecursively(oldAssets);

                File managedDir = new File(outDir, "managed");
                copyAssetFolder(getAssets(), "managed", managedDir);
                
                File assetsDir = new File(outDir, "Assets");
                copyAssetFolder(getAssets(), "public/Assets", assetsDir);
                
                File managedAssetsDir = new File(managedDir, "Assets");
                // The same public/Assets tree is placed both at the top of the files directory and
                // inside managed, so either location holds a full copy.
                copyAssetFolder(getAssets(), "public/Assets", managedAssetsDir);
                
                // Each of the four directories receives the same four files. copySingleAssetSafe
                // quietly skips any file that is absent under both of its asset paths.
                File[] targetDirs = {outDir, assetsDir, managedDir, managedAssetsDir};
                for (File targetDir : targetDirs) {
                    copySingleAssetSafe("img.png", new File(targetDir, "img.png"));
                    copySingleAssetSafe("public/loading.png", new File(targetDir, "loading.png"));
                    copySingleAssetSafe("public/boot-bg.png", new File(targetDir, "boot-bg.png"));
                    copySingleAssetSafe("managed/libopenal.so", new File(targetDir, "libopenal.so"));
                }

                // Written last, after all copies have succeeded. Its presence is what switches
                // later starts to the lighter sync branch.
                versionFile.createNewFile();
                Log.i(TAG, "Managed assemblies extraction completed.");
            } catch (Exception e) {
                Log.e(TAG, "Managed extraction error", e);
                runOnUiThread(() -> statusText.setText("Extraction error: " + e.getMessage()));
                // An extraction error stops here. The status text keeps the error, and PLAY stays
                // disabled for this launch.
                return;
            }
        } else {
            try {
                File managedDir = new File(outDir, "managed");
                // Overwrites every managed file on each start, so changed packaged files replace
                // older copies even when the marker exists.
                copyAssetFolder(getAssets(), "managed", managedDir);
                
                File assetsDir = new File(outDir, "Assets");
                File managedAssetsDir = new File(managedDir, "Assets");
                
                if (!assetsDir.exists()) {
                    copyAssetFolder(getAssets(), "public/Assets", assetsDir);
                }
                if (!managedAssetsDir.exists()) {
                    copyAssetFolder(getAssets(), "public/Assets", managedAssetsDir);
                }
            } catch (Exception e) {
                // A sync failure is only logged. Startup continues to the game folder check with
                // whatever files already exist.
                Log.w(TAG, "Managed sync error", e);
            }
        }

        isExtracted = true;

        // Check if game folder is already installed
        boolean gameFolderVerified = checkExistingGameFolder();
        runOnUiThread(() -> {
            if (gameFolderVerified) {
                statusText.setText("GAME FILES VERIFIED & READY!");
                updatePlayButtonState(true);
            } else {
                statusText.setText("SELECT GAME FOLDER TO CONTINUE");
                updatePlayButtonState(false);
            }
        });
    }

    /**
     * Looks for the installed copy under getFilesDir(). Each top-level entry's lower-cased name is
     * compared with eight expected names, and the break counts an entry at most once, whether it
     * is a file or a directory. For example, entries "Common", "MISSIONS" and "Sounds" give 3 and
     * pass, while only "common" and "weapons" give 2 and fail. A null listing counts as not
     * installed.
     */
    private boolean checkExistingGameFolder() {
        File gameFolder = new File(getFilesDir(), "Project IGI");
        if (gameFolder.exists() && gameFolder.isDirectory()) {
            String[] requiredFolders = {"common", "missions", "weapons", "menusystem", "sounds", "humanplayer", "config.qvm", "igi.exe"};
            File[] files = gameFolder.listFiles();
            if (files == null) return false;

            int matchCount = 0;
            for (File f : files) {
                String n = f.getName().toLowerCase();
                for (String r : requiredFolders) {
                    if (n.equals(r)) {
                        matchCount++;
                        break;
                    }
                }
            }
            // Require at least 3 matches to verify it is a real game directory
            return matchCount >= 3;
        }
        return false;
    }

    /**
     * Opens the system tree picker. The chosen folder returns to onActivityResult under
     * REQUEST_SELECT_GAME_FOLDER. If no activity can handle the intent, the exception is caught
     * and only a toast appears.
     */
    private void openGameFolderPicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_SELECT_GAME_FOLDER);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open folder picker", e);
            Toast.makeText(this, "Failed to open storage folder picker", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_GAME_FOLDER && resultCode == RESULT_OK && data != null) {
            Uri treeUri = data.getData();
            if (treeUri != null) {
                try {
                    // Keeps read access across restarts. If this fails, the copy still runs under
                    // the grant that came with the result.
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) {}

                statusText.setText("VERIFYING GAME FOLDER STRUCTURE...");
                progressBar.setVisibility(View.VISIBLE);
                // One copy at a time: the button comes back when this copy ends.
                selectFolderBtn.setEnabled(false);
                // The copy runs on its own thread. The finally block re-enables the picker button
                // even after an early return or an exception.
                new Thread(() -> {
                    try { processAndCopyGameFolder(treeUri); }
                    finally { runOnUiThread(() -> selectFolderBtn.setEnabled(true)); }
                }).start();
            }
        }
    }

    /**
     * Runs on the copy thread. It checks that the URI opens as an existing directory, applies the
     * same three-of-eight name test as checkExistingGameFolder, counts the tree's bytes, and then
     * copies it into the game folder under getFilesDir(). Only a full copy without an exception
     * enables PLAY. On failure the files copied so far stay in place, and a later attempt skips
     * those whose sizes already match.
     */
    private void processAndCopyGameFolder(Uri treeUri) {
        DocumentFile docDir = DocumentFile.fromTreeUri(this, treeUri);
        if (docDir == null || !docDir.exists() || !docDir.isDirectory()) {
            runOnUiThread(() -> {
                statusText.setText("INVALID FOLDER SELECTED");
                Toast.makeText(this, "Could not access selected folder", Toast.LENGTH_SHORT).show();
            });
            return;
        }

        DocumentFile[] files = docDir.listFiles();
        String[] requiredFolders = {"common", "missions", "weapons", "menusystem", "sounds", "humanplayer", "config.qvm", "igi.exe"};
        int matchCount = 0;
        for (DocumentFile f : files) {
            // The provider may report no name for an entry, so such entries are skipped rather
            // than compared.
            if (f.getName() != null) {
                String n = f.getName().toLowerCase();
                for (String r : requiredFolders) {
                    if (n.equals(r)) {
                        matchCount++;
                        break;
                    }
                }
            }
        }

        // At least three of the listed names must appear among the top-level entries, as
        // checkExistingGameFolder asks on the next start. Otherwise nothing is copied.
        if (matchCount < 3) {
            runOnUiThread(() -> {
                statusText.setText("INVALID GAME FOLDER");
                Toast.makeText(this, "Missing authentic Project I.G.I. game files in selected folder", Toast.LENGTH_LONG).show();
            });
            return;
        }

        runOnUiThread(() -> statusText.setText("COUNTING GAME FILES..."));
        // Walks the whole source tree once before copying so that the percentage has a fixed
        // denominator. For a large folder this walk can take a noticeable time, which is why the
        // status shows a counting message first.
        copyTotalBytes = countTreeBytes(docDir);
        // Resets the counters from any earlier attempt, so a second copy starts at 0%.
        copyDoneBytes = 0;
        lastProgressUiMs = 0;
        runOnUiThread(() -> {
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            statusText.setText("INSTALLING GAME FILES... 0%");
        });

        File targetGameFolder = new File(getFilesDir(), "Project IGI");
        try {
            if (!targetGameFolder.exists()) {
                targetGameFolder.mkdirs();
            }
            // Any IOException, including one from a nested directory, ends the whole copy and
            // lands in the catch below.
            copyDocumentTree(docDir, targetGameFolder);
            
            Log.i(TAG, "Game files successfully copied and verified.");
            runOnUiThread(() -> {
                progressBar.setProgress(100);
                statusText.setText("GAME FILES VERIFIED & READY!");
                updatePlayButtonState(true);
                Toast.makeText(this, "Project I.G.I. game files installed successfully!", Toast.LENGTH_LONG).show();
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to copy game files", e);
            runOnUiThread(() -> {
                statusText.setText("COPY ERROR: " + e.getMessage());
                Toast.makeText(this, "Failed to copy game files: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Sums file sizes depth-first through every subdirectory. Sizes are clamped at 0 so that no
     * reported length can lower the total, and entries that are neither files nor directories add
     * nothing.
     */
    private long countTreeBytes(DocumentFile src) {
        long bytes = 0;
        for (DocumentFile child : src.listFiles()) {
            if (child.isDirectory()) {
                bytes += countTreeBytes(child);
            } else if (child.isFile()) {
                bytes += Math.max(0, child.length());
            }
        }
        return bytes;
    }

    /**
     * Called after every chunk, so it throttles itself. With a zero total, such as an empty tree,
     * it returns at once, which also avoids dividing by zero. For example, 300 MB done of 1200 MB
     * gives 314572800 * 100 / 1258291200 = 25%. Below 100%, at most one UI update is posted per
     * 150 ms, while 100% always gets through.
     */
    private void reportCopyProgress() {
        if (copyTotalBytes <= 0) return;
        long now = SystemClock.uptimeMillis();
        int percent = (int) Math.min(100, (copyDoneBytes * 100) / copyTotalBytes);
        if (percent < 100 && (now - lastProgressUiMs) < 150) return;
        lastProgressUiMs = now;
        // Copies the counters into finals because the copy thread keeps changing the fields while
        // the posted runnable waits.
        final long done = copyDoneBytes;
        final long total = copyTotalBytes;
        runOnUiThread(() -> {
            progressBar.setProgress(percent);
            statusText.setText("INSTALLING GAME FILES... " + percent + "% (" +
                    formatMb(done) + " / " + formatMb(total) + ")");
        });
    }

    /**
     * Divides by 1048576 and rounds to a whole number of MB under Locale.US, so the digits do not
     * depend on the device locale. For example, 1572864 bytes is 1.5 MB and prints as "2 MB".
     */
    private static String formatMb(long bytes) {
        return String.format(java.util.Locale.US, "%.0f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Mirrors the document tree into dst, creating directories as it goes. A file whose local copy
     * already exists with the same length is not read again, but its size still counts toward
     * progress. Files are compared only by length, so an interrupted install resumes where it
     * stopped.
     */
    private void copyDocumentTree(DocumentFile src, File dst) throws IOException {
        if (!dst.exists()) {
            dst.mkdirs();
        }
        for (DocumentFile child : src.listFiles()) {
            if (child.isDirectory()) {
                File nextDst = new File(dst, child.getName());
                copyDocumentTree(child, nextDst);
            } else if (child.isFile()) {
                File outFile = new File(dst, child.getName());
                if (outFile.exists() && outFile.length() == child.length()) {
                    copyDoneBytes += Math.max(0, child.length());
                    reportCopyProgress();
                    continue;
                }
                try (InputStream is = getContentResolver().openInputStream(child.getUri());
                     OutputStream os = new FileOutputStream(outFile)) {
                    if (is != null) {
                        // Reads in 256 KiB chunks. Progress advances by the bytes actually read,
                        // so the total done matches the sum from countTreeBytes when the sizes are
                        // accurate.
                        byte[] buffer = new byte[262144];
                        int read;
                        while ((read = is.read(buffer)) != -1) {
                            os.write(buffer, 0, read);
                            copyDoneBytes += read;
                            reportCopyProgress();
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the flag as well as the button state, so a click that arrives just as PLAY is
     * disabled still does nothing.
     */
    private void onPlayButtonClicked() {
        if (!isGameFolderVerified) {
            Toast.makeText(this, "Please select a valid Project I.G.I. game folder first.", Toast.LENGTH_SHORT).show();
            return;
        }

        launchGameNow();
    }

    /**
     * This is the only path that starts the engine. If surfaceCreated has not yet stored a holder,
     * or the game is already running, it only updates the status text.
     */
    private void launchGameNow() {
        statusText.setText("STARTING " + ("webgpu".equals(rendererBackend) ? "WEBGPU" : "VULKAN") + " RENDERER...");
        if (pendingHolder != null && !isGameStarted) {
            startGameWithHolder(pendingHolder);
        }
    }

    /**
     * Runs on its own thread. It waits two seconds, reads the dumped log (-d prints and exits)
     * with timestamps into memory, and writes it as UTF-8 text named bravoza_logs.txt in
     * Downloads.
     */
    private void exportLogcatToDownloads() {
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                Process process = Runtime.getRuntime().exec("logcat -d -v time");
                BufferedReader bufferedReader = new BufferedReader(new java.io.InputStreamReader(process.getInputStream()));
                StringBuilder log = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line).append("\n");
                }
                String logcatText = log.toString();
                boolean success = false;
                // From API 29, the file goes through MediaStore. Any earlier entry with the same
                // display name is deleted first, so repeated exports replace the file instead of
                // adding copies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        android.content.ContentValues values = new android.content.ContentValues();
                        values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "bravoza_logs.txt");
                        values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                        values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
                        try { getContentResolver().delete(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, android.provider.MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"bravoza_logs.txt"}); } catch (Exception ignored) {}
                        Uri uri = getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                        if (uri != null) {
                            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                                if (os != null) {
                                    os.write(logcatText.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                                    success = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "MediaStore export failed, trying direct file fallback", e);
                    }
                }
                // Used below API 29, or when the MediaStore path failed or returned no URI or
                // stream. It writes straight into the public Downloads directory, replacing an
                // existing file. Errors here reach the outer catch and show the failure toast.
                if (!success) {
                    File targetDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
                    if (!targetDir.exists()) targetDir.mkdirs();
                    File outFile = new File(targetDir, "bravoza_logs.txt");
                    if (outFile.exists()) outFile.delete();
                    try (FileOutputStream fos = new FileOutputStream(outFile, false)) {
                        fos.write(logcatText.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                }
                Log.i(TAG, "Logcat exported successfully!");
                runOnUiThread(() -> Toast.makeText(this, "Logs saved to Downloads/bravoza_logs.txt", Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                Log.e(TAG, "Logcat export error", e);
                runOnUiThread(() -> Toast.makeText(this, "Failed to export logs: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Deletes children before their parent, because File.delete cannot remove a non-empty
     * directory. A missing path is not a directory and its delete simply returns false.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    /**
     * AssetManager.list returns an empty array for a plain file, so an empty listing is treated as
     * a file and copied, overwriting any existing copy. A non-empty listing is a directory and is
     * copied recursively. An asset path that does not exist also lists empty, so its open throws
     * an IOException to the caller.
     */
    private void copyAssetFolder(android.content.res.AssetManager assetManager, String fromAssetPath, File toPath) throws IOException {
        String[] files = assetManager.list(fromAssetPath);

        if (files == null || files.length == 0) {
            if (toPath.getParentFile() != null) toPath.getParentFile().mkdirs();
            try (InputStream is = assetManager.open(fromAssetPath);
                 OutputStream os = new FileOutputStream(toPath)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            }
        } else {
            if (!toPath.exists()) toPath.mkdirs();
            for (String file : files) {
                // Avoids a leading slash when the copy starts from the asset root, whose path is
                // "".
                String childAsset = fromAssetPath.isEmpty() ? file : fromAssetPath + "/" + file;
                File childTo = new File(toPath, file);
                copyAssetFolder(assetManager, childAsset, childTo);
            }
        }
    }

    /**
     * Copies one asset if it can be found under either its own path or an alias with the "public/"
     * prefix added or removed. For example, "public/loading.png" falls back to "loading.png", and
     * "img.png" falls back to "public/img.png". Every exception is swallowed, so a missing or
     * failed file never stops extraction.
     */
    private void copySingleAssetSafe(String assetPath, File outFile) {
        try {
            if (outFile.getParentFile() != null) outFile.getParentFile().mkdirs();
            
            InputStream is = null;
            try {
                is = getAssets().open(assetPath);
            } catch (Exception e) {
                String aliasPath = assetPath.startsWith("public/") ? assetPath.substring(7) : "public/" + assetPath;
                try {
                    is = getAssets().open(aliasPath);
                } catch (Exception e2) {
                    // Skip silently if not present
                }
            }

            if (is == null) return;
            try (InputStream is2 = is;
                 OutputStream os = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = is2.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Synchronized, and setting the flag first, let only one start proceed. Input forwarding is
     * gated on isGameStarted, so it begins as soon as the flag is set. If the native start returns
     * false, the flag is cleared so that PLAY can try again.
     */
    private synchronized void startGameWithHolder(SurfaceHolder holder) {
        if (isGameStarted) return;
        isGameStarted = true;

        runOnUiThread(() -> {
            if (splashLayout != null) splashLayout.setVisibility(View.GONE);
        });

        int width = surfaceView.getWidth();
        int height = surfaceView.getHeight();
        // Before layout the view reports 0, so the display size stands in.
        if (width <= 0) width = getResources().getDisplayMetrics().widthPixels;
        if (height <= 0) height = getResources().getDisplayMetrics().heightPixels;
        
        // The longer side always becomes the width. For example, a portrait-reported 1080x2400 is
        // passed as 2400x1080.
        int renderWidth = Math.max(width, height);
        int renderHeight = Math.min(width, height);

        String gameDir = getFilesDir().getAbsolutePath();
        String libDir = getApplicationInfo().nativeLibraryDir;
        // Produces "-vulkan" or "-webgpu", since rendererBackend is always normalised to one of
        // the two.
        String cmdLine = "-" + rendererBackend;

        Log.i(TAG, "Calling nativeStartGame: " + renderWidth + "x" + renderHeight);
        boolean started = NativeEngine.nativeStartGame(holder.getSurface(), renderWidth, renderHeight, gameDir, libDir, cmdLine);
        // The export waits two seconds, so the engine's start-up lines are in the saved log.
        exportLogcatToDownloads();
        if (started) {
            startQuitWatcher();
        } else {
            isGameStarted = false;
        }
    }

    /**
     * Keeps one watcher alive at a time. Every 500 ms it asks the engine whether the game is
     * running. wasRunning stops an engine that has not started yet from being taken for one that
     * has exited. If the engine stops while the activity is in the background, the watcher keeps
     * polling and closes the app on the first poll after it is resumed.
     */
    private void startQuitWatcher() {
        if (quitWatcherThread != null && quitWatcherThread.isAlive()) return;
        quitWatcherStopped = false;
        quitWatcherThread = new Thread(() -> {
            boolean wasRunning = false;
            while (!quitWatcherStopped) {
                // Poll independently of onPause
                try { Thread.sleep(500); } catch (InterruptedException e) { return; }
                if (NativeEngine.nativeIsGameRunning()) {
                    wasRunning = true;
                } else if (wasRunning && isResumed && isGameStarted) {
                    // Game was running, has exited and the app is in the foreground:
                    // a deliberate Quit, so close the app
                    Log.i(TAG, "Game exited in the foreground (Quit): closing the app");
                    // finishAffinity is called on the UI thread and finishes this task's
                    // activities.
                    runOnUiThread(this::finishAffinity);
                    return;
                }
            }
        });
        quitWatcherThread.start();
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        pendingHolder = holder;
        if (isGameStarted) {
            // Give the engine the new Surface; otherwise it keeps rendering into the
            // destroyed one and the screen stays black.
            Rect fr = holder.getSurfaceFrame();
            // Uses the frame size when the holder reports one, otherwise the view's current size.
            int w = fr.width() > 0 ? fr.width() : surfaceView.getWidth();
            int h = fr.height() > 0 ? fr.height() : surfaceView.getHeight();
            Log.i(TAG, "surfaceCreated: rebinding live engine to new surface " + w + "x" + h);
            NativeEngine.nativeOnSurfaceRecreated(holder.getSurface(), w, h);
        }
    }

    /**
     * Converts to landscape order as startGameWithHolder does, so 1080x2400 becomes 2400x1080. It
     * is called whether or not the game has started.
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        int renderWidth = Math.max(width, height);
        int renderHeight = Math.min(width, height);
        Log.i(TAG, "surfaceChanged: " + renderWidth + "x" + renderHeight);
        NativeEngine.nativeOnSurfaceChanged(renderWidth, renderHeight);
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        NativeEngine.nativeOnSurfaceDestroyed();
        // Clearing the holder keeps launchGameNow from starting the engine on a surface that no
        // longer exists.
        pendingHolder = null;
    }

    // Multitouch touch support (ACTION_POINTER_DOWN / UP / MOVE)
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isGameStarted) return false;
        int action = event.getActionMasked();
        int idx = event.getActionIndex();
        int pid = event.getPointerId(idx);
        float nx = event.getX(idx);
        float ny = event.getY(idx);

        if (action == MotionEvent.ACTION_MOVE) {
            // Notify all pointers on MOVE
            int n = event.getPointerCount();
            for (int i = 0; i < n; i++) {
                NativeEngine.nativeOnTouch(
                        MotionEvent.ACTION_MOVE, event.getPointerId(i),
                        event.getX(i), event.getY(i));
            }
        } else {
            NativeEngine.nativeOnTouch(action, pid, nx, ny);
        }
        return true;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isGameStarted) return super.onKeyDown(keyCode, event);
        // BACK is only tracked here, by super; its release calls onBackPressed, which hands it on.
        if (keyCode != KeyEvent.KEYCODE_BACK) NativeEngine.nativeOnKey(keyCode, true);
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!isGameStarted) return super.onKeyUp(keyCode, event);
        if (keyCode != KeyEvent.KEYCODE_BACK) NativeEngine.nativeOnKey(keyCode, false);
        return super.onKeyUp(keyCode, event);
    }

    // If the soft keyboard is open, back hides it; otherwise BACK is forwarded to the engine.
    @Override public void onBackPressed() {
        if (isGameStarted && imeShown) {
            hideSoftKeyboard();
            NativeEngine.nativeSetKeyboardRequested(false);
            return;
        }
        // Sends BACK as a down followed by an up 50 ms later, posted on the view's handler. Before
        // the game starts, the default behaviour finishes the activity.
        if (isGameStarted) {
            NativeEngine.nativeOnKey(KeyEvent.KEYCODE_BACK, true);
            surfaceView.postDelayed(() ->
                    NativeEngine.nativeOnKey(KeyEvent.KEYCODE_BACK, false), 50);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * When this activity handles a configuration change itself, the system bars can come back, so
     * immersive mode is applied again.
     */
    @Override public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyImmersiveMode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first so that the quit watcher does not close the app while it is in the
        // background.
        isResumed = false;
        // Stop the gyro in background
        if (sensorManager != null && gyroListener != null) {
            sensorManager.unregisterListener(gyroListener);
        }
        lastGyroTimestampNs = 0;
        // The keyboard disappears in the background; clear the pending requests
        hideSoftKeyboard();
        NativeEngine.nativeSetKeyboardRequested(false);
        if (hiddenInput != null) hiddenInput.clearFocus();
        // If the game is running, forward a BACK press to the engine
        if (isGameStarted) {
            NativeEngine.nativeOnKey(KeyEvent.KEYCODE_BACK, true);
            surfaceView.postDelayed(() ->
                    NativeEngine.nativeOnKey(KeyEvent.KEYCODE_BACK, false), 50);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // Re-enable the gyro in the foreground
        if (sensorManager != null && gyroSensor != null && gyroListener != null) {
            // Registered only here, never in setupGyroAndKeyboard, so gyro samples arrive only
            // while the activity is resumed.
            sensorManager.registerListener(gyroListener, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    private void setupGyroAndKeyboard() {
        // ---- GYROSCOPE (rotation -> yaw/pitch deltas) ----
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            // Null on a device without a gyroscope. onResume then never registers the listener,
            // and the listener itself returns early.
            gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }
        gyroListener = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent e) {
                if (!isGameStarted || gyroSensor == null) return;
                if (lastGyroTimestampNs == 0) {
                    lastGyroTimestampNs = e.timestamp;
                    return;
                }
                // Gyro values are angular rates in rad/s, so multiplying by the elapsed time gives
                // an angle. For example, timestamps 1,000,000,000 and 1,016,000,000 ns give dt =
                // 0.016 s, and values[0] = 2 rad/s then gives dx = -0.032. A gap over 0.1 s is
                // dropped, but the baseline still moves to the new sample.
                float dt = (e.timestamp - lastGyroTimestampNs) / 1_000_000_000.0f;
                lastGyroTimestampNs = e.timestamp;
                // Ignore anomalous dt (initial burst, resume, strong stutter):
                // otherwise a spike would send the camera at an extreme speed.
                if (dt <= 0.0f || dt > 0.1f) return;
                float dx = -e.values[0] * dt;
                float dy = -e.values[1] * dt;
                NativeEngine.nativeOnGyro(dx, dy);
            }
            @Override public void onAccuracyChanged(Sensor s, int a) { /* not needed */ }
        };

        // ---- SOFT KEYBOARD ----
        // Invisible EditText to bring up the IME on demand and read its characters.
        hiddenInput = new EditText(this);
        // Kept VISIBLE and focusable because requestFocus and showSoftInput need a shown view that
        // can take focus. The 1x1 size, null background and hidden cursor keep it from being seen.
        hiddenInput.setVisibility(View.VISIBLE);
        hiddenInput.setCursorVisible(false);
        hiddenInput.setFocusable(true);
        hiddenInput.setFocusableInTouchMode(true);
        hiddenInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hiddenInput.setBackground(null);
        rootLayout.addView(hiddenInput, new FrameLayout.LayoutParams(1, 1));

        // Watcher: forwards typed text and deletions to the engine.
        final String[] lastText = {""};
        hiddenInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int af) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                String now = s.toString();
                // For example, "ab" becoming "abc" sends "c". With the IME shown, "abc" becoming
                // "a" sends two DEL press and release pairs, and "abc" becoming "abx" sends
                // nothing.
                String prev = lastText[0];
                // Appended text is forwarded whole. A shorter text sends one DEL press and release
                // per removed character. A same-length or longer edit that doesn't extend the
                // previous text sends nothing and only resets the baseline. The setText("") in
                // hideSoftKeyboard arrives after imeShown is cleared and sends no DEL.
                if (now.length() > prev.length() && now.startsWith(prev)) {
                    // Character(s) added -> send the typed text
                    NativeEngine.nativeOnText(now.substring(prev.length()));
                } else if (now.length() < prev.length() && imeShown) {
                    // Deletion -> one DEL per removed character
                    int removed = prev.length() - now.length();
                    for (int i = 0; i < removed; i++) {
                        NativeEngine.nativeOnKey(KeyEvent.KEYCODE_DEL, true);
                        NativeEngine.nativeOnKey(KeyEvent.KEYCODE_DEL, false);
                    }
                }
                lastText[0] = now;
            }
        });

        // Poll: shows or hides the IME depending on whether the engine wants text input.
        imeHandler = new Handler(Looper.getMainLooper());
        // Reschedules itself every 250 ms on the main looper, so IME changes follow the engine's
        // requests within about a quarter of a second.
        imePoller = new Runnable() {
            @Override public void run() {
                updateImeVisibility();
                if (imeHandler != null) imeHandler.postDelayed(this, 250);
            }
        };
        imeHandler.post(imePoller);
    }

    private void updateImeVisibility() {
        // The keyboard is wanted only after the game starts, and then whenever the engine reports
        // either a focused text field or an explicit request.
        boolean want = isGameStarted && (NativeEngine.nativeIsTextFieldFocused()
                || NativeEngine.nativeIsKeyboardRequested());
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (want && !imeShown) {
            if (hiddenInput != null && imm != null) {
                hiddenInput.requestFocus();
                imm.showSoftInput(hiddenInput, 0);
            }
            // Set even when no InputMethodManager was available, so the poll does not retry every
            // tick. It is cleared only through hideSoftKeyboard.
            imeShown = true;
        } else if (!want && imeShown) {
            hideSoftKeyboard();
        }
    }

    // Hides the soft keyboard and clears the hidden input.
    private void hideSoftKeyboard() {
        // Returns early when the keyboard is not shown, so the calls from onPause and
        // onBackPressed are cheap. The setText("") also resets the watcher's baseline to empty, so
        // later typing is forwarded from its start.
        if (!imeShown) return;
        imeShown = false;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (hiddenInput != null && imm != null) {
            imm.hideSoftInputFromWindow(hiddenInput.getWindowToken(), 0);
            hiddenInput.setText("");
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after the picker, a toast or the keyboard, any of which can bring the
        // system bars back, so immersive mode is applied again.
        if (hasFocus) applyImmersiveMode();
    }

    @Override
    protected void onDestroy() {
        // The watcher is stopped before nativeShutdown, so it cannot react to the engine stopping
        // by finishing the task again.
        quitWatcherStopped = true;
        if (quitWatcherThread != null) quitWatcherThread.interrupt();
        if (imeHandler != null && imePoller != null) imeHandler.removeCallbacks(imePoller);
        if (sensorManager != null && gyroListener != null) {
            sensorManager.unregisterListener(gyroListener);
        }
        super.onDestroy();
        // Called after super.onDestroy, once the poller and sensor listener can no longer call
        // into the engine.
        NativeEngine.nativeShutdown();
    }

    private void applyImmersiveMode() {
        View decorView = getWindow().getDecorView();
        if (decorView == null) return;
        // From API 30, the insets controller hides both bars and lets a swipe show them briefly.
        // Older levels use the sticky immersive flags, which also lay the content out under the
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowInsetsController controller = decorView.getWindowInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } catch (Throwable ignored) {}
        } else {
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(flags);
        }
    }
}
