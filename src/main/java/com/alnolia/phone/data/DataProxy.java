/*
 * Builds request URLs for the media service endpoints, loads each one through a fresh URLLoader
 * and returns what the loader parses. One shared instance is reached through getInstance. The only
 * state kept between calls is the cached HomePage, which loadHomePageWithType and setHomePage
 * write and getHomePage reads, all under the instance lock. The loads block, so callers such as
 * CommentPageLoader run them off the UI thread.
 */
package com.alnolia.phone.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.google.gson.reflect.TypeToken;
import com.alnolia.log.Logger;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.phone.user.User;
import com.alnolia.phone.util.DeviceUtils;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;

@SuppressLint("NewApi")
public class DataProxy {
  /**
   * Templates with %d or %s placeholders are filled with String.format; the other URLs get their
   * query from URLRequest or from string appending.
   */
  private static final String VIP_BLUE_CHARGE_URL = "http://auth.vip.media.example/mp/auth";
  private static final String VIP_CHARGE_URL = "http://auth.vip.media.example/vod/auth?rtnformat=1&productids=%d&peerid=%s&filtertype=0&refid=androidpartner&callback=callback&version=2&clientoperationid=9";
  private static final String HOME_PAGE = "http://pad.media.example/json1_0/bbg_%s.json";
  private static final String DYNAMIC_CHANNEL_URL = "http://pad.media.example/json1_0/bbg_android_config.json";
  private static final String EXTRA_CHANNEL_URL = "http://pad.media.example/json1_0/android_extra_channels.json";
  private static final String EXTRA_CHANNEL_IP_URL = "http://app11.media.example/qb_city.php?bcktype=json";
  private static final String CATEGORY_TEMPLATE_URL = "http://list.pad.media.example/common_mobile_list/act,0/type,%s/";
  private static final String CHANNEL_MOVIE_LIST_URL = "http://list.pad.media.example/common_mobile_list/act,1/type,%s/";
  private static final String VIP_CATEGORY_TEMPLATE_URL = "http://list.pad.media.example/vip_mobile_list/act,0/type,vip/";
  private static final String VIP_CHANNEL_MOVIE_LIST_URL = "http://list.pad.media.example/vip_mobile_list/act,1/type,%s/";
  private static final String ORDERS_URL = "http://list.pad.media.example/vip_mobile_list/act,2/type,vip/";
  private static final String SEARCH_URL = "http://search.pad.media.example/search4phone.php";
  private static final String SUGGESTIONS_URL = "http://ac.media.example/ac4phone.php";
  private static final String UPDATE_URL = "http://list.pad.media.example/android_check_version/";
  private static final String RADAR_URL = "http://list.pad.media.example/radar.php";
  private static final String VIP_URL = "http://busi.vip.media.example/mobile/getUserInfo";
  private static final String KONKA_USER_URL = "http://svr.act.vip.media.example/partner/getUser";
  private static final Logger LOG = Logger.getLogger(DataProxy.class);
  private static final String CHECK_MODULE_UPDATE_URL = "http://list.pad.media.example/android_upgrade/";
  /**
   * Created lazily by getInstance.
   */
  private static DataProxy sInstance = null;
  /**
   * Guarded by the instance lock. It is null while a load runs, after a failed load, or when the
   * load mode is not recognized.
   */
  private HomePage mHomePage;
  
  /**
   * The vip category has a fixed template; any other name is inserted as the type segment of the
   * common template.
   */
  public static String getCategoryUrl(String name) {
    String url = null;
    if ("vip".equals(name)) {
      url = VIP_CATEGORY_TEMPLATE_URL;
    } else {
      url = String.format(Locale.US, CATEGORY_TEMPLATE_URL, name);
    }

    return url;
  }

  /**
   * Synchronized so that two threads calling it first at the same moment still share one instance.
   */
  public static synchronized DataProxy getInstance() {
    if (sInstance == null) {
      sInstance = new DataProxy();
    }
    return sInstance;
  }

  /**
   * 生成蓝光影片充值鉴权地址。
   */
  public String getBlueMovieChargeUrl(Context mContext, User user, int movieId) {
    URLRequest url = new URLRequest(VIP_BLUE_CHARGE_URL);
    url.appendQueryParameter("v", 2);
    url.appendQueryParameter("c", 1);
    // Without a user, uid and sid are left out and the rest of the query stays the same.
    if(user != null){
      url.appendQueryParameter("uid", user.id);
      url.appendQueryParameter("sid", user.sessionId);
    }
    url.appendQueryParameter("vid", movieId);
    url.appendQueryParameter("pid", DownloadEngine.getPeerID());
    url.appendQueryParameter("downloading", 0);
    url.appendQueryParameter("refid", "androidpartner");
    url.appendQueryParameter("clientoperationid", 9);
    
    if (user != null) {
      System.out.println("userID : " + user.id);
    }
    return url.toString();
  }

