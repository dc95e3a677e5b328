/*
 * Static ARGB color lookups for the app's theme: each palette method takes the dark flag and
 * returns one of two fixed opaque colors. withAlpha then derives translucent variants of any of
 * them by swapping the top byte.
 */
package com.belveto.almoathenshinqiti;

/**
 * The app's palette, light and dark. Teal primary on soft green-grey surfaces.
 */
public final class AppColors {
    private AppColors() { }

    public static int background(boolean dark) { return dark ? 0xFF0E1512 : 0xFFF4F7F5; }
    public static int backgroundAlt(boolean dark) { return dark ? 0xFF16211C : 0xFFE3EEE8; }
    public static int surface(boolean dark) { return dark ? 0xFF1B2822 : 0xFFFFFFFF; }
    public static int surfaceElevated(boolean dark) { return dark ? 0xFF22312A : 0xFFFAFCFB; }
    public static int onSurface(boolean dark) { return dark ? 0xFFE7F0EB : 0xFF17211C; }
    public static int onSurfaceVariant(boolean dark) { return dark ? 0xFFA3B5AB : 0xFF55645C; }
    public static int primary(boolean dark) { return dark ? 0xFF4FD1C5 : 0xFF0F766E; }
    public static int onPrimary(boolean dark) { return dark ? 0xFF002B27 : 0xFFFFFFFF; }
    public static int navSurface(boolean dark) { return dark ? 0xFF121B17 : 0xFFFFFFFF; }
    public static int accentCool(boolean dark) { return dark ? 0xFF7DD3FC : 0xFF0E7490; }

    /** The color with its alpha replaced, alpha from 0 to 255. */
    public static int withAlpha(int color, int alpha) {
        // Masking with 0x00FFFFFF drops the old alpha before the new one is shifted into the top
        // byte. The clamp keeps the input within one byte, so withAlpha(c, 300) gets alpha 255 and
        // withAlpha(c, -5) gets 0.
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }
}
