// Stand-in for the outside hep.physics 3-vector library, which no registry serves: only the
// members that this project calls.
package hep.physics;

public class BasicHep3Vector implements Hep3Vector {

	public BasicHep3Vector(double x, double y, double z) {
		m_v = new double[] { x, y, z };
	}

	public double x() { return m_v[0]; }

	public double y() { return m_v[1]; }

	public double z() { return m_v[2]; }

	public double[] v() { return m_v.clone(); }

	public double mag() { return Math.sqrt(VecOp.dot(this, this)); }

	private final double[] m_v;
}
