package com.dorvitec.webcomponent;

public class DefaultConfig {
    public static boolean sDebuggable;
}
