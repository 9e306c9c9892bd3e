/*
 * Wraps a native member service in one lazily created instance. Construction runs the native init,
 * and login, logout and getMemberInfo go straight to native code. Native code reports results back
 * through onMemberNotify, which turns event codes into calls on the one registered MemberListener.
 * The listener can be set or replaced at any time, and events that arrive while it is null are
 * only logged.
 */
package com.alnolia.mediaserver.member;

import com.alnolia.log.Logger;

public class MemberManager {
	public static final int ERROR_SUCCESS = 0;

	public static final int ERROR_INVALID_USERNAME = 2;
	public static final int ERROR_INVALID_PASSWORD = 3;

	/**
	 * Event codes that native code passes to onMemberNotify. Any other code reaches the default
	 * branch and is ignored.
	 */
	private static final int EVENT_LOGIN_SUCCESS = 0;
	private static final int EVENT_LOGIN_FAILED = 1;
	private static final int EVENT_KICK_OUT = 3;
	private static final int EVENT_NEED_RELOGIN = 4;

	private static final Logger LOG = Logger.getLogger(MemberManager.class);

	/**
	 * Created on the first getInstance call. The method is synchronized so two threads cannot each
	 * create an instance and run the native init twice.
	 */
	private static MemberManager sInstance = null;

	private MemberListener mMemberListener;

	private MemberManager() {
		init();
	}

	public synchronized static MemberManager getInstance() {
		if (sInstance == null) {
			sInstance = new MemberManager();
		}
		return sInstance;
	}

	private native void init();

	public native String getMemberInfo();

	public native void login(String account, String password);

	public native void logout();

	// Called from native code.
	private void onMemberNotify(final int what, final int param) {
		LOG.debug("member notify. event={} errorCode={}", what, param);
		switch (what) {
		case EVENT_LOGIN_SUCCESS:
			if (mMemberListener != null) {
				mMemberListener.onLoginSuccess();
			}
			break;
		case EVENT_LOGIN_FAILED:
			if (mMemberListener != null) {
				// param is forwarded only for a failed login, as the error code. The other events
				// ignore it.
				mMemberListener.onLoginFailed(param);
			}
			break;
		case EVENT_KICK_OUT:
			if (mMemberListener != null) {
				mMemberListener.onKickOut();
			}
			break;
		case EVENT_NEED_RELOGIN:
			if (mMemberListener != null) {
				mMemberListener.onNeedRelogin();
			}
			break;
		default:
			break;
		}
	}

	public void setMemberListener(final MemberListener listener) {
		mMemberListener = listener;
	}

	public interface MemberListener {
		public void onLoginSuccess();

		public void onLoginFailed(int errorCode);

		public void onKickOut();

		public void onNeedRelogin();
	}
}
