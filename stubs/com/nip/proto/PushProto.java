// Stand-in for the maker's push library (com.nip): the push schema messages, as Gson beans with protobuf-like defaults and has-checks.
package com.nip.proto;

import java.util.ArrayList;
import java.util.List;

public final class PushProto {
  public enum Priority {
    MIN(-2), LOW(-1), DEFAULT(0), HIGH(1), MAX(2);

    public final int number;

    Priority(int number) {
      this.number = number;
    }
  }

  public enum ActionType {
    OPEN_APP(0), OPEN_URL(1), DEEP_LINK(2), OPEN_MARKET(3);

    public final int number;

    ActionType(int number) {
      this.number = number;
    }
  }

  static boolean set(String s) {
    return s != null && !s.isEmpty();
  }

  public static class RecommendAndroidPushSchemaV1 {
    public Config config = new Config();
    public Data data = new Data();
    public Notification notification;
    public List<LegacySchema> localeDiffList = new ArrayList<>();

    public boolean hasNotification() {
      return notification != null;
    }

    public static class LegacySchema {
      public String language = "";
      public Config config = new Config();
      public Data data = new Data();
      public Notification notification = new Notification();
    }
  }

  public static class Config {
    public Priority priority;

    public boolean hasPriority() {
      return priority != null;
    }
  }

  public static class Data {
    public String extension = "";
    public Action action = new Action();
    public Show show = new Show();
    public Content content = new Content();

    public boolean hasExtension() {
      return set(extension);
    }
  }

  public static class Action {
    public ActionType actionType;
    public String actionUrl = "";

    public boolean hasActionType() {
      return actionType != null;
    }

    public boolean hasActionUrl() {
      return set(actionUrl);
    }
  }

  public static class Show {
    public boolean notShowAlive;
    public boolean onlyShowIcon;
  }

  public static class Content {
    public String largeImage = "";

    public boolean hasLargeImage() {
      return set(largeImage);
    }
  }

  public static class Notification {
    public String title = "";
    public String body = "";
    public String sound = "";
    public String color = "";
    public String icon = "";

    public boolean hasIcon() {
      return set(icon);
    }
  }
}
