package hep.lcd.vertexing.zvtop;

/**
 * The magnetic field: a uniform solenoid field along +z.
 */
public class ZvBField {

	/** Field strength in tesla. */
	public static final double BFIELD = 5.;

	/**
	 * Unit vector of the field at x.
	 */
	public static double[] getBUnitVec(double[] x) {
		return new double[] { 0., 0., 1. };
	}
}
