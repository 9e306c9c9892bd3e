package com.alnolia.phone;

/**
 * Implemented by listeners that receive onReport with both keyword strings, and onReset.
 */
public interface MenuCallbacks {
	
	public void onReport(String keywords, String keywordsNorm);
	public void onReset();
}
