/*
 * Drives the phone app through Robolectric against the replacement backend. startFromLauncher
 * emulates a NEON device on Wi-Fi, builds the splash activity, clears the mobile-data cost dialog
 * if it shows, and catches the intent the splash starts. It builds MainActivity from that intent
 * and waits until the side menu is filled. The helpers menu, content, shows and openRow read and
 * click menu rows, polling through Waiting.until until the visible screen holds an expected view.
 * Each test then follows one path: menu screens, city channels, sign-in, outside intents,
 * recreation or quitting.
 */
package com.alnolia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.KankanTestRunner;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.account.AccountInfoFragment;
import com.alnolia.phone.app.TestPhoneKankanApplication;
import com.alnolia.phone.channel.ChannelFragment;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.ipdetect.IpAreaDetector;
import com.alnolia.phone.local.DownloadedVideoFragment;
import com.alnolia.phone.detail.MovieDetailFragment;
import com.alnolia.phone.login.LoginFragment;
import com.alnolia.phone.playrecord.OpenPlayRecordActivity;
import com.alnolia.phone.playrecord.PlayRecordFragment;
import com.alnolia.phone.recommend.RecommendFragment;
import com.alnolia.phone.search.SearchFragment;
import com.alnolia.phone.user.AccountManager;
import com.xunlei.kankan.vivo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/**
 * The app from its launcher to the main screen, its menu, the outside entry points, sign-in and
 * quitting. Run alone (`mvn -B test -Dtest=AppStartTest`) it is the app's start as the host runs
 * it here: Robolectric with the replacement backend.
 */
@RunWith(KankanTestRunner.class)
public class AppStartTest {

