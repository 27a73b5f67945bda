/*
 * Lets a view carry one int of native data, set and read back.
 */
package com.misatec;

public interface ElipsNativeDataHandler {
  public void setElipsNativeData(int data);
  public int getElipsNativeData();
}
