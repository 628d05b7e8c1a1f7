package hep.lcd.vertexing.zvtop;

import Jama.Matrix;

import hep.lcd.mc.fast.tracking.TrackParameters;
import hep.physics.VecOp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * A charged track as a helix: the parameters {phi, kappa, tanL, x, y, z} and the 5x5 errors of
 * (phi, kappa, tanL, ksi, eta). Phi is the azimuth of the direction, kappa the signed transverse
 * curvature 1/R in 1/cm (positive: phi grows along the flight), tanL the dip slope, and ksi and
 * eta the position offsets along getKsi() and getEta().
 */
public class ZvTrack {

	public ZvTrack() {}

	public ZvTrack(ZvTrack vT) {
		m_charge = vT.m_charge;
		setZvTrackParam(vT.m_par);
		setZvTrackError(vT.m_err);
	}

	public ZvTrack copy() {
		return new ZvTrack(this);
	}

	public double getCharge() { return m_charge; }

	public void setCharge(double charge) { m_charge = charge; }

	public double[] getZvTrackParam() { return m_par; }

	public double[] getZvTrackParamCopy() { return m_par.clone(); }

	public void setZvTrackParam(double[] par) { m_par = par.clone(); }

	public double[][] getZvTrackError() { return m_err; }

	public double getZvTrackError(int i, int j) { return m_err[i][j]; }

	public double[][] getZvTrackErrorCopy() { return new Matrix(m_err).getArrayCopy(); }

	public void setZvTrackError(double[][] err) { m_err = new Matrix(err).getArrayCopy(); }

	public void setZvTrackPhi(double phi) { m_par[0] = phi; }

	public void setZvTrackKappa(double kappa) { m_par[1] = kappa; }

	public double getZvTrackTanL() { return m_par[2]; }

	public void setZvTrackTanL(double tanL) { m_par[2] = tanL; }

	public double[] getZvTrackPos() { return Arrays.copyOfRange(m_par, 3, 6); }

	public void setZvTrackPos(double[] xp) { System.arraycopy(xp, 0, m_par, 3, 3); }

	public double[] getOrigin() { return getZvTrackPos(); }

	/**
	 * Transverse momentum in GeV: 0.0029979 * B * |charge| / |kappa|, B in tesla and kappa in 1/cm.
	 */
	private double getPt() {
		return 0.0029979 * ZvBField.BFIELD * Math.abs(m_charge / m_par[1]);
	}

	public double getPX() { return getPt() * Math.cos(m_par[0]); }

	public double getPY() { return getPt() * Math.sin(m_par[0]); }

	public double getPZ() { return getPt() * m_par[2]; }

	public double getPtot() { return getPt() * Math.sqrt(1. + m_par[2]*m_par[2]); }

	public double[] getMomentum() {
		return new double[] { getPX(), getPY(), getPZ() };
	}

	/**
	 * Unit normal, tangent x field, which is (sin phi, -cos phi, 0).
	 */
	public double[] getKsi() {
		return new ZvHelixVec(this).getUnitNormal();
	}

	/**
	 * Ksi x tangent: it points up out of the transverse plane.
	 */
	public double[] getEta() {
		ZvHelixVec hv = new ZvHelixVec(this);
		return VecOp.cross(ZvUtils.creVec(hv.getUnitNormal()),
				ZvUtils.creVec(hv.getUnitTangent())).v();
	}

	/**
	 * {d0, phi0, kappa, z0, tanL} at the track's position: phi0 is the azimuth there, and d0 and z0
	 * are those of the line tangent there.
	 */
	public double[] getTrackParameters() {
		double phi = m_par[0];
		double tanL = m_par[2];
		double x = m_par[3];
		double y = m_par[4];
		return new double[] { x*Math.sin(phi) - y*Math.cos(phi), phi, m_par[1],
				m_par[5] - (x*Math.cos(phi) + y*Math.sin(phi)) * tanL, tanL };
	}

	/**
	 * The errors are carried over by the Jacobian of (d0, phi0, kappa, z0, tanL) with respect to
	 * (phi, kappa, tanL, ksi, eta).
	 */
	public TrackParameters getNewTrackParameters() {
		double[] tp = getTrackParameters();
		double tanL = m_par[2];
		double along = m_par[3]*Math.cos(m_par[0]) + m_par[4]*Math.sin(m_par[0]);
		Matrix jac = new Matrix(new double[][] {
				{ along, 0., 0., 1., 0. },
				{ 1., 0., 0., 0., 0. },
				{ 0., 1., 0., 0., 0. },
				{ tp[0]*tanL, 0., -along, 0., Math.sqrt(1. + tanL*tanL) },
				{ 0., 0., 1., 0., 0. } });
		return new TrackParameters(tp,
				jac.times(new Matrix(m_err)).times(jac.transpose()).getArray());
	}

	public String dumpToString() {

		StringWriter buffer = new StringWriter();
		PrintWriter out = new PrintWriter(buffer);

		out.println("Charge = " + m_charge);
		out.println("HlxPar:");
		new Matrix(m_par, 1).print(out, 16, 12);
		out.println("dHlxPar:");
		new Matrix(m_err).print(out, 16, 12);

		return buffer.toString();
	}

	private double m_charge = 0.;
	private double[] m_par = new double[6];
	private double[][] m_err = new double[5][5];

}
