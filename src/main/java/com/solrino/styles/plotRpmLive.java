package com.solrino.styles;

/**
 * Live rpm chart, as plotSpeedLive does for speed.
 */
public class plotRpmLive extends plotSpeedLive {

	public plotRpmLive() {
		rangeLabel = "RPM";
		// Only the upper bound is set here; the lower one stays plotSpeedLive's.
		rangeMax = 8000;
	}

	@Override
	protected String reading() {
		return shareData.getInstance().getRpm();
	}
}
