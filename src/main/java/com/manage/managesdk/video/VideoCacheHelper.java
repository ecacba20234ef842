/*
 * Caches ad videos on external storage under one folder and names each file by the MD5 hex of its
 * URL. Results go out through VideoCacheHelperListener. handleFile checks that storage is mounted,
 * creates the folder and hashes the URL. An existing file is reported as ready; otherwise the
 * folder is trimmed by deleting the oldest files once it passes 32 MiB, and then the video is
 * downloaded. downloadFile waits on its AsyncTask with a timeout, so handleFile blocks its caller
 * until the download ends or times out. Some callbacks are posted to the main thread through
 * videoCacheHandler; others run on the calling or download thread.
 */
package com.manage.managesdk.video;

import tracking.AdTrackingHelper;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.manage.managesdk.BuildConstant;
import com.manage.managesdk.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@SuppressLint("NewApi")
public class VideoCacheHelper {
    private static final String EXTERNAL_CACHE_FOLDER = "/appsponsors/";
    private static final String SPACE_ENCODE = "%20";
    private static final String TAG = "MANAGE."
            + VideoCacheHelper.class.getSimpleName();
    /**
     * 1024 * 1024 * 32 bytes is 32 MiB; the folder is trimmed only when its total size is above
     * this.
     */
    private static final long CACHE_FOLDER_SIZE_LIMITATION = 1024 * 1024 * 32;

    private VideoCacheHelperListener listener;
    /**
     * These two codes are the values passed to listener.onCacheError.
     */
    public int ERROR_CODE_NO_EXTERNAL_STORAGE = 1;
    public int ERROR_CODE_CONNECTION_FAILED = 2;
    private Handler videoCacheHandler;
    /**
     * Zero means unset, and downloadFile then waits 30,000 ms.
     */
    private long timeout;

    public VideoCacheHelper(VideoCacheHelperListener listener) {
        videoCacheHandler = new Handler(Looper.getMainLooper());
        this.listener = listener;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Blocks until any needed download finishes or times out, because downloadFile calls get on
     * the task; on the main thread this would stall the UI for up to the timeout.
     */
    public void handleFile(String url, boolean requireCache,
            boolean latencyCheckOkay) {
        String state = Environment.getExternalStorageState();
        // With unmounted storage the listener gets ERROR_CODE_NO_EXTERNAL_STORAGE on the main
        // thread, and nothing else happens.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            if (listener != null)
                setCacheErrorNoExternalStorage();
            return;
        }
        String externalCacheFolder = Environment.getExternalStorageDirectory()
                + EXTERNAL_CACHE_FOLDER;
        File f = new File(externalCacheFolder);
        // mkdir creates only the last path segment, which is enough because the storage root
        // already exists.
        if (!f.exists())
            f.mkdir();
        String encodeUrl = encodeMd5(url);
        // encodeMd5 returns null for a null or empty URL or when MD5 is unavailable, and then no
        // callback is made at all.
        if (encodeUrl != null)
            handleEncryptedFile(encodeUrl, url, requireCache, latencyCheckOkay);
    }

    private void handleEncryptedFile(String encodeUrl, String url,
            boolean requireCache, boolean latencyCheckOkay) {
        String fullFilePath = Environment.getExternalStorageDirectory()
                + EXTERNAL_CACHE_FOLDER + encodeUrl;
        File file = new File(fullFilePath);

        // A cache hit depends only on whether a file with the hashed name exists.
        if (file.exists()) {
            handleExistingFile(fullFilePath);
        } else {
            // Without latencyCheckOkay the listener gets onNoCacheFileFound and nothing is
            // downloaded. With it, requireCache sends the no-storage error and its absence sends
            // onNoCacheFileFound, and both go on to download. With a null listener the download
            // always runs. onNoCacheFileFound is called directly, not posted.
            if (listener != null)
                if (!latencyCheckOkay) {
                    listener.onNoCacheFileFound();
                    return;
                } else {
                    if (requireCache)
                        setCacheErrorNoExternalStorage();
                    else
                        listener.onNoCacheFileFound();
                }
            // Trimming runs before the download, so the size check does not count the new file.
            try {
                clearCacheFolder();
            } catch (Exception e) {
                AdTrackingHelper.log();
            }
            downloadFile(file, url);
        }
    }