  /**
   * The url first passes through DeviceUtils.buildUserAgent. As with the other Type-based loads
   * here, the token names the Response envelope while the method returns only the Category
   * payload.
   */
  public Category getCategory(String url) {
    URLLoader loader = new URLLoader();
    Type type = new TypeToken<Response<Category>>() {
    }.getType();
    return loader.loadObject(DeviceUtils.buildUserAgent(url), type);
  }

  public DynamicChannel[] getDynamicChannelList() {
    URLLoader loader = new URLLoader();
    Type type = new TypeToken<Response<DynamicChannel[]>>() {
    }.getType();
    return loader.loadObject(DYNAMIC_CHANNEL_URL, type);
  }
  
  public ExtraChannelList getExtraChannel(){
    URLLoader loader = new URLLoader();
    Type type = new TypeToken<Response<ExtraChannelList>>() {
    }.getType();
    return loader.loadObject(EXTRA_CHANNEL_URL, type);
  }
  
  public boolean getExtraChannelIp() {
    boolean isVisible = false;
    URLLoader loader = new URLLoader();
    ExtraChannelIpResponse channelResponse = loader
        .loadObject(EXTRA_CHANNEL_IP_URL, ExtraChannelIpResponse.class);
    
    // A failed or unparsed response, or any canShow other than 1, leaves the channel hidden.
    if (channelResponse != null && channelResponse.canShow == 1) {
      isVisible = true;
    }
    
    return isVisible;
  }

  public synchronized HomePage getHomePage() {
    return mHomePage;
  }

  public KonkaUserInfo getKonkaUserInfo(String imei) {
    String mType = Build.MODEL;
    // Spaces are removed from the model before it is URL encoded.
    if (mType != null) {
       mType = mType.replaceAll(" ", "");
    }
    mType = URLEncoder.encode(mType);
    StringBuilder urlBuilder = new StringBuilder();
    // The sign value is the MD5 of a fixed key string followed by imei and the same stripped,
    // encoded model sent as mType. Any change to how either value is prepared must reach both the
    // query and the digest.
    urlBuilder.append(KONKA_USER_URL).append("?imei=").append(imei)
        .append("&mType=").append(mType).append("&sign=")
        .append(DeviceUtils.md5("KONKA_SIGN_KEY" + imei + mType));
    URLLoader loader = new URLLoader();
    Type type = new TypeToken<KonkaUserResponse<KonkaUserInfo>>() {
    }.getType();
    KonkaUserInfo info = loader.loadKonkaResponse(urlBuilder.toString(), type);
    return info;
  }


  public ModuleUpdateInfo getModuleUpdateInfo(String sysVersion,
                                              String downloadEngineVersion,
                                              String appVersion,
                                              int  partnerId) {
    URLRequest request = new URLRequest(CHECK_MODULE_UPDATE_URL, 1);
    request.appendQueryParameter("sys_version", sysVersion);
    request.appendQueryParameter("downloadengine_version", downloadEngineVersion);
    request.appendQueryParameter("app_version", appVersion);
    // partnerId is sent as lowercase hex with a 0x prefix, so 255 becomes 0xff and -1 becomes
    // 0xffffffff.
    request.appendQueryParameter("partnerId", "0x" + Integer.toHexString(partnerId));
    URLLoader loader = new URLLoader();
    return loader.loadObject(request, ModuleUpdateInfo.class);
  }

  /**
   * 根据后台返回的剧集id查询剧集播放的url。
   * 
   * @param movieId
   *          剧集id
   * @return 剧集播放的url
   */
  public ProductAuthority getMovieCharge(int movieId, User user, String peerId) {
    // movieId fills %d and peerId fills %s. Locale.US keeps the id in ASCII digits whatever the
    // device locale is.
    String url = String.format(Locale.US, VIP_CHARGE_URL, movieId, peerId);
    URLLoader loader = new URLLoader();
    // user must be non-null; its session id and user id are sent in a cookie rather than in the
    // query.
    loader.setCookie("sessionid=" + user.sessionId + "; userid=" + user.id);
    return loader.loadObject(url, ProductAuthority.class);
  }

