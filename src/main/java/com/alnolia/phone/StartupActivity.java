/*
 * Runs the launch screen: it may first show a data-charge notice, then after a short delay
 * initialises the application, sends a start report, runs two background tasks and opens
 * MainActivity. loadTask gathers device details, sets up screen metrics and loads the home page,
 * while waitTask sleeps and then waits a bounded time for loadTask before calling enterMain, so
 * the main screen opens whether or not loading succeeded. Back cancels waitTask and shows the exit
 * dialog instead, and onDestroy cancels both tasks.
 */
package com.alnolia.phone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.tracking.analytics.AnalyticsTracker;
import com.alnolia.app.BaseApplication;
import com.alnolia.util.ScreenUtils;
import com.alnolia.log.Logger;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.statistics.ReportSender;
import com.alnolia.phone.statistics.StartStatistics;
import com.alnolia.phone.util.DeviceUtils;
import com.alnolia.phone.util.PreferenceStore;
import com.xunlei.kankan.vivo.R;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 启动界面
 */
public class StartupActivity extends Activity {

            
    private static final Logger LOG = Logger.getLogger(StartupActivity.class);// 日志标识

    /**
     * Non-null while the notice is showing; showNetFlowDialog tests it to avoid a second dialog
     * and each button resets it in finally.
     */
    private AlertDialog netFlowDialog = null;// 流量提示对话框
    
    /**
     * Built by buildDialogView and read by the OK button to decide whether to store the never-show
     * preference.
     */
    private CheckBox netFlowCheckBox;// 不再提示选项

    
    /**
     * 收到延时的启动消息后初始化应用并启动加载任务与等待任务
     */
    private Handler startupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 1000, which scheduleStartup posts, starts the sequence; init runs on
            // the main thread before either task starts.
            if (msg.what == 1000) {
                ((BaseApplication) getApplication()).init();
                ReportSender.getInstance().report(new StartStatistics(StartupActivity.this));
                // From Honeycomb on the tasks go to the thread pool, so both run at once and
                // waitTask's sleep overlaps the load instead of starting after it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    loadTask.execute();
                    waitTask.execute();
                } else {
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    waitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    };

    /**
     * 加载Loading页并完成启动内容加载<br>
     * {@link AsyncTask}
     */
    private final AsyncTask<Void, Void, Boolean> loadTask = new AsyncTask<Void, Void, Boolean>() {

        /**
         * {@inheritDoc}
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            DeviceUtils.getMacAddress(StartupActivity.this);
            DeviceUtils.getVersionName(StartupActivity.this);
            DeviceUtils.getDeviceId(StartupActivity.this);
            ScreenUtils.setup(StartupActivity.this);
            DataProxy.getInstance().loadHomePage();
            // True only when a home page is present afterwards; the value is only logged and
            // startup continues either way.
            return DataProxy.getInstance().getHomePage() != null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }

        protected void onResult(Boolean result) {
            LOG.info("startup task complete. ready={}", result);
        }
    };
    
    /**
     * loadtask后台任务等待
     */
    private final AsyncTask<Void, Void, Void> waitTask = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
            return waitForLoad(params);
        }

        /**
         * 等待加载完成<br>
         * 在此之前，确保loadTask已经被调用
         */
        protected Void waitForLoad(Void... params) {
            // Timing example: with the 300 ms post delay, the main screen opens about 3.3 s after
            // scheduling if the load ends within the sleep, and after about 10.3 s if get times
            // out at 7 s. Every exception is logged and swallowed.
            try {
                Thread.sleep(3000);
                loadTask.get(7, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOG.warn("interrupted.");
            } catch (ExecutionException e) {
                LOG.warn(e);
            } catch (TimeoutException e) {
                LOG.warn("timeout.");
            } catch (CancellationException c) {
                LOG.warn("AsyncTask has cancled ");
            }
            return null;
        };

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        protected void onPostExecute(Void result) {
            // AsyncTask skips onPostExecute for a cancelled task, so once handleBackPressed or
            // onDestroy cancels waitTask, enterMain is not reached from here.
            onWaitDone(result);
        };

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected void onWaitDone(Void result) {
                enterMain();
        };
    };

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup);
        // With the never-show preference set, the notice is skipped and startup is scheduled at
        // once.
        if (!PreferenceStore.getInstance(this).isNetFlowTipNever()) {// 用户是否永久关闭流量提示
            showNetFlowDialog(this);
        } else {
            scheduleStartup();
        }
    }

    /**
     * 显示提示用户流量费用的对话框
     * 
     * @param context
     */
    private void showNetFlowDialog(Context context) {
        if (netFlowDialog == null && !isFinishing()) {
            // The Builder constructor taking a theme exists only from API 11, hence the version
            // check.
            netFlowDialog = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                    ? new AlertDialog.Builder(context)
                    : new AlertDialog.Builder(context, R.style.Theme_KankanDialog))
                    .setTitle(R.string.app_name).setMessage(R.string.tips_net_flow)
                    .setNegativeButton(R.string.ok, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                                // The box starts checked, so pressing OK without touching it
                                // stores the preference and the notice is skipped at later
                                // launches.
                                if (netFlowCheckBox.isChecked()) {
                                    PreferenceStore.getInstance(StartupActivity.this)
                                            .setNetFlowTipNever(true);// 用户永久关闭流量提示
                                }
                                scheduleStartup();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                netFlowDialog = null;
                            }
                        }
                    })
                    .setPositiveButton(R.string.exit_menu_quit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                            exitApp();
                        } catch (Exception e) {
                          e.printStackTrace();
                        } finally {
                            netFlowDialog = null;
                            }
                        }}).setView(buildDialogView()).setCancelable(false).create();
            // setCancelable(false) means Back cannot close the notice; the user must choose OK to
            // continue or quit to exit.
            netFlowDialog.show();
        }
    }

    /**
     * 延时发送启动消息
     */
    private void scheduleStartup() {
        startupHandler.sendEmptyMessageDelayed(1000, 300);
    }
    private void handleBackPressed() {

        // Cancelling waitTask stops the automatic enterMain, so from here the dialog's second
        // Runnable is what opens the main screen; loadTask keeps running.
        waitTask.cancel(true);
        ExitDialogHelper.getInstance().showExitDialog(this, new Runnable() {

            @Override
            public void run() {
                exitApp();
            }
        }, new Runnable() {

            @Override
            public void run() {
                enterMain();
            }
        });
    }


    private View buildDialogView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        netFlowCheckBox = new CheckBox(this);
        netFlowCheckBox.setChecked(true);
        netFlowCheckBox.setText(R.string.tips_net_flow_tip_nerver);
        layout.addView(netFlowCheckBox);
        return layout;
    }

    private void exitApp() {
        finish();
        getApplication().onTerminate();
    }

    /**
     * Finishing first removes the launch screen, so Back from MainActivity does not return to it.
     */
    private void enterMain() {
        finish();
        startActivity(new Intent(StartupActivity.this, MainActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ExitDialogHelper.getInstance().dismissDialog();
        // cancel(true) also interrupts a running task, which wakes waitTask from its sleep or get.
        loadTask.cancel(true);
        waitTask.cancel(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.onResume(this);
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

}
