package hep.lcd.vertexing.zvtop;

import hep.physics.BasicHep3Vector;
import hep.physics.Hep3Vector;
import hep.physics.VecOp;

/**
 *   ZvgChi2Calculator is the main part of the ghostTrack algorithm
 *
 */
public class ZvgChi2Calculator {

    /**
     Empty constructor. Initializations with public setXXX methods.
     */
    public ZvgChi2Calculator() {
    }

    public ZvgChi2Calculator(Swimmer swim) {
        setSwimmer(swim);
    }

    /**
     * Default Swimmer is ZvSwimmer.
     * @param trkList is a list of tracks to fit
     * @param gTrk is a ghost track (short segment close to the jet)
     * @param vixPnt  is a default vertex IP position.
     */
    public ZvgChi2Calculator(ZvTrackList trkList,
                             ZvGhostTrack gTrk,
                             double[] vixPnt) {
        init(trkList, gTrk, vixPnt);
    }

    /**
     Copy constructor.
     */
    public ZvgChi2Calculator(ZvgChi2Calculator c) {
        this.isValid = c.isValid;
        this.c0IsValid = c.c0IsValid;
        if (c.gTrack != null) this.gTrack = new ZvGhostTrack(c.gTrack);
        if (c.gCMat != null) this.gCMat = new ZvgCMat(c.gCMat);
        if (c.trackList != null) this.trackList = c.trackList.getCopy();
        if (c.cMatList != null) this.cMatList = c.cMatList.getCopy();
        this.vJetDir = ZvUtils.copy(c.vJetDir);
        this.vIP = ZvUtils.copy(c.vIP);
        if (c.swimmer != null) this.swimmer = c.swimmer.copy();
        this.nTry = c.nTry;
        this.chi2Max = c.chi2Max;
        this.jWgtExp = c.jWgtExp;
        this.jWgtFac = c.jWgtFac;
        this.chi2Tot = c.chi2Tot;
        this.chi2 = ZvUtils.copy(c.chi2);
        this.chi2Zero = ZvUtils.copy(c.chi2Zero);
        this.dep = ZvUtils.copy(c.dep);
        this.distTrk = ZvUtils.copy(c.distTrk);
        this.gWidthMax2 = c.gWidthMax2;
        if (c.vxdList != null) {
            int n = c.vxdList.length;
            this.vxdList = new BasicHep3Vector[n];
            for (int i=0; i<n; i++) {
                // Each point is copied so the two calculators never share vectors.
                this.vxdList[i] = ZvUtils.creVec(c.vxdList[i].v());
            }
        }
    }
  //----------
    /**
     * Sets tracks, ghost track and IP, then computes the zero chi2 values.
     * @param trkList is a list of tracks to fit
     * @param gTrk is a ghost track (short segment close to the jet)
     * @param vixPnt  is a default vertex IP position.
     */
    public void init(ZvTrackList trkList,
                     ZvGhostTrack gTrk,
                     double[] vixPnt) {
        isValid = false;
        c0IsValid = false;
        // -- the default IP position
        setIP(vixPnt);
        // This must come after setIP, because initXdList seeds every vertex point with the current
        // IP.
        setZvTrackList(trkList);
        // This comes after setIP because the ghost matrix is built around vIP. calcChi2Zero then
        // needs both the ghost and the tracks.
        setGhostTrack(gTrk);
        calcChi2Zero();
    }
     
