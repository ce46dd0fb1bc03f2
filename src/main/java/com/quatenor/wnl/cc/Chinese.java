package com.quatenor.wnl.cc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.houbb.opencc4j.core.impl.ZhConvertBootstrap;
import com.github.houbb.opencc4j.support.datamap.impl.DataMapDefault;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simplified or traditional script for every text the app shows. The simplified source of a
 * text is kept on its view under R.id.zh_source, so switching back and forth never loses it.
 */
final class Chinese {
    private static volatile boolean enabled;

    /**
     * OpenCC, by phrase and then by character, except that a 丑 or 斗 standing alone stays as it
     * is: in an almanac it is the earthly branch or the mansion 斗宿 (the hour rows and the mansion
     * column stack them a character a line), never 醜 or 鬥.
     */
    private static final ZhConvertBootstrap OPENCC = ZhConvertBootstrap.newInstance()
            .dataMap(new DataMapDefault() {
                private final Map<String, List<String>> stChar = new HashMap<>(super.stChar());

                {
                    for (String kept : new String[]{"丑", "斗"}) {
                        stChar.put(kept, Collections.singletonList(kept));
                    }
                }

                @Override
                public Map<String, List<String>> stChar() {
                    return stChar;
                }
            });

    private Chinese() {
    }

    /** Traditional script on or off for the whole process. */
    static void setEnabled(boolean traditional) {
        enabled = traditional;
    }

    /** The simplified text in the current script. */
    static String text(String source) {
        return enabled ? OPENCC.toTraditional(source) : source;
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
                    || shown.equals(OPENCC.toTraditional(source)))) {
                source = OPENCC.toSimple(shown);
                view.setTag(R.id.zh_source, source);
            }
            // Set only on a change, so styled text already in the current script keeps its spans.
            if (!shown.equals(text(source))) view.setText(text(source));
        }
    }
}
