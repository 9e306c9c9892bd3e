/*
 * Writes the stack of an uncaught exception to files/crash/<millis>.txt and then passes the
 * exception on. The previous default handler is read in the constructor, so an instance must be
 * built before it is installed as the default. Crash files left by a run are read back, reported
 * and removed by init on a later start.
 */
package com.alnolia.phone.app;

import android.content.Context;

import com.alnolia.log.Logger;
import com.alnolia.phone.statistics.CrashStatistics;
import com.alnolia.phone.statistics.ReportSender;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.io.FileUtils;

/**
 * 未捕获异常处理：把崩溃堆栈存成 files/crash 目录下的一个文件，再交给之前的处理器（系统的处理器
 * 会结束进程）。下次启动时 init 把存下的崩溃作为崩溃统计上报并删除。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOG = Logger.getLogger(CrashHandler.class);

    private final Context context;

    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Context context) {
        // The application context is kept, so a crash does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    private static File getCrashDir(Context context) {
        return new File(context.getFilesDir(), "crash");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            StringWriter stack = new StringWriter();
            ex.printStackTrace(new PrintWriter(stack));
            File file = new File(getCrashDir(context), System.currentTimeMillis() + ".txt");
            // commons-io creates the crash folder when it is missing.
            FileUtils.writeStringToFile(file, stack.toString(), "UTF-8");
        } catch (Throwable t) {
            LOG.warn(t);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 上报并删除上次运行存下的崩溃；须在主线程调用（ReportSender.report 的要求）
     */
    public static void init(Context context) {
        File[] files = getCrashDir(context).listFiles();
        // Null when the crash folder does not exist, meaning nothing was saved.
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                String stack = FileUtils.readFileToString(file, "UTF-8");
                ReportSender.getInstance().report(new CrashStatistics(context, stack));
            } catch (IOException e) {
                LOG.warn(e);
            }
            // Deleted even when reading failed, so an unreadable file is not retried on every
            // start.
            file.delete();
        }
    }
}
