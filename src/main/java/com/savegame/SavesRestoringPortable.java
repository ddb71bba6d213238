/*
 * Copies the asset folder saves/ into the app's data directory once, recording success in a
 * private SharedPreferences flag so that later calls return at once. copy walks the asset tree
 * recursively and mirrors its sub-folders, so saves/files/progress.dat lands at
 * dataDir/files/progress.dat.
 */
package com.savegame;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Restores the save files that the app ships in its assets folder saves/ into the app's data
 * folder, keeping their sub-folders, once per install.
 */
public class SavesRestoringPortable {
    private static final String SAVES = "saves";
    private static final String PREFERENCES = "SavesRestoringPortable";
    private static final String RESTORED = "restored";

    public static void DoSmth(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.getBoolean(RESTORED, false)) return;
        try {
            copy(context.getAssets(), SAVES, new File(context.getApplicationInfo().dataDir));
            // The flag is set only after the whole copy returns, so a failed copy is logged and
            // retried in full on the next call.
            preferences.edit().putBoolean(RESTORED, true).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void copy(AssetManager assets, String path, File folder) throws IOException {
        // If saves/ is absent, the listing is empty, nothing is written and the flag is still set.
        for (String name : assets.list(path)) {
            String child = path + "/" + name;
            File target = new File(folder, name);
            // An entry that lists children is treated as a folder and recursed into; anything else
            // is copied as a file.
            if (assets.list(child).length > 0) {
                copy(assets, child, target);
                continue;
            }
            target.getParentFile().mkdirs();
            InputStream in = assets.open(child);
            // FileOutputStream replaces a file already at the target.
            OutputStream out = new FileOutputStream(target);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        }
    }
}
