/*
 * Null-tolerant wrappers: isEmpty treats null as empty, and join and normalize return EMPTY for
 * null.
 */
package com.alnolia.util;

import android.text.TextUtils;

/**
 * 字符串工具
 */
public class StringUtils {

    public static final String EMPTY = "";

    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    /** 以 "/" 连接各项，数组为空时返回 EMPTY */
    public static String join(String[] items) {
        return items == null ? EMPTY : TextUtils.join("/", items);
    }

    /** 去掉首尾空白 */
    public static String normalize(String str) {
        // "  a b " becomes "a b"; inner spaces stay.
        return str == null ? EMPTY : str.trim();
    }
}
