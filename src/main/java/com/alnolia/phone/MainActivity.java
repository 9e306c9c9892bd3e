/*
 * Main screen: a sliding-menu activity. Its menu fragment picks channels, and its content frame
 * holds cached fragments that are shown or hidden rather than replaced. onCreate builds the menu
 * and a home recommendation fragment and starts update checks and IP-area detection. With no
 * network or on mobile data, it also opens the local video list shortly after. switchFragment is
 * the central path: it drops the downloaded-video, login and account fragments, then shows a
 * cached fragment by key or adds a new one. Back handling moves from the fragment back stack, to a
 * fresh home page, to opening the menu, to exiting.
 */
package com.alnolia.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.comscore.analytics.comScore;
import com.alnolia.app.BaseApplication;
import com.alnolia.log.Logger;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.account.AccountInfoFragment;
import com.alnolia.phone.config.ApiConstants;
import com.alnolia.phone.app.ActivityLifecycleRegistry;
import com.alnolia.phone.ipdetect.IpAreaDetector;
import com.alnolia.phone.channel.ChannelFragment;
import com.alnolia.phone.statistics.CrashCounter;
import com.alnolia.phone.task.DownloadTaskManager;
import com.alnolia.phone.download2.UpdateManager;
import com.alnolia.phone.local.DownloadedVideoFragment;
import com.alnolia.phone.login.LoginFragment;
import com.alnolia.phone.module.ModuleUpdater;
import com.alnolia.phone.network.MobileDataTipManager;
import com.alnolia.phone.recommend.RecommendFragment;
import com.alnolia.phone.user.AccountManager;
import com.alnolia.phone.util.DeviceUtils;
import com.alnolia.phone.util.PreferenceStore;
import com.alnolia.util.ScreenUtils;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tracking.analytics.AnalyticsTracker;
import com.xunlei.kankan.vivo.R;

import java.util.HashMap;
import java.util.Set;

public class MainActivity extends SlidingFragmentActivity  {
	private static final Logger LOG = Logger.getLogger(MainActivity.class);

	/**
	 * Main-thread handler for delayed work. onDestroy clears all its callbacks, so none run after
	 * the activity is gone.
	 */
	private Handler handler;
	private UpdateManager updateManager;
	private ModuleUpdater moduleUpdater;
	private MenuCallbacks menuController;

	/**
	 * True when the system re-created the activity, even though onCreate ignores the saved state
	 * itself.
	 */
	private boolean restored;

	/**
	 * Content fragments kept alive and toggled by show and hide, keyed as in switchFragment. The
	 * home fragment uses the key "android". Downloaded-video, login and account fragments are
	 * never stored here.
	 */
	private HashMap<String, Fragment> fragments = new HashMap<String, Fragment>();

	SlidingMenu.OnOpenedListener menuOpenedListener = new SlidingMenu.OnOpenedListener() {

		public void onOpened() {
			DeviceUtils.toggleSoftInput(getWindow().getDecorView(), true,
					MainActivity.this);
		}
	};
	
