// Stand-in for the maker's click-tracking aspect (com.nip.j): lets each woven click run.
package com.nip.j;

import android.util.Log;

import org.aspectj.lang.ProceedingJoinPoint;

public class ClickAspect {
  private static final ClickAspect INSTANCE = new ClickAspect();

  public static ClickAspect aspectOf() {
    return INSTANCE;
  }

  public void aspectViewOnClick(ProceedingJoinPoint joinPoint) {
    try {
      joinPoint.proceed();
    } catch (Throwable e) {
      Log.w("ClickAspect", "click failed", e);
    }
  }
}
