package com.seltavia.app;

/**
 * App-wide colours. The DEFAULT_ values are the built-in dark palette; the other fields start
 * from them and SiteThemeManager replaces them with the site's palette.
 */
public final class NeonPalette {
    private NeonPalette() {}

    public static final int DEFAULT_BG = 0xFF0D2029;
    public static final int DEFAULT_BG_DEEP = 0xFF081419;
    public static final int DEFAULT_SURFACE = 0xFF102A34;
    public static final int DEFAULT_SURFACE_ALT = 0xFF0F2832;
    public static final int DEFAULT_GREEN = 0xFF9DFF35;
    public static final int DEFAULT_CYAN = 0xFF20E5F3;
    public static final int DEFAULT_TEXT = 0xFFEAFCFF;
    public static final int DEFAULT_MUTED = 0xFFA9C5CC;
    public static final int DEFAULT_SUCCESS = 0xFF39D98A;
    public static final int DEFAULT_DANGER = 0xFFFF4D5E;
    public static final int DEFAULT_EPIC = 0xFFBE5AFF;
    public static final int DEFAULT_LEGENDARY = 0xFFFFBE28;
    public static final int DEFAULT_MYTHIC = 0xFFFF4646;
    public static final int DEFAULT_AMBER = 0xFFFFB020;

    public static int BG = DEFAULT_BG;
    public static int BG_DEEP = DEFAULT_BG_DEEP;
    public static int SURFACE = DEFAULT_SURFACE;
    public static int SURFACE_ALT = DEFAULT_SURFACE_ALT;
    public static int GREEN = DEFAULT_GREEN;
    public static int CYAN = DEFAULT_CYAN;
    public static int CYAN_BRIGHT = 0xFF58EBF6;
    public static int ORANGE = 0xFFFF7323;
    public static int TEXT = DEFAULT_TEXT;
    public static int MUTED = DEFAULT_MUTED;
    public static int STROKE = 0xFF166B77;
    public static int SUCCESS = DEFAULT_SUCCESS;
    public static int DANGER = DEFAULT_DANGER;
    public static int EPIC = DEFAULT_EPIC;
    public static int LEGENDARY = DEFAULT_LEGENDARY;
    public static int MYTHIC = DEFAULT_MYTHIC;
    public static int AMBER = DEFAULT_AMBER;
    public static int COMMON = DEFAULT_MUTED;
    public static int UNCOMMON = DEFAULT_SUCCESS;
    public static int RARE = DEFAULT_CYAN;
    public static int PRIMARY_TEXT = 0xFF020609;
}
