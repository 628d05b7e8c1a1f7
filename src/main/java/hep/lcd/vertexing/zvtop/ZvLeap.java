package hep.lcd.vertexing.zvtop;

import Jama.Matrix;

/**
 * Moves helix parameters {phi, kappa, tanL, x, y, z} along the track by the flight flt, the 3D arc
 * length, and carries their (phi, kappa, tanL, ksi, eta) errors with them.
 */
public class ZvLeap {

	/**
	 * Phi turns by kappa*cosL*flt and z grows by flt*sinL. The chord is written with sin(h)/h, h
	 * being half the turn, so it stays exact for a tiny kappa and for kappa 0, a straight line.
	 */
	public double[] doLeap(double flt, double[] par, double charge) {
		double s = flt / Math.sqrt(1. + par[2]*par[2]);
		double h = 0.5 * par[1] * s;
		double chord = s * sinc(h);
		double mid = par[0] + h;
		return new double[] { par[0] + 2.*h, par[1], par[2],
				par[3] + chord*Math.cos(mid),
				par[4] + chord*Math.sin(mid),
				par[5] + s*par[2] };
	}

	/**
	 * Returns J err J^T, the first-order transport of the errors to flt. The moved track is taken
	 * where it crosses the plane through the leaped point perpendicular to the track there: the
	 * along-track part a of a displacement is dropped, and phi takes -kappa*cosL*a.
	 */
	public double[][] doLeap(double flt, double[] par, double[][] err, double charge) {
		double kappa = par[1];
		double cosL = 1. / Math.sqrt(1. + par[2]*par[2]);
		double sinL = par[2] * cosL;
		double cosL2 = cosL * cosL;
		double s = flt * cosL;
		double g = kappa * s;
		double h = 0.5 * g;
		double sinG = Math.sin(g);
		double cosG = Math.cos(g);
		double chord = s * sinc(h);
		// Along-track shift of the end point per unit kappa: s^2 (g - sin g) / g^2, by its series
		// for a small turn.
		double along = s*s * (Math.abs(g) < 1.e-2 ? g/6. * (1. - g*g/20.) : (g - sinG) / (g*g));

		Matrix jac = new Matrix(new double[][] {
				{ 1. - 2.*cosL2*Math.sin(h)*Math.sin(h), s - kappa*cosL2*along,
						-kappa*sinL*cosL2*flt, kappa*cosL2*sinG, -kappa*cosL2*sinL*(1. - cosG) },
				{ 0., 1., 0., 0., 0. },
				{ 0., 0., 1., 0., 0. },
				{ -chord*Math.cos(h), -0.5*chord*chord, 0., cosG, -sinL*sinG },
				{ -sinL*chord*Math.sin(h), -sinL*along, flt*cosL2, sinL*sinG, sinL*sinL*cosG + cosL2 } });
		return jac.times(new Matrix(err)).times(jac.transpose()).getArray();
	}

	private static double sinc(double h) {
		return h == 0. ? 1. : Math.sin(h) / h;
	}
}
