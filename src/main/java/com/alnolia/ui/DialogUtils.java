/*
 * Builds and shows an AlertDialog at once and returns nothing, so callers cannot dismiss it
 * themselves.
 */
package com.alnolia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.xunlei.kankan.vivo.R;

/**
 * 简单提示对话框
 */
public class DialogUtils {

    /**
     * 显示带标题、内容和“确定”按钮的对话框；listener 为 null 时点确定只关闭对话框
     */
    public static void showDialog(Context context, String title, String message,
            DialogInterface.OnClickListener listener) {
        // context must be able to show a window, usually an Activity.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .create();
        dialog.show();
    }
}
