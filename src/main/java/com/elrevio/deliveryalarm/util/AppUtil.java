/*
 * Wraps PackageManager, Intent and WindowManager calls in stateless static helpers: checking
 * whether a package is installed, reading its version name, loading an activity's label or icon,
 * opening a store page, starting a package installer or an activity, and reading the display size.
 * Each helper uses the given Context only for the call itself. The lookups report a null, empty or
 * unknown name through their return value ("", null or false) instead of throwing.
 * RunPkgFileInstaller does no such checks and lets a failed start reach the caller.
 */
package com.elrevio.deliveryalarm.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

public class AppUtil {
	/**
	 * Asks for package info with no flags, so the only result used is whether
	 * NameNotFoundException is thrown.
	 */
	public static boolean IsInstalledPkg(Context ctx, final String sPkgName){
		if(null == sPkgName) return false;
		if(true == sPkgName.isEmpty()) return false;
		
		boolean bRet = false;
		
		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(sPkgName, 0);
			bRet = true;
		} catch (NameNotFoundException e) {
			bRet = false;
		}
		
		return bRet;
	}
	
	
	/**
	 * Returns the manifest versionName as stored, which can be null if the package declares none,
	 * and "" when the name is empty or not installed.
	 */
	public static String GetVersionName(Context ctx, final String sPkgName){
		if(null == sPkgName) return "";
		if(true == sPkgName.isEmpty()) return "";
		
		String sVersionName = null;
		
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo pkgInfo = pm.getPackageInfo(sPkgName, 0);
			sVersionName = pkgInfo.versionName;
		} catch (NameNotFoundException e) {
			sVersionName = "";
		}
		
		return sVersionName;
	}
	
	
	/**
	 * Returns true as soon as the view intent has been started, and false for a null or empty
	 * name or when no app handles the store link.
	 */
	public static boolean ShowMarketPage(Context ctx, String sPkgName){
		if(null == sPkgName) return false;
		if(true == sPkgName.isEmpty()) return false;
		
		// The store is opened through the market: scheme with the package name as the id
		// parameter.
		String sURL = "market://details?id="+sPkgName;
		Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse(sURL));
	    try {
	    	ctx.startActivity(intent);	
	    } catch (ActivityNotFoundException e) {
	    	e.printStackTrace();
	    	return false;
	    }
	    return true;
	}
	
	
	/**
	 * Starts the system installer for the package archive at the given path;
	 * FLAG_ACTIVITY_NEW_TASK lets this be called from a non-activity Context, and any failure to
	 * start propagates.
	 */
	public static void RunPkgFileInstaller(Context ctx, String sPkgFileName){
		Uri uri = Uri.fromFile(new File(sPkgFileName));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	
	/**
	 * Builds a VIEW intent that is explicit when a package is given and implicit otherwise, with
	 * the optional parameter parsed as its data URI.
	 */
	public static boolean RunApplication(Context ctx, String sPkgName, String sRunActivityName, String sRunParameter){
		Uri uri = null;
		ComponentName component = null;

		// Once a package name is given, the activity name becomes required, and the call returns
		// false without starting anything if it is missing.
		if(null != sPkgName && !sPkgName.isEmpty()){
			if(null == sRunActivityName) return false;
			if(true == sRunActivityName.isEmpty()) return false;
			
			component = new ComponentName(sPkgName, sRunActivityName);
		}

		// A null or empty parameter leaves the data URI null, so the intent carries no data.
		if(null != sRunParameter && !sRunParameter.isEmpty()){
			uri = Uri.parse(sRunParameter);
		}

		boolean bRet = false;
		
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			
			if(null != component){
				intent.setComponent(component);
				
				// Throws NameNotFoundException if the activity does not exist
				PackageManager pm = ctx.getPackageManager();
				// Checking the activity before starting it means a missing component returns false
				// here rather than surfacing later as ActivityNotFoundException.
				pm.getActivityInfo(component, 0);
			}
			
			ctx.startActivity(intent);
			bRet = true;
		}
		catch(NameNotFoundException e){
			e.printStackTrace();
			bRet = false;
		}
        catch(ActivityNotFoundException e){
			e.printStackTrace();
			bRet = false;
        }
		
		return bRet;
	}
	
	
	/**
	 * Resolves the activity's label through PackageManager, so it falls back to the application
	 * label when the activity sets none; returns "" on any missing input or lookup failure.
	 */
	public static String GetLabelName(Context ctx, String sPkgName, String sClassName){		
		if(null == sPkgName) return "";
		if(null == sClassName) return "";
		if(true == sPkgName.isEmpty()) return "";
		if(true == sClassName.isEmpty()) return "";
		
		String sLabelName = "";

		PackageManager pm = ctx.getPackageManager();
		try
		{
			ComponentName component = new ComponentName(sPkgName, sClassName);
			ActivityInfo actInfo = pm.getActivityInfo(component, 0);
			sLabelName = actInfo.loadLabel(pm).toString();
		}
		catch(NameNotFoundException e){
			sLabelName = "";
		}
		
		return sLabelName;
	}
	
	
	/**
	 * Renders the activity icon centred on a square ARGB_8888 bitmap that is two pixels wider than
	 * the platform icon size, scaled down to fit while keeping its aspect ratio.
	 */
	public static Bitmap GetIcon(Context ctx, String sPkgName, String sClassName){		
		if(null == sPkgName) return null;
		if(null == sClassName) return null;
		if(true == sPkgName.isEmpty()) return null;
		if(true == sClassName.isEmpty()) return null;
		
		Bitmap bitmap = null;
		
		PackageManager pm = ctx.getPackageManager();
		try
		{
			ComponentName component = new ComponentName(sPkgName, sClassName);
			Drawable drawable = pm.getActivityIcon(component);
			Resources res = ctx.getResources();
			
			int nIconWidth = 0, nIconHeight = 0;
			int nIconTextureWidth = 0, nIconTextureHeight = 0;
			int nSrcWidth = 0, nSrcHeight = 0;
					
			nIconWidth  =  (int) res.getDimension(android.R.dimen.app_icon_size);
			nIconHeight = nIconWidth;
			// For example, an icon size of 48 gives a 50x50 texture, which leaves a one-pixel
			// margin on each side.
			nIconTextureWidth = nIconHeight + 2 ;
			nIconTextureHeight = nIconTextureWidth;
			
			// The target size becomes the PaintDrawable's intrinsic size, so the scaling step
			// below treats it as already fitting.
			if (drawable instanceof PaintDrawable) {
				PaintDrawable painter = (PaintDrawable) drawable;
				painter.setIntrinsicWidth(nIconWidth);
				painter.setIntrinsicHeight(nIconHeight);
			}
			else if (drawable instanceof BitmapDrawable) {
				// Ensure the bitmap has a density.
				BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
				Bitmap bitmapTemp = bitmapDrawable.getBitmap();
				if (bitmapTemp.getDensity() == Bitmap.DENSITY_NONE) {
					// With a density set, the intrinsic size read below is in display pixels.
					bitmapDrawable.setTargetDensity(ctx.getResources().getDisplayMetrics());
				}
			}
			
	        nSrcWidth = drawable.getIntrinsicWidth();
	        nSrcHeight = drawable.getIntrinsicHeight();

	        // When the intrinsic size is unknown (zero or negative), the drawable is stretched to
	        // the full icon size.
	        if (nSrcWidth > 0 && nSrcHeight > 0) {
	            // There are intrinsic sizes.
	            if (nIconWidth < nSrcWidth || nIconHeight < nSrcHeight) {
	                // For example, a 96x48 source against a 48x48 icon has a ratio of 2, so the
	                // height becomes 48/2 = 24 and the width stays 48; a square source keeps both
	                // values.
	                final float ratio = (float) nSrcWidth / nSrcHeight;
	                if (nSrcWidth > nSrcHeight) {
	                	nIconHeight = (int) (nIconWidth / ratio);
	                } else if (nSrcHeight > nSrcWidth) {
	                	nIconWidth = (int) (nIconHeight * ratio);
	                }
	            }
	            else if (nSrcWidth < nIconWidth && nSrcHeight < nIconHeight) {
	                // A source smaller in both dimensions is drawn at its own size and not scaled
	                // up.
	                nIconWidth = nSrcWidth;
	                nIconHeight = nSrcHeight;
	            }
	        }
	        
	        bitmap = Bitmap.createBitmap(nIconTextureWidth, nIconTextureHeight, Bitmap.Config.ARGB_8888);

	        Canvas canvas = new Canvas();
			canvas.setBitmap(bitmap);
			
            // Centering example: a 48x24 icon on a 50x50 texture gives left (50-48)/2 = 1 and top
            // (50-24)/2 = 13.
            int nLeft = (nIconTextureWidth - nIconWidth) / 2;
            int nTop = (nIconTextureHeight - nIconHeight) / 2;

            // The bounds are copied first so the drawable passed in keeps its previous bounds
            // after this temporary drawing.
            Rect rcOldBounds = new Rect(drawable.getBounds());
            drawable.setBounds(nLeft, nTop, nLeft + nIconWidth, nTop + nIconHeight);
            drawable.draw(canvas);
            drawable.setBounds(rcOldBounds); // Restore the bounds
		}
		catch(NameNotFoundException e){
			bitmap = null;
		}
		
		return bitmap;
	} 
	
	
	/**
	 * Returns the default display's size in pixels as reported by its DisplayMetrics, or (0,0)
	 * when the window service is unavailable.
	 */
	public static Point GetScreenSize(Context ctx){
		WindowManager wm = null;
        Display display = null;
        DisplayMetrics metrics = null;
        Point ptSize = new Point(0,0);

        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if(null != wm){
	        display = wm.getDefaultDisplay();
	        metrics = new DisplayMetrics();
	        display.getMetrics(metrics);
	        
	        ptSize.set(metrics.widthPixels, metrics.heightPixels);			            
        }
		
		return ptSize;
	}
	
}
