/*
 * Checks AppUtil's package and activity helpers against Robolectric's package manager. setUp
 * installs one package with version name 2.1 and one labeled activity, so lookups of that package
 * and activity succeed and other names are unknown. The intents AppUtil starts are read back from
 * the shadow application to check their component, data, type and flags.
 */
package com.elrevio.deliveryalarm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {
	private static final String PKG = "com.example.map";
	private static final String ACTIVITY = "com.example.map.MainActivity";

	private Application mApp = null;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		PackageInfo pkgInfo = new PackageInfo();
		pkgInfo.packageName = PKG;
		pkgInfo.versionName = "2.1";
		pkgInfo.applicationInfo = new ApplicationInfo();
		pkgInfo.applicationInfo.packageName = PKG;
		shadowOf(mApp.getPackageManager()).installPackage(pkgInfo);

		ActivityInfo actInfo = new ActivityInfo();
		actInfo.packageName = PKG;
		actInfo.name = ACTIVITY;
		// GetLabelName is expected to return this label, "Map".
		actInfo.nonLocalizedLabel = "Map";
		actInfo.applicationInfo = pkgInfo.applicationInfo;
		shadowOf(mApp.getPackageManager()).addOrUpdateActivity(actInfo);
	}

	@Test
	public void readsAndStartsInstalledApps() {
		assertTrue(AppUtil.IsInstalledPkg(mApp, PKG));
		assertEquals("2.1", AppUtil.GetVersionName(mApp, PKG));
		assertEquals("Map", AppUtil.GetLabelName(mApp, PKG, ACTIVITY));

		// RunApplication starts exactly this component and passes its last argument as the
		// intent's data string.
		assertTrue(AppUtil.RunApplication(mApp, PKG, ACTIVITY, "geo:37.5,127.0"));
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(new ComponentName(PKG, ACTIVITY), intent.getComponent());
		assertEquals("geo:37.5,127.0", intent.getDataString());

		assertTrue(AppUtil.ShowMarketPage(mApp, PKG));
		// The market page is opened through a market details URI carrying the package name.
		assertEquals("market://details?id=" + PKG, shadowOf(mApp).getNextStartedActivity().getDataString());

		// The installer intent has the package archive MIME type, a file URI built from the path,
		// and FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from an
		// application context.
		AppUtil.RunPkgFileInstaller(mApp, "/sdcard/map.apk");
		intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals("file:///sdcard/map.apk", intent.getDataString());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		DisplayMetrics metrics = mApp.getResources().getDisplayMetrics();
		Point ptSize = AppUtil.GetScreenSize(mApp);
		// Screen size equals the display metrics' width and height in pixels.
		assertEquals(metrics.widthPixels, ptSize.x);
		assertEquals(metrics.heightPixels, ptSize.y);
	}

	@Test
	public void iconIsFittedIntoAnIconSizedSquareWithMargin() {
		// A bitmap twice as wide as tall at the system app icon size; GetIcon must return a square
		// of icon size plus 2 and leave the drawable's bounds as they were set.
		int nIconSize = (int) mApp.getResources().getDimension(android.R.dimen.app_icon_size);
		BitmapDrawable drawable = new BitmapDrawable(mApp.getResources(), Bitmap.createBitmap(nIconSize * 2, nIconSize, Bitmap.Config.ARGB_8888));
		drawable.setBounds(3, 4, 5, 6);
		shadowOf(mApp.getPackageManager()).addActivityIcon(new ComponentName(PKG, ACTIVITY), drawable);

		Bitmap bitmap = AppUtil.GetIcon(mApp, PKG, ACTIVITY);
		assertEquals(nIconSize + 2, bitmap.getWidth());
		assertEquals(nIconSize + 2, bitmap.getHeight());
		assertEquals(new Rect(3, 4, 5, 6), drawable.getBounds());
	}

	@Test
	public void marketPageWithoutAStoreAppIsRefused() {
		// With activity checking on, the shadow refuses intents that no installed activity
		// handles, so with no store app ShowMarketPage returns false.
		shadowOf(mApp).checkActivities(true);

		assertFalse(AppUtil.ShowMarketPage(mApp, PKG));
	}

	@Test
	public void unknownOrEmptyNamesAreRefused() {
		// Empty or unknown names give false, an empty string or null, and no activity is started
		// by any of these calls.
		assertFalse(AppUtil.IsInstalledPkg(mApp, ""));
		assertFalse(AppUtil.IsInstalledPkg(mApp, "com.example.none"));
		assertEquals("", AppUtil.GetVersionName(mApp, "com.example.none"));
		assertEquals("", AppUtil.GetLabelName(mApp, PKG, "com.example.map.None"));
		assertNull(AppUtil.GetIcon(mApp, PKG, ""));
		assertNull(AppUtil.GetIcon(mApp, PKG, "com.example.map.None"));
		assertFalse(AppUtil.ShowMarketPage(mApp, null));
		assertFalse(AppUtil.RunApplication(mApp, PKG, "", null));
		assertFalse(AppUtil.RunApplication(mApp, PKG, "com.example.map.None", null));
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}
}
