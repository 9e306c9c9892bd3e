/*
 * Holds a product's authorization result and its entries, and groups those entries by episode
 * number on demand.
 */
package com.alnolia.phone.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AuthorityInfo {
     public static final int SUCCESS = 0;
     public static final int IVALID_PRODUCT = 1;
     public static final int NO_GCID = 2;
     @SerializedName("rtn")
     public int state;
     @SerializedName("productid")
     public int id;
     @SerializedName("data")
     public AuthorityData[] datas;
     
     private HashMap<Integer,List<AuthorityData>>  epMaps;
     
     /**
      * Groups datas by subid once and caches the map, keeping array order within each list: subids
      * 1, 1, 2 give {1: [first, second], 2: [third]}. With no entries it returns null without
      * caching, so a later call rebuilds the map. Callers receive the cached map itself.
      */
     public HashMap<Integer,List<AuthorityData>> ensureMap() {
       if(epMaps != null) {
         return epMaps;
       }
       
       if(datas==null || datas.length<=0) {
         return null;
       }
       
       int len = datas.length;
       epMaps = new HashMap<Integer, List<AuthorityData>>();
       AuthorityData data = null;
       for( int i=0; i<len; i++) {
         data = datas[i];
         List<AuthorityData> list = null;
         if(epMaps.containsKey(data.subid)) {
           list = epMaps.get(data.subid);
         } else {
           list = new ArrayList<AuthorityData>();
         }
         list.add(data);
         epMaps.put(data.subid, list);
       }
       
       return epMaps;
     }
}
