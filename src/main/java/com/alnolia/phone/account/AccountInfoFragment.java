/*
 * Shows the signed-in user's name, avatar and VIP status with a logout button, and places a
 * purchase-record fragment in a child container. onCreateView inflates the layout, binds views,
 * the listener and the user info, then starts VipStateTask. The task reads the VIP state from
 * VipStateCache, or fetches it through DataProxy on a background thread, and renders it on the UI
 * thread. onDestroy cancels the task, and showVipState draws nothing once the task is cancelled.
 * The options menu adds search and play-record items, sends id 99 to the host's menu callbacks and
 * removes id 102.
 */
package com.alnolia.phone.account;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.log.Logger;
import com.alnolia.phone.BaseFragment;
import com.alnolia.phone.CircleImageView;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.MenuCallbacks;
import com.alnolia.phone.buyrecord.BuyRecordFragment;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.VipState;
import com.alnolia.phone.login.LoginFragment;
import com.alnolia.phone.user.AccountManager;
import com.alnolia.phone.user.User;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

/**
 * 带购买记录
 */
public class AccountInfoFragment extends BaseFragment {
	
	private static final Logger logger = Logger.getLogger(AccountInfoFragment.class);
	
	// UI
	private CircleImageView userIcon;
	private TextView userName;
	private TextView buyType;
	private TextView validTime;
	private Button logoutButton;
	
	// Task
	private VipStateTask vipStateTask;
	
	//控制
	private MenuCallbacks menuCallbacks;
	
	/**
	 * The two VIP labels start invisible, so nothing about VIP shows until showVipState receives a
	 * non-null state.
	 */
	private void initViews(View view) {
		userIcon = (CircleImageView) view.findViewById(R.id.account_user_icon);
		userName = (TextView) view.findViewById(R.id.account_usre_name);
		buyType = (TextView) view.findViewById(R.id.account_buy_type);
		validTime = (TextView) view.findViewById(R.id.account_avalible_time);
		logoutButton = (Button) view.findViewById(R.id.account_logout_btn);
		buyType.setVisibility(View.INVISIBLE);
		validTime.setVisibility(View.INVISIBLE);
	}

	/**
	 * With no signed-in user the views keep their layout defaults. The avatar is loaded only for a
	 * non-empty URL, with the normal icon set as both background and loader placeholder.
	 */
	private void bindUserInfo() {
		User user = AccountManager.getInstance().getCurrentUser();
		if (user != null) {
			userName.setText(user.nickName);
			String avatar = user.avatar;
			if (!TextUtils.isEmpty(avatar)) {
				userIcon.setBackgroundResource(R.drawable.account_user_icon_normal);
				getImageLoader(R.drawable.account_user_icon_normal).displayImage(
						avatar, userIcon);
			}
		}
	}
	
	private void bindListeners(){
		logoutButton.setOnClickListener(new LogoutClickListener());
	}
	
	/**
	 * Logout clears the account before the screens are swapped, so the login screen never opens
	 * while this user is still current.
	 */
	private class LogoutClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Logout from current account
			AccountManager.getInstance().logout();

