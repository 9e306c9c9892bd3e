/*
 * Account header row of the sliding menu, showing the signed-in user's avatar and nickname, a
 * logging-in text, or a login prompt. It inflates menu_userinfo into itself and reads the account
 * state from AccountManager in refresh. While registered, a listener that holds the view only
 * weakly calls refresh when a login starts, when the login state changes and when a user signs in.
 * Callers add and remove that listener through registerListener and unregisterListener.
 */
package com.alnolia.phone;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.image.ImageLoader;
import com.alnolia.log.Logger;
import com.alnolia.phone.user.AccountManager;
import com.alnolia.phone.user.User;
import com.xunlei.kankan.vivo.R;

import java.lang.ref.WeakReference;

public class UserInfoView extends RelativeLayout {
    private static final Logger LOG = Logger.getLogger(UserInfoView.class);

    private TextView nicknameView;
    private ImageView avatarView;

    private ImageLoader imageLoader;
    /**
     * One listener per view, created in the constructor, so registering and unregistering always
     * pass the same object to AccountManager.
     */
    private AccountManager.LoginListener userListener;

    public UserInfoView(Context context) {
        this(context, null);
    }

    public UserInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.menu_userinfo, this);
        avatarView = (ImageView) findViewById(R.id.avatar);
        nicknameView = (TextView) findViewById(R.id.tips);
        userListener = new WeakUserListener(this);
    }

    public void registerListener() {
        AccountManager.getInstance().addListener(userListener);
    }

    public void unregisterListener() {
        AccountManager.getInstance().removeListener(userListener);
    }

    /**
     * setImageLoader must have been called before a logged-in user with an avatar is shown. An
     * empty nickname or avatar leaves the previous text or image in place.
     */
    public void refresh() {
        AccountManager manager = AccountManager.getInstance();
        // While a login is in progress only the text changes, and the avatar keeps whatever it
        // showed before.
        if (manager.isLoggingIn()) {
            nicknameView.setText("正在登录...");
        } else {
            User user = manager.getCurrentUser();
            if (user != null) {
                if (!TextUtils.isEmpty(user.nickName)) {
                    nicknameView.setText(user.nickName);
                }
                if (!TextUtils.isEmpty(user.avatar)) {
                    imageLoader.display(user.avatar, avatarView);
                }
            } else {
                // Logged out: any background is cleared, and the default avatar and the login
                // label replace what an earlier signed-in state showed.
                avatarView.setBackgroundResource(0);
                avatarView.setImageResource(R.drawable.account_user_icon_normal);
                nicknameView.setText(R.string.login);
            }
        }
    }

    /**
     * The menu adapter supplies a loader here each time the row is bound.
     */
    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    // Holds the view weakly so the account listener does not leak it
    private static final class WeakUserListener implements AccountManager.LoginListener {
        private WeakReference<UserInfoView> viewRef;

        public WeakUserListener(UserInfoView userInfoView) {
            viewRef = new WeakReference<UserInfoView>(userInfoView);
        }

        /**
         * Every callback just redraws the view; once the view has been garbage-collected, events
         * are ignored.
         */
        private void refreshView() {
            UserInfoView userInfoView = viewRef.get();
            if (userInfoView != null) {
                userInfoView.refresh();
            }
        }

        @Override
        public void onLoginStart() {
            refreshView();
        }

        @Override
        public void onLoginStateChanged(int status) {
            refreshView();
        }

        @Override
        public void onUserLoggedIn(User user) {
            refreshView();
        }
    }
}
