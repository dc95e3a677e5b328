package com.belveto.almoathenshinqiti;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belveto.almoathenshinqiti.settings.SettingsStore;

import calendar.CalendarServiceStub;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start, not a test: starts the calendar service's stand-in and points the app at it,
 * launches MainActivity under Robolectric (Android's host here), runs its main looper a few seconds
 * so the countdown ticks, prints the text on screen and writes target/screenshot.png.
 * Run by name: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The calendar service's stand-in, with the automatic prayer-time update turned on.
        CalendarServiceStub service = new CalendarServiceStub(new File("src/main/assets/cities/world_cities.json"));
        System.setProperty("prayer.api.base", service.baseUrl());
        SettingsStore settings = new SettingsStore(RuntimeEnvironment.getApplication());
        settings.setAutoPrayerUpdate(true);
        System.out.println("calendar stand-in: " + service.baseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int second = 0; second < 3; second++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("[" + second + "s] " + firstText(activity.content).replace('\n', ' '));
        }
        service.stop();
        System.out.println("times updated from the calendar service: " + (settings.lastPrayerUpdateMillis() > 0));
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /** The hero's countdown text: the first text of four lines. */
    private static String firstText(View view) {
        if (view instanceof TextView && ((TextView) view).getText().toString().split("\n").length == 4) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = firstText(((ViewGroup) view).getChildAt(i));
                if (!found.isEmpty()) return found;
            }
        }
        return "";
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
