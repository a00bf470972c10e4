/*
 * Empty class with only a public no-argument constructor.
 */
package com.galritro.apac.massmanagement;

public class DataBindingInfo {
  public DataBindingInfo() {
  }
}
