/*
 * Two result callbacks: one carries a message and a type, the other carries nothing.
 */
package com.caltevex.ringadoc.models;

public interface ModelDelegate {
  public void performedModel(String msg, String type);
  public void performedModel();
}
