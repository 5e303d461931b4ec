/*
 * Styled text run that also acts as a link. FontSpan supplies the color, size and decoration.
 * onClick runs the stored script in the given webview, and hasScript lets callers check for a
 * script before relying on a click.
 */
package io.dcloud.feature.nativeObj.richtext.span;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import io.dcloud.common.DHInterface.IWebview;

public class AHrefSpan extends FontSpan implements ClickableHref{
	String script;
	String url = "";
	public AHrefSpan(float size, int color,int bold, int italic, int decoration,String script,String url) {
		super(size, color, bold, italic, decoration);
		this.script = script;
		this.url = url;
	}
	@Override
	public void onClick(View widget, IWebview pWebview) {
		String s = getScript();
		Log.e("jdoe","href--onclick");
		// An empty or null script makes the click do nothing.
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
	public String getScript() {
		return script;
	}
}
