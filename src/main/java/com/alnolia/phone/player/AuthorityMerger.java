/*
 * Builds a new EpisodeList from authority data. It makes one single-part episode for each key of
 * the authority map, and each part holds one URL per AuthorityData entry. Label, title and index
 * are copied from the matching episode in the source list. If any source episode offers both
 * profile 4 and profile 5 on its first part, every part that receives a profile-4 entry also gets
 * a profile-5 URL taken from the source part with the same id. mergeProductAuthority applies this
 * to the first AuthorityInfo of a product and adds the list-level fields.
 */
package com.alnolia.phone.player;

import com.alnolia.phone.data.AuthorityData;
import com.alnolia.phone.data.AuthorityInfo;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.ProductAuthority;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AuthorityMerger {

	/**
	 * 合并authorityinfo + elist
	 */
	public static EpisodeList mergeAuthority(EpisodeList elist,AuthorityInfo authorityInfo){
		EpisodeList uelist = null;
		try {
		
		// ensureMap groups the authority entries by part id. A null map or a null elist returns
		// null without building anything.
		HashMap<Integer, List<AuthorityData>> uinfos = authorityInfo.ensureMap();
		if(uinfos == null){
			return null;
		}
		if(elist == null){
			return null;
		}
		//查看是否有蓝光 (4: 超清, 5: 蓝光)
		boolean hasBlue = false;
		Episode.Part.URL blueUrl = null;
		// Only the first part of each episode is checked, and the scan stops at the first episode
		// with both profiles. The blueUrl found here serves only as a flag, because it is looked
		// up again for each part below.
		for(Episode e : elist.episodes){
			if(e != null){
				Episode.Part.URL fhdUrl = e.parts[0].getURLByProfile(4);
				blueUrl = e.parts[0].getURLByProfile(5);
				if(fhdUrl != null && blueUrl != null){
					hasBlue = true;
					break;
				}
			}
		}
		
		Set<Integer> set = uinfos.keySet();
		Iterator<Integer> it = set.iterator();
		// There is one episode per map key, in HashMap iteration order, so the output order does
		// not follow the source list.
		uelist = new EpisodeList(set.size());
		for (int i = 0; it.hasNext(); i++) {
			Episode e = new Episode(1);
			Integer _id = it.next();
			List<AuthorityData> infos = uinfos.get(_id);
			int profilesCount;
			// One spare slot is kept for the appended profile-5 URL; for example, three authority
			// entries give a part with four slots.
			if (hasBlue){
				profilesCount = infos.size() + 1;
			}
			else{
				profilesCount = infos.size();
			}
			Episode.Part p = new Episode.Part(profilesCount);

			int t = -1;
			String url = "";
			int id = 0;
			for (int j = 0; j < infos.size(); j++) {
				AuthorityData info = infos.get(j);
				Episode.Part.URL _url = new Episode.Part.URL();
				_url.profile = info.getProfile();
				_url.url = info.url;
				p.addURL(_url, j);
				// After the loop, p.id holds the subid of the last entry in the list.
				p.id = info.subid;
				id = p.id;
				if(hasBlue && _url.profile == 4){
					blueUrl = null;
					// The profile-5 URL comes from the source part whose id equals the map key,
					// not from the authority data.
					Episode own = elist.getEpisodeByPartId(_id);
					for (int k = 0; own != null && k < own.parts.length; k++) {
						if (own.parts[k] != null && own.parts[k].id == _id) {
							blueUrl = own.parts[k].getURLByProfile(5);
						}
					}
					if (blueUrl != null) {
						t = 5;
						url = blueUrl.url;
					}
				}
			}
			if(t != -1){
				Episode.Part.URL _url = new Episode.Part.URL();
				_url.profile = t;
				_url.url = url;
				_url.videoid=blueUrl.videoid;
				p.addURL(_url, infos.size());
				p.id = id;
			}

			
			// Display fields are matched on the subid now held in p.id, while the profile-5 lookup
			// above used the map key.
			Episode ep = elist.getEpisodeByPartId(p.id);
			
			if(ep != null){
				e.label = ep.label;
				e.title = ep.title;
				e.index = ep.index;
			}
			
			e.addPart(p, 0);
			uelist.addEpisode(e, i);
		}
		
		return uelist;
		} catch (Exception e) {
			// Any failure returns the list as far as it was filled, or null if the failure happens
			// before the list is created.
			e.printStackTrace();
			return uelist;
		}
		
	}
	
	public static EpisodeList mergeProductAuthority(
    		ProductAuthority authority, EpisodeList elist) {
		try {
			if (authority == null || authority.infos == null ||
				authority.infos.length <= 0) {
				return null;
			}
			
			EpisodeList result = AuthorityMerger.mergeAuthority(elist, authority.infos[0]);
			// Product lists are never downloadable. If mergeAuthority returns null, execution
			// lands in the catch below and this method returns null.
			result.downloadable = false;

			if (elist != null) {
				result.title = elist.title;
				result.label = elist.label;
				result.id = elist.id;
			}
			result.productId = authority.infos[0].id;
			
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
