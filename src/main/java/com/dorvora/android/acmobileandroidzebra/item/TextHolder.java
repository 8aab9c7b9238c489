/*
 * Read-only text wrapper; no constructor or setter in this class assigns text.
 */
package com.dorvora.android.acmobileandroidzebra.item;

public class TextHolder {
  private String text;

  public String getText() {
    return this.text;
  }
}
