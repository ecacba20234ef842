/*
 * Requests a native ad, parses its JSON assets and downloads the icon before telling the listener
 * the ad is ready. loadAd sends the request through DefaultRequestHandler; the response handler
 * fills the text, tracker and click fields and then starts DownloadImageTask, whose completion
 * calls nativeAdLoaded. After loading, impression pings the impression tracker, click opens the
 * destination and then pings the click tracker, and privacyClick opens the privacy page.
 * Background tasks write to the fields read by the getters, so the getters are meaningful only
 * after the listener has been notified.
 */
package com.cyreno.mwx2.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.R;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads a native ad and handles its impression, click and privacy click.
 */
public class Native
{
   private Context context;

   /**
    * Normalized by setHostname into a full request URL ending in /m/ad.
    */
   private String primaryHost;
   private String assets;
   private String keywords;
   private String unitId;

   private String clickTracker;
   private String click;
   /**
    * Despite the name, holds only the first URL from the response's imptracker array.
    */
   private String impTrackerUrls;
   private String title;
   private String mainText;
   private String iconImageUrl;
   /**
    * Written by DownloadImageTask on a background thread as PNG bytes.
    */
   private byte[] iconImage;
   private byte[] mainImage;
   private String ctaText;
   private String privacyClickUrl;
   private byte[] privacyImage;
   private NativeAdListener nativeAdListener;
   /**
    * The value "1" sends every click to an external viewer instead of the in-app browser.
    */
   private String mwxNativeBrowserClick;
   MWX2DeepLink deeplink;


   /**
    * nativeAdLoaded fires once the icon download finishes; nativeAdError fires on request errors
    * or when a required JSON field is missing.
    */
   public static interface NativeAdListener
   {
      abstract public void nativeAdLoaded();
      abstract public void nativeAdError();
   }

   
   /**
    * Also stores the context globally in MWXSettings; assets defaults to the four fields the
    * parser reads.
    */
   public Native( Context context, String unitId, NativeAdListener listener )
   {
      MWXSettings.context = context;
      this.context = context;
      this.unitId = unitId;
      assets = "ctatext,title,iconimage,text";
      nativeAdListener = listener;
   }

   
   public void setHostname( String primaryHost )
   {
      // Null or empty input is ignored, keeping the previous host.
      if( primaryHost != null && primaryHost.length() > 0 ) {

         this.primaryHost = primaryHost;
         if( !this.primaryHost.startsWith( "http" ) )
            this.primaryHost = "https://" + this.primaryHost;
         if( !this.primaryHost.endsWith( "/m/ad" ) )
            this.primaryHost = this.primaryHost + "/m/ad";
      }
   }


   public void setAssets( String assets )
   {
      this.assets = assets;
   }


   public void setKeywords( String keywords )
   {
      this.keywords = keywords;
   }


