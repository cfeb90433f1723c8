package com.renvovex.live.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that keeps its text within its max lines (setMaxLines): whatever would wrap or break
 * onto a further line, typed or set, is cut off.
 */
public class LimitedEditText extends EditText {

    public LimitedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The layout has already reflowed the new text here. Before the first layout
                // there is nothing to measure.
                Layout layout = getLayout();
                int maxLines = getMaxLines();
                if (layout == null || maxLines <= 0 || layout.getLineCount() <= maxLines) {
                    return;
                }
                int end = layout.getLineEnd(maxLines - 1);
                // A trailing line break would open one more (empty) line.
                if (end > 0 && s.charAt(end - 1) == '\n') {
                    end--;
                }
                // This edit calls afterTextChanged again, then within the limit.
                s.delete(end, s.length());
            }
        });
    }
}
