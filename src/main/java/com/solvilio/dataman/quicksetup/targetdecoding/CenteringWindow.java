/*
 * Describes a decoder centering window by position and size, with two size-only presets, SMALL
 * (5×5) and NORMAL (10×10), listed in WINDOWS. copy() joins a preset's size with another window's
 * position, while sameSize() and indexOfWindow() match by size alone.
 */
package com.solvilio.dataman.quicksetup.targetdecoding;

public class CenteringWindow {

    public static final CenteringWindow SMALL = new CenteringWindow(5, 5);
    public static final CenteringWindow NORMAL = new CenteringWindow(10, 10);
    public static final CenteringWindow[] WINDOWS = new CenteringWindow[] {
            SMALL, NORMAL };

    private int x;
    private int y;
    private int width;
    private int height;

    public CenteringWindow() {
    }

    private CenteringWindow(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Example: SMALL.copy(w), with w at x=12, y=34 and sized 20×20, gives x=12, y=34 at 5×5. A
     * null argument leaves x and y at 0.
     */
    public CenteringWindow copy(CenteringWindow window) {
        CenteringWindow result = new CenteringWindow();
        if (window != null) {
            result.x = window.x;
            result.y = window.y;
        }

        result.width = width;
        result.height = height;
        return result;
    }

    public boolean sameSize(CenteringWindow window) {
        return window != null &&
                width == window.width && height == window.height;
    }

    @Override
    public boolean equals(Object o) {
        // Compares identity, so two windows with equal fields are not equal, and size matching
        // goes through sameSize().
        return super.equals(o);
    }

    /**
     * Returns the position in WINDOWS of the first preset with equal width and height, or -1 for
     * null or any other size. For example, a 10×10 window anywhere gives 1.
     */
    public static final int indexOfWindow(CenteringWindow window) {
        for (int i = 0; i < WINDOWS.length; ++i) {
            if (WINDOWS[i].sameSize(window)) {
                return i;
            }
        }
        return -1;
    }
}
