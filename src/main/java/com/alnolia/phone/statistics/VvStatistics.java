package com.alnolia.phone.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.alnolia.phone.config.ApiConstants;
import com.alnolia.phone.download2.VersionUtils;
import com.alnolia.phone.module.ModuleConfig;
import com.alnolia.phone.util.DeviceUtils;

/**
 * VV统计
 * <p>
 * 收集内容：
 * <li>版本号
 * <li>分类
 * <li>视频ID
 * <li>开始播放时间戳
 * <li>设备ID
 * <li>结束播放时间戳
 * <li>重缓冲计数
 * <li>网络
 * <li>APPID
 * <li>模块版本号
 */
public class VvStatistics extends StatRequest {
	
	/**
	 * @param category 视频分类
	 * @param rid 视频ID
	 * @param startTime 开始播放时间戳
	 * @param endTime 结束播放时间戳
	 * @param bufferCount 重缓冲计数
	 * @param isWifi 网络类型
	 */
	public VvStatistics(Context context, String category, int rid, long startTime, long endTime, int bufferCount, int isWifi) {
		// Order sets the names: version u1, category u2, rid u3, start u4, device u5, end u6,
		// buffer count u7, network u8, APPID u9, module version u10.
		super("android_vv");
		putString(VersionUtils.getVersionName(context));  // APP版本
		putString(category);  // 视频分类
		putInt(rid);  // 视频ID
		putLong(startTime);  // 开始播放时间戳
		putString(DeviceUtils.getMacAddress(context));  // 设备ID
		putLong(endTime);  // 结束播放时间戳
		putInt(bufferCount);  // 重缓冲计数
		putInt(isWifi);  // 网络类型
		putString(ApiConstants.APP_ID);  // APPID
		putString(ModuleConfig.getInstance().version);
	}

	/**
	 * 视频分类映射
	 */
	public static class CategoryMapper {
		/**
		 * Matching is case-sensitive. Null, empty and "movie" all give "0". An unknown tag is sent
		 * unchanged, so "news" stays "news".
		 */
		public static String mapCategory(String tag) {
			String category = tag;
			if (TextUtils.isEmpty(tag)) {
				category = "0";
			} else if (tag.equals("movie")) {
				category = "0";
			} else if (tag.equals("teleplay")) {
				category = "1";
			} else if (tag.equals("tv")) {
				category = "2";
			} else if (tag.equals("anime")) {
				category = "3";
			} else if (tag.equals("vip")) {
				category = "103";
			} else if (tag.equals("video")) {
				category = "4";
			} else if (tag.equals("documentary")) {
				category = "5";
			} else if (tag.equals("lesson")) {
				category = "6";
			} else if (tag.equals("mtv")) {
				category = "7";
			} else if (tag.equals("ph")) {
				category = "8";
			}
			return category;
		}
	}

}
