/*
 * Exercises the drawing helpers under Robolectric, whose shadow canvas records each drawn line and
 * rectangle on a 100×100 bitmap so coordinates can be checked after drawing. The first test walks
 * most helpers in turn and shares one canvas and one paint, so its line indices count from the
 * first line drawn on that canvas. The other tests check the calendar grid's layout and that an
 * empty or null area draws nothing.
 */
package com.elrevio.deliveryalarm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPath;

@RunWith(RobolectricTestRunner.class)
public class DrawUtilTest {
	/**
	 * Each call gives a new canvas, so its recorded line and rect histories start empty.
	 */
	private static Canvas NewCanvas() {
		return new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void drawsShapesBarsAndImages() {
		ShapeDrawable round = (ShapeDrawable) DrawUtil.GetRoundDrawable(8f, Color.RED);
		assertTrue(round.getShape() instanceof RoundRectShape);
		assertEquals(Color.RED, round.getPaint().getColor());
		ShapeDrawable border = (ShapeDrawable) DrawUtil.GetRectBorderDrawable(Color.BLUE, 2f);
		assertTrue(border.getShape() instanceof RectShape);
		assertEquals(Paint.Style.STROKE, border.getPaint().getStyle());
		assertEquals(2f, border.getPaint().getStrokeWidth(), 0f);

		Canvas canvas = NewCanvas();
		Paint paint = new Paint();
		// DrawBoundary leaves the passed paint set to its colour, stroke style and anti-aliasing,
		// and the later calls reuse that same paint.
		DrawUtil.DrawBoundary(canvas, paint, Color.GREEN, new Rect(0, 0, 10, 20));
		assertEquals(Color.GREEN, paint.getColor());
		assertEquals(Paint.Style.STROKE, paint.getStyle());
		assertTrue(paint.isAntiAlias());
		// The 8×8 target is larger than the 4×4 bitmap; the assert only requires that a draw
		// filter is left on the canvas.
		DrawUtil.DrawImage(canvas, paint, new Rect(0, 0, 8, 8), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		assertNotNull(canvas.getDrawFilter());

		// Trace: the bar draws 3 lines, each starting and stopping one pixel higher than the last,
		// 0→10, -1→9, -2→8, leaving ptFrom at (0,-3). The colour drops by 0x010101 per line, so
		// the third line uses 0xff808080 minus 2×0x010101, which is 0xff7e7e7e and stays in the
		// paint.
		Point ptFrom = new Point(0, 0);
		Point ptTo = new Point(0, 10);
		DrawUtil.DrawGradientBar(ptFrom, ptTo, DrawUtil.Direction.B2T, 0xff808080, 0x010101, 3, canvas, paint);
		assertEquals(new Point(0, -3), ptFrom);
		assertEquals(3, shadowOf(canvas).getLinePaintHistoryCount());
		ShadowCanvas.LinePaintHistoryEvent line = shadowOf(canvas).getDrawnLine(2);
		assertEquals(-2f, line.startY, 0f);
		assertEquals(8f, line.stopY, 0f);
		assertEquals(0xff7e7e7e, paint.getColor());

		// ConvertToGray hands back the same drawable it was given, with a colour-matrix filter set
		// on it.
		Drawable drawable = new ColorDrawable(Color.RED);
		assertSame(drawable, DrawUtil.ConvertToGray(drawable));
		assertTrue(drawable.getColorFilter() instanceof ColorMatrixColorFilter);
		assertNotNull(DrawUtil.DashStyle(2));

		// For a 100×40 rect the wave path begins with a move to the left edge at half the height,
		// (0, 20).
		Path path = DrawUtil.CalcWaveLine(new Rect(0, 0, 100, 40));
		assertEquals(new ShadowPath.Point(0f, 20f, ShadowPath.Point.Type.MOVE_TO), shadowOf(path).getPoints().get(0));
	}

	@Test
	public void calendarGridHasOnlyInteriorQuarterLines() {
		Canvas canvas = NewCanvas();
		DrawUtil.DrawCalendarButton(canvas, new Paint(), new Rect(0, 0, 50, 40));

		// For a 50×40 rect the third drawn rect is the grid area (10,12)-(40,32), 30 wide and 20
		// tall. Its interior quarter lines are three verticals at 10 + 7.5·k (17.5, 25, 32.5) and
		// three horizontals at 12 + 5·k (17, 22, 27), six lines with none on the outer edges.
		assertEquals(new RectF(10, 12, 40, 32), shadowOf(canvas).getDrawnRect(2).rect);
		assertEquals(6, shadowOf(canvas).getLinePaintHistoryCount());
		assertEquals(17.5f, shadowOf(canvas).getDrawnLine(0).startX, 0f);
		assertEquals(32.5f, shadowOf(canvas).getDrawnLine(2).startX, 0f);
		assertEquals(27f, shadowOf(canvas).getDrawnLine(5).startY, 0f);
	}

	@Test
	public void emptyCalendarAndWaveAreasEnd() {
		Canvas canvas = NewCanvas();
		// A zero-sized rect draws no grid lines, and a null rect gives an empty wave path instead
		// of failing.
		DrawUtil.DrawCalendarButton(canvas, new Paint(), new Rect(0, 0, 0, 0));
		assertEquals(0, shadowOf(canvas).getLinePaintHistoryCount());
		assertTrue(DrawUtil.CalcWaveLine(null).isEmpty());
	}
}
