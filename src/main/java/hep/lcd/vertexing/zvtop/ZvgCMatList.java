/*
 * Builds one error tube per track, indexed as the tracks are; getCopy gives a list whose tubes are
 * new copies and not shared with this one.
 */
package hep.lcd.vertexing.zvtop;

import java.util.ArrayList;
import java.util.List;

/**
 * One ZvgCMat per track of a ZvTrackList, around the track's own position.
 */
public class ZvgCMatList {

	public ZvgCMatList(ZvTrackList tracks) {
		for (int i = 0; i < tracks.getNTracks(); i++) {
			ZvTrack track = tracks.trackAt(i);
			// The tube is built from a copy of the track's position as it stands now, so a later
			// swim of the track leaves the tube where it was.
			m_cMats.add(new ZvgCMat(track, track.getZvTrackPos()));
		}
	}

	private ZvgCMatList() {}

	public ZvgCMatList getCopy() {
		ZvgCMatList copy = new ZvgCMatList();
		for (ZvgCMat cMat : m_cMats) copy.m_cMats.add(new ZvgCMat(cMat));
		return copy;
	}

	public int getNCMats() { return m_cMats.size(); }

	public ZvgCMat cMatAt(int i) { return m_cMats.get(i); }

	private final List<ZvgCMat> m_cMats = new ArrayList<>();
}
