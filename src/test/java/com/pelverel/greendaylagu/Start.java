/*
 * Drives the app inside Robolectric to one screen and records what it shows. The launcher activity
 * is resolved and then built by open. A menu click or a list-row click only leaves an intent on
 * the shadow activity, which open then builds as a fresh activity. host.settle() runs once the
 * last activity exists, and only then does print walk the decor view and the same view get drawn
 * to a PNG.
 */
package com.pelverel.greendaylagu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part (Host), launches the manifest's launcher activity, opens the screen
 * named by -Dscreen (a launcher row's class name, or About), prints the visible text and writes
 * a screenshot to target/. Run: mvn -q test -Dtest=Start [-Dscreen=NAME]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// This returns null when the manifest declares no launcher activity, and the next line
		// then fails with a NullPointerException.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		Activity activity = open(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));

		String screen = System.getProperty("screen", "");
		if (!screen.isEmpty()) {
			if (screen.startsWith("About")) {
				shadowOf(activity).clickMenuItem(R.id.about);
			} else {
				String[] screens = activity.getResources().getStringArray(R.array.activity_000_screens);
				// The rows hold full class names, so -Dscreen=X is looked up as the package name
				// plus ".X"; a name that is not in the array gives -1.
				int row = Arrays.asList(screens).indexOf(activity.getPackageName() + "." + screen);
				ListView list = activity.findViewById(R.id.list);
				// A child's index equals its row only while the list sits at its top, as it does
				// just after setup.
				list.performItemClick(list.getChildAt(row), row, row);
			}
			// Robolectric starts nothing itself; the recorded intent becomes a running activity
			// only here.
			activity = open(shadowOf(activity).getNextStartedActivity());
		}
		host.settle();

		View root = activity.getWindow().getDecorView();
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// With no -Dscreen this writes target/launcher.png, and with -Dscreen=About it writes
		// target/About.png.
		String file = "target/" + (screen.isEmpty() ? "launcher" : screen) + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}

	private static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void print(View view) {
		// A hidden view's whole subtree is skipped, so only text a user could see is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
