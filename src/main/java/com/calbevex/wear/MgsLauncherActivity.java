/*
 * Decides at start whether a disc 1 image is present; if it is, WearMGSActivity is started with
 * the launching intent's extras and this activity finishes. Otherwise a RomTransferView is shown,
 * bound to a RomInbox that receives files into discDir. Each received file, and each resume while
 * that screen is up, calls tryStart again. The launched flag turns later attempts into no-ops, and
 * the inbox is stopped either before launching or in onDestroy.
 */
package com.calbevex.wear;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Starts the game when disc 1 is found, otherwise shows the transfer screen.
 */
public class MgsLauncherActivity extends Activity {
    /**
     * Exact names for the first pass of hasDisc1; a match in any search directory is enough.
     */
    private static final String[] DISC1_NAMES = {"mgs1.bin", "mgs_disc1.bin", "Metal Gear Solid (USA) (Disc 1).bin", "metal_gear_solid_disc1.bin", "mgs1.cue", "Metal Gear Solid (USA) (Disc 1).cue"};

    private RomInbox inbox;
    private boolean launched;
    private RomTransferView transfer;

    static File discDir(Context context) {
        File external = context.getExternalFilesDir(null);
        // If getExternalFilesDir returns null, internal storage is used. The inbox writes here
        // too, so received files are on the search path.
        return new File(external == null ? context.getFilesDir() : external, "discs");
    }

    private static List<File> searchDirs(Context context) {
        List<File> dirs = new ArrayList<>();
        dirs.add(context.getFilesDir());
        dirs.add(discDir(context));
        dirs.add(new File("/sdcard/mgs"));
        dirs.add(new File("/storage/emulated/0/mgs"));
        dirs.add(new File("/sdcard/Download"));
        dirs.add(new File("/storage/emulated/0/Download"));
        return dirs;
    }

    static boolean hasDisc1(Context context) {
        List<File> dirs = searchDirs(context);
        for (File dir : dirs) {
            for (String name : DISC1_NAMES) {
                File file = new File(dir, name);
                // This exact-name pass requires canRead, but the listing pass below checks only
                // isFile.
                if (file.isFile() && file.canRead()) {
                    return true;
                }
            }
        }

        for (File dir : dirs) {
            File[] files = dir.listFiles();
            // listFiles returns null for a missing or unreadable directory, which is skipped.
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isFile() && looksLikeDisc1(file.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean looksLikeDisc1(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".bin") && !lower.endsWith(".cue") && !lower.endsWith(".iso")) {
            return false;
        }
        // Disc 2 markers are matched case-insensitively, but the disc 1 markers below are
        // case-sensitive on the original name. So "metal gear solid.bin" is rejected, while "Metal
        // Gear Solid (Disc 2).bin" is caught here first.
        if (lower.contains("disc 2") || lower.contains("disc2") || lower.contains("disc_2") || lower.contains("mgs2")) {
            return false;
        }
        return name.contains("Disc 1") || name.contains("disc1")
                || name.contains("mgs1") || name.contains("MGS1") || name.contains("Metal Gear");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!tryStart()) {
            showTransfer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // transfer is set only by showTransfer, so resume retries only while the transfer screen
        // is showing.
        if (transfer != null) {
            tryStart();
        }
    }

    @Override
    protected void onDestroy() {
        if (inbox != null) {
            inbox.stop();
        }
        super.onDestroy();
    }

    /**
     * Shows the transfer screen and starts the inbox; every received file triggers
     * another launch attempt.
     */
    private void showTransfer() {
        transfer = new RomTransferView(this);
        setContentView(transfer);
        RomInbox.Listener listener = transfer.listener(file ->
                transfer.postDelayed(() -> {
                    if (!tryStart()) {
                        transfer.setStatus(RomTransferView.failText(), RomTransferView.ERR);
                    }
                }, 600));
        inbox = new RomInbox(this, discDir(this), listener);
        transfer.bind(inbox);
        inbox.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (inbox != null) {
            inbox.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private boolean tryStart() {
        if (launched) {
            return true;
        }
        if (!hasDisc1(this)) {
            return false;
        }
        if (inbox != null) {
            // Nulling inbox here keeps onDestroy from stopping it a second time.
            inbox.stop();
            inbox = null;
        }
        launched = true;
        Intent intent = new Intent(this, WearMGSActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
        return true;
    }
}
