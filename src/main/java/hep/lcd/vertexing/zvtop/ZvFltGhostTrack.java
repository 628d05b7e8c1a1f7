/*
 * Evaluates a straight ghost track at a flight distance flt along its direction. A private
 * ZvGhostTrack, m_fltTrack, holds the track moved to that point. Each getter that takes flt first
 * calls updateParams, which rebuilds m_fltTrack from this track's own origin and direction only
 * when flt differs from the last value, so repeated queries at one flt reuse it. The error matrix
 * of m_fltTrack is the one copied at initialisation, because updateErrors only records flt. Each
 * parameter and width setter calls initFltTrack afterwards, so the cache matches the new state.
 */
package hep.lcd.vertexing.zvtop;

import hep.lcd.mc.fast.tracking.TrackParameters;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ZvFltGhostTrack extends ZvGhostTrack implements TrajectoryInt {

    public ZvFltGhostTrack() { super(); }
    
    public ZvFltGhostTrack(double[] xp, double phi, double theta) {
	super(xp, phi, theta);
	initFltTrack( this );
    }

    
    public ZvFltGhostTrack(double[] xp, double phi, double theta, double width) {
	super(xp, phi, theta, width);
	initFltTrack( this );
    }

    public ZvFltGhostTrack(double[] xp, double[] pvec, double width) {
	super(xp, pvec, width);
	initFltTrack( this );
    }

    /**
     * Deep-copies the moved track so the two objects do not share it, and keeps the source's
     * cached flt values because they still describe the copied state.
     */
    public ZvFltGhostTrack(ZvFltGhostTrack vT) {
	super(vT);
	m_fltTrack = new ZvGhostTrack(vT.m_fltTrack);
	m_leapEngine = new ZvLeap();
	m_parLastFlt = vT.m_parLastFlt;
	m_errLastFlt = vT.m_errLastFlt;
    }
    
    /**
     * Seeds the moved track from vT, which holds the same parameters that super(vT) just copied.
     */
    public ZvFltGhostTrack(ZvGhostTrack vT) {
	super(vT);
	initFltTrack( vT );
    }

    /**
     * The reset through initFltTrack is needed: without it, a query at the previously cached flt
     * would return the track built from the old parameters.
     */
    public void setGhostTrackParameters(double[] xp, double phi, double theta) {
	super.setGhostTrackParameters(xp, phi, theta);
	initFltTrack( this );
    }
    
    public void setGhostTrackParameters(double[] xp, double[] pvec) {
	super.setGhostTrackParameters(xp, pvec);
	initFltTrack( this );
    }
    
    public void setGhostTrackWidth(double width) { 
	super.setGhostTrackWidth(width);
	initFltTrack( this );
    }
    
    public void setGhostTrackWidth(double width, double sigOther) { 
	super.setGhostTrackWidth(width, sigOther);
	initFltTrack( this );
    }
    
    public double[] getOrigin( double flt ) {
	updateParams( flt );
	return m_fltTrack.getOrigPoint();
    }
  
    public double[] getZvTrackPos( double flt ) {
	updateParams( flt );
	return m_fltTrack.getOrigPoint();
    }
  
    public double[] getPosition( double flt ) {
	return getZvTrackPos( flt );
    }
  
    /**
     * The direction of a straight track does not depend on flt, so the no-argument getDirection of
     * this track is returned without any update.
     */
    public double[] getMomentum( double flt ) {
	return getDirection();
    }
  
    public double[] getDirection( double flt ) {
	updateParams( flt );
	return m_fltTrack.getGhostTrackDir(); 
    }
  
    public double[] getKsi( double flt ) {
	updateParams( flt );
	return m_fltTrack.getKsi(); 
    }
        
    public double[] getEta( double flt ) {
	updateParams( flt );
	return m_fltTrack.getEta(); 
    }
  
    public double[] getZvTrackParam( double flt ) {
	updateParams( flt );
	return m_fltTrack.getZvTrackParam(); 
    }
  
    public double[] getZvTrackParamCopy( double flt ) {
	updateParams( flt );
	return m_fltTrack.getZvTrackParamCopy(); 
    }
  
    public double[][] getZvTrackError( double flt ) {
	updateErrors( flt );
	return m_fltTrack.getZvTrackError(); 
    }
  
    public double[][] getZvTrackErrorCopy( double flt ) {
	updateParams( flt );
	updateErrors( flt );
	return m_fltTrack.getZvTrackErrorCopy(); 
    }
  
    public TrackParameters getNewTrackParameters( double flt ) {
	updateParams( flt );
	updateErrors( flt );
	return m_fltTrack.getNewTrackParameters(); 
    }
  
    public ZvGhostTrack getZvGhostTrack( double flt )  {
	updateParams( flt );
	updateErrors( flt );
	return new ZvGhostTrack(m_fltTrack);
    }

    // a straight ghost track does not change its direction along the flight
    public double[] getDeltaDirection( double flt ){

	updateParams (flt);
	return new double[] { 0., 0., 0. };
    }

    
    /**
     * Returns eps unchanged. The first- and second-order bounds below are a large constant,
     * matching the zero direction change a straight track reports.
     */
    public double getDistTo0stError( double flt, double eps, int sign ) {
	return eps;
    }
  
    public double getDistTo1stError( double flt, double eps, int sign ) {
	return 1.e+10;
    }
  
    public double getDistTo2ndError( double flt, double eps, int sign ) {
	return 1.e+10;
    }
  
    public double getLastFlt() { return m_parLastFlt; }

    public String dumpToString( double flt ) {
	
	updateParams( flt );
	updateErrors( flt );
	
	StringWriter buffer = new StringWriter();
	PrintWriter out = new PrintWriter( buffer );

	out.println("\nZvFltGhostTrack:");
	out.println("Flt = " + m_parLastFlt);
	out.println( m_fltTrack.dumpToString() );
        
	return buffer.toString();
    }
  
    /**
     * Copies vT and resets both cached flt values to 0, so a query at flt 0 returns this copy
     * unchanged.
     */
    protected void initFltTrack( ZvGhostTrack vT ) {
	m_fltTrack = new ZvGhostTrack( vT );
	m_parLastFlt  = 0.;
	m_errLastFlt  = 0.;
    }
  
    private boolean paramsAreOk( double flt ) {
	return (flt==m_parLastFlt);
    }
  
    private boolean errorsAreOk( double flt ) {
	return (flt==m_errLastFlt);
    }
  
    /**
     * Moves the start point by flt along the unit direction. For example, origin (0,0,0) with phi
     * 0 and theta pi/2 gives direction (1,0,0), and flt 2 gives (2,0,0). The direction is passed
     * on unchanged, so the moved track points the same way.
     */
    private void updateParams( double flt ) {
	if ( !paramsAreOk(flt) ) {

	    double[] x0 = getOrigPoint();
	    double[] ep = getGhostTrackDir();

	    double[] x = new double[3];
	    for (int i=0; i<3; i++) x[i] = x0[i]+flt*ep[i];

	    m_fltTrack.setGhostTrackParameters(x, ep);
	    m_parLastFlt = flt;
	}
    }
  
    private void updateErrors( double flt ) {
	if ( !errorsAreOk(flt) ) {
	    m_errLastFlt = flt;
	}
    }
  
    private ZvLeap m_leapEngine = new ZvLeap();
    private ZvGhostTrack m_fltTrack;
    private double m_parLastFlt = 0.;
    private double m_errLastFlt = 0.;

}
