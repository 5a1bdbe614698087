// Stand-in for the maker's push library (com.nip): the schema types of push data.
package com.nip.e;

public enum DataType {
  RECOMMEND_ANDROID_PUSH_SCHEMA_V1
}
