/*
 * Checks ModuleUpdater against BackendServer's latestModuleVersion. A newer version is downloaded,
 * its version file gets an md5 line, and a fresh ModuleConfig.init reports it. A second update,
 * whose download is marked stopped before its job runs, must leave both the installed module bytes
 * and the version unchanged. In that second part the AsyncTask jobs are captured and run one by
 * one, so the test decides when each step happens.
 */
package com.alnolia.phone.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.Waiting;
import com.alnolia.phone.download2.StatusHolder;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

@RunWith(KankanTestRunner.class)
@Config(application = android.app.Application.class)
public class ModuleUpdaterTest {

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses; any other name
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void newerModuleIsDownloadedCheckedAndInstalledForTheNextStart() throws Exception {
        BackendServer.reset();
        Context context = RuntimeEnvironment.getApplication();
        ModuleConfig.init(context);
        // A fresh config with nothing installed reports "0".
        assertEquals("0", ModuleConfig.getInstance().version);
        BackendServer.latestModuleVersion = "1.2";
        new ModuleUpdater(context).checkUpdate();

        final File versionFile = new File(ModuleConfig.getVersionFilePath());
        // The wait is for the md5 line, not just for the file to exist, so the checks below read a
        // complete version file.
        Waiting.until("version file", () -> versionFile.isFile()
                && FileUtils.readFileToString(versionFile, "UTF-8").contains("\nmd5:"));
        // The module served here is 32 × 1024 = 32768 bytes.
        assertEquals(32 * 1024, new File(ModuleConfig.getModuleFilePath()).length());
        // getInstance keeps what the last init read, so init runs again to pick up the new version
        // file.
        ModuleConfig.init(context);
        assertEquals("1.2", ModuleConfig.getInstance().version);

        // a newer module whose download is stopped before its copy ends leaves the installed one
        File module = new File(ModuleConfig.getModuleFilePath());
        byte[] installed = FileUtils.readFileToByteArray(module);
        BackendServer.latestModuleVersion = "1.3";
        List<Runnable> queued = new ArrayList<>();
        // AsyncTask jobs go into the queued list instead of running; remove(0) takes them in the
        // order they were submitted.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ModuleUpdater updater = new ModuleUpdater(context);
        updater.checkUpdate();
        // The first job runs, and then the main looper delivers its result; downloadTask is read
        // only after that.
        queued.remove(0).run();
        ShadowLooper.idleMainLooper();
        Object download = field(updater, "downloadTask");
        // as stop() marks a running download
        ((StatusHolder) field(download, "status")).state = 2;
        queued.remove(0).run();
        // The module bytes and the version "1.2" must both be as they were before the second
        // update.
        assertArrayEquals(installed, FileUtils.readFileToByteArray(module));
        ModuleConfig.init(context);
        assertEquals("1.2", ModuleConfig.getInstance().version);
    }
}
