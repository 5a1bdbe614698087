// Stand-in for the maker's logging library (com.cloud.basic.log): hands log lines to the registered loggers.
package com.cloud.basic.log;

import com.nip.s.LogLevel;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TLog {
  private static final CopyOnWriteArrayList<ILogger> LOGGERS = new CopyOnWriteArrayList<>();

  public interface ILogger {
    void log(LogLevel level, String tag, String msg);
  }

  public interface ISimpleLogger {
    void print(LogLevel level, String tag, String msg);
  }

  public static void registerLogger(ILogger logger) {
    LOGGERS.addIfAbsent(logger);
  }

  public static void log(LogLevel level, String tag, String msg) {
    for (ILogger logger : LOGGERS) {
      logger.log(level, tag, msg);
    }
  }
}
