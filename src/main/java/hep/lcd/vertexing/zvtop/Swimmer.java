package hep.lcd.vertexing.zvtop;

/**
 * Moves a track along its flight to a point.
 */
public interface Swimmer {

	/**
	 * Moves the track, parameters and errors, to the point.
	 */
	void swimTo(ZvTrack track, double[] point);

	Swimmer copy();
}
