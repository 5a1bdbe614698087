/*
 * Holds the account config read from assets: identity and channel strings, material placements,
 * A/B, data-point, OPA and init settings, and backup configs keyed by ad space. Getters return the
 * parsed fields as they are, so any of them may be null when the file lacks it, except getOpa.
 */
package com.dorvitec.business.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The app's account config, parsed by Gson from the config file in assets (ConfigManager.ACCOUNT_CONFIG). */
public class AccountConfig {
  private String pkg;
  private String key;
  private String channelCode;
  private String recommendChannelCode;
  private MaterialConfig material;
  private AbTestBean abtest;
  private DpBean dp;
  private OpaBean opa;
  private InitBean init;
  private Map<Integer, String> backupMaterialConfigs;
  private Map<Integer, String> backupFunctionConfigs;

  public String getPkg() {
    return pkg;
  }

  public String getKey() {
    return key;
  }

  public String getChannelCode() {
    return channelCode;
  }

  public String getRecommendChannelCode() {
    return recommendChannelCode;
  }

  public MaterialConfig getMaterial() {
    return material;
  }

  public AbTestBean getAbtest() {
    return abtest;
  }

  public DpBean getDp() {
    return dp;
  }

  public OpaBean getOpa() {
    // Never null: a missing opa section gives a new OpaBean whose switch is false. It is not
    // stored, so each call makes another one.
    return opa == null ? new OpaBean() : opa;
  }

  public InitBean getInit() {
    return init;
  }

  /** Material configs by ad space, used until the server's config arrives. */
  public Map<Integer, String> getBackupMaterialConfigs() {
    return backupMaterialConfigs;
  }

  /** Function configs by ad space, used until the server's config arrives. */
  public Map<Integer, String> getBackupFunctionConfigs() {
    return backupFunctionConfigs;
  }

  /** A material can be used when it names a placement and a type. */
  public static boolean isMaterialCanUse(MaterialBean bean) {
    // Expects a non-null bean; a davinciId of 0 or a null or empty type makes it unusable.
    return bean.davinciId != 0 && bean.type != null && !bean.type.isEmpty();
  }

  /**
   * Fixed slots for enterskip, exit, enter and resume, plus a list of others; any of them may be
   * missing.
   */
  public static class MaterialConfig {
    public MaterialBean enterskip;
    public MaterialBean exit;
    public MaterialBean enter;
    public MaterialBean resume;
    public List<MaterialBean> others;
  }

  public static class MaterialBean {
    /**
     * 0 means no placement, as isMaterialCanUse checks.
     */
    public int davinciId;
    public String type;
    public String loadCount;
    public String bannerSize;
  }

  public static class AbTestBean {
    public ArrayList<String> autoTriggerDivs;
  }

  public static class DpBean {
    public String dp_type;
  }

  public static class OpaBean {
    public boolean isOpaPullSwitch;
  }

  public static class InitBean {
    /**
     * A Boolean object, so a missing flag stays null, unlike OpaBean's primitive, which defaults
     * to false.
     */
    public Boolean isAnticheat;
  }
}
