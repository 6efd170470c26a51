// Replacement for the textstyleplus library (not served): builds a text of styled segments (colour, a tap
// listener) as Android spans and puts it on a TextView, with link movement when a segment is tappable.
package org.liushui.textstyleplus;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

public class StyleBuilder {
    private final SpannableStringBuilder text = new SpannableStringBuilder();
    private boolean clickable;

    public TextStyleItem addTextStyle(String segment) {
        return new TextStyleItem(segment);
    }

    public void show(TextView view) {
        view.setText(text);
        if (clickable) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /** One segment being styled; commit appends it to the builder. */
    public class TextStyleItem {
        private final String segment;
        private Integer color;
        private ClickListener listener;

        TextStyleItem(String segment) {
            this.segment = segment;
        }

        public TextStyleItem textColor(int color) {
            this.color = color;
            return this;
        }

        public TextStyleItem click(ClickListener listener) {
            this.listener = listener;
            return this;
        }

        public StyleBuilder commit() {
            int start = text.length();
            text.append(segment);
            int end = text.length();
            if (color != null) {
                text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (listener != null) {
                final ClickListener l = listener;
                final Integer c = color;
                clickable = true;
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        l.click(segment);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        if (c != null) {
                            ds.setColor(c);
                        }
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return StyleBuilder.this;
        }
    }
}
