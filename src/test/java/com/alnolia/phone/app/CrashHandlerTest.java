/*
 * Checks the crash path in two stages. A CrashHandler built while a capturing default handler is
 * installed must pass the exception on and send nothing yet. A later CrashHandler.init must send
 * exactly one report describing that crash. setUp resets the backend and the report sender and
 * saves the process-wide default handler, which tearDown puts back.
 */
package com.alnolia.phone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.Waiting;
import com.alnolia.phone.statistics.ReportSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import server.BackendServer;

@RunWith(KankanTestRunner.class)
@Config(application = android.app.Application.class)
public class CrashHandlerTest {

    private Thread.UncaughtExceptionHandler saved;

    @Before
    public void setUp() {
        BackendServer.reset();
        ReportSender.init();
        saved = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    @Test
    public void aCrashIsPassedOnAndReportedAtTheNextStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final Throwable[] passedOn = new Throwable[1];
        // The capturing handler is installed before the CrashHandler is built; the assertSame
        // below shows the crash reaches it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        CrashHandler handler = new CrashHandler(context);

        IllegalStateException crash = new IllegalStateException("boom");
        handler.uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, passedOn[0]);
        // No report may go out at crash time.
        assertTrue(BackendServer.reports().isEmpty());

        // init stands for the next start. Its report arrives from background work, so Waiting
        // polls for it.
        CrashHandler.init(context);
        Waiting.until("crash report", () -> BackendServer.reports().size() == 1);
        // The report's "u" field must be android_crash, and "u4" must begin with the exception's
        // class and message.
        assertEquals("android_crash", BackendServer.reports().get(0).get("u"));
        assertTrue(BackendServer.reports().get(0).get("u4").startsWith("java.lang.IllegalStateException: boom"));

        // sent once: the stored crash is gone
        assertEquals(0, new File(context.getFilesDir(), "crash").list().length);
    }
}
