/*
 * A JsonpResponse whose payload is the nested Data, which holds VIP flags, levels, the user id,
 * and dates kept as strings.
 */
package com.alnolia.phone.data;

public class VipState extends JsonpResponse<VipState.Data> {

	public class Data {

		public int isVipYear;
		public int isXlVipYear;
		public int isVipMobile;
		public int isXlVip;
		public int xlVipLevel;
		public int type;
		public int vipLevel;

		public String startDate; // 成为vip的具体时间
		public String expireDate; // vip到期时间
		public String userId; // 用户id

		public String currentTime; // 服务器当前时间
		

	}

}
