package hep.lcd.vertexing.zvtop;

import hep.physics.BasicHep3Vector;
import hep.physics.Hep3Vector;
import hep.physics.VecOp;

/**
 * Static helpers for vectors, arrays and angles.
 */
public class ZvUtils {

	public static BasicHep3Vector creVec(double[] a) {
		return new BasicHep3Vector(a[0], a[1], a[2]);
	}

	/**
	 * An independent copy, or null for null.
	 */
	public static double[] copy(double[] a) {
		return a == null ? null : a.clone();
	}

	/**
	 * An independent copy, or null for null.
	 */
	public static Hep3Vector copy(Hep3Vector v) {
		return v == null ? null : creVec(v.v());
	}

	public static double[] unit(double[] a) {
		return VecOp.unit(creVec(a)).v();
	}

	/**
	 * The same angle in [start, start + 2 pi).
	 */
	public static double restrictTo2Pi(double angle, double start) {
		return angle - 2.*Math.PI * Math.floor((angle - start) / (2.*Math.PI));
	}
}
