/*
 * Describes a product with pre-sale and on-sale flags, title, sale and expiry times, and an id
 * read from the JSON key "productId".
 */
package com.alnolia.phone.data;

import com.google.gson.annotations.SerializedName;

public class Product {

	public int preSale;
	public int onSale;
	@SerializedName(value = "productId")
	public int id;
	public String title;
	public String expireTime;
	public boolean isViewed;
	public String saleTime;
	public int validTime;

}