   public void loadAd()
   {
      // The map's toString, such as "{q=shoes, assets=...}", is what the URL builder receives;
      // null keywords appear as "q=null", and the entry order follows HashMap iteration.
      Map params = new HashMap();
      params.put( "q", keywords );
      params.put( "assets", assets );

      AdRequestUrlBuilder urlBuilder = new AdRequestUrlBuilder( context, primaryHost, unitId, params.toString() );

      DefaultRequestHandler reqHandler = new DefaultRequestHandler( urlBuilder,
         new AdResponseHandler() {
            @Override
            public void processResponse( AdResponse response )
            {
               try {
                  // Read from the response before parsing, because click routing depends on it.
                  mwxNativeBrowserClick = response.getMWXNativeBrowserClick();

                  JSONObject jsonObject = new JSONObject( response.getResponse() );
                  // getString throws when a key is absent, so a missing clktracker, clk, ctatext,
                  // text, title, imptracker or iconimage field falls to the catch and reports
                  // nativeAdError.
                  clickTracker = jsonObject.getString( "clktracker" );
                  click = jsonObject.getString( "clk" );
                  ctaText = jsonObject.getString( "ctatext" );
                  mainText = jsonObject.getString( "text" );

                  try {
                     // This field alone is optional; when it is absent or empty, the fixed privacy
                     // page below is used instead.
                     privacyClickUrl = jsonObject.getString( "privacyclkurl" );
                  }
                  catch( Throwable t ) {
                     privacyClickUrl = null;
                  }

                  if( privacyClickUrl == null  || privacyClickUrl.length() == 0 ) {
                     privacyClickUrl = "https://www.cyreno.com/privacy";
                  }

                  title = jsonObject.getString( "title" );

                  JSONArray jsonArray = jsonObject.getJSONArray( "imptracker" );
                  // With an empty array, the tracker from any earlier load is kept.
                  if( jsonArray.length() > 0 ) {
                     impTrackerUrls = jsonArray.getString( 0 );
                  }

                  iconImageUrl = jsonObject.getString( "iconimage" );

                  // The ad is reported as loaded only from the download task's completion, not
                  // from here.
                  DownloadImageTask task = new DownloadImageTask();
                  task.execute( iconImageUrl );
               }
               catch( Throwable t ) {
                  t.printStackTrace();

                  if( nativeAdListener != null ) {
                     nativeAdListener.nativeAdError();
                  }
               }
            }

            @Override
            public void processError( AdResponse response )
            {
               Log.i( "MWX2", "processError: " + response.getErrorCode().getDescription() + "\n" + response.getUrl() );
               if( nativeAdListener != null ) {
                  nativeAdListener.nativeAdError();
               }
            }
         }, MWXContextualParamsUtil.AdType.MWX_NATIVE );

      // The shared RequestData singleton supplies the device metadata for the request.
      reqHandler.execute( RequestData.getInstance( context ) );
   }
   
   
   /**
    * Does nothing before a response has supplied a tracker; each call sends another GET.
    */
   public void impression()
   {
      try {
         
         if( impTrackerUrls == null ) {
            return;
         }
         
         new OpenUrlTask().execute( impTrackerUrls );
      }
      catch( Throwable t ) {
         t.printStackTrace();
      }
   }


   /**
    * Routes by scheme: "deeplink+" goes through MWX2DeepLink, the native-browser scheme unwraps
    * its url parameter into an external view, and all other URIs open either externally or in
    * MWXBrowser. The click tracker is pinged after any routing attempt, even when opening threw.
    */
   public void click()
   {
      if( click == null ) {
         return;
      }

      try {
         Uri uri = Uri.parse( click );
   
         if ( context != null ) {
         
            if ( uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("deeplink+") ) {
            
               try {
                  deeplink = new MWX2DeepLink( context, uri );
                  deeplink.open();
               }
               catch (Throwable t) {
                  t.printStackTrace();
               }
            }
            else if( uri.getScheme() != null && uri.getScheme().equals( "mopubnativebrowser" ) ) {
               uri = Uri.parse( Uri.decode( uri.getQueryParameter( "url" ) ) );
               Intent intent = new Intent( Intent.ACTION_VIEW, uri );
               context.startActivity( intent );
            }
            else {
            
               // For example, a "market" scheme always opens externally, while an "https" URI
               // opens in-app unless the flag is "1".
               if ( mwxNativeBrowserClick.equals( "1" ) || !uri.getScheme().toLowerCase( Locale.US ).startsWith( "http" ) ) {
                  Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                  context.startActivity( intent );
               }
               else {
                  // The context must be an Activity for the transition override on the next line;
                  // otherwise the cast throws and the catch below absorbs it.
                  MWXBrowser.open( context, Uri.decode( uri.toString() ) );
                  ((Activity)context).overridePendingTransition( 0, 0 );
               }
            }
         }
      }
      catch( Throwable t ) {
         t.printStackTrace();
      }

      clickTracker();
   }


   /**
    * Pings the click tracker.
    */
   private void clickTracker()
   {
      try {
         
         if( clickTracker == null ) {
            return;
         }

         new OpenUrlTask().execute( clickTracker );
      }
      catch( Throwable t ) {
         t.printStackTrace();
      }
   }


