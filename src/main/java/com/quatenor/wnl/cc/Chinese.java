package com.quatenor.wnl.cc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.stuxuhai.jpinyin.ChineseHelper;

/**
 * Simplified or traditional script for every text the app shows. The simplified source of a
 * text is kept on its view under R.id.zh_source, so switching back and forth never loses it.
 */
final class Chinese {
    private static volatile boolean enabled;

    private Chinese() {
    }

    /** Traditional script on or off for the whole process. */
    static void setEnabled(boolean traditional) {
        enabled = traditional;
    }

    /** The simplified text in the current script. */
    static String text(String source) {
        return enabled ? ChineseHelper.convertToTraditionalChinese(source) : source;
    }

    static void set(TextView view, String source) {
        view.setTag(R.id.zh_source, source);
        view.setText(text(source));
    }

    /**
     * Rewrites every TextView under root in the current script. A view whose text was replaced
     * without set() takes its current text, in simplified script, as its new source. Typed input
     * is left alone.
     */
    static void apply(View root) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) apply(group.getChildAt(i));
        } else if (root instanceof TextView && !(root instanceof EditText)) {
            TextView view = (TextView) root;
            String shown = view.getText().toString();
            Object tag = view.getTag(R.id.zh_source);
            String source = tag instanceof String ? (String) tag : null;
            if (source == null || !(shown.equals(source)
                    || shown.equals(ChineseHelper.convertToTraditionalChinese(source)))) {
                source = ChineseHelper.convertToSimplifiedChinese(shown);
                view.setTag(R.id.zh_source, source);
            }
            // Set only on a change, so styled text already in the current script keeps its spans.
            if (!shown.equals(text(source))) view.setText(text(source));
        }
    }
}
