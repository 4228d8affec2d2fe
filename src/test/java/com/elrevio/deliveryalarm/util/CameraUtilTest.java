/*
 * Checks CameraUtil.RotateToValidOrientation, which reads the EXIF orientation of a JPEG on disk
 * and turns a bitmap to match. Photo writes a small JPEG into the app files folder and sets its
 * orientation tag when one is given. The tests expect a new bitmap with the input recycled for 90
 * and 180 degree tags, the same bitmap back for no tag or a flip, and an IOException for a missing
 * file.
 */
package com.elrevio.deliveryalarm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilTest {
	/** A camera's JPEG, with the EXIF orientation it would write, or none. */
	private static String Photo(String sName, String sOrientation) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), sName);
		// The file is 4x2, but the result sizes below follow the 40x20 bitmap passed in, not this
		// image.
		ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "jpg", file);
		if (sOrientation != null) {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, sOrientation);
			exif.saveAttributes();
		}
		return file.getAbsolutePath();
	}

	@Test
	public void rotatesAsTheExifOrientationSays() throws IOException {
		Bitmap bm = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);

		// A 90 degree tag swaps 40x20 into 20x40, and the input bitmap is recycled.
		Bitmap rotated = CameraUtil.RotateToValidOrientation(bm, Photo("r90.jpg", String.valueOf(ExifInterface.ORIENTATION_ROTATE_90)));
		assertEquals(20, rotated.getWidth());
		assertEquals(40, rotated.getHeight());
		assertTrue(bm.isRecycled());
	}

	@Test
	public void onlyRotationsMakeANewBitmap() throws IOException {
		Bitmap bm = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);

		assertSame(bm, CameraUtil.RotateToValidOrientation(bm, Photo("none.jpg", null)));
		// A flip tag is not a rotation, so the very same bitmap comes back.
		assertSame(bm, CameraUtil.RotateToValidOrientation(bm, Photo("flip.jpg", String.valueOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL))));
		// A 180 degree tag keeps the width at 40 but still gives a new bitmap, since the input is
		// recycled.
		Bitmap upside = CameraUtil.RotateToValidOrientation(bm, Photo("r180.jpg", String.valueOf(ExifInterface.ORIENTATION_ROTATE_180)));
		assertEquals(40, upside.getWidth());
		assertTrue(bm.isRecycled());
		// A path with no file makes the call throw IOException instead of returning the bitmap.
		assertThrows(IOException.class, () -> CameraUtil.RotateToValidOrientation(upside, "/no/such/photo.jpg"));
	}
}
