/*
 * Text span that applies a color, a dip-based size, and optional underline, strike-through, italic
 * skew and fake bold to the text it covers.
 */
package io.dcloud.feature.nativeObj.richtext.span;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;

public class FontSpan extends AbsoluteSizeSpan {
	public static float defaultSize = 12;
	int color = Color.BLACK;
	int bold = 0;
	int italic = 0;
	int decoration = 0;
	public FontSpan(float size, int color,int bold, int italic, int decoration) {
		// The size is truncated to whole dips, so 12.7 becomes 12; passing true makes
		// AbsoluteSizeSpan read it as dip.
		super((int)size, true);
		this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.decoration = decoration;
	}
	
	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setColor(color);
		if(decoration == 2){
			tp.setStrikeThruText(true);
		}else if(decoration == 1){
			tp.setUnderlineText(true);
		}
		if(italic == 1){
			tp.setTextSkewX(-0.3f);
		}
		if(bold == 1){
			tp.setFakeBoldText(true);
		}else{
			tp.setFakeBoldText(false);
		}
		super.updateDrawState(tp);
	}
}