    //----------
    /**
     * Parameters driving the ghost track
     * @param gTrk something that extends ZvGhostTrack
     */
    public void setGhostTrack(ZvGhostTrack gTrk) {
        isValid = false;
        c0IsValid = false;
        gTrack = gTrk;
        // This rebuilds the ghost matrix around the current vIP. The IP should be set before the
        // ghost when both change.
        gCMat = new ZvgCMat(gTrk,vIP.v()); // Hard reset
    }
    //----------
    /**
     * Recalculates the zero chi2 values unconditionally.
     */
    public void forceChi2ZeroCalc() {
            // setSwimmer does not mark chi2Zero stale. Call this after changing the swimmer.
            c0IsValid = false;
            calcChi2Zero();
    }
    //----------
    /**
     * Buildup of finding the vertex, you have to give it the
     * tracks. If it's changing, you will have to reset all data
     */
    public void setZvTrackList(ZvTrackList tl) {
        isValid = false;
        c0IsValid = false;
        trackList = tl;
        distTrk = new double[tl.getNTracks()];
        initXdList();// xd points for default= IP
    }
    //----------
    /**
     * Sets the error matrices of the tracks.
     */
    public void setCMatList(ZvgCMatList cMats) {
        isValid = false;
        // chi2Zero does not use the cMats, so c0IsValid stays set.
        cMatList = cMats;
    }
    //----------
    /**
     * This position is a default fixed IP, for stand-alone running
     * For other running this IP is modified by the ghostTrack.
     * @param vixPnt the IP position
     */
    public void setIP(double[] vixPnt) {
        isValid = false;
        c0IsValid = false;
        vIP = ZvUtils.creVec(vixPnt);
        // Before any ghost is set there is no matrix to rebuild. setGhostTrack builds it later.
        if (gTrack != null) {
            gCMat = new ZvgCMat(gTrack,vIP.v()); // Hard reset
        }
    }
    //----------
    /**
     * The direction of the jet.
     */
    public void setJetDirection(double[] jetDir) {
        // Every setter clears isValid, so the getters throw until calculateChi2 runs again.
        isValid = false;
        vJetDir = VecOp.unit(ZvUtils.creVec(jetDir));
    }
    //----------
    /**
     * Sets nTry, see calculateChi2.
     */
    public void setNTry(int nt) {
        isValid = false;
        nTry = nt;
    }
    //----------
    /**
     * Exponent, see jetCoreChi2.
     */
    public void setJWgtExp(double x) {
        isValid = false;
        jWgtExp = x;
    }
    //----------
    /**
     * Factor, see jetCoreChi2.
     */
    public void setJWgtFac(double x) {
        isValid = false;
        jWgtFac = x;
    }
    //----------
    /**
     * Chi2 scale used by the ghost width heuristic in calculateChi2.
     */
    public void setMaxChi2(double x) {
        isValid = false;
        chi2Max = x;
    }
    //----------
    /**
     * Calculate full chi2
     * @return true if all went fine
     */
    public boolean calculateChi2() {
        boolean status = true;
        // chi2Zero is only recomputed when the IP, the tracks or the ghost inputs have changed.
        if (!c0IsValid) {
            calcChi2Zero();
        }
        // --- sanity checks
        if (vJetDir == null) {
            throw new ZvException("ZvgChi2Calculator.calculateChi2: jet"
                    +" direction not set!");
        }
        if (cMatList==null) {
            throw new ZvException("ZvgChi2Calculator.calculateChi2: cMatList"
                    +" not set!");
        }
        if (gCMat==null) {
            throw new ZvException("ZvgChi2Calculator.calculateChi2: gCMat"
                    +" (ghostTrack) not set!");
        }
        // Tracks and cMats are paired by index.
        if (trackList.getNTracks() != cMatList.getNCMats()) {
            throw new ZvException("ZvgChi2Calculator.calculateChi2: trackList"
                    +" and cMatList of different length!");
        }
        // --- Ok, do some work now
        int nCMats = cMatList.getNCMats();
        // -- this is used for private heuristics: reset
        distTrk = new double[nCMats];
        // -- do gChi2, cChi2, calculate the above on the way
        chi2 = new double[nCMats];
        chi2Tot = 0.;
        // The value stays at -100 if no track reaches the width heuristic, for example when every
        // point is behind the IP or there are no tracks.
        gWidthMax2 = -100.; // a start value, will be reset
        double gwid = gTrack.getGhostTrackWidth();
        for (int i=0; i<cMatList.getNCMats(); i++) {
            ZvgCMat cMat = cMatList.cMatAt(i);
            Hep3Vector vxd = cMat.calcXd(gCMat);
            double chi2 = gCMat.chi2(vxd.v());
            if (chi2 <0.) System.out.println(
                    "Chi2Calc: gChi2: "+chi2+" < 0 !!!");
            // de2 must be taken before the track chi2 is added, because it uses the ghost-only
            // chi2.
            double de2 = gwid*gwid * chi2;
            chi2 += cMat.chi2(vxd.v());
            if (chi2 <0.) System.out.println(
                    "Chi2Calc: gChi2+cChi2: "+chi2+" < 0 !!!");
            // --- new heuristics ...
            if (checkBehindIP(vxd)) {
                // A vertex behind the IP is not rewarded. With nTry>1 it takes the IP value.
                // Otherwise chi2 is mirrored about chi2Zero, so chi2Zero=3 and chi2=1 give 5.
                if (nTry>1) chi2 = chi2Zero[i];
                else chi2 = 2*chi2Zero[i] - chi2;
            } else {
                // --- heuristics: needs a good ghost size:
                if (Math.sqrt(de2)>1.e-5) {
                    // Shrinks or grows the ghost width by how the full chi2 compares to chi2Max,
                    // with de2 being the ghost-only part times gwid^2. At chi2 == chi2Max it gives
                    // gwid^2 unchanged. With gwid=1, de2=1, chi2=0.5 and chi2Max=1 it gives 1 +
                    // 0.5*(0.5-1) = 0.75.
                    double gwn2 = (1. + chi2*gwid*gwid * ((chi2/chi2Max)-1.) /de2)*gwid*gwid;
                    gWidthMax2 = Math.max(gwn2,gWidthMax2);
                }
            }
            // --- set chi2 values
            this.chi2[i] = chi2;
            chi2Tot += chi2;
            // --- prep for error handling
            distTrk[i] = calcTrkDist(trackList.trackAt(i),vxd);
            // vxdList is sized from the track list, and the length check above makes it match the
            // cMat count.
            vxdList[i] = vxd;

        }

        // The jet-angle penalty is added once per fit, not once per track.
        chi2Tot += jetCoreChi2(vJetDir,gTrack);
        isValid = status;
        return status;
    }
    //----------
    /**
     * Return the total chi2
     */
    public double getTotalChi2() {
        // a way of throwing error
        checkIsValid();
        return chi2Tot;
    }
    //----------
    /**
     * Return the chi2 values one by one (copy).
     */
    public double[] getChi2() {
        // a way of throwing error
        checkIsValid();
        return ZvUtils.copy(chi2);
    }
    //----------
    /**
     * Return the 0 chi2 values (copy).
     */
    public double[] getChi2Zero() {
        // This needs a completed calculateChi2, even though init alone already fills chi2Zero.
        checkIsValid();
        return ZvUtils.copy(chi2Zero);
    }
    //----------
    /**
     * Returns the track-to-ghost distances computed with the zero chi2 values (copy).
     * This is not used in ZvgChi2Calculator.
     */
    public double[] getTrackToGhostNorms() {
        checkIsValid();
        return ZvUtils.copy(dep);
    }
    //----------
    /**
     * Gives, per track, the distance from the track position to
     * its vertex point, projected on the track direction (copy).
     */
    public double[] getDistOnTracks() {
        checkIsValid();
        return ZvUtils.copy(distTrk);
    }
    //----------
    /**
     * Gives the weighted means of the vertices,
     * Works in failed state! Note: no copy made !
     */
    public Hep3Vector[] getWgtMeansWithGhost() {
        if (vxdList == null) {
            throw new ZvException("ZvgChi2Calculator:"
                    +" no vxdList yet!");
        }
        // This is the internal array, so changing its elements changes this object's state.
        return vxdList;
    }
    //----------
    /**
     * This is a postprocessing step,
     * that gives a max value of ghostwidth for affected tracks.
     * In essence an expansion inside the ghostwidth if chi2 of the
     * merged vertex is small enough.
     */
    public double getGhostWidthMax2() {
        checkIsValid();
        return gWidthMax2;
    }
    //----------
    /**
     * Sets up the track propagator.
     */
    public void setSwimmer(Swimmer sw) {
        swimmer = sw;
    }
    //----------
    /**
     * Returns active propagator.
     */
    public Swimmer getSwimmer() {
        return swimmer;
    }
    //----------
    //----- some more direct helpers ----------
    //----------
    private boolean checkIsValid() {
        if (!isValid) {
            throw new ZvException("ZvgChi2Calculator: results"
                    +" are not valid!");
        }
        return isValid;
    }
    //----------
    /**
     * Swims the tracks to the IP and computes the zero chi2 values
     * and track-to-ghost distances.
     */
    private void calcChi2Zero() {
        // This hard reset throws away any ghost-matrix state left over from earlier fits.
        gCMat = new ZvgCMat(gTrack,vIP.v()); // Hard reset
        // --- now swim the tracks in trackList
        ZvTrackList tracks = new ZvTrackList(trackList);
        
        tracks.setSwimmer(swimmer);
        tracks.swimTo(vIP.v());
        int nTracks = tracks.getNTracks();
        dep = new double[nTracks];
        chi2Zero = new double[nTracks];
        // --- chi2 zero ...
        double gw = gTrack.getGhostTrackWidth();
        double gw2 = gw*gw;
        for (int i=0; i<nTracks; i++) {
            ZvTrack track = tracks.trackAt(i);
            Hep3Vector vt = ZvUtils.creVec(track.getZvTrackPos());
            double d0 = Math.sqrt((vIP.x()-vt.x())*(vIP.x()-vt.x()) +
                    (vIP.y()-vt.y())*(vIP.y()-vt.y()));
            double tanL = track.getZvTrackTanL();
            double cosL = 1/Math.sqrt(tanL*tanL+1.);
            double sKsi2 = track.getZvTrackError(3,3);
            double sEta2 = track.getZvTrackError(4,4);
            // Only the z separation projected by cosL is used, and it is taken unsigned.
            double delz = Math.abs((vIP.z()-vt.z())*cosL);
            // xd minimises xd^2/gw2 + (d0-xd)^2/sKsi2, which splits d0 between ghost and track by
            // their variances. With d0=2, gw2=1 and sKsi2=1, xd=1 and both terms are 1. zd does
            // the same along z.
            double xd = d0/(sKsi2/gw2 + 1);
            double zd = delz/(sEta2/gw2 + 1.);
            dep[i] = Math.sqrt(xd*xd+zd*zd);
            // This is the smallest combined ghost-plus-track chi2 for bringing the track to the
            // IP, so it is the baseline that behind-IP points fall back to.
            chi2Zero[i] = (xd*xd+zd*zd)/gw2 +
                    (d0-xd)*(d0-xd)/sKsi2 + (delz-zd)*(delz-zd)/sEta2;

        }
        c0IsValid = true;
        System.out.print(
                "ZvgChi2Calculator: chi2Zero: ("); for(int i =0; i<chi2Zero.length;i++){
                    System.out.print(chi2Zero[i]+" ");}System.out.println(")");
    }
    //----------
    /**
     * Signed distance from the track position to the given point,
     * projected on the track direction.
     */
    private double calcTrkDist(ZvTrack track, Hep3Vector vxd) {
        // -- get some basics
        Hep3Vector vp = VecOp.unit(ZvUtils.creVec(track.getMomentum()));
        Hep3Vector vt = ZvUtils.creVec(track.getZvTrackPos());
        // -- the distance is here
        return VecOp.dot(VecOp.sub(vxd,vt), vp);
    }
    //----------
    /**
     * is point crossing momentum behind IP?
     */
    private boolean checkBehindIP(Hep3Vector vxd) {
        Hep3Vector vg = VecOp.unit(ZvUtils.creVec(gTrack.getMomentum()));
        // A negative projection of (vxd - IP) on the ghost direction means the point lies behind
        // the IP.
        return VecOp.dot(VecOp.sub(vxd,vIP),vg)<0.;
    }
    //----------
    /**
     * Chi2 penalty for the angle between jet and ghost track:
     * (jWgtFac*|angle|^jWgtExp)^2.
     */
    private double jetCoreChi2(Hep3Vector vJet, ZvGhostTrack gTrack) {
        Hep3Vector vg = VecOp.unit(ZvUtils.creVec(gTrack.getMomentum()));
        double alpha = Math.acos(Math.max(-1.,Math.min(1.,VecOp.dot(VecOp.unit(vJet),vg))));
        alpha = Math.pow(Math.abs(alpha),jWgtExp);
        // With the defaults 0.8 and 10/3, an angle of 0.1 rad gives 0.1^0.8 ≈ 0.158, times 3.33 ≈
        // 0.528, and squared ≈ 0.279.
        return Math.pow(jWgtFac*alpha,2.);
    }
    //----------
    /**
     * Inits xd list by assigning the IP.
     */
    private void initXdList() {
        
        if (trackList != null) {
            int n = trackList.getNTracks();
            vxdList = new BasicHep3Vector[n];
            for (int i=0; i<n; i++) {
                vxdList[i] = ZvUtils.creVec(vIP.v());
            }
        } else {
            vxdList = null;
        }
    }
    //----------
    private boolean isValid = false;
    private boolean c0IsValid = false;
    private ZvGhostTrack gTrack = null;
    private ZvgCMat gCMat = null;
    private ZvTrackList trackList = null;
    private ZvgCMatList cMatList = null;
    private Hep3Vector vJetDir = null;
    private Hep3Vector vIP = new BasicHep3Vector(0., 0., 0.);
    private Swimmer swimmer =  new ZvSwimmer();
    private int nTry = 1;
    private double chi2Max = 1.;
    private double jWgtExp = 0.8;
    private double jWgtFac = 10./3.;
    /**
     * -100 marks a total that was never computed.
     */
    private double chi2Tot = -100.;
    private double[] chi2 = null;
    private double[] chi2Zero = null;
    private double[] dep = null;
    private double[] distTrk = null;
    private double gWidthMax2 = 0.;
    private Hep3Vector[] vxdList = null;
}
