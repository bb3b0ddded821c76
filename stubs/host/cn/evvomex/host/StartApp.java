/*
 * The start under Robolectric (the app's host here): runs the stand-in server, launches the launcher activity,
 * writes target/start.png and prints the texts shown on the screen. Run by the README's start command.
 */
package cn.evvomex.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.evvomex.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.start();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        File png = new File("target/start.png");
        Host.screenshot(main.getWindow().getDecorView(), png);
        List<String> texts = new ArrayList<>();
        Host.texts(main.getWindow().getDecorView(), texts);
        System.out.println("Shown: " + main.getClass().getName() + ", screen written to " + png.getAbsolutePath());
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }
}
