/*
 * Builds the list of upcoming reminder times and arms one AlarmManager broadcast per alert id.
 * Reminders cover prayers, prayer-relative daily and weekly reminders, Hijri-dated seasons, user
 * custom alerts and a stored per-day set of randomly timed reminders. Scheduling and display both
 * go through computeUpcomingAlerts. It reads the city, calculation settings and correction offsets
 * from SettingsStore, builds candidates in the city's zone and keeps the nearest one per id. It
 * then spaces them apart and fits the random reminders around the result. The scheduleAll variants
 * cancel or keep pending alarms and then arm the list, and the async ones share one background
 * thread. upcomingAlertsForDisplay returns the same list with disabled alerts included and arms
 * nothing. Alarms are keyed by the id's hashCode as request code on an intent to AlarmReceiver, so
 * cancel, isPending and scheduleAt must build matching intents.
 */
package com.belveto.almoathenshinqiti.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.belveto.almoathenshinqiti.data.City;
import com.belveto.almoathenshinqiti.prayer.PrayerTimes;
import com.belveto.almoathenshinqiti.prayer.PrayerTimesRepository;
import com.belveto.almoathenshinqiti.settings.SettingsStore;
import com.belveto.almoathenshinqiti.util.CityTime;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Rolling exact-alarm scheduler. Schedules enabled alerts only; Hijri events follow the Hijri correction setting. */
public final class AlertScheduler {
    /**
     * Inclusive window for the randomly timed reminders. Plan reading, plan generation and final
     * placement all check against it, so a stored plan with a time outside a changed window is
     * rejected and redrawn on its next read.
     */
    private static final LocalTime DAILY_RANDOM_START = LocalTime.of(8, 0);
    private static final LocalTime DAILY_RANDOM_END = LocalTime.of(22, 0);
    /**
     * Fixed catalog ids. cancelAll walks them together with the random and custom ids.
     */
    private static final String[] STATIC_ALERT_IDS = AlertCatalog.STATIC_ALERT_IDS;

    private AlertScheduler() {
    }

    /**
     * Runs on the caller's thread. It cancels every known alarm first, then arms the nearest
     * instance of each enabled alert.
     */
    public static void scheduleAll(Context context) {
        scheduleAllInternal(context, true);
    }

    /**
     * Smallest gap between two alerts when neither is a random reminder. resolveCollisions pushes
     * a non-prayer alert forward until every alert already placed is at least this far away.
     */
    private static final long MIN_ALERT_SPACING_MS = 5L * 60L * 1000L;
    /**
     * Gap required between a random reminder and any alert of another kind, used both when drawing
     * a plan and when placing its entries.
     */
    private static final long DAILY_RANDOM_EXTERNAL_SPACING_MS = 10L * 60L * 1000L;
    /**
     * Gap required between two random reminders on the same local date. It is also the minimum
     * distance between entries of a stored plan.
     */
    private static final long DAILY_RANDOM_INTERNAL_SPACING_MS = 2L * 60L * 60L * 1000L;
    /**
     * Only upcomingAlertsForDisplay sets this, on its own calling thread. isAlertEnabled there
     * treats every alert as enabled, while runs on the scheduler thread still see it unset.
     */
    private static final ThreadLocal<Boolean> INCLUDE_DISABLED_FOR_DISPLAY = new ThreadLocal<>();

