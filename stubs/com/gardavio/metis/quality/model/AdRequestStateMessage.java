// Stands in for the maker's ad-quality library (metis): the state of one ad request, its request and fill times.
package com.gardavio.metis.quality.model;

public class AdRequestStateMessage {
    private long requestAdTime;
    private long requestAdElapsedTime;
    private long filledAdTime;

    public long getRequestAdTime() { return requestAdTime; }
    public void setRequestAdTime(long t) { requestAdTime = t; }
    public long getRequestAdElapsedTime() { return requestAdElapsedTime; }
    public void setRequestAdElapsedTime(long t) { requestAdElapsedTime = t; }
    public long getFilledAdTime() { return filledAdTime; }
    public void setFilledAdTime(long t) { filledAdTime = t; }
}
