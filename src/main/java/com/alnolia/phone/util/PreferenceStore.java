/*
 * Persists app settings in one private SharedPreferences file through a lazily created shared
 * instance. Each public setter maps to a fixed key and writes through a small typed helper that
 * commits synchronously. Getters return 0, 0f, null or false when the key was never written. The
 * channel list lives under one key, stored either as Gson JSON of a DynamicChannel array or as a
 * raw JSON string, and getChannelList reads back both forms.
 */
package com.alnolia.phone.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alnolia.phone.data.DynamicChannel;

import java.lang.reflect.Type;

public class PreferenceStore {
	
	private SharedPreferences preferences;
	
	/**
	 * The first Context given to getInstance decides which preferences file object is used from
	 * then on.
	 */
	private static PreferenceStore instance;

	private PreferenceStore(Context context) {
		this.preferences = context.getSharedPreferences("Phone_Kankan_preferences",
		        Context.MODE_PRIVATE);
	}
	
	/**
	 * Later calls ignore their context argument and return the instance built on the first call.
	 */
	public static PreferenceStore getInstance(Context context) {
		if (instance == null) {
			instance = new PreferenceStore(context);
		}
		return instance;
	}

	//登录密码
	public void setLoginPassword(String password) {
		writeString("login_password", password);
	}

	//登录密码
	public String getLoginPassword() {
		return readString("login_password");
	}

	//设置当前选中的频道ID
	public void setLastClickChannel(int channelID) {
		writeInt("last_click_channel", channelID);
	}

	//获取当前选中的频道ID
	public int getLastClickChannel() {
		return readInt("last_click_channel");
	}

	//设置频道列表
	public void setChannelList(DynamicChannel[] list) {
		Gson gson = new Gson();
		writeString("channel_list", gson.toJson(list));
	}

	/**
	 * Shares the key with setChannelList, so the string must be a JSON array of DynamicChannel
	 * objects for getChannelList to parse it.
	 */
	public void setChannelJson(String json){
		writeString("channel_list", json);
	}

	//获取频道列表
	public DynamicChannel[] getChannelList() {
		DynamicChannel[] list = null;
		// The anonymous TypeToken subclass carries the array type to Gson at runtime.
		Type listType = new TypeToken<DynamicChannel[]>() {}.getType();
		Gson gson = new Gson();
		String listJson = preferences.getString("channel_list", null);
		// A missing key gives null, not an empty array.
		if (listJson != null) {
			list = gson.fromJson(listJson, listType);
		}
		return list;
	}

	//频道列表是否为空
	public boolean isChannelListEmpty(){
		// True for a missing key or a zero-length value; a stored empty JSON array still counts as
		// not empty.
		return TextUtils.isEmpty(preferences.getString("channel_list", null));
	}

	//上一次的亮度
	public void setScreenBrightness(float brightness) {
		writeFloat("screen_brightness", brightness);
	}

	//上一次的亮度
	public float getScreenBrightness() {
		return readFloat("screen_brightness");
	}

	//播放网络状况
	public void setPlayNetworkState(String network) {
		writeString("play_network_state", network);
	}

	//播放网络状况
	public String getPlayNetworkState() {
		return readString("play_network_state");
	}

	//播放清晰度
	public void setPlayProfile(int profile) {
		writeInt("play_profile", profile);
	}

	//播放清晰度
	public int getPlayProfile() {
		return readInt("play_profile");
	}

	//下载清晰度
	public void setDownloadProfile(int profile) {
		writeInt("download_profile", profile);
	}

	//下载清晰度
	public int getDownloadProfile() {
		return readInt("download_profile");
	}

	//下载中接着播放
	public void setDownloadGoOn(boolean goon) {
		writeBoolean("download_go_on", goon);
	}

	//下载中接着播放
	public boolean isDownloadGoOn() {
		// Booleans are read directly because there is no readBoolean helper; an unset key reads as
		// false.
		return preferences.getBoolean("download_go_on", false);
	}

	//已播放手势引导
	public String getGestureGuide() {
		return readString("gesture_guide");
	}

	//已播放手势引导
	public void setGestureGuide(String guide) {
		writeString("gesture_guide", guide);
	}

	//是否DTS频道
	public void setChannelDts(boolean isDTS) {
		// Write-only here: this class has no getter for this key.
		writeBoolean("channel_dts", isDTS);
	}

	//不再提示流量
	public void setNetFlowTipNever(boolean never) {
		writeBoolean("net_flow_tip_never", never);
	}

	//不再提示流量
	public boolean isNetFlowTipNever() {
		return preferences.getBoolean("net_flow_tip_never", false);
	}

	//设置视窗的显示模式
	public void setVideoDisplayMode(int mode) {
		writeInt("video_display_mode", mode);
	}

	//获取视窗的显示模式
	public int getVideoDisplayMode() {
		return readInt("video_display_mode");
	}

	private void writeInt(String key, int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		// commit writes synchronously and blocks the caller until the value is stored; every write
		// helper does the same.
		editor.commit();
	}

	private void writeFloat(String key, float value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat(key, value);
		editor.commit();
	}
	
	private void writeString(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	private void writeBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	private int readInt(String key) {
		// Unset int keys read as 0, so a stored 0 and a missing value look the same to callers.
		return preferences.getInt(key, 0);
	}

	private float readFloat(String key) {
		return preferences.getFloat(key, 0);
	}
	
	private String readString(String key) {
		return preferences.getString(key, null);
	}
}
