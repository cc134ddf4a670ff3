// Stand-in for MaskedEditText (com.github.pinball83.maskededittext), written for this project from
// its callers; not the library's code.
package com.github.pinball83.maskededittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.melmelin.magnummobile.R;

/**
 * An EditText whose text is always its mask (layout attribute app:mask, e.g. "+7(***)***-**-**"):
 * the typed digits fill the mask's free places ('*') in order, the places not yet filled show '*'.
 */
public class MaskedEditText extends EditText {
    /**
     * Fixed here; the library takes the free-place symbol from the app:notMaskedSymbol layout
     * attribute.
     */
    private static final char FREE = '*';
    private final String mask;
    private String digits = "";
    private boolean formatting = false;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaskedEditText);
        mask = a.getString(R.styleable.MaskedEditText_mask);
        a.recycle();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (formatting) return;
                // The old text was the masked text, so its positions are the mask's positions.
                StringBuilder typed = new StringBuilder();
                for (int i = start; i < start + count; i++) {
                    char c = s.charAt(i);
                    // A mask character put back in its own place (as when the whole text is set
                    // again) is not a typed digit.
                    boolean maskChar = i < mask.length() && mask.charAt(i) != FREE && mask.charAt(i) == c;
                    if (Character.isDigit(c) && !maskChar) typed.append(c);
                }
                int from = Math.min(digits.length(), freePlacesBefore(start));
                int to = Math.min(digits.length(), freePlacesBefore(start + before));
                digits = digits.substring(0, from) + typed + digits.substring(to);
                digits = digits.substring(0, Math.min(digits.length(), freePlacesBefore(mask.length())));
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) return;
                formatting = true;
                s.replace(0, s.length(), masked());
                formatting = false;
                setSelection(nextFreePlace());
            }
        });
        setText(mask);
    }

    private int freePlacesBefore(int position) {
        int n = 0;
        for (int i = 0; i < position && i < mask.length(); i++)
            if (mask.charAt(i) == FREE) n++;
        return n;
    }

    /** The mask with its first free places filled by the typed digits. */
    private String masked() {
        StringBuilder text = new StringBuilder(mask);
        int next = 0;
        for (int i = 0; i < text.length() && next < digits.length(); i++)
            if (text.charAt(i) == FREE) text.setCharAt(i, digits.charAt(next++));
        return text.toString();
    }

    /** Where the next digit goes: the first free place not yet filled, or the end. */
    private int nextFreePlace() {
        int filled = 0;
        for (int i = 0; i < mask.length(); i++)
            if (mask.charAt(i) == FREE && filled++ == digits.length()) return i;
        return mask.length();
    }
}
