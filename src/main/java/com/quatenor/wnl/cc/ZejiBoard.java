/*
 * Builds a grid of activity chips, four per row, from ZejiDays.names and reports a tapped chip's
 * name to the listener. A single yi flag chooses the background of every chip. showYi changes that
 * flag and repaints all chips, while the chip texts stay the same.
 */
package com.quatenor.wnl.cc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The 择吉 picker: one chip per activity that ZejiDays knows, on the 宜 or the 忌 side. */
public final class ZejiBoard {
    private static final int PER_ROW = 4;

    public interface PickListener {
        void onPick(String name);
    }

    private final List<TextView> chips = new ArrayList<>();
    private PickListener pickListener;
    private boolean yi = true;

    public ZejiBoard(View page) {
        LinearLayout list = page.findViewById(R.id.zejiList);
        Context context = page.getContext();
        int gap = Math.round(4 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = null;
        for (String name : ZejiDays.names()) {
            // A new row starts before every fourth chip, so row is already set when the chip is
            // added.
            if (chips.size() % PER_ROW == 0) {
                row = new LinearLayout(context);
                list.addView(row);
            }
            TextView chip = new TextView(context, null, 0, R.style.ZeChip);
            // Set through Chinese so the simplified source survives a script switch.
            Chinese.set(chip, name);
            chip.setOnClickListener(v -> {
                if (pickListener != null) pickListener.onPick(name);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(gap, gap, gap, gap);
            row.addView(chip, params);
            chips.add(chip);
        }
        paint();
    }

    public void setPickListener(PickListener listener) {
        pickListener = listener;
    }

    public void showYi(boolean yi) {
        this.yi = yi;
        paint();
    }

    public boolean isYi() {
        return yi;
    }

    private void paint() {
        for (TextView chip : chips) {
            chip.setBackgroundResource(yi ? R.drawable.bg_ze_chip : R.drawable.bg_ze_chip_ji);
        }
    }
}
