/*
 * Checks the track classes against closed-form results: the helix against its circle, the ghost
 * track's frame and width, the step bounds of both trajectories, and the leap's error transport
 * against finite differences of the leap itself. Most tests build the fixture track of charge -2
 * at (1, 2, 3) with correlated errors, and helix() gives its exact position at a flight to compare
 * with. The transport test turns the errors into correlations so that each column of the Jacobian
 * counts alike.
 */
package hep.lcd.vertexing.zvtop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Jama.Matrix;

import hep.physics.VecOp;

import org.junit.jupiter.api.Test;

class ZvTrackTest {

	private static final double PHI = 0.3;
	private static final double KAPPA = 0.01;
	private static final double TANL = 0.5;
	/**
	 * COSL is 1/sqrt(1.25), about 0.894; a flight f covers a transverse arc of f*COSL.
	 */
	private static final double COSL = 1. / Math.sqrt(1. + TANL*TANL);
	/**
	 * Symmetric, with nonzero phi-kappa, phi-ksi, tanL-eta and ksi-eta terms, so the cross terms
	 * of every transport are exercised.
	 */
	private static final double[][] ERR = {
			{ 1.e-4, 2.e-7, 0., 1.e-5, 0. },
			{ 2.e-7, 1.e-8, 0., 0., 0. },
			{ 0., 0., 4.e-4, 0., 3.e-5 },
			{ 1.e-5, 0., 0., 9.e-4, 2.e-4 },
			{ 0., 0., 3.e-5, 2.e-4, 1.6e-3 } };

	/** A track of charge -2 at (1, 2, 3) with phi 0.3, the given kappa, tanL 0.5 and correlated errors. */
	private static ZvTrack track(double kappa) {
		ZvTrack track = new ZvTrack();
		track.setCharge(-2.);
		track.setZvTrackParam(new double[] { PHI, kappa, TANL, 1., 2., 3. });
		track.setZvTrackError(ERR);
		return track;
	}

	/** The helix position at flt, from the centre of its circle. */
	private static double[] helix(double flt) {
		// The circle's centre is (1 - sin PHI / KAPPA, 2 + cos PHI / KAPPA), 100 cm from the start
		// for KAPPA 0.01, and the position is the centre plus (sin phi, -cos phi) / KAPPA.
		double phi = PHI + KAPPA*COSL*flt;
		return new double[] { 1. - (Math.sin(PHI) - Math.sin(phi)) / KAPPA,
				2. + (Math.cos(PHI) - Math.cos(phi)) / KAPPA, 3. + flt*COSL*TANL };
	}

	private static double dot(double[] a, double[] b) {
		return VecOp.dot(ZvUtils.creVec(a), ZvUtils.creVec(b));
	}

	@Test
	void ghostTrackFromAPointAndADirection() {
		ZvGhostTrack ghost = new ZvGhostTrack(new double[] { 1., 2., 3. },
				new double[] { 0., -2., 2. }, 0.01);
		double r = Math.sqrt(0.5);

		// The direction (0, -2, 2) has azimuth -pi/2, expected here as 1.5 pi, and a slope of 2
		// over a transverse length of 2, so tanL is 1.
		assertEquals(1.5*Math.PI, ghost.getOrigPhi(), 1.e-12);
		assertArrayEquals(new double[] { 0., -r, r }, ghost.getDirection(), 1.e-12);
		assertArrayEquals(ghost.getDirection(), ZvUtils.unit(ghost.getMomentum()), 1.e-9);
		assertEquals(1., ghost.getZvTrackTanL(), 1.e-12);
		assertEquals(0.01, ghost.getGhostTrackWidth(), 1.e-15);
		// With phi 1.5 pi, ksi = (sin phi, -cos phi, 0) = (-1, 0, 0), and ksi x (0, -r, r) = (0,
		// r, r).
		assertArrayEquals(new double[] { -1., 0., 0. }, ghost.getKsi(), 1.e-12);
		assertArrayEquals(new double[] { 0., r, r }, ghost.getEta(), 1.e-12);

		// A width changed after copying must not reach the copy, and the copy's dump must show its
		// own width.
		ZvTrack copy = ghost.copy();
		ghost.setGhostTrackWidth(0.02);
		assertEquals(0.01, ((ZvGhostTrack) copy).getGhostTrackWidth(), 1.e-15);
		assertTrue(copy.dumpToString().contains("Width = 0.01"));
	}

