// Stand-in for the maker's push library (com.nip): log levels.
package com.nip.s;

public enum LogLevel {
  VERBOSE, DEBUG, INFO, WARN, ERROR
}
