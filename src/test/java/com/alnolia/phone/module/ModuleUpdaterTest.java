package com.alnolia.phone.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.AsyncTask;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.Waiting;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;

import server.BackendServer;

@RunWith(KankanTestRunner.class)
@Config(application = android.app.Application.class)
public class ModuleUpdaterTest {

    @Test
    public void newerModuleIsDownloadedCheckedAndInstalledForTheNextStart() throws Exception {
        BackendServer.reset();
        Context context = RuntimeEnvironment.getApplication();
        ModuleConfig.init(context);
        assertEquals("0", ModuleConfig.getInstance().version);
        BackendServer.latestModuleVersion = "1.2";
        new ModuleUpdater(context).checkUpdate();

        final File versionFile = new File(ModuleConfig.getVersionFilePath());
        Waiting.until("version file", () -> versionFile.isFile()
                && FileUtils.readFileToString(versionFile, "UTF-8").contains("\nmd5:"));
        assertEquals(32 * 1024, new File(ModuleConfig.getModuleFilePath()).length());
        ModuleConfig.init(context);
        assertEquals("1.2", ModuleConfig.getInstance().version);

        // a newer module whose download is stopped leaves the installed one and its version
        File module = new File(ModuleConfig.getModuleFilePath());
        byte[] installed = FileUtils.readFileToByteArray(module);
        BackendServer.latestModuleVersion = "1.3";
        ModuleUpdater updater = new ModuleUpdater(context);
        updater.checkUpdate();
        Field field = ModuleUpdater.class.getDeclaredField("downloadTask");
        field.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while (field.get(updater) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        final AsyncTask<?, ?, ?> download = (AsyncTask<?, ?, ?>) field.get(updater);
        updater.stop();
        Waiting.until("stopped download", () -> download.getStatus() == AsyncTask.Status.FINISHED);
        assertArrayEquals(installed, FileUtils.readFileToByteArray(module));
        ModuleConfig.init(context);
        assertEquals("1.2", ModuleConfig.getInstance().version);
    }
}
