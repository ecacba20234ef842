/*
 * Loads and shows a Google Mobile Ads full-screen ad from a bid payload, as either a rewarded ad
 * or an interstitial depending on the inherited rewarded flag. processPayload starts an
 * asynchronous load whose callback stores the ad and reports loadSuccess or loadError to the base
 * class. display attaches a GoogleDelegate and shows whichever ad was stored, and the delegate
 * relays dismissal, show failure and clicks back to the base class. display depends on a prior
 * successful load, and cleanup detaches the callback and drops both references.
 */
package com.cyreno.mwx2.internal;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class MWXGoogleFullScreen extends MWXFullScreenBidder
{
   private InterstitialAd googleAd;
   private RewardedAd googleRewardedAd;


   @Override
   public boolean processPayload() {
      try {

         // The bid payload travels as the request's ad string, together with a fixed request
         // agent.
         AdRequest adRequest = new AdRequest.Builder().setAdString(payload).setRequestAgent("gbid_for_inhouse").build();

         // Both references are cleared first, so a failed reload leaves display with no ad at all
         // rather than one from an earlier load.
         googleAd = null;
         googleRewardedAd = null;

         if ( rewarded )
         {
            RewardedAd.load(activity, placement, adRequest, new RewardedAdLoadCallback() {
               @Override
               public void onAdLoaded( RewardedAd ad )
               {
                  googleRewardedAd = ad;
                  loadSuccess();
               }


               @Override
               public void onAdFailedToLoad( LoadAdError loadAdError ) {
                  Log.e( "MWX2", "Google onAdFailedToLoad " + loadAdError.getMessage() );
                  loadError( "Google:" + loadAdError.getMessage() );
               }
            } );
         }
         else
         {
            InterstitialAd.load(activity, placement, adRequest, new InterstitialAdLoadCallback() {
               @Override
               public void onAdLoaded( InterstitialAd ad )
               {
                  googleAd = ad;
                  loadSuccess();
               }


               @Override
               public void onAdFailedToLoad( LoadAdError loadAdError )
               {
                  Log.e( "MWX2", "Google onAdFailedToLoad " + loadAdError.getMessage() );
                  loadError( "Google " + loadAdError.getMessage() );
               }
            } );
         }

         // True only means the load was started; its outcome arrives later through loadSuccess or
         // loadError.
         return true;
      }
      catch (Throwable t) {
         t.printStackTrace();
      }

      // Reached only when building the request or starting the load threw.
      return false;
   }


   @Override
   public boolean display() {
      try {

         if ( rewarded )
         {
            // The callback is attached before show so that dismissal, show failure and clicks on
            // this ad are reported.
            googleRewardedAd.setFullScreenContentCallback( new GoogleDelegate() );
            googleRewardedAd.show( activity, new OnUserEarnedRewardListener() {
               @Override
               public void onUserEarnedReward( RewardItem rewardItem )
               {
                  // The reward is granted from the earn listener, which is separate from the
                  // dismissal reported by the delegate.
                  grantReward();
               }
            } );
         }
         else
         {
            googleAd.setFullScreenContentCallback( new GoogleDelegate() );
            googleAd.show( activity );
         }

         // True means show was requested; a later failure to show arrives through
         // onAdFailedToShowFullScreenContent. If nothing was loaded, the null reference throws,
         // the throw is caught, and false is returned.
         return true;
      }
      catch( Throwable t ) {
         t.printStackTrace();
      }

      return false;
   }


   @Override
   public void cleanup() {
      try {

         // After the base cleanup, the callbacks are detached so later SDK events no longer reach
         // this object.
         super.cleanup();
         if ( googleRewardedAd != null ) {
            googleRewardedAd.setFullScreenContentCallback( null );
            googleRewardedAd = null;
         }
         if ( googleAd != null ) {
            googleAd.setFullScreenContentCallback( null );
            googleAd = null;
         }

      }
      catch( Throwable t ) {
         // Even when detaching throws, both references are still dropped.
         googleRewardedAd = null;
         googleAd = null;
      }
   }


   /**
    * Maps Google full-screen events to the bidder's dismiss, displayError and click methods,
    * catching anything they throw so it never propagates into the SDK callback.
    */
   private class GoogleDelegate extends FullScreenContentCallback
   {
      @Override
      public void onAdDismissedFullScreenContent()
      {
         try {
            MWXGoogleFullScreen.this.dismiss();
         }
         catch( Throwable t ) {
            t.printStackTrace();
         }
      }


      @Override
      public void onAdFailedToShowFullScreenContent( AdError adError )
      {
         Log.e( "MWX2", "onAdFailedToShowFullScreenContent" );
         try {
            // The show failure is reported with an empty message; the AdError is not passed on.
            MWXGoogleFullScreen.this.displayError( "" );
         }
         catch( Throwable t ) {
            t.printStackTrace();
         }
      }


      @Override
      public void onAdShowedFullScreenContent()
      {
      }


      @Override
      public void onAdClicked() {
         try {
            MWXGoogleFullScreen.this.click();
         }
         catch( Throwable t ) {
            t.printStackTrace();
         }
      }
   }
}
