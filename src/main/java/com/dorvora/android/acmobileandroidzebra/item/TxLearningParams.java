/*
 * Serializable class with a nested Material class; both declare only explicit serialVersionUID
 * values and no data fields.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import java.io.Serializable;

public class TxLearningParams implements Serializable {

  private static final long serialVersionUID = -5267492096694777158L;

  public static class Material implements Serializable {
    private static final long serialVersionUID = -5807064829081377432L;
  }
}
