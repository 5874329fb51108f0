/*
 * Picks which TrackPoint type gets built: DefaultFactory gives plain points and ExtendedFactory
 * gives ExtendedMetrics; the base method throws NullPointerException, so a subclass must be used.
 */
package com.dev.biorower.app.workout;

public class TrackPointFactory 
{
	public TrackPoint createTrackPoint() { throw null; }
	
	public static class DefaultFactory extends TrackPointFactory
	{
		@Override
		public TrackPoint createTrackPoint() { return new TrackPoint(); }
	}

	public static class ExtendedFactory extends TrackPointFactory
	{
		@Override
		public TrackPoint createTrackPoint() { return new ExtendedMetrics(); }
	}
}