			removeFragment(AccountInfoFragment.class, null);
			openFragment(LoginFragment.class, null);
		}

	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must be MainActivity, or this cast throws ClassCastException.
		menuCallbacks = ((MainActivity)activity).getMenuController();
		
		// A new BuyRecordFragment replaces whatever already sits in the container on each attach,
		// so reattaching does not stack copies.
		BuyRecordFragment recordFrg = new BuyRecordFragment();
		getFragmentManager().beginTransaction()
				.replace(R.id.view_buyrecord_container, recordFrg)
				.commit();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		addSearchMenu(menu);
		addPlayRecordMenu(menu);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_info_layout, container, false);
		initViews(view);
		bindListeners();
		bindUserInfo();
		// Load user's vip information
    	vipStateTask = new VipStateTask();
    	// Before Honeycomb, execute() already runs tasks in parallel. From Honeycomb on it runs
    	// them one at a time, so the thread pool is chosen to keep this load from queuing behind
    	// other tasks.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
    		vipStateTask.execute();
    	}else{
    		vipStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the fetch, and showVipState checks isCancelled, so a late
		// result is not drawn into views of a destroyed fragment.
		vipStateTask.cancel(true);
		vipStateTask = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// Item 99 opens the local videos through the host's menu. Every other id goes to the base
		// class.
		case 99:
			menuCallbacks.openLocalVideo();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared, so item 102 never appears on this screen.
		menu.removeItem(102);
	};

    @Override
    public void onResume() {
      super.onResume();
      // Set in onResume rather than once, so the title comes back when the user returns to this
      // screen.
      setActionBarTitleRes(R.string.account_info);
    }
	
	private class VipStateTask extends AsyncTask<Void, Void, VipState>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * Checks the cache first and fetches only on a miss. Only a non-null result is cached, so
		 * a failed fetch is retried on the next load. With no user it returns null and nothing is
		 * shown.
		 */
		protected VipState loadVipState(Void... params) {
			User user = AccountManager.getInstance().getCurrentUser();
			VipState result = null;
			if (user != null) {
				result = VipStateCache.getInstance().getVipState(user);
				if (result == null) {
					result = DataProxy.getInstance().getVipState(AccountInfoFragment.this.getActivity(), user);
					if (result != null) {
						VipStateCache.getInstance().putVipState(user, result);
					}
				}
			}
			return result;
		}
		
		/**
		 * Three outcomes. A mobile VIP shows buyType with its layout text and hides the date
		 * entirely (GONE). Any other VIP shows the expiry date with one suffix if still valid, or
		 * a different wording around it if expired. A non-VIP gets only buyType, with fixed text.
		 */
		protected void showVipState(VipState vipState) {
			if (!this.isCancelled() && vipState != null) {
				if (hasVip(vipState)) {
					buyType.setVisibility(View.VISIBLE);
					validTime.setVisibility(View.VISIBLE);
					if (vipState.data.isVipMobile > 0) {
						validTime.setVisibility(View.GONE);
					} else if (!isVipExpired(vipState)) {
						validTime.setText(vipState.data.expireDate + "\u5230\u671f");
					} else {
						validTime.setText("\u5df2\u4e8e" + vipState.data.expireDate + "\u8fc7\u671f");
					}
				} else {
					buyType.setVisibility(View.VISIBLE);
					buyType.setText("\u672a\u5f00\u901a\u5f71\u89c6VIP\uff08\u8bf7\u8bbf\u95eevip.example\u5f00\u901a\uff09");
				}
			}
		}
		
		@Override
		protected VipState doInBackground(Void... params) {
			return loadVipState((Void []) params);
		}

		@Override
		protected void onPostExecute(VipState result) {
			showVipState(result);
		}
		
		/**
		 * A null data block counts as no VIP, which also keeps showVipState from reading data
		 * fields in the VIP branch.
		 */
		private boolean hasVip(VipState vipState) {
			if (vipState.data != null && 
				(vipState.data.type > 0 || vipState.data.isVipMobile > 0)) {
				return true;
			}
			return false;
		}
		
		/**
		 * A missing expiry or current date counts as not expired. Otherwise both strings are
		 * parsed as yyyy-MM-dd, and a comparison result of zero or less counts as expired.
		 */
		private boolean isVipExpired(VipState vipState) {
			String currentDate = vipState.data.currentTime;
			String expireDate = vipState.data.expireDate;
			if (TextUtils.isEmpty(expireDate) || TextUtils.isEmpty(currentDate)) {
		    	return false;
		    }
		    long days = DeviceUtils.compareDates(expireDate,
		    					currentDate, "yyyy-MM-dd");
		    return days <= 0;
		}
	}
	
}
