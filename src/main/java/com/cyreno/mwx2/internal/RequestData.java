package com.cyreno.mwx2.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.AdvertisingInfoUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The purpose of this class is to efficiently access application metadata, such as device model,
 * app version, network, etc. All properties that are immutable for the duration of the app's
 * launch are computed once and cached locally.
 */
public final class RequestData
{
   private static RequestData REQUEST_DATA;
   private final Context context;

   private String userIdentifier;
   private boolean isUserIdentifierSet;
   private boolean doNotTrack = false;

   private String deviceManufacturer;
   private String deviceModel;
   private String deviceProduct;
   private String appVersion;
   private String networkOperator;
   private String isoCountryCode;
   private String networkOperatorName;

   private static String mwxID;
   private static String userAgent;


   /**
    * The first call creates the shared instance. The contexts passed on later calls are ignored.
    */
   public static RequestData getInstance( Context context )
   {
      // The field is read into a local so a non-null result is returned without taking the lock.
      RequestData requestData = REQUEST_DATA;

      if ( requestData == null ) {
         synchronized( RequestData.class ) {
            requestData = REQUEST_DATA;
            if ( requestData == null ) {
               REQUEST_DATA = requestData = new RequestData( context );
            }
         }
      }

      return requestData;
   }


   private RequestData( Context context )
   {
      // Only the application context is held, so the singleton never retains the Activity it was
      // created from.
      this.context = context.getApplicationContext();

      // userAgent is static and is set at most once per process. See setUserAgent.
      if ( userAgent == null ) {
         setUserAgent( this.context );
      }

      deviceManufacturer = Build.MANUFACTURER;
      deviceModel = Build.MODEL;
      deviceProduct = Build.PRODUCT;

      appVersion = RequestData.getAppVersion( context );

      TelephonyManager mgr = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
      if ( mgr != null ) {
         networkOperator = mgr.getNetworkOperator();
         // On CDMA phones with a ready SIM, the SIM operator code replaces the network operator
         // code.
         if( mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && mgr.getSimState() == TelephonyManager.SIM_STATE_READY ) {
            networkOperator = mgr.getSimOperator();
         }
         // The country code is copied once, at construction. It is left null when no telephony
         // service exists.
         isoCountryCode = MWXSettings.countryISOCode;

         try {
            networkOperatorName = mgr.getNetworkOperatorName();
         }
         catch ( SecurityException se ) {
            // A missing permission leaves the operator name null instead of failing construction.
            networkOperatorName = null;
         }
      }
   }


   // PUBLIC INSTANCE METHODS

   /**
    * Gets the user identifier: the advertising ID prefixed with its device info type, or a random
    * per-process ID when limit ad tracking is enabled. The advertiser info is loaded lazily,
    * since fetching it may block.
    *
    * @return the user identifier; can be null.
    */
   // TODO: Make this nonblocking?
   public synchronized String getUserIdentifier() {
      // The lookup runs only once, even if no advertiser info came back. In that case
      // userIdentifier stays null and doNotTrack stays false.
      if ( !isUserIdentifierSet ) {
         AdvertiserInfo advertiserInfo = AdvertisingInfoUtil.getAdvertiserInfo( context );

         if (advertiserInfo != null) {
            userIdentifier = advertiserInfo.getDeviceInfoType().getIdentifier() + advertiserInfo.getAdvertiserId();
            doNotTrack = advertiserInfo.isLimitAdTrackingEnabled();
         }

         isUserIdentifierSet = true;
      }

      // With limit ad tracking on, the advertising ID is never returned. A random
      // "mopub:"-prefixed UUID is returned instead, and it is static, so it stays the same for the
      // whole process.
      if ( doNotTrack ) {
         if( mwxID == null ) {
            mwxID = "mopub:" + UUID.randomUUID().toString();
         }

         return mwxID;
      }

      return userIdentifier;
   }


   public String getUserAgent() {
      return userAgent;
   }


   /**
    * A value already set is never replaced. A failure leaves it null, so a later call tries again.
    */
   public static void setUserAgent( Context context )
   {
      try {
         if( userAgent != null ) {
            return;
         }

         userAgent = WebSettings.getDefaultUserAgent( context );
      }
      catch( Throwable t ) {
         t.printStackTrace();
      }
   }


   /**
    * Gets the device manufacturer.
    *
    * @return the device manufacturer.
    */
   public String getDeviceManufacturer()
   {
      return deviceManufacturer;
   }


   /**
    * Gets the device model (i.e. the name return by Build.MODEL)
    * @return the device model.
    */
   public String getDeviceModel()
   {
      return deviceModel;
   }


