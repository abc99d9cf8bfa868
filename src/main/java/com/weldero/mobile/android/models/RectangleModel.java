/*
 * Stores four corner points, each set on its own, with no check that they form a rectangle. Each X
 * or Y getter dereferences its corner, so that corner must be set first or a NullPointerException
 * follows.
 */
package com.weldero.mobile.android.models;

public class RectangleModel {

    private Point topLeft;
    private Point topRight;
    private Point bottomLeft;
    private Point bottomRight;

    public RectangleModel() {

    }

    /**
     * Each corner setter builds a new Point instead of changing the old one, so a Point returned
     * earlier keeps its old coordinates.
     */
    public void setTopLeft(int x, int y) {
        topLeft = new Point(x,y);
    }
    public void setTopRight(int x, int y) {
        topRight = new Point(x,y);
    }
    public void setBottomLeft(int x, int y) {
        bottomLeft = new Point(x,y);
    }
    public void setBottomRight(int x, int y) {
        bottomRight = new Point(x,y);
    }

    public Point getTopLeft() {
        return topLeft;
    }
    public int getTopLeftX() {
        return topLeft.getX();
    }
    public int getTopLeftY() {
        return topLeft.getY();
    }

    public Point getTopRight() {
        return topRight;
    }
    public int getTopRightX() {
        return topRight.getX();
    }
    public int getTopRightY() {
        return topRight.getY();
    }

    public Point getBottomLeft() {
        return bottomLeft;
    }
    public int getBottomLeftX() {
        return bottomLeft.getX();
    }
    public int getBottomLeftY() {
        return bottomLeft.getY();
    }

    public Point getBottomRight() {
        return bottomRight;
    }
    public int getBottomRightX() {
        return bottomRight.getX();
    }
    public int getBottomRightY() { return bottomRight.getY(); }
}
