// Stand-in for the maker's push library (com.nip): what identifies a push (a Gson bean).
package com.nip.s;

public class PushMeta {
  public String batchId;
  public String custom;
  public String dataType;
  public String pushChannel;
  public String pushId;
  public String pushSource;
}
