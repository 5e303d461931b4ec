/*
 * Checks the rich-text spans both inside a laid-out TextView and on a bare TextPaint. The first
 * test gives a text an AHrefSpan over "link", an ImageHrefSpan over "x" and a LineSpan over "-",
 * then lays it out 400 px wide. It then fetches the ClickableHref at two offsets and calls onClick
 * with the page, expecting only the span that has a script to add it to page.scripts. The second
 * test applies two FontSpans to fresh paints and reads back the decorations.
 */
package io.dcloud.feature.nativeObj.richtext.span;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.TextView;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.core.WebApp;
import io.dcloud.common.core.WebPage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rich-text spans shown in a TextView; a tap on a span with a script runs it in the page. */
@RunWith(RobolectricTestRunner.class)
public class SpanTest {
    @Test
    public void clickOnSpanWithScriptRunsItInThePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInfo.initPath(activity);
        WebPage page = new WebPage(new WebApp(activity, "app1"), "index.html");
        ColorDrawable picture = new ColorDrawable(Color.RED);
        // A ColorDrawable has empty bounds until they are set; 20x20 gives the image span a real
        // size when the line is measured.
        picture.setBounds(0, 0, 20, 20);
        // The offsets used below are "link" at 0–4, "x" at 5 and "-" at 7; the trailing newline
        // ends the line.
        SpannableStringBuilder text = new SpannableStringBuilder("link x -\n");
        text.setSpan(new AHrefSpan(16, Color.BLUE, 0, 0, 1, "openLink()", "http://a/"), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ImageHrefSpan(picture, "pic.png", DynamicDrawableSpan.ALIGN_BOTTOM, "", "http://b/"), 5, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new LineSpan(0, 2, 40, Color.GRAY, 100), 7, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView view = new TextView(activity);
        view.setText(text);
        // Measuring and laying out the view makes the spans take part in a real text layout before
        // they are queried.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, 400, view.getMeasuredHeight());

        Spanned shown = (Spanned) view.getText();
        // Offset 2 falls inside the link span and offset 5 inside the image span. The image span's
        // script is empty, so only "openLink()" should be recorded.
        for (int offset : new int[]{2, 5}) {
            ClickableHref href = shown.getSpans(offset, offset + 1, ClickableHref.class)[0];
            href.onClick(view, page);
        }
        assertEquals(Collections.singletonList("openLink()"), page.scripts);
        // getUrl returns the last constructor argument of the image span.
        assertEquals("http://b/", shown.getSpans(5, 6, ClickableHref.class)[0].getUrl());
    }

    @Test
    public void fontSpanDecorationsAndStyle() {
        TextPaint paint = new TextPaint();
        // With arguments 1, 1, 1 the paint gets underline, a -0.3 skew and the span colour, but no
        // strike-through.
        new FontSpan(10, Color.GREEN, 1, 1, 1).updateDrawState(paint);
        assertTrue(paint.isUnderlineText());
        assertFalse(paint.isStrikeThruText());
        assertEquals(-0.3f, paint.getTextSkewX(), 0f);
        assertEquals(Color.GREEN, paint.getColor());

        paint = new TextPaint();
        // With 0, 0, 2 the decoration switches to strike-through and there is no underline.
        new FontSpan(10, Color.GREEN, 0, 0, 2).updateDrawState(paint);
        assertTrue(paint.isStrikeThruText());
        assertFalse(paint.isUnderlineText());
    }
}