    /**
     * A single worker thread runs every async reschedule in submission order, so two runs never
     * cancel and arm alarms at the same time. Its priority is one step below normal.
     */
    private static final ExecutorService SCHEDULER_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "alert-scheduler");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });

    /**
     * Reschedules alerts on a background thread, away from the UI lifecycle.
     */
    public static void scheduleAllAsync(Context context) {
        // Without a context nothing can be read or armed, so the call quietly does nothing.
        if (context == null) return;
        // The queued task keeps the application context rather than the caller's component, which
        // may be finished by the time the task runs. If there is none, the given context is used
        // as is.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SCHEDULER_EXECUTOR.execute(() -> {
            try {
                // Failures are logged and swallowed here, so an exception during computing or
                // arming does not propagate out of the worker task.
                scheduleAllInternal(appContext, true);
            } catch (Exception e) {
                Log.e("Almoathen", "Failed to schedule alerts", e);
            }
        });
    }


    /**
     * Used after an alarm has fired. This path never cancels first: it arms only the alerts that
     * have no pending alarm, such as the one that fired, so an alarm that the spacing rule moved
     * stays as it is. onDone always runs once rescheduling finishes.
     */
    public static void scheduleAllAfterTriggerAsync(Context context, Runnable onDone) {
        if (context == null) {
            // With no context the callback runs at once on the calling thread instead of on the
            // worker.
            if (onDone != null) onDone.run();
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SCHEDULER_EXECUTOR.execute(() -> {
            try {
                // Pass false so pending alarms are kept instead of cancelled first.
                scheduleAllInternal(appContext, false);
            } catch (Exception e) {
                Log.e("Almoathen", "Failed to reschedule alerts after trigger", e);
            } finally {
                // The finally block runs onDone even after a failed reschedule. A failure inside
                // onDone is caught on its own so it cannot escape the task.
                if (onDone != null) {
                    try {
                        onDone.run();
                    } catch (Exception e) {
                        Log.w("Almoathen", "Failed to finish alert rescheduling", e);
                    }
                }
            }
        });
    }

    private static void scheduleAllInternal(Context context, boolean cancelExisting) {
        // A new store is built on every run, so settings changed since the previous run are read
        // fresh.
        SettingsStore store = new SettingsStore(context);
        // Expired custom alerts are removed before cancelling and computing, so they yield no
        // candidates in this run.
        store.pruneExpiredCustomAlerts();
        // Only the full reschedule clears everything first; the after-trigger path keeps pending
        // alarms.
        if (cancelExisting) cancelAll(context, store);
        // The list already holds only the nearest spaced instance per id. The enabled check is
        // repeated below because display mode can include disabled alerts.
        for (NextAlert alert : computeUpcomingAlerts(context, store, false)) {
            // In keep mode an id that still has a pending alarm is skipped, so its armed time is
            // not replaced by a newly computed and possibly differently spaced one.
            if (!isAlertEnabled(store, alert.id) || (!cancelExisting && isPending(context, alert.id))) continue;
            // The kind passed along is derived from the id's prefix by kindFor.
            scheduleAt(context, alert.id, alert.title, kindFor(alert.id), alert.whenMillis);
        }
    }

    public static void cancelAll(Context context) {
        // A store is built only to read the current custom alerts, whose ids are cancelled along
        // with the catalog ids.
        cancelAll(context, new SettingsStore(context));
    }

    public static void cancelAlert(Context context, String id) {
        // Cancels just this id's alarm. Nothing is rescheduled afterwards.
        cancel(context, id);
    }

    private static void cancelAll(Context context, SettingsStore store) {
        // Every id that can own an alarm is tried. An id with no matching PendingIntent is skipped
        // inside cancel.
        for (String id : STATIC_ALERT_IDS) cancel(context, id);
        for (String id : AlertCatalog.DAILY_RANDOM_ALERT_IDS) cancel(context, id);
        for (SettingsStore.CustomAlert alert : store.customAlerts()) cancel(context, alert.id);
    }

    /**
     * Cancels the exact PendingIntent for one ID. FLAG_NO_CREATE keeps this
     * scoped to already-scheduled work instead of creating new alarms.
     */
    private static void cancel(Context context, String id) {
        // Without the alarm service there is nothing to cancel.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent intent = new Intent(context, AlarmReceiver.class);
        int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
        // The lookup uses the same component intent and request code that scheduleAt used.
        // PendingIntent matching ignores extras, so this bare intent finds the armed one.
        PendingIntent pi = PendingIntent.getBroadcast(context, id.hashCode(), intent, flags);
        if (pi != null) {
            am.cancel(pi);
            // The PendingIntent itself is cancelled as well as the alarm, so a later
            // FLAG_NO_CREATE lookup, such as isPending, returns null for this id.
            pi.cancel();
        }
    }

    /** Whether the id's alarm is still to come: the receiver cancels the one that fired. */
    public static boolean isPending(Context context, String id) {
        // A non-null result means a matching PendingIntent still exists. FLAG_NO_CREATE keeps the
        // check from creating one.
        return PendingIntent.getBroadcast(context, id.hashCode(), new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
    }

    private static boolean isAlertEnabled(SettingsStore store, String id) {
        // A null store counts as disabled. In display mode every id passes; otherwise an id passes
        // unless its stored mode is OFF.
        return store != null && (Boolean.TRUE.equals(INCLUDE_DISABLED_FOR_DISPLAY.get())
                || store.alertMode(id) != AlertMode.OFF);
    }

    /**
     * The scheduler skips disabled alerts. For display, this path includes
     * them for the current thread only and never schedules anything.
     */
    public static List<NextAlert> upcomingAlertsForDisplay(Context context, SettingsStore store) {
        // Without a context or store there is nothing to compute, so an empty immutable list is
        // returned.
        if (context == null || store == null) return Collections.emptyList();
        // The flag is set before computing, so every isAlertEnabled call on this thread lets
        // disabled alerts through, including those inside the candidate builders and the
        // random-plan steps.
        INCLUDE_DISABLED_FOR_DISPLAY.set(Boolean.TRUE);
        try {
            // Computing for display still prunes old random plans and may generate and save the
            // day's plan, so opening a display can write settings. The result is copied into a new
            // list.
            return new ArrayList<>(computeUpcomingAlerts(context, store, false));
        } finally {
            // remove() in finally clears the flag even when computing throws, so the next use of
            // this thread checks enabled modes normally.
            INCLUDE_DISABLED_FOR_DISPLAY.remove();
        }
    }

    private static List<NextAlert> computeUpcomingAlerts(Context context, SettingsStore store, boolean includeDailyRandomInstances) {
        List<NextAlert> out = new ArrayList<>();
        City city = store.city();
        LocalDate today = today(store);
        LocalDate tomorrow = today.plusDays(1);
        LocalDate afterTomorrow = today.plusDays(2);
        // Prayer times for today, tomorrow and the day after. Two days of candidates per daily
        // alert leave one ahead after today's time has passed.
        PrayerTimes pt0 = prayerTimes(context, today, city, store);
        PrayerTimes pt1 = prayerTimes(context, tomorrow, city, store);
        PrayerTimes pt2 = prayerTimes(context, afterTomorrow, city, store);

        // Each prayer's own correction is applied later in addCandidate through its prayer_ id.
        addPrayerDaily(out, store, "prayer_fajr", "fajr", today, pt0, tomorrow, pt1);
        addPrayerDaily(out, store, "prayer_dhuhr", "dhuhr", today, pt0, tomorrow, pt1);
        addPrayerDaily(out, store, "prayer_asr", "asr", today, pt0, tomorrow, pt1);
        addPrayerDaily(out, store, "prayer_maghrib", "maghrib", today, pt0, tomorrow, pt1);
        addPrayerDaily(out, store, "prayer_isha", "isha", today, pt0, tomorrow, pt1);
        // The last two arguments are a minute offset and the prayer whose manual correction shifts
        // the base. Sunrise bases pass null, so they are used uncorrected. For example, evening
        // azkar fires 60 minutes before the corrected Maghrib.
        addPrayerRelativeDaily(out, store, "daily_sunrise", today, pt0.get("sunrise"), tomorrow, pt1.get("sunrise"), 0, null);
        addPrayerRelativeDaily(out, store, "daily_fajr_sunnah", today, pt0.get("fajr"), tomorrow, pt1.get("fajr"), 5, "fajr");
        addPrayerRelativeDaily(out, store, "daily_duha", today, pt0.get("sunrise"), tomorrow, pt1.get("sunrise"), 35, null);
        addPrayerRelativeDaily(out, store, "daily_witr", today, pt0.get("isha"), tomorrow, pt1.get("isha"), 75, "isha");
        addPrayerRelativeDaily(out, store, "daily_morning_azkar", today, pt0.get("fajr"), tomorrow, pt1.get("fajr"), 15, "fajr");
        addPrayerRelativeDaily(out, store, "daily_evening_azkar", today, pt0.get("maghrib"), tomorrow, pt1.get("maghrib"), -60, "maghrib");
        // Sleep azkar is a fixed clock time, not tied to any prayer.
        addFixedDaily(out, store, "daily_sleep_azkar", LocalTime.of(23, 0));
        addPrayerRelativeDaily(out, store, "daily_wakeup_azkar", today, pt0.get("sunrise"), tomorrow, pt1.get("sunrise"), -10, null);
        // Three nights are computed: the one that began at yesterday's Maghrib and lasts until
        // today's Fajr, tonight's and tomorrow night's. If tonight's last third has already
        // passed, a next instance still exists; that is the only use of pt2.
        LocalDate yesterday = today.minusDays(1);
        // Yesterday's night runs from yesterday's Maghrib to today's Fajr, so shortly after
        // midnight its last third can still lie ahead.
        addLastThird(out, store, yesterday, prayerTimes(context, yesterday, city, store).get("maghrib"), today, pt0.get("fajr"));
        addLastThird(out, store, today, pt0.get("maghrib"), tomorrow, pt1.get("fajr"));
        addLastThird(out, store, tomorrow, pt1.get("maghrib"), afterTomorrow, pt2.get("fajr"));

        // Weekly prayer-linked alerts are searched over the next two weeks.
        addWeeklyPrayerRelative(context, out, store, "weekly_kahf", city, 5, "dhuhr", -120);
        addWeeklyPrayerRelative(context, out, store, "weekly_kahf", city, 5, "asr", 10);
        addWeeklyPrayerRelative(context, out, store, "weekly_friday_prayer", city, 5, "dhuhr", -30);
        addWeeklyPrayerRelative(context, out, store, "weekly_salat_nabi", city, 5, "sunrise", 20);
        addWeeklyPrayerRelative(context, out, store, "weekly_salat_nabi", city, 5, "dhuhr", 60);
        addWeeklyPrayerRelative(context, out, store, "weekly_salat_nabi", city, 5, "asr", 30);
        addWeeklyPrayerRelative(context, out, store, "weekly_friday_dua", city, 5, "maghrib", -60);
        addWeeklyPrayerRelative(context, out, store, "weekly_monday_fast", city, 7, "maghrib", 60);
        addWeeklyPrayerRelative(context, out, store, "weekly_thursday_fast", city, 3, "maghrib", 60);
        // The monthly wrapper passes month 0, which matches any Hijri month. White days fire on
        // the evenings before the 13th, 14th and 15th.
        addHijriEveningBeforeMonthly(context, out, store, "monthly_white_days", city, new int[] {13, 14, 15}, 60);
        addHijriEveningBeforeMonthly(context, out, store, "monthly_start", city, new int[] {1}, 60);

        // Hijri seasons compute against correctedHijri(date); selections remain enable/disable only.
        addHijriEveningBefore(context, out, store, "season_ramadan", city, 9, new int[] {1}, 60);
        // Matches every day of Ramadan: suhoor fires 45 minutes before the corrected Fajr and
        // iftar at the corrected Maghrib.
        addHijriPrayerRelative(context, out, store, "ramadan_suhoor", city, 9, ramadanDays(), "fajr", -45);
        addHijriPrayerRelative(context, out, store, "ramadan_iftar", city, 9, ramadanDays(), "maghrib", 0);
        addHijriPrayerRelative(context, out, store, "season_last_ten_ramadan", city, 9, new int[] {20}, "maghrib", -30);
        addHijriEveningBefore(context, out, store, "season_laylat_qadr", city, 9, new int[] {21, 23, 25, 27, 29}, 60);
        addHijriEveningBefore(context, out, store, "season_zakat_fitr", city, 10, new int[] {1}, 60);
        addHijriPrayerRelative(context, out, store, "season_zakat_fitr", city, 10, new int[] {1}, "fajr", 10);
        addHijriEveningBefore(context, out, store, "season_dhul_hijjah", city, 12, new int[] {1}, 60);
        addHijriEveningBefore(context, out, store, "season_tarwiya_fast", city, 12, new int[] {8}, 60);
        addHijriPrayerRelative(context, out, store, "season_arafa_dua", city, 12, new int[] {9}, "sunrise", 60);
        addHijriPrayerRelative(context, out, store, "season_arafa_dua", city, 12, new int[] {9}, "dhuhr", 60);
        addHijriPrayerRelative(context, out, store, "season_arafa_dua", city, 12, new int[] {9}, "asr", 60);
        addHijriEveningBefore(context, out, store, "season_arafa_fast", city, 12, new int[] {9}, 60);
        addHijriPrayerRelative(context, out, store, "season_eid_takbir", city, 10, new int[] {1}, "sunrise", 0);
        // Adds a reminder 5 minutes after each of the five prayers on the listed Eid days, all
        // under the same id.
        addHijriPrayerSequence(context, out, store, "season_eid_takbir", city, 10, new int[] {1}, 5);
        addHijriPrayerRelative(context, out, store, "season_eid_takbir", city, 12, new int[] {10}, "sunrise", 0);
        addHijriPrayerSequence(context, out, store, "season_eid_takbir", city, 12, new int[] {10, 11, 12}, 5);
        addHijriEveningBefore(context, out, store, "season_tasua", city, 1, new int[] {9}, 60);
        addHijriEveningBefore(context, out, store, "season_ashura", city, 1, new int[] {10}, 60);

        // Custom alerts are appended after the built-in ones and go through the same filtering and
        // spacing.
        for (SettingsStore.CustomAlert custom : store.customAlerts()) addCustomAlertCandidates(out, store, custom);
        // احذف خطط الأيام القديمة حتى لا تتراكم البيانات بمرور الشهور.
        store.pruneOldDailyRandomPlans(today);
        // Both callers pass false, so only the earliest candidate per id survives and each id maps
        // to a single alarm.
        List<NextAlert> schedulableAlerts = includeDailyRandomInstances ? out : filterNextInstancePerId(out);
        // Spacing is resolved before random reminders are added, so a new plan is drawn against
        // the final times of the other alerts.
        schedulableAlerts = resolveCollisions(schedulableAlerts);
        // The spaced list is also the set of existing alerts that a newly generated plan must keep
        // 10 minutes away from.
        addDailyRandomReminderCandidates(schedulableAlerts, store);
        // The final list comes back sorted by time, with each random reminder either kept clear of
        // the others or dropped.
        return resolveDailyRandomCollisions(schedulableAlerts, store);
    }

    private static int[] ramadanDays() {
        // Days 1 to 30. Day 30 matches only in months that have it.
        int[] out = new int[30];
        for (int i = 0; i < out.length; i++) out[i] = i + 1;
        return out;
    }

    private static void addDailyRandomReminderCandidates(List<NextAlert> out, SettingsStore store) {
        // The parent id switches the whole feature off. Each entry's own id is checked again when
        // it is added.
        if (!isAlertEnabled(store, AlertCatalog.DAILY_RANDOM_PARENT_ID)) return;
        LocalDate today = today(store);
        // Tomorrow's plan is consulted only when no entry of today's plan is still ahead, in the
        // window and enabled, so at most one day's plan adds candidates.
        if (addDailyRandomReminderCandidatesForDate(out, store, today)) return;
        // إذا لم يبق في خطة اليوم أي موعد صالح، استخدم خطة اليوم التالي.
        addDailyRandomReminderCandidatesForDate(out, store, today.plusDays(1));
    }

    private static boolean addDailyRandomReminderCandidatesForDate(List<NextAlert> out, SettingsStore store, LocalDate date) {
        // The count comes from settings. A stored plan written for another count is rejected, so
        // changing the count takes effect the same day.
        int count = store.dailyRandomReminderCount();
        ArrayList<DailyReminderPlanEntry> plan = readDailyRandomPlan(store.dailyRandomPlanRaw(date), count);
        if (plan == null) {
            // A missing or rejected plan is drawn against the alerts already in out and saved at
            // once, so later passes reuse the same times instead of drawing new ones.
            plan = generateDailyRandomPlan(store, date, count, out);
            store.setDailyRandomPlanRaw(date, serializeDailyRandomPlan(count, plan));
        }
        boolean added = false;
        // The same 3-second margin as addCandidate, so an entry due in a moment is not armed.
        long nowWithSafety = System.currentTimeMillis() + 3_000L;
        for (DailyReminderPlanEntry item : plan) {
            long whenMillis = toMillis(store, LocalDateTime.of(date, item.time));
            // الخطة ثابتة لليوم كله، لكن لا يجوز استعادة منبه مضى وقته.
            if (whenMillis <= nowWithSafety) continue;
            if (item.time.isBefore(DAILY_RANDOM_START) || item.time.isAfter(DAILY_RANDOM_END)) continue;
            if (!isAlertEnabled(store, item.id)) continue;
            // The entry's time is used as stored here; later collision placement may still move or
            // drop it.
            out.add(new NextAlert(item.id, title(store, item.id), whenMillis));
            added = true;
        }
        // false tells the caller to try the next day's plan.
        return added;
    }

    /**
     * One planned reminder: which random id fires and at what local time on the plan's date.
     */
    private static final class DailyReminderPlanEntry {
        final String id;
        final LocalTime time;

        DailyReminderPlanEntry(String id, LocalTime time) {
            this.id = id;
            this.time = time;
        }
    }

    /**
     * Expected format is "count;id@HH:mm;…", as written by serializeDailyRandomPlan. Any mismatch
     * makes this return null so the plan is regenerated. That covers a different count, more entries
     * than the count, an unknown or repeated id, a time outside 08:00–22:00, a gap under two hours,
     * or a parse error.
     */
    private static ArrayList<DailyReminderPlanEntry> readDailyRandomPlan(String raw, int expectedCount) {
        // A blank or missing value means no plan was stored for that date.
        if (raw == null || raw.trim().isEmpty()) return null;
        // Limit -1 keeps trailing empty pieces, for example after a trailing ';'. The loop then
        // skips them.
        String[] parts = raw.split(";", -1);
        // At least a count and one separator are required.
        if (parts.length < 2) return null;
        try {
            int storedCount = Integer.parseInt(parts[0]);
            // A count change in settings makes the stored plan stale.
            if (storedCount != expectedCount) return null;
            ArrayList<DailyReminderPlanEntry> plan = new ArrayList<>();
            for (int i = 1; i < parts.length; i++) {
                String value = parts[i];
                if (value.trim().isEmpty()) continue;
                // Splitting with limit 2 divides each entry at its first '@' only.
                String[] split = value.split("@", 2);
                if (split.length != 2 || !AlertCatalog.isDailyRandomReminder(split[0])) return null;
                // The time text must be ISO local time such as 09:30. Malformed text throws and is
                // caught below.
                LocalTime time = LocalTime.parse(split[1]);
                if (time.isBefore(DAILY_RANDOM_START) || time.isAfter(DAILY_RANDOM_END)) return null;
                for (DailyReminderPlanEntry existing : plan) if (existing.id.equals(split[0])) return null;
                plan.add(new DailyReminderPlanEntry(split[0], time));
            }
            // A plan may hold fewer entries than the count: the fallback leaves out an id that found
            // no free slot. It stays for the day rather than being drawn again on every pass.
            if (plan.size() > expectedCount) return null;
            // Entries are sorted before the gap check, so stored order does not matter, and the
            // returned plan is in time order.
            Collections.sort(plan, Comparator.comparing(e -> e.time));
            for (int i = 1; i < plan.size(); i++) {
                // For example, 09:00 followed by 10:30 is 90 minutes apart, under two hours, so
                // the whole plan is rejected.
                if (Duration.between(plan.get(i - 1).time, plan.get(i).time).toMillis() < DAILY_RANDOM_INTERNAL_SPACING_MS) return null;
            }
            return plan;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * LocalTime prints HH:mm when seconds are zero, as for every time built here, so the text
     * parses back in readDailyRandomPlan. Count 2 with two entries gives the count, then two
     * ';'-separated id@HH:mm pieces.
     */
    private static String serializeDailyRandomPlan(int count, List<DailyReminderPlanEntry> plan) {
        StringBuilder out = new StringBuilder();
        out.append(count);
        for (DailyReminderPlanEntry item : plan) out.append(';').append(item.id).append('@').append(item.time);
        return out.toString();
    }

    /**
     * Picks a random subset of count ids, then draws times by rejection sampling against the
     * internal and external spacing rules.
     */
    private static ArrayList<DailyReminderPlanEntry> generateDailyRandomPlan(SettingsStore store, LocalDate date, int count, List<NextAlert> existing) {
        ArrayList<String> ids = new ArrayList<>();
        Collections.addAll(ids, AlertCatalog.DAILY_RANDOM_ALERT_IDS);
        // The seed mixes clock values with the date, so each generation gives a different order.
        // The plan stays fixed for the day only because it is saved.
        Collections.shuffle(ids, new Random(System.nanoTime() ^ System.currentTimeMillis() ^ date.toEpochDay()));
        // A count above the catalog size is capped at the number of catalog ids.
        ids = new ArrayList<>(ids.subList(0, Math.min(count, ids.size())));
        Random random = new Random(System.nanoTime() ^ date.toEpochDay() * 1_000_003L);
        // Minutes since midnight: 480 for 08:00 and 1320 for 22:00, a span of 840.
        int start = DAILY_RANDOM_START.getHour() * 60 + DAILY_RANDOM_START.getMinute();
        int end = DAILY_RANDOM_END.getHour() * 60 + DAILY_RANDOM_END.getMinute();
        int span = end - start;
        for (int attempt = 0; attempt < 2_000; attempt++) {
            ArrayList<Integer> minutes = new ArrayList<>();
            // nextInt(span + 1) makes both window ends reachable, from 480 to 1320 inclusive.
            for (int i = 0; i < ids.size(); i++) minutes.add(start + random.nextInt(span + 1));
            Collections.sort(minutes);
            // Draws with any sorted neighbours under 120 minutes apart are thrown away. With many
            // ids this rarely succeeds: 8 ids need 7 gaps of 120, which is the whole 840-minute
            // span.
            if (!hasDailyRandomInternalSpacing(minutes)) continue;
            ArrayList<DailyReminderPlanEntry> candidate = entriesFromMinutes(ids, minutes);
            // The first draw that keeps every entry 10 minutes from each non-random alert is used.
            if (!hasExternalConflict(store, date, candidate, existing)) return candidate;
        }
        // After 2000 failed draws, a deterministic even spread is tried instead.
        return generateDailyRandomFallbackPlan(store, date, ids, existing, start, end);
    }

    private static boolean hasDailyRandomInternalSpacing(List<Integer> minutes) {
        for (int i = 1; i < minutes.size(); i++) {
            // The minute difference is converted to milliseconds, so 120 minutes equals the
            // required two hours.
            if ((minutes.get(i) - minutes.get(i - 1)) * 60_000L < DAILY_RANDOM_INTERNAL_SPACING_MS) return false;
        }
        return true;
    }

    /**
     * Pairs the sorted minutes with the ids in a fresh random order.
     */
    private static ArrayList<DailyReminderPlanEntry> entriesFromMinutes(List<String> ids, List<Integer> minutes) {
        ArrayList<DailyReminderPlanEntry> out = new ArrayList<>();
        // خلط المعرّفات حتى لا يرتبط كل منبه بموضع ثابت في اليوم.
        ArrayList<String> shuffled = new ArrayList<>(ids);
        Collections.shuffle(shuffled, new Random(System.nanoTime()));
        // Both lists have the same length when called from generateDailyRandomPlan; the double
        // bound only guards a mismatch.
        for (int i = 0; i < minutes.size() && i < shuffled.size(); i++) {
            int m = minutes.get(i);
            out.add(new DailyReminderPlanEntry(shuffled.get(i), LocalTime.of(m / 60, m % 60)));
        }
        // The entries come out in time order, the order the plan is saved in.
        Collections.sort(out, Comparator.comparing(e -> e.time));
        return out;
    }

    /**
     * Returns true if any entry lies within 10 minutes, before or after, of an alert that is not a
     * random reminder. Each entry's time is converted in the city zone for the plan's date.
     */
    private static boolean hasExternalConflict(SettingsStore store, LocalDate date, List<DailyReminderPlanEntry> plan, List<NextAlert> existing) {
        for (DailyReminderPlanEntry item : plan) {
            long whenMillis = toMillis(store, LocalDateTime.of(date, item.time));
            for (NextAlert other : existing) {
                if (AlertCatalog.isDailyRandomReminder(other.id)) continue;
                if (Math.abs(other.whenMillis - whenMillis) < DAILY_RANDOM_EXTERNAL_SPACING_MS) return true;
            }
        }
        return false;
    }

    /**
     * Spreads the ids evenly over the window with step = (end - start) / (n - 1). For example, 3
     * ids give a step of 420, so the bases are 08:00, 15:00 and 22:00. A single id uses the
     * midpoint, 15:00.
     */
    private static ArrayList<DailyReminderPlanEntry> generateDailyRandomFallbackPlan(SettingsStore store, LocalDate date, List<String> ids, List<NextAlert> existing, int start, int end) {
        ArrayList<DailyReminderPlanEntry> out = new ArrayList<>();
        int step = ids.size() <= 1 ? 0 : (end - start) / Math.max(1, ids.size() - 1);
        for (int i = 0; i < ids.size(); i++) {
            int base = ids.size() <= 1 ? (start + end) / 2 : start + i * step;
            LocalTime picked = null;
            // Tries the base, then +5 and so on up to +60 minutes, each capped at 22:00, so bases
            // near the end collapse onto 22:00.
            for (int offset = 0; offset <= 60; offset += 5) {
                int minutes = Math.min(end, base + offset);
                // The previous accepted entry must be at least two hours earlier. For example, 9
                // ids give a step of 105, so offsets move forward until the gap is met or the
                // tries run out.
                if (i > 0 && (minutes - (out.get(out.size() - 1).time.getHour() * 60 + out.get(out.size() - 1).time.getMinute())) * 60_000L < DAILY_RANDOM_INTERNAL_SPACING_MS) continue;
                LocalTime time = LocalTime.of(minutes / 60, minutes % 60);
                ArrayList<DailyReminderPlanEntry> single = new ArrayList<>();
                single.add(new DailyReminderPlanEntry(ids.get(i), time));
                // The first offset that is clear of every non-random alert wins.
                if (!hasExternalConflict(store, date, single, existing)) { picked = time; break; }
            }
            // An id with no free slot is left out, giving a plan shorter than count.
            if (picked != null) out.add(new DailyReminderPlanEntry(ids.get(i), picked));
        }
        return out;
    }

    private static PrayerTimes prayerTimes(Context context, LocalDate date, City city, SettingsStore store) {
        // Each lookup passes the current calculation method, madhhab and high-latitude setting
        // from the store.
        return PrayerTimesRepository.get(context, date, city, store.calculationMethod(), store.madhhab(), store.highLatitudeMethod());
    }

    private static String title(SettingsStore store, String id) {
        return AlertCatalog.title(store, id, id);
    }

    private static void addPrayerDaily(List<NextAlert> out, SettingsStore store, String id, String prayerKey, LocalDate d0, PrayerTimes pt0, LocalDate d1, PrayerTimes pt1) {
        // Candidates for today and tomorrow. addCandidate drops any already past and applies the
        // prayer's own correction through its id.
        addCandidate(out, store, id, title(store, id), LocalDateTime.of(d0, pt0.get(prayerKey)));
        addCandidate(out, store, id, title(store, id), LocalDateTime.of(d1, pt1.get(prayerKey)));
    }

    private static void addFixedDaily(List<NextAlert> out, SettingsStore store, String id, LocalTime time) {
        LocalDate today = today(store);
        // Today is taken in the city's zone, not the device's.
        addCandidate(out, store, id, title(store, id), LocalDateTime.of(today, time));
        addCandidate(out, store, id, title(store, id), LocalDateTime.of(today.plusDays(1), time));
    }

    private static void addPrayerRelativeDaily(List<NextAlert> out, SettingsStore store, String id, LocalDate d0, LocalTime t0, LocalDate d1, LocalTime t1, int minutes, String basePrayerKey) {
        // Example: Isha 20:00 with a +2 Isha correction and offset 75 gives 21:17, before the
        // reminder's own correction is added in addCandidate.
        addCandidate(out, store, id, title(store, id), correctedPrayerBase(store, d0, t0, basePrayerKey).plusMinutes(minutes));
        addCandidate(out, store, id, title(store, id), correctedPrayerBase(store, d1, t1, basePrayerKey).plusMinutes(minutes));
    }

    /**
     * يطبّق التصحيح اليدوي لوقت الصلاة الأساسية؛ الشروق لا تصحيح له هنا.
     */
    private static LocalDateTime correctedPrayerBase(SettingsStore store, LocalDate date, LocalTime time, String basePrayerKey) {
        LocalDateTime value = LocalDateTime.of(date, time);
        // A missing base key means no prayer correction applies.
        if (basePrayerKey == null || basePrayerKey.isEmpty()) return value;
        if ("sunrise".equals(basePrayerKey)) return value;
        // prayer_* IDs line up 1:1 with adhan keys, so the same lookup that
        // handles a directly-scheduled prayer alarm also corrects the alerts
        // the rolling scheduler derives from raw prayer-time maps.
        return value.plusMinutes(store.correctionMinutes("prayer_" + basePrayerKey));
    }

    /** يمتد التنبيه بحسب الطول الفعلي بين المغرب والفجر، ليتغيّر يومياً مع الفصول. */
    private static void addLastThird(List<NextAlert> out, SettingsStore store, LocalDate maghribDate, LocalTime maghrib, LocalDate fajrDate, LocalTime fajr) {
        // Both ends are shifted by their own prayer corrections before the night length is
        // measured.
        LocalDateTime sunset = correctedPrayerBase(store, maghribDate, maghrib, "maghrib");
        LocalDateTime nextFajr = correctedPrayerBase(store, fajrDate, fajr, "fajr");
        // Example: Maghrib 18:00 to Fajr 05:00 is 660 minutes, so the offset is 440 and the alert
        // fires at 01:20.
        long total = Duration.between(sunset, nextFajr).toMinutes();
        // A zero or negative span gives no alert for that night.
        if (total <= 0) return;
        long offset = total * 2 / 3; // 2/3 من المغرب + 1/3 قبل الفجر
        // addCandidate then adds the last-third reminder's own correction on top.
        addCandidate(out, store, "daily_last_third", title(store, "daily_last_third"), sunset.plusMinutes(offset));
    }

    private static void addCandidate(List<NextAlert> out, SettingsStore store, String id, String title, LocalDateTime value) {
        if (value == null || !isAlertEnabled(store, id)) return;
        // The alert's own correction is added after any base-prayer correction, so prayer-linked
        // reminders can carry two offsets.
        value = value.plusMinutes(store.correctionMinutes(id));
        // Now is taken in the city's zone, with a 3-second margin so a moment already gone by
        // arming time is not added.
        LocalDateTime minimumWarning = LocalDateTime.now(zone(store)).plusSeconds(3);
        // The local time is converted to epoch milliseconds through the city's zone.
        if (value.isAfter(minimumWarning)) out.add(new NextAlert(id, title, toMillis(store, value)));
    }

    private static void addOnce(List<NextAlert> out, SettingsStore store, String id, String title, String date, LocalTime time) {
        try {
            // The date must be ISO yyyy-MM-dd. A null or malformed date throws, and the alert is
            // skipped after logging.
            addCandidate(out, store, id, title, LocalDateTime.of(LocalDate.parse(date), time));
        } catch (Exception e) {
            Log.w("Almoathen", "Suppressed recoverable error in AlertScheduler.java", e);
        }
    }

    // --- weekly ---
    private static void addWeeklyPrayerRelative(Context context, List<NextAlert> out, SettingsStore store, String id, City city, int dayOfWeek, String basePrayerKey, int minutes) {
        // Fourteen days contain each weekday twice, so a later instance exists even when today's
        // has already passed.
        LocalDate start = today(store);
        for (int i = 0; i < 14; i++) {
            LocalDate date = start.plusDays(i);
            // getValue is ISO numbering, 1 Monday to 7 Sunday.
            if (date.getDayOfWeek().getValue() != dayOfWeek) continue;
            LocalTime base = prayerTimes(context, date, city, store).get(basePrayerKey);
            // A prayer with no time on that date adds nothing.
            if (base != null) addCandidate(out, store, id, title(store, id), correctedPrayerBase(store, date, base, basePrayerKey).plusMinutes(minutes));
        }
    }

    private static void addWeeklyFixed(List<NextAlert> out, SettingsStore store, String id, int dayOfWeek, LocalTime time) {
        LocalDate start = today(store);
        for (int i = 0; i < 14; i++) {
            LocalDate date = start.plusDays(i);
            // Custom weekly alerts use this; the title comes from the catalog lookup by id.
            if (date.getDayOfWeek().getValue() == dayOfWeek) addCandidate(out, store, id, title(store, id), LocalDateTime.of(date, time));
        }
    }

    // --- Hijri ---
    private static void addHijriEveningBeforeMonthly(Context context, List<NextAlert> out, SettingsStore store, String id, City city, int[] days, int minutesAfterMaghrib) {
        // Month 0 turns off the month check in matchesHijri.
        addHijriEveningBefore(context, out, store, id, city, 0, days, minutesAfterMaghrib);
    }

    /**
     * Fires the given minutes after the corrected Maghrib, so 60 fires one hour after it.
     */
    private static void addHijriEveningBefore(Context context, List<NextAlert> out, SettingsStore store, String id, City city, int month, int[] days, int minutesAfterMaghrib) {
        // The scan of 740 days covers more than two Hijri years, so a yearly Hijri date that
        // exists falls inside it.
        LocalDate start = today(store);
        for (int i = 0; i < 740; i++) {
            LocalDate date = start.plusDays(i);
            // The match is on tomorrow's corrected Hijri date, while the alert goes on this date's
            // evening. For example, if tomorrow is 1 Ramadan, it fires tonight 60 minutes after
            // Maghrib.
            HijrahDate tomorrow = correctedHijri(date.plusDays(1), store);
            if (matchesHijri(tomorrow, month, days)) {
                LocalTime maghrib = prayerTimes(context, date, city, store).get("maghrib");
                addCandidate(out, store, id, title(store, id), correctedPrayerBase(store, date, maghrib, "maghrib").plusMinutes(minutesAfterMaghrib));
            }
        }
    }

    private static void addHijriPrayerRelative(Context context, List<NextAlert> out, SettingsStore store, String id, City city, int month, int[] days, String basePrayerKey, int minutes) {
        LocalDate start = today(store);
        for (int i = 0; i < 740; i++) {
            LocalDate date = start.plusDays(i);
            // Here the match is on the day itself, not the next day.
            HijrahDate hijri = correctedHijri(date, store);
            if (matchesHijri(hijri, month, days)) {
                LocalTime base = prayerTimes(context, date, city, store).get(basePrayerKey);
                if (base != null) addCandidate(out, store, id, title(store, id), correctedPrayerBase(store, date, base, basePrayerKey).plusMinutes(minutes));
            }
        }
    }

    private static void addHijriPrayerSequence(Context context, List<NextAlert> out, SettingsStore store, String id, City city, int month, int[] days, int startMinutes) {
        String[] prayerKeys = {"fajr", "dhuhr", "asr", "maghrib", "isha"};
        // One scan per prayer, all under the same id, so filtering later keeps only the nearest of
        // them.
        for (String prayerKey : prayerKeys) addHijriPrayerRelative(context, out, store, id, city, month, days, prayerKey, startMinutes);
    }

    private static HijrahDate correctedHijri(LocalDate gregorian, SettingsStore store) {
        // The correction shifts the Gregorian date before conversion. With +1, every day is read
        // as one Hijri day later.
        return HijrahDate.from(gregorian.plusDays(store.hijriCorrectionDays()));
    }

    private static boolean matchesHijri(HijrahDate hijri, int month, int[] days) {
        // A month of 0 or less accepts any month.
        if (month > 0 && hijri.get(ChronoField.MONTH_OF_YEAR) != month) return false;
        int day = hijri.get(ChronoField.DAY_OF_MONTH);
        for (int allowed : days) if (day == allowed) return true;
        return false;
    }

    // --- custom ---
    private static void addCustomAlertCandidates(List<NextAlert> out, SettingsStore store, SettingsStore.CustomAlert a) {
        // A null entry or a disabled custom alert adds nothing.
        if (a == null || !isAlertEnabled(store, a.id)) return;
        LocalTime time = LocalTime.of(a.hour, a.minute);
        // Any repeat value other than once and monthly falls to the checks below.
        if ("once".equals(a.repeat)) addOnce(out, store, a.id, a.name, a.onceDate, time);
        else if ("monthly".equals(a.repeat)) addCustomHijriMonthly(out, store, a, time);
        else {
            // Both bounds at 0 or above mark an hourly range; a negative value on either side
            // means none.
            boolean hourlyRange = a.rangeStart >= 0 && a.rangeEnd >= 0;
            int[] weekdays = parseWeekdays(a.weekdays);
            // A range with weekdays repeats weekly. A range alone uses onceDate, or today if it
            // will not parse. Weekdays alone give one weekly time. With neither, the alert is a
            // one-off.
            if (hourlyRange && weekdays.length > 0) addWeeklyHourlyRange(out, store, a, weekdays);
            else if (hourlyRange) addOneDateHourlyRange(out, store, a, safeDate(a.onceDate, store));
            else if (weekdays.length > 0) for (int day : weekdays) addWeeklyFixed(out, store, a.id, day, time);
            else addOnce(out, store, a.id, a.name, a.onceDate, time);
        }
    }

    private static void addCustomHijriMonthly(List<NextAlert> out, SettingsStore store, SettingsStore.CustomAlert a, LocalTime time) {
        LocalDate start = today(store);
        // The 370 days span more than a Hijri year, so the chosen day occurs in about twelve
        // months. Day 30 matches only months that have it.
        for (int i = 0; i < 370; i++) {
            LocalDate date = start.plusDays(i);
            HijrahDate hijri = correctedHijri(date, store);
            // The custom alert's own name is its title.
            if (hijri.get(ChronoField.DAY_OF_MONTH) == a.dayValue) addCandidate(out, store, a.id, a.name, LocalDateTime.of(date, time));
        }
    }

    /**
     * Example: "5, 1,5,x,9" becomes [5, 1]. Whitespace is trimmed, the repeated 5 and out-of-range
     * 9 are dropped, and x is logged and skipped. Order is kept.
     */
    private static int[] parseWeekdays(String csv) {
        if (csv == null || csv.trim().isEmpty()) return new int[0];
        ArrayList<Integer> values = new ArrayList<>();
        for (String piece : csv.split(",")) {
            try {
                int value = Integer.parseInt(piece.trim());
                if (value >= 1 && value <= 7 && !values.contains(value)) values.add(value);
            } catch (Exception e) {
                Log.w("Almoathen", "Suppressed recoverable error in AlertScheduler.java", e);
            }
        }
        int[] out = new int[values.size()];
        for (int i = 0; i < values.size(); i++) out[i] = values.get(i);
        return out;
    }

    private static LocalDate safeDate(String value, SettingsStore store) {
        // A null or unparsable date falls back to today in the city's zone.
        try { return LocalDate.parse(value); } catch (Exception ignored) { return today(store); }
    }

    /**
     * Walks forward from start, wrapping after 23 and including both ends. For example, 22 to 2
     * gives 22, 23, 0, 1, 2, and equal bounds give one hour. The loop stops after 24 entries.
     */
    private static ArrayList<Integer> hoursInRange(int start, int end) {
        ArrayList<Integer> out = new ArrayList<>();
        if (start < 0 || end < 0) return out;
        for (int i = 0; i < 24; i++) {
            out.add(start);
            if (start == end) break;
            start = (start + 1) % 24;
        }
        return out;
    }

    private static void addOneDateHourlyRange(List<NextAlert> out, SettingsStore store, SettingsStore.CustomAlert a, LocalDate date) {
        for (int hour : hoursInRange(a.rangeStart, a.rangeEnd)) {
            // Hours below rangeStart are the wrapped part, so they fall on the next date. For
            // example, the range 22 to 2 puts 0, 1 and 2 on the following day.
            LocalDate actual = hour < a.rangeStart ? date.plusDays(1) : date;
            addCandidate(out, store, a.id, a.name, LocalDateTime.of(actual, LocalTime.of(hour, a.minute)));
        }
    }

    private static void addWeeklyHourlyRange(List<NextAlert> out, SettingsStore store, SettingsStore.CustomAlert a, int[] weekdays) {
        LocalDate start = today(store);
        ArrayList<Integer> hours = hoursInRange(a.rangeStart, a.rangeEnd);
        // Fifteen days are scanned, so each selected weekday appears at least twice.
        for (int i = 0; i < 15; i++) {
            LocalDate date = start.plusDays(i);
            int day = date.getDayOfWeek().getValue();
            boolean selected = false;
            for (int candidate : weekdays) if (candidate == day) { selected = true; break; }
            if (!selected) continue;
            for (int hour : hours) {
                // The same wrap rule as for a single date applies.
                LocalDate actual = hour < a.rangeStart ? date.plusDays(1) : date;
                addCandidate(out, store, a.id, a.name, LocalDateTime.of(actual, LocalTime.of(hour, a.minute)));
            }
        }
    }

    /**
     * يُبقي أقرب موعد قادم فقط لكل معرّف تنبيه.
     */
    private static List<NextAlert> filterNextInstancePerId(List<NextAlert> alerts) {
        // Keeps first-seen order and swaps in an earlier time in place. On equal times the first
        // candidate stays.
        ArrayList<NextAlert> out = new ArrayList<>();
        for (NextAlert alert : alerts) {
            boolean replaced = false;
            for (int i = 0; i < out.size(); i++) {
                NextAlert existing = out.get(i);
                if (existing.id.equals(alert.id)) {
                    if (alert.whenMillis < existing.whenMillis) out.set(i, alert);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) out.add(alert);
        }
        return out;
    }

    /**
     * يقوم بترتيب المنبهات اليومية المعشاة حسب موعد كل يوم. إذا تصادم وقت معشى
     * مع حدث مباشر، يزحف هذا المعشى دقائق للأمام؛ وإذا تصادم مع معشى آخر، يترك
     * المعشى الأقدم في مكانه ويؤخر المعشى الآخر ساعتين للأمام في نفس اليوم.
     */
    private static List<NextAlert> resolveDailyRandomCollisions(List<NextAlert> alerts, SettingsStore store) {
        // Everything that is not a random reminder stays fixed at its time here.
        ArrayList<NextAlert> fixed = new ArrayList<>();
        ArrayList<NextAlert> randomized = new ArrayList<>();
        for (NextAlert alert : alerts) {
            if (AlertCatalog.isDailyRandomReminder(alert.id)) randomized.add(alert);
            else fixed.add(alert);
        }
        Collections.sort(fixed, Comparator.comparingLong(alert -> alert.whenMillis));
        // The earliest requested reminders are placed first and so have first claim on their
        // slots.
        Collections.sort(randomized, Comparator.comparingLong(alert -> alert.whenMillis));

        ArrayList<NextAlert> placedRandom = new ArrayList<>();
        for (NextAlert alert : randomized) {
            NextAlert placed = placeDailyRandomAlert(alert, fixed, placedRandom, store);
            // A reminder that cannot fit its own day is dropped, not moved to another day.
            if (placed != null) placedRandom.add(placed);
        }

        ArrayList<NextAlert> out = new ArrayList<>();
        out.addAll(fixed);
        out.addAll(placedRandom);
        Collections.sort(out, Comparator.comparingLong(alert -> alert.whenMillis));
        return out;
    }

    private static NextAlert placeDailyRandomAlert(NextAlert requested, List<NextAlert> fixed, List<NextAlert> placed, SettingsStore store) {
        long when = requested.whenMillis;
        // The window comes from the requested time's date in the city's zone and stays fixed while
        // the time moves, so a reminder pushed past 22:00 is dropped rather than spilling into
        // tomorrow.
        long dayStart = dailyWindowStartMillis(when, store);
        long dayEnd = dailyWindowEndMillis(when, store);
        // A request before 08:00 starts at 08:00.
        if (when < dayStart) when = dayStart;

        for (int iteration = 0; iteration < 200; iteration++) {
            long before = when;
            for (NextAlert other : placed) {
                // Example: a reminder placed at 10:00 pushes a request for 11:00 to 12:00. The
                // test is also true when the placed one is later the same day, since the
                // difference is then negative.
                if (sameLocalDate(other.whenMillis, when, store) && when - other.whenMillis < DAILY_RANDOM_INTERNAL_SPACING_MS) {
                    // إذا تصادم معشيان، يترك الأقدم ثابتة ويؤجل الأحدث ساعتين في نفس اليوم.
                    when = other.whenMillis + DAILY_RANDOM_INTERNAL_SPACING_MS;
                }
            }
            for (NextAlert other : fixed) {
                // Example: a fixed alert at 12:05 pushes a reminder at 12:00 to 12:15.
                if (sameLocalDate(other.whenMillis, when, store)
                        && Math.abs(other.whenMillis - when) < DAILY_RANDOM_EXTERNAL_SPACING_MS) {
                    // إذا تصادم مع حدث مباشر، المعشى هو الذي يزحف؛ الحدث المحدد لا يتغير.
                    when = other.whenMillis + DAILY_RANDOM_EXTERNAL_SPACING_MS;
                }
            }
            // A pass that moves nothing means the time is settled.
            if (when == before) break;
            if (when > dayEnd) return null;
        }

        // After at most 200 passes, the time is checked again and the reminder is dropped if any
        // conflict remains.
        if (when > dayEnd) return null;
        for (NextAlert other : placed) {
            if (sameLocalDate(other.whenMillis, when, store)
                    && when - other.whenMillis < DAILY_RANDOM_INTERNAL_SPACING_MS) return null;
        }
        for (NextAlert other : fixed) {
            if (sameLocalDate(other.whenMillis, when, store)
                    && Math.abs(other.whenMillis - when) < DAILY_RANDOM_EXTERNAL_SPACING_MS) return null;
        }
        // Keeps the id and title and takes the settled time.
        return new NextAlert(requested.id, requested.title, when);
    }

    /**
     * Compares calendar dates in the city's zone. A reminder at 23:55 and one at 00:05 the next
     * day do not block each other.
     */
    private static boolean sameLocalDate(long left, long right, SettingsStore store) {
        ZoneId zone = zone(store);
        return Instant.ofEpochMilli(left).atZone(zone).toLocalDate().equals(Instant.ofEpochMilli(right).atZone(zone).toLocalDate());
    }

    /**
     * Start of the random window, 08:00, on the given instant's local date.
     */
    private static long dailyWindowStartMillis(long whenMillis, SettingsStore store) {
        ZoneId zone = zone(store);
        LocalDate date = Instant.ofEpochMilli(whenMillis).atZone(zone).toLocalDate();
        return LocalDateTime.of(date, DAILY_RANDOM_START).atZone(zone).toInstant().toEpochMilli();
    }

    /**
     * End of the random window, 22:00, on the same local date.
     */
    private static long dailyWindowEndMillis(long whenMillis, SettingsStore store) {
        ZoneId zone = zone(store);
        LocalDate date = Instant.ofEpochMilli(whenMillis).atZone(zone).toLocalDate();
        return LocalDateTime.of(date, DAILY_RANDOM_END).atZone(zone).toInstant().toEpochMilli();
    }

    /** يرتب التنبيهات حسب الأولوية ثم الوقت، ويؤخر كل تنبيه غير الصلاة حتى يبتعد عمّا جُدول قبله. */
    private static List<NextAlert> resolveCollisions(List<NextAlert> alerts) {
        ArrayList<NextAlert> ordered = new ArrayList<>(alerts);
        // Sorts by priority, then time, so prayers are fixed before anything that may be pushed
        // against them.
        Collections.sort(ordered, (a, b) -> {
            int pa = alertPriority(a.id), pb = alertPriority(b.id);
            if (pa != pb) return Integer.compare(pa, pb);
            return Long.compare(a.whenMillis, b.whenMillis);
        });
        ArrayList<NextAlert> scheduled = new ArrayList<>();
        for (NextAlert alert : ordered) {
            // Prayer alerts never move, even when two fall within 5 minutes of each other.
            if (isPrayerAlert(alert.id)) {
                scheduled.add(alert);
                continue;
            }
            long when = alert.whenMillis;
            for (int iteration = 0; iteration < 200; iteration++) {
                // كرر حتى لا يبقى أي تنبيه مجدول ضمن المسافة المطلوبة.
                NextAlert blocker = firstBlockingAlert(alert.id, when, scheduled);
                if (blocker == null) break;
                // Example: a prayer at 12:00 and an alert at 12:02 with 5-minute spacing give
                // 12:05. If another alert at 12:07 then blocks, the time becomes 12:12.
                when = blocker.whenMillis + requiredSpacing(blocker.id, alert.id);
            }
            // After 200 pushes, whatever time was reached is kept.
            scheduled.add(new NextAlert(alert.id, alert.title, when));
        }
        // Re-sorted by time, since placement ran in priority order.
        Collections.sort(scheduled, Comparator.comparingLong(alert -> alert.whenMillis));
        return scheduled;
    }

    /**
     * Returns the earliest scheduled alert within the required spacing on either side, or null if
     * the time is clear.
     */
    private static NextAlert firstBlockingAlert(String id, long when, List<NextAlert> scheduled) {
        NextAlert earliest = null;
        for (NextAlert existing : scheduled) {
            long spacing = requiredSpacing(existing.id, id);
            // The test is symmetric, so a scheduled alert later than the candidate also blocks it
            // and pushes it past that alert.
            if (Math.abs(existing.whenMillis - when) < spacing
                    && (earliest == null || existing.whenMillis < earliest.whenMillis)) {
                earliest = existing;
            }
        }
        return earliest;
    }

    /**
     * Lower numbers are placed first in resolveCollisions and keep their times when clashes arise.
     */
    private static int alertPriority(String id) {
        if (isPrayerAlert(id)) return 0;
        if (isPrayerLinkedAlert(id)) return 1;
        if (AlertCatalog.isDailyRandomReminder(id)) return 2;
        if (id != null && id.startsWith("custom_")) return 3;
        return 4;
    }

    private static boolean isPrayerAlert(String id) {
        return id != null && id.startsWith("prayer_");
    }

    /**
     * These reminders are computed from prayer times and rank just after the prayers themselves.
     */
    private static boolean isPrayerLinkedAlert(String id) {
        return id != null && (id.equals("daily_fajr_sunnah") || id.equals("daily_sunrise")
                || id.equals("daily_duha") || id.equals("daily_witr")
                || id.equals("daily_morning_azkar") || id.equals("daily_evening_azkar")
                || id.equals("daily_wakeup_azkar") || id.equals("weekly_friday_prayer"));
    }

    /**
     * The result does not depend on argument order: two random reminders need two hours, one
     * random reminder needs 10 minutes, and any other pair needs 5 minutes.
     */
    private static long requiredSpacing(String firstId, String secondId) {
        boolean firstRandom = AlertCatalog.isDailyRandomReminder(firstId);
        boolean secondRandom = AlertCatalog.isDailyRandomReminder(secondId);
        if (firstRandom && secondRandom) return DAILY_RANDOM_INTERNAL_SPACING_MS;
        if (firstRandom || secondRandom) return DAILY_RANDOM_EXTERNAL_SPACING_MS;
        return MIN_ALERT_SPACING_MS;
    }

    // This is a result object, not an OS PendingIntent; scheduleAt later
    // creates the PendingIntent from its concrete id/time.
    public static class NextAlert {
        public final String id;
        public final String title;
        public final long whenMillis;
        public NextAlert(String id, String title, long whenMillis) {
            this.id = id; this.title = title; this.whenMillis = whenMillis;
        }
    }

    /**
     * Kind extra for the receiver, taken from the id prefix. Any id without one of these prefixes
     * is daily.
     */
    private static String kindFor(String id) {
        if (id.startsWith("prayer_")) return "prayer";
        if (id.startsWith("custom_")) return "custom";
        if (id.startsWith("weekly_")) return "weekly";
        if (id.startsWith("monthly_")) return "monthly";
        if (id.startsWith("season_")) return "season";
        return "daily";
    }

    /**
     * All three use the store's city, so times follow the city's zone. A null store passes null to
     * CityTime.
     */
    private static ZoneId zone(SettingsStore store) { return CityTime.zone(store == null ? null : store.city()); }
    private static LocalDate today(SettingsStore store) { return CityTime.today(store == null ? null : store.city()); }
    private static long toMillis(SettingsStore store, LocalDateTime value) { return CityTime.toEpochMillis(store == null ? null : store.city(), value); }

    private static void scheduleAt(Context context, String id, String title, String kind, long whenMillis) {
        // Re-check the selected mode here so an off alert can never enter AlarmManager.
        if (!isAlertEnabled(new SettingsStore(context), id)) {
            cancel(context, id);
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("kind", kind);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
        // re-arming an id refreshes its title and kind. Android 12 and later require an explicit
        // mutability flag such as this one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The id's hashCode is the request code, giving one alarm slot per id that later calls
        // overwrite.
        PendingIntent pi = PendingIntent.getBroadcast(context, id.hashCode(), intent, flags);
        // Without the alarm service nothing is armed.
        if (am == null) return;
        // canScheduleExactAlarms exists only from Android 12, hence the version check before
        // calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            // عند غياب إذن المنبه الدقيق يستخدم Android مهلة غير دقيقة بدل كسر الجدولة.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMillis, pi);
        } else {
            // RTC_WAKEUP takes wall-clock epoch milliseconds, matching the city-zone conversion,
            // and wakes the device. The AllowWhileIdle variant can still fire while the device is
            // idle.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMillis, pi);
        }
    }
}
