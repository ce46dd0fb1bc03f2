/*
 * Defines one widget provider per layout; each differs only in the layout it returns and whether a
 * tap opens the calendar tab. The shared update builds the remote views and lets AlmanacWidgets
 * fill them. It then attaches a launch intent for the splash, pushes the views to all given widget
 * ids and calls AlmanacWidgets.ensureYear. refresh reuses that update for every provider that has
 * widgets placed.
 */
package com.quatenor.wnl.cc;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * The home-screen widgets: one provider per layout, all drawn by AlmanacWidgets. A tap opens the
 * app through the splash; the calendar widgets open it on today's calendar.
 */
public final class DayWidgets {

    private DayWidgets() {
    }

    abstract static class Provider extends AppWidgetProvider {
        abstract int layout();

        boolean opensCalendar() {
            return false;
        }

        @Override
        public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), layout());
            AlmanacWidgets.apply(context, new AlmanacWidgets.RemoteSink(views), layout());
            Intent open = new Intent(context, SplashActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (opensCalendar()) open.putExtra(MainActivity.EXTRA_OPEN_TAB, MainActivity.OPEN_CALENDAR);
            views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(context,
                    layout(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            manager.updateAppWidget(ids, views);
            // Called only after the views are pushed, so the widget shows whatever data is present
            // at that moment.
            AlmanacWidgets.ensureYear(context);
        }
    }

    public static final class AlmanacSmall extends Provider {
        @Override int layout() { return R.layout.widget_almanac_small; }
    }

    public static final class AlmanacCompact extends Provider {
        @Override int layout() { return R.layout.widget_almanac_compact; }
    }

    public static final class AlmanacFull extends Provider {
        @Override int layout() { return R.layout.widget_almanac_full; }
    }

    public static final class CalendarBanner extends Provider {
        @Override int layout() { return R.layout.widget_calendar_banner; }
        @Override boolean opensCalendar() { return true; }
    }

    public static final class CalendarMonth extends Provider {
        @Override int layout() { return R.layout.widget_calendar_month; }
        @Override boolean opensCalendar() { return true; }
    }

    public static final class CalendarWeek extends Provider {
        @Override int layout() { return R.layout.widget_calendar_week; }
        @Override boolean opensCalendar() { return true; }
    }

    public static final class CalendarLarge extends Provider {
        @Override int layout() { return R.layout.widget_calendar_large; }
        @Override boolean opensCalendar() { return true; }
    }

    /** Redraws every placed widget of every provider. */
    static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // New provider instances are enough here, since onUpdate reads only their layout and
        // calendar flag.
        Provider[] providers = {
                new AlmanacSmall(), new AlmanacCompact(), new AlmanacFull(), new CalendarBanner(),
                new CalendarMonth(), new CalendarWeek(), new CalendarLarge(),
        };
        for (Provider provider : providers) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider.getClass()));
            // Providers with no placed widget are skipped.
            if (ids.length > 0) provider.onUpdate(context, manager, ids);
        }
    }
}
