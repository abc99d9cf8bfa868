package com.weldero.mobile.android.models;

/**
 * A corner of a RectangleModel: an x/y pair in pixels.
 */
public class Point {

    private int x;
    private int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
