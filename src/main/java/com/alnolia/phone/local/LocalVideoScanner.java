/*
 * Finds .flv, .mp4 and .xv files in a background AsyncTask, stores new or resized ones through
 * LocalVideoDao and reports them to a ScanListener. startScan cancels any running task before
 * creating a new one, so at most one task is referenced at a time. setListener stores the listener
 * for later tasks and forwards it to the current one. The task walks directories breadth-first
 * from a queue seeded with the fixed external card paths that exist, followed by the given root.
 * It publishes one batch for each folder that had new or changed videos.
 */
package com.alnolia.phone.local;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.data.local.LocalVideo;
import com.alnolia.data.local.LocalVideoDao;
import com.alnolia.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocalVideoScanner {
  private final static Logger log = Logger.getLogger(LocalVideoScanner.class);
  private Context context;

  private ScanTask scanTask;
  /**
   * Kept here so a task created later by startScan receives it, even when it was set before any
   * scan.
   */
  private ScanListener listener;

  public LocalVideoScanner(Context context) {
    this.context = context;
  }

  /**
   * cancel(true) may interrupt the worker thread. A cancelled AsyncTask runs onCancelled instead
   * of onPostExecute, so onScanStopped is never sent for it. Clearing scanTask makes isScanning
   * return false at once.
   */
  private void cancelScan() {
    if (scanTask != null) {
      scanTask.cancel(true);
      scanTask = null;
    }
  }

  public void stopScan() {
    cancelScan();
  }

  public void setListener(ScanListener listener) {
    this.listener = listener;
    if (scanTask != null) {
      scanTask.setListener(listener);
    }
  }

  public interface ScanListener {
    void onScanStarted();

    void onVideosFound(List<LocalVideo> videos);

    void onScanStopped();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void startScan(File rootDir) {
    cancelScan();
    scanTask = new ScanTask(context);
    scanTask.setListener(listener);
    // Below API 11, execute already runs tasks in a pool. From API 11 on, execute serializes all
    // AsyncTasks, so the thread pool executor is named to let the scan run alongside them.
    if (Build.VERSION.SDK_INT < 11) {
      scanTask.execute(new File[] {rootDir});
    } else {
      scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] {rootDir});
    }
  }

  public boolean isScanning() {
    return scanTask != null ? scanTask.isScanning() : false;
  }

  private static class ScanTask extends AsyncTask<File, List<LocalVideo>, Void> {
    private static String[] externalSdPaths = new String[] {"/mnt/extSdCard", "/storage/sdcard1",
        "/mnt/sdcard/sdcard1", "/mnt/sdcard2", "/mnt/D", "/mnt/sdcard/extern_sd",
        "/mnt/sdcard/extStorages/SdCard", "/mnt/sdcard/external-sd", "/mnt/sdcard/sdcard2",
        "/mnt/extern-sd", "/mnt/ext_sdcard"};
    /**
     * Queue of directories still to list. scanFolder reads index 0, appends subdirectories at the
     * end and removes index 0 when done.
     */
    private List<File> pendingDirs = new ArrayList<File>();
    private ScanListener listener;
    private boolean scanning = false;
    private LocalVideoDao videoDao;

    public ScanTask(Context context) {
      this.videoDao = new LocalVideoDao(context);
    }

    /**
     * External roots are queued first, so they are listed before root. The loop ends when the
     * queue empties or the task is cancelled.
     */
    private void scanTree(File root) {
      addExternalRoots();
      pendingDirs.add(root);
      while (pendingDirs.size() > 0 && !isCancelled()) {
        scanFolder(pendingDirs.get(0));
      }
    }

    private void addExternalRoots() {
      for (int i = 0; i < externalSdPaths.length; i++) {
        File rootDir = null;
        try {
          rootDir = new File(externalSdPaths[i]);
          // Canonical paths resolve symbolic links. A lookup failure skips only that one entry.
          rootDir = new File(rootDir.getCanonicalPath());
        } catch (IOException e) {
          rootDir = null;
          log.warn("failed to getCanonicalPath.");
        }
        if (rootDir != null && rootDir.exists()) {
          pendingDirs.add(rootDir);
        }
      }
    }

    private void scanFolder(File folder) {
      List<LocalVideo> videos = new ArrayList<LocalVideo>();
      // listFiles returns null for a directory that cannot be listed. Such a folder is still
      // removed from the queue below, so the walk continues.
      final File[] fileList = folder.listFiles();
      if (fileList != null) {
        List<File> files = Arrays.asList(fileList);
        for (int i = 0; i < files.size() && !isCancelled(); i++) {
          File file = files.get(i);
          if (file.isDirectory()) {
            if (isScannableDir(file)) {
              pendingDirs.add(file);
            }
          } else {
            if (isVideoFile(file)) {
              // Bytes to megabytes, for example 5242880 bytes gives 5.0.
              float size = (float) (file.length() / (1024.0 * 1024.0));

              LocalVideo video = videoDao.findByPath(file.getAbsolutePath());
              // New files of zero megabytes are neither stored nor reported. Known files are
              // reported again only when their size changed, so rescanning unchanged files
              // publishes nothing.
              if (video == null) {
                video = new LocalVideo();
                video.name = file.getName();
                video.path = file.getAbsolutePath();
                video.size = size;
                if (video.size > 0) {
                  log.debug("found video, path={}", video.path);
                  videoDao.insert(video);
                  videos.add(video);
                }
              } else {
                if (video.size != size) {
                  video.size = size;
                  videoDao.update(video);
                  videos.add(video);
                }
              }
            }
          }
        }
        if (videos.size() > 0) {
          publishProgress(videos);
        }
      }
      pendingDirs.remove(0);
    }

    /**
     * Names are trimmed and lower-cased before matching, so a folder named Android or DCIM is also
     * skipped, together with its whole subtree.
     */
    private boolean isScannableDir(File dir) {
      final String filename = dir.getName().trim().toLowerCase(Locale.US);
      return !(filename.equals(".pps") || filename.equals("youku") || filename.equals("com.sohu.sohuvideo") || filename.equals("baofeng") || filename.equals("letv") || filename.equals("pptv") || filename.equals("baidu") || filename.equals("tencent") || filename.equals("qiyivideo") || filename.equals("qiyivideo_local") || filename.equals("p2pcache") || filename.equals("android") || filename.equals("dcim") || filename.equals("ucdownloads"));
    }

    private boolean isVideoFile(File file) {
      final String filename = file.getName().trim().toLowerCase(Locale.US);
      return filename.endsWith(".flv") || filename.endsWith(".mp4") || filename.endsWith(".xv");
    }

    @Override
    protected Void doInBackground(File... dirs) {
      if (dirs == null || dirs.length == 0) {
        throw new IllegalArgumentException("scan dir is null.");
      }

      scanTree(dirs[0]);

      return null;
    }

    public void setListener(ScanListener listener) {
      this.listener = listener;
    }

    @Override
    protected void onPostExecute(Void result) {
      if (listener != null) {
        listener.onScanStopped();
      }
      scanning = false;
    }

    @Override
    protected void onProgressUpdate(List<LocalVideo>... videos) {
      // Batches delivered after cancellation are dropped.
      if (!isCancelled() && listener != null) {
        listener.onVideosFound(videos[0]);
      }
    }

    @Override
    protected void onPreExecute() {
      if (listener != null) {
        listener.onScanStarted();
      }
      scanning = true;
    }

    public boolean isScanning() {
      return scanning;
    }
  }
}