	@Test
	void trackFollowedAlongItsFlight() {
		ZvFltTrack flt = new ZvFltTrack(track(KAPPA));
		// Charge -2 in 5 T with KAPPA 0.01 gives pt = 0.0029979*5*2/0.01, about 3.0 GeV; dividing
		// by COSL gives the total momentum.
		double ptot = 0.0029979 * 5. * 2. / KAPPA / COSL;

		// Forwards, backwards, and a turn of 2.2 rad.
		for (double f : new double[] { 40., -40., 250. }) {
			double phi = PHI + KAPPA*COSL*f;
			assertArrayEquals(helix(f), flt.getPosition(f), 1.e-9);
			assertArrayEquals(new double[] { COSL*Math.cos(phi), COSL*Math.sin(phi), COSL*TANL },
					flt.getDirection(f), 1.e-12);
			assertEquals(ptot, ZvUtils.creVec(flt.getMomentum(f)).mag(), 1.e-12);
			assertEquals(phi, flt.getNewTrackParameters(f).getTrackParameters()[1], 1.e-12);
			assertTrue(flt.dumpToString(f).startsWith("Flt = " + f));

			// The errors carried to f and from there back by -f are the track's own again.
			ZvFltTrack back = new ZvFltTrack(flt.getZvTrack(f));
			assertArrayEquals(helix(0.), back.getPosition(-f), 1.e-9);
			for (int i = 0; i < 5; i++) assertArrayEquals(ERR[i], back.getZvTrackError(-f)[i], 1.e-9);
		}
		// The flights asked above leave the track's own parameters exactly as they were set.
		assertArrayEquals(new double[] { PHI, KAPPA, TANL, 1., 2., 3. }, flt.getZvTrackParam(), 0.);
	}

	@Test
	void stepBoundsOfBothTrajectories() {
		TrajectoryInt helix = new ZvFltTrack(track(KAPPA));
		TrajectoryInt line = new ZvFltGhostTrack(new double[] { 1., 2., 3. }, PHI, 1., 0.01);

		// With eps 1e-4 and KAPPA 0.01 the expected bounds are sqrt(2*eps/kappa)/cosL =
		// sqrt(0.02)/COSL to first order and cbrt(6*eps/kappa^2)/cosL = cbrt(6)/COSL to second
		// order; the straight line answers 1e10 for both.
		assertEquals(1.e-4, helix.getDistTo0stError(5., 1.e-4, 1));
		assertEquals(Math.sqrt(2.e-2 / COSL / COSL), helix.getDistTo1stError(5., 1.e-4, 1), 1.e-12);
		assertEquals(Math.cbrt(6.) / COSL, helix.getDistTo2ndError(5., 1.e-4, 1), 1.e-6);
		assertEquals(5., helix.getLastFlt());
		assertEquals(1.e+10, line.getDistTo1stError(5., 1.e-4, 1));
		assertEquals(1.e+10, line.getDistTo2ndError(5., 1.e-4, 1));

		// The direction changes along the flight at the rate getDeltaDirection gives.
		for (TrajectoryInt t : new TrajectoryInt[] { helix, line }) {
			// A central difference over 2e-4 has an error far below the 1e-9 tolerance for
			// curvatures this small.
			double[] up = t.getDirection(5. + 1.e-4);
			double[] down = t.getDirection(5. - 1.e-4);
			double[] delta = t.getDeltaDirection(5.);
			for (int i = 0; i < 3; i++) assertEquals((up[i] - down[i]) / 2.e-4, delta[i], 1.e-9);
		}
	}

	@Test
	void ghostTrackFollowedAlongItsFlight() {
		ZvFltGhostTrack ghost = new ZvFltGhostTrack(new double[] { 1., 2., 3. }, PHI, 1., 0.01);
		double[] dir = ghost.getGhostTrackDir();

		// At flight 2 the ghost is its start plus twice its unit direction, so flight along the
		// line is plain length.
		assertArrayEquals(new double[] { 1. + 2.*dir[0], 2. + 2.*dir[1], 3. + 2.*dir[2] },
				ghost.getPosition(2.), 1.e-12);
		assertArrayEquals(dir, ghost.getDirection(2.), 1.e-12);
		assertEquals(0.01, ghost.getZvGhostTrack(2.).getGhostTrackWidth(), 1.e-15);
		// A width set on the followed ghost reaches the ghost tracks taken from it afterwards.
		ghost.setGhostTrackWidth(0.02);
		assertEquals(0.02, ghost.getZvGhostTrack(2.).getGhostTrackWidth(), 1.e-15);
		assertTrue(ghost.dumpToString(2.).contains("Flt = 2.0"));
	}

