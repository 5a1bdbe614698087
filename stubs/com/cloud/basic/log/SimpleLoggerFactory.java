// Stand-in for the maker's logging library (com.cloud.basic.log): wraps a printing function as a logger.
package com.cloud.basic.log;

public final class SimpleLoggerFactory {
  public static TLog.ILogger createSimpleLogger(TLog.ISimpleLogger simple) {
    return simple::print;
  }
}
