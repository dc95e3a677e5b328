/*
 * Sets the typeface chosen in settings on single text views or on a whole view tree. It resolves
 * the setting's font name to a resource once per name and keeps the result in a static cache
 * shared by all callers. Headings and body text use the same font and differ only in the style
 * passed in.
 */
package com.belveto.almoathenshinqiti;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belveto.almoathenshinqiti.settings.SettingsStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies the chosen font (settings.fontProfile(), a name from R.font) to text views.
 */
public final class AppFonts {
    /**
     * Keyed by font profile name. Entries stay for the life of the process, so a name is resolved
     * against resources only on its first use.
     */
    private static final Map<String, Typeface> CACHE = new HashMap<>();

    private AppFonts() { }

    public static int boldStyle() { return Typeface.BOLD; }
    public static int normalStyle() { return Typeface.NORMAL; }

    public static void applyBody(Context context, TextView view, int style) {
        view.setTypeface(typeface(context), style);
    }

    /**
     * Headings get the same typeface as body text; only the style argument separates them.
     */
    public static void applyHeading(Context context, TextView view, int style) {
        applyBody(context, view, style);
    }

    /** Every text view under root gets the chosen font, keeping its own style. */
    public static void applyTree(Context context, View root) {
        if (root instanceof TextView) {
            TextView text = (TextView) root;
            Typeface current = text.getTypeface();
            // The view's current style (bold, italic) is carried over to the new typeface; a view
            // with no typeface gets the normal style.
            text.setTypeface(typeface(context), current == null ? Typeface.NORMAL : current.getStyle());
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // The tree is walked depth first, so nested groups at any depth are reached; views
            // that are neither text views nor groups are left alone.
            for (int index = 0; index < group.getChildCount(); index++) applyTree(context, group.getChildAt(index));
        }
    }

    private static Typeface typeface(Context context) {
        // The setting is read on every call, so a changed profile takes effect on the next apply
        // without clearing the cache.
        String name = new SettingsStore(context).fontProfile();
        // The map is a plain HashMap shared by every caller, so the check, load and put run under
        // one lock.
        synchronized (CACHE) {
            Typeface cached = CACHE.get(name);
            if (cached != null) return cached;
            int id = context.getResources().getIdentifier(name, "font", context.getPackageName());
            // An unknown profile name keeps the system font.
            Typeface loaded = id == 0 ? Typeface.DEFAULT : context.getResources().getFont(id);
            // Typeface.DEFAULT is cached too, so an unknown name is not looked up again on later
            // calls.
            CACHE.put(name, loaded);
            return loaded;
        }
    }
}
