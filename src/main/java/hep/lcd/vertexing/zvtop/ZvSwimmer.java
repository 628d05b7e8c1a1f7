package hep.lcd.vertexing.zvtop;

/**
 * Swims a track through ZvLeap to its point of closest approach in xy to a point, the nearest one
 * along the track, forwards or backwards.
 */
public class ZvSwimmer implements Swimmer {

	/**
	 * The turn to the closest approach is the angle from the normal n = (sin phi, -cos phi) to
	 * n + kappa*d, d being the xy offset of the point; for kappa 0 the transverse flight is the
	 * projection of d on the direction.
	 */
	public void swimTo(ZvTrack track, double[] point) {
		double[] par = track.getZvTrackParamCopy();
		double kappa = par[1];
		double cos = Math.cos(par[0]);
		double sin = Math.sin(par[0]);
		double dx = point[0] - par[3];
		double dy = point[1] - par[4];
		double along = dx*cos + dy*sin;
		double s = kappa == 0. ? along
				: Math.atan2(kappa*along, 1. + kappa*(dx*sin - dy*cos)) / kappa;
		double flt = s * Math.sqrt(1. + par[2]*par[2]);

		track.setZvTrackError(m_leapEngine.doLeap(flt, par, track.getZvTrackError(),
				track.getCharge()));
		track.setZvTrackParam(m_leapEngine.doLeap(flt, par, track.getCharge()));
	}

	public Swimmer copy() {
		return new ZvSwimmer();
	}

	private final ZvLeap m_leapEngine = new ZvLeap();
}
