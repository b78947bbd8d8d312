/*
 * Shortens a string to fit a pixel width by repeatedly dropping characters beside a split point
 * and putting a marker string there. Static settings, shared by every caller, choose the marker
 * and where the split falls: the start, the middle, the end, a fixed index or a fraction of the
 * length. ellipsis reads these settings on each call, so a setter affects every later call.
 */
package utils;

import java.awt.FontMetrics;

public class Ellipsis {

    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;
    public static final int CUSTOM_ABSOLUTE = 3;
    public static final int CUSTOM_RELATIVE = 4;
    private static String string = "...";
    private static int type = RIGHT;
    /**
     * Integer.MAX_VALUE is clamped to the string length, so by default the split sits at the end.
     */
    private static int customAbs = Integer.MAX_VALUE;
    private static double customRel = 1.0; // = least noticeable (end of string)

    public static void setEllipsisString(String s) {
        string = s;
    }

    public static String getEllipsisString() {
        return string;
    }

    public static String ellipsis(String s, FontMetrics fm, int width) {
        String left = s, right = "";
        int p = 0;
        switch (type) {
            case LEFT:
                left = "";
                right = s;
                break;
            case CENTER:
                left = s.substring(0, s.length() / 2);
                right = s.substring(s.length() / 2);
                break;
            case RIGHT:
                left = s;
                right = "";
                break;
            case CUSTOM_ABSOLUTE:
                // Example: "abcdefgh" with -3 gives p = 5, so the split is "abcde" | "fgh".
                if (customAbs < 0) {
                    // negative positions count from the right end
                    p = Math.max(0, s.length() + customAbs);
                } else {
                    p = Math.min(s.length(), customAbs);
                }
                left = s.substring(0, p);
                right = s.substring(p);
                break;
            case CUSTOM_RELATIVE:
                // Example: length 10 with -0.3 rounds to -3, and adding 10 gives 7, so the split
                // is 3 characters from the right. With 1.0, p = 10, which acts like RIGHT.
                p = (int) Math.round(s.length() * customRel);
                if (p < 0) {
                    p += s.length();
                }
                left = s.substring(0, p);
                right = s.substring(p);
                break;
        }

        // Starts from the longer side, but when both sides are non-empty the toggle below flips it
        // before the first removal, so removals alternate.
        boolean isLeft = left.length() > right.length();

        // The first pass measures the untouched input, so a string that already fits comes back
        // with no marker.
        while (fm.stringWidth(s) > width) {
            int ll = left.length();
            int rl = right.length();
            // When both sides are empty, the result is the marker alone, even if it is still wider
            // than width.
            if (ll == 0 && rl == 0) {
                // cant do anything
                break;
            }
            if (isLeft && ll == 0) {
                // cant remove from left
                isLeft = false;
            } else if (!isLeft && rl == 0) {
                // can't remove from right
                isLeft = true;
            } else if (ll > 0 && rl > 0) {
                // can do both
                isLeft = !isLeft;
            }
            try {
                if (isLeft) {
                    left = left.substring(0, ll - 1);
                } else {
                    right = right.substring(1);
                }
            } catch (Exception e) {
            }
            // After the first trim, the width test includes the marker's width.
            s = left + string + right;
        }
        return s;
    }

    public static void setCustomAbsolutePosition(int i) {
        customAbs = i;
    }

    public static int getCustomAbsolutePosition(int i) {
        return customAbs;
    }

    /**
     * 
     * @param d between -1.0 and 1.0. Defines the index of ellipsis from left. If
     * negative, ellipsis is counted from right.
     */
    public static void setCustomRelativePosition(double d) {
        // Out-of-range input is clamped, so 1.5 becomes 1.0 and -2 becomes -1.0.
        customRel = Math.max(-1.0, Math.min(1.0, d));
    }

    public static double getCustomRelativePosition() {
        return customRel;
    }

    /**
     * Values outside the five constants are ignored, and the previous type is kept.
     */
    public static void setType(int i) {
        switch (i) {
            case LEFT:
            case RIGHT:
            case CENTER:
            case CUSTOM_ABSOLUTE:
            case CUSTOM_RELATIVE:
                type = i;
        }
    }

    public static int getType() {
        return type;
    }
}
