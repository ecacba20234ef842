/*
 * Pairs a publisher ad request from the Google Mobile Ads library with the bid container chosen
 * for it, ordered by bid value.
 */
package com.elrilor.view.plugplay.bidder;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class PublisherAdRequestContainer  implements Comparable{
	

	public BidderResponseContainer bidderResponseContainer = null; // cache key, cpm,  adhtml and other data are inside bidderResponseContainer class.
	
	public PublisherAdRequest dfpRequest = null;
	
	public PublisherAdRequestContainer(PublisherAdRequest req) {
		this.dfpRequest = req;		
	}

	@Override
	public int compareTo(Object arg0) {
		PublisherAdRequestContainer compareProduct = (PublisherAdRequestContainer) arg0;
        int compareQuantity = compareProduct.bidderResponseContainer.preBidValue;
       
        // Ascending by preBidValue through subtraction: 150 against 100 gives 50, so the 150
        // container sorts after.
        return this.bidderResponseContainer.preBidValue - compareQuantity;
	}
}
