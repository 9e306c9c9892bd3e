/*
 * Static helpers for queuing episode downloads and looking up their tasks. addEpisodeDownloads
 * loops over an episode's parts and skips any part that isPartDownloading finds. For each
 * remaining part it builds a file name with buildFileName and picks a URL: first the requested
 * profile, then the best one through getPartUrl. It hands these to addDownloadTask, which calls
 * the download manager, records the task, shows a toast for each result code, and starts the
 * notification service. findFinishedTask searches the same manager for a part's completed task.
 */
package com.alnolia.phone.download;

import android.content.Context;
import android.os.RemoteException;
import android.widget.Toast;

import com.alnolia.data.local.DownLoadRecord;
import com.alnolia.data.local.DownLoadRecordDao;
import com.alnolia.log.Logger;
import com.alnolia.util.StringUtils;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.DownloadManager2;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.util.DeviceUtils;
import com.alnolia.phone.player.EpisodePlayable;
import com.alnolia.phone.statistics.ActionStatistics;
import com.alnolia.phone.statistics.ReportSender;
import com.xunlei.kankan.vivo.R;

import java.util.List;
import java.util.Set;

public class DownloadUtils {
    private static final Logger LOG = Logger.getLogger(DownloadUtils.class);

    /**
     * Result code used by addEpisodeDownloads for a part with no URL. Its value is 0xFF01, which
     * is 65281.
     */
    public static int ERROR_CODE_UNKNOWN = 0x0000FF01;

    //返回0表示添加成功
    public static int addDownloadTask(Context context, String title, String url,
            int episodeId) {
        // Starts at 4, so a missing download manager or a RemoteException both return 4 to the
        // caller.
        int ret = 4;
        DownloadManager2 downloadManager = MediaServerManager.getInstance()
                .getDownloadManager();
        if (downloadManager != null) {
            // Replaces <, >, /, |, :, double quote, *, ?, tab, CR and LF with spaces. For example,
            // "a:b?" becomes "a b ".
            title = title.replaceAll("[<>/\\|:\"*?\t\r\n]", " ");
            try {
                ret = downloadManager.addTask(url, title, true);
                if(ret == 0) {
                    DownLoadRecordDao downLoadRecordDao = new DownLoadRecordDao(context);
                    DownLoadRecord record = new DownLoadRecord();
                    record.url = url;
                    record.dts = episodeId;
                    downLoadRecordDao.save(record);
                    ReportSender.getInstance().report(
                            new ActionStatistics("download", context));
                    DeviceUtils.showToast(context, context.getString(R.string.tips_add_to_my_video), Toast.LENGTH_SHORT);
                    // Uses the no-argument getter, so
                    // DownloadServiceController.getInstance(Context) must have run earlier, or
                    // this call throws.
                    DownloadServiceController.getInstance().startDownloadService();
                } else if(ret == 4) {
                    DeviceUtils.showToast(context, "\u7a7a\u95f4\u4e0d\u8db3", Toast.LENGTH_SHORT);
                } else if (ret == 3) {
                    DeviceUtils.showToast(context, "\u4efb\u52a1\u5df2\u5b58\u5728", Toast.LENGTH_SHORT);
                } else if (ret == 1){
                    DeviceUtils.showToast(context, "\u672a\u68c0\u6d4b\u5230SDCard", Toast.LENGTH_SHORT);
                }else{
                    DeviceUtils.showToast(context, "\u672a\u77e5\u9519\u8bef\uff1a" + ret, Toast.LENGTH_SHORT);
                }
            } catch (RemoteException e) {
                LOG.warn(e);
            }
        } else {
            DeviceUtils.showToast(context, "\u672a\u77e5\u9519\u8bef", Toast.LENGTH_SHORT);
        }
        return ret;
    }

    //取url时按照5,4,3,2,1的优先级别来取，如果没有这些profile则按profile 0来取
    public static String getPartUrl(final Episode episode, int partIndex) {
        // This method does not check for a missing part, unlike getPartUrlByProfile. If profile 0
        // has no URL either, it returns null.
        final Episode.Part part = episode.getPartByIndex(partIndex);
        final Set<Integer> profiles = part.getProfiles();
        int profile;
        if (profiles.contains(5)) {
            profile = 5;
        }
        else if (profiles.contains(4)) {
            profile = 4;
        }
        else if (profiles.contains(3)) {
            profile = 3;
        }
        else if (profiles.contains(2)) {
            profile = 2;
        }
        else if(profiles.contains(1)) {
        	profile = 1;
        }
        else {
            profile = 0;
        }
        final Episode.Part.URL url = part.getURLByProfile(profile);
        return url == null ? null : url.url;
    }

    public static String getPartUrlByProfile(final Episode episode, int partIndex, int profile) {
        final Episode.Part part = episode.getPartByIndex(partIndex);
        // A missing part or profile gives null, which addEpisodeDownloads treats as the signal to
        // fall back to getPartUrl.
        final Episode.Part.URL url = part != null ? part.getURLByProfile(profile) : null;
        return url == null ? null : url.url;
    }

    public static String getDownloadFileName(EpisodePlayable playable) {
        return buildFileName(playable.getListTitle(), playable.getEpisode(),
                playable.getPartIndex());
    }