    /**
     * Returns only once the menu holds its full row count, so callers can index rows directly.
     * Counted from the rows listed: 1 user, 1 local video, 8 channels, 1 city channel and 1 footer
     * make 12. With BackendServer.country set, the city row is left out, giving 11.
     */
    private MainActivity startFromLauncher() throws Exception {
        ((TestPhoneKankanApplication) RuntimeEnvironment.getApplication()).emulateNeonDevice();
        Waiting.useWifi();
        StartupActivity splash = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // the mobile-data cost dialog (until "never again" is kept): OK goes on
        AlertDialog cost = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is absent once "never again" is stored, so its absence is no error; the
        // negative button is the one that goes on.
        if (cost != null && cost.isShowing()) {
            cost.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the found intent out.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the poll stores it at the
        // moment it is non-null instead of asking again.
        Waiting.until("main screen", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // user, local video, 8 channels, the city's extra channel (none abroad), footer
        Waiting.until("menu channels", () -> menu(main).getCount() == (BackendServer.country == null ? 12 : 11));
        return main;
    }

    private static ListView menu(MainActivity main) {
        return (ListView) main.findViewById(android.R.id.list);
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Whether the screen in view (the main screen hides the others) holds that view. */
    private static boolean shows(MainActivity main, int viewId) {
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.content_frame);
        // Walks the children from the last one added, so the topmost visible screen decides. Only
        // that one screen is searched; with no visible child the result is false.
        for (int i = frame.getChildCount() - 1; i >= 0; i--) {
            if (frame.getChildAt(i).getVisibility() == View.VISIBLE) {
                return frame.getChildAt(i).findViewById(viewId) != null;
            }
        }
        return false;
    }

    /** The menu's user row shows its text to the right of the avatar, centred on it. */
    private static String userRowText(MainActivity main) {
        ListView list = menu(main);
        // Passing the existing laid-out child as convertView binds that row, so the positions read
        // below are real ones rather than those of an unmeasured view.
        View row = list.getAdapter().getView(0, list.getChildAt(0), list);
        View avatar = row.findViewById(R.id.avatar);
        TextView tips = (TextView) row.findViewById(R.id.tips);
        assertTrue(tips.getLeft() >= avatar.getRight());
        // Equal sums of top and bottom mean equal vertical midpoints. For example, an avatar
        // spanning 0 to 40 and text spanning 10 to 30 both sum to 40.
        assertEquals(avatar.getTop() + avatar.getBottom(), tips.getTop() + tips.getBottom());
        return tips.getText().toString();
    }

    private static void openRow(final MainActivity main, final int position, final int viewId) throws Exception {
        ListView list = menu(main);
        // The click is made on a freshly built row view, with the id equal to the position; the
        // wait then polls until the screen in view holds viewId.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Waiting.until("row " + position, () -> shows(main, viewId));
    }

    @Test
    public void launcherOpensTheMainScreenWithMenuAndHome() throws Exception {
        MainActivity main = startFromLauncher();
        assertTrue(shows(main, R.id.lvVideoList));
        ListView list = menu(main);
        assertTrue(list.getAdapter().getView(0, null, list) instanceof UserInfoView);
        assertEquals("登录", userRowText(main));
        assertEquals("电影", ((TextView) list.getAdapter().getView(3, null, list)
                .findViewById(R.id.tv_menu_item)).getText().toString());
    }

    @Test
    public void eachMenuRowOpensItsScreen() throws Exception {
        MainActivity main = startFromLauncher();
        // Row 1 opens the local list, row 3 the first channel's grid, row 2 the home list and row
        // 0 the login form.
        openRow(main, 1, R.id.local_list_view);
        openRow(main, 3, R.id.gv_channel_list);
        openRow(main, 2, R.id.lvVideoList);
        openRow(main, 0, R.id.login_submit);
        ((BaseFragment2) content(main)).detachFragment(LoginFragment.class, null);
        // Idling runs the pending fragment transaction from detachFragment before the tag lookup
        // expects the login screen gone.
        ShadowLooper.idleMainLooper();
        assertNull(main.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName()));
    }

    @Test
    public void screensOpenAgainWithoutArgumentsAndAfterStateIsSaved() throws Exception {
        final MainActivity main = startFromLauncher();
        openRow(main, 3, R.id.gv_channel_list);
        openRow(main, 2, R.id.lvVideoList);
        // Each pass replaces the content with a new argument-less RecommendFragment and must end
        // with the home list shown again.
        for (int i = 0; i < 2; i++) { // a screen opened without arguments, twice
            main.switchFragment(new RecommendFragment(), null);
            Waiting.until("home page", () -> shows(main, R.id.lvVideoList));
        }
        // Saves the activity state directly; the row opened afterwards must still bring up its
        // grid.
        new Instrumentation().callActivityOnSaveInstanceState(main, new Bundle());
        openRow(main, 3, R.id.gv_channel_list);
    }

    @Test
    public void extraChannelsShowOnlyForTheirCity() throws Exception {
        // The reset comes before the country is set, so the recorded requests are from this start
        // only. With country "us" the city row is expected absent, giving 11 rows.
        BackendServer.reset();
        BackendServer.country = "us";
        try {
            MainActivity elsewhere = startFromLauncher();
            // Waits until the city lookup has been requested, then sleeps and idles so its reply
            // has reached the menu before the count is checked.
            Waiting.until("city asked", () -> BackendServer.requests().contains("app11.media.example/qb_city.php?bcktype=json"));
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            assertEquals(11, menu(elsewhere).getCount());
        } finally {
            // Restores the default country and releases the detector singleton before the second
            // start, which expects the city row at position 10.
            BackendServer.country = null;
            IpAreaDetector.getInstance().release();
        }
        final MainActivity main = startFromLauncher();
        ListView list = menu(main);
        assertEquals("深圳影院", ((TextView) list.getAdapter().getView(10, null, list)
                .findViewById(R.id.tv_menu_item)).getText().toString());
        openRow(main, 10, R.id.gv_channel_list);
        final GridView grid = (GridView) content(main).getView().findViewById(R.id.gv_channel_list);
        // The city channel's grid must reach three entries, and its first item is a Movie with id
        // 1001.
        Waiting.until("city's films", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        assertEquals(1001, ((Movie) grid.getAdapter().getItem(0)).id); // extras list as movie channels
    }

    @Test
    public void signInShowsTheUserAndAWrongPasswordTheError() throws Exception {
        final MainActivity main = startFromLauncher();
        openRow(main, 0, R.id.login_submit);
        Fragment login = main.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
        ((EditText) login.getView().findViewById(R.id.account)).setText("tester");
        ((EditText) login.getView().findViewById(R.id.password)).setText("wrong");
        login.getView().findViewById(R.id.login_submit).performClick();
        // The first attempt uses a wrong password and must end with the error toast; the wait
        // reads the latest toast's text.
        Waiting.until("refusal", () -> "用户名或者密码错误".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) login.getView().findViewById(R.id.password)).setText("kankan123");
        login.getView().findViewById(R.id.login_submit).performClick();
        Waiting.until("account page", () -> main.getSupportFragmentManager()
                .findFragmentByTag(AccountInfoFragment.class.getName()) != null);
        // Idling lets the menu's user row rebind before its text is read.
        ShadowLooper.idleMainLooper();
        assertEquals("测试员", userRowText(main));
    }

    /**
     * Opens the login row, types the given credentials and submits. It returns once the account
     * screen's fragment is added, without checking which user signed in.
     */
    private static void signIn(final MainActivity main, String account, String password) throws Exception {
        openRow(main, 0, R.id.login_submit);
        Fragment login = main.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
        ((EditText) login.getView().findViewById(R.id.account)).setText(account);
        ((EditText) login.getView().findViewById(R.id.password)).setText(password);
        login.getView().findViewById(R.id.login_submit).performClick();
        Waiting.until("account page", () -> main.getSupportFragmentManager()
                .findFragmentByTag(AccountInfoFragment.class.getName()) != null);
    }

    @Test
    public void signInKeepsNoRawPasswordAndATypedAccountBeatsTheSavedOne() throws Exception {
        final MainActivity main = startFromLauncher();
        signIn(main, "tester", "kankan123");
        // Neither the package-named preferences file nor the other named file may hold a value
        // equal to the raw password.
        for (String file : new String[] {main.getPackageName(), "Phone_Kankan_preferences"}) {
            assertFalse(main.getSharedPreferences(file, Context.MODE_PRIVATE).getAll().containsValue("kankan123"));
        }
        // the next start offline keeps the saved account; another one is typed in once online
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, init runs as an offline start and the saved account stays. Wi-Fi
        // is restored before a different account signs in, and that account must become current,
        // checked by its nickname.
        AccountManager.init(main.getApplication());
        Waiting.useWifi();
        signIn(main, "观众", "654321");
        assertEquals("小观", AccountManager.getInstance().getCurrentUser().nickName);
    }

    @Test
    public void outsideIntentsOpenTheirScreens() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("kankan://open/movies/1/1001/0/星河远航"));
        // The detail intent must yield a MovieDetailFragment whose id argument is 1001, taken from
        // the uri.
        OpenDetailActivity detail = Robolectric.buildActivity(OpenDetailActivity.class, view).setup().get();
        Fragment shown = detail.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof MovieDetailFragment);
        assertEquals(1001, shown.getArguments().getInt("id"));

        OpenSearchActivity search = Robolectric.buildActivity(OpenSearchActivity.class).setup().get();
        assertTrue(search.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SearchFragment);

        OpenPlayRecordActivity records = Robolectric.buildActivity(OpenPlayRecordActivity.class).setup().get();
        assertTrue(records.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlayRecordFragment);

        // The notification case starts MainActivity the way the launcher path does, on Wi-Fi and a
        // NEON device. The intent names the local fragment and carries an empty TaskInfo, which
        // must reach DownloadedVideoFragment's arguments.
        Waiting.useWifi(); // the download notification's tap: the local list with its task
        ((TestPhoneKankanApplication) RuntimeEnvironment.getApplication()).emulateNeonDevice();
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fragment", "local_fragment").putExtra("task", new TaskInfo());
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, notification).setup();
        final MainActivity main = opened.get();
        Waiting.until("local list", () -> main.getSupportFragmentManager()
                .findFragmentByTag(DownloadedVideoFragment.class.getName()) != null);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(DownloadedVideoFragment.class.getName())
                .getArguments().getParcelable("task"));
        // Takes the activity through pause, stop and destroy so its teardown runs within this
        // test.
        opened.pause().stop().destroy();
    }

    @Test
    public void moreBeforeTheChannelListArrivesAndARecreatedMainScreen() throws Exception {
        Waiting.useWifi();
        // The executor drops every task, so no AsyncTask runs and the channel list never arrives
        // before openChannel is called.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // no load comes back, the channel list neither
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getMenuController().openChannel("movie", "电影");
        ShadowLooper.idleMainLooper();
        assertTrue(content(controller.get()) instanceof ChannelFragment);
        // After recreation the content frame must hold exactly one child.
        MainActivity again = controller.recreate().get();
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.content_frame)).getChildCount());
    }

    @Test
    public void quittingFromTheMainScreenAsksFirst() throws Exception {
        MainActivity main = startFromLauncher();
        ((BaseFragment2) content(main)).onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(
                main, 0, 101, 0, 0, "quit"));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.quit_info), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        ((BaseFragment2) content(main)).onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(
                main, 0, 101, 0, 0, "quit"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
        assertNull(AccountManager.getInstance());
    }

    @Test
    public void backWithTheMenuOpenQuitsOnce() throws Exception {
        // Back with the menu open quits once, and nothing reaches the released account manager
        MainActivity main = startFromLauncher();
        main.getSlidingMenu().showMenu();
        // A full back press, key down then up, is sent with the menu shown. Idling a second of
        // looper time runs delayed work before the single finish and the released account manager
        // are checked.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(main.isFinishing());
        assertNull(AccountManager.getInstance());
    }
}
