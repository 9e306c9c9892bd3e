/*
 * Shows an account and password form, sends it through the shared AccountManager and replaces
 * itself with AccountInfoFragment once a login succeeds. The login listener is added in onResume
 * and removed in onPause, so login callbacks reach this fragment only while it is visible.
 * onResume also fills in saved credentials and matches the progress dialog to any login already
 * running. initViews, run from onCreateView, creates the dialog that the listener callbacks and
 * onDestroy use. An empty password is sent as null when saved credentials exist.
 */
package com.alnolia.phone.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.log.Logger;
import com.alnolia.phone.BaseFragment;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.MenuCallbacks;
import com.alnolia.phone.account.AccountInfoFragment;
import com.alnolia.phone.network.MobileDataTipManager;
import com.alnolia.phone.user.AccountManager;
import com.alnolia.phone.user.User;
import com.alnolia.phone.util.PreferenceStore;
import com.xunlei.kankan.vivo.R;

/**
 * 登录界面内容Fragment。
 */
public class LoginFragment extends BaseFragment {
    private static final Logger logger = Logger.getLogger(LoginFragment.class);

    private EditText accountInput;

    private Button loginButton;

    private AccountManager accountManager;

    private EditText passwordInput;

    private ProgressDialog progressDialog;
    private MenuCallbacks sideMenu;

    /**
     * Login callbacks from AccountManager. Every outcome dismisses the dialog that onLoginStart
     * shows.
     */
    private final AccountManager.LoginListener loginListener = new AccountManager.LoginListener() {

        @Override
        public void onLoginStart() {
            progressDialog.show();
        }

        @Override
        public void onLoginStateChanged(int errCode) {
            progressDialog.dismiss();
            // Only codes 1 and 2 show a message; any other code just closes the dialog.
            switch (errCode) {
                case 1:
                    showToast("用户名或者密码错误", Toast.LENGTH_LONG);
                    break;
                case 2:
                    showToast("网络错误", Toast.LENGTH_LONG);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onUserLoggedIn(User currentUser) {

            progressDialog.dismiss();
            // On success the form is swapped for the account screen.
            removeFragment(LoginFragment.class, null);
            addFragment(AccountInfoFragment.class, null);
        }
    };

    private final OnClickListener loginClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            // The keyboard is hidden for both inputs before validation, whatever the outcome.
            manager.hideSoftInputFromWindow(passwordInput.getApplicationWindowToken(), 0);
            manager.hideSoftInputFromWindow(accountInput.getApplicationWindowToken(), 0);

            // Blocks a second submission while one is in flight; the user only gets a reminder
            // toast.
            if (!AccountManager.getInstance().isLoggingIn()) {
                doLogin();
            } else {
                showToast("正在登录...", Toast.LENGTH_SHORT);
            }

        }
    };

    private void initViews(View contentView) {

        loginButton = (Button)contentView.findViewById(R.id.login_submit);
        accountInput = (EditText)contentView.findViewById(R.id.account);
        passwordInput = (EditText)contentView.findViewById(R.id.password);
        loginButton.setOnClickListener(loginClickListener);

        // A new dialog is created for each view. Cancelling it with the back key does not call
        // AccountManager here; it only triggers the activity's back navigation.
        progressDialog = new ProgressDialog(getActivity(), R.style.Theme_KankanDialog);
        progressDialog.setProgressDrawable(this.getResources().getDrawable(R.drawable.media_player_waiting_bg));

        progressDialog.setMessage("正在登录...");
        progressDialog.setCancelable(true); // 设置进度条是否可以按退回键取消

        // 取消进度对话框时返回上一页
        progressDialog.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                getActivity().onBackPressed();
            }
        });

        // 设置点击外区域是否取消
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 复原用户名密码选项，如果有上一次使用的用户名密码，复原。
     */
    private void restoreAccount() {

        String account = AccountManager.getInstance().getLastUsername();
        // When a last username exists, focus moves to the password field so only the password is
        // left to type.
        if (!TextUtils.isEmpty(account)) {
            accountInput.setText(account);
            accountInput.clearFocus();
            passwordInput.requestFocus();
        }

        if (AccountManager.getInstance().hasSavedCredentials()) {
            // The hint marks the password as optional; doLogin accepts an empty password in this
            // case.
            passwordInput.setHint("（未更改）");
        }

        // A stored password, when present, fills the field, so the hint is not shown.
        String pwd = PreferenceStore.getInstance(getActivity()).getLoginPassword();
        if (null != pwd && !pwd.equals("")) {
            passwordInput.setText(pwd);
        }

    }

    /**
     * 将用户名密码提交给accountManager.login
     */
    private void doLogin() {
        // Only the account is trimmed; the password is used as typed, including leading or
        // trailing spaces.
        String account = accountInput.getText().toString().trim();

        String password = passwordInput.getText().toString();
        boolean hasSavedCredentials = AccountManager.getInstance().hasSavedCredentials();

        if (TextUtils.isEmpty(account)) {
            accountInput.requestFocus();
            showToast("请输入用户名", Toast.LENGTH_SHORT);
        } else if (TextUtils.isEmpty(password) && !hasSavedCredentials) {
            passwordInput.requestFocus();
            showToast("请输入密码", Toast.LENGTH_SHORT);
        } else {
            MobileDataTipManager mobileDataTipManager = MobileDataTipManager.getInstance();
            String thePassword;
            // Without an active network the user gets a toast and nothing is sent.
            if (mobileDataTipManager.hasActiveNetwork()) {
                // Example: saved credentials exist and the field is empty, so login receives null
                // instead of "".
                if (hasSavedCredentials && TextUtils.isEmpty(password)) {
                    thePassword = null;
                } else {
                    thePassword = password;
                }
                accountManager.login(account, thePassword);
            } else {
                showToast("没有可用网络", Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a MainActivity, or this cast throws when the fragment is
        // attached.
        sideMenu = ((MainActivity)activity).getMenuController();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for doLogin, onPause and the login click path.
        accountManager = AccountManager.getInstance();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        addSearchMenu(menu);
        addPlayRecordMenu(menu);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.login_fragment, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on onCreateView having created the dialog.
        progressDialog.dismiss();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Item 99 is handled here through the side menu; all other items go to the base class,
            // whose result is returned.
            case 99:
                sideMenu.openLocalVideo();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        accountManager.removeListener(loginListener);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Item 102 is removed from the menu each time before it is shown.
        menu.removeItem(102);
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitleRes(R.string.account_info);
        AccountManager acMgr = AccountManager.getInstance();
        if (acMgr != null) {
            // Restoring only when no login is running keeps the values typed for that login.
            if (!acMgr.isLoggingIn()) {
                restoreAccount();
            }
            acMgr.addListener(loginListener);
            // Login events are missed while paused, so the dialog is shown or dismissed here to
            // match the current state.
            if(acMgr.isLoggingIn()){
                progressDialog.show();
            }else{
                progressDialog.dismiss();
            }
            // A user who is already logged in is sent straight to the account screen on every
            // resume.
            if (acMgr.isLoggedIn()) {
                addFragment(AccountInfoFragment.class, null);
                removeFragment(LoginFragment.class, null);
            }
        }
    }
    
}
