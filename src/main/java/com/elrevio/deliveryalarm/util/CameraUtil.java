/*
 * Reads the EXIF orientation tag from an image file and rotates a decoded bitmap so that it is
 * upright. The tag value is mapped to 0, 90, 180 or 270 degrees, and the rotation happens only for
 * a non-zero angle.
 */
package com.elrevio.deliveryalarm.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class CameraUtil {
	
	/**
	 * Mirrored and unknown orientation values all fall to the default and give 0, so no rotation
	 * is applied for them.
	 */
	private static int exifOrientationToDegrees(int nExifOrientation) {
	    int nDegree = 0;
	    switch (nExifOrientation) {
	    	case ExifInterface.ORIENTATION_ROTATE_90: 
	    		nDegree = 90; 
	    		break;
	    	case ExifInterface.ORIENTATION_ROTATE_180:
	    		nDegree = 180; 
	    		break;
	    	case ExifInterface.ORIENTATION_ROTATE_270:
	    		nDegree = 270; 
	    		break;
	    	default: 
	    		nDegree = 0; 
	    		break;
	    }
	    return nDegree;
	}	

	/**
	 * Rotates about the bitmap's centre into a new bitmap and recycles the input only when a
	 * different bitmap came back; a zero angle or a null bitmap is returned unchanged.
	 */
	private static Bitmap rotate(Bitmap bm, int nDegree) {
	    if (nDegree != 0 && bm != null) {
	        Matrix m = new Matrix();
	        m.setRotate(nDegree, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
	        try {
	            Bitmap converted = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	            if (bm != converted) {
	                bm.recycle();
	                bm = converted;
	            }
	        } catch (OutOfMemoryError ex) {
	            // 메모리가 부족하여 회전을 시키지 못할 경우 그냥 원본을 반환합니다.
	        }
	    }
	    return bm;
	}	
	
	/**
	 * A missing orientation tag defaults to ORIENTATION_NORMAL, so the bitmap is returned as it
	 * is; an IOException from reading the file reaches the caller.
	 */
	public static Bitmap RotateToValidOrientation(Bitmap bm, String sAbsolutePath) throws IOException{
	    ExifInterface exif = new ExifInterface(sAbsolutePath);
	    int nExifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	    int nExifDegree = exifOrientationToDegrees(nExifOrientation);
	    return rotate(bm, nExifDegree);
	}

}
