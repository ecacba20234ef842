/*
 * Drives one interstitial ad through its whole life. load() or loadAndPresentAd() fetches an ad on
 * a background task. The state field then moves from Created to Loading to Loaded, and presentAd()
 * launches one of three ad activities, chosen by the server's ad type. A video ad also needs its
 * media file cached: VideoCacheHelper calls back onFileReady, which marks the file loaded and, for
 * loadAndPresentAd, presents at once. The listener set with setInterstitialAdListener gets success
 * and failure callbacks, and failures put state back to Created so load can run again. Messages
 * from the launched activity arrive through MessageCenter under this instance's controllerId; they
 * update reward progress and reset state when the ad closes.
 */
package com.manage.managesdk;

import tracking.AdTrackingHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.manage.managesdk.activity.InterstitialAdActivity;
import com.manage.managesdk.activity.MraidAdActivity;
import com.manage.managesdk.activity.VideoAdActivity;
import com.manage.managesdk.json.AdMetadataObject;
import com.manage.managesdk.json.ExternalArgsObject;
import com.manage.managesdk.json.JsonResponseFactory;
import com.manage.managesdk.json.ParseException;
import com.manage.managesdk.message.InterstitialAdMessage;
import com.manage.managesdk.message.VideoAdMessage;
import com.manage.managesdk.messaging.InterstitialAdMessageDispatcher;
import com.manage.managesdk.messaging.MessageCenter;
import com.manage.managesdk.messaging.VideoAdMessageDispatcher;
import com.manage.managesdk.model.AdActivityEntity;
import com.manage.managesdk.model.AdContext;
import com.manage.managesdk.model.InterstitialAdActivityEntity;
import com.manage.managesdk.model.MraidAdActivityEntity;
import com.manage.managesdk.model.VideoAdActivityEntity;
import com.manage.managesdk.net.AdRequestBuilder;
import com.manage.managesdk.net.ApsServerClient;
import com.manage.managesdk.net.LatencyCheckHandler;
import com.manage.managesdk.settings.SettingsManagerFactory;
import com.manage.managesdk.video.VideoCacheHelper;
import com.manage.managesdk.video.VideoCacheHelperListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An interstitial advertisement. Applications load the ad, detect when it is ready to
 * present, and then call <tt>presentAd</tt>. It is also possible to load and present in
 * one call with a timeout, and to pass additional options.
 */
@SuppressLint("NewApi")
public class InterstitialAd implements VideoCacheHelperListener {


    private static final String TAG = "MANAGE." + InterstitialAd.class
            .getSimpleName();
    /**
     * Static counter shared by every instance. getID hands out 0, 1, 2 and so on, so each
     * InterstitialAd gets its own controllerId.
     */
    private static int baseControllerId = 0;
    private static final String MNG_SDK_VERSION = "3.3";
    /**
     * Default load timeout of 30000 ms, or 30 seconds, used by load() and by loadAndPresentAd()
     * with no argument.
     */
    public final static long APS_DEFAULT_LOAD_TIMEOUT_MILLISECONDS = 30000L;

    /*
         Our Ad internal state, it will switch over
         the course of rendering the ad */
    public static enum AdState {
        MNGAdStateCreated,
        MNGAdStateLoading,
        MNGAdStateLoaded,
        MNGAdStateDisplayed
    }

    /**
     * Written from the load task, the calling thread and message callbacks. load and
     * loadAndPresentAd start work only when it is MNGAdStateCreated, so every failure path must
     * set it back to Created or the instance can no longer load.
     */
    public AdState state = AdState.MNGAdStateCreated;

    private boolean isVideoAd = false;
    private boolean isVideoFileLoaded = false;
    /**
     * True only on the loadAndPresentAd path. presentAdIfForced and onFileReady check it, so a
     * plain load() never presents on its own.
     */
    private boolean isForcedToBeShown = false;
    /**
     * The same id is passed to the ad activity through addBasicParameters and selects the
     * MessageCenter instance that receives that activity's messages.
     */
    private int controllerId = 0;

    private Activity activity;
    private ApsServerClient apsServerClient;
    private AsyncTask<Void, Void, Void> loadAdTask;
    private JsonResponseFactory jsonResponseFactory;
    private LatencyCheckHandler latencyCheckHandler;
    private InterstitialAdListener interstitialAdListener;
    private Handler handler;
    private AdContext adContext;
    private String zoneType;
    private String zoneId;
    private InterstitialAdMessageDispatcher interstitialAdMessageDispatcher;
    private VideoAdMessageDispatcher videoAdMessageDispatcher;
    /**
     * Reward progress in percent. It is 0 when a display starts, follows video progress messages,
     * and becomes 100 when the video finishes.
     */
    private int adPlayedPercent;

