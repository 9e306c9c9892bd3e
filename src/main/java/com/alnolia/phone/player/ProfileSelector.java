/*
 * Keeps a part's URLs sorted from highest to lowest profile and maps them to localized quality
 * names. Some lookups include profile 5 and others skip it. getProfileNamesWithoutBlue, getUrlAt
 * and indexOfPlaySource all drop profile 5, so their indexes line up for a list of choices without
 * it, and getBlueUrl reaches profile 5 separately. The constructor sorts the caller's list in
 * place.
 */
package com.alnolia.phone.player;

import android.content.Context;

import com.alnolia.log.Logger;
import com.alnolia.phone.data.Episode;
import com.xunlei.kankan.vivo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProfileSelector {
	private static final Logger logger = Logger.getLogger(ProfileSelector.class);
    
    private final Context context;

    private List<Episode.Part.URL> urls = null;
    
    String[] profileNames;

    public ProfileSelector(Context context, List<Episode.Part.URL> urls) {
        this.context = context;
        this.urls = urls;
        if (this.urls.size() > 1) {
        	// Sorts descending by profile; for example, profiles 1, 4, 2 become 4, 2, 1. Only
        	// lists of two or more entries are sorted.
        	Collections.sort(this.urls, new Comparator() {
				public int compareByProfile(Episode.Part.URL obj1, Episode.Part.URL obj2) {
					return (obj1.profile == obj2.profile) ? 0: ((obj1.profile <  obj2.profile) ? 1: -1);
				}

				@Override
				public int compare(Object first, Object second) {
					return compareByProfile((Episode.Part.URL)first, (Episode.Part.URL)second);
				}
			});
        }
        buildProfileNames();
    }
    
    // 构建清晰度名称列表
    private void buildProfileNames() {
        logger.info("mEpisodePartUrls.size()={}", urls.size());
        try {
            profileNames = new String[urls.size()];
            String tempProfileName = null;
    		for (int i = 0; i < urls.size(); i++) {
    			Episode.Part.URL url = urls.get(i);
    			// 不识别的清晰度直接忽略
    			if (url == null || url.profile > 5 || url.profile < 1) {
    				continue;
    			}
                switch (url.profile) {
					case 1:
						tempProfileName = context.getResources().getString(R.string.profile_smooth);
						break;
					case 2:
						tempProfileName = context.getResources().getString(R.string.profile_base);
						break;
					case 3:
						tempProfileName = context.getResources().getString(R.string.profile_high);
						break;
					case 4:
						tempProfileName = context.getResources().getString(R.string.profile_fhd);
						break;
					case 5:
						tempProfileName = context.getResources().getString(R.string.profile_blue);
						break;
				}
                profileNames[i] = tempProfileName;
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /*
     * 寻找当前清晰度的位置
     */
	public int indexOfProfile(int p) {
		// Falls back to 0, the highest profile after sorting, when p is absent.
		int result = 0;
		for (int i = 0; i < urls.size(); i++) {
			if (p == urls.get(i).profile) {
				return i;
			}
		}
		return result;
	}
    
	public int indexOfPlaySource(PlaySource ps) {
		int result = 0;
		List<Episode.Part.URL> list =new ArrayList<Episode.Part.URL>();
		for (int i = 0; i < urls.size(); i++) {
			// Indexes count only entries that are not profile 5, matching getUrlAt when a
			// profile-5 URL exists.
			if(urls.get(i).profile != 5)
			{
				list.add(urls.get(i));
			}
		}
		for (int i = 0; i < list.size(); i++) {
			if (ps.getProfile() == list.get(i).profile) {
				return i;
			}
		}
		return result;
	}

    public String[] getProfileNames() {
        return profileNames;
    }
    
    public String getBlueUrl(){
	    for (int i = 0; i < urls.size(); i++) {
			if(5 ==(urls.get(i).profile)){
				return urls.get(i).url;
			}
		}
	    // Returns an empty string, not null, when there is no profile-5 URL.
	    return "";
    }
    public boolean hasProfile(int profile) {
		for (int i = 0; i < urls.size(); i++) {
			if (profile == urls.get(i).profile) {
				return true;
			}
		}
        return false;
    }
    public Episode.Part.URL getFirstUrl(){
    	return (urls == null ? null : urls.get(0));
    }
    
    public Episode.Part.URL getUrlAt(int i){
    	// When a profile-5 URL is present, i counts only the other URLs; for example, profiles 5,
    	// 4, 2 with i = 1 give the profile-2 URL.
    	if(hasProfile(5)){
    		List<Episode.Part.URL> list =new ArrayList<Episode.Part.URL>();
    		for(int j = 0; j < urls.size(); j++){
    			if(urls.get(j).profile != 5){
        			list.add(urls.get(j));
    			}
    		}
    		return (list == null ? null : list.get(i));
    	}
    	return (urls == null ? null : urls.get(i));
    }
    public String[] getProfileNamesWithoutBlue() {
        List<String> list =new ArrayList<String>();
		for (int i = 0; i < profileNames.length; i++) {
			// Blue entries are recognised by their localized name, and null names from unknown
			// profiles are dropped as well.
			if(profileNames[i] != null && !profileNames[i].equals(context.getResources().getString(R.string.profile_blue))){
				list.add(profileNames[i]);
			}
		}
		
		String[] names =new String[list.size()];
		for(int i= 0;i<list.size();i++){
			names[i] = list.get(i);
		}
        return names;
    }
    
}
