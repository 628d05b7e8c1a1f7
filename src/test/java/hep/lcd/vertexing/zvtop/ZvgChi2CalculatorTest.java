package hep.lcd.vertexing.zvtop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ZvgChi2CalculatorTest {

	private static final double[] IP = { 0., 0., 0. };
	private static final double W2 = 1.e-4;
	private static final double KSI2 = 4.e-4;
	private static final double ETA2 = 9.e-4;

	/** A practically straight track along +y through (x, y, z), errors KSI2 and ETA2. */
	private static ZvTrack track(double x, double y, double z) {
		ZvTrack track = new ZvTrack();
		track.setCharge(1.);
		track.setZvTrackParam(new double[] { Math.PI/2., 1.e-7, 0., x, y, z });
		double[][] err = new double[5][5];
		err[3][3] = KSI2;
		err[4][4] = ETA2;
		track.setZvTrackError(err);
		return track;
	}

	private static ZvTrackList list(ZvTrack... tracks) {
		ZvTrackList list = new ZvTrackList();
		for (ZvTrack track : tracks) list.addTrack(track);
		return list;
	}

	/** The ghost runs from the IP along +x with width 0.01, as does the jet. */
	private static ZvgChi2Calculator calculator(ZvTrackList tracks) {
		ZvgChi2Calculator calc = new ZvgChi2Calculator(tracks,
				new ZvGhostTrack(IP, new double[] { 1., 0., 0. }, Math.sqrt(W2)), IP);
		calc.setCMatList(new ZvgCMatList(tracks));
		calc.setJetDirection(new double[] { 1., 0., 0. });
		return calc;
	}

	/** The chi2 of bringing a track at x, with a z offset, to the IP, but for its slight bend. */
	private static double chi2Zero(double x, double z) {
		return x*x / (W2 + KSI2) + z*z / (W2 + ETA2);
	}

	@Test
	void chi2OfTracksAgainstTheGhost() {
		ZvTrackList tracks = list(track(0.5, 0.3, 0.02), track(0.8, -0.2, -0.01));
		ZvgChi2Calculator calc = calculator(tracks);
		assertTrue(calc.calculateChi2());

		// Each track meets the ghost at (x, 0, z*), z* splitting its z offset by the variances.
		double chi2a = 0.02*0.02 / (W2 + ETA2);
		double chi2b = 0.01*0.01 / (W2 + ETA2);
		double zStar = 0.02 * W2 / (W2 + ETA2);
		assertArrayEquals(new double[] { chi2a, chi2b }, calc.getChi2(), 1.e-9);
		assertEquals(chi2a + chi2b, calc.getTotalChi2(), 1.e-9);
		assertArrayEquals(new double[] { 0.5, 0., zStar }, calc.getWgtMeansWithGhost()[0].v(), 1.e-9);
		assertArrayEquals(new double[] { -0.3, 0.2 }, calc.getDistOnTracks(), 1.e-9);

		// chi2Zero takes each track at its closest approach to the IP: d0 is x, not sqrt(x^2 + y^2).
		assertArrayEquals(new double[] { chi2Zero(0.5, 0.02), chi2Zero(0.8, 0.01) },
				calc.getChi2Zero(), 1.e-4);
		double xd = 0.5 * W2 / (W2 + KSI2);
		assertEquals(Math.hypot(xd, zStar), calc.getTrackToGhostNorms()[0], 1.e-9);
		assertArrayEquals(new double[] { Math.PI/2., 1.e-7, 0., 0.5, 0.3, 0.02 },
				tracks.trackAt(0).getZvTrackParam(), 0.);

		// Each track widens the ghost by its chi2 against chi2Max 1; the wider one is kept.
		double de2 = zStar*zStar;
		double gwn2 = (1. + chi2a*W2 * (chi2a - 1.) / de2) * W2;
		double de2b = de2 / 4.;
		double gwn2b = (1. + chi2b*W2 * (chi2b - 1.) / de2b) * W2;
		assertEquals(Math.max(gwn2, gwn2b), calc.getGhostWidthMax2(), 1.e-12);
	}

	@Test
	void tracksSwumByTheSwimmerThatIsSet() {
		ZvgChi2Calculator calc = calculator(list(track(0.5, 0.3, 0.02)));
		calc.setSwimmer(new Swimmer() {
			public void swimTo(ZvTrack track, double[] point) {}
			public Swimmer copy() { return this; }
		});
		calc.forceChi2ZeroCalc();
		calc.calculateChi2();

		assertEquals(chi2Zero(Math.hypot(0.5, 0.3), 0.02), calc.getChi2Zero()[0], 1.e-9);
	}

	@Test
	void swimmerTakesTheNearestClosestApproach() {
		// A circle of radius 20 about (0, 20), and points outside it behind and ahead of the start.
		for (double[] point : new double[][] { { -5., -1., 0. }, { 30., 25., 0. } }) {
			ZvTrack track = new ZvTrack();
			track.setZvTrackParam(new double[] { 0., 0.05, 0.4, 0., 0., 1. });
			track.setZvTrackError(new double[][] { { 1.e-6, 0., 0., 0., 0. }, { 0., 1.e-8, 0., 0., 0. },
					{ 0., 0., 1.e-6, 0., 0. }, { 0., 0., 0., KSI2, 0. }, { 0., 0., 0., 0., ETA2 } });
			ZvFltTrack unswum = new ZvFltTrack(track);
			new ZvSwimmer().swimTo(track, point);
			double[] par = track.getZvTrackParam();

			double centre = Math.hypot(point[0], point[1] - 20.);
			assertEquals(centre - 20., Math.hypot(par[3] - point[0], par[4] - point[1]), 1.e-9);
			assertTrue(Math.abs(par[0]) < Math.PI);
			// The flight is the turn over kappa*cosL; parameters and errors are those at it.
			double flt = par[0] / 0.05 * Math.sqrt(1.16);
			assertArrayEquals(unswum.getZvTrackParam(flt), par, 1.e-9);
			for (int i = 0; i < 5; i++) {
				assertArrayEquals(unswum.getZvTrackError(flt)[i], track.getZvTrackError()[i], 1.e-12);
			}
		}
	}

	@Test
	void copyIsIndependentOfTheOriginal() {
		ZvTrackList tracks = list(track(0.5, 0.3, 0.02));
		ZvgChi2Calculator calc = calculator(tracks);
		calc.calculateChi2();
		ZvgChi2Calculator copy = new ZvgChi2Calculator(calc);
		double total = calc.getTotalChi2();

		// The original's track moves and its jet turns; the copy keeps its own.
		tracks.trackAt(0).setZvTrackPos(new double[] { 0.9, 0.3, 0.05 });
		calc.setJetDirection(new double[] { 1., 0.1, 0. });
		calc.calculateChi2();
		copy.forceChi2ZeroCalc();
		copy.calculateChi2();
		assertEquals(total, copy.getTotalChi2(), 1.e-12);
		assertEquals(chi2Zero(0.5, 0.02), copy.getChi2Zero()[0], 1.e-4);

		// And back: the copy's weighted means are not the original's.
		copy.getWgtMeansWithGhost()[0] = ZvUtils.creVec(IP);
		assertArrayEquals(new double[] { 0.5, 0., 0.02 * W2 / (W2 + ETA2) },
				calc.getWgtMeansWithGhost()[0].v(), 1.e-9);
	}

	@Test
	void vertexBehindTheIpIsNotRewarded() {
		ZvgChi2Calculator calc = calculator(list(track(-0.4, 0.3, 0.02)));
		double chi2 = 0.02*0.02 / (W2 + ETA2);
		double zero = chi2Zero(0.4, 0.02);

		calc.calculateChi2();
		assertEquals(2.*zero - chi2, calc.getChi2()[0], 1.e-4);
		assertEquals(-100., calc.getGhostWidthMax2());
		calc.setNTry(2);
		calc.calculateChi2();
		assertEquals(zero, calc.getChi2()[0], 1.e-4);

		// A wider ghost gives a new chi2Zero to fall back to.
		calc.setGhostTrack(new ZvGhostTrack(IP, new double[] { 1., 0., 0. }, 0.02));
		calc.calculateChi2();
		assertEquals(0.4*0.4 / (4.e-4 + KSI2) + 0.02*0.02 / (4.e-4 + ETA2), calc.getChi2()[0], 1.e-4);
	}

	@Test
	void jetAngleAddsItsPenaltyOnce() {
		ZvgChi2Calculator calc = calculator(list(track(0.5, 0.3, 0.02), track(0.8, -0.2, -0.01)));
		calc.setJetDirection(new double[] { Math.cos(0.1), Math.sin(0.1), 0. });
		calc.calculateChi2();
		double chi2 = calc.getChi2()[0] + calc.getChi2()[1];

		assertEquals(Math.pow(10./3. * Math.pow(0.1, 0.8), 2.), calc.getTotalChi2() - chi2, 1.e-9);
		calc.setJWgtExp(1.);
		calc.setJWgtFac(2.);
		calc.calculateChi2();
		assertEquals(0.04, calc.getTotalChi2() - chi2, 1.e-9);

		// A jet along the ghost adds nothing, even where the unit vectors' dot product rounds above 1.
		double[] dir = { 0.1, 0.3, 0.2 };
		calc.setGhostTrack(new ZvGhostTrack(IP, dir, Math.sqrt(W2)));
		calc.setJetDirection(dir);
		calc.calculateChi2();
		assertEquals(calc.getChi2()[0] + calc.getChi2()[1], calc.getTotalChi2(), 1.e-9);
	}

	@Test
	void weightedMeanMinimisesBothTubes() {
		ZvTrack tilted = new ZvTrack();
		tilted.setZvTrackParam(new double[] { 0.7, 1.e-3, 0.6, 0.3, 0.1, 0.05 });
		tilted.setZvTrackError(new double[][] { { 1., 0., 0., 0., 0. }, { 0., 1., 0., 0., 0. },
				{ 0., 0., 1., 0., 0. }, { 0., 0., 0., KSI2, 0. }, { 0., 0., 0., 0., ETA2 } });
		ZvgCMat track = new ZvgCMat(tilted, tilted.getZvTrackPos());
		ZvgCMat ghost = new ZvgCMat(new ZvGhostTrack(IP, 0.2, 1.2, 0.01), IP);
		double[] xd = track.calcXd(ghost).v();

		assertArrayEquals(xd, ghost.calcXd(track).v(), 1.e-12);
		for (int i = 0; i < 3; i++) {
			for (double step : new double[] { -1.e-4, 1.e-4 }) {
				double[] x = xd.clone();
				x[i] += step;
				assertTrue(track.chi2(x) + ghost.chi2(x) > track.chi2(xd) + ghost.chi2(xd));
			}
		}
	}

	@Test
	void errorPathsThrow() {
		ZvTrackList one = list(track(0.5, 0.3, 0.02));
		ZvgChi2Calculator noJet = new ZvgChi2Calculator(one, new ZvGhostTrack(IP, 0., 1.5), IP);
		noJet.setCMatList(new ZvgCMatList(one));
		assertThrows(ZvException.class, noJet::calculateChi2);

		ZvgChi2Calculator noCMats = new ZvgChi2Calculator(one, new ZvGhostTrack(IP, 0., 1.5), IP);
		noCMats.setJetDirection(new double[] { 1., 0., 0. });
		assertThrows(ZvException.class, noCMats::calculateChi2);

		ZvgChi2Calculator calc = calculator(one);
		calc.setCMatList(new ZvgCMatList(list(track(0.5, 0.3, 0.02), track(0.8, -0.2, -0.01))));
		assertThrows(ZvException.class, calc::calculateChi2);

		assertThrows(ZvException.class, calc::getTotalChi2);
		assertThrows(ZvException.class, calc::getChi2);
		assertThrows(ZvException.class, calc::getChi2Zero);
		assertThrows(ZvException.class, calc::getTrackToGhostNorms);
		assertThrows(ZvException.class, calc::getDistOnTracks);
		assertThrows(ZvException.class, calc::getGhostWidthMax2);
		assertThrows(ZvException.class, new ZvgChi2Calculator()::getWgtMeansWithGhost);
	}
}
