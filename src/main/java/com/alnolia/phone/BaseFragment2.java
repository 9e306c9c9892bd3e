/*
 * Shared base for SherlockFragment screens: it logs each lifecycle step, sets up a download
 * manager and a search controller in onCreate, and offers helpers for titles, toasts, fragment
 * transactions, activity launches and a lazily built image loader. Subclasses add action-bar items
 * through the add...Menu helpers, each with a fixed id (1 play record, 2 search, 3 scan, 4 edit),
 * and onOptionsItemSelected here routes ids 1 and 2. The image loader is paused in onPause,
 * resumed in onResume, and paused and dropped in onDestroy. Apart from showToast, the helpers use
 * getActivity without a null check and so expect the fragment to be attached.
 */
package com.alnolia.phone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.image.ImageCacheConfig;
import com.alnolia.image.ImageLoader;
import com.alnolia.log.Logger;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.playrecord.PlayRecordActivity;
import com.alnolia.phone.search.SearchController;
import com.alnolia.phone.task.DownloadTaskManager;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

public abstract class BaseFragment2 extends SherlockFragment {

    private static final Logger LOG = Logger.getLogger(BaseFragment2.class);
    public DownloadTaskManager downloadManager;
    /**
     * Created on the first getImageLoader call and dropped in onDestroy; null means no loader has
     * been requested, which is why onPause and onResume test it.
     */
    private ImageLoader imageLoader;
    protected SearchController searchController;
    /**
     * The cast needs the activity's application to be a PhoneKankanApplication; a null result only
     * comes from a null application.
     */
    protected ImageCacheConfig getImageCacheConfig() {
        PhoneKankanApplication application = (PhoneKankanApplication) getActivity().getApplication();
        if (application != null) {
            return application.getImageCache();
        }
        return null;
    }

    /**
     * 显示提示信息
     */
    protected void showTitleRes(int titleRes, int duration) {
        // showToast drops the message when detached, but getString here still needs the fragment
        // to be attached.
        showToast(getString(titleRes), duration);
    }

