package hep.lcd.vertexing.zvtop;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks, swum together to a point by its Swimmer, ZvSwimmer by default.
 */
public class ZvTrackList {

	public ZvTrackList() {}

	/**
	 * Copies the tracks themselves, each with its own copy(), so ghosts stay ghosts.
	 */
	public ZvTrackList(ZvTrackList vL) {
		for (ZvTrack track : vL.m_tracks) addTrack(track.copy());
	}

	public ZvTrackList getCopy() {
		return new ZvTrackList(this);
	}

	public void addTrack(ZvTrack track) { m_tracks.add(track); }

	public int getNTracks() { return m_tracks.size(); }

	public ZvTrack trackAt(int i) { return m_tracks.get(i); }

	public void setSwimmer(Swimmer swimmer) { m_swimmer = swimmer; }

	public void swimTo(double[] point) {
		for (ZvTrack track : m_tracks) m_swimmer.swimTo(track, point);
	}

	private final List<ZvTrack> m_tracks = new ArrayList<>();
	private Swimmer m_swimmer = new ZvSwimmer();
}
