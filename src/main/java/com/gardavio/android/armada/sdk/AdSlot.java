/*
 * Holds a slot's id and its per-request options. The id is returned by three getters and used as
 * the log label, so all of them always agree.
 */
package com.gardavio.android.armada.sdk;

import com.gardavio.android.armada.api.ChoicePlacement;
import com.gardavio.android.armada.api.StripSize;

/** The slot descriptor a source, its loaders and materials share. */
public class AdSlot {

    private final int id;

    /**
     * Defaults to one material per request.
     */
    private int adn = 1;

    /**
     * Banner size for strip slots; null until setExtra is called.
     */
    private StripSize extraInfo;

    private boolean internal;

    private ChoicePlacement choicePlacement;

    private String template;

    private int type;

    private String referrer;

    public AdSlot(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getSlotId() {
        return id;
    }

    public int getSpaceId() {
        return id;
    }

    /** The number of materials a request wants. */
    public int getAdn() {
        return adn;
    }

    public void setAdn(int count) {
        adn = count;
    }

    public StripSize getExtraInfo() {
        return extraInfo;
    }

    public void setExtra(StripSize extra) {
        extraInfo = extra;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public ChoicePlacement getChoicePlacement() {
        return choicePlacement;
    }

    public void setChoicePlacement(ChoicePlacement choicePlacement) {
        this.choicePlacement = choicePlacement;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public int getType() {
        return type;
    }

    public String getReferrer() {
        return referrer;
    }

    public String getLogLabel() {
        // The id as a decimal string; for example, slot 105 is logged as "105".
        return String.valueOf(id);
    }
}