   /**
    * Gets the device product (i.e. the name return by Build.PRODUCT)
    * @return the device product.
    */
   public String getDeviceProduct()
   {
      return deviceProduct;
   }


   /**
    * Gets the current device orientation.
    * 
    * @return "p" for portrait, "l" for landscape, or "u" for unknown.
    */
   public String getOrientation()
   {
      int orientation = context.getResources().getConfiguration().orientation;

      if( orientation == Configuration.ORIENTATION_PORTRAIT ) {
         return "p";
      }

      if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
         return "l";
      }

      return "u";
   }


   /**
    * Gets the device width in pixels.
    * 
    * @return the device width in pixels.
    */
   public int getScreenWidth()
   {
      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager winMgr = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
      // Real metrics give the full display size, with no system bar area subtracted.
      winMgr.getDefaultDisplay().getRealMetrics( metrics );

      return metrics.widthPixels;
   }


   /**
    * Gets the device height in pixels.
    * 
    * @return the device height in pixels.
    */
   public int getScreenHeight()
   {
      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager winMgr = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
      winMgr.getDefaultDisplay().getRealMetrics( metrics );

      return metrics.heightPixels;
   }

   
   public float getDensity()
   {
      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager winMgr = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
      winMgr.getDefaultDisplay().getRealMetrics( metrics );
      
      return metrics.density;
   }
   
   /**
    * Gets the package name of the app utilizing this ad SDK.
    * 
    * @return the package name.
    */
   public String getPackageName()
   {
      return context.getPackageName();
   }


   public String getLocation()
   {
      Location location = LocationService.getLastKnownLocation(context, MWXSettings.getLocationSetting(), MWXSettings.getLocationPrecision());
      // With no known location the result is the empty string. Locale.US keeps the decimal
      // separator a dot, for example "37.5,-122.1".
      String locationData = "";

      if(location != null) {
         locationData = String.format(Locale.US, "%s,%s", location.getLatitude(), location.getLongitude());
      }

      return locationData;
   }


   /**
    * Gets the timezone offset in form of "-0700".
    *
    * @return the timezone offset.
    */
   public String getTimeZone() {
      SimpleDateFormat format = new SimpleDateFormat("Z", Locale.US);
      format.setTimeZone(TimeZone.getDefault());
      return format.format(new Date());
   }


   /**
    * Gets the numeric code (MCC+MNC) of the current network operator, or of the SIM operator on
    * CDMA devices with a ready SIM.
    *
    * @return The network operator code.
    */
   public String getNetworkOperator() {
      return networkOperator;
   }


   /**
    * Gets the ISO country code taken from MWXSettings.
    *
    * @return the ISO country code.
    */
   public String getIsoCountryCode() {
      return isoCountryCode;
   }


   public String getNetworkOperatorName() {
      return networkOperatorName;
   }


   /**
    * Gets the current connection type.
    * 
    * @return the network type of the active connection, built from -1 when there is no active
    * connection or the network state permission is missing.
    */
   public NetworkType getNetworkType() {
      // -1 stands for no active network or no ACCESS_NETWORK_STATE permission, and is passed on to
      // toNetworkType.
      int connectionType = -1;
      
      if( context.checkCallingOrSelfPermission( Manifest.permission.ACCESS_NETWORK_STATE ) == PackageManager.PERMISSION_GRANTED ) {
         ConnectivityManager manager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
         NetworkInfo networkInfo = manager.getActiveNetworkInfo();
         
         if( networkInfo != null ) {
            connectionType = networkInfo.getType();
         }
      }
      
      return NetworkType.toNetworkType( connectionType );
   }


   /**
    * Gets the application version name, for example "1.0.1".
    *
    * @return the application version name.
    */
   public String getAppVersion()
   {
      return appVersion;
   }

   
   /**
    * Attempts to get the application version information from the Android manifest.
    * 
    * @param context The current application Context.
    * @return The application version information found in the application manifest, or null if
    *  none can be found.
    */
   private static String getAppVersion( Context context ) {
      try {
         String pkg = context.getPackageName();
         PackageInfo info = context.getPackageManager().getPackageInfo( pkg, 0 );

         // versionName itself may be null when the manifest sets none.
         return info.versionName;
      }
      catch ( Exception exception ) {
         return null;
      }
   }


   /**
    * Gets the "limit ad tracking" setting from the advertiser info.
    *
    * @return true if the do not track feature is enabled; false otherwise.
    */
   public boolean isDoNotTrack() {
      // The first call may block while getUserIdentifier fetches the advertiser info.
      if( !isUserIdentifierSet ) {
         getUserIdentifier();
      }

      return doNotTrack;
   }


   public Context getContext() {
      return context;
   }
}