	@Test
	void helixFrameOfATrack() {
		ZvTrack track = track(KAPPA);
		ZvHelixVec hv = new ZvHelixVec(track);
		double[] eta = track.getEta();

		assertArrayEquals(ZvUtils.unit(track.getMomentum()), hv.getUnitTangent(), 1.e-12);
		assertArrayEquals(new double[] { 0., 0., 1. }, hv.getUnitMagnet(), 0.);
		assertArrayEquals(new double[] { Math.sin(PHI), -Math.cos(PHI), 0. }, track.getKsi(), 1.e-12);
		assertArrayEquals(track.getKsi(), hv.getUnitNormal(), 0.);
		assertEquals(0., dot(eta, hv.getUnitTangent()), 1.e-12);
		assertEquals(0., dot(eta, track.getKsi()), 1.e-12);
		// Eta = ksi x tangent with a horizontal ksi gives z = sin^2 PHI cosL + cos^2 PHI cosL =
		// COSL.
		assertEquals(COSL, eta[2], 1.e-12);
		assertEquals(1. / COSL, hv.getCosLInv(), 1.e-12);
	}

	/**
	 * Column j of the transport by finite differences: the start moved along parameter j, leaped,
	 * and taken where it crosses the plane perpendicular to the unmoved track at its end.
	 */
	private static Matrix transportByDifferences(double flt, double[] par) {
		ZvLeap leap = new ZvLeap();
		ZvTrack start = new ZvTrack();
		start.setZvTrackParam(par);
		ZvTrack end = new ZvTrack();
		end.setZvTrackParam(leap.doLeap(flt, par, 1.));
		// The ksi and eta columns move the start sideways along the start's own frame, the offsets
		// the error matrix describes.
		double[][] offsets = { start.getKsi(), start.getEta() };
		double[] tangent = new ZvHelixVec(end).getUnitTangent();
		double eps = 1.e-6;

		Matrix jac = new Matrix(5, 5);
		for (int j = 0; j < 5; j++) {
			double[] d = new double[6];
			// Sign -1 then +1, so d sums to (q(+eps) - q(-eps)) / 2eps, a central difference of
			// all six leaped parameters.
			for (int sign = -1; sign <= 1; sign += 2) {
				double[] p = par.clone();
				for (int k = 0; k < 3; k++) {
					// For j below 3 only parameter j moves, once at k 0; for ksi and eta each of
					// x, y, z moves by eps times that axis.
					if (j < 3) p[j] += k == 0 ? sign*eps : 0.;
					else p[3 + k] += sign*eps*offsets[j - 3][k];
				}
				double[] q = leap.doLeap(flt, p, 1.);
				for (int k = 0; k < 6; k++) d[k] += sign * q[k] / (2.*eps);
			}
			double[] dx = { d[3], d[4], d[5] };
			// Sliding to the crossing of the perpendicular plane moves along the track by a =
			// dx.tangent, which turns phi by -kappa*cosL*a; COSL is the track's own since tanL is
			// not changed there.
			jac.set(0, j, d[0] - par[1]*COSL*dot(dx, tangent));
			jac.set(1, j, d[1]);
			jac.set(2, j, d[2]);
			// Position changes are read in the unmoved end's own ksi and eta frame.
			jac.set(3, j, dot(dx, end.getKsi()));
			jac.set(4, j, dot(dx, end.getEta()));
		}
		return jac;
	}