    private AsyncTask<Void, Void, Void> createLoadAdTask() {
        return createLoadAdTask(APS_DEFAULT_LOAD_TIMEOUT_MILLISECONDS);
    }

    /**
     * doInBackground runs the whole blocking request, including the start of any video caching.
     * onPostExecute then runs on the UI thread.
     */
    private AsyncTask<Void, Void, Void> createLoadAdTask(final long timeout) {

        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                makeRequest(timeout);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // For a video ad, isReady is still false here until onFileReady, so in that case
                // presentation happens from onFileReady instead.
                presentAdIfForced();
            }

        };
    }

    private void presentAdIfForced() {
        // Relies on loadAdTask having been set by load or loadAndPresentInBackground. A task
        // cancelled on timeout does not present.
        if (isForcedToBeShown && !loadAdTask.isCancelled()) {
            presentAd();
        }
    }

    /**
     * Every input state maps to MNGAdStateCreated, so a cancel always makes the ad loadable again.
     */
    private AdState cancel(AdState adState) {
        AdState newAdState = AdState.MNGAdStateCreated;
        switch (adState) {
            case MNGAdStateCreated:
                newAdState = AdState.MNGAdStateCreated;
                break;
            case MNGAdStateLoading:
                newAdState = AdState.MNGAdStateCreated;
                break;
            case MNGAdStateLoaded:
                newAdState = AdState.MNGAdStateCreated;
                break;
            case MNGAdStateDisplayed:
                newAdState = AdState.MNGAdStateCreated;
                break;
        }
        return newAdState;
    }

    /**
     * Call this method to load an Ad asynchronously. You will get called back using
     * the <tt>didCacheInterstitial</tt> listener method when the load is completed
     * <p>
     * If <tt>load</tt> is called when the ad is currently loading this call is ignored
     */

    public void load() {
        // Calls in any other state are ignored, including while the ad is loaded or displayed. A
        // new load is possible only after a failure or the ad closing resets state.
        if (state == AdState.MNGAdStateCreated) {
            state = AdState.MNGAdStateLoading;
            loadAdTask = createLoadAdTask();
            // Cleared before execute so that onPostExecute never sees a true left over from an
            // earlier loadAndPresentAd.
            isForcedToBeShown = false;
            // From Honeycomb on, plain execute() runs AsyncTasks one at a time. The thread pool
            // executor is chosen so the load runs alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loadAdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                loadAdTask.execute();
            }
        }
    }

    /**
     * Call this method to load + present an Ad. Loading runs on a background thread and
     * the ad is presented once it is loaded.
     */

    public void loadAndPresentAd() {
        loadAndPresentAd(APS_DEFAULT_LOAD_TIMEOUT_MILLISECONDS);
    }

    /**
     * Call this method to load and present an Ad. Loading runs on a background thread and
     * the ad is presented once it is loaded.
     *
     * @param timeout Cancels the ad load after this time has been reached.<br>
     */

    public void loadAndPresentAd(final long timeout) {
        // State switches to Loading right away, before the thread starts, so a second call made in
        // between is ignored.
        if (state == AdState.MNGAdStateCreated) {
            state = AdState.MNGAdStateLoading;
            new Thread(new Runnable() {
                public void run() {
                    // A separate thread is needed because loadAndPresentInBackground blocks on
                    // get(timeout).
                    loadAndPresentInBackground(timeout);
                }
            }).start();
        }
    }


    private void loadAndPresentInBackground(final long timeout) {
        loadAdTask = createLoadAdTask(timeout);
        // Set after the task is created but before it runs, so onPostExecute sees true and
        // presents.
        isForcedToBeShown = true;
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // get blocks this thread until the task ends or the timeout passes. With the
                // default 30000 ms, a request still running at 30 s throws TimeoutException.
                loadAdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(timeout, TimeUnit.MILLISECONDS);
            } else {
                loadAdTask.execute().get(timeout, TimeUnit.MILLISECONDS);
            }

        } catch (InterruptedException e) {
            AdTrackingHelper.isLimitAdTrackingEnabled();
        } catch (ExecutionException e) {
            AdTrackingHelper.isLimitAdTrackingEnabled();

            // Only Exception causes are reported; an Error cause never reaches the listener.
            if (e.getCause() instanceof Exception) {
                didFailWithError((Exception) e.getCause());
            }
        } catch (TimeoutException e) {
            // The listener hears of the timeout first. The task is then cancelled with
            // interruption, and cancel puts state back to Created.
            didFailWithError(e);
            loadAdTask.cancel(true);
            state = cancel(state);
        }
    }

    /**
     * Returns true if the ad is loaded and ready to be presented to the user.
     * For video ads the video file must also be loaded.
     *
     * @return <tt>true</tt> if ready, <tt>false</tt> otherwise.
     */

    public boolean isReady() {
        // Re-derived from the held server response on every call, because the response may have
        // changed since the last load.
        isVideoAd = isVideoAd();
        // For a non-video ad, the ternary's second branch repeats the first test, so the result is
        // simply state == Loaded. For a video ad that is Loaded with its file still downloading,
        // the result is false until onFileReady.
        return (state == AdState.MNGAdStateLoaded &&
                (isVideoAd ? isVideoFileLoaded : state == AdState.MNGAdStateLoaded));
    }

    /**
     * Call presentAd to open an interstitial. You should only call present if isReady
     * is also <tt>true</tt>.
     */

    public void presentAd() {
        // isReady needs state Loaded. createAdIntent moves state to Displayed, so a second call
        // while the ad is showing does nothing.
        if (isReady()) {
            displayAd();
        }
    }

    /**
     * Configures the ad request for a zone id and an activity.
     *
     * @param context       The activity that shows the ad.
     * @param zoneId        The mobile zone IDs associated with this ad spot.
     * @param optionalParams Adds optional params in a Map<string,Object> format.
     */

    public InterstitialAd(Context context, String zoneId, Map<String, Object> optionalParams) {
        adInit(context, zoneId, optionalParams);
    }

    /**
     * Configures the ad request for a zone id and an activity.
     *
     * @param context  The activity that shows the ad.
     * @param zoneId   The mobile zone IDs associated with this ad spot.
     */
    public InterstitialAd(Context context, String zoneId) {
        this(context, zoneId, new HashMap<String, Object>());
    }

    private static int getID() {
        // Post-increment returns the old value, so the first instance gets 0.
        return baseControllerId++;
    }

    protected void adInit(Context context, String zoneId, Map<String, Object> optionalParams) {
        // The context must be an Activity; any other Context throws ClassCastException here.
        activity = (Activity) context;
        this.zoneId = zoneId;
        this.controllerId = getID();
        jsonResponseFactory = new JsonResponseFactory();
        apsServerClient = new ApsServerClient(context);
        // A Handler made with no Looper binds to the constructing thread, and isUsingCachedContent
        // posts listener callbacks back to it. The constructor must therefore run on a thread that
        // has a Looper.
        handler = new Handler();
        adContext = new AdContext();
        // Options must be set before zoneType and the precache flag are read from them below.
        adContext.getInterstitialAdOptions().setOptions(optionalParams);
        zoneType = adContext.getInterstitialAdOptions().getZoneType();


        // Creating the latency handler starts its check interval. Its adHasBeenCached callback
        // calls load().
        latencyCheckHandler = setupLatencyCheckHandler();
        Boolean shouldPreCache = adContext.getInterstitialAdOptions().isPrecache();
        latencyCheckHandler.checkVideoLatency(shouldPreCache);

        // Receivers are registered before any ad activity starts, since those activities send
        // messages under controllerId.
        setupVideoAdMessageReceiver();
        setupInterstitialAdMessageReceivers();

    }

    private void setupInterstitialAdMessageReceivers() {
        InterstitialAdMessageDispatcher.InterstitialAdMessageListener interstitialAdMessageListener =
                new InterstitialAdMessageDispatcher.InterstitialAdMessageListener() {
                    @Override
                    public void onAdWillDisappear() {
                        // When the interstitial activity closes, state is reset so load can run
                        // again.
                        state = AdState.MNGAdStateCreated;
                    }
                };

        interstitialAdMessageDispatcher = new InterstitialAdMessageDispatcher(interstitialAdMessageListener);
        MessageCenter.getInstance(controllerId).registerMessageReceiver(interstitialAdMessageDispatcher,
                        InterstitialAdMessage.class);

    }

    private void setupVideoAdMessageReceiver() {
        VideoAdMessageDispatcher.VideoAdMessageListener videoAdMessageListener  = new VideoAdMessageDispatcher.VideoAdMessageListener() {

            @Override
            public void onVideoProgress(MessageCenter.IMessage mMessage) {
                // The message object carries the play percent as an Integer, which is cast to int
                // here.
                setRewardedAdStatus((int) mMessage.getObject());
            }

            @Override
            public void onLongVideoLatencyBackToStatic(MessageCenter.IMessage message) {
                // load() acts only when state is Created, so this reload is ignored while another
                // load or display is in progress.
                load();
            }

            @Override
            public void onFinishPlaying() {
                setRewardedAdStatus(100);
            }

            @Override
            public void onAdWillDisappear() {
                state = AdState.MNGAdStateCreated;
            }
        };

        videoAdMessageDispatcher = new VideoAdMessageDispatcher(videoAdMessageListener);
        MessageCenter.getInstance(controllerId).registerMessageReceiver(videoAdMessageDispatcher,
                VideoAdMessage.class);
    }


    private LatencyCheckHandler setupLatencyCheckHandler() {
        LatencyCheckHandler.AdCacheListener latencyListener = new LatencyCheckHandler.AdCacheListener() {

            @Override
            public void adHasBeenCached() {
                load();
            }
        };

        LatencyCheckHandler latencyCheckHandler = new LatencyCheckHandler(activity, latencyListener);
        latencyCheckHandler.setInterstitialAd(this);
        // Precache starts false here. adInit then calls checkVideoLatency with the option's value.
        latencyCheckHandler.setPrecache(false);
        latencyCheckHandler.startCheckInterval();

        return latencyCheckHandler;
    }


    private void makeRequest(long timeout) {

        // Stays null if building throws NullPointerException, and is then still passed on to load
        // below.
        Map<String, String> urlParameters = null;
        try {
            AdRequestBuilder adRequestBuilder = AdRequestBuilder.create(zoneId, activity)
                    .withAdOptions(adContext.getInterstitialAdOptions().getPublicOptions())
                    .withOrientationInfoParameters(activity.getResources().getConfiguration().orientation)
                    .withLatency(latencyCheckHandler.getLatencyTime())
                    .withAdConfigurationParameters(zoneType)
                    .withPrecache(true)
                    .withKeywords(adContext.getInterstitialAdOptions().getKeywords());

            urlParameters = adRequestBuilder.build();
        } catch (NullPointerException e) {
            AdTrackingHelper.isLimitAdTrackingEnabled();
        }

        /*See if we can use a cached copy of a previous request*/
        if (isUsingCachedContent()) {
            AdTrackingHelper.isLimitAdTrackingEnabled();
            /*No cached copy, let's make a request*/
        } else {
            AdTrackingHelper.isLimitAdTrackingEnabled();
            // Reached only when the client holds no loaded response. Otherwise
            // isUsingCachedContent has already marked the ad loaded and notified the listener.
            load(urlParameters, timeout);
        }
    }

    private void load(Map<String, String> urlParameters, long timeout) {

        try {
            // A blocking network call on the load task's thread. Any exception from it or from the
            // steps below resets state and reaches the listener.
            apsServerClient.load(urlParameters);
            if (apsServerClient.isLoaded()) {
                // A null or empty media file means a non-video ad, and processMediaFile then
                // reports success directly.
                processMediaFile(apsServerClient.getAdMetadata().getVastMediaFile(), timeout);

            } else {
                state = AdState.MNGAdStateCreated;
                didFailWithError(new Exception("no ads available"));
            }

        } catch (Exception e) {
            state = AdState.MNGAdStateCreated;
            didFailWithError(e);
        }
    }

    private void processMediaFile(String mediaFile, long timeout) {

        // State becomes Loaded before the video is cached; isReady still waits on
        // isVideoFileLoaded for video ads.
        state = AdState.MNGAdStateLoaded;

        if (mediaFile != null && !mediaFile.isEmpty()) {
            VideoCacheHelper videoCacheHelper = new VideoCacheHelper(this);
            // Caching continues in VideoCacheHelper with this object as listener. onFileReady then
            // marks the file loaded, presents if forced, and notifies.
            videoCacheHelper.handleFile(mediaFile, true, true);
            videoCacheHelper.setTimeout(timeout);

        } else if (interstitialAdListener != null) {
            // Called directly on the load task's background thread, unlike the cached path, which
            // posts through handler.
            interstitialAdListener.didCacheInterstitial();
        }
    }

    private boolean isUsingCachedContent() {
        boolean isCached = false;

        // A response held from an earlier load is reused instead of making a new request.
        if (apsServerClient.isLoaded()) {
            state = AdState.MNGAdStateLoaded;
            if (interstitialAdListener != null) {
                /* Lets quickly double check that video is loaded (if video)  */
                if (!(isVideoAd && !isVideoFileLoaded)) {
                    // Skipped for a video ad whose file is not cached yet; onFileReady sends the
                    // notice later.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            interstitialAdListener.didCacheInterstitial();
                        }
                    });
                }
            }
            isCached = true;
        }
        return isCached;
    }

    @Deprecated
    @Override
    public void onFileReadyToPlay(Uri uri) {
    }

    @Deprecated
    @Override
    public void onFileReady() {
        // Marks the video ready. With state Loaded, isReady now passes for video ads.
        isVideoFileLoaded = true;
        state = AdState.MNGAdStateLoaded;
        // Presents before notifying, so for loadAndPresentAd the activity is launched before
        // didCacheInterstitial is called.
        presentAdIfForced();

        if (interstitialAdListener != null) {
            interstitialAdListener.didCacheInterstitial();
        }
    }

    @Override
    @Deprecated
    public void onNoCacheFileFound() {
    }

    @Deprecated
    @Override
    public void onCacheError(int code) {
    }

    private void displayAd() {
        // Reward progress restarts at 0 for each display.
        setRewardedAdStatus(0);

        AdMetadataObject adMetadataObject = null;

        try{
            if(apsServerClient.isLoaded()){
                // Parsing can throw ParseException, which resets state and reports failure below.
                adMetadataObject = apsServerClient.getAdMetadataResponse();

            }
            // An empty HTML payload is not launched; resetState treats it as a failure.
            if(!adMetadataObject.getHtml().isEmpty()){
                startActivity(adMetadataObject);
            }else{
                resetState();
            }
        } catch (ParseException e){
            state = AdState.MNGAdStateCreated;
            didFailWithError(e);
        }
    }

    private boolean isVideoAd() {
        // Stays null if the client holds no response or parsing fails, and the method then returns
        // false.
        String videoMediaFile = null;

        try {
            if (apsServerClient.isLoaded())  {
                final AdMetadataObject adResponseObj = apsServerClient.getAdMetadataResponse();
                ExternalArgsObject externalArgs =
                        jsonResponseFactory.parseExternalArgs(adResponseObj.getExternalArgs());
                videoMediaFile = externalArgs.getVastMediaFile();
            }
        } catch (ParseException e) {
            // A parse failure also reaches the listener's failure callback, even though the caller
            // only asked for a boolean.
            didFailWithError(e);
        }
        return videoMediaFile != null && !videoMediaFile.isEmpty();
    }


    private void startActivity(final AdMetadataObject adMetadataObject) throws ParseException {
        // createAdIntent already sets state to Displayed. The null-intent branch below puts it
        // back to Created.
        Intent adIntent = createAdIntent(adMetadataObject);
        // The held response is cleared before the intent check, so the ad is dropped whether or
        // not it can be shown.
        apsServerClient.getAdMetadata().setAdResponse(null);
        if (adIntent == null) {
            state = AdState.MNGAdStateCreated;
            didFailWithError(new Exception("Unsupported ad type. Can not display Ad."));
            return;
        }

        if (interstitialAdListener != null) {
            // willAppear and the session depth count happen only for a supported ad type, just
            // before launch.
            interstitialAdListener.willAppear();
        }

        SettingsManagerFactory.getPrivateSettingsManager(activity)
                .increaseSessionDepthCount(zoneId);


        startActivity(adIntent);
    }

    private void resetState() {

        state = AdState.MNGAdStateCreated;
        // Drops the held response in the same way as startActivity, then reports the failure.
        apsServerClient.getAdMetadata().setAdResponse(null);
        didFailWithError(new Exception("HTML Content Empty. Can not display Ad."));
    }

    private void didFailWithError(Exception e) {
        if (interstitialAdListener != null) {
            interstitialAdListener.popoverDidFailToLoadWithError(e);
        }
    }

    private Intent createAdIntent(final AdMetadataObject adMetadataObject) throws ParseException {

        // Set before parsing, so a ParseException thrown below leaves it to displayAd's catch,
        // which resets it to Created.
        state = AdState.MNGAdStateDisplayed;

        // Cleared so that the next video load must see onFileReady again before isReady passes.
        isVideoFileLoaded = false; //Reset this in case.

        ExternalArgsObject externalArgs =
                jsonResponseFactory.parseExternalArgs(adMetadataObject.getExternalArgs());

        Intent intent = null;
        // Any other ad type leaves the intent null, which startActivity reports as a failure.
        switch (adMetadataObject.getAdType()) {
            // Ad type 2 opens VideoAdActivity with video settings parsed from the external args.
            case 2:
                intent = new Intent(activity, VideoAdActivity.class);
                intent.putExtra("videoActivityEntity", setupVideoActivityEntity(adMetadataObject, externalArgs));
                break;
            // Types 1 and 6 share InterstitialAdActivity, with padded HTML.
            case 1:
            case 6:
                intent = new Intent(activity, InterstitialAdActivity.class);
                intent.putExtra("interstitialActivityEntity", setupInterstitialActivityEntity(adMetadataObject));
                break;
            // Type 4 opens MraidAdActivity.
            case 4:
                intent = new Intent(activity, MraidAdActivity.class);
                intent.putExtra("mraidActivityEntity", setupMraidActivityEntity(adMetadataObject));
                break;
        }

        return intent;
    }

    private MraidAdActivityEntity setupMraidActivityEntity(AdMetadataObject adMetadataObject) {
        MraidAdActivityEntity mraidAdActivityEntity = new MraidAdActivityEntity();

        addBasicParameters(mraidAdActivityEntity, adMetadataObject);

        // Uses the host activity's current orientation. The video entity instead uses the
        // orientation from the ad metadata.
        mraidAdActivityEntity.setOrientation(activity.getResources().getConfiguration().orientation);
        // Relative resources in the ad content resolve against the app's assets folder.
        mraidAdActivityEntity.setBaseUrl("file:///android_asset/");
        String[] supportedNativeFeatures = new String[]{"calendar", "inlineVideo", "sms", "storePicture", "tel"};
        mraidAdActivityEntity.setExternalArguments(adMetadataObject.getExternalArgs());
        mraidAdActivityEntity.setSupportedNativeFeatures(supportedNativeFeatures);
        mraidAdActivityEntity.setContent(adMetadataObject.getHtml());
        mraidAdActivityEntity.setDestinationUrl(adMetadataObject.getDestinationUrl());
        mraidAdActivityEntity.setAppStoreUrl(adMetadataObject.getAppStoreUrl());
        mraidAdActivityEntity.setClickUrl(adMetadataObject.getClickUrl());
        mraidAdActivityEntity.setWinUrl(adMetadataObject.getWinUrl());


        return mraidAdActivityEntity;
    }

    private InterstitialAdActivityEntity setupInterstitialActivityEntity(AdMetadataObject adMetadataObject) {
        InterstitialAdActivityEntity interstitialAdActivityEntity = new InterstitialAdActivityEntity();

        addBasicParameters(interstitialAdActivityEntity, adMetadataObject);

        interstitialAdActivityEntity.setWinUrl(adMetadataObject.getWinUrl());
        interstitialAdActivityEntity.setOrientation(activity.getResources().getConfiguration().orientation);
        interstitialAdActivityEntity.setWidth(adMetadataObject.getWidth());
        interstitialAdActivityEntity.setHeight(adMetadataObject.getHeight());
        String html = removeDefaultPadding(adMetadataObject);
        interstitialAdActivityEntity.setHtml(html);
        interstitialAdActivityEntity.setDestinationUrl(adMetadataObject.getDestinationUrl());
        interstitialAdActivityEntity.setAppStoreUrl(adMetadataObject.getAppStoreUrl());
        interstitialAdActivityEntity.setExternalArguments(adMetadataObject.getExternalArgs());

        return interstitialAdActivityEntity;
    }

    private VideoAdActivityEntity setupVideoActivityEntity(AdMetadataObject adMetadataObject, ExternalArgsObject externalArgs) throws ParseException {
        VideoAdActivityEntity videoAdActivityEntity = new VideoAdActivityEntity();

        addBasicParameters(videoAdActivityEntity, adMetadataObject);

        videoAdActivityEntity.setExternalArguments(adMetadataObject.getExternalArgs());
        videoAdActivityEntity.setWinUrl(adMetadataObject.getWinUrl());
        videoAdActivityEntity.setOrientation(adMetadataObject.getOrientation());
        videoAdActivityEntity.setTrackEndUrl(externalArgs.getVastTrackUrlEnd());
        videoAdActivityEntity.setAppStoreUrl(adMetadataObject.getAppStoreUrl());
        videoAdActivityEntity.setDestinationUrl(adMetadataObject.getDestinationUrl());
        videoAdActivityEntity.setVideoSrcUrl(externalArgs.getVastMediaFile());
        videoAdActivityEntity.setVideoDuration(externalArgs.getVastDuration());
        videoAdActivityEntity.setVideoLatencyCheckOkay(latencyCheckHandler.isVideoLatencyCheckOkay());
        // Positive values count as true, and zero or negative as false; a vastNoSkippable of 1
        // makes the video not skippable.
        videoAdActivityEntity.setNotSkippable(externalArgs.getVastNoSkippable() > 0);
        videoAdActivityEntity.setDeferClick(externalArgs.getDeferAdClick() > 0);
        videoAdActivityEntity.setTrackUrlString(externalArgs.getTrackUrls().toString());
        // Whether caching is required is decided by the client from the ad's maximum latency.
        videoAdActivityEntity.setCacheRequired(apsServerClient.isCacheRequired(externalArgs.getVastMaxLatency()));
        videoAdActivityEntity.setEndCardHtml(externalArgs.getVastEndCardHtml());

        return videoAdActivityEntity;
    }

    private void addBasicParameters(AdActivityEntity mraidAdActivityEntity, AdMetadataObject adMetadataObject) {
        mraidAdActivityEntity.setClickUrl(adMetadataObject.getClickUrl());
        mraidAdActivityEntity.setWinUrl(adMetadataObject.getWinUrl());
        mraidAdActivityEntity.setControllerId(controllerId);
        // Every entity is flagged rewarded when zoneType is "2", the same rule for all three
        // activity types.
        mraidAdActivityEntity.setRewardedAd(zoneType.equals("2"));
    }

    private void startActivity(Intent intent) {
        // Null intents are ignored here; the only caller has already checked for null.
        if (intent != null) {
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException activityNotFoundException) {
                AdTrackingHelper.isLimitAdTrackingEnabled();
                state = AdState.MNGAdStateCreated;
                didFailWithError(activityNotFoundException);
            }
        }
    }

    private String removeDefaultPadding(AdMetadataObject adMetadataObject) {
        String html = adMetadataObject.getHtml();

        final int width = adMetadataObject.getWidth();
        final int height = adMetadataObject.getHeight();

        // Only the exact lowercase "<html>" tag counts, so a document starting with "<HTML>" or
        // "<html lang=...>" still gets wrapped.
        if (!html.contains("<html>")) {
            // Negative margins of half the ad's size centre the div on the 50%/50% point. A
            // 320x480 ad gives margin-top:-240px and margin-left:-160px; an odd width of 301 gives
            // -150px through integer division.
            html = "<html><head><style>#fullscreenad{position:absolute;top:50%;left:50%;margin-top:-" + height / 2
                    + "px;margin-left:-" + width / 2 + "px;}</style>" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" /></head><body style=\"background-color:#000000\"><div id=\"fullscreenad" +
                    "\">" + html + "</div></body></html>";
        }

        return html;
    }

    public static String getSDKVersion() {
        return MNG_SDK_VERSION;
    }

    public InterstitialAdListener getInterstitialAdListener() {
        return interstitialAdListener;
    }


    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        // The listener is also handed to both message dispatchers so that activity-side events
        // reach it. The dispatchers already exist from the constructor.
        this.interstitialAdListener = interstitialAdListener;
        interstitialAdMessageDispatcher.setInterstitialAdMessageListener(interstitialAdListener);
        videoAdMessageDispatcher.setInterstitialAdMessageListener(interstitialAdListener);
    }

    public void release() {
        // Stops the latency checks and drops the reference.
        latencyCheckHandler.release();
        latencyCheckHandler = null;
    }

    public int rewardedAdStatus() {
        // Percent of the video played in the current display, set to 100 when playing finishes.
        return adPlayedPercent;
    }

    private void setRewardedAdStatus(int playPercent) {
        adPlayedPercent = playPercent;
    }

    public AdContext getAdContext() {
        return adContext;
    }

}
