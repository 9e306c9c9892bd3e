/*
 * Asks the server whether a newer module exists and, when told to update, downloads it beside the
 * installed file. The download is checked against its MD5, moved into place, and a version file is
 * written. checkUpdate runs VersionCheckTask in the background, and its onPostExecute on the main
 * thread starts DownloadTask. Both tasks are kept in fields so that stop() can cancel either one.
 * From Honeycomb on, the tasks run on the thread pool; before that they use execute().
 */
package com.alnolia.phone.module;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.log.Logger;
import com.alnolia.phone.config.ApiConstants;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.ModuleUpdateInfo;
import com.alnolia.phone.download2.StatusHolder;
import com.alnolia.phone.util.DeviceUtils;
import com.alnolia.phone.util.HttpUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.ClientProtocolException;

/**
 * ModuleUpdater
 * 
 * 检查模块更新信息，有更新时下载模块文件并记录版本和MD5。
 */
public class ModuleUpdater {

    private static final Logger logger = Logger.getLogger(ModuleUpdater.class);

    private Context context;
    private VersionCheckTask checkTask;
    private DownloadTask downloadTask;

    public ModuleUpdater(Context context) {
        this.context = context;
    }

    private void cancelCheck() {
        if (checkTask != null) {
            // After cancel, AsyncTask skips onPostExecute, so a cancelled check never starts a
            // download. Clearing the field makes a repeated stop() do nothing.
            checkTask.cancel(true);
            checkTask = null;
        }
    }

    private void cancelDownload() {
        if (downloadTask != null) {
            // Goes through cancelDownload so the status flag is set as well as the thread
            // interrupted.
            downloadTask.cancelDownload();
            downloadTask = null;
        }
    }

    /**
     * 调用判断是否自动更新.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void checkUpdate() {
        logger.debug("start to load module update info.");
        checkTask = new VersionCheckTask();
        // From Honeycomb, execute() is serial, so the thread-pool executor is chosen there to run
        // in parallel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            checkTask.execute();
        } else {
            checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void stop() {
        cancelCheck();
        cancelDownload();
    }

    private static boolean matchesMd5(File file, String expected) throws IOException {
        // A null or empty expected value always counts as a mismatch, so the file is discarded.
        if (expected == null || expected.length() == 0) {
            return false;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 algorithm is treated as a mismatch.
            return false;
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        // Each byte is masked to 0..255 and written as two lowercase hex digits, for example -1
        // becomes "ff". The 16 bytes give 32 characters, compared ignoring case against the
        // trimmed expected value.
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString().equalsIgnoreCase(expected.trim());
    }

    /**
     * updaterServer返回参数的异步读取方式
     * return ModuleUpdateInfo
     */
    private class VersionCheckTask extends AsyncTask<String, Object, ModuleUpdateInfo> {

        protected ModuleUpdateInfo requestUpdateInfo(String... params) {
            return DataProxy.getInstance().getModuleUpdateInfo(
                    Build.VERSION.RELEASE, ModuleConfig.getInstance().version,
                    DeviceUtils.getVersionName(context), ApiConstants.PRODUCT_ID);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected void onUpdateInfoLoaded(ModuleUpdateInfo updateInfo) {
            logger.debug("finish load module update info. update={}", updateInfo != null ? updateInfo.update
                    : "null");

            // A null result or update=false downloads nothing.
            if (updateInfo != null && updateInfo.update) {
                logger.debug("start to load so.");
                downloadTask = new DownloadTask();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    downloadTask.execute(updateInfo);
                } else {
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateInfo);
                }
            }

        }

        @Override
        protected void onPostExecute(ModuleUpdateInfo result) {
            onUpdateInfoLoaded(result);

        }

        @Override
        protected ModuleUpdateInfo doInBackground(String... params) {
            return requestUpdateInfo(params);
        }
    }

    private class DownloadTask extends AsyncTask<ModuleUpdateInfo, Object, Void> {

        private StatusHolder status = new StatusHolder();

        protected Void downloadModule(ModuleUpdateInfo... params) {
            ModuleUpdateInfo updateInfo = null;
            // Only exactly one argument is accepted; otherwise the task does nothing and returns
            // null.
            if (params != null && params.length == 1) {
                updateInfo = params[0];
            }

            if (null != updateInfo) {
                InputStream inputStream = null;
                try {
                    try {
                        // If a ClientProtocolException is logged here, the stream stays null and
                        // the copy is skipped. Other IOExceptions reach the outer catch.
                        inputStream = HttpUtils.getContent(updateInfo.url);
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (null != inputStream) {
                            // Copied beside the module and moved over it only once complete and
                            // checked, so a cancelled or failed copy keeps the installed module.
                            File file = new File(ModuleConfig.getModuleFilePath() + ".tmp");
                            if (file.exists()) {
                                file.delete();
                            }
                            // The copy receives status, which cancelDownload sets to 2 from
                            // another thread.
                            DeviceUtils.copyToFile(inputStream, file, status);
                            // If state is 2, both branches are skipped and the temp file stays
                            // until the next run deletes it. Otherwise the MD5 check runs before
                            // any rename.
                            if (status.state != 2 && !matchesMd5(file,
                                    updateInfo.md5 == null ? null : String.valueOf(updateInfo.md5))) {
                                file.delete();
                                logger.debug("module md5 mismatch, file discarded.");
                            } else if (status.state != 2
                                    && file.renameTo(new File(ModuleConfig.getModuleFilePath()))) {
                                // write file
                                FileWriter fw = new FileWriter(ModuleConfig.getVersionFilePath());
                                BufferedWriter bw = new BufferedWriter(fw);
                                // The version file holds two lines, "version:<v>" and "md5:<m>".
                                // It is written only after the rename succeeds; a failed rename
                                // leaves the temp file and the old version file.
                                bw.write("version:" + updateInfo.version);
                                bw.write("\nmd5:" + updateInfo.md5);
                                bw.close();
                                fw.close();
                                logger.debug("load so completed.");
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed in every outcome, including a skipped copy.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            return null;
        }

        /**
         * The flag is set before cancel so the copy loop stops even if the interrupt is not seen.
         */
        public void cancelDownload() {
            // 2: 已取消，下载循环据此停止
            status.state = 2;
            cancel(true);
        }

        @Override
        protected Void doInBackground(ModuleUpdateInfo... params) {
            return downloadModule(params);
        }
    }

}
