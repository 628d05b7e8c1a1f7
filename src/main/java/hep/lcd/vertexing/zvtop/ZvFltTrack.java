/*
 * Evaluates a charged helix track at a flight length flt. ZvLeap transports the helix parameters
 * and the error matrix separately from this track's own values into a private ZvTrack, m_fltTrack.
 * Each is transported only when the requested flt differs from the last one used for it. Both
 * cached values start at 0, where m_fltTrack is a plain copy. The getters return data from
 * m_fltTrack, and the getDistTo methods give distance bounds built from eps and the transported
 * curvature.
 */
package hep.lcd.vertexing.zvtop;

import Jama.Matrix;

import hep.lcd.mc.fast.tracking.TrackParameters;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;

public class ZvFltTrack extends ZvTrack implements TrajectoryInt {

	public ZvFltTrack() { super(); }

	public ZvFltTrack(ZvFltTrack vT) {
		super(vT);
		m_fltTrack = new ZvTrack(vT.m_fltTrack);
		m_leapEngine = new ZvLeap();
		m_parLastFlt = vT.m_parLastFlt;
		m_errLastFlt = vT.m_errLastFlt;
	}

	public ZvFltTrack(ZvTrack vT) {
		super(vT);
		initFltTrack(vT);
	}

	public double[] getOrigin(double flt) {
		updateParams(flt);
		return m_fltTrack.getOrigin();
	}

	public double[] getZvTrackPos(double flt) {
		updateParams(flt);
		return m_fltTrack.getZvTrackPos();
	}

	public double[] getPosition(double flt) {
		return getZvTrackPos(flt);
	}

	public double[] getMomentum(double flt) {
		updateParams(flt);
		return m_fltTrack.getMomentum();
	}

	public double[] getDirection(double flt) {
		// Normalises the transported momentum, so the result has length 1.
		return ZvUtils.unit(getMomentum(flt));
	}

	public double[] getKsi(double flt) {
		updateParams(flt);
		return m_fltTrack.getKsi();
	}

	public double[] getEta(double flt) {
		updateParams(flt);
		return m_fltTrack.getEta();
	}

	public double[] getZvTrackParam(double flt) {
		updateParams(flt);
		return m_fltTrack.getZvTrackParam();
	}

	public double[] getZvTrackParamCopy(double flt) {
		updateParams(flt);
		return m_fltTrack.getZvTrackParamCopy();
	}

	public double[][] getZvTrackError(double flt) {
		updateParams(flt);
		updateErrors(flt);
		return m_fltTrack.getZvTrackError();
	}

	public double[][] getZvTrackErrorCopy(double flt) {
		updateErrors(flt);
		return m_fltTrack.getZvTrackErrorCopy();
	}

	public TrackParameters getNewTrackParameters(double flt) {
		updateParams(flt);
		updateErrors(flt);
		return m_fltTrack.getNewTrackParameters();
	}

	public ZvTrack getZvTrack(double flt) {
		updateParams(flt);
		updateErrors(flt);
		return new ZvTrack(m_fltTrack);
	}

	/**
	 * Returns kappa times cos²λ times the transverse unit vector perpendicular to phi, where cos²λ
	 * = 1/(1+tanλ²), using the entries read as phi, kappa and tanλ. For tanλ 0 and phi 0 this is
	 * (0, kappa, 0). The z component is always 0.
	 */
	public double[] getDeltaDirection(double flt) {

		updateParams(flt);
		double[] par = m_fltTrack.getTrackParameters();
		double phi = par[1];
		double kappa = par[2];
		double cosL2 = 1. / (par[4]*par[4]+1.);

		return new double[] { -kappa * cosL2 * Math.sin(phi),
				kappa * cosL2 * Math.cos(phi),
				0. };
	}
            

	public double getDistTo0stError(double flt, double eps, int sign) {
		return eps;
	}

	/**
	 * Computes sqrt(2·|eps·(1+tanλ²)/kappa|). With eps 1e-4, kappa 0.01 and tanλ 0 this is
	 * sqrt(0.02), about 0.141.
	 */
	public double getDistTo1stError(double flt, double eps, int sign) {
		updateParams(flt);
		double[] par = m_fltTrack.getTrackParameters();
		double kappa = par[2];
		double secL2 = par[4]*par[4]+1.;

		return Math.sqrt(2. * Math.abs(eps * secL2 / kappa));
	}

	/**
	 * Computes sqrt(1+tanλ²)·(6|eps|/kappa²)^(1/3). With eps 1e-4, kappa 0.01 and tanλ 0 the
	 * bracket is 6, which gives about 1.817.
	 */
	public double getDistTo2ndError(double flt, double eps, int sign) {
		updateParams(flt);
		double[] par = m_fltTrack.getTrackParameters();
		double kappa = par[2];
		double secL = Math.sqrt( par[4]*par[4]+1.);

		return secL *
				Math.pow( Math.abs(6. * eps / (kappa * kappa)), 0.33333333);
	}

	public double getLastFlt() {
		return m_parLastFlt;
	}

	public String dumpToString(double flt) {

		updateParams(flt);
		updateErrors(flt);

		StringWriter buffer = new StringWriter();
		PrintWriter out = new PrintWriter(buffer);

		// Fixed 12 fraction digits, no grouping and 16-wide columns keep the matrix entries
		// aligned in the dump.
		NumberFormat pf = NumberFormat.getInstance();
		pf.setMinimumFractionDigits(12);
		pf.setMaximumFractionDigits(12);
		pf.setMinimumIntegerDigits(1);
		pf.setMaximumIntegerDigits(3);
		pf.setGroupingUsed(false);

		Matrix mFltHlxPar = new Matrix(m_fltTrack.getZvTrackParam(), 1);
		Matrix mDFltHlxPar = new Matrix(m_fltTrack.getZvTrackError());

		out.println("Flt = " + m_parLastFlt);
		out.println("FltHlxPar:");
		mFltHlxPar.print(out,pf,16);
		out.println("dFltHlxPar:");
		mDFltHlxPar.print(out,pf,16);

		return buffer.toString();
	}

	protected void initFltTrack(ZvTrack vT) {
		m_fltTrack = new ZvTrack(vT);
		m_parLastFlt = 0.;
		m_errLastFlt = 0.;
	}

	private boolean paramsAreOk(double flt) {
		return (flt == m_parLastFlt);
	}

	private boolean errorsAreOk(double flt) {
		return (flt == m_errLastFlt);
	}

	/**
	 * Always leaps from this track's own parameters, not from the last transported state, so
	 * results do not depend on the order of earlier flt values.
	 */
	private void updateParams(double flt) {
		if (!paramsAreOk(flt)) {
			m_fltTrack.setZvTrackParam(m_leapEngine.doLeap(flt,
					getZvTrackParam(), getCharge()));
			m_parLastFlt = flt;
		}
	}

	/**
	 * Errors are transported from the untransported parameters, errors and charge, independently
	 * of updateParams. The separate cached flt lets parameter-only getters skip the matrix work.
	 */
	private void updateErrors(double flt) {
		if (!errorsAreOk(flt)) {

			m_fltTrack.setZvTrackError(m_leapEngine.doLeap(flt,
					getZvTrackParam(), getZvTrackError(), getCharge()));
			m_errLastFlt = flt;
		}
	}

	private ZvLeap m_leapEngine = new ZvLeap();
	private ZvTrack m_fltTrack;
	private double m_parLastFlt = 0.;
	private double m_errLastFlt = 0.;

}
