package standin;

import android.app.Activity;

import com.dev.biorower.activities.ActivityLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program under Robolectric as a phone would: from ActivityLauncher, following the
 * activities it starts until one stays. Then it presses the texts given in -Dtaps (comma separated),
 * prints what the screen shows and writes its picture to -Dpicture (default target/screen.png).
 * -Dactivity names another first screen (a class in com.dev.biorower.activities).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Run {
	@Test
	public void run() throws Exception {
		Host host = new Host(RuntimeEnvironment.getApplication());
		String first = System.getProperty("activity", "");
		Class<? extends Activity> cls = first.isEmpty() ? ActivityLauncher.class
				: Class.forName("com.dev.biorower.activities." + first).asSubclass(Activity.class);
		host.launch(cls, null);
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (!tap.trim().isEmpty()) host.tap(tap.trim());
		}
		String picture = System.getProperty("picture", "target/screen.png");
		host.picture(picture);
		System.out.println(host.screenText() + "(picture: " + picture + ")");
	}
}
