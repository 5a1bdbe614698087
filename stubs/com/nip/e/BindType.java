// Stand-in for the maker's push library (com.nip): why a push token is bound.
package com.nip.e;

public enum BindType {
  CREATE, TIMELY
}
