/*
 * Immutable pair of float coordinates, fixed by the constructor and read through getX and getY.
 */
package com.dorvora.android.acmobileandroidzebra.item;

public class Point2D {
  private float x;
  private float y;

  public Point2D(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public float getY() {
    return y;
  }

  public float getX() {
    return x;
  }
}
