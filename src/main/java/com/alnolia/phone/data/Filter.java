/*
 * Holds a named filter and its labelled values. The chosen index exists only in memory, and until
 * it is set the getters fall back to the first value flagged as default.
 */
package com.alnolia.phone.data;

public class Filter {
	
	public String name;
	public String label;
	public NamedValue[] values;
	
	public static class NamedValue {
		
		public String label;
		public String value;
		public boolean defaults;
		
	}
	
	/**
	 * A value of -1 means nothing has been chosen yet, and transient keeps this field out of any
	 * serialized form.
	 */
	private transient int mCurrentIndex = -1;
	
	public int getCurrentIndex() {
		return mCurrentIndex != -1 ? mCurrentIndex : getDefaultIndex();
	}
	
	/**
	 * Returns -1 when no value is flagged as default, and if several are flagged the first one
	 * wins.
	 */
	public int getDefaultIndex() {
		int selectedIndex = -1;
		for (int i = 0; i < values.length; ++i) {
			if (values[i].defaults) {
				selectedIndex = i;
				break;
			}
		}
		return selectedIndex;
	}
	
	public NamedValue getDefaultValue() {
		int defaultIndex = getDefaultIndex();
		return defaultIndex != -1 ? values[defaultIndex] : null;
	}
	
	public NamedValue getValue() {
		return mCurrentIndex != -1 ? values[mCurrentIndex] : getDefaultValue();
	}
	
	public void setCurrentIndex(int index) {
		mCurrentIndex = index;
	}
	
}
