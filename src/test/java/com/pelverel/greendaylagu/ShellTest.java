/*
 * Checks the app shell around the screens. The launcher lists a title per screen, starts the class
 * named for each tapped row, and opens the about screen from its menu. The about screen fills its
 * text fields and shows its analytics notice according to a static flag read at setup. The
 * preferences fragment attaches with no preference screen, and AspectRatioImageView takes its
 * measured size from its drawable's proportions, optionally capped by a fraction of a named
 * ancestor's width.
 */
package com.pelverel.greendaylagu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	@Test
	public void launcherListsTheScreensAndOpensTheOneTapped() {
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Lagu Player", launcher.getSupportActionBar().getTitle().toString());

		String[] screens = launcher.getResources().getStringArray(R.array.activity_000_screens);
		String[] titles = launcher.getResources().getStringArray(R.array.activity_000_titles);
		ListView list = launcher.findViewById(R.id.list);
		// One list row per entry in the titles array.
		assertEquals(titles.length, list.getCount());
		for (int row = 0; row < screens.length; row++) {
			assertEquals(titles[row], list.getItemAtPosition(row));
			// Each row tapped must start the class named at the same index of
			// activity_000_screens.
			list.performItemClick(null, row, row);
			assertEquals(screens[row], shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		}

		shadowOf(launcher).clickMenuItem(R.id.about);
		assertEquals(AndromoAboutActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutFillsItsFieldsAndShowsTheNoticeOnlyWhileAnalyticsIsEnabled() {
		// The flag is read when the screen is set up, so it is set before the screen is built; the
		// last part of the test shows the other setting.
		AndromoApplication.setAnalyticsEnabled(true);
		AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
		assertEquals("About Lagu Player", about.getSupportActionBar().getTitle().toString());
		assertEquals("Version 1.0", text(about, R.id.app_version));
		assertEquals("Developed by Example Studio", text(about, R.id.app_developer));
		assertEquals("Build 5.1.1/457", text(about, R.id.build_version));
		assertEquals("Copyright © 2018", text(about, R.id.copyright));
		assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.andromo_logo).getVisibility());

		// The up button finishes the screen.
		about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(about.isFinishing());

		AndromoApplication.setAnalyticsEnabled(false);
		about = Robolectric.setupActivity(AndromoAboutActivity.class);
		assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
	}

	@Test
	public void preferencesFragmentAttachesWithAnEmptyPage() {
		// MainActivity serves only as a host that supports fragment transactions.
		AppCompatActivity host = Robolectric.setupActivity(MainActivity.class);
		AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
		// commitNow attaches the fragment at once, so it can be checked right away.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertTrue(fragment.isAdded());
		assertNotNull(fragment.getListView());
		assertNull(fragment.getPreferenceScreen());
	}

	@Test
	public void aspectRatioImageViewSizesItselfFromItsDrawableAndRatios() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// A 200 by 100 bitmap, whose width is twice its height.
		BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));

		AspectRatioImageView both = view(activity, "width|height", null, drawable);
		both.measure(exactly(400), exactly(400));
		assertEquals(400, both.getMeasuredWidth());
		// With both sides adjustable, a 400 by 400 square gives width 400 and height 400 * 100 /
		// 200 = 200.
		assertEquals(200, both.getMeasuredHeight());

		AspectRatioImageView width = view(activity, "width", null, drawable);
		width.measure(exactly(300), exactly(400));
		// Width 300 keeps the 2:1 proportion, so the height is 150.
		assertEquals(150, width.getMeasuredHeight());

		// The ancestor with the constraint id is 1000 wide: half of it caps the width at 500.
		FrameLayout constraint = new FrameLayout(activity);
		constraint.setId(R.id.list);
		constraint.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
		AspectRatioImageView capped = view(activity, "width|height", "0.5", drawable);
		constraint.addView(capped);
		capped.measure(exactly(800), exactly(800));
		// The cap of 500 is below the offered 800, and the height follows as 250.
		assertEquals(500, capped.getMeasuredWidth());
		assertEquals(250, capped.getMeasuredHeight());
	}

	private static AspectRatioImageView view(MainActivity activity, String adjust, String widthRatio, BitmapDrawable drawable) {
		// adjust names the sides the view may change, such as "width" or "width|height".
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		if (widthRatio != null) {
			// The ratio and the constraint's id are set only when a ratio is given, and the id has
			// to match an ancestor's id.
			attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioConstraintView, "@id/list");
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		view.setImageDrawable(drawable);
		return view;
	}

	private static int exactly(int size) {
		// An EXACTLY spec, so each measure call offers a fixed size.
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	private static String text(AndromoAboutActivity about, int id) {
		return ((TextView) about.findViewById(id)).getText().toString();
	}
}