    protected final void addScanMenu(Menu menu) {
        // The scan item has no duplicate check; it sits in group 3, which onCreateOptionsMenu
        // removes first, so a subclass that adds it after calling super gets one copy per menu
        // build.
        menu.add(3, 3, 3, "扫描")
                .setIcon(R.drawable.local_scan).setShowAsAction(
                        com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setActionBarTitle(CharSequence title) {
        // A custom action-bar view with an actionbar_title TextView takes the title; otherwise it
        // goes to the Sherlock support action bar. getActionBar is the platform API 11 bar, hence
        // @TargetApi.
        View actionBarView = getActivity().getActionBar().getCustomView();
        if (actionBarView != null) {
            TextView textView = (TextView) actionBarView.findViewById(R.id.actionbar_title);
            if (textView != null) {
                textView.setText(title);
                return;
            }
        }
        getSherlockActivity().getSupportActionBar().setTitle(title);
    }

    protected void setTitle(CharSequence title) {
        setActionBarTitle(title);
    }

    /**
     * The fragment is tagged with its class name and not put on the back stack, so removeFragment
     * and detachFragment can later find it by that same tag.
     */
    protected void addFragment(Class<?> clazz, Bundle args) {
        LOG.debug("add fragment. class={}", clazz.getName());
        Fragment fragment = Fragment.instantiate(getActivity(), clazz.getName(), args);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.add(R.id.content_frame, fragment, clazz.getName());
        trans.commit();
    }

    protected void showToast(String title, int duration) {
        FragmentActivity act = getActivity();
        if (act != null) {
            DeviceUtils.showToast(act, title, duration);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setActionBarTitleRes(int titleRes) {
        // Same lookup as setActionBarTitle, but the custom view gets the string resolved through
        // the activity while the support bar receives the resource id.
        View actionBarView = getActivity().getActionBar().getCustomView();
        if (actionBarView != null) {
            TextView textView = (TextView) actionBarView.findViewById(R.id.actionbar_title);
            if (textView != null) {
                textView.setText(getActivity().getString(titleRes));
                return;
            }
        }
        getSherlockActivity().getSupportActionBar().setTitle(titleRes);
    }

    /**
     * 按需创建图片加载器并设置其默认图
     */
    protected ImageLoader getImageLoader(int defaultImage) {
        // The loader is built on the first call and given the application cache, but the default
        // image is set on every call, so the loader keeps whichever default the last caller asked
        // for.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance(getActivity());
            imageLoader.setCacheConfig(getImageCacheConfig());
        }
        imageLoader.setDefaultImage(defaultImage);
        return imageLoader;
    }

    /**
     * 收起搜索视图
     */
    protected void collapseSearchView() {
        searchController.collapseSearchView();
    }

    protected final void addPlayRecordMenu(Menu menu) {
        // The findItem checks in these add helpers keep repeated menu builds from stacking
        // duplicate items.
        if (null == menu.findItem(1)) {
            menu.add(Menu.NONE, 1, 1, "播放记录")
                    .setIcon(R.drawable.action_bar_playrecord_selector)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    protected void removeFragment(Class<?> clazz, Bundle args) {
        LOG.debug("remove fragment. class={}", clazz.getName());
        FragmentManager manager = getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        // With no fragment under the class-name tag, nothing is committed and the begun
        // transaction is left unused.
        if (manager.findFragmentByTag(clazz.getName()) != null) {
            trans.remove(manager.findFragmentByTag(clazz.getName()));
            trans.commit();
        }
    }

    /**
     * 已有播放记录菜单时不添加编辑菜单
     */
    protected final void addEditMenu(Menu menu) {
        if (null == menu.findItem(4) && null == menu.findItem(1)) {
            menu.add(Menu.NONE, 4, 4, "编辑")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    protected void detachFragment(Class<?> clazz, Bundle args) {
        LOG.debug("remove fragment. class={}", clazz.getName());
        // Looks the fragment up by the class-name tag that addFragment sets.
        Fragment fragment = getFragmentManager().findFragmentByTag(clazz.getName());
        FragmentManager manager = getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.remove(fragment);
        trans.commit();
    }

    protected final void addSearchMenu(Menu menu) {
        if (null == menu.findItem(2)) {
            menu.add(Menu.NONE, 2, 2, "搜索")
                    .setIcon(R.drawable.action_bar_search_selector)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Replaces the content frame and pushes the change on the back stack, so Back restores the
     * prior fragment with the left_in/right_out pop animations. No tag is set, so removeFragment
     * cannot find fragments opened here.
     */
    protected void openFragment(Class<?> clazz, Bundle args) {
        LOG.debug("open fragment. class={}", clazz.getName());
        Fragment fragment = Fragment.instantiate(getActivity(), clazz.getName(), args);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
        trans.replace(R.id.content_frame, fragment);
        trans.addToBackStack(null);
        trans.commit();
    }

    protected void openActivity(Class<? extends BaseActivity> clazz, Bundle args) {
        LOG.debug("open activity. class={}", clazz.getName());
        Intent intent = new Intent(getActivity(), clazz);
        // A null bundle starts the activity with no extras.
        if (args != null) {
            intent.putExtras(args);
        }
        startActivity(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LOG.debug("onActivityCreated. [{}]", getClass().getSimpleName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LOG.debug("onAttach. [{}]", getClass().getSimpleName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.debug("onCreate. [{}]", getClass().getSimpleName());
        // These fields exist only after onCreate; onDestroy and collapseSearchView rely on
        // searchController being set.
        downloadManager = DownloadTaskManager.getInstance();
        searchController = new SearchController(getActivity());
        // Fragments on this base show the plain title on the support action bar, not a custom
        // view.
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        // Without setHasOptionsMenu(true) the framework would not call this fragment's
        // onCreateOptionsMenu or onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // In this code group 3 is used only by addScanMenu, so clearing it drops any scan item
        // left from another fragment or an earlier build.
        menu.removeGroup(3);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.debug("onCreateView. [{}]", getClass().getSimpleName());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.debug("onDestroy. [{}]", getClass().getSimpleName());
        if (imageLoader != null) {
            // The loader is paused before the reference is dropped; getImageLoader creates it
            // again if needed.
            imageLoader.setPaused(true);
            imageLoader = null;
        }

        // downloadManager is public and is null from here on.
        downloadManager = null;
        searchController.cancelSearch();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LOG.debug("onDestroyView. [{}]", getClass().getSimpleName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        super.onDetach();
        LOG.debug("onDetach. [{}]", getClass().getSimpleName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search starts SearchActivity through the activity, play record goes through openActivity
        // with no extras; both return true so the item is consumed.
        switch (item.getItemId()) {
            case 2:
                LOG.debug("click search button.");
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                getActivity().startActivity(intent);
                break;
            case 1:
                openActivity(PlayRecordActivity.class, null);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        LOG.debug("onPause. [{}]", getClass().getSimpleName());
        if (imageLoader != null) {
            imageLoader.setPaused(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        LOG.debug("onResume. [{}]", getClass().getSimpleName());
        // onPause and onResume touch the loader only if getImageLoader has created it; after
        // onDestroy it is null and stays untouched.
        if (imageLoader != null) {
            imageLoader.setPaused(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        LOG.debug("onStart. [{}]", getClass().getSimpleName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
        LOG.debug("onStop. [{}]", getClass().getSimpleName());
    }
}