   /**
    * Opens the privacy page in the in-app browser.
    */
   public void privacyClick()
   {
      // Null only before a response has been parsed, since parsing always sets either the response
      // value or the fallback.
      if( privacyClickUrl == null ) {
         return;
      }

      // Unlike click, there is no try here, so a non-Activity context makes the cast below throw
      // to the caller.
      MWXBrowser.open( context, Uri.decode( privacyClickUrl ) );
      ((Activity)context).overridePendingTransition( 0, 0 );
   }


   public byte[] getIconImage() {
      return iconImage;
   }

   public byte[] getMainImage() {
      return mainImage;
   }


   public String getMainText() {
      return mainText;
   }


   public String getTitleText() {
      return title;
   }


   public String getCallToActionText() {
      return ctaText;
   }

   public byte[] getPrivacyImage() {

      // Re-encodes the bundled drawable on every call; PNG ignores the quality value of 100.
      Bitmap bitmap = ((BitmapDrawable)context.getResources().getDrawable( R.drawable.mpdaa_icon )).getBitmap();
      ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
      bitmap.compress( Bitmap.CompressFormat.PNG, 100, byteArrayOS );
      privacyImage = byteArrayOS.toByteArray();
      return privacyImage;
   }

   /**
    * Performs a background HTTP GET for a given URL.
    */
   private static class OpenUrlTask extends AsyncTask<String, Void, Void>
   {
      @Override
      protected Void doInBackground( String... url )
      {
         try {
            // Only the first argument is fetched; the response body is consumed and discarded.
            HttpGet getRequest = new HttpGet( url[0] );
            DefaultHttpClient client = new DefaultHttpClient();
            try {
               HttpEntity entity = client.execute( getRequest ).getEntity();
               if( entity != null ) {
                  entity.consumeContent();
               }
            }
            finally {
               // Shuts down the client even when execute throws.
               client.getConnectionManager().shutdown();
            }
         }
         catch( Throwable t ) {
            t.printStackTrace();
         }

         return null;
      }
   }


   /**
    * Downloads the icon image in the background and stores it as PNG bytes.
    */
   private class DownloadImageTask extends AsyncTask<String, Void, Boolean>
   {
      /**
       * Decodes the stream into a Bitmap and re-encodes it as PNG into iconImage; any failure,
       * including undecodable data that leaves the bitmap null, returns false.
       */
      @Override
      protected Boolean doInBackground( String... urlArray )
      {
         HttpURLConnection connection = null;
         InputStream input = null;
         try {

            URL url = new URL( urlArray[0] );
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput( true );
            connection.connect();
            input = connection.getInputStream();
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            Bitmap bitmap = BitmapFactory.decodeStream( input );
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, byteArrayOS );
            iconImage = byteArrayOS.toByteArray();
            // Recycled after compression, because the bytes are already copied into the output
            // stream.
            bitmap.recycle();
         }
         catch( Throwable t ) {
            t.printStackTrace();
            return false;
         }
         finally {
            // The stream is closed before disconnecting, on both the success and failure paths.
            try {
               if( input != null ) {
                  input.close();
               }
            }
            catch( Throwable t ) {
               t.printStackTrace();
            }
            if( connection != null ) {
               connection.disconnect();
            }
         }

         return true;
      }


      /**
       * Runs on the main thread and notifies the listener whatever the result, so a failed
       * download still reports the ad as loaded, with iconImage possibly null. The notification
       * comes before the log line, so when the log's length read throws on a null array, the
       * listener has already been called.
       */
      @Override
      protected void onPostExecute( Boolean result ) {
         try {
            if ( nativeAdListener != null) {
               nativeAdListener.nativeAdLoaded();
            }

            Log.i( "MWX2", "DownloadImageTask: " + iconImage.length );
         }
         catch(Throwable t) {
            t.printStackTrace();
         }
      }
   }


   public void displayFinished() {
   }
}
