package com.elrilor.view.plugplay.bidder;

/**
 * A received bid, ready to be served: its price, creative and tracking urls. Sorting puts the
 * lowest bid first.
 */
public class BidderResponseContainer implements Comparable<BidderResponseContainer> {
    public int preBidValue;
    public String cacheKey;
    public String adHTML;
    public String impressionURL;
    public String clickURL;
    public String keywords;
    public String acjArgs;
    public int width;
    public int height;
    public int refreshIntervalInSecs;
    public long createdOn;
    public boolean isMRAID;
    public boolean impressed;
    public boolean clicked;

    @Override
    public int compareTo(BidderResponseContainer other) {
        return Integer.compare(preBidValue, other.preBidValue);
    }
}