    public static String stripFileIdPrefix(String fileName) {
        // Removes a leading "digits_digits_". For example, "123_4_Show Ep" becomes "Show Ep". When
        // no video title was used, as in "123_4 Ep", the space after the index means nothing
        // matches.
        return fileName.replaceFirst("^\\d+_\\d+_", "");
    }

    /**
     * 下载文件名称规则<br>
     * 分段id_剧集index[_视频名称][ 剧集标题][ 分段名称]<br>
     * 分段名称：两段时为 上/下，三段时为 上/中/下，更多段时为序号（从1开始），只有一段时没有
     */
    public static String buildFileName(String videoTitle, Episode episode,
            int partIdx) {
        final Episode.Part part = episode.getPartByIndex(partIdx);
        final StringBuilder sb = new StringBuilder();
        // Worked example: part id 123, episode index 4, title "Show", episode title "Ep", 2 parts
        // and partIdx 0 give "123_4_Show Ep" followed by a space and the label for the first of
        // two parts.
        sb.append(part.id).append("_").append(episode.index);  //分段id和剧集index
        if (!StringUtils.isEmpty(videoTitle)) {    //视频名称
        	sb.append("_").append(videoTitle);
        }
        if(!StringUtils.isEmpty(episode.title))
        {
        	sb.append(" ").append(episode.title);
        }
        String episodeTitle = "";
        // partIdx is used both to look up the part and as its position. With 5 parts, partIdx 4
        // gets the label "5". A single-part episode gets no label.
        if (episode.parts.length != 1) {
            switch (episode.parts.length) {
                case 2:
                    episodeTitle = partIdx == 0 ? "\u4e0a" : "\u4e0b";
                    break;
                case 3:
                    episodeTitle = partIdx == 0 ? "\u4e0a" : partIdx == 1 ? "\u4e2d"
                            : "\u4e0b";
                    break;
                default:
                    episodeTitle = String.valueOf(partIdx + 1);
                    break;
            }
        }
        if (!StringUtils.isEmpty(episodeTitle)) {    //分段名称
            sb.append(" ").append(episodeTitle);
        }
        return sb.toString();
    }

    /**
     * @return 返回数组表示对应分段的添加结果
     */
    public static int[] addEpisodeDownloads(EpisodeList episodeList,
            Episode episode, int profile, Context context, int episodeId) {
        // The array is index-aligned with episode.parts. A part skipped because it is already
        // downloading is left at its default value 0.
        int[] results = new int[episode.parts.length];
        for (int idx = 0; idx < episode.parts.length; idx++) {
            // check is downloading
            if(isPartDownloading(episode, episode.parts[idx].index)) {
                
                DeviceUtils.showToast(context, "\u4efb\u52a1\u5df2\u5b58\u5728", Toast.LENGTH_LONG);
            } else {
                String name = DownloadUtils.buildFileName(episodeList.title, episode,
                        episode.parts[idx].index);
                // Tries the requested profile first. If it has no URL, it falls back to the
                // highest profile from 5 down to 0.
                String url = getPartUrlByProfile(episode,
                        episode.parts[idx].index, profile);
                if (url == null) {
                    url = DownloadUtils.getPartUrl(episode,
                            episode.parts[idx].index);
                }
                if (url == null) {
                    // 获取不到URL的情况
                    results[idx] = ERROR_CODE_UNKNOWN;
                } else {
                    results[idx] = DownloadUtils.addDownloadTask(context, name, url, episodeId);
                }
            }
        }
        return results;
    }

    public static boolean isPartDownloading(Episode episode, int partIndex) {
        try {
            // A missing part throws NullPointerException here, which is caught below and gives
            // false.
            List<Episode.Part.URL> urls = episode.getPartByIndex(partIndex).getURLS();
            DownloadManager2 downloadManager = MediaServerManager.getInstance().getDownloadManager();
            if(downloadManager != null) {
                for (int index = 0; index<urls.size();index++) {
                    long taskId = TaskInfo.INVALID_ID;
                    try {
                        taskId = downloadManager.getTaskId(urls.get(index).url);
                        // Both INVALID_ID and 0 are treated as no task. Any one URL of the part
                        // with a real task makes the whole part count as downloading.
                        if (taskId != TaskInfo.INVALID_ID && taskId != 0) {
                              return true;  
                        }
                    } catch (RemoteException e) {
                        LOG.warn(e);
                    } 
                }
            }
        }catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            LOG.error(e);
        }
        return false;
    }
    
    public static TaskInfo findFinishedTask(Episode episode, int partIndex) {
        try {
            List<Episode.Part.URL> urls = episode.getPartByIndex(partIndex).getURLS();
            DownloadManager2 downloadManager = MediaServerManager.getInstance().getDownloadManager();
            if(downloadManager != null) {
                for (int idx=0;idx<urls.size();idx++) {
                    long taskId = TaskInfo.INVALID_ID;
                    taskId = downloadManager.getTaskId(urls.get(idx).url);
                    // Only a task in the FINISHED state is returned, the first one found in URL
                    // order. A task that exists but is unfinished does not end the search.
                    if (taskId != TaskInfo.INVALID_ID &&  taskId  != 0) {
                        TaskInfo taskInfo = downloadManager.getTask(taskId);
                        if(taskInfo != null && taskInfo.state == TaskInfo.STATE_FINISHED) {
                            return taskInfo;
                        }
                    }
                }
            }
            return null;
        }catch (RemoteException e) {
            LOG.warn(e);
        }
        return null;
    }
}
