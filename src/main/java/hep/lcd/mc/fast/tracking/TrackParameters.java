package hep.lcd.mc.fast.tracking;

/**
 * Track parameters {d0, phi0, kappa, z0, tanL} and their 5x5 errors.
 */
public class TrackParameters {

	public TrackParameters(double[] par, double[][] err) {
		m_par = par;
		m_err = err;
	}

	public double[] getTrackParameters() { return m_par; }

	public double[][] getErrorMatrix() { return m_err; }

	private final double[] m_par;
	private final double[][] m_err;
}