	/**
	 * Only a "local_fragment" request is handled. It opens the downloaded-video list, passing an
	 * optional "task" parcelable as the argument, and selects the local video entry in the menu.
	 * The extra is then removed, so handling the same intent again does nothing.
	 */
	private void handleIntent(final Intent intent) {
		String tagName = intent.getStringExtra("fragment");
		if ("local_fragment".equals(tagName)) {
			Fragment fragment = Fragment.instantiate(this,
					DownloadedVideoFragment.class.getName(), null);
			TaskInfo task = intent.getParcelableExtra("task");
			if (task != null) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("task", task);
				fragment.setArguments(bundle);
			}
			// switchFragment uses this fragment only for its class and builds a new instance from
			// the arguments.
			switchFragment(fragment, fragment.getArguments());
			((MenuFragment)menuController).selectChannel(getString(R.string.menu_local_video));
			intent.removeExtra("fragment");
		}
	}

	/**
	 * These three fragment kinds are added by tag and never cached. Removing them on each switch
	 * means a switch starts from the cached fragments only. The downloaded-video fragment has its
	 * refresh stopped before it is removed.
	 */
	private void removeStaleFragments(final FragmentManager fm) {
		FragmentTransaction transaction;
		if (fm.findFragmentByTag(DownloadedVideoFragment.class.getName()) != null) {
			((DownloadedVideoFragment) fm
					.findFragmentByTag(DownloadedVideoFragment.class.getName()))
					.stopRefresh();
			try {
				transaction = fm.beginTransaction();
				transaction
						.remove(fm.findFragmentByTag(DownloadedVideoFragment.class
								.getName())).commitAllowingStateLoss();
			} catch (Exception e) {
				transaction = fm.beginTransaction();
				transaction
						.remove(fm.findFragmentByTag(DownloadedVideoFragment.class
								.getName())).commitAllowingStateLoss();
			}
		}
		if (fm.findFragmentByTag(LoginFragment.class.getName()) != null) {
			transaction = fm.beginTransaction();
			transaction.remove(fm.findFragmentByTag(LoginFragment.class
					.getName())).commitAllowingStateLoss();
		}
		if (fm.findFragmentByTag(AccountInfoFragment.class.getName()) != null) {
			transaction = fm.beginTransaction();
			transaction.remove(
					fm.findFragmentByTag(AccountInfoFragment.class.getName()))
					.commitAllowingStateLoss();
		}
	}

	/**
	 * Hides every cached fragment except the one under tag. A null tag hides them all, which is
	 * used when a fragment that is not cached is shown. Each hide is committed in its own
	 * transaction.
	 */
	private void hideFragmentsExcept(final String tag) {
		FragmentManager fm = getSupportFragmentManager();
		Set<String> set = fragments.keySet();

		if (tag == null) {
			for (String key : set) {
				fm.beginTransaction().hide(fragments.get(key))
						.commitAllowingStateLoss();
			}
		} else {
			for (String key : set) {
				if (!tag.equals(key)) {
					fm.beginTransaction().hide(fragments.get(key))
							.commitAllowingStateLoss();
				}
			}
		}
	}
	
	/**
	 * When a manager singleton that onCreate needs is missing, the application is asked to build
	 * its managers.
	 */
	private void ensureAppInitialized() {
		if (DownloadTaskManager.getInstance() == null
				|| MobileDataTipManager.getInstance() == null
				|| MobileDataTipManager.getInstance() == null) {
			BaseApplication application = (BaseApplication) getApplication();
			application.initManagers();
		}
	}

	private void exitApp() {
		IpAreaDetector.getInstance().release();
		
		if (moduleUpdater != null) {
			moduleUpdater.stop();
		}

		finish();		
		getApplication().onTerminate();
	}

	public MenuCallbacks getMenuController() {
		return menuController;
	}

	/**
	 * Cached fragments are keyed by the "channel_tab_info" argument, or by the class name when there
	 * is none. A cached fragment is shown and all others are hidden; otherwise a new one is
	 * created.
	 */
	public void switchFragment(final Fragment fragment, final Bundle args) {
		Class<?> clazz = fragment.getClass();

		FragmentManager fm = getSupportFragmentManager();

		// Runs first, so switching to a downloaded-video, login or account fragment always creates
		// a new instance.
		removeStaleFragments(fm);

		String key = clazz.getName();
		// For example, two instances of one channel class with channel_tab_info "movie" and "tv"
		// are cached separately. Without the argument, every instance of a class shares the
		// class-name key.
		if (args != null && args.containsKey("channel_tab_info")) {
			key = args.getString("channel_tab_info");
		}

		// A key mapped to null counts as missing and gets a new fragment.
		if (!(fragments.containsKey(key) && fragments.get(key) != null)) {
			Fragment instantiatedFragment = Fragment.instantiate(this,
					clazz.getName(), args);
			// Cached fragments are added without a tag. The three transient kinds are tagged with
			// their class name so removeStaleFragments can find them, and they stay out of the
			// cache.
			if (clazz != DownloadedVideoFragment.class
					&& clazz != LoginFragment.class
					&& clazz != AccountInfoFragment.class) {
				try {
					// commit throws once the activity's state has been saved. The fallback commits
					// anyway and accepts that the change may be lost on restore.
					fm.beginTransaction()
							.add(R.id.content_frame, instantiatedFragment)
							.commit();
				} catch (Exception e) {
					fm.beginTransaction()
							.add(R.id.content_frame, instantiatedFragment)
							.commitAllowingStateLoss();
				}
				fragments.put(key, instantiatedFragment);
				hideFragmentsExcept(key);
			} else {
				try {
					fm.beginTransaction()
							.add(R.id.content_frame, instantiatedFragment,
									clazz.getName()).commit();
				} catch (Exception e) {
					fm.beginTransaction()
							.add(R.id.content_frame, instantiatedFragment,
									clazz.getName()).commitAllowingStateLoss();
				}
				hideFragmentsExcept(null);
			}
		} else {
			Set<String> keys = fragments.keySet();
			// Walks the whole cache: the matching fragment is shown and every other one is hidden,
			// each in its own transaction.
			for (String k : keys) {
				if (key.equals(k)) {
					try {
						fm.beginTransaction().show(fragments.get(k)).commit();
						if (fragments.get(k) instanceof ChannelFragment) {
							((ChannelFragment) fragments.get(k)).onShow();
						}
					} catch (Exception e) {
						fm.beginTransaction().show(fragments.get(k))
								.commitAllowingStateLoss();
					}

					// The title comes from the "TITLE" argument. It goes into the custom action
					// bar view's title text when that view exists, otherwise into the standard
					// action bar title. Without arguments the title is left unchanged.
					View customView = this.getActionBar().getCustomView();
					if (customView != null) {
						TextView title = (TextView) customView
								.findViewById(R.id.actionbar_title);
						if (title != null && args != null) {
							title.setText(args.getCharSequence("TITLE"));
						}
					} else if (args != null) {
						getSupportActionBar().setTitle(args.getCharSequence("TITLE"));
					}
				} else {
					try {
						fm.beginTransaction().hide(fragments.get(k)).commit();
					} catch (Exception e) {
						fm.beginTransaction().hide(fragments.get(k))
								.commitAllowingStateLoss();
					}
				}
			}
		}

		// The sliding menu returns to the content after 50 ms, posted on the handler that
		// onDestroy clears.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getSlidingMenu().showContent();
			}
		}, 50);

		getSupportActionBar().show();

		// With no signed-in user, the stored login password is cleared on every switch.
		if (AccountManager.getInstance().getCurrentUser() == null) {
			PreferenceStore.getInstance(this).setLoginPassword("");
		}
	}	

	protected void addMenuItems(final Menu menu) {
		menu.add(0, 102, 0, R.string.menu_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}

	public void setMenuController(final MenuCallbacks controller) {
		menuController = controller;
	}

	public boolean isRestored() {
		return restored;
	}

	@Override
	public void onBackPressed() {
		LOG.debug("onBackPressed.");
		FragmentManager fm = getSupportFragmentManager();
		// With a back stack, the default handling pops it. Otherwise, an open menu sends the user
		// to the home screen. A visible channel fragment is replaced by a fresh home page.
		// Anything else opens the menu.
		if (fm.getBackStackEntryCount() == 0) {
			if (getSlidingMenu().isMenuShowing()) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			} else {
				Fragment fragment = fm
						.findFragmentById(R.id.content_frame);
				if (fragment instanceof ChannelFragment 
						&& ((ChannelFragment) fragment).getVisibleToUser()) {
					FragmentTransaction transaction = fm
							.beginTransaction();
					RecommendFragment home = new RecommendFragment();
					transaction
						.replace(R.id.content_frame, home)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
						.commit();
					// The replace removes every cached fragment; the new home page is cached as in
					// onCreate.
					fragments.clear();
					fragments.put("android", home);
					((MenuFragment) fm
							.findFragmentById(R.id.menu_frame)).selectDefault();
					getSlidingMenu().setSlidingEnabled(true);
				} else {
					getSlidingMenu().showMenu(true);
				}
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Saved fragments are not re-created: the content below is built as on a first start.
		super.onCreate(null);
		restored = savedInstanceState != null;
		ActivityLifecycleRegistry.getInstance().register(this);
		handler = new Handler();
		ScreenUtils.init(this);

		setContentView(R.layout.content_frame);
		setBehindContentView(R.layout.menu_frame);
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		final MenuFragment menuFragment = new MenuFragment();
		setMenuController(menuFragment);
		transaction.replace(R.id.menu_frame, menuFragment);

		RecommendFragment fragment = new RecommendFragment();
		// The home fragment goes into the same transaction as the menu and is cached under
		// "android", the same key onBackPressed uses when it resets the cache.
		transaction.add(R.id.content_frame, fragment);
		transaction.commit();

		fragments.put("android", fragment);

		// Must run before the MobileDataTipManager and DownloadTaskManager calls below, which use
		// those singletons.
		ensureAppInitialized();

		// With no network or on mobile data, a toast names the reason and the local video list
		// opens 50 ms later through the menu fragment.
		if (MobileDataTipManager.getInstance().hasActiveNetwork() == false
				|| MobileDataTipManager.getInstance().isMobileDataConnected()) {
			if (MobileDataTipManager.getInstance().hasActiveNetwork() == false)
				DeviceUtils
						.showToast(this, "无网络，将进入离线列表", Toast.LENGTH_LONG);
			else
				DeviceUtils.showToast(this, "当前为移动网络，将进入离线列表",
						Toast.LENGTH_LONG);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					menuFragment.openLocalVideo();
				}
			}, 50);
		}

		SlidingMenu slidingMenu = getSlidingMenu();
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.sliding_menu_shade);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setOnOpenedListener(menuOpenedListener);

		updateManager = new UpdateManager(this);
		// The app update check runs only when ApiConstants reports it enabled for this context.
		if (ApiConstants.isEnabled(this, 1)) {
			updateManager.checkUpdate(true);
		}

		IpAreaDetector.getInstance().startDetection();

		// Module updates are checked only on Wi-Fi, and that branch also pauses all download
		// tasks.
		if (MobileDataTipManager.getInstance().isWifiConnected(this)) {
			LOG.debug("it isn't moblie network.");
			moduleUpdater = new ModuleUpdater(this);
			moduleUpdater.checkUpdate();
			DownloadTaskManager.getInstance().pauseAll();
		} else {
			LOG.debug("it is moblie network.");
		}
		
		// The launch intent is handled after the first global layout, once the committed fragments
		// are in place. The listener removes itself, so this happens only once.
		getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
				handleIntent(getIntent());
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		addMenuItems(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ExitDialogHelper.getInstance().dismissDialog();
		updateManager.cancel();
		// Cancels any pending menu, local-video and crash-report runnables.
		handler.removeCallbacksAndMessages(null);
		ActivityLifecycleRegistry.getInstance().unregister(this);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Fragment fragment = getSupportFragmentManager()
					.findFragmentById(R.id.content_frame);
			if (fragment instanceof DownloadedVideoFragment) {
				DownloadedVideoFragment localVideoFragment = (DownloadedVideoFragment) fragment;
				if (localVideoFragment.isEditing()) {
					localVideoFragment.cancelEditMode();
					return true;
				} else {
					return super.onKeyDown(keyCode, event);
				}
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The first auto-repeat of a held menu key is consumed. Other menu key events go to
			// the default handling.
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 1) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getSlidingMenu().isMenuShowing()) {
				// Back while the menu is open exits. With collected download tasks, only the
				// detector and module updater are stopped and all activities finished. Otherwise
				// the full exitApp path runs.
				if (DownloadTaskManager.getInstance().collectTasks()
						.size() > 0) {
					IpAreaDetector.getInstance().release();
					if (moduleUpdater != null) {
						moduleUpdater.stop();
					}
					ActivityLifecycleRegistry.getInstance().release();
				} else {
					getSlidingMenu().showContent(false);
					exitApp();
				}
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
		// Intents delivered to the already running activity are handled at once, without waiting
		// for a layout pass.
		handleIntent(intent);
		super.onNewIntent(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// The home/up button closes an open menu. Otherwise it pops the back stack, or opens the
		// menu when the stack is empty.
		case android.R.id.home:
			if (getSlidingMenu().isMenuShowing()) {
				toggle();
			} else {
				FragmentManager manager = getSupportFragmentManager();
				if (manager.getBackStackEntryCount() > 0) {
					manager.popBackStack();
				} else {
					toggle();
				}
			}
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsTracker.onPause(this);
		comScore.onExitForeground();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Crash reports are sent one second after each resume.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				CrashCounter.getInstance(getApplicationContext())
						.reportCrashes();
			}
		}, 1000);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume shows the content rather than the menu, without animation.
		if (getSlidingMenu().isMenuShowing()) {
			getSlidingMenu().showContent(false);
		}
		AnalyticsTracker.onResume(this);
		comScore.onEnterForeground();
	}
}
