/*
 * Base screen: initialises the application, then shows the content_frame layout. Subclasses call
 * showFragment to fill it.
 */
package com.alnolia.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.alnolia.app.BaseApplication;
import com.xunlei.kankan.vivo.R;

/**
 * 二级界面基类：界面只含 content_frame，内容由一个 Fragment 提供，其参数即启动 Intent 的 extras
 */
public class BaseActivity extends SherlockFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 从外部直接打开时应用尚未初始化
        ((BaseApplication) getApplication()).init();
        setContentView(R.layout.content_frame);
    }

    protected void showFragment(Class<? extends Fragment> clazz) {
        // Instantiated by class name, with the launch Intent's extras as arguments.
        Fragment fragment = Fragment.instantiate(this, clazz.getName(), getIntent().getExtras());
        // replace swaps out any fragment already in the frame, so calling it again changes the
        // content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment).commit();
    }
}
