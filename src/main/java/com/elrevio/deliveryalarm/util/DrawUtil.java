/*
 * Static drawing helpers: ShapeDrawable factories, canvas routines for a calendar icon, a gradient
 * bar, a border and a scaled bitmap, plus a grayscale filter, a dash effect and a wave Path. The
 * canvas routines change the caller's Paint and do not restore it.
 */
package com.elrevio.deliveryalarm.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

public class DrawUtil {
	public enum Direction{L2R, T2B, R2L, B2T};
	/**
	 * Five vertical factors for one wave period. In screen coordinates -1 is above the center.
	 */
	private static final float[] Wave = { 0.0f, -1.0f, 0.0f, 1.0f, 0.0f };

	public static Drawable GetRoundDrawable(float fRadius, int nBGColor) {
		ShapeDrawable drawable = new ShapeDrawable();
		float[] arRadius = {fRadius, fRadius, fRadius, fRadius, fRadius, fRadius, fRadius, fRadius};
		Shape shape = new RoundRectShape(arRadius, null, arRadius);
		drawable.setShape(shape );
		
		Paint paint = drawable.getPaint();
		
		paint.setColor(nBGColor);
		
		return drawable;
	}
	
	public static Drawable GetRectBorderDrawable(int nLineColor, float fStrokeWidth) {
		ShapeDrawable drawable = new ShapeDrawable();
		Shape shape = new RectShape();
		drawable.setShape(shape);
		
		Paint paint = drawable.getPaint();
		paint.setColor(nLineColor);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(fStrokeWidth);
		
		return drawable;
	}
	
	public static void DrawCalendarButton(Canvas canvas, Paint paint, Rect rcCalButton) {
		paint.reset();
		paint.setColor(Color.WHITE);
		paint.setStyle(Style.FILL);
		canvas.drawRect(rcCalButton, paint);
		
		Rect rcCal = new Rect();
		// A 100x100 button gives an inner box from (20,30) to (80,80).
		int nLeftRightMargin = (int)(rcCalButton.width() * 0.2);
		int nTopMargin = (int)(rcCalButton.height() * 0.3);
		int nBottomMargin = (int)(rcCalButton.height() * 0.2); 
		rcCal.set(rcCalButton.left + nLeftRightMargin,
				rcCalButton.top + nTopMargin,
				rcCalButton.right - nLeftRightMargin,
				rcCalButton.bottom - nBottomMargin);
		paint.setStyle(Style.STROKE);
		paint.setColor(0xff9b9b9b);
		canvas.drawRect(rcCalButton, paint);
		canvas.drawRect(rcCal, paint);
		
		float fWidth = 0.0f;
		float fHeight = 0.0f;
		fWidth = rcCal.width() / 4.0f;
		fHeight = rcCal.height() / 4.0f;
		// A minimum step of 1 makes the loops finish even for a tiny box. For the 60x50 box, lines
		// fall at x 35, 50, 65 and y 42.5, 55, 67.5, which forms a 4x4 grid.
		if(fWidth < 1) fWidth = 1;
		if(fHeight < 1) fHeight = 1;

		float fX = rcCal.left;
		do {
			fX = fX + fWidth;
			if(fX + fWidth > rcCal.right) break;
			canvas.drawLine(fX, rcCal.top, fX, rcCal.bottom, paint);
		} while(true);
		
		float fY = rcCal.top;
		do {
			fY = fY + fHeight;
			if(fY + fHeight > rcCal.bottom) break;
			canvas.drawLine(rcCal.left, fY, rcCal.right, fY, paint);
		} while(true);
	}

