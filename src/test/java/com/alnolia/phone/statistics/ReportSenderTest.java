/*
 * Sends statistics reports through the ReportSender singleton and reads what BackendServer
 * received. The tests check the parameters each report type carries and that queued reports arrive
 * in the order given. The backend is reset and the sender initialised before each test, so the
 * received list starts empty and its indexes from 0 match the order of the report calls.
 */
package com.alnolia.phone.statistics;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.Waiting;
import com.alnolia.phone.config.ApiConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import server.BackendServer;

/**
 * A plain Application replaces the app's own application class here, so that class's start-up code
 * does not run in these tests.
 */
@RunWith(KankanTestRunner.class)
@Config(application = android.app.Application.class)
public class ReportSenderTest {

    private Context context;

    @Before
    public void setUp() {
        BackendServer.reset();
        context = RuntimeEnvironment.getApplication();
        ReportSender.init();
    }

    @Test
    public void startReportReachesTheCollector() throws Exception {
        ReportSender.getInstance().report(new StartStatistics(context));
        // The report is waited for rather than assumed sent when report returns.
        Waiting.until("start report", () -> BackendServer.reports().size() == 1);

        Map<String, String> report = BackendServer.reports().get(0);
        assertEquals("android_start", report.get("u"));
        assertEquals("1.0", report.get("u2"));
        assertEquals(Build.VERSION.RELEASE, report.get("u3"));
        assertEquals(Build.MODEL, report.get("u4"));
        assertEquals("1", report.get("u5"));   // first start counts as upgraded
        assertEquals(ApiConstants.APP_ID, report.get("u6"));
    }

    @Test
    public void queuedReportsAreSentOneAfterAnotherInOrder() throws Exception {
        ReportSender sender = ReportSender.getInstance();
        sender.report(new ActionStatistics("login", context));
        sender.report(new ActionStatistics("download", context));
        sender.report(new CrashStatistics(context, "java.lang.IllegalStateException: x"));
        // Three reports of three kinds are queued back to back. Waiting for all three lets the
        // checks below show they were received in the order they were queued.
        Waiting.until("three reports", () -> BackendServer.reports().size() == 3);

        assertEquals("login", BackendServer.reports().get(0).get("u3"));
        assertEquals("download", BackendServer.reports().get(1).get("u3"));
        assertEquals("android_crash", BackendServer.reports().get(2).get("u"));
        assertEquals("java.lang.IllegalStateException: x", BackendServer.reports().get(2).get("u4"));
    }
}
