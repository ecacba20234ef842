/*
 * Shows one native ad as the custom title of an ask dialog, loading it from either the Facebook
 * NativeAd SDK or an MWNativeAd passed to Solitaire's adControl, picked at random on each request.
 * checkAdParams reads the frequency and percentage settings and the saved height, then calls
 * requestNativeAdIfNeeded. Loading ends in the Facebook listener or in the
 * nativeAdReady/nativeAdError callbacks. overrideAskAlertTitleIfNeeded attaches an AbsoluteLayout
 * as the dialog title, and afterAskAlertShown sizes it. The layout change then posts
 * layoutPlayMenuAdViews, which builds and positions the ad views. All of these share the flags
 * nativeAdReady, nativeAdLoading, nativeAdWasShown and useFacebookNativeCode.
 */
package com.cyreno.solitaire;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.cyreno.sfl.common.Shared;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MWNativeAdsManager
{
	private MWNativeAd activeNativeAd;

	/**
	 * True from requestNativeAd until a load or error callback arrives; while set, no new request
	 * is made and no ad is shown.
	 */
	private boolean nativeAdLoading;

	private View nativeAdView;
	private ViewGroup nativeViewGroup;
	private AbsoluteLayout nativeAdLayout;
	
	private TextView adText;
	private TextView titleView;
	private Button ctaButton;
	private ImageView iconView;
	private AdChoicesView adChoicesIconView;
	private ImageView privacyInfoIcon;
	
	/**
	 * Current title height in pixels; zero means none has been computed yet, and
	 * shouldShowPlayMenuAd refuses to show an ad then.
	 */
	private int nativeAdHeight = 0;
	private int nativeAdSavedHeight = 0;
	private int minTitleBarHeight = (int)Shared.convertDpToPixel( 54 );
	
	/**
	 * Starts true so the first requestNativeAdIfNeeded clears state before requesting;
	 * requestNativeAd sets it false and showing the ad sets it true again.
	 */
	private boolean nativeAdWasShown = true;
	private boolean nativeAdEvent_Click = false;
	
	// Ad Params
	private final String ADPARAMS_NATIVE_AD_FREQUENCY_KEY = "NativeAdsFrequency";
	private final String ADPARAMS_NATIVE_AD_MOPUB_PERCENT_KEY = "NativeAdsMoPubPercent";
	private int nativeAdFrequency = 3;
	private int nativeAdMoPubPercent = 0;
	/**
	 * Public counter that starts equal to the frequency, so the first check can request an ad
	 * immediately.
	 */
	public int nativeAdGameCount = nativeAdFrequency;

	public boolean nativeAdReady;
	
	/**
	 * Chosen by the roll in requestNativeAd; every later method branches on it to pick the
	 * Facebook or MoPub path.
	 */
	private boolean useFacebookNativeCode;
	private boolean mopubAdReady;
	private NativeAd currPlayMenuAd;
	
	private final String NATIVE_AD_HEIGHT_KEY = "NativeAdHeightPortrait";
	
	/**
	 * Set by calculateNativeAdHeight and later used to pick the title and button font size in
	 * layoutPlayMenuAdViews.
	 */
	private float nativeAdScaleFactor;
	
	public MWNativeAdsManager() {}
	
	/**
	 * Called from removePreviousNativeAd so a later dialog never touches views from a finished ad.
	 */
	private void resetViewReferences() {
		nativeAdView = null;
		nativeAdLayout = null;
		nativeViewGroup = null;
		iconView = null;
		adChoicesIconView = null;
		privacyInfoIcon = null;
		adText = null;
		titleView = null;
		ctaButton = null;
	}
	
	/**
	 * Ad params override the defaults only when present; the game count is then set to the
	 * frequency so a request can fire right away.
	 */
	public void checkAdParams() {
		if( Solitaire.getAdParams() != null ) {
			nativeAdFrequency = Solitaire.getAdParams().getInt( ADPARAMS_NATIVE_AD_FREQUENCY_KEY, nativeAdFrequency );
			nativeAdMoPubPercent = Solitaire.getAdParams().getInt( ADPARAMS_NATIVE_AD_MOPUB_PERCENT_KEY, nativeAdMoPubPercent );
		}
		
		nativeAdGameCount = nativeAdFrequency;
		
		requestNativeAdIfNeeded();
		
		nativeAdSavedHeight = Solitaire.settings.getInt( NATIVE_AD_HEIGHT_KEY, 0 );
		nativeAdHeight = nativeAdSavedHeight;
	}
	
	public void overrideAskAlertTitleIfNeeded( AlertDialog.Builder builder ) {
		// Cleared first so afterAskAlertShown leaves things alone when no ad is attached this
		// time.
		nativeAdLayout = null;
		
		if( shouldShowPlayMenuAd() ) {
			// Create a layout and add the view to it
			nativeAdLayout = new AbsoluteLayout( Solitaire.appInstance ) {
				@Override
				protected void onLayout( boolean changed, int l, int t, int r, int b ) {
					super.onLayout( changed, l, t, r, b );
					
					// Posting defers the view build until after this layout pass, because
					// layoutPlayMenuAdViews reads the container size and adds and removes
					// children.
					if( changed ) {
						Shared.post( new Runnable() {
							@Override
							public void run() {
								layoutPlayMenuAdViews();
							}
						});
					}
				}
			};
			
			// Facebook NativeAd views are set up.  Only MoPub
			// has nativeAdView.
			if( !useFacebookNativeCode && activeNativeAd != null ) {
				// Only the MoPub path gets an inflated view here; the Facebook views are created
				// in layoutPlayMenuAdViews.
				nativeAdView = activeNativeAd.getViewForDisplay( nativeAdLayout );
				if( nativeAdView != null ) {
					nativeAdLayout.addView( nativeAdView );
				}
			}
	
			builder.setCustomTitle( nativeAdLayout );
			
			// Requests wait until nativeAdGameCount climbs back to nativeAdFrequency.
			nativeAdGameCount = 0;
			
			if( useFacebookNativeCode ) {
				// The impression is logged only on the first show of this ad, since the flag is
				// false only after requestNativeAd.
				if( !nativeAdWasShown )
					Solitaire.logEvent( "NativeAd_Impression", true );
			}
			
			nativeAdWasShown = true;
		}
	}
	
	/**
	 * Takes the width and height in pixels and stores a height in nativeAdHeight. Example: w=1080,
	 * h=1400, saved height 0, minTitleBarHeight 162. biggerHeight is 162, so downThreshold is
	 * (1400-162)/1080=1.146 and the scale is 0.17+0.0146=0.1846, inside the clamp bounds. The
	 * height is round(1080*0.1846)=199. Because the saved height feeds biggerHeight, the next call
	 * with the same size gives a slightly different result.
	 */
	public void calculateNativeAdHeight( int w, int h ) {
		float minScale = 0.17f;
		float maxScale = 0.14f;
		float growthFactor = 0.1f;
		float maxGrowth = 0.2f;

		float wid = w;
		float hei = h;
		float upThreshold = 1.0f;
		float downThreshold = upThreshold;
		float amtOverThreshold = 0.0f;

		// Start from the stored height.
		nativeAdHeight = nativeAdSavedHeight;
		// Get the largest of the baseline height and the minimum height.
		int biggerHeight = Math.max( nativeAdHeight, minTitleBarHeight );

		// Limit tall-orientation players.
		downThreshold = (hei - biggerHeight) / wid;
		amtOverThreshold = downThreshold - upThreshold;

		// Calculate the new maximum scaling factor.
		nativeAdScaleFactor = minScale + (amtOverThreshold * growthFactor);
		// Limit the new maximum to something useful.
		nativeAdScaleFactor = Shared.clamp( nativeAdScaleFactor, maxScale, maxGrowth );
		// New height is width * new scale.
		int adHeight = Math.round( wid * nativeAdScaleFactor );
		
		if( adHeight < minTitleBarHeight )
			adHeight = minTitleBarHeight;
			
		// Cool - we have a new height.
		nativeAdHeight = adHeight;

		// The height is persisted only when it changed, which avoids a settings write on every
		// call.
		if( nativeAdSavedHeight != nativeAdHeight ) {
			nativeAdSavedHeight = nativeAdHeight;
			Solitaire.settings.edit().putInt( NATIVE_AD_HEIGHT_KEY, nativeAdSavedHeight ).apply();
		}
	}
	
	/**
	 * Call this after the dialog is shown, so the title already has layout params. The new size
	 * triggers onLayout, which then builds the ad views.
	 */
	public void afterAskAlertShown() {
		if( nativeAdLayout != null ) {
			// Now that the dialog is shown, the parent window width is known and layout can be
			// finished. Set the new layout parameters
			nativeAdLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			nativeAdLayout.getLayoutParams().height = nativeAdHeight;
		}
	}
	
	/**
	 * Each check after the first can only turn showAd off; a STORE value of 1 always yields false.
	 */
	private boolean shouldShowPlayMenuAd() {
		boolean showAd = false;

		// Don't show the playMenu ad if disabled, too small,
		// still loading or not ready.
		if( Solitaire.STORE != 1 )
			if( nativeAdFrequency != 0 && nativeAdHeight > 0 ) {
				showAd = true;
			
				if( !canFitNativeAdVertically() )
					showAd = false;
			
				if( nativeAdLoading  )
					showAd = false;
				
				if( !nativeAdReady || ( useFacebookNativeCode && currPlayMenuAd == null ) )
					showAd = false;
			}
			
		return showAd;
	}
	
	private boolean canFitNativeAdVertically() {
		return (minTitleBarHeight <= Solitaire.mwview.mh * 0.3);
	}
	
	/**
	 * Every gate must pass in order: frequency on, enough games counted, nothing loading, network
	 * up, room on screen, and no ad already ready.
	 */
	public void requestNativeAdIfNeeded() {

		if( Solitaire.STORE != 1 ) {
				
			// If the previous ad was displayed, remove it before
			// requesting a new one.
			if( nativeAdWasShown )
				removePreviousNativeAd();
	
			// Check for nextGame state.  Count # of games.
			if( nativeAdFrequency > 0  ) {
				if( nativeAdGameCount >= nativeAdFrequency ) {
					if( !nativeAdLoading ) {
						if( Shared.isNetworkAvailable() ) {
							if( canFitNativeAdVertically() ) {
								if( !nativeAdReady ) {
									requestNativeAd();
								}
							}
						}
					}
				}
	
			}
		}
	}
	
	/**
	 * On the MoPub path, displayFinished is called only for an ad that was actually shown. The
	 * ready flags and view references are cleared on both paths.
	 */
	public void removePreviousNativeAd() {
		currPlayMenuAd = null;
		
		if( mopubAdReady ) {
			if( nativeAdWasShown && activeNativeAd != null ) {
				activeNativeAd.displayFinished();
			}
			
			if( nativeAdLayout != null & nativeAdView != null ) {
				nativeAdLayout.removeView( nativeAdView );
			}
		}
			
		nativeAdReady = false;
		mopubAdReady = false;

		resetViewReferences();
	}
	
	/**
	 * Flags are reset before the roll so a late callback from an older ad cannot appear ready.
	 * Example: with a percent of 30, rolls 1 to 30 use MoPub and 31 to 100 use Facebook; a percent
	 * of 0 always uses Facebook.
	 */
	private void requestNativeAd() {
		nativeAdReady = false;
		mopubAdReady = false;
		nativeAdLoading = true;
		nativeAdWasShown = false;
		nativeAdEvent_Click = false;
		
		Random rand = new Random();

		// obtain a value between 1 and 100.
		int roll = rand.nextInt( 100 ) + 1;
		Log.d( "MWNativeAdsManager", "Roll: " + roll );
		// Use Facebook unless the roll falls within the MoPub percentage.
		useFacebookNativeCode = ( roll > nativeAdMoPubPercent );
		
		if( useFacebookNativeCode ) {
			final NativeAd nativeAd = new NativeAd( Solitaire.appInstance, "YOUR_FACEBOOK_PLACEMENT_ID" );
	
			nativeAd.setAdListener( new AdListener() {
	            @Override
	            public void onError( Ad ad, AdError error ) {
	                // Ad error callback
	            	Map<String, String> params = new HashMap<String, String>();
	    			params.put( "code", Integer.toString( error.getErrorCode() ));
	    			params.put( "message", error.getErrorMessage() );

	            	// Clearing only the loading flag leaves nativeAdReady false, so the next
	            	// requestNativeAdIfNeeded tries again.
	            	nativeAdLoading = false;
	            }
	
	    		@Override
				public void onAdLoaded( Ad ad ) {
					// Accepts only the instance this request created.
					if( ad == nativeAd ) {
						currPlayMenuAd = (NativeAd)ad;
						nativeAdLoading = false;
						nativeAdReady = true;
					}
	    		}
				
	    		@Override
	    		public void onAdClicked( Ad ad ) {
	    			// A click is logged at most once per ad, since requestNativeAd clears the
	    			// flag.
	    			if( !nativeAdEvent_Click ) {
	    				Solitaire.logEvent( "NativeAd_Click", true );
	    				nativeAdEvent_Click = true;
	    			}
	    		}

				@Override
				public void onLoggingImpression( Ad ad ) {}
	        });
	
			// Only the icon is cached because the layout shows no main image.
			nativeAd.loadAd( EnumSet.of( NativeAd.MediaCacheFlag.ICON ) );
		} else {
			activeNativeAd = new MWNativeAd(
					R.layout.native_ad,				// resource id of ad layout
					R.id.native_title,				// view id of the title field
					0,								// view id of the tagline field
					R.id.native_cta,				// view id of the CTA button
					0,								// view id of the main image
					R.id.native_icon_image,  		// view id of the icon image
					R.id.native_privacy_information_icon_image );  	// view id of the privacy icon

			// Loading counts as started only when adControl exists and getNative returns true; the
			// result then arrives through nativeAdReady or nativeAdError.
			nativeAdLoading = ( Solitaire.appInstance.adControl != null && Solitaire.appInstance.adControl.getNative( Solitaire.appInstance, activeNativeAd ) );
		}	
	}
	
	/**
	 * Load callback for the MoPub path; it also ends loading.
	 */
	public void nativeAdReady() {
		nativeAdLoading = false;
		nativeAdReady = true;
		mopubAdReady = true;
	}
	
	public void nativeAdError() {
		nativeAdLoading = false;
		mopubAdReady = false;
	}
	
	public void nativeAdClicked() {
		nativeAdEvent_Click = true;
	}
	
	public boolean nativeAdWasClicked() {
		return nativeAdEvent_Click;
	}
	
	public void resetNativeAdClicked() {
		nativeAdEvent_Click = false;
	}

	private void layoutPlayMenuAdViews() {
		// Runs only when the chosen path has its data: currPlayMenuAd for Facebook, nativeAdView
		// for MoPub.
		if( nativeAdReady && (!useFacebookNativeCode ||  currPlayMenuAd != null)
				&& (useFacebookNativeCode || nativeAdView != null))
		{
			// Size the ad views to the laid-out container
			int w = nativeAdLayout.getWidth();
			int h = nativeAdLayout.getHeight();
			// Repeated layout passes rebuild from empty, so children never stack; the MoPub view
			// is added back below.
			nativeAdLayout.removeAllViews();
			float areaFactor = 0.6f;
			float buttonFactor = 0.4f;
			float areaPadding = h * 0.07f;

			nativeAdLayout.setBackgroundColor( Color.WHITE );
			
			// Calculate maximum pixel height that we can use/need
			// Set the font based and scale based on the maximum
			// state scale.
			float minSize = 14f;
			float maxSize = 22f;
			// Maps the scale range onto 14 to 22 dp: a scale of 0.2 gives 14, 0.17 gives 18 and
			// 0.14 gives 22.
			float textDpSize = minSize + ((0.2f - nativeAdScaleFactor) / 0.06f) * (maxSize - minSize);
			float psize = Shared.convertDpToPixel( textDpSize );
			
			// internal staticImage always square at left side
			float staticImageWidth = h;
			float staticImageHeight = h;
			
			// Get padding for internal views
			int internalPadding = Math.round( h * 0.07f );
			
			if( useFacebookNativeCode ) {
				// Create and populate the views
				iconView = new ImageView( Solitaire.appInstance );
				NativeAd.downloadAndDisplayImage( currPlayMenuAd.getAdIcon(), iconView );
				adChoicesIconView = new AdChoicesView( Solitaire.appInstance, currPlayMenuAd, true );
				adText = new TextView( Solitaire.appInstance );
				titleView = new TextView( Solitaire.appInstance );
				titleView.setText( currPlayMenuAd.getAdTitle() );
				titleView.setTypeface( Typeface.DEFAULT_BOLD );
				ctaButton = new Button( Solitaire.appInstance );
				ctaButton.setText( currPlayMenuAd.getAdCallToAction() );
			} else {
				// Get references to internal views
				if( nativeAdView != null ) {
					nativeViewGroup = (ViewGroup) nativeAdView.findViewById( R.id.native_ad_view );
					nativeViewGroup.setBackgroundColor( Color.WHITE );
					nativeViewGroup.setClickable( false );
				
					nativeAdLayout.addView( nativeAdView );
				}
				
				iconView = (ImageView)nativeAdView.findViewById( R.id.native_icon_image );
				privacyInfoIcon = (ImageView)nativeAdView.findViewById( R.id.native_privacy_information_icon_image );
				privacyInfoIcon.setScaleType( ImageView.ScaleType.FIT_CENTER );
				adText = (TextView)nativeAdView.findViewById( R.id.native_ad_label );
				titleView = (TextView)nativeAdView.findViewById( R.id.native_title );
				ctaButton = (Button)nativeAdView.findViewById( R.id.native_cta );
			}
			
			iconView.setScaleType( ImageView.ScaleType.FIT_CENTER );
			
			// MoPub 
			// 1. layout already made, use internal views, set alignment/gravity
			// 2. size + position each element.
			adText.setText( "Ad" );
			adText.setTextColor( Color.BLACK );
			adText.setTextSize( TypedValue.COMPLEX_UNIT_PX, Shared.convertDpToPixel( 10 ));
			adText.setTypeface( Typeface.DEFAULT_BOLD );
			adText.setGravity( Gravity.TOP|Gravity.LEFT );
			titleView.setTextColor( Color.BLACK );
			titleView.setTextSize( TypedValue.COMPLEX_UNIT_PX, psize );
			titleView.setGravity( Gravity.CENTER );
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			titleView.setPadding( internalPadding, internalPadding, internalPadding, internalPadding );
			titleView.setClickable( false );
			ctaButton.setBackgroundColor( Color.rgb( 121, 191, 70 ) );
			ctaButton.setTextColor( Color.WHITE );
			ctaButton.setTextSize( TypedValue.COMPLEX_UNIT_PX, psize );
			ctaButton.setTypeface( Typeface.DEFAULT_BOLD );
			ctaButton.setGravity( Gravity.CENTER );
			ctaButton.setPadding( internalPadding, internalPadding, internalPadding, internalPadding );
			
			if( useFacebookNativeCode ) {
				// add views to layout
				nativeAdLayout.addView( iconView );
				nativeAdLayout.addView( adChoicesIconView );
				nativeAdLayout.addView( adText );
				nativeAdLayout.addView( titleView );
				nativeAdLayout.addView( ctaButton );
			}
			
			// Position + scale (using Px coords for scaling)
			// Icon
			Shared.setAbsParams( iconView, 0, 0, staticImageWidth, staticImageHeight );
			// Example with h=200: the padding is 8 and the AdChoices size is 50+40=90. It is
			// placed at x=icon right minus 16 and y=200-90=110, over the icon's bottom right
			// corner.
			int adChoicesIconPadding = Math.round( 0.04f * staticImageHeight );
			float adChoicesIconX = Shared.getAbsParamsRect(iconView).right - 2 * adChoicesIconPadding;
			float adChoicesIconY = staticImageHeight - ( 0.25f * staticImageHeight + 5 * adChoicesIconPadding );
			float adChoicesIconSize = 0.25f * staticImageHeight + 5 * adChoicesIconPadding;
			
			float scx = staticImageWidth * 0.3f;
			float scy = staticImageHeight * 0.3f;
			float sx = Shared.getAbsParamsRect(iconView).right + adChoicesIconPadding;
			Shared.setAbsParams( adText, sx, 0, scx, scy );

			// cx is the width left after the icon and ad label. Example with w=1080, h=200: scx=60
			// and cx=820, so the title is 0.6*820-21.6=470.4 wide. areaPadding is 14, so the
			// button is 0.4*820-28=300 wide and 172 tall, at x=1080-300-14=766.
			float cx = w - staticImageWidth - scx;
			float tx = Shared.getAbsParamsRect(adText).right + 0.5f * (w * 0.02f);	// 1% over from the ad label
			float tw = areaFactor * cx - w * 0.02f;
			Shared.setAbsParams( titleView, tx, 0, tw, h );

			int lineHeight = titleView.getLineHeight();
			int maxTitleLines = 1;
			
			// Guards the division; with a zero line height the title keeps one line.
			if( lineHeight > 0 )
				maxTitleLines = Math.max( h / lineHeight, 1 );
			
			titleView.setMaxLines( maxTitleLines );
			
			float bx = w - (buttonFactor * cx - 2 * areaPadding) - areaPadding;
			float by = areaPadding;
			float bw = buttonFactor * cx - 2 * areaPadding;
			float bh = h - 2 * areaPadding;
			Shared.setAbsParams( ctaButton, bx, by, bw, bh );
			
			// Set text
			Shared.shrinkTextToFitVertically( ctaButton );
			Shared.shrinkTextToFitVertically( titleView );
			
			if( useFacebookNativeCode ) {
				Shared.setAbsParams( adChoicesIconView, adChoicesIconX, adChoicesIconY, 1.5f * adChoicesIconSize, adChoicesIconSize );
				adChoicesIconView.setPadding( 2 * adChoicesIconPadding, 5 * adChoicesIconPadding, 0, 0 );
				adChoicesIconView.setGravity( Gravity.START | Gravity.BOTTOM );

				List<View> clickableSubViewList = new ArrayList<View>();
				clickableSubViewList.add( ctaButton );
				clickableSubViewList.add( iconView );
				
				// Unregistering first keeps repeated layout passes from leaving an old
				// registration; only the button and icon are passed as clickable.
				currPlayMenuAd.unregisterView();
				currPlayMenuAd.registerViewForInteraction( nativeAdLayout, clickableSubViewList );
			} else {
				// The MoPub privacy icon uses the same anchor as the Facebook AdChoices view but
				// stays square.
				Shared.setAbsParams( privacyInfoIcon, adChoicesIconX, adChoicesIconY, adChoicesIconSize, adChoicesIconSize );
				privacyInfoIcon.setPadding( 3 * adChoicesIconPadding, 4 * adChoicesIconPadding, 2 * adChoicesIconPadding, adChoicesIconPadding );
			}
		}
	}

}
