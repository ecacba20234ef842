package com.cyreno.advertising;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXSettings;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdParams2 extends Thread {

    /**
     * Set only by onResume() after a load attempt, even when no source could be read.
     */
    public boolean ready = false;

    protected final static boolean debugging = false;
    public static final String DEFAULT_FILE_NAME = "adparams.json";
    public static final String FILE_NAME = "adParamsDL.json";
    private static final String ASSETS = "assets://";
    public static String WEB_ADDR = "https://fallback.adconfig.example/adparams/";
    /**
     * The params server ("scheme://host/path"); when null it is picked by package name below.
     */
    public static String SERVER_ADDR = null;
    public String status = "";
    protected Context con;
    private static ScheduledExecutorService scheduler;

    public boolean fallback;
    public boolean cacheReady;
    public boolean parseError;

    public String variantID;
    public String experimentID;

    private HashMap<String, Object> paramsSection;
    private String appName;
    private JSONObject json;
    private String country;
    private String appVersion;
    private String groupKey;
    protected long availableDiskSpaceMB;
    protected long totalDiskSpaceMB;

    protected double totalDeviceMemory;
    public static String userAgent;
    private String UASource;
    private static String installDateString;
    private long lastOnResumeTime;
    /**
     * This object is used only as a monitor. Loading and the getters synchronize on it around
     * paramsSection.
     */
    private Boolean paramsLock = new Boolean(true);
    protected int listenerTimeoutValue;
    protected Handler handler;
    protected boolean processing;

    public AdParams2(Context context, String appId) {
        init(context, appId);
        // start() runs run() on this thread, so the first network load happens off the caller's
        // thread.
        start();
    }

    public AdParams2(Context context, String appId, boolean skip) {
        init(context, appId);
        // With skip set, no thread starts, and params come only from the cache until onResume() is
        // called.
        if (skip) return;
        start();
    }

    private void init(Context con, String appName) {

        this.status = "New";

        this.con = con;

        // Allocate.
        paramsSection = new HashMap<>();

        this.appName = appName;

        try {
            SharedPreferences pref = con.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            // A null source means the source parameter is left out of the request.
            UASource = pref.getString("MWAC2UASource", null);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        country = getUserCountry(con);
        if (country != null) {
            Log.i("AdParams", "country=" + country);
        }

        // Get the app's version number.
        appVersion = getAppVersion(con);

        // new Handler() binds to the calling thread's Looper. Construction must therefore happen
        // on a thread that has one, and TimeoutTask runs on that thread.
        handler = new Handler();


        getDeviceMemory();

        getDiskInfo();

        try {
            // Read from the cached file.
            boolean readOK = readFromCachedFile();
            if (readOK) {
                this.status = "Cache";
                // Cached params are usable right after construction, before any network request.
                // They are marked as fallback data.
                this.fallback = true;
                getGroupKey();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static void setInstallDate(long date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddyyyy", Locale.US);
        // Formats the date as month, day and four-digit year with no separators. It is sent as
        // idate.
        installDateString = simpleDateFormat.format(new Date(date));
    }

    private String getAppVersion(Context context) {
        try {
            Context appContext = context.getApplicationContext();
            String appPackageName = appContext.getPackageName();
            String versionName = appContext.getPackageManager().getPackageInfo(appPackageName, 0).versionName;
            return versionName;
        } catch ( Exception ex) {
            // "0" becomes the version suffix used in key lookups.
            return "0";
        }
    }

    // LISTENERS:
    private List<Object> listeners = new ArrayList<>();

    /**
     * Add a listener
     *
     * @param l
     */
    public synchronized void addListener(ParamListener l) {
        // setListeners() may install null, so the list is recreated here when needed.
        if (listeners == null) {
            listeners = new ArrayList<Object>();
        }
        listeners.add(l);
    }

    /**
     * Remove a listener
     *
     * @param l
     */
    public synchronized void removeListener(ParamListener l) {
        listeners.remove(l);
    }

    public String getCountry() {
        return country;
    }

    /**
     * Also pushes the country to MWXSettings. groupKey is not recomputed until the next
     * getGroupKey() call.
     */
    public void setCountry(String country) {
        this.country = country;
        MWXSettings.countryISOCode = country;
    }

    private boolean listenersNotified;

    private synchronized void notifyListeners() {
        int i = 0;

        try {
            if (listeners == null) return;
            Iterator<Object> iterator = listeners.iterator();
            // The first listener is called on every load. The others are called only until
            // listenersNotified is set, either by the first full pass here or by TimeoutTask. When
            // the list is null, the method returns before setting the flag.
            while (iterator.hasNext()) {
                // the first listener is always notified,
                // the others only if the listeners haven't been notified yet
                if ((i > 0) && listenersNotified) {
                    return;
                }
                ParamListener l = (ParamListener) iterator.next();
                l.paramsChanged();
                i++;
            }
        } catch (Throwable ex) {
            // eat the exception
        }
        listenersNotified = true;
    }

    /**
     * Returns the currently registered listeners.
     *
     * @return
     */
    protected List<Object> getListeners() {
        return listeners;
    }

    /**
     * Allow the listener list to be changed.
     *
     * @param listeners Replaces the listener list with a new one.
     */
    protected void setListeners(List<Object> listeners) {
        this.listeners = listeners;
    }

    // Listener timer callback function.
    private Runnable TimeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                handler.removeCallbacks(TimeoutTask);
            } catch (Throwable ex) {
                // eat the exception
            }
            // Notify listeners.
            synchronized (AdParams2.this) {
                if (listenersNotified) {
                    return;
                }
                // The flag is set before calling listeners, so notifyListeners() will later call only
                // listener 0. This way each listener after the first gets one notification in total,
                // whichever path runs first.
                listenersNotified = true;
            }
            try {
                if (listeners != null) {
                    int i = 0;
                    for (Object o : listeners) {
                        ParamListener l = (ParamListener) o;
                        // Skip listeners[0], notifyListeners() always calls it.
                        if (i > 0) {
                            l.paramsChanged();
                        }
                        i++;
                    }
                }
            } catch (Throwable ex) {
                // Eat the exception
            }
        }
    };

    /**
     * Schedules notifying the listeners after the given number of seconds
     * if they haven't been notified by then.
     *
     * @param secondsTimeout
     */
    public void setListenerTimeout(int secondsTimeout) {
        listenerTimeoutValue    = secondsTimeout;
        // Example: 5 seconds gives 5000 ms. Values above 2,147,483 overflow the int.
        int mSecondsTimeout     = secondsTimeout * 1000;
        handler.postDelayed(TimeoutTask, mSecondsTimeout);
    }

    /**
     * This method returns the specified section of the params file as
     * a JSONObject.
     *
     * @param section - e.g. "Params"
     * @return
     */
    public JSONObject getSectionObject(String section) {
        if (json == null) return null;
        JSONObject sectionObject;
        try {
            // Returns null when the section is missing or is not an object.
            sectionObject = json.optJSONObject(section);
        } catch (Throwable ex) {
            return null;
        }
        return sectionObject;
    }

    /**
     * This method returns the "Build" string from the file.
     *
     * @return
     */
    public String getBuild() {
        if (json == null) return null;
        String build;
        try {
            // A missing or non-string "Build" makes getString throw, which is turned into null.
            build = json.getString("Build");
        } catch (Throwable ex) {
            return null;
        }
        return build;
    }

    /**
     * This method returns the specified section of the params file as
     * a JSONArray.
     *
     * @param section - e.g. "Params"
     * @return
     */
    public JSONArray getSectionArray(String section) {
        if (json == null) return null;

        JSONArray sectionArray;
        try {
            sectionArray = json.optJSONArray(section);
        } catch (Throwable ex) {
            return null;
        }
        return sectionArray;
    }


    /**
     * Get a value from the params section of the json data returning
     * a string, or defVal if it isn't found.
     */
    public String getString(Object key, String defVal) {
        try {
            synchronized (paramsLock) {

                if (paramsSection == null) {
                    return defVal;
                }
                Object val = null;
                // Try for country and version specific if both are available.
                if (country != null && (key.getClass().equals(String.class))) {

                    if (appVersion != null) {
                        // key - country - appversion
                        val = paramsSection.get(key + "-" + country + "-" + appVersion);

                        if (val != null) {
                            return val.toString();
                        }
                    }

                    val = paramsSection.get(key + "-" + country);
                    if (val != null) {
                        return val.toString();
                    }
                }

                if (groupKey != null && (key.getClass().equals(String.class))) {
                    if (appVersion != null) {
                        // key - gn - appversion
                        val = paramsSection.get(key + "-" + groupKey + "-" + appVersion);
                        if (val != null) {
                            return val.toString();
                        }
                    }
                    val = paramsSection.get(key + "-" + groupKey);
                    if (val != null) {
                        return val.toString();
                    }
                }

                // try the key + app version
                if (appVersion != null) {
                    val = paramsSection.get(key + "-" + appVersion);
                    if (val != null) {
                        return val.toString();
                    }
                }

                // if it's still not found use the default key which must
                // contain the default global value
                Object retVal = paramsSection.get(key);
                if (retVal == null) {
                    return defVal;
                }
                return retVal.toString();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return defVal;
        }
    }

    /**
     * Get an array of string values from the params section of the json data.
     *
     * @returns an arraylist of string values, empty when not found.
     */
    public ArrayList<String> getArray(Object key) {

        ArrayList<String> sArry = new ArrayList();
        try {

            // This is the same order as getString, and the lookup is read under paramsLock. A value that
            // is not a JSONArray throws ClassCastException, which is caught, and an empty list is
            // returned.
            JSONArray jArry = null;
            synchronized (paramsLock) {

            // Try for country and version specific if both are available.
            if (country != null) {
                // key - country - appversion
                if (appVersion != null) {
                    jArry = (JSONArray) paramsSection.get(key + "-" + country + "-" + appVersion);
                }
                if (jArry == null) {
                    jArry = (JSONArray) paramsSection.get(key + "-" + country);
                }
            }

            // Next try the country group and version specific if both are available.
            if ((jArry == null) && (groupKey != null)) {
                if (appVersion != null) {
                    jArry = (JSONArray) paramsSection.get(key + "-" + groupKey + "-" + appVersion);
                }
                if (jArry == null) {
                    jArry = (JSONArray) paramsSection.get(key + "-" + groupKey);
                }
            }

            // try the key + app version
            if (jArry == null) {
                jArry = (JSONArray) paramsSection.get(key + "-" + appVersion);
            }

            if (jArry == null) {
                jArry = (JSONArray) paramsSection.get(key);
            }
            }
            if (jArry == null) return sArry;

            // Add the string values to the return arraylist which was already allocated.

            try {
                // If an element fails to convert, the elements read so far are returned.
                for (int i = 0; i < jArry.length(); i++) {
                    String val = jArry.getString(i).toString();
                    sArry.add(val);
                }
            } catch (Throwable ex) {
            }

            return sArry;
        } catch (Throwable ex) {

            ex.printStackTrace();
            return sArry;
        }
    }

    /**
     * Get a bool value from the params section of the json data returning
     * a boolean, or defVal if it isn't found or isn't "true"/"false".
     */
    public boolean getBool(Object key, boolean defVal) {
        try {
            Object val = null;
            // Only the lookup is locked. The true/false test runs on the value already fetched,
            // and any other text gives defVal.
            synchronized (paramsLock) {
                if (paramsSection == null) {
                    return defVal;
                }
                if (country != null) {
                    if (appVersion != null) {
                        // key - country - appversion
                        val = paramsSection.get(key + "-" + country + "-" + appVersion);
                    }

                    if (val == null) {
                        val = paramsSection.get(key + "-" + country);
                    }
                }
                if ((val == null) && (groupKey != null)) {
                    if (appVersion != null) {
                        // key - gn - appversion
                        val = paramsSection.get(key + "-" + groupKey + "-" + appVersion);
                    }
                    if (val == null) {
                        val = paramsSection.get(key + "-" + groupKey);
                    }
                }

                // try the key + app version
                if (val == null) {
                    if (appVersion != null) {
                        val = paramsSection.get(key + "-" + appVersion);
                    }

                    // if it's still not found use the default key which must
                    // contain the default global value
                    if (val == null) {
                        val = paramsSection.get(key);
                    }
                }
            }
            if (val == null) {
                return defVal;
            }
            if (val.toString().equalsIgnoreCase("true")) {
                return true;
            }
            if (val.toString().equalsIgnoreCase("false")) {
                return false;
            }
            return defVal;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return defVal;
        }
    }

    /**
     * Get an int value from the params section of the json data returning
     * an int, or defVal if it isn't found or isn't a number.
     */
    public int getInt(Object key, int defVal) {
        Object val = null;
        try {
            synchronized (paramsLock) {
                if (paramsSection == null) {
                    return defVal;
                }

                // Try for country and version specific if both are available.
                if (country != null) {
                    // key - country - appversion
                    if (appVersion != null) {
                        val = paramsSection.get(key + "-" + country + "-" + appVersion);
                    }
                    if (val == null) {
                        val = paramsSection.get(key + "-" + country);
                    }
                }

                // Next try the country group and version specific if both are available.
                if ((val == null) && (groupKey != null)) {
                    if (appVersion != null) {
                        // key - gn - appversion
                        val = paramsSection.get(key + "-" + groupKey + "-" + appVersion);
                    }
                    if (val == null) {
                        val = paramsSection.get(key + "-" + groupKey);
                    }
                }

                // try the key + app version
                if (val == null) {
                    if (appVersion != null) {
                        val = paramsSection.get(key + "-" + appVersion);
                    }
                    // if it's still not found use the default key which must
                    // contain the default global value
                    if (val == null) {
                        val = paramsSection.get(key);
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return defVal;
        }
        if (val != null) {
            try {
                // Only whole decimal numbers parse. "12.5" or "12abc" give defVal.
                int retVal = Integer.parseInt(val.toString());
                return retVal;
            } catch (Throwable ex) {
                return defVal;
            }
        }
        return defVal;
    }

    /**
     * Reloads the params, at most once every 5 seconds, from the web, else from
     * the cached file, else from the local file, then notifies the listeners.
     */
    public void onResume() {

        // The first call always passes because lastOnResumeTime starts at 0. Later calls within
        // 5000 ms of the last accepted one are ignored.
        if (lastOnResumeTime != 0
                && (System.currentTimeMillis() - lastOnResumeTime) < 5000) {
            return;
        }

        lastOnResumeTime = System.currentTimeMillis();

        // First try to find one on the web.
        boolean read = readFromWeb();
        if (!read) {
            // Try a cached version of the file.
            read = readFromCachedFile();
            if (!read) {
                // Try for a local file version.
                // This is considered a fallback file.
                readFromLocalFile(DEFAULT_FILE_NAME);
            } else {
                status = "Cache";
            }
        }
        // The group key depends on the G arrays in the params just loaded, so it must be resolved
        // after loading and before listeners read values.
        getGroupKey();
        // Flag it as ready.
        ready = true;
        // Call the listeners.
        notifyListeners();
    }

    private boolean readFromWeb() {
        boolean firstTimeUse = false;

        try {
            // Reset on every attempt, so fallback reflects only the latest load.
            fallback = false;

            // Return from here if this object was created with the file name of an
            // assets file.
            if ((getAppName().startsWith(ASSETS))) {
                return readFromAssets(getAppName().substring(ASSETS.length()));
            }

            String paramsUrl;
            if (getAppName().startsWith("http://")
                    || getAppName().startsWith("https://")) {
                // This url instead
                paramsUrl = getAppName();
            } else {

                final String[] packages = new String[]{
                        "com.cyreno.YukonRussian",
                        "com.cyreno.TriPeaksFree",
                        "com.cyreno.AddictionSolitaire",
                        "com.cyreno.CrownSolitaire",
                        "com.cyreno.Hearts",
                        "com.cyreno.BubbleShooter",
                        "com.cyreno.freecell"
                };

                final String[] prodHosts = new String[] {
                        "params-a.adconfig.example/adparams",
                        "params-b.adconfig.example/adparams",
                        "params-c.adconfig.example/adparams",
                        "params-d.adconfig.example/adparams",
                        "params-e.adconfig.example/adparams",
                        "params-f.adconfig.example/adparams",
                        "params-g.adconfig.example/adparams",
                        "params.adconfig.example/adparams"
                };

                String host;
                String packageName = con.getPackageName();
                // packages and prodHosts are matched by index, so their order must stay aligned.
                // prodHosts has one extra last entry, which is used for any package not in the
                // list.
                int index = Arrays.asList(packages).indexOf(packageName);
                if (index != -1) {
                    host = Arrays.asList(prodHosts).get(index);
                }
                else {
                    host = Arrays.asList(prodHosts).get(prodHosts.length - 1);
                }

                String gid = MWESController.getMWID();

                String ov = android.os.Build.VERSION.RELEASE;
                int aud = getVolume();
                String conn = getConn();
                String model = android.os.Build.MODEL;

                String param = "gid";
                String gidParams = "";
                if (gid == null) {
                    gidParams = "";
                    firstTimeUse = true;
                } else {
                    gidParams = param + "=" + URLEncoder.encode(gid, "UTF-8") + "&";
                    firstTimeUse = false;
                }

                String param2 = "ov";
                String ovParams;
                if (ov == null) {
                    ovParams = "";
                } else {
                    ovParams = param2 + "=" + URLEncoder.encode(ov, "UTF-8") + "&";
                }

                String connParams;
                if (conn == null) {
                    connParams = "";
                } else {
                    connParams = "conn" + "=" + URLEncoder.encode(conn, "UTF-8") + "&";
                }

                // con must be an Activity here. Any other Context throws, which is caught, and
                // readFromWeb then falls back to reading the cache. gid, ov and conn are omitted
                // when null, and each included one ends with "&".
                paramsUrl = (SERVER_ADDR != null ? SERVER_ADDR : "https://" + host) + "/" + getAppName() + ".json?ac2id=" + MWAdNetController.getISAQID((Activity) con)
                        + "&" +   gidParams + ovParams + connParams + "model=" +
                        URLEncoder.encode(model, "UTF-8") + "&aud=" + aud
                        + "&mem=" + URLEncoder.encode(String.valueOf(totalDeviceMemory), "UTF-8")
                        + "&availstore=" + URLEncoder.encode(String.valueOf(availableDiskSpaceMB), "UTF-8");
                if (country != null) {
                    paramsUrl += "&country=" + URLEncoder.encode(country, "UTF-8");
                }
                if (UASource != null) {
                    paramsUrl += "&source=" + URLEncoder.encode(UASource, "UTF-8");
                }
                if (installDateString != null) {
                    paramsUrl += "&idate=" + URLEncoder.encode(installDateString, "UTF-8");
                }
            }

            // Try to download the params, if it doesn't work go to the fallback
            // params URL.
            boolean result = downloadFromURL(paramsUrl, FILE_NAME);
            // On failure the fallback URL is tried with no query string. experimentID and
            // variantID are cleared, so they only ever describe the response now in the cache.
            if (!result) {
                fallback = true;
                experimentID = null;
                variantID = null;
                paramsUrl = WEB_ADDR + getAppName() + ".json";
                result = downloadFromURL(paramsUrl, FILE_NAME);
                if (!result) {
                    return false;
                }
            }
            // The download was successful.
            status = "Web";

            // When no gid was available for this request, the same URL is sent again once a gid
            // appears. This tries up to 3 times, 3000 ms apart, so about 9 seconds at most. It is
            // skipped when the fallback URL was used.
            if (firstTimeUse && !fallback) {
                // Make sure that we have the GID
                waitForMWIDAndSendToAdParams(paramsUrl, 3, 3000);
            }
        } catch (Throwable ex) {
            // Eat the exception and go on to try a file.
        }

        // Read the last download from the cached file.
        return readFromCachedFile();
    }

    private void disposeScheduler() {
        if (AdParams2.scheduler != null) {
            AdParams2.scheduler.shutdown();
            AdParams2.scheduler = null;
        }
    }

    private void waitForMWIDAndSendToAdParams(final String originalParamsUrl,
                                              final int retryCount, long retryInterval) {

        if (retryCount <= 0) {
            disposeScheduler();
            return;
        }

        // The scheduler is static and shared by all instances. Each retry reschedules itself on
        // it, and it is shut down after a send or once retryCount reaches 0.
        if (AdParams2.scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }

        scheduler.schedule(() -> {

            try {
                String gid = MWESController.getMWID();

                if (gid == null) {
                    waitForMWIDAndSendToAdParams(originalParamsUrl, retryCount - 1, retryInterval);
                    return;
                }

                String paramsUrl = originalParamsUrl + "&gid=" + URLEncoder.encode(gid, "UTF-8");
                invokeUrl(paramsUrl);

                disposeScheduler();
            } catch (Throwable ignore) {
            }
        }, retryInterval, TimeUnit.MILLISECONDS);
    }


    /**
     * Get Total memory
     */
    private void getDeviceMemory() {
        try {

            ActivityManager actManager = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            // Example: totalMem of 4,096,000,000 gives 4.0. It stays 0 when the memory query
            // fails.
            totalDeviceMemory = (memInfo.totalMem / 1.024E9);
        } catch (Throwable ex) {
            ex.printStackTrace();
            totalDeviceMemory = 0;
        }
    }

    private long convertToMB(long sizeInBytes) {
        // Sizes under 1 MiB report 0, and larger sizes truncate. For example, 3,145,728 bytes
        // gives 3.
        if (sizeInBytes >= (1024 * 1024)) {
            return sizeInBytes / (1024 * 1024);
        }
        return 0;
    }

    /**
     * Get Diskmemory
     */
    private void getDiskInfo() {
        try {

            long availableBytes = 0;
            long totalBytes = 0;


            StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());

            // Both factors are cast to long before multiplying. For example, 1,000,000 blocks of
            // 4096 bytes is 4,096,000,000, which would overflow an int.
            totalBytes = ((long) stat.getBlockCount() * (long) stat.getBlockSize());
            availableBytes = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());

            // External storage is added only when mounted. On any failure the previous values
            // stay, which is 0 before the first call.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                totalBytes += ((long) stat.getBlockCount() * (long) stat.getBlockSize());
                availableBytes += ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
            }

            totalDiskSpaceMB = convertToMB(totalBytes);
            availableDiskSpaceMB = convertToMB(availableBytes);
        } catch (Throwable ex) {
        }
    }


    /**
     * Obtain volume of device
     */
    private int getVolume() {
        try {
            AudioManager audioManager = (AudioManager) con.getSystemService(Context.AUDIO_SERVICE);
            // This is the music stream level as a whole percentage, truncated. For example, max 15
            // and current 7 give 46.
            return (int) (100.0f / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }


    /**
     * Obtain network connection type.
     */
    private String getConn() {
        String conn = null;
        try {
            ConnectivityManager connectivity =
                    (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network info is null. The exception is caught and conn stays null, so
            // the conn parameter is left out.
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                conn = "WiFi";
            } else {
                conn = getCellularNetworkType(info);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return conn;
    }

    /**
     * Get the cellular network type.
     */
    private static String getCellularNetworkType(NetworkInfo info) {
        String netType;
        try {
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    netType = "2G";
                    break;

                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case 8: // TelephonyManager.NETWORK_TYPE_HSDPA
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    netType = "3G";
                    break;

                case TelephonyManager.NETWORK_TYPE_LTE:
                    netType = "4G";
                    break;

                case 20: // TelephonyManager.NETWORK_TYPE_NR
                    netType = "5G";
                    break;

                // Subtypes not listed give null.
                default:
                    netType = null;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            netType = null;
        }
        return (netType);
    }

    /**
     * Deletes the cached params file.
     *
     * @param con
     */
    public static void clearCache(Context con) {
        try {
            boolean success = con.deleteFile(FILE_NAME);
            // deleteFile also returns false when there was no cached file.
            if (!success) {
                Log.i("AdParams2", "unable to clear cache");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private boolean readFromCachedFile() {
        try {
            InputStream in = con.openFileInput(FILE_NAME);
            // Clearing and parsing under one lock means readers see either the old map or the new
            // one. They never see a half-filled map.
            synchronized (paramsLock) {
                // Clear this in case of a reload.
                paramsSection.clear();
                parseResult(in);
                // A cache file that does not parse is deleted, so the next load does not reuse it.
                if (parseError) {
                    clearCache(con);
                }
            }

            cacheReady = !parseError;
            in.close();
            return !parseError;
        } catch (Throwable ex) {

            cacheReady = false;

            // A missing cache file is normal, so status is left unchanged. Any other failure is
            // recorded as "Exception".
            if (!(ex instanceof FileNotFoundException)) {
                this.status = "Exception";
            }
            return false;
        }
    }

    private boolean readFromAssets(String fileName) {
        try {
            AssetManager assets = con.getAssets();
            InputStream in = assets.open(fileName);

            synchronized (paramsLock) {
                // Clear this in case of a reload.
                paramsSection.clear();
                parseResult(in);
            }
            this.status = "Local";
            in.close();
            return true;
        } catch (Throwable ex) {

            return false;
        }
    }

    private boolean readFromLocalFile(String fileName) {
        boolean read = false;
        try {
            // Read the file from the app's private files directory.
            InputStream in = con.openFileInput(fileName);
            synchronized (paramsLock) {
                // Clear this in case of a reload.
                paramsSection.clear();
                parseResult(in);
            }

            // Status is set only after the file opened and was handed to the parser.
            this.status = "Local";
            in.close();
        } catch (Throwable ex) {
        }
        return read;
    }

    /**
     * The request is made only for its side effect on the server. The response code is fetched to
     * complete the request, and the body is never read. The loop runs once.
     */
    private void invokeUrl(String urlValue) {
        for (; ; ) {
            // Does the connections.
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlValue);
                connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches(false);
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                if (userAgent != null) {
                    connection.setRequestProperty("X-AdControl", userAgent);
                }
                int responseCode = connection.getResponseCode();
            } catch (Throwable ex) {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            return;
        }
    }

    /**
     * This does the actual loading of bytes for params from the web.
     */
    private boolean downloadFromURL(String urlValue, String fileName) {
        // The loop body runs only once, and every path returns or breaks.
        for (; ; ) {
            // Does the connections.
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            try {
                URL url = new URL(urlValue);
                connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches(false);
                if (userAgent != null) {
                    connection.setRequestProperty("X-AdControl", userAgent);
                }
                // getInputStream() throws for error statuses, and the catch below turns that into
                // a false return. The body is read in full before the status is checked.
                inputStream = connection.getInputStream();
                BufferedInputStream in = new BufferedInputStream(inputStream);

                // Create the buffer
                MWByteArrayBuffer mwbuffer = new MWByteArrayBuffer(4096);
                int inputChar;
                while ((inputChar = in.read()) != -1) {
                    mwbuffer.append((byte) (inputChar & 0xFF));
                }

                int responseCode = connection.getResponseCode();
                // Only 200, 201 and 203 are accepted. The body must also be at least 20 bytes and
                // parse as a JSON object. A rejected response returns before openFileOutput, so
                // the cached file is kept.
                if ((responseCode == HttpURLConnection.HTTP_OK)
                        || (responseCode == HttpURLConnection.HTTP_CREATED)
                        || (responseCode == HttpURLConnection.HTTP_NOT_AUTHORITATIVE)) {
                    // Check the buffer length.
                    if (mwbuffer.length < 20) {
                        Log.d("AdParams", "Error adparams download length=" + mwbuffer.length);
                        return false;
                    } else {
                        try {
                            String jsonString = new String(mwbuffer.toByteArray());
                            new JSONObject(jsonString);
                        } catch (Throwable ex) {
                            Log.d("AdParams", "Error adparams download parse error");
                            return false;
                        }
                    }
                    // The cache file is overwritten only after validation. The experiment and
                    // variant ids are taken from this same response.
                    FileOutputStream out = con.openFileOutput(fileName, Context.MODE_PRIVATE);
                    try {
                        out.write(mwbuffer.toByteArray());
                    } finally {
                        out.close();
                    }

                    try {
                        // Now try to retreive the "x-experiment-id" header value.
                        experimentID = connection.getHeaderField("x-experiment-id");
                        // Now try to retreive the "x-variant-id" header value.
                        variantID = connection.getHeaderField("x-variant-id");

                        // Close the reader; the finally below closes the connection's stream, and out
                        // is closed after its write.
                        in.close();
                    } catch (Throwable ex) {
                    }

                    return true;
                }
                // Got an error.
                Log.d("AdParams", "Error adparams download response code=" + responseCode);

            } catch (Throwable ex) {
                // Eat the exception
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Throwable ex) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            break;
        }
        // fall through and return false;
        return false;
    }

    private String getAppName() {
        return appName;
    }

    /**
     * Get JSON String from Input String
     *
     * @param in
     * @return returns String or null on error.
     */
    public static String getJSONString(InputStream in) {
        try {
            int index = 0;
            int inputCount = 0;
            int bytesRead = 0;
            int size = 3072; // Start at a 3.0 Kilobytes
            byte[] buffer;
            buffer = new byte[size];

            // loop until we have read the entire stream
            while(inputCount != -1) {
                // read in data
                inputCount = in.read(buffer, index, buffer.length - index);
                if (inputCount != -1) {
                    // increase the byte count and index
                    bytesRead += inputCount;
                    index += inputCount;

                    // The buffer grows by 1024 bytes whenever it fills. For a 5000-byte body it
                    // goes 3072, 4096, 5120. The string is decoded with the platform's default
                    // charset.
                    if(index >= buffer.length) {
                        // expand the buffer and continue
                        size += 1024;
                        byte[] tempBytes = new byte[size];
                        System.arraycopy(buffer, 0, tempBytes, 0, buffer.length);
                        buffer = tempBytes;
                    }
                }
            };
            // Bodies under 3 bytes are treated as no data.
            if (bytesRead < 3) {
                return null;
            }

            // return only the bytes read
            String jsonString = new String(buffer, 0, bytesRead);
            return jsonString;
        }
        catch (Throwable er) {
            return null;
        }
    }

    /**
     * Looks through to find the group key for this country
     *
     * @return
     */
    public String getGroupKey() {
        // Cleared first so that getArray("G1") and the rest do not resolve through a stale group
        // suffix. G1 through G5 are checked in order, and the first array that contains the
        // country, ignoring case, wins. A null country never matches.
        groupKey = null;
        for (int i = 1; i < 6; i++) {
            ArrayList<String> group = getArray("G" + i);
            if (group != null && group.size() != 0) {
                for (String str : group) {
                    if (str.equalsIgnoreCase(country)) {
                        groupKey = "G" + i;
                        return groupKey;
                    }
                }
            }
        }

        return groupKey;
    }

    /**
     * Retrieves the country ISO code of the device.
     * This can come back null; the implementor should then set the country
     * directly by calling setCountry(String).
     *
     * @param context
     * @return
     */
    private String getUserCountry(Context context) {
        String country = MWESController.getCountryISOCode(context);
        return country;
    }

    /**
     * Process the loaded in params JSON object filling the paramsSection hash map.
     */
    private void processParams() {
        try {
            JSONObject paramsObj = getSectionObject("Params");

            if (paramsObj == null) {
                return;
            }

            Iterator<?> it = paramsObj.keys();
            if (it == null) return;

            // This copies only the top-level entries of "Params". Values keep their JSON types, so
            // getArray can cast arrays and the other getters use toString().
            for (int i = 0; i < paramsObj.length(); i++) {
                String key = (String) it.next();
                paramsSection.put(key, paramsObj.get(key));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse the loading params file convering it to JSON
     *
     * @param in
     */
    private void parseResult(InputStream in) {
        try {
            // While processing is set, every read leaves the map exactly as cleared by the caller.
            // parseError is then left unchanged.
            if (processing) {
                Log.i("AdParams2", "processing is true");
                return;

            }
            if (in == null) {
                return;
            }

            parseError = false;
            // A null result (fewer than 3 bytes or a read error) makes the JSONObject constructor
            // throw, which sets parseError.
            String jsonString = getJSONString(in);

            // Create the JSON object and process the params section.
            json = new JSONObject(jsonString);

            processParams();

        } catch (Throwable ex) {

            parseError = true;
        }
    }

    /**
     * Wakes the loader thread to reload the params (see run()).
     */
    public void wakeup() {
        try {
            if (this.getState() == State.WAITING) {
                synchronized (this) {
                    this.notify();
                }
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void run() {
             // The thread loads once on start, then sleeps on this object's monitor. Each notify()
             // on it runs onResume() again, which still applies the 5-second throttle. An
             // interrupt also ends the wait and causes a reload, because the Throwable is
             // swallowed.
             while (true) {
                onResume();
                try {
                    synchronized (this) {
                        this.wait();
                    }
                 } catch (Throwable th) {}
                     }
          }
}