    /**
     * Both callers check that listener is not null before posting this.
     */
    private void setCacheErrorNoExternalStorage() {
        videoCacheHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCacheError(ERROR_CODE_NO_EXTERNAL_STORAGE);
            }
        });
    }

    /**
     * Posts two callbacks in order: onFileReady, then onFileReadyToPlay with the file path parsed
     * as a Uri.
     */
    private void handleExistingFile(final String fullFilePath) {
        if (listener != null) {
            videoCacheHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFileReady();
                    listener.onFileReadyToPlay(Uri.parse(fullFilePath));
                }
            });
        }
    }

    private void clearCacheFolder() {
        String externalCacheFolder = Environment.getExternalStorageDirectory()
                + EXTERNAL_CACHE_FOLDER;
        File fileCacheFolder = new File(externalCacheFolder);
        long size = fileSize(fileCacheFolder);
        // Example: a 40 MiB folder is 8 MiB over, so deleteFileList removes the oldest files until
        // at least 8 MiB is counted as freed.
        if (fileCacheFolder.isDirectory()
                && size > CACHE_FOLDER_SIZE_LIMITATION) {
            File[] cacheFileList = fileCacheFolder.listFiles();
            ArrayList<File> fileList = new ArrayList<File>(
                    Arrays.asList(cacheFileList));
            sortFileList(fileList);
            deleteFileList(size, fileList);
        }
    }

    private void deleteFileList(long size, ArrayList<File> fileList) {
        // size now holds the bytes over the limit. For example, with 8 MiB over and oldest files
        // of 5 and 4 MiB, it drops to 3 MiB, then to -1 MiB, and the loop stops; it also stops at
        // the end of the list.
        size -= CACHE_FOLDER_SIZE_LIMITATION;
        int i = 0, nListSize = fileList.size();
        while (i < nListSize) {
            File f = fileList.get(i);
            size -= fileSize(f);
            f.delete();
            if (size <= 0)
                break;
            i++;
        }
    }

    private void sortFileList(ArrayList<File> fileList) {
        // Sorts ascending by lastModified, so the oldest files come first and are deleted first.
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }
        });
    }

    /**
     * Recursive total in bytes: a missing file counts as 0 and a directory sums its children.
     */
    private long fileSize(File file) {
        long size = 0;
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] fileList = file.listFiles();
                for (File f : fileList) {
                    size += fileSize(f);
                }
            } else {
                size = file.length();
            }
        }
        return size;
    }

    private void downloadFile(final File file, final String url) {
        if (BuildConstant.sIsDebugBuild) {
            AdTrackingHelper.log();
        }

        AsyncTask<String, Integer, Long> downloadTask = new AsyncTask<String, Integer, Long>() {
            @Override
            protected Long doInBackground(String... sUrl) {
                long downloadByte = 0;
                if (sUrl.length >= 1) {
                    // Spaces become %20 so that URL parsing and the request accept them; no other
                    // characters are encoded.
                    if (sUrl[0].contains(" ")) {
                        sUrl[0] = sUrl[0].replaceAll(" ", "%20");
                    }
                } else {
                    return downloadByte;
                }

                long startTime = System.currentTimeMillis();
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(sUrl[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    // 600 * 1000 ms is 10 minutes each for connect and read; the shorter wait on
                    // get in downloadFile usually limits the time first.
                    connection.setConnectTimeout(600 * 1000);
                    connection.setReadTimeout(600 * 1000);
                    connection.connect();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        if (listener != null) {
                            // Called directly on the background thread, not posted to the main
                            // thread.
                            listener.onCacheError(ERROR_CODE_CONNECTION_FAILED);
                        }
                        return downloadByte;
                    }

                    int fileLength = connection.getContentLength();
                    if (BuildConstant.sIsDebugBuild) {
                        AdTrackingHelper.log();
                    }

                    // createNewFile makes an empty file; resolveFileSize then streams the body
                    // into it.
                    file.createNewFile();
                    long totalFileSize = resolveFileSize(file, connection);
                    if (BuildConstant.sIsDebugBuild) {
                        AdTrackingHelper.log();

                        AdTrackingHelper.log();
                    }

                    // onFileReady is posted only if the timeout has not cancelled the task;
                    // onFileReadyToPlay is not sent on this path.
                    if (!isCancelled())
                        videoCacheHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFileReady();
                                }
                            }
                        });
                } catch (MalformedURLException e) {
                    AdTrackingHelper.log();
                } catch (IOException e) {
                    // On an I/O failure the partly written file is removed.
                    file.delete();
                    AdTrackingHelper.log();
                } catch (Exception e) {
                    AdTrackingHelper.log();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return downloadByte;
            }

        };
        try {
            // For example, setTimeout(5000) makes get wait 5 s, while the unset value 0 waits 30
            // s.
            long timeout = (this.timeout == 0) ? 30 * 1000 : this.timeout;
            // executeOnExecutor with THREAD_POOL_EXECUTOR exists from Honeycomb on and lets the
            // download run alongside other AsyncTasks; older versions use execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                downloadTask
                        .executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, url)
                        .get(timeout, TimeUnit.MILLISECONDS);
            } else {
                downloadTask.execute(url).get(timeout, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            AdTrackingHelper.log();
        } catch (ExecutionException e) {
            AdTrackingHelper.log();
        } catch (TimeoutException e) {
            // On timeout the task is cancelled with interruption and the partial file is deleted.
            downloadTask.cancel(true);
            file.delete();
        }
    }

    /**
     * Copies the whole response body into the file and returns the number of bytes copied, closing
     * both streams afterwards.
     */
    private long resolveFileSize(File file, HttpURLConnection connection)
            throws IOException {
        InputStream input = connection.getInputStream();
        OutputStream output = new FileOutputStream(file);
        try {
            return IOUtils.copyLarge(input, output);
        } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * Returns a hex string from the URL's MD5 digest, two characters per byte, used as the cache
     * file name; a null or empty URL gives null.
     */
    private static String encodeMd5(String url) {
        if (url == null || url.isEmpty())
            return null;
        String encryptedMd5 = null;
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the hash depends on that charset
            // for non-ASCII URLs.
            digest.update(url.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            int len = messageDigest.length;
            for (int i = 0; i < len; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = h + "0";
                hexString.append(h);
            }
            encryptedMd5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            AdTrackingHelper.log();
        }
        return encryptedMd5;
    }
}
