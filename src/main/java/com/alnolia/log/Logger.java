/*
 * Wraps android.util.Log with a per-class tag, the class's simple name, and fills {} placeholders
 * in order. trace and verbose both log at the verbose level.
 */
package com.alnolia.log;

import android.util.Log;

/**
 * 日志工具，基于 android.util.Log；消息中的 {} 依次替换为参数
 */
public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    public void trace(String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    public void verbose(String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    public void debug(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void info(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public void warn(Throwable t) {
        Log.w(tag, t);
    }

    public void error(String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public void error(Throwable t) {
        Log.e(tag, "", t);
    }

    /** 参数多于占位符时多余的忽略，少于时保留 {} */
    static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            // With no arguments the format is returned untouched, and a null format prints as the
            // text null.
            return String.valueOf(format);
        }
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int i = 0;
        int pos;
        // For example, format("a={} b={}", 1) gives a=1 b={}, and format("x={}", 1, 2) gives x=1.
        // A null argument prints as null.
        while (i < args.length && (pos = format.indexOf("{}", start)) >= 0) {
            sb.append(format, start, pos).append(args[i++]);
            start = pos + 2;
        }
        return sb.append(format.substring(start)).toString();
    }
}
