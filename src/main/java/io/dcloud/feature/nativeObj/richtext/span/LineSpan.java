/*
 * Replaces its covered characters with a filled horizontal bar inside a fixed-width slot. getSize
 * reserves the slot and flattens the line metrics, then draw places the bar by alignment.
 */
package io.dcloud.feature.nativeObj.richtext.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class LineSpan extends ReplacementSpan {
	int alignment;// 0:居中 1:左对齐 2:右对齐
	int lineWidth;
	int lineLength;
	int lineColor;
	int spanWidth;

	public LineSpan(int alignment, int lineWidth, int lineLength, int lineColor, int spanWidth) {
		this.alignment = alignment;
		this.lineWidth = lineWidth;
		this.lineLength = lineLength;
		this.lineColor = lineColor;
		this.spanWidth = spanWidth;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

		paint.setStrokeWidth(lineWidth);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(lineColor);
		// Alignment values other than 0, 1 and 2 draw nothing.
		if (alignment == 0) {
			// This is integer division, so spanWidth 101 and lineLength 60 give an offset of 20,
			// and the bar runs from x+20 to x+80.
			float offset = (spanWidth - lineLength) / 2;
			canvas.drawRect(x + offset, y, x + lineLength + offset, y + lineWidth, paint);
		} else if (alignment == 2) {
			canvas.drawRect(spanWidth + x - lineLength, y, x + spanWidth, y + lineWidth, paint);
		} else if (alignment == 1) {
			canvas.drawRect(x, y, x + lineLength, y + lineWidth, paint);
		}
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		// When fm is given, ascent 0 and descent lineWidth make the row exactly as tall as the
		// bar.
		if (fm != null) {
			fm.ascent = 0;
			fm.descent = lineWidth;
			fm.bottom = fm.descent;
			fm.top = fm.ascent;
		}
		return spanWidth;
	}
}
