/*
 * Resolves the launcher intent for the app's package from the manifest and expects MainActivity.
 * It then starts MainActivity through Host.launchMain, which embeds the home page as a child
 * activity. The check passes when gridview_tool is inside the first child of main_content, which
 * is the embedded page's window.
 */
package cn.evvomex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.evvomex.R;
import cn.evvomex.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theLauncherShowsTheMainScreen() throws Exception {
        Host.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        // Launching goes through Host because embedding the child activity needs a flag and the
        // parent set up under Robolectric.
        MainActivity main = Host.launchMain();
        // the home page's window is embedded in the content frame
        ViewGroup content = main.findViewById(R.id.main_content);
        assertNotNull(content.getChildAt(0).findViewById(R.id.gridview_tool));
    }
}
