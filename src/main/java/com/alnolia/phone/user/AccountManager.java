/*
 * Keeps the app's single login session. It saves the username and hashed password in
 * SharedPreferences, logs in through MemberManager, and tells registered LoginListeners when a
 * login starts, succeeds or changes state. init must run before getInstance returns anything, and
 * release ends the session and drops all listeners. MemberManager callbacks are posted to handler,
 * so currentUser, loggingIn and the credentials change on the handler's thread. Saved credentials
 * start a login automatically when the manager is built and when the network comes back, and a
 * lost session (kick out, relogin) goes through the same check.
 */
package com.alnolia.phone.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.alnolia.log.Logger;
import com.alnolia.mediaserver.member.MemberManager;
import com.alnolia.phone.account.VipStateCache;
import com.alnolia.phone.network.MobileDataTipManager;
import com.alnolia.phone.statistics.ActionStatistics;
import com.alnolia.phone.statistics.ReportSender;
import com.alnolia.phone.util.DeviceUtils;
import com.alnolia.phone.util.PreferenceStore;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 登录管理器。
 * <p>
 */
public class AccountManager {

    private static final Logger logger = Logger.getLogger(AccountManager.class);

    /**
     * 登录监听器。
     * <p>
     */
    public interface LoginListener {

        /** 登录开始。 */
        void onLoginStart();

        /** 用户登录成功。 */
        void onUserLoggedIn(User user);

        /** 登录状态改变。 */
        void onLoginStateChanged(int state);
    }

    /**
     * Set by init and cleared by release; getInstance returns null before init and after release.
     */
    private static AccountManager instance = null;

    public static void init(Context context) {
        instance = new AccountManager(context);
    }

    public static void release() {
        instance.releaseSession();
        instance = null;
    }

    public static AccountManager getInstance() {
        return instance;
    }

    private final SharedPreferences preferences;

    /**
     * Bound to the looper of the thread that builds the manager; all listener calls and member
     * callbacks run through it.
     */
    private final Handler handler = new Handler();

    private final MemberManager memberManager = MemberManager.getInstance();

    private String username;
    private String password;

    /**
     * memberPass holds the raw password given to the last login call, while password holds its MD5
     * hash, which is what login sends and what gets saved.
     */
    private String memberPass;
    /**
     * Username of the last successful login, starting as the saved one; logout keeps it.
     */
    private String lastUsername;
    private User currentUser;
    /**
     * True from doLogin until a success, a failure, a kick out, a relogin request, logout or
     * network loss clears it.
     */
    private boolean loggingIn;

    private Set<LoginListener> listeners;

    private Context context;

    public AccountManager(Context context) {
        // 记载上次成功登录的用户名。
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // Credentials saved by an earlier successful login; when both are present and a network is
        // up, refreshLoginState below logs in at once.
        username = preferences.getString("username", null);
        password = preferences.getString("password", null);
        memberPass = preferences.getString("mpass", null);
        lastUsername = username;
        this.context = context;

        listeners = new HashSet<LoginListener>();
        refreshLoginState();
    }

    /**
     * A bad username or password drops the saved password, so no automatic login retries it, and
     * reports state 1. Any other code, including the -1 used for bad member info, reports state 2.
     */
    private void onLoginFailed(int errorCode) {
        loggingIn = false;

        int state;
        switch (errorCode) {
            case MemberManager.ERROR_INVALID_USERNAME:
            case MemberManager.ERROR_INVALID_PASSWORD:
                password = null;
                preferences.edit().remove("password").commit();
                state = 1;
                break;
            default:
                state = 2;
                break;
        }

        for (LoginListener listener : listeners) {
            listener.onLoginStateChanged(state);
        }
    }

    private void onLoginSuccess(User user) {
        logger.info("user login success. username={} nickName={}", username, user.nickName);

        loggingIn = false;
        currentUser = user;
        lastUsername = username;

        // Only the MD5 that sign-in sends is kept; the raw password is not stored.
        preferences.edit().putString("username", username)
                .putString("password", password)
                .remove("mpass")
                .commit();
        PreferenceStore.getInstance(context).setLoginPassword("");
        ReportSender.getInstance().report(new ActionStatistics("login",getInstance().context));

        for (LoginListener listener : listeners) {
            listener.onUserLoggedIn(currentUser);
        }
    }