  /**
   * 用来获取当前电影的评论。
   * @param movieId 电影id
   * @param pageIndex 页码
   * @return 该页的评论信息。
   */
  public CommentInfo getMovieCommentData(int movieId, int pageIndex) {
    String url = Movie.getMovieCommentUrl(movieId, pageIndex);
    URLLoader loader = new URLLoader();
    // CommentResponse is loaded as a plain class, so its data is unwrapped here. A failed load
    // gives null, which CommentPageLoader reports as a failure.
    CommentResponse comms = loader.loadObject(url, CommentResponse.class);
    return comms != null ? comms.data : null;
  }
  
  /**
   * Building the detail and episode URLs is left to Movie; these methods only load and parse.
   */
  public Movie getMovieDetail(int type, int id, boolean isVip) {
    String detailsUrl = Movie.getDetailUrlFromId(type, id, isVip);
    URLLoader loader = new URLLoader();
    return loader.loadObject(detailsUrl, Movie.class);
  }

  public EpisodeList getMovieEpisodes(int type, int id, boolean isVip, boolean isDts) {
    String requestUrl = Movie.getEpisodesUrlFromId(type, id, isVip, isDts);
    URLLoader loader = new URLLoader();
    return loader.loadObject(requestUrl, EpisodeList.class);
  }

  /**
   * 用来获得电影的推荐信息。
   * @param id 电影的id
   * @return 电影的相关推荐信息
   * {@link Movie#getMovieRecommendUrl(int)}
   */
  public RecommendResponse getMovieRecommendData(int id) {
    String url = Movie.getMovieRecommendUrl(id);
    URLLoader loader = new URLLoader();
    return loader.loadObject(url, RecommendResponse.class);
  }

  public MovieList getMovies(Category category, String name, int page) {
    String url;
    // The vip and ordinary channels use different list templates, and both take the name as the
    // type segment. This format call passes no Locale.
    if ("vip".equals(name)) {
      url = VIP_CHANNEL_MOVIE_LIST_URL;
    } else {
      url = CHANNEL_MOVIE_LIST_URL;
    }
    url = DeviceUtils.buildUserAgent(String.format(url, name));
    URLRequest request = new URLRequest(url, 1);
    // The sort order is appended first, then each filter's current value in array order, then the
    // page. category must be non-null.
    if (category.orders != null) {
      request.appendQueryParameter(category.orders.name,
          category.orders.getValue().value);
    }
    if (category.filters != null) {
      for (Filter f : category.filters) {
        request.appendQueryParameter(f.name, f.getValue().value);
      }
    }
    request.appendQueryParameter("page", page);
    URLLoader loader = new URLLoader();
    Type type = new TypeToken<Response<MovieList>>() {
    }.getType();
    return loader.loadObject(request, type);
  }

  public MovieList getMovies(String key, int page) {
    URLRequest request = new URLRequest(SEARCH_URL);
    request.appendQueryParameter("keyword", key);
    request.appendQueryParameter("page", page);
    request.appendQueryParameter("t", "0");
    URLLoader loader = new URLLoader();
    Type type = new TypeToken<Response<MovieList>>() {
    }.getType();
    return loader.loadObject(request, type);
  }

  public OrderList getOrders(String uid) {
    URLRequest request = new URLRequest(ORDERS_URL, 1);
    // rand is whole minutes since the epoch, so it changes once a minute: 1,800,000 ms is 1800 s,
    // which gives 30.
    request.appendQueryParameter("rand", String.valueOf(System.currentTimeMillis() / 1000 / 60));
    request.appendQueryParameter("uid", uid);
    request.appendQueryParameter("os", "partner");
    request.appendQueryParameter("osver", Build.VERSION.RELEASE);
    request.appendQueryParameter("productver", DeviceUtils.getAppVersion());
    Type type = new TypeToken<Response<OrderList>>() {
    }.getType();
    URLLoader loader = new URLLoader();
    return loader.loadObject(request, type);
  }

  public RadarPoints getRadarMovies(double lat, double lon) {
    URLRequest request = new URLRequest(RADAR_URL);
    // lon is sent as the long parameter and comes before lat.
    request.appendQueryParameter("long", Double.toString(lon));
    request.appendQueryParameter("lat", Double.toString(lat));
    URLLoader loader = new URLLoader();
    Type type = new TypeToken<Response<RadarPoints>>() {
    }.getType();
    return loader.loadObject(request, type);
  }

