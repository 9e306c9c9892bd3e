/*
 * Shows a quit-confirmation dialog, with its theme and wording taken from resources, and runs the
 * caller's confirm or cancel action when a button is tapped. One shared instance remembers the
 * last dialog it showed, so dismissDialog can close it later.
 */
package com.alnolia.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.alnolia.log.Logger;
import com.xunlei.kankan.vivo.R;

public class ExitDialogHelper {

    /**
     * Created lazily on the first getInstance call and shared by every caller after that.
     */
    private static ExitDialogHelper instance;
    private static final Logger LOG = Logger.getLogger(ExitDialogHelper.class);

    /**
     * The last dialog shown, or null before the first one; dismissDialog only ever acts on this
     * dialog.
     */
    private Dialog dialog = null;

    public static ExitDialogHelper getInstance() {
        if (instance == null) {
            instance = new ExitDialogHelper();
        }
        return instance;
    }

    /**
     * Builds and shows a new dialog on every call and replaces the remembered one. Each button
     * dismisses the dialog only while the activity is not finishing, then runs its action. A null
     * action is allowed and is simply skipped.
     */
    private void buildExitDialog(final Activity activity, final Runnable confirmRun, final Runnable cancelRun) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_KankanDialog);
        builder.setTitle(R.string.exit_menu_quit);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!activity.isFinishing())
                    dialog.dismiss();
                if (confirmRun != null) {
                    confirmRun.run();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!activity.isFinishing())
                    dialog.dismiss();
                if (cancelRun != null) {
                    cancelRun.run();
                }
            }
        });
        builder.setMessage(R.string.quit_info);
        dialog = builder.create();
        dialog.show();
    }

    public void showExitDialog(final Activity activity, final Runnable confirmRun, final Runnable cancelRun) {
        buildExitDialog(activity, confirmRun, cancelRun);
    }

    /**
     * Does nothing when no dialog has been shown yet or the last one is already closed.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
