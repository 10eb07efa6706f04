package com.prirorel.federatedid;

import android.app.Activity;
import android.app.QueuedWork;
import android.content.Context;
import android.content.Intent;

import com.prirorel.fedlib.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The start command (start.sh runs it: mvn test -Dtest=StartApp; plain mvn test leaves it out).
 * Points the app at the stand-ins, taps the launcher icon (the manifest's MAIN/LAUNCHER activity)
 * and follows the steps of -Dsteps, printing after the start and after each step the current
 * activity, its toasts and visible texts, and writing target/screens/NN.png.
 * <p>
 * Steps, separated by ';':
 * <pre>
 *   click:WHAT         click the view showing text WHAT (or with id name / description WHAT);
 *                      also a list row, a dialog button, a spinner's dropdown item
 *   type:FIELD=TEXT    type TEXT into the text field with id name or hint FIELD
 *   otp:FIELD          type into FIELD the OTP the fedController stand-in printed last (the SMS)
 *   pick:LIST=ITEM     choose ITEM in the spinner or list with id name LIST
 *   swipe              swipe right to left across the screen (the next slide)
 *   back               press back
 *   wait  wait:MS      wait until the app is idle; at least MS milliseconds of app time
 *   restart            close every screen and tap the launcher icon again
 * </pre>
 * The app's data (settings, databases, files) is kept in target/appdata from one start to the
 * next, as on a phone; delete that folder for a first start.
 * Servers: the stand-ins of stubs/start.sh (StandIns.use()).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen
public class StartApp {

    @Test
    public void start() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Path saved = new File("target/appdata").toPath().toAbsolutePath();
        copy(saved, app.getDataDir().toPath());
        StandIns.use();
        AppDriver driver = new AppDriver().start(launcher(app));
        show(driver, 0, "start");
        String[] steps = System.getProperty("steps", "").split(";");
        int n = 0;
        try {
            for (String step : steps) {
                if (step.trim().isEmpty()) continue;
                String cmd = step.trim().split(":", 2)[0];
                String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
                String[] kv = arg.split("=", 2);
                switch (cmd) {
                    case "click": driver.click(arg); break;
                    case "type": driver.type(kv[0], kv.length > 1 ? kv[1] : ""); break;
                    case "otp": driver.type(arg, lastOtp()); break;
                    case "pick": driver.pick(kv[0], kv.length > 1 ? kv[1] : ""); break;
                    case "swipe": driver.swipe(); break;
                    case "back": driver.back(); break;
                    case "wait": driver.idle(arg.isEmpty() ? 0 : Long.parseLong(arg)); break;
                    case "restart":
                        driver.close().start(launcher(app));
                        break;
                    default: throw new IllegalArgumentException("unknown step " + step);
                }
                show(driver, ++n, step.trim());
            }
        } catch (AssertionError | RuntimeException e) {
            System.out.println("step " + (n + 1) + " failed: " + e.getMessage());
            throw e;
        } finally {
            QueuedWork.waitToFinish();
            copy(app.getDataDir().toPath(), saved);
        }
    }

    private static Intent launcher(Context app) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    }

    private static void show(AppDriver driver, int n, String step) {
        Activity a = driver.current();
        System.out.println(String.format("== %02d %s -> %s", n, step, a == null ? "(app closed)" : a.getClass().getSimpleName()));
        for (String t : driver.toasts()) System.out.println("   toast: " + t);
        for (String t : driver.texts()) System.out.println("   " + t.replace("\n", "\n   "));
        File png = new File(String.format("target/screens/%02d.png", n));
        if (a != null && driver.png(png)) System.out.println("   (" + png + ")");
    }

    private static String lastOtp() throws IOException {
        String otp = "";
        for (String line : Files.readAllLines(StandIns.log().toPath()))
            if (line.startsWith("OTP for ")) otp = line.substring(line.lastIndexOf(' ') + 1);
        return otp;
    }

    /** Replaces the contents of to with those of from (if from exists). */
    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        if (Files.exists(to)) {
            try (Stream<Path> old = Files.walk(to)) {
                old.sorted((x, y) -> y.compareTo(x)).filter(p -> !p.equals(to)).forEach(p -> p.toFile().delete());
            }
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
