package com.alnolia.phone.module;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.Waiting;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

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
    }
}
