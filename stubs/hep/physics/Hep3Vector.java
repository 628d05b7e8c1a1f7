// Stand-in for the outside hep.physics 3-vector library, which no registry serves: only the
// members that this project calls.
package hep.physics;

public interface Hep3Vector {

	double x();

	double y();

	double z();

	/** The components as a new array on each call. */
	double[] v();

	double mag();
}
