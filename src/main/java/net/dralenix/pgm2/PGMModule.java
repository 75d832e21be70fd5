/*
 * Filters (kernel-release regex, asset name) pairs against os.version, then on an AsyncTask copies
 * each candidate asset to dralenix.ko in the app's data directory and insmods it through the root
 * shell until one loads. A successful load records the kernel release in PGM2's preferences.
 * Running out of candidates deletes both the file and that record. kernel_version_ok compares the
 * record with the running kernel, and is_unlocked reads the loaded module's status file.
 */
package net.dralenix.pgm2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.LinkedList;

import me.paranoid.jniexec.JNIExec;
import me.paranoid.utils.utils;

/**
 * Loads the gesture module: the stored dralenix.ko, or a scan of the bundled modules that fit the
 * running kernel. Also tells whether the running module is unlocked.
 */
public class PGMModule {

    /**
     * The kernel release the stored module was loaded on, kept in PGM2's settings under a key
     * without a colon, which apply_config skips.
     */
    private static final String KERNEL_KEY = "kernel_version";

    /**
     * All three run on the UI thread: onModuleFailed once for each candidate that failed, with the
     * number of candidates; onModuleSucceeded only for the one that loaded; onFinished with that
     * name, or null when none loaded.
     */
    public interface ModuleLoadingListener {
        void onModuleFailed(String module, int total);
        void onModuleSucceeded(String module);
        void onFinished(String module);
    }

    public static String get_data_dir(Context context) {
        return utils.files_dir(context);
    }

    public static boolean insmod(String path) {
        return JNIExec.exec_cmd("insmod " + path) == 0;
    }

    /**
     * Tries, off the UI thread, each module whose pattern is null or matches the kernel release;
     * the listener is called on the UI thread.
     */
    public static void load(final Context context, final LinkedList<AbstractMap.SimpleEntry<String,String>> modules, final ModuleLoadingListener listener) {
        final String kernel = System.getProperty("os.version");
        final LinkedList<String> tries = new LinkedList<String>();
        for (AbstractMap.SimpleEntry<String,String> entry : modules) {
            // A null key matches every kernel; otherwise the regex must match the whole release,
            // because String.matches anchors it: 3\.4\..* matches 3.4.0-x, but 3\.4 alone does
            // not.
            if (entry.getKey() == null || kernel.matches(entry.getKey())) {
                tries.add(entry.getValue());
            }
        }
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // Every candidate is copied over this same path, so after a success the file holds
                // the module that loaded.
                String path = get_data_dir(context) + "/dralenix.ko";
                for (String module : tries) {
                    utils.log("Trying module " + module);
                    if (copy_asset(context, module + ".ko", path) && insmod(path)) {
                        // commit writes synchronously on this background thread; the stored
                        // release is what kernel_version_ok later compares against.
                        prefs(context).edit().putString(KERNEL_KEY, kernel).commit();
                        return module;
                    }
                    publishProgress(module);
                }
                // Nothing loaded, so the last copied file and any stored release are removed.
                reset(context);
                return null;
            }

            @Override
            protected void onProgressUpdate(String... module) {
                listener.onModuleFailed(module[0], tries.size());
            }

            @Override
            protected void onPostExecute(String module) {
                if (module != null) {
                    listener.onModuleSucceeded(module);
                }
                listener.onFinished(module);
            }
        }.execute();
    }

    public static boolean kernel_version_ok(Context context) {
        String kernel = prefs(context).getString(KERNEL_KEY, null);
        // A missing record counts as a match, so this returns true until some load has succeeded.
        return kernel == null || kernel.equals(System.getProperty("os.version"));
    }

    public static void reset(Context context) {
        new File(get_data_dir(context) + "/dralenix.ko").delete();
        prefs(context).edit().remove(KERNEL_KEY).commit();
    }

    /**
     * True only when the running module's status has the line "unlocked = 1".
     */
    public static boolean is_unlocked() {
        try {
            BufferedReader br = new BufferedReader(new FileReader(PGM2.mod_dir + "/status"));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    // Whitespace around the line is trimmed, but the inner text must match
                    // exactly, including one space on each side of the equals sign.
                    if (line.trim().equals("unlocked = 1")) {
                        return true;
                    }
                }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            utils.log("no module status: " + e.getMessage());
        }
        return false;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PGM2.pref_name, Context.MODE_PRIVATE);
    }

    /**
     * Copies in 8192-byte chunks; any read or write error is logged and gives false.
     */
    private static boolean copy_asset(Context context, String asset, String path) {
        try {
            InputStream in = context.getAssets().open(asset);
            OutputStream out = new FileOutputStream(path);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            utils.log("unable to copy " + asset + ": " + e.getMessage());
            return false;
        }
    }
}