	@Test
	void errorTransportMatchesDifferencesOfTheLeap() {
		// The correlations of ERR, so that every column of the transport weighs alike.
		Matrix err = new Matrix(5, 5);
		for (int i = 0; i < 5; i++) {
			// Dividing by sqrt(err_ii*err_jj) gives a unit diagonal; for example ERR[0][3] 1e-5
			// over sqrt(1e-4*9e-4) = 3e-4 gives 1/30.
			for (int j = 0; j < 5; j++) err.set(i, j, ERR[i][j] / Math.sqrt(ERR[i][i]*ERR[j][j]));
		}
		// A curved track forwards, through a turn of 2.2 rad, backwards, a turn of 0.0045 rad and a
		// straight line.
		for (double[] c : new double[][] { { KAPPA, 40. }, { KAPPA, 250. }, { -KAPPA, -70. },
				{ 1.e-3, 5. }, { 0., 40. } }) {
			double[] par = track(c[0]).getZvTrackParam();
			Matrix jac = transportByDifferences(c[1], par);
			Matrix expected = jac.times(err).times(jac.transpose());
			Matrix got = new Matrix(new ZvLeap().doLeap(c[1], par, err.getArray(), -1.));
			for (int i = 0; i < 5; i++) {
				for (int j = 0; j < 5; j++) {
					// The tolerance scales with the square roots of both diagonal entries, 1e-7 of
					// a correlation unit.
					assertEquals(expected.get(i, j), got.get(i, j),
							1.e-7 * Math.sqrt(expected.get(i, i) * expected.get(j, j)));
				}
			}
		}
	}

	@Test
	void straightLimitOfTheLeap() {
		ZvLeap leap = new ZvLeap();
		double[] line = leap.doLeap(5., track(0.).getZvTrackParam(), 1.);
		double[] ghost = leap.doLeap(5., track(1.e-9).getZvTrackParam(), 1.);

		double s = 5.*COSL;
		// The sag of the chord is kappa*s^2/2, 1e-8 at s about 4.47, to the left of the line,
		// along (-sin PHI, cos PHI).
		double bend = 0.5e-9*s*s;

		assertArrayEquals(new double[] { PHI, 0., TANL, 1. + s*Math.cos(PHI),
				2. + s*Math.sin(PHI), 3. + s*TANL }, line, 1.e-14);
		// The bend of kappa 1e-9 is kept to its second order, kappa^2 s^3, about 1e-16.
		assertArrayEquals(new double[] { PHI + 1.e-9*s, 1.e-9, TANL, line[3] - bend*Math.sin(PHI),
				line[4] + bend*Math.cos(PHI), line[5] }, ghost, 1.e-15);
		double[][] lineErr = leap.doLeap(5., track(0.).getZvTrackParam(), ERR, 1.);
		double[][] ghostErr = leap.doLeap(5., track(1.e-9).getZvTrackParam(), ERR, 1.);
		// Here kappa*s is about 4.5e-9, so doLeap takes its series for (g - sin g)/g^2 and the
		// errors match the straight line's.
		for (int i = 0; i < 5; i++) assertArrayEquals(lineErr[i], ghostErr[i], 1.e-10);
	}

	@Test
	void trackParametersCarryTheErrors() {
		ZvTrack track = track(KAPPA);
		// At (1, 2) with PHI 0.3, along is about 1.546 and d0 = x sin PHI - y cos PHI is about
		// -1.615.
		double along = Math.cos(PHI) + 2.*Math.sin(PHI);
		double d0 = Math.sin(PHI) - 2.*Math.cos(PHI);
		double[][] err = new double[5][5];
		// Only the phi, ksi and eta variances are set, so d0 takes along^2*1e-4 from phi and 9e-4
		// from ksi, and z0 takes (d0*tanL)^2*1e-4 from phi and 1.6e-3/COSL^2 from eta.
		err[0][0] = 1.e-4;
		err[3][3] = 9.e-4;
		err[4][4] = 1.6e-3;
		track.setZvTrackError(err);
		double[][] tpErr = track.getNewTrackParameters().getErrorMatrix();

		assertArrayEquals(new double[] { d0, PHI, KAPPA, 3. - along*TANL, TANL },
				track.getNewTrackParameters().getTrackParameters(), 1.e-12);
		assertEquals(along*along*1.e-4 + 9.e-4, tpErr[0][0], 1.e-12);
		assertEquals(along*1.e-4, tpErr[0][1], 1.e-12);
		assertEquals(d0*TANL*d0*TANL*1.e-4 + 1.6e-3 / COSL / COSL, tpErr[3][3], 1.e-12);
	}
}
