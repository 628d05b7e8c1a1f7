package hep.lcd.vertexing.zvtop;

/**
 * A trajectory followed along its flight flt, with the bounds of a straight step along it.
 */
public interface TrajectoryInt {

	double[] getPosition(double flt);

	double[] getMomentum(double flt);

	double[] getDirection(double flt);

	double[] getDeltaDirection(double flt);

	double getDistTo0stError(double flt, double eps, int sign);

	double getDistTo1stError(double flt, double eps, int sign);

	double getDistTo2ndError(double flt, double eps, int sign);

	double getLastFlt();
}
