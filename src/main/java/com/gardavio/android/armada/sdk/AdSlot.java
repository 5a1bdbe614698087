package com.gardavio.android.armada.sdk;

import com.gardavio.android.armada.api.ChPlm;
import com.gardavio.android.armada.api.StrS;

/** The slot descriptor a source, its loaders and materials share. */
public class AdSlot {

    private final int id;

    private int adn = 1;

    private StrS extraInfo;

    private boolean internal;

    private ChPlm choicePlacement;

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

    public StrS getExtraInfo() {
        return extraInfo;
    }

    public void setExtra(StrS extra) {
        extraInfo = extra;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public ChPlm getChoicePlacement() {
        return choicePlacement;
    }

    public void setChoicePlacement(ChPlm choicePlacement) {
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
        return String.valueOf(id);
    }
}
