/*
 * The start under Robolectric (the app's host here): runs the stand-in server, launches the launcher activity,
 * writes target/start.png and prints the texts shown on the screen. Run by the README's start command.
 */
package cn.evvomex.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.evvomex.R;
import cn.evvomex.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.start();
        // the device's location: Hefei
        System.setProperty("stub.location", "31.86,117.28,安徽省,合肥市,蜀山区,长江西路");
        MainActivity main = Host.launchMain();
        // the home page shows the server's answers; then its pictures have a moment to load while the main looper's
        // clock runs on, so that the ad pager's scrolling moves
        ListView events = main.getLocalActivityManager().getActivity("MainPageActivity").findViewById(R.id.list_meeting);
        Host.waitFor(() -> events.getCount() > 0);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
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
