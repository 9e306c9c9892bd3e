/*
 * Decides through two chained background requests whether the device's network location is outside
 * China, and reports the answer through isOutsideChina. startDetection queries the first endpoint.
 * The shared callback checks that script body for an area value of 1 and, only when that value is
 * absent, queries the second endpoint, whose XML it searches for a cn country value. The flag
 * starts false and is only ever set to true. Only one load task is held at a time, and starting a
 * new one cancels the previous one.
 */
package com.alnolia.phone.ipdetect;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.alnolia.log.Logger;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 判断用户ip地址是否是外地的
 * <p>
 * Detection runs in two steps. The first endpoint's answer decides whether the second endpoint is
 * queried.
 */
public class IpAreaDetector {

    private static final Logger logger = Logger.getLogger(IpAreaDetector.class);

    /**
     * Created eagerly; release sets it to null, so the next getInstance builds a fresh detector
     * whose flag is false again.
     */
    private static IpAreaDetector instance = new IpAreaDetector();

    private boolean outsideChina = false;

    private IpInfoLoadTask task;

    public static IpAreaDetector getInstance() {
        if (instance == null) {
            instance = new IpAreaDetector();
        }
        return instance;
    }

    /**
     * Dispatches on exact string equality with the URLs passed to startLoad, so both literals must
     * stay identical; a null or empty result ends detection without touching the flag.
     */
    private IpInfoLoadTask.LoadCallback callback = new IpInfoLoadTask.LoadCallback() {
        @Override
        public void onLoaded(String result, String url) {
            logger.debug("load ip info completed. url={}", url);
            if (!TextUtils.isEmpty(result)) {
                if (url.equals("http://geo.media-host.example/country/ip.js")) {
                    Pattern pattern = Pattern
                            .compile("^\\s*var\\s*kkarea\\s*=\\s*1\\s*;\\s*$");
                    Matcher m = pattern.matcher(result);
                    if (m.find()) {
                        // kkarea 为 1，无需继续检测
                    } else {
                        // 继续请求第二个接口
                        startLoad("http://ip.media-host.example/tbl/get_status_xml.php");
                    }
                } else if (url.equals("http://ip.media-host.example/tbl/get_status_xml.php")) {
                    // Lowercasing also accepts "CN"; any body lacking the attribute, including an
                    // error page, marks the user as outside China.
                    if (!result.toLowerCase(Locale.US).contains("value=\"cn\"")) {
                        // 非中国
                        outsideChina = true;
                    }
                }
            }
        }
    };

    /***
     * 开始加载或者重新加载数据
     *
     * @param url
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startLoad(String url) {
        // Cancelling first keeps a stale request from answering, because IpInfoLoadTask delivers
        // nothing once cancelled.
        cancelTask();
        task = new IpInfoLoadTask(callback);
        // From Honeycomb on, plain execute runs tasks one at a time on a shared serial queue, so
        // the thread pool is requested explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            task.execute(url);
        }

    }

    private void cancelTask() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    public void release() {
        cancelTask();
        instance = null;
    }

    public void startDetection() {
        startLoad("http://geo.media-host.example/country/ip.js");
    }

    public boolean isOutsideChina() {
        return outsideChina;
    }
}
