/*
 * Holds VIP states in memory for the whole process, keyed by User, behind a lazily created
 * singleton. The account screen reads from it before fetching and stores each successful fetch.
 */
package com.alnolia.phone.account;

import com.alnolia.phone.data.VipState;
import com.alnolia.phone.user.User;

import java.util.HashMap;

public class VipStateCache { 
    private static VipStateCache instance;
    
    /**
     * Lookups rely on User's equals and hashCode. The initial capacity of 1 fits a single
     * signed-in user.
     */
    private HashMap<User, VipState> vipStates = new HashMap<User, VipState>(1);
    
    private VipStateCache() {
		super();
	}
    
    public static VipStateCache getInstance() {
    	if (instance == null) {
    		instance = new VipStateCache();
    	}
    	return instance;
    }
    
    public void clearVipState(User user) {
    	if (vipStates.containsKey(user)) {
    		vipStates.remove(user);
    	}
    }
    
    public void putVipState(User user, VipState vipState) {
    	if (vipStates.containsKey(user)) {
    		vipStates.remove(user);
    	}
    	
    	vipStates.put(user, vipState);
    }
    
    public VipState getVipState(User user) {
    	// A user with no entry yields null, which callers treat as a cache miss.
    	return vipStates.containsKey(user) ? vipStates.get(user) : null;
    }
}