	/**
	 * Draws nCnt one-pixel lines and moves the caller's Points one pixel per line. nColorOffset is
	 * subtracted from the packed ARGB int, so 0x00010101 darkens each channel by one per line.
	 */
	public static void DrawGradientBar(Point ptFrom, Point ptTo, Direction direction, int nColor, int nColorOffset, int nCnt, Canvas canvas, Paint paint) {
		int nNewColor = nColor;
		int nOffsetX = 0;
		int nOffsetY = 0;
		switch(direction) {
		case L2R:	nOffsetX = 1;	break;
		case T2B:	nOffsetY = 1;	break;
		case R2L:	nOffsetX = -1;	break;
		case B2T:	nOffsetY = -1;	break;
		}
		
		paint.setStrokeWidth(1);
		for(int i=0;i<nCnt;++i) {
			paint.setColor(nNewColor);
			canvas.drawLine(ptFrom.x, ptFrom.y, ptTo.x, ptTo.y, paint);
			ptFrom.offset(nOffsetX, nOffsetY);
			ptTo.offset(nOffsetX, nOffsetY);
			nNewColor -= nColorOffset;
		}
	}

	/** 테두리 선을 그려준다.
	 * @param canvas
	 * @param paint
	 * @param nBorderColor
	 * @param rcRect
	 */
	public static void DrawBoundary(Canvas canvas, Paint paint, int nBorderColor, Rect rcRect) {
		paint.setColor(nBorderColor);
		paint.setStrokeWidth(1);
		paint.setStyle(Style.STROKE);
		paint.setAntiAlias(true);	// 약선 부드럽게 처리해준다...
		// The half-pixel inset centers the one-pixel stroke on rcRect's edge pixels.
		RectF rc = new RectF(rcRect.left + 0.5f, rcRect.top + 0.5f, rcRect.right - 0.5f, rcRect.bottom - 0.5f);
		canvas.drawRect(rc, paint);
	}
	
	/** 이미지를 그려준다.
	 * @param canvas
	 * @param paint
	 * @param rcDest
	 */
	public static void DrawImage(Canvas canvas, Paint paint, Rect rcDest, Bitmap bm) {
		if(null == bm) return;
		if(null == rcDest) return;
		
		Rect rcSrc = new Rect(0, 0, bm.getWidth(), bm.getHeight());
		// Turns on anti-aliasing and bitmap filtering for later draws on this canvas.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)); // 깔쑥함 제거
		canvas.drawBitmap(bm, rcSrc, rcDest, paint);
		
	}
	
	
	public static Drawable ConvertToGray(Drawable drawable) {
		// mutate() keeps the gray filter from reaching other drawables that share this state.
		Drawable drawableGray = drawable.mutate();
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0); //0 means grayscale
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		drawableGray.setColorFilter(filter);
		return drawableGray;
	}
	
	public static DashPathEffect DashStyle(int nLineWidth) {
	    DashPathEffect dashStyle = null;
	    /*
	    * 선의길이만큼(-), 간격만큼 띄운다(_). 시작 위치는 5만큼 이동한다.
	    */
	    dashStyle = new DashPathEffect(new float[] { nLineWidth * 2, nLineWidth * 3 }, 5);
	    return dashStyle;
	}


	/**
	 * For a 100x40 area the points sit at x 0, 25, 50, 75, 100 and y center, -20, 0, +20, 0. Each
	 * quadTo uses the previous point as its control and ends at a midpoint, so the path stops at
	 * (87.5, center+10).
	 */
	public static Path CalcWaveLine(Rect rcArea) {
		Path path = new Path();
		if(null == rcArea)
			return path;
		
		int nWidth = rcArea.width();
		int nHeight = rcArea.height() / 2;
		Point[] arPoints = new Point[Wave.length];
		for(int n = 0; n < Wave.length; ++n) {
			int nPerX = nWidth / (Wave.length - 1);
			arPoints[n] = new Point();
			arPoints[n].set(rcArea.left + (nPerX * n), rcArea.centerY() + (int)(nHeight*Wave[n]));
		}
		
		path.moveTo(arPoints[0].x, arPoints[0].y);
		for(int n = 1; n < Wave.length; ++n) {
			path.quadTo(arPoints[n - 1].x, arPoints[n - 1].y,
					(arPoints[n].x + arPoints[n-1].x)/2.0f, 
					(arPoints[n].y + arPoints[n-1].y)/2.0f);
		}
		
		return path;
	}

}
