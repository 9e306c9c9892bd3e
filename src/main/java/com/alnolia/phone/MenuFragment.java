/*
 * Builds and drives the sliding menu list of the main screen and opens the fragment chosen from
 * it. On devices where DeviceUtils.supportsNeon() holds, two fixed rows (the account header and
 * local videos) come first, followed by one row per enabled channel. On start, MenuChannelTask
 * fills the list from the stored channel list, which is seeded from the channel_list asset when
 * empty. It then starts ChannelLoadTask, which refreshes the list from the network when one is
 * available and may start ExtraChannelTask to insert further movie rows. Row clicks, openChannel
 * and restored last clicks all end in MainActivity.switchFragment.
 */
package com.alnolia.phone;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.image.ImageCacheConfig;
import com.alnolia.image.ImageLoader;
import com.alnolia.log.Logger;
import com.alnolia.phone.account.AccountInfoFragment;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.channel.ChannelFragment;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.DynamicChannel;
import com.alnolia.phone.data.ExtraChannelInfo;
import com.alnolia.phone.data.ExtraChannelList;
import com.alnolia.phone.local.DownloadedVideoFragment;
import com.alnolia.phone.login.LoginFragment;
import com.alnolia.phone.recommend.RecommendFragment;
import com.alnolia.phone.user.AccountManager;
import com.alnolia.phone.user.User;
import com.alnolia.phone.util.DeviceUtils;
import com.alnolia.phone.util.NetworkUtil;
import com.alnolia.phone.util.PreferenceStore;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivityBase;
import com.xunlei.kankan.vivo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

    /**
     * The host activity is cast both to MainActivity and to SlidingActivityBase, so the fragment
     * must live in an activity that is both.
     */
    public class MenuFragment extends ListFragment implements MenuCallbacks,
            SlidingMenu.OnClosedListener, SlidingMenu.OnOpenListener {
        private static final Logger LOG = Logger.getLogger(MenuFragment.class);
        /**
         * Cached cast of the host activity, filled lazily by getMainActivity.
         */
        private MainActivity mainActivity;
        /**
         * Created in initMenu; the loading tasks return early while it is still null.
         */
        private MenuAdapter menuAdapter;
        /**
         * Task references are kept so onStop can cancel whichever is still running; each run of
         * the loading chain replaces them.
         */
        private MenuChannelTask startTask;
        private ChannelLoadTask channelTask;
        private ExtraChannelTask extraTask;
        // 当前默认选中位置
        public int defaultPosition = 0;

        // 额外插入项目位置
        public int extraInsertIndex = 0;

        // 当前选中位置
        private int selectedPosition;

        /**
         * Assigned only from non-null ChannelLoadTask results, even after the fragment is
         * detached. Until that task delivers, openChannel finds no menu channel in it.
         */
        private DynamicChannel dynamicChannels[];
        private HashMap<String, Fragment> fragmentCache = new HashMap<String, Fragment>();

        /**
         * Opens the local-video row as if it had been chosen from elsewhere. The row is found by
         * its displayed title, flagged with isMoreClick when it carries arguments, opened, and
         * then checked. Its adapter position is passed as a list position, and the two match only
         * when the list has no header views.
         */
        @Override
        public void openLocalVideo() {
            MenuItem downloadItem = menuAdapter.findItemByTitle(getString(R.string.menu_local_video));
            if (downloadItem.arguments != null) {
                downloadItem.arguments.putBoolean("isMoreClick", true);
            }
            downloadItem.open();
            selectPosition(menuAdapter.getPosition(downloadItem));
        }

        /**
         * Records the position as the current selection and checks that row. The position is a
         * list position, so header views count toward it.
         */
        public void selectPosition(int position) {
            selectedPosition = position;
            setChecked(selectedPosition, true);
        }

        /**
         * Opens a fragment that belongs to no menu row, such as login or account info, and leaves
         * the checked row unchanged.
         */
        public void openFragment(Class<? extends Fragment> cls, Bundle args) {
            Fragment fragment = Fragment.instantiate(getActivity(),
                    cls.getName(), args);
            ((MainActivity) getActivity()).switchFragment(fragment, args);
        }

        /**
         * Finds the row by its displayed title and checks it without opening its fragment.
         */
        public void selectChannel(String type) {
            MenuItem item = menuAdapter.findItemByTitle(type);
            selectedPosition = menuAdapter.getPosition(item);
            setChecked(selectedPosition, true);
        }

        /**
         * Opens a channel by type. If dynamicChannels holds an enabled channel of that type, the
         * matching menu row is opened with isMoreClick and checked. Otherwise a ChannelFragment is
         * built directly from the type and name, so a channel with no menu row still opens.
         * Example: a disabled or unlisted type takes the direct path.
         */
        @Override
        public void openChannel(String channelType, String channelName) {
            boolean fromMore = false;
            if (dynamicChannels != null) {
                for (DynamicChannel channel : dynamicChannels) {
                    if (channelType.equals(channel.type) && channel.isEnable()) {
                        fromMore = true;
                        break;
                    }
                }
            }
            if (fromMore) {
                MenuItem item = menuAdapter.findItemByType(channelType);
                // Rows built from dynamic channels always get their own arguments bundle, so the
                // flag can be set on it here.
                item.arguments.putBoolean("isMoreClick", true);
                item.open();
                selectPosition(menuAdapter.getPosition(item));
            } else {
                // Channel is not in the menu, open it directly
                Bundle args = new Bundle();
                args.putString("channel_tab_info",
                        channelType);
                args.putString("TITLE", channelName);
                args.putBoolean("isMoreClick", true);
                ChannelFragment channelFragment = (ChannelFragment) Fragment
                        .instantiate(getActivity(),
                                ChannelFragment.class.getName(), args);
                channelFragment.setVisibleToUser(true);
                ((MainActivity) getActivity()).switchFragment(channelFragment,
                        args);
            }

        }

        /**
         * Works in list positions, so header views shift which row gets checked.
         */
        private void setChecked(int position, boolean checked) {
            getListView().setItemChecked(position, checked);
        }

        /**
         * Arguments for an extra channel row: the channel type under channel_tab_info and, only
         * when one is given, the data URL under URL.
         */
        private Bundle buildArgs(String channelType, String dataUrl) {
            Bundle result = new Bundle();
            result.putString("channel_tab_info",
                    channelType);
            if (dataUrl != null) {
                result.putString("URL", dataUrl);
            }
            return result;
        }

        /**
         * Builds the adapter with only the fixed rows, adds the footer and picks the starting row.
         * Channel rows arrive later, when MenuChannelTask runs from onStart.
         */
        private void initMenu() {
            menuAdapter = new MenuAdapter(getActivity());

            if (DeviceUtils.supportsNeon()) {
                menuAdapter.add(new MenuItem(MenuItem.MENU_USERINFO));
                menuAdapter.add(new MenuItem(R.string.menu_local_video,
                        R.drawable.sliding_menu_offline_list,
                        DownloadedVideoFragment.class, null, MenuItem.MENU_ITEM));
                // Moves the default past the account header and local-video rows so the first
                // channel row is selected; without those rows it stays at 0.
                defaultPosition += 2;
            }

            LinearLayout extraMenu = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
                    R.layout.layout_app_about, null);
            // The footer is added at most once, and before setListAdapter, which older ListView
            // versions require.
            if (getListView().getFooterViewsCount() == 0) {
                getListView().addFooterView(extraMenu);
            }

            setListAdapter(menuAdapter);

            // Single choice mode is what lets setItemChecked mark one row as the selection.
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // A stored position is reused only when it is above 2 and below the current row count.
            // The row is checked by its list position but opened by its adapter index, and the two
            // differ by the number of header views.
            int lastClick = PreferenceStore.getInstance(getActivity()).getLastClickChannel();
            if (lastClick > 2 && menuAdapter.getCount() > lastClick) {
                setChecked(lastClick, true);
                menuAdapter.getItem(lastClick - getListView().getHeaderViewsCount()).open();
            } else {
                selectDefault();
            }
        }

        /**
         * Opens or closes the sliding menu through the host activity; it is used when the already
         * selected row is tapped again.
         */
        private void toggleMenu() {
            ((MainActivity) getActivity()).toggle();
        }

        private MainActivity getMainActivity() {
            if (mainActivity == null) {
                mainActivity = (MainActivity) getActivity();
            }
            return mainActivity;
        }


        /**
         * Seeds the stored channel JSON from the bundled channel_list asset, but only while the
         * store holds no channel list. The asset is read line by line and rejoined with a newline
         * after every line; on a read error, whatever text was read, possibly none, is still
         * stored. Both loading tasks call this from doInBackground, so it runs off the main
         * thread.
         */
        private void loadChannelListFromAssets() {
            final Context context = getActivity();
            if (PreferenceStore.getInstance(context).isChannelListEmpty()) {

                InputStream inStream = null;
                StringBuilder builder = new StringBuilder();
                try {
                    inStream = context.getResources().getAssets().open("channel_list");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line + "\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                PreferenceStore.getInstance(context).setChannelJson(builder.toString());
            }
        }

        /**
         * Row views come in three types, one per MenuItem item type. Recycled views are checked
         * by class before reuse.
         */
        private class MenuAdapter extends ArrayAdapter<MenuItem> {

            private ImageLoader imageLoader;

            /**
             * Resource id 0 is passed because getView builds every row itself. Icons load through
             * the application's image cache config, with this loader's own caching turned off.
             */
            public MenuAdapter(Context context) {
                super(context, 0);
                imageLoader = ImageLoader.create(getActivity());
                imageLoader.setConfig(getImageCacheConfig());
                imageLoader.setCacheEnabled(false);
            }

            /**
             * Linear search by displayed title that stops at the first equal row.
             */
            @SuppressWarnings("unchecked")
            private MenuItem findItemByTitle(String title) {
                MenuItem item = null;
                for (int i = 0; i < getCount(); ++i) {
                    item = getItem(i);
                    if (item.title.equals(title)) {
                        break;
                    }
                }
                return item;
            }

            /**
             * Returns the first row whose channelType equals type, or null when none does. Rows
             * without a channel type never match, because type is the receiver of equals.
             */
            @SuppressWarnings("unchecked")
            private MenuItem findItemByType(String type) {
                MenuItem item = null;
                for (int i = 0; i < getCount(); ++i) {
                    item = getItem(i);
                    if (type.equals(item.channelType)) {
                        return item;
                    }
                }
                return null;
            }

            /**
             * The three view types match MENU_GROUP, MENU_ITEM and MENU_USERINFO, which are 0, 1
             * and 2. getItemViewType returns itemType directly, so any new type constant must stay
             * below this count.
             */
            @Override
            public int getViewTypeCount() {
                return 3;
            }

            @Override
            public int getItemViewType(int position) {
                MenuItem item = getItem(position);
                return item.getViewType();
            }

            /**
             * Group header rows cannot be clicked; every other row can, including the account row.
             */
            @Override
            public boolean isEnabled(int position) {
                MenuItem item = getItem(position);
                return !item.isHeader();
            }

            @SuppressWarnings("deprecation")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                MenuItem menuItem = getItem(position);
                int viewType = menuItem.getViewType();

                View menuView = null;
                TextView title = null;
                ImageView icon = null;

                if (viewType == MenuItem.MENU_USERINFO) {
                    if (!(convertView instanceof UserInfoView)) {
                        convertView = new UserInfoView(parent.getContext());
                    }
                    menuView = convertView;
                    UserInfoView userInfoView = (UserInfoView) menuView;
                    // On every bind the account row gets a new image loader with the default
                    // avatar, subscribes to account changes and redraws from the current account
                    // state.
                    userInfoView.setImageLoader(createImageLoader(
                            R.drawable.account_user_icon_normal));
                    userInfoView.registerListener();
                    userInfoView.refresh();
                } else if (viewType == MenuItem.MENU_GROUP) {
                    if (!(convertView instanceof MenuGroupView)) {
                        convertView = new MenuGroupView(parent.getContext());
                    }
                    menuView = convertView;
                    title = (TextView) menuView.findViewById(R.id.menu_group);
                    icon = (ImageView) menuView.findViewById(R.id.iv_menu_item);
                } else {
                    if (!(convertView instanceof MenuItemView)) {
                        convertView = new MenuItemView(parent.getContext());
                    }
                    menuView = convertView;
                    title = (TextView) menuView.findViewById(R.id.tv_menu_item);
                    icon = (ImageView) menuView.findViewById(R.id.iv_menu_item);
                }

                // The account row draws itself in refresh, so only group and item rows get text
                // here, and group headers get nothing but their title.
                if (viewType != MenuItem.MENU_USERINFO) {
                    if (!menuItem.isHeader()) {
                        // Before Honeycomb the checked state is copied onto the title by hand
                        // through setSelected, so the selected row can be styled; from API 11 on,
                        // this step is skipped.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            if (position == getListView().getCheckedItemPosition()) {
                                title.setSelected(true);
                            } else {
                                title.setSelected(false);
                            }
                        }
                        // Both icon layers are cleared first because a recycled view may still
                        // show the previous row's icon.
                        icon.setBackgroundDrawable(null);
                        icon.setImageBitmap(null);
                        // A bundled background resource wins. Otherwise the icon comes from
                        // iconUrl when online; when offline, it comes from the loader's cache if
                        // that URL is cached, or else from a drawable named after the channel
                        // type. Example: an offline movie row with nothing cached looks up the
                        // drawable movie_menuitem_icon in the app's package.
                        if (menuItem.backgroundRes != -1) {
                            icon.setBackgroundResource(menuItem.backgroundRes);
                        } else {
                            if (NetworkUtil.isNetworkAvailable(getActivity())) {
                                imageLoader.display(menuItem.iconUrl, icon);
                            } else {
                                if (imageLoader.getConfig().getCachedImage(menuItem.iconUrl) == null) {
                                    Context context = getActivity();
                                    int resId = context.getResources().getIdentifier(
                                            context.getPackageName() + ":drawable/"
                                                    + menuItem.channelType + "_menuitem_icon",
                                            null, null);
                                    icon.setImageResource(resId);
                                } else {
                                    imageLoader.display(menuItem.iconUrl, icon);
                                }
                            }
                        }

                        // The right-hand label, such as a vip row's pay label, needs explicit
                        // bounds because setCompoundDrawables does not size it. Passing null
                        // clears a label left over on a recycled view.
                        Drawable rightIcon = null;
                        if (menuItem.iconRes != -1) {
                            rightIcon = getResources().getDrawable(menuItem.iconRes);
                            rightIcon.setBounds(0, 0,
                                    rightIcon.getMinimumWidth(),
                                    rightIcon.getMinimumHeight());
                        }
                        title.setCompoundDrawables(null, null, rightIcon, null);
                    }
                    title.setText(menuItem.title);
                }
                return menuView;
            }
        }

        /**
         * Builds a separate loader for the account row's avatar that shares the application's
         * image cache config.
         */
        protected ImageLoader createImageLoader(int defaultImage) {
            ImageLoader imageLoader = ImageLoader.create(getActivity());
            imageLoader.setConfig(getImageCacheConfig());
            imageLoader.setDefaultImage(defaultImage);
            return imageLoader;
        }

        public void selectDefault() {
            selectedPosition = defaultPosition;
            setChecked(selectedPosition, true);
        }

        /**
         * Returns the cache config kept by the application, or null if getApplication returns
         * null.
         */
        protected ImageCacheConfig getImageCacheConfig() {
            PhoneKankanApplication app = (PhoneKankanApplication) getActivity().getApplication();
            return (app != null ? app.getImageCache() : null);
        }

        /**
         * One menu row: its look (title, left icon, right label), the fragment class and arguments
         * it opens, and, for dynamic channels, the channel type. itemType doubles as the adapter's
         * view type.
         */
        private class MenuItem {
            public static final int MENU_ITEM = 1;
            public static final int MENU_GROUP = 0;
            public static final int MENU_USERINFO = 2;

            /**
             * Defaults to empty so that title lookups can compare against rows built without a
             * title, such as the account row.
             */
            public CharSequence title = "";
            public String iconUrl;
            public String style;

            // 左图，默认使用iv_menu_item
            public int backgroundRes = -1;
            // 右图
            public int iconRes = -1;

            public int itemType = MENU_ITEM;

            public Class<? extends Fragment> fragmentClass;
            public Bundle arguments;
            public String channelType;

            /**
             * A bare row of the given type with no fragment class, so open does nothing for it; it
             * is used for the account header.
             */
            public MenuItem(int type) {
                itemType = type;
            }

            /**
             * Title comes from a string resource; icon becomes the left background resource, and
             * no right label is set.
             */
            public MenuItem(int textId, int icon, Class<? extends Fragment> cls,
                    Bundle args, int type) {
                this(getText(textId), icon, -1, cls, args, type);
            }

            /**
             * When arguments are given, the title is also stored in them under TITLE for the
             * fragment that gets opened.
             */
            public MenuItem(CharSequence title, int backgroundRes, int iconRes,
                    Class<? extends Fragment> cls, Bundle args, int type) {
                this.title = title;
                this.backgroundRes = backgroundRes;
                this.iconRes = iconRes;
                this.fragmentClass = cls;
                this.arguments = args;
                itemType = MENU_ITEM;
                if (args != null) {
                    args.putCharSequence("TITLE", title);
                }
            }

            /**
             * Row for a dynamic channel. It always gets its own arguments with the channel type
             * and title. Style 0 or 1 opens RecommendFragment with PAGE_STYLE set to that style;
             * any other style opens ChannelFragment. style must not be null, and backgroundRes
             * stays -1, so getView loads the icon from iconUrl.
             */
            public MenuItem(String title, String iconUrl, String style, String channelType) {
                this.title = title;
                this.iconUrl = iconUrl;
                this.style = style;
                itemType = MENU_ITEM;
                this.channelType = channelType;

                if ("vip".equals(channelType)) {
                    iconRes = R.drawable.sliding_menu_pay_label;
                }

                this.arguments = new Bundle();
                arguments.putString("channel_tab_info", channelType);
                arguments.putString("TITLE", title);

                if (style.equals("0") || style.equals("1")) {
                    fragmentClass = RecommendFragment.class;
                    arguments.putString("PAGE_STYLE", style);
                } else {
                    fragmentClass = ChannelFragment.class;
                }
            }

            public boolean isHeader() {
                return itemType == MENU_GROUP;
            }

            public int getViewType() {
                return itemType;
            }

            /**
             * Records in preferences whether this is the dts channel, then switches in a new
             * instance of the row's fragment with the row's arguments. Rows without a fragment
             * class do nothing.
             */
            public void open() {
                if (fragmentClass != null) {
                    PreferenceStore.getInstance(getActivity()).setChannelDts(
                            "dts".equals(channelType));
                    Fragment fragment = Fragment.instantiate(getActivity(),
                            fragmentClass.getName(), arguments);
                    ((MainActivity) getActivity()).switchFragment(fragment, arguments);
                }
            }
        }

        /**
         * The menu is built here because initMenu needs both the list view and the host activity.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            initMenu();
        }

        /**
         * Stops the account row from listening for account changes while the menu is hidden.
         * getChildAt(0) is the first visible child, so this only reaches the account row when the
         * list is scrolled to the top.
         */
        @Override
        public void onClosed() {
            View headerView = getListView().getChildAt(0);
            if (headerView instanceof UserInfoView) {
                ((UserInfoView) headerView).unregisterListener();
            }

            // defaultPosition - 2 is row 0, the account row, on devices with the fixed rows, where
            // the default is 2; without those rows it is -2 and never matches. Closing the menu on
            // that row disables sliding when the activity reports it was restored, and onOpen
            // enables sliding again.
            if (selectedPosition == defaultPosition - 2) {
                if (getMainActivity().isRestored()) {
                    ((MainActivity) getActivity())
                            .getSlidingMenu().setSlidingEnabled(false);
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_menu, null);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);
            // With no header views, a position equal to the row count is the footer, which opens
            // nothing here.
            if (position == menuAdapter.getCount()) {
                return;
            }
            // Tapping the selected row again only toggles the menu. Row 0 is always handled in
            // full, so the account row can be opened again.
            if (position == selectedPosition && position != 0) {
                toggleMenu();
                return;
            }

            selectedPosition = position;

            final ListView listView = getListView();

            // On devices with the fixed rows, row 0 is the account header. It stays unchecked and
            // opens login or account info depending on whether a user is signed in, or it only
            // shows a toast while an automatic login is in progress.
            if (DeviceUtils.supportsNeon() && position == 0) {
                setChecked(position, false);
                if (AccountManager.getInstance().isLoggingIn()) {
                    DeviceUtils.showToast(getActivity(), "正在为您自动登录...",
                            Toast.LENGTH_SHORT);
                } else {
                    User user = AccountManager.getInstance().getCurrentUser();
                    if (user == null) {
                        openFragment(LoginFragment.class, null);
                    } else {
                        openFragment(AccountInfoFragment.class, null);
                    }
                }
            } else {
                setChecked(position, true);
                // The adapter index is the list position minus the header views. The list position
                // is what gets stored as the last click for initMenu to restore.
                MenuItem menuItem = menuAdapter.getItem(position - listView.getHeaderViewsCount());
                menuItem.open();
                PreferenceStore.getInstance(getActivity()).setLastClickChannel(position);
            }
        }

        /**
         * Resubscribes and refreshes the account row when it is the first visible child, and
         * re-enables sliding that onClosed may have turned off.
         */
        @Override
        public void onOpen() {
            View headerView = getListView().getChildAt(0);
            if (headerView instanceof UserInfoView) {
                ((UserInfoView) headerView).registerListener();
                ((UserInfoView) headerView).refresh();
            }
            getMainActivity().getSlidingMenu().setSlidingEnabled(true);
        }

        /**
         * Removes the menu open and close callbacks that onResume set, so they are received only
         * while the fragment is resumed.
         */
        @Override
        public void onPause() {
            super.onPause();

            SlidingMenu slidingMenu = ((SlidingActivityBase) getActivity()).getSlidingMenu();
            slidingMenu.setOnOpenListener(null);
            slidingMenu.setOnClosedListener(null);
        }

        @Override
        public void onResume() {
            super.onResume();

            SlidingMenu slidingMenu = ((SlidingActivityBase) getActivity()).getSlidingMenu();
            slidingMenu.setOnOpenListener(this);
            slidingMenu.setOnClosedListener(this);
        }

        /**
         * Every start runs the loading chain again, beginning with the stored channel list.
         */
        @Override
        public void onStart() {
            super.onStart();
            startTask = new MenuChannelTask();
            startTask.execute();
        }

        /**
         * Cancels any task of the chain that is still running. After cancel, AsyncTask calls
         * onCancelled instead of onPostExecute, so a cancelled task makes no menu update.
         */
        @Override
        public void onStop() {
            if (startTask != null
                    && startTask.getStatus() == AsyncTask.Status.RUNNING) {
                startTask.cancel(true);
            }
            if (extraTask != null
                    && extraTask.getStatus() == AsyncTask.Status.RUNNING) {
                extraTask.cancel(true);
            }
            if (channelTask != null
                    && channelTask.getStatus() == AsyncTask.Status.RUNNING) {
                channelTask.cancel(true);
            }
            super.onStop();
        }

        /**
         * Fetches the extra channel list in the background and inserts one movie row per entry at
         * extraInsertIndex. fragment must be set before execute, as ChannelLoadTask does, because
         * addExtraChannels reaches the menu through it.
         */
        private class ExtraChannelTask extends
                AsyncTask<Void, Void, ExtraChannelList> {
            MenuFragment fragment;

            @Override
            protected ExtraChannelList doInBackground(Void... params) {
                return DataProxy.getInstance().getExtraChannel();
            }

            @Override
            protected void onPostExecute(ExtraChannelList result) {
                addExtraChannels(result);
            }

            protected void addExtraChannels(ExtraChannelList result) {
                try {
                    // Skips the update when the task was cancelled, the fragment is no longer
                    // attached, or there is no result or no adapter.
                    if (isCancelled() || !fragment.isAdded() || result == null
                            || fragment.menuAdapter == null) {
                        return;
                    }

                    for (ExtraChannelInfo item : result.items) {
                        // Every extra entry is forced to type movie, so its row opens
                        // ChannelFragment with channel_tab_info set to movie and the entry's own
                        // URL.
                        item.type = "movie";
                        fragment.menuAdapter.insert(fragment.new MenuItem(
                                item.title,
                                R.drawable.sliding_menu_movie_selector, -1,
                                ChannelFragment.class,
                                fragment.buildArgs(item.type, item.url), MenuItem.MENU_ITEM),
                                fragment.extraInsertIndex);
                        // Advancing the index keeps the entries in their original order. Example:
                        // with extraInsertIndex at 12, three entries land at 12, 13 and 14.
                        fragment.extraInsertIndex += 1;
                    }

                    fragment.menuAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    LOG.warn("not attached to Activity catch {}", e);
                }
            }
        }

        /**
         * First step of the loading chain: builds the menu from the stored channel list, seeding
         * that list from the asset first when it is empty.
         */
        private class MenuChannelTask extends
                AsyncTask<Void, Void, DynamicChannel[]> {

            @Override
            protected DynamicChannel[] doInBackground(Void... params) {
                Context context = getActivity();
                loadChannelListFromAssets();
                return PreferenceStore.getInstance(context).getChannelList();
            }

            @Override
            protected void onPostExecute(DynamicChannel[] result) {
                updateMenu(result);
            }

            /**
             * Rebuilds the whole adapter: the fixed rows when supported, then one row per enabled
             * channel in stored order. ChannelLoadTask starts only after this rebuild, so the
             * network refresh never runs if this step returned early.
             */
            protected void updateMenu(DynamicChannel[] channels) {
                if (isCancelled() || !isAdded() || channels == null
                        || menuAdapter == null) {
                    return;
                }

                // Clearing also drops any extra rows inserted earlier, so the list is rebuilt from
                // scratch.
                menuAdapter.clear();

                if (DeviceUtils.supportsNeon()) {
                    menuAdapter.add(new MenuItem(MenuItem.MENU_USERINFO));
                    menuAdapter.add(new MenuItem(R.string.menu_local_video,
                            R.drawable.sliding_menu_offline_list,
                            DownloadedVideoFragment.class, null, MenuItem.MENU_ITEM));
                }

                for (DynamicChannel channel : channels) {
                    if (channel.isEnable()) {
                        menuAdapter.add(new MenuItem(channel.name, channel.icon, channel.style,
                                channel.type));
                    }
                }

                menuAdapter.notifyDataSetChanged();
                channelTask = new ChannelLoadTask();
                channelTask.execute();

            }
        }

        /**
         * Second step of the loading chain. Online, it fetches the channel list and whether extra
         * channels should be shown, and stores the list when it is not null. Offline, it reuses
         * the stored list, seeded from the asset if empty, and showExtra stays false.
         */
        private class ChannelLoadTask extends
                AsyncTask<Void, Void, DynamicChannel[]> {
            /**
             * Written in doInBackground and read in onPostExecute; it stays false unless the
             * network fetch says otherwise.
             */
            private boolean showExtra;

            @Override
            protected DynamicChannel[] doInBackground(Void... params) {
                Context context = getActivity();
                DynamicChannel[] channels = null;
                if (NetworkUtil.isNetworkAvailable(context)) {
                    channels = DataProxy.getInstance().getDynamicChannelList();
                    showExtra = DataProxy.getInstance().getExtraChannelIp();
                    if (channels != null) {
                        PreferenceStore.getInstance(context).setChannelList(channels);
                    }
                } else {
                    loadChannelListFromAssets();
                    channels = PreferenceStore.getInstance(context).getChannelList();
                }
                return channels;
            }

            @Override
            protected void onPostExecute(DynamicChannel[] result) {
                updateMenu(result);
            }

            protected void updateMenu(DynamicChannel[] channels) {
                if (channels != null) {
                    dynamicChannels = channels;
                }
                if (isCancelled() || !isAdded() || channels == null
                        || menuAdapter == null) {
                    return;
                }

                // Same rebuild as in MenuChannelTask, now from the fresher list, and it again
                // drops any earlier extra rows.
                menuAdapter.clear();

                if (DeviceUtils.supportsNeon()) {
                    menuAdapter.add(new MenuItem(MenuItem.MENU_USERINFO));
                    menuAdapter.add(new MenuItem(R.string.menu_local_video,
                            R.drawable.sliding_menu_offline_list,
                            DownloadedVideoFragment.class, null, MenuItem.MENU_ITEM));
                }

                for (DynamicChannel channel : channels) {
                    if (channel.isEnable()) {
                        menuAdapter.add(new MenuItem(channel.name, channel.icon, channel.style,
                                channel.type));
                    }
                }

                menuAdapter.notifyDataSetChanged();
                // The city's extra channels follow the channel rows.
                if (showExtra) {
                    // Example: two fixed rows and eight enabled channels give a count of 10, so
                    // the first extra row goes to index 10.
                    extraInsertIndex = menuAdapter.getCount();
                    extraTask = new ExtraChannelTask();
                    extraTask.fragment = MenuFragment.this;
                    extraTask.execute();
                }
            }
        }

    }
