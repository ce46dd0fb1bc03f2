/*
 * Runs a form for entering a person's Chinese name, gender and birth date and time, above a list
 * of stored people that can be selected, or swiped left to reveal a delete button. The constructor
 * finds the views, wires click handlers and calls resetForm, which sets defaults and repaints
 * everything. Each paint method redraws one part from the fields or from FortuneStore. viewNow
 * checks the name and date, stores the person through FortuneStore.add and then calls
 * host.onReady. Each list row gets its own touch listener that tells taps from horizontal drags.
 */
package com.quatenor.wnl.cc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class FortuneUserBoard {

    /**
     * Called only after a person has passed both checks in viewNow and been stored.
     */
    public interface Host { void onReady(); }

    private final Context context;
    private final Host host;

    private final EditText nameInput;
    private final View maleMark, femaleMark;
    private final TextView birthText;
    private final View divider;
    private final LinearLayout list;

    /**
     * Accepts one to eight characters from the CJK Unified Ideographs block; matches() needs the
     * whole trimmed name to fit, so inner spaces or Latin letters fail.
     */
    private static final Pattern CHINESE_NAME =
            Pattern.compile("[\\u4e00-\\u9fff]{1,8}");

    /**
     * 1 means male and 0 female, the same coding that paintGender and the list's gender label use.
     */
    private int gender = 1;
    /**
     * month is 1-based and hour and minute are 24-hour, matching the text paintBirth shows.
     */
    private int year, month, day, hour, minute;

    public FortuneUserBoard(View root, Host host) {
        this.context = root.getContext();
        this.host = host;

        nameInput = root.findViewById(R.id.fortuneUserName);
        maleMark = root.findViewById(R.id.fortuneUserMaleMark);
        femaleMark = root.findViewById(R.id.fortuneUserFemaleMark);
        birthText = root.findViewById(R.id.fortuneUserBirthText);
        divider = root.findViewById(R.id.fortuneUserDivider);
        list = root.findViewById(R.id.fortuneUserList);

        root.findViewById(R.id.fortuneUserMale).setOnClickListener(v -> setGender(1));
        root.findViewById(R.id.fortuneUserFemale).setOnClickListener(v -> setGender(0));
        birthText.setOnClickListener(v -> pickBirth());
        root.findViewById(R.id.fortuneUserView).setOnClickListener(v -> viewNow());

        resetForm();
    }

    /**
     * Clears the typed name and birth choice, while refresh only repaints from the current fields.
     */
    public void open() {
        resetForm();
    }

    public void refresh() {
        paintBirth();
        paintGender();
        paintList();
    }

    private void resetForm() {
        nameInput.setText("");
        gender = 1;
        // The default date comes from FortuneStore.latestBirth and the time is fixed at 20:00; a
        // Calendar MONTH of 0 becomes month 1.
        Calendar now = FortuneStore.latestBirth();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH) + 1;
        day = now.get(Calendar.DAY_OF_MONTH);
        hour = 20;
        minute = 0;
        paintGender();
        paintBirth();
        paintList();
    }

    private void setGender(int value) {
        gender = value;
        paintGender();
    }

    private void paintGender() {
        maleMark.setBackgroundResource(gender == 1 ? R.drawable.bg_radio_on : R.drawable.bg_radio_off);
        femaleMark.setBackgroundResource(gender == 0 ? R.drawable.bg_radio_on : R.drawable.bg_radio_off);
    }

    private void paintBirth() {
        // Locale.US keeps digits ASCII; for example 1990, 5, 3, 20, 0 shows as 1990年5月3日 20时00分.
        Chinese.set(birthText, String.format(Locale.US,
                "%d年%d月%d日 %d时%02d分", year, month, day, hour, minute));
    }

    private void pickBirth() {
        BirthTimeSheet.show(context, year, month, day, hour, minute,
                (y, mo, d, h, mi) -> {
                    // The sheet's result is stored without any checks, which wait until viewNow.
                    year = y; month = mo; day = d; hour = h; minute = mi;
                    paintBirth();
                });
    }

    private void viewNow() {
        String name = nameInput.getText().toString().trim();
        if (!CHINESE_NAME.matcher(name).matches()) {
            Toast.makeText(context, Chinese.text("姓名只能填写中文"), Toast.LENGTH_SHORT).show();
            return;
        }
        // The name is checked first, then the date; either failure shows a toast and returns
        // before anything is stored.
        if (!FortuneStore.withinBirth(year, month, day)) {
            Toast.makeText(context, Chinese.text("出生时间不能晚于昨天"), Toast.LENGTH_SHORT).show();
            return;
        }
        FortuneStore.add(context, name, gender, year, month, day, hour, minute);
        host.onReady();
    }

    private void paintList() {
        // Rebuilds every row from scratch, so a row that was swiped open comes back closed.
        list.removeAllViews();
        List<FortuneStore.User> users = FortuneStore.users(context);
        FortuneStore.User current = FortuneStore.selected(context);
        divider.setVisibility(users.isEmpty() ? View.GONE : View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (FortuneStore.User user : users) {
            View item = inflater.inflate(R.layout.item_fortune_user, list, false);
            // Rows are matched by id, and with no selected person no check mark shows.
            boolean selected = current != null && current.id == user.id;
            item.findViewById(R.id.fortuneUserCheck)
                    .setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            // Names stored through viewNow have at least one character, so the first one can serve
            // as the avatar.
            Chinese.set(item.findViewById(R.id.fortuneUserAvatar), user.name.substring(0, 1));
            Chinese.set(item.findViewById(R.id.fortuneUserItemName), user.name);
            Chinese.set(item.findViewById(R.id.fortuneUserItemGender),
                    "性别：" + (user.gender == 1 ? "男" : "女"));
            Chinese.set(item.findViewById(R.id.fortuneUserItemBirth), String.format(
                    Locale.US, "阳历：%04d-%02d-%02d %02d:%02d",
                    user.year, user.month, user.day, user.hour, user.minute));
            attachSwipe(item, user.id);
            list.addView(item);
        }
    }

    private void attachSwipe(View item, long userId) {
        View content = item.findViewById(R.id.fortuneUserContent);
        View delete = item.findViewById(R.id.fortuneUserDelete);

        delete.setOnClickListener(v -> {
            // Removes the person, then rebuilds the list so the row disappears.
            FortuneStore.remove(context, userId);
            paintList();
        });

        content.setOnTouchListener(new View.OnTouchListener() {
            // Per-row gesture state: screen coordinates at the down event, the translation at that
            // moment, and whether the gesture became a horizontal drag.
            private float downX, downY, base;
            private boolean dragging;

            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        base = content.getTranslationX();
                        dragging = false;
                        // Consuming the down event is what lets this listener receive the later
                        // move and up events.
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        // A drag starts after more than 16 px sideways that also exceeds the
                        // vertical movement; from then on the parent is asked not to intercept, so
                        // it cannot take the gesture as a scroll.
                        if (!dragging && Math.abs(dx) > 16 && Math.abs(dx) > Math.abs(dy)) {
                            dragging = true;
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        if (dragging) {
                            // Translation is held between minus the delete width and 0; with a
                            // width of 200, base 0 and dx -250, next becomes -250 and is clamped
                            // to -200.
                            float max = -delete.getWidth();
                            float next = base + dx;
                            if (next > 0) next = 0;
                            if (next < max) next = max;
                            content.setTranslationX(next);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // No drag means a tap, unless the parent took the gesture (CANCEL). A tap
                        // on a row that is partly open closes it instead of selecting that user.
                        if (!dragging) {
                            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) return true;
                            // A leftover translation beyond 8 px counts as open.
                            if (content.getTranslationX() < -8) {
                                content.animate().translationX(0).setDuration(160).start();
                            } else {
                                FortuneStore.select(context, userId);
                                paintList();
                            }
                            return true;
                        }
                        float max = -delete.getWidth();
                        // The row snaps open once it passes half the delete width; with a width of
                        // 200, -120 opens fully to -200, while -80 closes to 0.
                        boolean open = content.getTranslationX() < max / 2f;
                        content.animate().translationX(open ? max : 0.0f).setDuration(160).start();
                        return true;
                }
                return false;
            }
        });
    }
}
