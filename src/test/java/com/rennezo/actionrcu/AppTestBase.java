/*
 * Launches AppActivity under Robolectric with native graphics and starts PC processes from
 * stubs/RecordingPc.java on loopback, keeping each process's printed lines for tests to poll. idle
 * lets real time pass for those processes while advancing the main looper by the same span, and
 * idleUntil and awaitScreen repeat it until a condition holds. After each test, stopAll pauses the
 * activity and then ends every PC that startPc began.
 */
package com.rennezo.actionrcu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rennezo.actionrcu.screens.ScreenManager;
import com.rennezo.actionrcu.screens.ScreenState;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts AppActivity as the app joins it and plays PCs with the stand-in from stubs/. Native graphics,
 * as the legacy mode can't copy the RGB_565 webcam previews.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    ActivityController<AppActivity> app = null;
    final List<Pc> pcs = new ArrayList<>();

    /** A running stand-in and the lines it printed. */
    static class Pc {
        final Process process;
        final List<String> lines = new ArrayList<>();

        Pc(String... options) throws Exception {
            // The source file is run by the java binary of the JVM running the tests, from a
            // relative path, so tests must run from the folder that holds stubs/.
            List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/RecordingPc.java"));
            command.addAll(List.of(options));
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // The process prints a line starting with "ready" only after binding its ports, so
            // waiting for it here keeps tests from probing before the PC can answer.
            String ready = out.readLine();
            assertTrue("stand-in said " + ready, ready != null && ready.startsWith("ready"));
            // Access is locked because printed reads the list from the test thread while this
            // thread appends to it.
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (Exception e) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void set(String option) {
            PrintStream in = new PrintStream(process.getOutputStream(), true);
            in.println(option);
        }

        boolean printed(String start) {
            synchronized (lines) {
                return lines.stream().anyMatch(line -> line.startsWith(start));
            }
        }

        void stop() throws Exception {
            // Waiting for exit after destroy lets the process's ports close before a later PC
            // binds the same one.
            process.destroy();
            process.waitFor();
        }
    }

    Pc startPc(String... options) throws Exception {
        Pc pc = new Pc(options);
        pcs.add(pc);
        return pc;
    }

    AppActivity launch() {
        app = Robolectric.buildActivity(AppActivity.class).create().start().resume().visible();
        return app.get();
    }

    static void idle(long millis) throws InterruptedException {
        // Each round sleeps 20 ms of real time and then advances the looper 20 ms; idle(50) makes
        // three rounds when the sleeps are exact.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // A condition that already holds returns without idling; the ten-second limit is real
        // time.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(20);
        }
    }

    static void awaitScreen(ScreenState state) throws InterruptedException {
        idleUntil("screen " + state, () -> ScreenManager.isScreenVisible(state));
    }

    @After
    public void stopAll() throws Exception {
        if (app != null) {
            app.pause();
        }
        for (Pc pc : pcs) {
            pc.stop();
        }
    }
}
