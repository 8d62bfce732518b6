/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * a document outline of four corners.
 */
package at.bravalia.anyline.core;

import org.opencv.core.Point;

public class Square {

    private final Point upLeft, upRight, downRight, downLeft;

    public Square(Point upLeft, Point upRight, Point downRight, Point downLeft) {
        this.upLeft = upLeft;
        this.upRight = upRight;
        this.downRight = downRight;
        this.downLeft = downLeft;
    }

    public Point upLeft() {
        return upLeft;
    }

    public Point upRight() {
        return upRight;
    }

    public Point downRight() {
        return downRight;
    }

    public Point downLeft() {
        return downLeft;
    }
}
