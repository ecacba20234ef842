/*
 * A plain mutable holder: MWAdTrackMoPub fills the type, network and bidder fields, and
 * MWBelowFloorModule parses chargePrice as the held ad's price.
 */
package com.cyreno.advertising;

/**
 * What the exchange told about one served ad. Unknown values stay null (or 0).
 */
public class MWMoPubAdInfo {

	public String bidderName;
	public String adDomain;
	public String bidPrice;
	public String chargePrice;
	public String adType;
	public String fullAdType;
	public String networkType;
	public String ad_request_id;
	public long partnerID;
	public long campaignID;

	@Override
	public String toString() {
		// fullAdType is printed when set, otherwise adType; unset strings print as "null".
		return "bidder=" + bidderName + " domain=" + adDomain + " bid=" + bidPrice + " price=" + chargePrice
				+ " adtype=" + (fullAdType != null ? fullAdType : adType) + " network=" + networkType
				+ " requestid=" + ad_request_id + " partner=" + partnerID + " campaign=" + campaignID;
	}
}
