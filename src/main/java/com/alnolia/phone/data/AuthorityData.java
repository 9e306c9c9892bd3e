/*
 * Holds one playback authorization entry with its URL, result code and episode number, and maps
 * its private type value to a profile level.
 */
package com.alnolia.phone.data;

import com.google.gson.annotations.SerializedName;

public class AuthorityData {
  @SerializedName("url")
  public String url; //url
  @SerializedName("rtn")
  public int state; //0则可以 
  public int subid; //第几集 
  private int type;
  
  /**
   * Maps 320, 480, 720 and 1080 to 1 through 4; any other type, including an unset 0, gives 0.
   */
  public int getProfile() {
    int profile = 0;
    switch (type) {
    case 320:
      profile = 1;
      break;
    case 480:
      profile = 2;
      break;
    case 720:
      profile = 3;
      break;
    case 1080:
      profile = 4;
      break;
    default:
      break;
    }
    return profile;
  }

}
