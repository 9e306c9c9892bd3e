/*
 * Holds one configurable channel entry, which counts as enabled only when disabled equals 0.
 */
package com.alnolia.phone.data;

public class DynamicChannel {
  public int disabled;
  public String icon;
  public String name;
  public String style;
  public String target;
  public String type;
  
  public boolean isEnable() {
    return (disabled == 0);
  }
}
