import hep.lcd.vertexing.zvtop.ZvFltTrack;
import hep.lcd.vertexing.zvtop.ZvGhostTrack;
import hep.lcd.vertexing.zvtop.ZvSwimmer;
import hep.lcd.vertexing.zvtop.ZvTrack;
import hep.lcd.vertexing.zvtop.ZvTrackList;
import hep.lcd.vertexing.zvtop.ZvUtils;
import hep.lcd.vertexing.zvtop.ZvgCMatList;
import hep.lcd.vertexing.zvtop.ZvgChi2Calculator;
import hep.physics.Hep3Vector;

import java.util.Arrays;

/**
 * Three tracks leave a vertex 0.4 cm down a jet; a ghost track of width 25 microns runs from the IP
 * along the jet. Prints each track's ghost chi2, the total and the weighted means, then follows
 * one track along its flight.
 */
public class GhostTrackExample {

	public static void main(String[] args) {

		double[] ip = { 0., 0., 0. };
		double[] jet = { 1., 0.5, 0.3 };
		double[] dir = ZvUtils.unit(jet);
		double[] vertex = { 0.4*dir[0], 0.4*dir[1], 0.4*dir[2] };

		// {phi, kappa, tanL} of each track at the vertex and its charge; kappa 0.003 is 5 GeV of pt.
		double[][] tracks = { { 0.40, 0.003, 0.25, 1. }, { 0.52, -0.0015, 0.30, -1. },
				{ 0.45, 0.0075, 0.20, 1. } };
		double[][] err = new double[5][5];
		for (int i = 0; i < 5; i++) err[i][i] = 1.e-6;

		// The tracks are given at their closest approach to the IP, as a tracker gives them.
		ZvTrackList trackList = new ZvTrackList();
		for (double[] t : tracks) {
			ZvTrack track = new ZvTrack();
			track.setCharge(t[3]);
			track.setZvTrackParam(new double[] { t[0], t[1], t[2], vertex[0], vertex[1], vertex[2] });
			track.setZvTrackError(err);
			new ZvSwimmer().swimTo(track, ip);
			trackList.addTrack(track);
		}

		ZvgChi2Calculator calc = new ZvgChi2Calculator(trackList,
				new ZvGhostTrack(ip, jet, 0.0025), ip);
		calc.setCMatList(new ZvgCMatList(trackList));
		calc.setJetDirection(jet);
		calc.calculateChi2();

		System.out.println("chi2 per track: " + Arrays.toString(calc.getChi2()));
		System.out.println("total chi2:     " + calc.getTotalChi2());
		for (Hep3Vector v : calc.getWgtMeansWithGhost()) {
			System.out.println("weighted mean with ghost: " + Arrays.toString(v.v()));
		}

		ZvFltTrack flt = new ZvFltTrack(trackList.trackAt(0));
		for (double f : new double[] { 0., 0.5, 1., 10. }) {
			System.out.println("track 0 at flt " + f + ": " + Arrays.toString(flt.getPosition(f)));
		}
	}
}
