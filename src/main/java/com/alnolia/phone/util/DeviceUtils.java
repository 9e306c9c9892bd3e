/*
 * Static helpers for an Android app. They format durations, dates, percentages and byte sizes,
 * compute MD5 hex digests, show or hide the soft keyboard and one reused toast, and copy streams
 * to files while posting progress to a Handler as long as a StatusHolder stays in state 1. They
 * also query storage, network and device details. Several values are cached in static fields after
 * the first successful lookup, so later calls ignore their context argument. getAppVersion, and
 * through it buildUserAgent and buildOsParams, reads the context stored by setContext, so
 * setContext must be called before them.
 */
package com.alnolia.phone.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.log.Logger;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.download2.StatusHolder;
import com.alnolia.phone.download2.VersionUtils;
import com.xunlei.kankan.vivo.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class DeviceUtils {
	private static final Logger LOG = Logger.getLogger(DeviceUtils.class);
	/**
	 * Shared by both showToast overloads; it is created once with the first caller's context and
	 * duration, and later calls only replace its text, so their duration argument has no effect.
	 */
	private static Toast toast = null;
	private static String macAddress = null;
	private static String appVersionName = null;
	private static String deviceId = null;
	private static Context appContext;
	
	/**
	 * -1 means not yet checked in this process, 0 means the version is unchanged, and 1 means it
	 * changed; only isVersionChanged sets it.
	 */
	private static int versionState = -1;

	/**
	 * Parses both strings with the given pattern and returns Date.compareTo of begin against end,
	 * which is negative, zero or positive; -2 signals that either string failed to parse.
	 */
	public static int compareDates(String beginDate, String endDate, String dateFormat) {
		int rst = -2;
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		try {
			Date begin = format.parse(beginDate);
			Date end = format.parse(endDate);
			rst = begin.compareTo(end);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return rst;
	}

	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Splits seconds into hours, minutes and seconds with two-digit padding: 3725 gives 1 hour,
	 * (3725 % 3600) / 60 = 2 minutes and 5 seconds, which is "01:02:05". Hours of 100 or more
	 * print with more digits.
	 */
	public static String formatDuration(int seconds) {
		String output = "00:00:00";
		if (seconds != 0) {
			int hour = seconds / 60 / 60;
			int minute = (seconds % 3600) / 60;
			int second = seconds % 60;

			String h = String.format(Locale.US, "%d", hour);
			String m = String.format(Locale.US, "%d", minute);
			String s = String.format(Locale.US, "%d", second);
			if (hour < 10) {
				h = "0" + hour;
			}
			if (minute < 10) {
				m = "0" + minute;
			}
			if (second < 10) {
				s = "0" + second;
			}
			output = h + ":" + m + ":" + s;
		}
		return output;
	}

	/**
	 * Both values are widened to double so the division is not integer division; the "##%" pattern
	 * multiplies by 100 and rounds to a whole percent, so 1 of 3 gives "33%".
	 */
	public static String formatPercent(int current, int total) {
		double c = Double.valueOf(current);
		double t = Double.valueOf(total);
		DecimalFormat df = new DecimalFormat("##%");
		return df.format(c / t);
	}

	public static String formatDate(long timestamp) {
		Calendar cal = Calendar.getInstance();
		// The timestamp is in seconds and is scaled to milliseconds; the date is rendered in the
		// device's default time zone.
		cal.setTimeInMillis(timestamp * 1000);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(cal.getTime());
	}

	/**
	 * 格式文件大小
	 */
	public static synchronized String formatFileSize(long size, int fractionLength) {
		// The original size is kept as a double, and k counts how many times the size can be
		// divided by 1024 with a nonzero result; k picks the unit and divider. For example,
		// 1536000 bytes gives 1500 and then 1, so k is 2, the unit is "M" and s is 1536000 /
		// 1048576 = 1.46484375.
		double s = (double) size;
		int k = 0;
		while (size / 1024 > 0) {
			size = size / 1024;
			k++;
		}
		int divider;
		String unit;
		switch (k) {
		case 0:
			unit = "B";
			divider = 1;
			break;
		case 1:
			unit = "KB";
			divider = 1024;
			break;
		case 2:
			unit = "M";
			divider = 1024 * 1024;
			break;
		case 3:
			unit = "G";
			divider = 1024 * 1024 * 1024;
			break;
		case 4:

		default:
			unit = "M";
			divider = 1;
			break;
		}
		s = s / divider;
		String str = Double.toString(s);
		// With no fraction digits requested, the decimal part is cut off rather than rounded, so
		// 1.9 with unit "M" becomes "1M".
		if (fractionLength == 0) {
			int n = str.indexOf('.');
			if (-1 == n) {
				return str + unit;
			} else {
				return str.substring(0, n) + unit;
			}
		} else {
			int n = str.indexOf('.');
			if (-1 == n) {
				return str + unit;
			} else {
				// If the decimal string already has at most fractionLength digits after the point,
				// it is returned whole.
				if (str.length() <= n + fractionLength + 1) {
					return str + unit;
				} else {
					// 整数部分少于3位时把小数点计入截取长度，总长度不足6位时再截取小数位
					if (n < 3) {
						n++;
					}
					// Continuing the example with fractionLength 2: n is 1, so it becomes 2, and 2
					// + 2 = 4 is below 6, giving "1.46M". With 512.123456 and fractionLength 3, n
					// stays 3, and 3 + 3 is not below 6, so only "512" is kept.
					return str.substring(0, n + fractionLength < 6 ? n + fractionLength : n) + unit;
				}
			}
		}
	}

	/**
	 * Hashes the UTF-8 bytes of text and returns lowercase hex, two digits per byte. If the digest
	 * or encoding is unavailable, the digest stays empty and the result is an empty string. A null
	 * text throws NullPointerException.
	 */
	public static String md5(String text) {
		byte[] digest = new byte[0];
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			digest = digester.digest(text.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException ex) {
			LOG.warn(ex);
		} catch (UnsupportedEncodingException ex) {
			LOG.warn(ex);
		}
		StringBuilder hexStringBuilder = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// Bytes are signed, so the mask maps them to 0 to 255; values below 0x10 get a leading
			// zero, so 0x0A becomes "0a".
			if ((b & 0x000000FF) < 0x10) {
				hexStringBuilder.append("0");
			}
			hexStringBuilder.append(Integer.toHexString(b & 0x000000FF));
		}
		return hexStringBuilder.toString();
	}

	/**
	 * 隐藏软键盘
	 */
	public static void hideSoftInput(Activity activity) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// If no view in the window has focus, getCurrentFocus returns null; the catch below
			// absorbs the resulting exception.
			inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setContext(Context context) {
		// Must run before getAppVersion, buildUserAgent or buildOsParams, which read this context.
		appContext = context;
	}

	public static void showToast(Context context, int message, int duration) {
		if (toast == null) {
			toast = Toast.makeText(context, message, duration);
		}
		// The text is set on every call because the reused toast still holds the previous message.
		toast.setText(message);
		toast.show();
	}

	/**
	 * 显示软键盘
	 */
	public static void showSoftInput(Context context, View view) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(view, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showToast(Context context, String message, int duration) {
		if (toast == null) {
			toast = Toast.makeText(context, message, duration);
		}
		toast.setText(message);
		toast.show();
	}

	/**
	 * 显示/隐藏软键盘
	 */
	public static void toggleSoftInput(View view, boolean hide, Context context) {
		// Unlike the other keyboard helpers, failures here are not caught and reach the caller.
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (hide) {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			inputMethodManager.showSoftInput(view, 0);
		}
	}

	public static void copyToFile(InputStream input, File destFile, Handler handler, StatusHolder status) throws IOException {
		// Opening the stream creates or truncates destFile. The finally block closes it even when
		// the copy throws, and a successful copy also closes the input through its buffered
		// wrapper.
		FileOutputStream out = new FileOutputStream(destFile);
		try {
			copyStreamWithProgress(input, out, handler, status);
		} finally {
			out.close();
		}
	}

	public static void copyToFile(InputStream input, File destFile, StatusHolder holder) throws IOException {
		FileOutputStream out = new FileOutputStream(destFile);
		try {
			copyStreamWithProgress(input, out, null, holder);
		} finally {
			out.close();
		}
	}

	/**
	 * Copies in 8 KB chunks and flushes after each one. Both streams are closed at the end.
	 * IOExceptions are only printed, so the caller cannot tell a failed copy from a finished one.
	 */
	public static void copyStream(InputStream input, OutputStream out) {
		try {
			byte[] buffer = new byte[8192];
			int len = 0;
			while ((len = input.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, len);
				out.flush();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (null != out) {
				try {
					out.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (null != input) {
				try {
					input.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public static void copyStreamWithProgress(InputStream input, OutputStream output, Handler handler, StatusHolder holder) throws IOException {
		BufferedInputStream in = new BufferedInputStream(input);
		BufferedOutputStream out = new BufferedOutputStream(output);

		byte[] buffer = new byte[1024];

		int n;
		int nread = 0, count = 0;
		// 状态为 1 时持续复制，每 100 次读取发送一次进度
		while (holder.state == 1) {
			if ((n = in.read(buffer)) == -1) {
				break;
			}
			out.write(buffer, 0, n);
			out.flush();
			nread += n;
			if (++count % 100 == 0 && handler != null) {
				Message msg = handler.obtainMessage(123);
				// The message has what 123 and arg1 holding the total kilobytes copied so far,
				// rounded down.
				msg.arg1 = nread / 1024;
				handler.sendMessage(msg);
			}
		}

		// Sends the final total only if copying was not stopped and the last batch of reads was
		// not already reported.
		if (holder.state == 1 && count % 100 != 0 && handler != null) {
			Message msg = handler.obtainMessage(123);
			msg.arg1 = nread / 1024;
			handler.sendMessage(msg);
		}

		// Closing the buffered wrappers also closes the streams passed in; this is skipped if a
		// read or write throws.
		in.close();
		out.close();
	}

	public static View createEmptyView(Context context, int imgResId, int textResId) {
		// The layout is inflated without a parent, so its layout params are set explicitly below.
		// The view is returned hidden for the caller to show.
		LinearLayout emptyLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_empty_view, null);
		ImageView image = (ImageView) emptyLayout.findViewById(R.id.empty_image);
		TextView text = (TextView) emptyLayout.findViewById(R.id.empty_text);
		image.setImageResource(imgResId);
		text.setText(textResId);
		emptyLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		emptyLayout.setVisibility(View.GONE);
		return emptyLayout;
	}

	/**
	 * 格式化时间，输出类似 1时2分5秒 或 2分1秒或3秒这样的格式
	 */
	public static String formatDurationText(int duration) {
		// The input is in milliseconds and is truncated to whole seconds. 3725000 gives "1时2分5秒",
		// 3600000 gives "1时", and anything under one second gives an empty string.
		duration /= 1000;
		int hour = duration / 60 / 60;
		int minute = (duration % 3600) / 60;
		int second = duration % 60;

		String h = String.format(Locale.US, "%d", hour) + "时";
		String m = String.format(Locale.US, "%d", minute) + "分";
		String s = String.format(Locale.US, "%d", second) + "秒";
		StringBuilder output = new StringBuilder();
		output.append(hour > 0 ? h : "");
		output.append(minute > 0 ? m : "");
		output.append(second > 0 ? s : "");
		return output.toString();
	}

	public static String buildUserAgent(String server) {
		// The server prefix becomes part of the format pattern. The result reads as the prefix
		// followed by "os,vivo/osver,<release>/productver,<app version>/".
		return String.format(server + "os,%s/osver,%s/productver,%s/", "vivo", Build.VERSION.RELEASE, DeviceUtils.getAppVersion());
	}

	/**
	 * 判断外部存储是否已挂载
	 */
	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState());
	}

	/**
	 * 判断wifi网络是否连接
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Queries the Wi-Fi network specifically, not the active network, and treats a connection
		// still being set up as connected.
		NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取外部存储可用空间大小
	 */
	public static long getAvailableStorageSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Both factors are long, so the product of block size and free block count does not
		// overflow int.
		return blockSize * availableBlocks;
	}

	/* 获取mac地址，去掉分隔字符并转为大写 */

	public static String getMacAddress(Context context) {
		// Cached after the first call with a context. The suffix "004V" is appended before ':',
		// ',' and '.' are stripped and the result is uppercased, so "aa:bb:cc:dd:ee:ff" becomes
		// "AABBCCDDEEFF004V". A null context returns the cached value, or null if there is none.
		if (macAddress == null) {
			if (context != null) {
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wm != null && wm.getConnectionInfo() != null) {
					macAddress = wm.getConnectionInfo().getMacAddress() + "004V";
				}
				if (macAddress != null) {
					macAddress = macAddress.replaceAll(":", "");
					macAddress = macAddress.replaceAll(",", "");
					macAddress = macAddress.replaceAll("[.]", "");
					macAddress = macAddress.toUpperCase();
				}
			}
		}
		return macAddress;
	}

	public static long getTotalStorageSize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());

		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return blockSize * totalBlocks;
	}

	public static String getVersionName(Context context) {
		// The name is cached only when the lookup succeeds; after a failure it stays null and the
		// next call with a context retries.
		if (appVersionName == null) {
			if (context != null) {
				try {
					PackageManager pm = context.getPackageManager();
					PackageInfo info;
					info = pm.getPackageInfo(context.getPackageName(), 0);
					appVersionName = info.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return appVersionName;
	}

	public static String getDeviceId(Context context) {
		if (deviceId == null) {
			if (context != null) {
				TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (manager != null) {
					deviceId = manager.getDeviceId();
				}

				// When no telephony ID is available, a fixed fallback string is cached instead, so
				// later calls do not query again.
				if (null == deviceId)
					deviceId = "000000000000000";
			}
		}

		return deviceId;
	}

	public static boolean supportsNeon() {
		// NEON is reported only on armeabi-v7a when /proc/cpuinfo mentions "neon", and on x86 when
		// the APK carries x86 libraries. Other ABIs, older releases and read errors return false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return false;

		boolean result = false;

		if (Build.CPU_ABI.equals("armeabi-v7a")) {
			File f = new File("/proc/cpuinfo");
			if (f.exists()) {
				StringWriter writer = new StringWriter();
				FileInputStream inputStream = null;
				try {
					inputStream = new FileInputStream(f);
					IOUtils.copy(inputStream, writer);
					result = writer.toString().contains("neon");
				} catch (IOException e) {
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
				}
			}
		} else if (Build.CPU_ABI.equals("x86")) {
			result = DeviceUtils.hasX86Library();
		}

		return result;
	}

	public static boolean hasX86Library() {
		boolean hasX86 = false;
		ZipInputStream zipInputStream = null;
		try {
			// Scans the entries of the app's own APK and stops at the first name containing
			// "lib/x86/". If the file cannot be opened or read, the error is logged and the result
			// is false.
			zipInputStream = new ZipInputStream(new FileInputStream(PhoneKankanApplication.apkPath));
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				if (zipEntry.getName().contains("lib/x86/")) {
					hasX86 = true;
					break;
				}
			}
		} catch (FileNotFoundException e) {
			LOG.warn(e);
		} catch (IOException e) {
			LOG.warn(e);
		} finally {
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return hasX86;
	}

	public static boolean isVersionChanged(Context context) {
		// The comparison runs once per process and its result is reused. The current version name
		// is saved at once, so the next launch reports no change. On a first install the stored
		// default is empty, so the result is true unless the current name is also empty.
		if (versionState == -1) {
			versionState = 0;
			SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			String lastVersion = sharedPreferences.getString("version", "");
			String currentVersion = VersionUtils.getVersionName(context);
			if (!lastVersion.equals(currentVersion)) {
				versionState = 1;
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("version", currentVersion);
				editor.commit();
			}
		}
		return versionState == 0 ? false : true;
	}
	
	public static String buildOsParams() {
		// Produces a query fragment that starts with '&', such as
		// "&os=vivo&osver=<release>&productver=<version>"; the values are not URL-encoded.
		StringBuilder par = new StringBuilder();
		par.append("&os=vivo&osver=" + Build.VERSION.RELEASE
				+ "&productver=" + DeviceUtils.getAppVersion());
		return par.toString();
	}
	
	public static String getAppVersion() {
		PackageInfo info = null;
		try {
			// Not cached, unlike getVersionName. If setContext was never called, the null context
			// throws inside the try, and the method returns an empty string.
			String pName = appContext.getPackageName();
			info = appContext.getPackageManager().getPackageInfo(pName, 0);

		} catch (Exception e) {
			LOG.warn(e);
		}
		if (info == null)
			return "";
		return info.versionName;
	}
	
	public static boolean isXplayDevice() {
		// Matches either model name anywhere within Build.MODEL.
		return Build.MODEL.contains("Xplay2S") || Build.MODEL.contains("Xplay3S"); 
	}

}
