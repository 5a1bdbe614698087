// Stands in for the maker's ad-quality library (metis): records ad requests, fetches and fills.
package com.gardavio.metis.quality.domestic;

import android.os.SystemClock;
import com.gardavio.metis.quality.model.AdRequestStateMessage;
import java.util.HashMap;
import java.util.Map;

public final class MetisRecord {
    private static final Map<Integer, Integer> fetchCounts = new HashMap<>();

    private MetisRecord() {}

    public static synchronized void onSingleAdFetch(int sspId, String placement) {
        Integer c = fetchCounts.get(sspId);
        fetchCounts.put(sspId, c == null ? 1 : c + 1);
    }

    public static AdRequestStateMessage createRequest(String version, int spaceId, int sspId, String placement,
                                                      String type, int count) {
        AdRequestStateMessage m = new AdRequestStateMessage();
        m.version = version;
        m.spaceId = spaceId;
        m.sspId = sspId;
        m.placement = placement;
        m.type = type;
        m.count = count;
        m.setRequestAdTime(System.currentTimeMillis());
        m.setRequestAdElapsedTime(SystemClock.elapsedRealtime());
        return m;
    }

    public static void onAdFilled(AdRequestStateMessage message, int filledCount, int result, String msg) {
        if (message == null) return;
        message.filledCount = filledCount;
        message.result = result;
        message.message = msg;
    }
}
