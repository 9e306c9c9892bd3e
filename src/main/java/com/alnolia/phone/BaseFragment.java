/*
 * Extends the shared fragment base with a quit item and an update check in the options menu.
 * onCreate builds an UpdateManager that item 100 uses and onDestroy cancels. Item 101 opens the
 * exit dialog, whose confirm action releases the IP-area detector and the activity registry and
 * then calls the application's onTerminate. Any other id falls through to BaseFragment2.
 */
package com.alnolia.phone;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.app.ActivityLifecycleRegistry;
import com.alnolia.phone.download2.UpdateManager;
import com.alnolia.phone.ipdetect.IpAreaDetector;
import com.xunlei.kankan.vivo.R;

public class BaseFragment extends BaseFragment2 {
    
    private UpdateManager updateManager;
    
    private void confirmQuit() {
        ExitDialogHelper.getInstance().showExitDialog(getActivity(), new Runnable() {
            @Override
            public void run() {
                quitApp();
            }
        }, null);
    }

    private void quitApp() {
            IpAreaDetector.getInstance().release();
            ActivityLifecycleRegistry.getInstance().release();
            getActivity().getApplication().onTerminate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateManager = new UpdateManager(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Calling super first lets BaseFragment2 clear group 3; the findItem check keeps the quit
        // item from being added twice when the menu is built again.
        if (null == menu.findItem(101)) {
            menu.add(0, 101, 101, R.string.exit_menu_quit);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ExitDialogHelper.getInstance().dismissDialog();
        // updateManager is created in onCreate, so this relies on onCreate having run.
        updateManager.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true for 100 and 101 marks the selection handled, so BaseFragment2 never
        // receives these ids.
        switch (item.getItemId()) {
            case 100:
                updateManager.checkUpdate(false);
                break;
            case 101:
                confirmQuit();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
