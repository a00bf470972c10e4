/*
 * Integer ids for data-binding variables; zero, _all, stands for every variable.
 */
package com.galritro.apac.massmanagement;

public class BR {
  public static final int _all = 0;

  public static final int TNOnClickHandler = 1;

  public static final int TNRecyclerItem = 2;

  public static final int TNViewModel = 3;
}
