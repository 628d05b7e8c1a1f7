// Stand-in for the outside hep.physics 3-vector library, which no registry serves: only the
// members that this project calls.
package hep.physics;

public class VecOp {

	public static Hep3Vector unit(Hep3Vector v) {
		double mag = v.mag();
		return new BasicHep3Vector(v.x() / mag, v.y() / mag, v.z() / mag);
	}

	public static double dot(Hep3Vector a, Hep3Vector b) {
		return a.x()*b.x() + a.y()*b.y() + a.z()*b.z();
	}

	public static Hep3Vector sub(Hep3Vector a, Hep3Vector b) {
		return new BasicHep3Vector(a.x() - b.x(), a.y() - b.y(), a.z() - b.z());
	}

	public static Hep3Vector cross(Hep3Vector a, Hep3Vector b) {
		return new BasicHep3Vector(a.y()*b.z() - a.z()*b.y(),
				a.z()*b.x() - a.x()*b.z(),
				a.x()*b.y() - a.y()*b.x());
	}
}
