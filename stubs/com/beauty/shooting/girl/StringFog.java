// Stand-in for the string-hiding helper the code calls: it returns what it is given and decodes nothing.
package com.beauty.shooting.girl;

public final class StringFog {
  private StringFog() {
  }

  public static String decrypt(String s) {
    return s;
  }
}
