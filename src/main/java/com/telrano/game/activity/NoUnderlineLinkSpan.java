/*
 * Paints the spanned text in the paint's own link colour and turns underlining off; it changes
 * only how the text is drawn, and handles no clicks.
 */
package com.telrano.game.activity;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * Styles a link of the privacy and terms dialog: the link colour, no underline. The URLSpan
 * beneath it still opens the link.
 */
public class NoUnderlineLinkSpan extends CharacterStyle {
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }
}
