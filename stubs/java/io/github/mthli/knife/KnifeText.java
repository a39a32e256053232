// Stand-in for Knife (io.github.mthli.knife, not served): an EditText whose bold, italic and
// underline switches style its whole text (the app keeps one style per sticker text), and keep
// that style across later text and typeface changes.
package io.github.mthli.knife;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class KnifeText extends AppCompatEditText {

    // No field initializers: TextView's constructor already calls setTypeface before they would run.
    private int style;
    private Typeface baseTypeface;
    private boolean applying;

    public KnifeText(Context context) {
        super(context);
    }

    public KnifeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KnifeText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Bold is set for the whole text through the view's typeface; Knife's bold adds or removes a
     * StyleSpan over the current selection only.
     */
    public void bold(boolean valid) {
        setStyle(Typeface.BOLD, valid);
    }

    public void italic(boolean valid) {
        setStyle(Typeface.ITALIC, valid);
    }

    /**
     * Underline here is the paint flag, so it covers all the text, where Knife puts an
     * UnderlineSpan on the selected range.
     */
    public void underline(boolean valid) {
        int flags = getPaintFlags();
        setPaintFlags(valid ? flags | Paint.UNDERLINE_TEXT_FLAG : flags & ~Paint.UNDERLINE_TEXT_FLAG);
        invalidate();
    }

    private void setStyle(int flag, boolean valid) {
        style = valid ? style | flag : style & ~flag;
        applying = true;
        try {
            // The style is derived from the unstyled face the app set, and faked by the paint
            // where the font has no such face.
            super.setTypeface(baseTypeface, style);
        } finally {
            applying = false;
        }
        invalidate();
    }

    /** A new face keeps the bold and italic set on this view. */
    @Override
    public void setTypeface(Typeface tf) {
        if (applying) {
            super.setTypeface(tf);
            return;
        }
        baseTypeface = tf;
        if (style == 0) {
            super.setTypeface(tf);
            return;
        }
        applying = true;
        try {
            super.setTypeface(tf, style);
        } finally {
            applying = false;
        }
    }
}
