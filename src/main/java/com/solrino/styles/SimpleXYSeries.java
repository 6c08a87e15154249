package com.solrino.styles;

import java.util.Vector;

/**
 * An androidplot series over a flat vector of x,y pairs, e.g. [1, 42.0, 2, 45.5].
 */
public class SimpleXYSeries extends com.androidplot.xy.SimpleXYSeries {

	public SimpleXYSeries(Vector<Double> vector) {
		// The vector holds x and y in turn; the series has no title.
		super(vector, ArrayFormat.XY_VALS_INTERLEAVED, "");
	}
}