  public SuggestionInfo getSuggestions(String key) {
    URLRequest request = new URLRequest(SUGGESTIONS_URL);
    request.appendQueryParameter("k", key);
    request.appendQueryParameter("t", "0");
    // Asks for at most 5 suggestions.
    request.appendQueryParameter("limit", 5);
    request.appendQueryParameter("os", "partner");
    request.appendQueryParameter("osver", Build.VERSION.RELEASE);
    request.appendQueryParameter("productver", DeviceUtils.getAppVersion());
    URLLoader loader = new URLLoader();
    Type type = new TypeToken<Response<SuggestionInfo>>() {
    }.getType();
    return loader.loadObject(request, type);
  }

  public UpdateInfo getUpdateInfo(String ver, String compileVer) {
    URLRequest request = new URLRequest(UPDATE_URL, 1);
    request.appendQueryParameter("ver", ver);
    // The compile version is sent as the os parameter.
    request.appendQueryParameter("os", compileVer);
    URLLoader loader = new URLLoader();
    Type type = new TypeToken<Response<UpdateInfo>>() {
    }.getType();
    return loader.loadObject(request, type);
  }

  /**
   * 获取VIP点播状态信息
   */
  public VipState getVipState(Context context, User user) {
    URLRequest request = new URLRequest(VIP_URL);
    request.appendQueryParameter("imei", DeviceUtils.getDeviceId(context));
    request.appendQueryParameter("client", "androidpartner");
    request.appendQueryParameter("clientVersion", DeviceUtils.getAppVersion());
    URLLoader loader = new URLLoader();
    // user must be non-null. The clientoperationid of 9 matches the value sent in the charge URLs.
    String cookieStr = "sessionid=" + user.sessionId + "; userid=" + user.id + "; clientoperationid=" + 9;
    loader.setCookie(cookieStr);

    return loader.loadObject(request, VipState.class);
  }

  public DataProxy loadHomePage() {
    // Defaults to the android page in mode 0.
    return loadHomePageWithType("android", "0");
  }

  public DataProxy loadHomePageWithType(String type, String mode) {
    // Clearing the cache first makes getHomePage return null while the fetch runs. The fetch
    // itself runs outside the lock, so other synchronized calls are not held up by the network.
    synchronized (this) {
      mHomePage = null;
    }
    HomePage page = null;
    URLLoader loader = new URLLoader();
    // Mode 0 loads a full HomePage, and mode 1 loads only a channel array and wraps it. Any other
    // mode leaves page null, which then clears the cache.
    if ("0".equals(mode)) {
      Type pageType = new TypeToken<Response<HomePage>>() {
      }.getType();
      page = loader.loadObject(String.format(HOME_PAGE, type), pageType);
      if (page != null) {
        // Both branches assume at least one channel and non-null movie arrays. Devices DeviceUtils
        // flags keep the first 8 home movies and the first 6 of channel 0, while other devices
        // keep only what lies past those. With 12 movies the first branch keeps indexes 0 to 7 and
        // the second keeps 8 to 11; with 5 movies the second keeps none.
        if (DeviceUtils.isXplayDevice()) {
          page.movies = Arrays.copyOf(page.movies,
              page.movies.length <= 8 ? page.movies.length : 8);

          // Channel 0 is relabelled vip here and 1080 in the other branch.
          page.channels[0].type = "vip";
          Movie[] movies = page.channels[0].movies;
          page.channels[0].movies = Arrays.copyOf(movies, movies.length > 6 ? 6 : movies.length);
        } else {
          page.movies = Arrays.copyOfRange(page.movies,
              page.movies.length <= 8 ? page.movies.length : 8, page.movies.length);

          page.channels[0].type = "1080";
          Movie[] movies = page.channels[0].movies;
          page.channels[0].movies = Arrays.copyOfRange(
              movies, movies.length <= 6 ? movies.length : 6, movies.length);
        }
      }
    } else if ("1".equals(mode)) {
      Type channelsType = new TypeToken<Response<Channel[]>>() {
      }.getType();
      Channel[] channels = loader.loadObject(String.format(HOME_PAGE, type), channelsType);
      if (channels != null) {
        page = new HomePage();
        page.channels = channels;
      } else {
        page = null;//date error
      }
    }
    // Set under the lock, so readers see either null or the finished page.
    synchronized (this) {
      mHomePage = page;
    }
    // Returns this so the caller can chain getHomePage.
    return this;
  }

  /**
   * Replaces the cache under the same lock the loader uses, so a later load overwrites this value.
   */
  public synchronized void setHomePage(HomePage mHomePage) {
    this.mHomePage = mHomePage;
  }

}
