/*
 * Holds received bids in a lazily created process-wide singleton map keyed by cache key. Every
 * method is synchronized, on the instance or, for getInstance, on the class, so calls from several
 * threads don't interleave map changes.
 */
package com.elrilor.view.plugplay.bidder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The bids received, by cache key, shared by all bidders of the app.
 */
public class CacheService {
    private static CacheService sInstance;

    private final Map<String, BidderResponseContainer> mCache = new HashMap<String, BidderResponseContainer>();

    public static synchronized CacheService getInstance() {
        if (sInstance == null) {
            sInstance = new CacheService();
        }
        return sInstance;
    }

    public synchronized void setBidderResponseContainer(String cacheKey, BidderResponseContainer container) {
        mCache.put(cacheKey, container);
    }

    /**
     * Matches by identity, not equals: every key mapped to this exact object is dropped, so a
     * container stored under two keys loses both.
     */
    public synchronized void removeAdFromCache(BidderResponseContainer container) {
        Iterator<BidderResponseContainer> it = mCache.values().iterator();
        while (it.hasNext()) {
            if (it.next() == container) {
                it.remove();
            }
        }
    }

    public synchronized void removeAllAdsFromCache() {
        mCache.clear();
    }
}
