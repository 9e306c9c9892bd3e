/*
 * Serializable movie record that builds the request URLs for its detail page, episodes, comments
 * and related items, plus its poster image address. The instance helpers pass the movie's own type
 * and id to the static builders: a price above zero counts as VIP, and a dts of 1 selects the DTS
 * variant. Several builders append DeviceUtils.buildOsParams() after the query.
 */
package com.alnolia.phone.data;

import android.text.TextUtils;

import com.alnolia.data.MovieType;
import com.alnolia.phone.util.DeviceUtils;

import java.io.Serializable;
import java.util.Locale;

public class Movie implements Serializable {

	private static final long serialVersionUID = 1L;
	
	// 剧情信息
	private static final String DETAIL_TEMPLATE_URL = "http://api.pad.videoapp.example/api.php";
	
	// 子集信息
	private static final String EPISODES_TEMPLATE_URL = "http://api.pad.videoapp.example/api.php";
	private static final String NEWS_EPISODES_TEMPLATE_URL = "http://data.pad.videoapp.example/mobile/sub_video_detail/%d/%d.json";
	private static final String MTV_EPISODES_TEMPLATE_URL = "http://data.pad.videoapp.example/mobile/sub_music_detail/%d/%d.json";
	
	// 微博评论信息
	private static final String MOVIE_COMMENT_URL = "http://ios.api.t.videoapp.example/weibo_list_android.json";
	
	// 猜你喜欢
	private static final String MOVIE_RECOMMEND_URL = "http://api.pad.videoapp.example/api.php";
	
	// 高清海报
	private static final String POSTER_TEMPLATE_URL = "http://images.movie.parentco.example/gallery%s";
	// 新闻视频的缩略图
	private static final String NEWS_POSTER_TEMPLATE_URL = "http://ipad.img.videoapp.example/video/250x188%s";
	// MTV的缩略图
	private static final String MTV_POSTER_TEMPLATE_URL = "http://ipad.img.videoapp.example/music/250x188%s";

	public static String PROFILE_BLUE = "blue";
	public static String PROFILE_1080P = "1080P";

	public String title;
	public String singleIntro;
	public String intro;
	public int id;
	public int displayType;
	public int displayType2;
	public boolean downloadable;
	public String label;
	private String poster;
	private String h_poster;
	private String v_poster;
	public String year;
	public String[] directors;// 导演名称
	public String[] actors;// 主演名称
	public String area;
	public double price;
	public String updateMethod;
	
	public double score;
	public int type;

	public String time;
	public int isFinished;
	public int pb_vivo;
	public String versionInfo;
	public int saleTime;
	public int validTime;
	public String actorName;
	public String directorName;
	public boolean isTrailer;// 是否是预告片
	public boolean isPaid;
	public int productId;
	public int episodeCount;
	public int totalEpisodeCount;//总集数
	public String[] tags;
	public int expiresTime;//过期时间
	public int is_vip;
	public String bitrate;//码率
	public String[] genres;//类型
	public int dts;

	/**
	 * 获取详情页地址
	 */
	public static String getDetailUrlFromId(int type, int id, boolean isVip) {
		String url = null;
		// Short videos as judged by MovieType get no detail address, so for them the method
		// returns null.
		if (!MovieType.isShortVideo(type)) {
			url = DETAIL_TEMPLATE_URL + "?movieid=" + id + "&type=movie";
			if (isVip) {
				url += "&mod=vip_detail";
			} else {
				url += "&mod=detail";
			}
			url += DeviceUtils.buildOsParams();
		}
		return url;
	}
	
	public String getDetailUrl() {
		// Any price above zero selects the VIP detail mode.
		return getDetailUrlFromId(type, id, price > 0);
	}

	/**
	 * 获取子集地址
	 */
	public static String getEpisodesUrlFromId(int type, int id, boolean isVip, boolean isDts) {
		String url = null;
		// Types 102 and 103 use path templates in which id / 1000 names a bucket directory, so id
		// 12345 gives .../12/12345.json. All other types go through the query API.
		switch (type) {
		case 102:// 新闻视频
			url = NEWS_EPISODES_TEMPLATE_URL;
			url = String.format(Locale.US, url, id / 1000, id);
			break;

		case 103:// mtv
			url = MTV_EPISODES_TEMPLATE_URL;
			url = String.format(Locale.US, url, id / 1000, id);
			break;

		default:
			url = EPISODES_TEMPLATE_URL + "?movieid=" + id + "&type=movie";
			// VIP takes precedence over DTS, so with both flags set mod is vip_subdetail.
			if (isVip) {
				url += "&mod=vip_subdetail";
			} else if (isDts) {
				url += "&mod=dts";
			} else {
				url += "&mod=subdetail";
			}
			url += DeviceUtils.buildOsParams();
			break;
		}
		return url;
	}
	
	public String getEpisodesUrl() {
		// dts must equal exactly 1 to select the DTS mode.
		return getEpisodesUrlFromId(type, id, price > 0, dts == 1);
	}
	
	/**
	 * 获取微博评论地址
	 */
	public static String getMovieCommentUrl(int id, int page) {
		// Page size is fixed at 20, and page is passed through unchanged.
		return MOVIE_COMMENT_URL + "?channel=movie&id=" + id + "&perpage=20&page=" + page;
	}

	/**
	 * 获取猜你喜欢地址
	 */
	public static String getMovieRecommendUrl(int movieId) {
		String url = MOVIE_RECOMMEND_URL + "?movieid=" + movieId + "&type=movie&mod=relate";
		url += DeviceUtils.buildOsParams();
		return url;
	}

	private String getPosterUrl(String template) {
		// A null or empty poster falls back to v_poster with a leading slash added, so the
		// template always receives a path starting with '/'.
		String path = TextUtils.isEmpty(poster) ? "/" + v_poster : poster;
		// A poster that does not start with '/' makes this helper return null.
		if (path.startsWith("/")) {
			return String.format(Locale.US, template, path);
		}
		return null;
	}

	public String getPosterUrl() {
		// Makes the same path choice as the private helper, but a poster that does not start with
		// '/' is returned unchanged.
		String path = TextUtils.isEmpty(poster) ? "/" + v_poster : poster;
		if (path != null && path.startsWith("/")) {
			String template = POSTER_TEMPLATE_URL;
			// Types 102 and 103 switch to the 250x188 thumbnail templates, and every other type
			// uses the gallery template.
			switch (type) {
			case 102:
				template = NEWS_POSTER_TEMPLATE_URL;
				break;
			case 103:
				template = MTV_POSTER_TEMPLATE_URL;
				break;
			default:
				break;
			}
			return getPosterUrl(template);
		}
		return path;
	}

}
