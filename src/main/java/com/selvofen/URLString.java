/*
 * Picks and creates the folders where the app stores files. getRootPath prefers a WebApp folder at
 * the external storage root, checked by creating and opening a test file, and otherwise falls back
 * to the external root on Android P and below or the app's external Downloads folder on later
 * versions, then to the cache directories. getPrintHidePath returns a fixed subfolder of the
 * public Downloads directory, the one MainActivity downloads PDFs into and clears, while
 * getPrintHidePath1 builds a hidden .Print folder under getRootPath.
 */
package com.selvofen;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class URLString {

    public static String getRootPath(Context context) {
        String strPath = "";
        File tempFile = null;
        try {
            strPath = "" + Environment.getExternalStorageDirectory().getAbsolutePath();
            strPath = strPath + "/" + getMainFolderName();
            File mainFolder = new File(strPath);
            // A newly created folder is accepted without the write test; if mkdirs failed, the
            // existence check below sends it to the fallback.
            if (!mainFolder.exists()) {
                mainFolder.mkdirs();
                tempFile = mainFolder;
            } else {
                // Only use the folder if a test file can be created and opened in it
                String testPath = mainFolder.getAbsolutePath() + "/test.txt";
                File file = new File(testPath);
                // createNewFile throws when the folder cannot be written, leaving tempFile null
                // and forcing the fallback; an existing test file is simply reused.
                file.createNewFile();
                try {
                    if (file.exists()) {
                        new FileInputStream(file).close();
                    }
                    tempFile = mainFolder;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (tempFile == null || !tempFile.exists()) {
                try {
                    // Up to Android P the external storage root is used directly; later versions
                    // use the app's own external Downloads folder.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        strPath = "" + Environment.getExternalStorageDirectory().getAbsolutePath();
                    } else {
                        File rootFile = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        if (rootFile != null) {
                            strPath = "" + rootFile.getAbsolutePath();
                        } else {
                            strPath = "";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while picking the fallback base returns an empty string rather
                    // than a partial path.
                    return "";
                }

                // Each later source is tried only while the path is still empty, so the internal
                // cache directory wins over the external one.
                if (strPath.equals("") || strPath.toLowerCase().equals("null")) {
                    File tempDir = context.getCacheDir();
                    if (tempDir != null) {
                        strPath = "" + tempDir.getAbsolutePath();
                    }
                }
                if (strPath.equals("") || strPath.toLowerCase().equals("null")) {
                    File tempDir = context.getExternalCacheDir();
                    if (tempDir != null) {
                        strPath = "" + tempDir.getAbsolutePath();
                    }
                }
                if (!strPath.equals("") && !strPath.toLowerCase().equals("null")) {
                    strPath = strPath + "/" + getMainFolderName();
                    tempFile = new File(strPath);
                    if (!tempFile.exists()) {
                        tempFile.mkdirs();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns the WebApp folder path in use, or an empty string when no base directory could
        // be found.
        return strPath;
    }

    public static String getPrintHidePath(Context context) {
        // The folder is created if missing, and the path is returned whether or not mkdirs
        // succeeded.
        String strPrintHidePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        strPrintHidePath = strPrintHidePath + "/GasApp";
        File folder = new File(strPrintHidePath);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        return strPrintHidePath;
    }

    public static String getPrintHidePath1(Context context) {
        String strPrintHidePath = getRootPath(context);
        // An empty root is returned unchanged, so callers still have to check for an empty result.
        if (!strPrintHidePath.equals("") && !strPrintHidePath.toLowerCase().equals("null")) {
            // The leading dot gives the folder a hidden name on Unix-style file systems.
            strPrintHidePath = strPrintHidePath + "/.Print";
            File folder = new File(strPrintHidePath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }
        return strPrintHidePath;
    }

    public static String getMainFolderName() {
        return "WebApp";
    }
}