    /**
     * With a network, a login starts only when both credentials are saved and no session exists or
     * is under way, so repeated network events never start a second login. Without a network, a
     * login under way is abandoned and listeners get state 2; an existing session is left alone.
     */
    private void refreshLoginState() {
        MobileDataTipManager mobileDataTip = MobileDataTipManager.getInstance();

        if (mobileDataTip.hasActiveNetwork()) {
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !isLoggedIn()
                    && !isLoggingIn()) {
                doLogin();
            }
        }
        else {
            if (isLoggingIn()) {
                currentUser = null;
                loggingIn = false;

                for (LoginListener listener : listeners) {
                    listener.onLoginStateChanged(2);
                }
            }
        }
    }

    private void doLogin() {
        logger.debug("login. username={}", username);

        currentUser = null;

        memberManager.setMemberListener(memberListener);
        memberManager.login(username, password);
        loggingIn = true;

        // The start notice is posted, so listeners hear onLoginStart after this call returns, with
        // loggingIn already true.
        handler.post(new Runnable() {

            @Override
            public void run() {
                for (LoginListener listener : listeners) {
                    listener.onLoginStart();
                }
            }
        });
    }

    private void releaseSession() {
        // MemberManager is logged out only when a session or a login attempt exists; the listeners
        // are cleared in every case.
        if (currentUser != null || loggingIn) {
            currentUser = null;
            memberManager.setMemberListener(null);
            memberManager.logout();
            loggingIn = false;
        }

        listeners.clear();
    }

    public void addListener(LoginListener listener) {
        // A listener is held once however often it is added.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * A null password keeps the stored hash, so login(name, null) logs in with the saved password;
     * a non-null one is hashed with DeviceUtils.md5 first.
     */
    public void login(String username, String password) {
        logger.info("login.");

        currentUser = null;
        this.username = username;
        if (password != null) {
            this.memberPass = password;
            this.password = DeviceUtils.md5(password);
        }

        assert this.username != null;
        assert this.password != null;

        doLogin();
    }

    public void removeListener(LoginListener listener) {
        listeners.remove(listener);
    }

    public void logout() {
        logger.info("logout.");

        if (currentUser != null) {
            VipStateCache.getInstance().clearVipState(currentUser);
            currentUser = null;
        }
        else if (loggingIn) {
            logger.debug("cancel login task.");
        }
        else {
            logger.warn("not login yet.");
        }

        // Drops pending posted work, such as a queued onLoginStart or a login result, so none of
        // it arrives after logout.
        handler.removeCallbacksAndMessages(null);
        memberManager.setMemberListener(null);
        memberManager.logout();
        loggingIn = false;

        // The username stays saved so it can be offered again; only the "password" and "mpass"
        // entries are removed.
        if (password != null || memberPass != null) {
            logger.debug("clear password.");
            password = null;
            memberPass = null;
            preferences.edit().remove("password").commit();
            preferences.edit().remove("mpass").commit();
        }
    }

    public void onNetworkChanged() {
        logger.debug("network connectivity changed.");
        refreshLoginState();
    }

    public String getLastUsername() {
        return lastUsername;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public boolean isLoggedIn() {
        return currentUser != null;
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    /**
     * Checks the same condition that refreshLoginState needs before it logs in automatically.
     */
    public boolean hasSavedCredentials() {
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }

    /**
     * Each callback posts its work to handler, so AccountManager state changes on the handler's
     * thread whatever thread MemberManager calls from.
     */
    private final MemberManager.MemberListener memberListener = new MemberManager.MemberListener() {

        @Override
        public void onLoginSuccess() {
            logger.debug("member login success.");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Member info is JSON decoded into User with Gson. A null string or a null
                    // result is a failure: MemberManager is logged out and code -1 is reported,
                    // which onLoginFailed maps to state 2.
                    String memberInfo = memberManager.getMemberInfo();
                    if (memberInfo == null) {
                        logger.warn("invalid login state.");
                        memberManager.logout();
                        onLoginFailed(-1);
                    }
                    else {
                        Gson gson = new Gson();
                        User user = gson.fromJson(memberInfo, User.class);
                        if (user == null) {
                            logger.warn("invalid member info.");
                            memberManager.logout();
                            onLoginFailed(-1);
                        }
                        else {
                            // The avatar is built from the user id and replaces any avatar that
                            // came in the member info.
                            user.avatar = String.format(Locale.US,
                                    "http://img.usercenter.example/usrimg/%s/100x100", user.id);
                            AccountManager.this.onLoginSuccess(user);
                        }
                    }
                }
            });
        }

        @Override
        public void onLoginFailed(final int errorCode) {
            logger.warn("member login failed. errorCode={}", errorCode);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AccountManager.this.onLoginFailed(errorCode);
                }
            });
        }

        @Override
        public void onKickOut() {
            logger.warn("member kick out.");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Clears the session, then refreshLoginState logs in again with the saved
                    // credentials if a network is up.
                    currentUser = null;
                    loggingIn = false;
                    refreshLoginState();
                }
            });
        }

        @Override
        public void onNeedRelogin() {
            logger.warn("member need relogin.");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Handled the same way as a kick out.
                    currentUser = null;
                    loggingIn = false;
                    refreshLoginState();
                }
            });
        }
    };
}
