/*
 * Inline image that also acts as a link. ImageSpan draws the drawable, onClick runs the stored
 * script in the given webview when one is set, and the source string passed in is kept as alt
 * text.
 */
package io.dcloud.feature.nativeObj.richtext.span;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;

import io.dcloud.common.DHInterface.IWebview;

public class ImageHrefSpan extends ImageSpan implements ClickableHref{

	String script;
	String url = "";
	String alt = "";
	public ImageHrefSpan(Drawable b, String source, int verticalAlignment,String script,String url) {
		super(b, source, verticalAlignment);
		this.script = script;
		this.url = url;
		// The alt text is the same string handed to ImageSpan as its source.
		this.alt = source;
	}

	@Override
	public void onClick(View widget, IWebview pWebview) {
		String s = getScript();
		Log.e("jdoe","img--onclick");
		if(!TextUtils.isEmpty(s)){
			pWebview.executeScript(s);
		}
	}

	@Override
	public boolean hasScript() {
		return !TextUtils.isEmpty(getScript());
	}

	@Override
	public String getUrl() {
		return url;
	}
	public String getAlt() {
		return alt;
	}

	public String getScript() {
		return script;
	}
	
}
