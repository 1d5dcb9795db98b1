/*
 * Hosts a web portal in a full-screen WebView and connects it to the device: the start URL carries
 * the device's Android ID, page permission and geolocation prompts are answered by the rules
 * below, and storage, camera and location permissions are requested on every start. Links
 * containing "print.com" are intercepted, their URL is stored in FileUrl, and a DownloadAsync task
 * streams the file into a timestamped PDF in the URLString.getPrintHidePath folder behind a
 * progress dialog. The finished file is media-scanned and handed to a PDF viewer. On each start,
 * once all permissions are held, the files already in that folder are deleted.
 */
package com.selvofen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    WebView webView;
    /**
     * Built in onCreate before the first load; isMainSiteOrigin parses it again on every page
     * permission request, so it decides which origin gets grants.
     */
    String strMainURL = "";
    boolean isShowDialog = false;
    /**
     * URL of the last intercepted print link; MyBrowser writes it on the UI thread before
     * callDownload, and doInBackground reads the field instead of taking a parameter.
     */
    String FileUrl = "";
    /**
     * Always holds a task object, starting with the unexecuted one from onCreate, so onDestroy and
     * callDownload can call isCancelled without a null check.
     */
    DownloadAsync downloadAsync;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        // getAndroidId returns an empty string on failure, in which case the parameter is sent
        // with no value.
        strMainURL = "https://portal.example/mobile_app/?android_id=" + getAndroidId(getApplicationContext());
        Log.e("strMainURL", "=" + strMainURL);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLoadWithOverviewMode(true);
        // LOAD_NO_CACHE sends every load to the network instead of the HTTP cache, so portal pages
        // are never served stale.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUseWideViewPort(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setUserAgentString("Android Mozilla/5.0 AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads the page starts on its own go to whichever app handles the URL; only
                // print links go through DownloadAsync.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        webView.setWebChromeClient(new EmbeddedChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Requests from the same scheme and host as strMainURL get every resource they
                    // ask for; any other origin is denied outright.
                    if (isMainSiteOrigin(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }
        });


        webView.setWebViewClient(new MyBrowser());


        webView.loadUrl(strMainURL);

        // Created but not executed, only so the field is never null; an AsyncTask can run once,
        // which is why callDownload builds a fresh one per download.
        downloadAsync = new DownloadAsync();

    }

    /**
     * Compares scheme and host case-insensitively and ignores port and path; for example https on
     * the same host as the main URL matches, while http on that host does not.
     */
    private boolean isMainSiteOrigin(Uri origin) {
        if (origin == null) {
            return false;
        }
        Uri mainUri = Uri.parse(strMainURL);
        String mainHost = mainUri.getHost();
        String mainScheme = mainUri.getScheme();
        return mainHost != null && mainScheme != null
                && mainScheme.equalsIgnoreCase(origin.getScheme())
                && mainHost.equalsIgnoreCase(origin.getHost());
    }

    @SuppressLint("HardwareIds")
    public String getAndroidId(Context context) {
        String androidId = "";
        try {
            // Any failure is swallowed and leaves the empty string.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
        }
        return androidId;
    }


    @Override
    public void onBackPressed() {
        // Steps back through WebView history first; the close confirmation appears only when there
        // is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure, Do you want to close app?");

            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Keeps every navigation inside this WebView by loading the URL itself and returning true, so
     * no link leaves for an external browser.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("MyURL", "=" + url);
            // Links marked with "print.com" are downloaded as PDF, then the page goes back to the dashboard
            if (url.contains("print.com")) {
                // FileUrl must be set before callDownload, because the download task reads the
                // field when it runs.
                FileUrl = url;
                callDownload();

                // While the PDF downloads in the background, the WebView moves on: PDFView.ashx
                // becomes DashBoard.aspx and the marker text becomes "1".
                url = url.replace("PDFView.ashx", "DashBoard.aspx");
                url = url.replaceAll("print.com", "1");
                Log.e("MyURL", "=" + url);
                view.loadUrl(url);
                return true;
            } else {
                view.loadUrl(url);
                return true;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected class EmbeddedChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Denies without retaining the answer, so the page can ask again once the
                // permission has been granted.
                callback.invoke(origin, false, false);
            } else {

                // Allows and retains the decision for this origin.
                callback.invoke(origin, true, true);
            }


        }
    }

    /**
     * Clears the print folder only when checkPermission reports every permission held; otherwise a
     * request is now pending and onRequestPermissionsResult calls this again.
     */
    public void Check() {
        if (checkPermission()) {
            // deleteFolder removes files but never directories, so the folder and any subfolders
            // stay while PDFs from earlier downloads go.
            deleteFolder(getApplicationContext(), URLString.getPrintHidePath(getApplicationContext()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset on every start; gotoSettings sets it while its settings dialog is up.
        isShowDialog = false;
        Check();
    }


    /**
     * Collects each of the five permissions not yet granted and asks for them in one batch,
     * returning true only if none were missing; below Android M there are no runtime grants, so it
     * returns true. Each check has its own try so one failure cannot skip the others.
     */
    public boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            ArrayList<String> permission = new ArrayList<>();
            try {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    permission.add(Manifest.permission.CAMERA);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permission.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (permission.size() > 0) {
                String[] items = new String[permission.size()];
                for (int i = 0; i < permission.size(); i++) {
                    items[i] = permission.get(i);
                }
                // onRequestPermissionsResult does not check this request code; every result is
                // handled the same way.
                requestPermissions(items, 7);

            }
            // While a request is pending this is false, so Check skips the deletion and waits for
            // the result callback.
            return (permission.size() == 0);
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isPermissionDenied = false;
        // One denial is enough to stop; an empty grantResults array counts as no denial and falls
        // through to Check.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                isPermissionDenied = true;
                break;
            }
        }
        if (isPermissionDenied) {
            gotoSettings();
        } else {
            Check();
        }
    }

    /**
     * Shows a non-cancelable dialog whose only button opens this app's system settings page; after
     * returning, onStart runs Check, which asks again for whatever is still missing.
     */
    public void gotoSettings() {
        isShowDialog = true;
        androidx.appcompat.app.AlertDialog.Builder builder1 = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder1.setTitle("Permission Required");
        builder1.setMessage("Please allow all permission.\nWe need some permission for run app smoothly.");
        builder1.setPositiveButton("Let Me Check", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        builder1.setCancelable(false);
        androidx.appcompat.app.AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling leads to onCancelled instead of onPostExecute, whose isDestroyed guard covers
        // a dialog still open at this point.
        if (!downloadAsync.isCancelled()) {
            downloadAsync.cancel(true);
        }
    }

    public void callDownload() {
        // Any running download is cancelled first, so only the newest print link is opened; a
        // cancelled task never reaches onPostExecute.
        if (!downloadAsync.isCancelled()) {
            downloadAsync.cancel(true);
        }
        downloadAsync = new DownloadAsync();
        downloadAsync.execute();
    }

    private class DownloadAsync extends AsyncTask<String, String, String> {

        ProgressDialog pd;
        /**
         * Highest percentage shown so far; onProgressUpdate never moves it backwards.
         */
        int downloadPercentage = 0;
        /**
         * Target file; cleared to empty on any download error, which onPostExecute treats as no
         * file.
         */
        String pdfFilePath = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(MainActivity.this);
            pd.setMessage("Downloading...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            // Named by the current time in milliseconds, so each download gets its own file in the
            // print folder.
            pdfFilePath = URLString.getPrintHidePath(getApplicationContext()) + "/" + System.currentTimeMillis() + ".pdf";
        }

        @Override
        protected String doInBackground(String... params) {


            try {
                // Only spaces are percent-encoded; every other character goes through as the link
                // gave it.
                URL url = new URL(FileUrl.replaceAll(" ", "%20"));
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                long startOffset = 0;
                File file = new File(pdfFilePath);
                // If a file already exists at the path, only the bytes after its current length
                // are requested, so writing resumes where it stopped.
                if (file.exists()) {
                    c.setAllowUserInteraction(true);
                    c.setRequestProperty("Range", "bytes=" + file.length() + "-");
                }
                // Timeouts are in milliseconds: 14 s to connect, 20 s for each read.
                c.setConnectTimeout(14000);
                c.setReadTimeout(20000);
                c.connect();
                String currentRange = c.getHeaderField("content-range");
                if (currentRange != null) {
                    // Example: for "bytes 500-999/1000", substring(6) drops "bytes " to leave
                    // "500-999/1000" and the split yields "500" as startOffset; if that piece is
                    // not a plain number, non-digits are stripped and parsing is retried.
                    String[] range = currentRange.substring(6).split("-");
                    try {
                        startOffset = Long.valueOf(range[0]);
                    } catch (NumberFormatException e) {
                        Log.e("Download Error 1", e.toString());
                        startOffset = Long.valueOf(range[0].replaceAll("[^0-9]", ""));
                    }
                }
                // No Content-Range means the server sent the whole file, so the partial copy is
                // removed and writing starts at offset zero.
                if (currentRange == null && file.exists()) {
                    file.delete();
                }
                InputStream in = c.getInputStream();
                // Total length is the resume offset plus this response's body, so percentages
                // include the part already on disk.
                long len = startOffset + c.getContentLength();
                try (BufferedInputStream bis = new BufferedInputStream(in);
                     RandomAccessFile output = new RandomAccessFile(file, "rw")) {
                    output.seek(startOffset);
                    byte[] data = new byte[1024];
                    int i = 0;
                    int count = 0;
                    // Reads 1024-byte chunks until end of stream or until the computed percentage
                    // is exactly 100.
                    while (((count = bis.read(data, 0, data.length)) != -1) && i != 100) {
                        // A cancelled download is only kept going once it is past 95%
                        if (isCancelled() && i <= 95) {
                            break;
                        }
                        startOffset += count;
                        output.write(data, 0, count);
                        // Example: with len 2048, after one 1024-byte chunk startOffset is 1024
                        // and i is 1024*100/2048 = 50; the multiply is done in long before the
                        // division.
                        i = (int) ((startOffset * 100) / len);
                        publishProgress(i + "");
                    }
                }

            } catch (MalformedURLException e) {
                Log.e("Url Error", e.toString());
                // Clearing the path makes onPostExecute show the no-file message instead of
                // opening anything.
                pdfFilePath = "";
            } catch (Exception e) {
                Log.e("Download Error 2", e.toString());
                pdfFilePath = "";
            }
            return null;
        }

        /**
         * Progress arrives as text; an unparsable value counts as 0 and so never changes the
         * dialog.
         */
        protected void onProgressUpdate(String... progress) {
            int currentPer = 0;
            try {
                currentPer = Integer.parseInt(progress[0]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (currentPer > downloadPercentage) {
                downloadPercentage = currentPer;
                pd.setMessage(downloadPercentage + "% Downloading...");
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            if (!pdfFilePath.equals("")) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                        m.invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                openFile(pdfFilePath);

            } else {
                Toast.makeText(getApplicationContext(), "No file for print", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled(String s) {
            if (pd != null && pd.isShowing() && !isDestroyed()) {
                pd.dismiss();
            }
        }
    }

    /**
     * Walks the tree depth-first and deletes only non-directory entries: a plain delete, then the
     * canonical path, then Context.deleteFile by name, and finally deletion at VM exit if the file
     * still exists. Errors are logged and never rethrown.
     */
    public void deleteFolder(Context context, String path) {
        try {
            File file = new File(path);
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    deleteFolder(context, f.getAbsolutePath());
                }
            } else {
                try {
                    file.delete();
                    if (file.exists()) {
                        try {
                            File canonicalFile = file.getCanonicalFile();
                            canonicalFile.delete();
                            if (file.exists()) {
                                // deleteFile looks only in the app's private files directory, so
                                // it helps only when a file of that name lives there.
                                context.deleteFile(file.getName());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (file.exists()) {
                        file.deleteOnExit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openFile(String path) {
        try {

            // An empty builder installs a VM policy with no checks, replacing any earlier one,
            // including the file URI exposure check.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            // The file is scanned first so the viewer can be given the content URI the scanner
            // returns for it.
            MediaScannerConnection.scanFile(MainActivity.this,
                    new String[]{path}, null,
                    (path1, uri) -> {
                        // String concatenation turns a null uri into "null", hence the text
                        // comparison below.
                        String tempUri = "" + uri;

                        if (tempUri.equals("") || tempUri.toLowerCase().equals("null")) {
                            File file = new File(path1);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "application/pdf");
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                        }
                    });
        } catch (Exception e) {
            // Only errors thrown while starting the scan land here; the callback runs later,
            // outside this try.
            Toast.makeText(getApplicationContext(), "!Oops something went wrong, please try again", Toast.LENGTH_LONG).show();
        }

    }

}
