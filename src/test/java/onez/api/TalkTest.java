/*
 * Runs Talk's emoji handling on a context supplied by Harness. HtmlText must leave the text
 * unchanged while placing ImageSpans, scaled by the given factor, over well-formed [emoji_N]
 * tokens only. HtmlDel must remove a whole token that ends at the cursor, or else one character
 * before the cursor.
 */
package onez.api;

import static org.junit.Assert.*;

import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import onez.common.Onez;
import onez.dingwei.Harness;
import onez.dingwei.R;

import org.junit.Test;

public class TalkTest extends Harness {
	@Test
	public void emojiTokensBecomeImagesAtTheScaleOtherTextStays() {
		TextView t = new TextView(Onez.context);
		t.setText("a[emoji_1]b[emoji_83]");
		Talk.HtmlText(t, 0.5);
		assertEquals("a[emoji_1]b[emoji_83]", t.getText().toString());
		// 21 is the full text length; the two tokens give exactly two spans.
		ImageSpan[] s = ((Spanned) t.getText()).getSpans(0, 21, ImageSpan.class);
		assertEquals(2, s.length);
		Spanned sp = (Spanned) t.getText();
		// The first token covers indexes 1 to 10, the nine characters after "a".
		assertEquals("1 10", sp.getSpanStart(s[0]) + " " + sp.getSpanEnd(s[0]));
		Drawable d = Onez.context.getResources().getDrawable(R.drawable.emoji_1);
		// The span's bounds are the intrinsic size times 0.5, truncated to int.
		assertEquals((int) (d.getIntrinsicWidth() * 0.5), s[0].getDrawable().getBounds().width());
		assertEquals((int) (d.getIntrinsicHeight() * 0.5), s[0].getDrawable().getBounds().height());
		// Unmatched brackets, empty brackets and an unknown name all stay plain text without
		// error.
		for (String plain : new String[] { "x]y", "[nope]c", "a[b", "[]z", "ab[", "[]", "a[]" }) {
			t.setText(plain);
			Talk.HtmlText(t);
			assertEquals(plain, t.getText().toString());
		}
	}

	@Test
	public void backDeletesAWholeTokenBeforeTheCursorElseOneCharacter() {
		EditText e = new EditText(Onez.context);
		e.setText("ab[emoji_2]");
		// 11 is the end of "ab" plus the nine-character token.
		e.setSelection(11);
		Talk.HtmlDel(e);
		assertEquals("ab", e.getText().toString());
		Talk.HtmlDel(e);
		assertEquals("a", e.getText().toString());
		e.setText("[emoji_2]xy");
		// Position 10 is just after "x", so one character goes and the token before it keeps its
		// span.
		e.setSelection(10);
		Talk.HtmlDel(e);
		assertEquals("[emoji_2]y", e.getText().toString());
		assertEquals(1, e.getText().getSpans(0, 9, ImageSpan.class).length);
		e.setText("[emoji_1]x[emoji_2]");
		// Position 9 is the end of the first token, so only that token goes.
		e.setSelection(9);
		Talk.HtmlDel(e);
		assertEquals("x[emoji_2]", e.getText().toString());
		// A cursor at 0, or an empty text, leaves the text unchanged.
		e.setSelection(0);
		Talk.HtmlDel(e);
		assertEquals("x[emoji_2]", e.getText().toString());
		e.setText("");
		Talk.HtmlDel(e);
		assertEquals("", e.getText().toString());
	}
}
