/*
 * Checks DeviceUtil's readings of OS version, device id and model-dependent figures under
 * Robolectric, with ShadowBuild setting the release and model strings and the telephony shadow
 * supplying a device id when the permission is granted.
 */
package com.elrevio.deliveryalarm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {
	@Test
	public void reportsVersionDeviceIdAndModelFigures() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		// Release "4.4.2" is expected to read as 4.4, and "15" below as 15.0.
		ShadowBuild.setVersionRelease("4.4.2");
		ShadowBuild.setModel("sm-n750k");

		assertEquals(4.4f, DeviceUtil.GetOSVersion(), 0.0001f);
		assertEquals("356938035643809", DeviceUtil.GetDeviceId(app));
		// For this model the keyboard height for 1920 is 588 and the dialog margin 16; the
		// unlisted model below gets 640 (1920 / 3) and 0.
		assertEquals(588, DeviceUtil.GetSoftKeyboardHeight(1920));
		assertEquals(16, DeviceUtil.GetDialogTopMargin());
		DeviceUtil.PressureRange range = DeviceUtil.GetPressureRangeByDevice();
		// The range runs from 1000/1023 to 1000*845/1023, and a second call returns the same
		// object.
		assertEquals(1000.0f / 1023, range.mfMin, 0.0001f);
		assertEquals(1000.0f * 845 / 1023, range.mfMax, 0.0001f);
		assertSame(range, DeviceUtil.GetPressureRangeByDevice());
		assertFalse(DeviceUtil.IsSPenUnsupportDevice());
	}

	@Test
	public void unlistedModelsAndPlainReleasesGetTheDefaults() {
		ShadowBuild.setVersionRelease("15");
		ShadowBuild.setModel("Pixel 9");

		assertEquals(15.0f, DeviceUtil.GetOSVersion(), 0.0001f);
		assertEquals(640, DeviceUtil.GetSoftKeyboardHeight(1920));
		assertEquals(0, DeviceUtil.GetDialogTopMargin());
		assertFalse(DeviceUtil.IsSPenUnsupportDevice());

		// SM-G900F counts as a model without S Pen support, while sm-n750k and Pixel 9 do not.
		ShadowBuild.setModel("SM-G900F");
		assertTrue(DeviceUtil.IsSPenUnsupportDevice());
	}

	@Test
	public void deviceIdFallsBackToAndroidId() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// No telephony device id is set here, so GetDeviceId falls back to this ANDROID_ID value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

		assertEquals("a1b2c3", DeviceUtil.GetDeviceId(app));
	}
}
