/*
 * Holds a category's filters, its sort order filter and a page link template.
 */
package com.alnolia.phone.data;

public class Category {
	public Filter[] filters;
	public Filter orders;
	public String pageLinkTemplate;
}
