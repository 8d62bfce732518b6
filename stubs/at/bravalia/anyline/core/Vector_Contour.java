/*
 * Stand-in for the Anyline SDK (OCR engine and camera view), which is not served by any registry:
 * the contours the engine reports; a list of contours, each a list of points.
 */
package at.bravalia.anyline.core;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class Vector_Contour extends ArrayList<List<Point>> {
}
