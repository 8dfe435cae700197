package app.color;

import drawingml.ColorTransform;

import java.util.ArrayList;
import java.util.List;

/**
 * The modifications of a color (a tint, a shade...) in the order they apply, each with its
 * amount as a fraction.
 */
public class ColorTransformList {

	private final List<ColorTransform> transforms = new ArrayList<ColorTransform>();
	private final List<Double> amounts = new ArrayList<Double>();

	public void add(ColorTransform transform, double amount) {
		transforms.add(transform);
		amounts.add(amount);
	}
}
