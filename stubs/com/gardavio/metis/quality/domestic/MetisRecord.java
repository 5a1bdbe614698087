// Stands in for the maker's ad-quality library (metis): makes a request's state with its request time; fetches and fills report nowhere.
package com.gardavio.metis.quality.domestic;

import android.os.SystemClock;
import com.gardavio.metis.quality.model.AdRequestStateMessage;

public final class MetisRecord {

    private MetisRecord() {}

    public static void onSingleAdFetch(int sspId, String placement) {
    }

    public static AdRequestStateMessage createRequest(String version, int spaceId, int sspId, String placement,
                                                      String type, int count) {
        AdRequestStateMessage m = new AdRequestStateMessage();
        m.setRequestAdTime(System.currentTimeMillis());
        m.setRequestAdElapsedTime(SystemClock.elapsedRealtime());
        return m;
    }

    public static void onAdFilled(AdRequestStateMessage message, int filledCount, int result, String msg) {
    }
}
