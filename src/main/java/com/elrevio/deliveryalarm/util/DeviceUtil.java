/*
 * Reads device properties from Build, TelephonyManager and secure settings, and returns layout and
 * input values that depend on the device model. Each model-based method upper-cases Build.MODEL
 * and checks it in a fixed order for contained model codes, and the first match wins. Unlisted
 * models get a computed or zero default. Only the pressure range is cached: it is built once and
 * shared by every caller.
 */
package com.elrevio.deliveryalarm.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceUtil {
	
	/**
	 * Keeps the major version and exactly one character after the first dot, e.g. "4.4.2" becomes
	 * "4.4" and then 4.4f; a release string with no dot, such as "10", is parsed whole.
	 */
	public static float GetOSVersion(){
		// Android OS Version
		String sVersion = Build.VERSION.RELEASE;
		int nFirstDot = sVersion.indexOf('.');

		if(nFirstDot != -1) sVersion = sVersion.substring(0, nFirstDot+1+1);
		return Float.valueOf(sVersion);
	}

	
	/**
	 * Uses the telephony device id and falls back to ANDROID_ID only when that id is null; returns
	 * null if the telephony service itself is unavailable.
	 */
	public static String GetDeviceId(Context ctx){
		String sDeviceId = null;
		
		TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null){
			sDeviceId = tm.getDeviceId();			
			if(sDeviceId == null){
				sDeviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
		
		return sDeviceId;
	}
	
	/**
	 * The default is a third of the given height, e.g. 1200 gives 400; the listed model codes
	 * override it with fixed pixel heights.
	 */
	public static int GetSoftKeyboardHeight(int nDisplayHeight){
		int nHeight = nDisplayHeight / 3;
		
		String sModel = Build.MODEL;
		sModel = sModel.toUpperCase();
		
		if(null != sModel){
			if(-1 != sModel.indexOf("SM-P600")){
				nHeight = 851;
			} else if(-1 != sModel.indexOf("SM-P900")){
				nHeight = 905;
			} else if(-1 != sModel.indexOf("SHW-M480")){
				nHeight = 371;
			} else if(-1 != sModel.indexOf("SM-N750")){
				nHeight = 588;
			} 
		}
		
		return nHeight;
	}

	
	/**
	 * Returns a fixed margin for the listed model codes and 0 for any other model.
	 */
	public static int GetDialogTopMargin(){
		int nDialogTopMargin = 0;
		
		String sModel = Build.MODEL;
		sModel = sModel.toUpperCase();
		
		if(null != sModel){
			if(-1 != sModel.indexOf("SM-P600")){
				nDialogTopMargin = 16;
			} else if(-1 != sModel.indexOf("SM-P900")){
				nDialogTopMargin = 16;
			} else if(-1 != sModel.indexOf("SHW-M480")){
				nDialogTopMargin = 8;
			} else if(-1 != sModel.indexOf("SM-N750")){
				nDialogTopMargin = 16;
			}
		}
		
		return nDialogTopMargin;
	}	
	
	
	
	/**
	 * A plain mutable min/max pair; Set overwrites both fields together.
	 */
	static public class PressureRange {
		public float mfMin = 0.0f;
		public float mfMax = 0.0f;
		
		public void Set(float fMin, float fMax){
			mfMin = fMin;
			mfMax = fMax;
		}
	}
	
	private static PressureRange mPressureRange = null;	
    /**
     * Built on the first call and cached in a static field, so every later call returns the same
     * mutable instance; changing its fields changes the result for every caller.
     */
    public static PressureRange GetPressureRangeByDevice(){
    	if (mPressureRange == null){
    		mPressureRange = new PressureRange();
    		
    		String sModel = Build.MODEL;
    		sModel = sModel.toUpperCase();
    		if(null != sModel){
    			if(-1 != sModel.indexOf("SHV-E160")){
    				mPressureRange.Set(1.0f, 1.0f);
    				
    			} else if(-1 != sModel.indexOf("SHV-E250")){
    				// The minimum is computed in float arithmetic, so it is slightly below 1.0.
    				mPressureRange.Set(1.0f * 1000/1023,  1000.0f);
    				
    			} else if(-1 != sModel.indexOf("SM-N900")){	
    				mPressureRange.Set(1.0f * 1000/1023, 1000.0f);
    				
    			} else if(-1 != sModel.indexOf("SM-N750")){	
    				mPressureRange.Set(1.0f * 1000/1023, 1000.0f * 845/1023);
    				
    			} else if(-1 != sModel.indexOf("SM-G900")){ 
    				mPressureRange.Set(1.0f, 1.0f);
    				
    			} else if(-1 != sModel.indexOf("SHW-M380")){
    				mPressureRange.Set(86.27451f, 384.31375f);

    			} else if(-1 != sModel.indexOf("SM-T320")){
    				mPressureRange.Set(1.0f * 1000/1023, 1000.0f);
    				
    			} else if(-1 != sModel.indexOf("SM-P900")){
    				mPressureRange.Set(1.0f * 1000/1023,  903.22577f);
    			}
    			else{
    				mPressureRange.Set(1.0f, 1.0f);
    			}
	     }
    	}

		return mPressureRange;
	}
    
    /**
     * Returns true only for the three model codes set to true below; the remaining listed codes
     * and all other models give false.
     */
    public static boolean IsSPenUnsupportDevice(){
		boolean bRet = false;
		
		String sModel = Build.MODEL;
		sModel = sModel.toUpperCase();
		if(null != sModel){
			if(-1 != sModel.indexOf("SHV-E160")){
				bRet = false;
			} else if(-1 != sModel.indexOf("SHV-E250")){
				bRet = false;
			} else if(-1 != sModel.indexOf("SM-N900")){	
				bRet = false;
			} else if(-1 != sModel.indexOf("SM-N750")){	
				bRet = false;
			} else if(-1 != sModel.indexOf("SM-G900")){ 
			    bRet = true;
			} else if(-1 != sModel.indexOf("SHW-M380")){
			    bRet = true;
			} else if(-1 != sModel.indexOf("SM-T320")){
			    bRet = true;
			} else if(-1 != sModel.indexOf("SM-P900")){
				bRet = false;
			} else if(-1 != sModel.indexOf("SM-P605")){
				bRet = false;
			}
			else{
				bRet = false;
			}
		}
		
		return bRet;
    }
}
