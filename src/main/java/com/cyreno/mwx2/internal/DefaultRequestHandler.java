/*
 * Sends ad requests over HTTP GET or POST and turns each reply into a DefaultAdResponse, reporting
 * failures through error codes on that response instead of throwing. httpPost builds a JSON body
 * of device and context signals, consent strings and the postbid and bidder data stored earlier
 * through the two setters, so those setters must run before the request to be included. Both
 * request paths map an X-Adtype of "clear" or an HTTP 204 to NO_FILL and otherwise pass the
 * still-open connection to processResponse. processResponse copies headers and body into the
 * response, and the caller disconnects only after it returns.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.cyreno.mwx2.MWXBidderInfo;
import com.cyreno.mwx2.MWXErrorCode;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.util.HttpUtil;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultRequestHandler extends AdRequestHandler
{
	/**
	 * AdType.NONE makes httpPost send its body without reading the reply, return null and skip the
	 * URL and click statistics.
	 */
	private MWXContextualParamsUtil.AdType adType;
	/**
	 * Each bidder becomes a top-level key of the POST body, so a later bidder with the same name,
	 * or one named like an existing key, replaces the earlier value.
	 */
	private ArrayList<MWXBidderInfo> bidderInfo;
	private JSONObject postbidInfo;

	public DefaultRequestHandler(AdRequestUrlBuilder adRequestUrlBuilder, AdResponseHandler adResponseHandler,
			MWXContextualParamsUtil.AdType adType)
	{
		super(adRequestUrlBuilder, adResponseHandler);

		this.adType = adType;
	}

	public void setBidderInfo(ArrayList<MWXBidderInfo> bidderInfo)
	{
		this.bidderInfo = bidderInfo;
	}

	public void setPostbidInfo(JSONObject pbi)
	{
		this.postbidInfo = pbi;
	}

	@Override
	public AdResponse httpGet(RequestData requestData, String urlString)
	{
		// Every outcome is returned inside this object; exceptions are caught and recorded rather
		// than rethrown.
		DefaultAdResponse adResponse = new DefaultAdResponse();
		HttpURLConnection connection = null;
		try
		{
			adResponse.setUrl(urlString);

			connection = HttpUtil.getHttpUrlConnection(urlString, requestData.getUserAgent());

			// Either a "clear" X-Adtype or a 204 status means no fill; the header is tested first,
			// so a "clear" reply never reaches the status check.
			String adTypeHeader = connection.getHeaderField("X-Adtype");
			if ((adTypeHeader != null && adTypeHeader.equals("clear")) || connection.getResponseCode() == 204)
			{
				adResponse.setErrorCode(MWXErrorCode.NO_FILL);
				return adResponse;
			}

			if(adTypeHeader != null && adTypeHeader.equals("rewarded_video"))
				adResponse.setRewardedVideo(true);

            // processResponse reads the body while the connection is still open; the finally block
            // disconnects only after it returns.
            return processResponse(connection, adResponse, adTypeHeader);
		}
		catch (Exception e)
		{
			// Any exception on the GET path is stored and reported as INTERNAL_ERROR, while the
			// POST path reports SERVER_ERROR.
			adResponse.setException(e);
			adResponse.setErrorCode(MWXErrorCode.INTERNAL_ERROR);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		return adResponse;
	}

	@Override
	public AdResponse httpPost(RequestData requestData, String urlString)
	{

		DefaultAdResponse adResponse = new DefaultAdResponse();
		HttpURLConnection connection = null;

		try {
			if(adType != MWXContextualParamsUtil.AdType.NONE)
				adResponse.setUrl(urlString);

            // Languages are lowercased with Locale.US so the result does not depend on the
            // device's own casing rules; a list of en-GB and fr-FR yields ["en","fr"].
            JSONArray inputLang = new JSONArray();
            LocaleListCompat list = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
            for( int i = 0; i < list.size(); i++ )
            	inputLang.put(list.get(i).getLanguage().toLowerCase(Locale.US));

			Context context = requestData.getContext();

			JSONObject ext = new JSONObject();
			ext.put("apilevel", android.os.Build.VERSION.SDK_INT);
			ext.put("devicename", android.os.Build.MODEL);
			ext.put("totaldisk", MWXContextualParamsUtil.getTotalInternalMemorySize());
			ext.put("diskspace", MWXContextualParamsUtil.getAvailableInternalMemorySize());
			ext.put("headset", MWXContextualParamsUtil.isHeadsetPluggedIn(context));
			ext.put("batterylevel", MWXContextualParamsUtil.getBatteryPercentage(context));
			ext.put("charging", MWXContextualParamsUtil.isDeviceCharging(context));
			ext.put("batterysaver", MWXContextualParamsUtil.isDeviceInPowerSaveMode(context));
			ext.put("darkmode", MWXContextualParamsUtil.isDeviceNightModeEnabled(context));
			ext.put("sessionduration", MWXContextualParamsUtil.getSessionDuration());
			ext.put("fmwname", MWXContextualParamsUtil.isUnity() ? "unity" : "native");
			// Click rate, last click and impression depth are tracked per ad type, so they are
			// sent only when a real ad type is known.
			if(adType != MWXContextualParamsUtil.AdType.NONE)
			{
				ext.put("clickrate", MWXContextualParamsUtil.getClickCount(adType));
				ext.put("lastclick", MWXContextualParamsUtil.getLastClicked(adType));
				ext.put("impdepth", MWXContextualParamsUtil.getImpDepth(adType));
			}
			ext.put("airplane", MWXContextualParamsUtil.isInAirplaneMode(context));
			ext.put("dnd", MWXContextualParamsUtil.isInDoNotDisturbMode(context));
			ext.put("ringmute", MWXContextualParamsUtil.getRingMuteStatus(context));
			ext.put("inputlanguage", inputLang);

			String radio = MWXContextualParamsUtil.radio(context);
			// Null or empty string signals are left out of the body rather than sent as empty
			// values.
			if(radio != null && radio.length() > 0)
				ext.put("radio", radio);

			String networkType = MWXContextualParamsUtil.networkType(context);
			if(networkType != null && networkType.length() > 0)
				ext.put("networktype", networkType);

			String lastDomain = MWXContextualParamsUtil.lastDomain(adType);
			if(lastDomain != null && lastDomain.length() > 0)
				ext.put("lastdomain", lastDomain);

			int lastSkip = MWXContextualParamsUtil.lastSkip();
			// A value of -1 marks no recorded skip, and the key is then omitted; the same rule
			// applies to the last click type below.
			if(lastSkip != -1)
				ext.put("lastskip", lastSkip);

			int lastVastClickType = MWXContextualParamsUtil.lastVastClickType();
			if(lastVastClickType != -1)
				ext.put("lastclicktype", lastVastClickType);

			JSONArray array = MWXContextualParamsUtil.getAudioOutputs(context);
			if(array != null && array.length() > 0)
				ext.put("audiooutputs", array);

			array = MWXContextualParamsUtil.getAudioOutputTypes(context);
			if(array != null && array.length() > 0)
				ext.put("audiooutputtypes", array);

			array = MWXContextualParamsUtil.getAudioInputTypes(context);
			if(array != null && array.length() > 0)
				ext.put("audioinputtypes", array);

			JSONObject dev = new JSONObject();
			dev.put("osver", android.os.Build.VERSION.RELEASE);
			// Integer division truncates the offset to whole minutes and the sign is added
			// separately, so 19800000 ms gives "+330" and -18000000 ms gives "-300".
			int offset = TimeZone.getDefault().getOffset(new Date().getTime());
			int absVal = Math.abs(offset / 1000 / 60);
			dev.put("utcoffset", (offset >= 0 ? "+" : "-") + absVal);
			// The consent strings are read from the static settings at request time, so changes
			// made before a call are picked up by that call.
			if(MWXSettings.tcfString != null)
				dev.put("tcfstring", MWXSettings.tcfString);
			if(MWXSettings.addConsentString != null)
				dev.put("addtl_consent", MWXSettings.addConsentString);
			if(postbidInfo != null)
				dev.put("postbid", postbidInfo);
			dev.put("ext", ext);

			// Bidder entries are added only for real ad types and only if setBidderInfo received a
			// non-null list.
			if(adType != MWXContextualParamsUtil.AdType.NONE && bidderInfo != null)
				for(MWXBidderInfo bidder: bidderInfo)
					dev.put(bidder.name, bidder.values);

			// Unlike httpGet, this connection is opened directly and sets no user agent.
			connection = (HttpURLConnection) new URL(urlString).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; utf-8");
			// Output must be enabled before getOutputStream, or writing the JSON body fails.
			connection.setDoOutput(true);

			OutputStream out = connection.getOutputStream();
			// The body is encoded as UTF-8 to match the charset declared in the Content-Type
			// header.
			byte[] input = dev.toString().getBytes("utf-8");
			out.write(input, 0, input.length);

			// For AdType.NONE the caller receives null, not a response object, and the reply is
			// never read.
			if(adType == MWXContextualParamsUtil.AdType.NONE)
				return null;

			int httpResponseCode = connection.getResponseCode();
			final String adTypeHeader = connection.getHeaderField("X-Adtype");
			if ((adTypeHeader != null && adTypeHeader.equals("clear")) || httpResponseCode == 204)
			{
				adResponse.setErrorCode(MWXErrorCode.NO_FILL);
				return adResponse;
			}

			// Any status other than 200 or 204 is logged and reported as SERVER_ERROR, so
			// processResponse only sees 200 replies from this path.
			if (httpResponseCode != 200)
			{
				Log.e("MWX2", "http response code =" + httpResponseCode);
				adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
				return adResponse;
			}

			if(adTypeHeader != null && adTypeHeader.equals("rewarded_video"))
				adResponse.setRewardedVideo(true);

            return processResponse(connection, adResponse, adTypeHeader);
		} 
		catch (Throwable t)
		{
			// On a NONE request the error code stays unset; the returned object then carries no
			// URL and no error.
			if(adType != MWXContextualParamsUtil.AdType.NONE)
				adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
			t.printStackTrace();
			return adResponse;
		}
		finally
		{
			if (connection != null)
			{
				// Failures while disconnecting are swallowed so they cannot replace the response
				// already chosen.
				try
				{
					connection.disconnect();
				}
				catch(Throwable e) {}
			}
		}
	}

	/**
	 * Only a 200 reply with a response handler present is parsed; a 200 with no handler leaves the
	 * response unchanged and without an error code.
	 */
	private DefaultAdResponse processResponse(HttpURLConnection connection, DefaultAdResponse adResponse, String adTypeHeader)
	{
		BufferedInputStream input = null;
		try
		{
			if (connection.getResponseCode() == 200 && getResponseHandler() != null)
            {
				final String clickThroughUrl = connection.getHeaderField("X-Clickthrough");
				final String impressionTrackingUrl = connection.getHeaderField("X-Imptracker");
				final String mwx2TrackerUrl = connection.getHeaderField("X-MWX-Tracker");
				final String mwx2FailUrl = connection.getHeaderField("X-Failurl");
				final String mwx2AdTimeout = connection.getHeaderField("X-AdTimeout");
				final String mwx2PrecacheRequired = connection.getHeaderField("X-Precacherequired");
				final String mwx2VASTVideoPlayer = connection.getHeaderField("X-Vastvideoplayer");
				final String customEventClassNameHeader = connection.getHeaderField("X-Custom-Event-Class-Name");
				final String customEventClassDataHeader = connection.getHeaderField("X-Custom-Event-Class-Data");
				final String creativeIdHeader = connection.getHeaderField("X-CreativeId");
				final String rewardedCurrencyDataHeader = connection.getHeaderField("x-rewarded-currencies");
				final String mwxNativeBrowserClickHeader = connection.getHeaderField("MWX-Native-Browser-Click");
				
				final String mwx2EnableOMViewability = connection.getHeaderField("X-MWX-Enable-Om-Viewability");
				final String mwx2OMVendorValues = connection.getHeaderField("X-MWX-Om-Vendor-Values");
				final String lurl = connection.getHeaderField("X-lurl");
				final String nurl = connection.getHeaderField("X-nurl");
                final String mtwHeader = connection.getHeaderField("X-AUCTION_MIN_TO_WIN");
				final String belowFloorHeader = connection.getHeaderField("X-below-floor");

				// Below-floor is true only for the exact value "1"; a missing header or any other
				// value counts as false.
				final boolean belowFloor = belowFloorHeader != null && belowFloorHeader.equals("1");

                boolean isFANAd = false;
                boolean isVungleAd = false;
                boolean isUnityAd = false;
                boolean isIronSourceAd = false;
                boolean isGoogleAd = false;
                // The custom event class name is compared exactly against a fixed set of names;
                // since the names differ, at most one network flag can become true.
                if(customEventClassNameHeader != null) {

                    //for FAN it is com.cyreno.mwx.FacebookInterstitial
                    if(customEventClassNameHeader.equals("com.cyreno.mwx.FacebookInterstitial") ||
                        customEventClassNameHeader.equals("com.mopub.mobileads.FacebookInterstitial"))
                    {  isFANAd = true; }

                    if(customEventClassNameHeader.equals("unity"))
                    {  isUnityAd = true; }

                    if(customEventClassNameHeader.equals("vungle"))
                    {  isVungleAd = true; }

                    if(customEventClassNameHeader.equals("ironsource"))
                    {  isIronSourceAd = true; }

                    if(customEventClassNameHeader.equals("google"))
                    {  isGoogleAd = true; }
                }

				// These read the same two headers as the OM variables above; this pair drives the
				// OM enabled flag and vendor values set further down.
				final String mwx2EnableOMVendorVal = connection.getHeaderField("X-MWX-Enable-Om-Viewability");
				final String mwx2OMVendorValuesVal = connection.getHeaderField("X-MWX-Om-Vendor-Values");
				
				ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
				// The body is copied in chunks until read returns -1; a zero-byte read writes
				// nothing and the loop continues.
				byte[] buffer = new byte[8092];
				input = new BufferedInputStream(connection.getInputStream());
				int bytesRead;
				while ((bytesRead = input.read(buffer)) != -1)
				{
					if (bytesRead > 0) responseBody.write(buffer, 0, bytesRead);
				}

				final String responseString = responseBody.toString("utf-8");

				// Only a body of zero length counts as no fill; a body of whitespace passes this
				// check and is stored trimmed to an empty string.
				if (responseString.isEmpty())
				{
					// An empty body means no fill
					adResponse.setErrorCode(MWXErrorCode.NO_FILL);
					return adResponse;
				}

				adResponse.setResponse(responseString.trim());
				adResponse.setClickTrackingUrl(clickThroughUrl);
				adResponse.setImpressionTrackingUrl(impressionTrackingUrl);
				adResponse.setMWX2TrackerUrl(mwx2TrackerUrl);
				adResponse.setMWX2FailUrl(mwx2FailUrl);
				// The timeout header is passed raw together with the ad type, leaving its parsing
				// to the response object.
				adResponse.setMWX2AdTimeout(mwx2AdTimeout, adType);
                adResponse.setAdType(adTypeHeader);
                adResponse.setFANAd(isFANAd);
                adResponse.setUnityAd(isUnityAd);
                adResponse.setVungleAd(isVungleAd);
                adResponse.setIronSourceAd(isIronSourceAd);
                adResponse.setGoogleAd(isGoogleAd);
                adResponse.setCustomData(customEventClassDataHeader);
                adResponse.setCreativeId(creativeIdHeader);
                adResponse.setRewardedCurrencyData(rewardedCurrencyDataHeader);
				adResponse.setMWXNativeBrowserClick(mwxNativeBrowserClickHeader);

				adResponse.setMWX2EnableOMViewability(mwx2EnableOMViewability);
				adResponse.setMWX2OMVendorValues(mwx2OMVendorValues);
				adResponse.setlurl(lurl);
				adResponse.setnurl(nurl);
                adResponse.setMTW(mtwHeader);
				adResponse.setBelowFloor(belowFloor);
				
				// OM viewability is enabled only when the header is exactly "1".
				if (mwx2EnableOMVendorVal != null && mwx2EnableOMVendorVal.equals("1"))
					adResponse.setOMEnabled(true);
				else
					adResponse.setOMEnabled(false);
					adResponse.setOMVendorValues(mwx2OMVendorValuesVal);
				
				if (mwx2PrecacheRequired != null && mwx2PrecacheRequired.equals("1"))
					adResponse.setPrecacheRequired(true);
				else
					adResponse.setPrecacheRequired(false);

                if (mwx2VASTVideoPlayer != null && mwx2VASTVideoPlayer.equals("1"))
                    adResponse.setVASTVideoPlayer(true);
                else
                    adResponse.setVASTVideoPlayer(false);

				// The click-through URL is saved per ad type, and httpPost later sends it back as
				// "lastdomain" for that type.
				MWXContextualParamsUtil.setLastDomain(adType, clickThroughUrl);
			}
			else if (connection.getResponseCode() != 200)
			{
				adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
			}
		}
		catch (Throwable t)
		{
			// Only a failure before the body is stored is an error; a null click-through makes
			// setLastDomain throw after a complete reply.
			if (adResponse.getResponse() == null)
				adResponse.setErrorCode(MWXErrorCode.SERVER_ERROR);
			t.printStackTrace();
		}
		finally
		{
			// Only the input stream is closed here; disconnecting the connection is left to the
			// calling request method.
			if (input != null)
			{
				try { input.close(); } catch (Throwable t) { t.printStackTrace(); }
			}
		}

		return adResponse;
	}
}
