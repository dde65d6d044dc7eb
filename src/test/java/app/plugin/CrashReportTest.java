/*
 * Checks that an uncaught exception on an ordinary thread leaves a crash-*.txt file under
 * files/crash that names the thread and carries the message.
 */
package app.plugin;

import static org.junit.Assert.assertTrue;

import com.galnotor.live.App;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Crash logs written by the handler App chains at start. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * Returns true when any one crash-*.txt file holds every part; a missing directory (null
     * listing) gives false, and files that cannot be read are skipped.
     */
    private static boolean logContains(File dir, String... parts) {
        File[] files = dir.listFiles();
        if (files == null) return false;
        for (File f : files) {
            if (!f.getName().startsWith("crash-") || !f.getName().endsWith(".txt")) continue;
            try {
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                boolean all = true;
                for (String p : parts) all &= text.contains(p);
                if (all) return true;
            } catch (java.io.IOException ignored) {
            }
        }
        return false;
    }

    @Test
    public void errorOnWorkerThreadLeavesCrashLog() throws Exception {
        App app = App.instance;
        File dir = new File(app.getFilesDir(), "crash");
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed on purpose");
        }, "test-worker");
        worker.start();
        // An uncaught-exception handler runs on the dying thread before that thread ends, so join
        // returns only after the log has been written.
        worker.join();
        assertTrue(logContains(dir, "uncaught [test-worker]", "worker failed on purpose"));
    }
}
