/*
 * Robolectric tests for URLString's folder helpers, checking the paths they return and that each
 * call leaves its folder on disk.
 */
package com.selvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class URLStringTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void foldersAreMadeOnExternalStorage() {
        String root = URLString.getRootPath(context);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "WebApp").getPath(), root);
        assertTrue(new File(root).isDirectory());
        // The hidden print path is the root plus a .Print subfolder, while the print path the
        // activity uses is a separate folder under public Downloads.
        assertEquals(root + "/.Print", URLString.getPrintHidePath1(context));
        assertTrue(new File(root, ".Print").isDirectory());
        File print = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GasApp");
        assertEquals(print.getPath(), URLString.getPrintHidePath(context));
        assertTrue(print.isDirectory());
    }

    @Test
    public void rootFallsBackToTheAppsDownloadsWhenStorageIsUnusable() throws Exception {
        // A plain file with the root folder's name blocks making that directory, which forces the
        // fallback under the app's own downloads folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "WebApp").createNewFile());
        File fallback = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "WebApp");
        assertEquals(fallback.getPath(), URLString.getRootPath(context));
        assertTrue(fallback.isDirectory());
    }
}
