package hep.lcd.vertexing.zvtop;

import Jama.Matrix;

import hep.physics.BasicHep3Vector;

/**
 * The error tube of a track: a straight line through a point along the track's direction, with
 * chi2(x) = ((x - point).ksi)^2 / err(3,3) + ((x - point).eta)^2 / err(4,4).
 */
public class ZvgCMat {

	public ZvgCMat(ZvTrack track, double[] point) {
		m_point = new Matrix(point, 3);
		m_weight = projector(track.getKsi(), track.getZvTrackError(3, 3))
				.plus(projector(track.getEta(), track.getZvTrackError(4, 4)));
	}

	public ZvgCMat(ZvgCMat cMat) {
		m_point = cMat.m_point.copy();
		m_weight = cMat.m_weight.copy();
	}

	public double chi2(double[] x) {
		Matrix d = new Matrix(x, 3).minus(m_point);
		return d.transpose().times(m_weight).times(d).get(0, 0);
	}

	/**
	 * The point that minimises chi2(x) + other.chi2(x): the weighted mean of the two tubes.
	 */
	public BasicHep3Vector calcXd(ZvgCMat other) {
		Matrix xd = m_weight.plus(other.m_weight).solve(
				m_weight.times(m_point).plus(other.m_weight.times(other.m_point)));
		return ZvUtils.creVec(xd.getColumnPackedCopy());
	}

	private static Matrix projector(double[] axis, double err) {
		Matrix a = new Matrix(axis, 3);
		return a.times(a.transpose()).times(1. / err);
	}

	private final Matrix m_point;
	private final Matrix m_weight;
}
