/*
 * Loads and plays a Vungle full-screen ad from a bid payload, creating either a rewarded ad or an
 * interstitial depending on the inherited rewarded flag. The class is itself the listener for both
 * kinds, turning SDK events into the base class's loadSuccess, loadError, dismiss, click,
 * displayError and grantReward calls. display works only after processPayload has created the
 * matching ad, and cleanup detaches the listener.
 */
package com.cyreno.mwx2.internal;

import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.RewardedAd;
import com.vungle.ads.RewardedAdListener;
import com.vungle.ads.VungleError;

public class MWXVungleFullScreen extends MWXFullScreenBidder implements InterstitialAdListener, RewardedAdListener
{
   private InterstitialAd interstitialAd;
   private RewardedAd rewardedAd;


   @Override
   public boolean processPayload() {

      try {

         AdConfig adConfig = new AdConfig();

         if ( rewarded )
         {
            // Rewarded ads start with the back button disabled, while interstitials enable it
            // immediately.
            adConfig.setBackButtonImmediatelyEnabled( false );
            rewardedAd = new RewardedAd( activity, placement, adConfig );
            rewardedAd.setAdListener( this );
            // The load result arrives asynchronously in onAdLoaded or onAdFailedToLoad.
            rewardedAd.load( payload );
         }
         else
         {
            adConfig.setBackButtonImmediatelyEnabled( true );
            interstitialAd = new InterstitialAd( activity, placement, adConfig );
            interstitialAd.setAdListener( this );
            interstitialAd.load( payload );
         }

         // True means only that loading started.
         return true;
      }
      catch (Throwable t) {
         t.printStackTrace();
      }

      return false;
   }


   @Override
   public boolean display() {
      try {

         if ( rewarded )
         {
            // Returns false without playing when the SDK reports the ad is not playable; a null ad
            // throws instead and also ends in false.
            if ( !rewardedAd.canPlayAd() ) {
               return false;
            }

            rewardedAd.play( activity );
         }
         else
         {
            if ( !interstitialAd.canPlayAd() ) {
               return false;
            }

            interstitialAd.play( activity );
         }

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

         // Listeners are cleared after the base cleanup so the discarded ads stop calling back
         // into this object.
         super.cleanup();
         if ( rewardedAd != null ) {
            rewardedAd.setAdListener( null );
            rewardedAd = null;
         }
         if ( interstitialAd != null ) {
            interstitialAd.setAdListener( null );
            interstitialAd = null;
         }
      }
      catch (Throwable t) {
         rewardedAd = null;
         interstitialAd = null;
      }
   }


   @Override
   public void onAdLoaded( BaseAd baseAd )
   {
      loadSuccess();
   }


   @Override
   public void onAdFailedToLoad( BaseAd baseAd, VungleError vungleError )
   {
      loadError( vungleError.getMessage() );
   }


   @Override
   public void onAdStart( BaseAd baseAd )
   {

   }


   /**
    * The end of playback counts as dismissal for both ad kinds.
    */
   @Override
   public void onAdEnd( BaseAd baseAd )
   {
      dismiss();
   }


   @Override
   public void onAdImpression( BaseAd baseAd )
   {

   }


   @Override
   public void onAdClicked( BaseAd baseAd )
   {
      click();
   }


   @Override
   public void onAdLeftApplication( BaseAd baseAd )
   {

   }


   @Override
   public void onAdFailedToPlay( BaseAd baseAd, VungleError vungleError )
   {
      displayError( vungleError.getMessage() );
   }


   @Override
   public void onAdRewarded( BaseAd baseAd )
   {
      // Only rewarded ads deliver this event, so only they grant a reward.
      grantReward();
   }
}
