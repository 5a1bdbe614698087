// Stand-in for the maker's push platform library (com.cloud.opa): the host's key-value store the platform keeps its state in.
package com.cloud.opa.platform;

public interface IPreference {
  void put(String key, boolean val);

  void put(String key, String val);

  void put(String key, int val);

  void put(String key, long val);

  void put(String key, double val);

  boolean get(String key, boolean defValue);

  String get(String key, String defValue);

  int get(String key, int defValue);

  long get(String key, long defValue);

  double get(String key, double defValue);
}
