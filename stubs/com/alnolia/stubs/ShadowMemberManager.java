package com.alnolia.stubs;

import com.alnolia.mediaserver.member.MemberManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import java.lang.reflect.Method;

import server.BackendServer;

/**
 * Stand-in for the native sign-in layer that com.alnolia.mediaserver.member.MemberManager binds
 * (its native init, login, logout and getMemberInfo): a Robolectric shadow (robolectric.properties
 * "shadows=") that checks the account and password against the replacement server's user data
 * and reports the result through onMemberNotify from a worker thread, as the native layer did:
 * (0, 0) on success, else (1, ERROR_INVALID_USERNAME or ERROR_INVALID_PASSWORD).
 */
@Implements(value = MemberManager.class, isInAndroidSdk = false)
public class ShadowMemberManager {

	@RealObject
	private MemberManager realManager;

	private volatile String memberInfo;

	@Implementation
	protected void init() {
		memberInfo = null;
	}

	@Implementation
	protected void login(final String account, final String password) {
		memberInfo = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String answer = BackendServer.checkLogin(account, password);
				if (answer.startsWith("{")) {
					memberInfo = answer;
					notifyMember(0, MemberManager.ERROR_SUCCESS);
				} else {
					notifyMember(1, Integer.parseInt(answer));
				}
			}
		}, "member-login").start();
	}

	@Implementation
	protected void logout() {
		memberInfo = null;
	}

	@Implementation
	protected String getMemberInfo() {
		return memberInfo;
	}

	private void notifyMember(int what, int param) {
		try {
			Method notify = MemberManager.class.getDeclaredMethod("onMemberNotify", int.class, int.class);
			notify.setAccessible(true);
			notify.invoke(realManager, what, param);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
