/*
 * Describes a straight ghost track through the ZvTrack helix representation. A fixed charge of +1
 * and a curvature of 1e-9 make the helix nearly a line through a start point, with direction phi
 * and theta. The width becomes the variance width² on error diagonal entries 3 and 4, and a second
 * sigma becomes sigma² on entries 0 to 2; every other entry is zero. The start point, angles and
 * width are also kept in the o-fields, which give the direction and the ksi and eta axes.
 */
package hep.lcd.vertexing.zvtop;

import java.io.PrintWriter;
import java.io.StringWriter;

/** <b>ZvGhostTrack</b> - a container of helix parameters
 *  used to present a finitly(width=const>0) thick ghost track.
 */

public class ZvGhostTrack extends ZvTrack {
    
    public ZvGhostTrack() { super(); }
    
    /**
     * Field initialisers run before this body, so defaultWidth is already 0.001 here.
     */
    public ZvGhostTrack(double[] xp, double phi, double theta) {
	setGhostTrackParameters(xp, phi, theta);
	setGhostTrackWidth(defaultWidth);
    }
    
    public ZvGhostTrack(double[] xp, double phi, double theta, double width) {
	setGhostTrackParameters(xp, phi, theta);
	setGhostTrackWidth(width);
    }
    
    public ZvGhostTrack(double[] xp, double[] pvec, double width) {
	setGhostTrackParameters(xp, pvec);
	setGhostTrackWidth(width);
    }
    
    /**
     * Copies the point into this object's own array, so the two are not shared. isPhiTheta is not
     * copied, so a copy takes the momentum branch of getGhostTrackDir.
     */
    public ZvGhostTrack(ZvGhostTrack vT) {
	super(vT);
	oPhi   = vT.oPhi;
	oTheta = vT.oTheta;
	oWidth = vT.oWidth;
	
	System.arraycopy(vT.oPoint, 0, oPoint, 0, oPoint.length);
    }
    
    public void setGhostTrackParameters(double[] xp, double phi, double theta) {
	// make overall rotation of phi & theta
	phi   = ZvUtils.restrictTo2Pi(phi,   0.);
	theta = ZvUtils.restrictTo2Pi(theta, 0.);
	
	setCharge(1.);
	setZvTrackPhi(phi);
	setZvTrackKappa(defaultKappa);
	// tan(pi/2 - theta) is cot theta. For example, theta pi/4 gives tanλ 1, and theta pi/2 gives
	// about 0.
	double dl = Math.tan( Math.PI/2. - theta );
	setZvTrackTanL(dl);
	setZvTrackPos(xp);
	
	oPhi   = phi;
	oTheta = theta;
	System.arraycopy(xp, 0, oPoint, 0, oPoint.length);
	
	isPhiTheta = true;
    }
    
    /**
     * Example: pvec (1,0,1) gives phi 0 and theta acos(1/√2) = pi/4. A zero vector divides by a
     * zero magnitude.
     */
    public void setGhostTrackParameters(double[] xp, double[] pvec) {
	double phi   = Math.atan2( pvec[1], pvec[0] );
	double theta = Math.acos( pvec[2] / ZvUtils.creVec(pvec).mag() );
	setGhostTrackParameters(xp, phi, theta);
    }
    
    public void setGhostTrackWidth(double width) {
	setGhostTrackWidth(width, defaultSig);
    }
    
    public void setGhostTrackWidth(double width, double sigOther) {
	double sig2 = sigOther*sigOther;
	double[][] dHlxPar = new double[5][5];
	dHlxPar[0][0] = sig2;
	dHlxPar[1][1] = sig2;
	dHlxPar[2][2] = sig2;
	dHlxPar[3][3] = width*width;
	dHlxPar[4][4] = width*width;
	setZvTrackError( dHlxPar );
	oWidth = width;
    }
    
    public double[] getGhostTrackDir() { 
	double[] dir;
	if ( isPhiTheta ) {
	    dir = new double[] { Math.sin( oTheta ) * Math.cos( oPhi ),
				 Math.sin( oTheta ) * Math.sin( oPhi ),
				 Math.cos( oTheta ) };
	}
	else {
	    double p = getPtot();
	    dir = new double[] { getPX()/p, getPY()/p, getPZ()/p };
	}	
	return dir;
    }
    
    public double getOrigPhi() { return oPhi; }
    
    public double getOrigTheta() { return oTheta; }
    
    public double getOrigWidth() { return oWidth; }
    
    /**
     * Takes the root of the mean of the two width variances, which equals width after
     * setGhostTrackWidth.
     */
    public double getGhostTrackWidth() {
	return Math.sqrt(0.5*(getZvTrackError(3,3)+getZvTrackError(4,4)));
    
    }
    
    public double getGhostTrackMeanSig() {
	return Math.sqrt( (getZvTrackError(0,0)+
			   getZvTrackError(1,1)+
			   getZvTrackError(2,2))/3. );   
    }
    
    public double[] getOrigPoint() { return oPoint; }
    
    /**
     * Returns the transverse unit vector rotated -90° from phi; phi 0 gives (0,-1,0).
     */
    public double[] getKsi() {
	double ang = oPhi - Math.PI/2.;
	return new double[] { Math.cos(ang), Math.sin(ang), 0. };
    }
    
    /**
     * Returns a unit vector orthogonal to both ksi and the direction; with theta pi/2 it is
     * (0,0,1).
     */
    public double[] getEta() {
	double ang  = oPhi - Math.PI/2.;
	double cosL = Math.sin(oTheta), sinL = Math.cos(oTheta);
    
	return new double[] { sinL * Math.sin(ang),
			      -sinL * Math.cos(ang),
			      cosL                       };
    }
    
    public double[] getDirection() {
	return getGhostTrackDir();
    }
    
    public ZvTrack copy() {
	return new ZvGhostTrack( this );
    }


  
    public String dumpToString() {
    
	StringWriter buffer = new StringWriter();
	PrintWriter out = new PrintWriter( buffer );
	
	out.println("\nZvGhostTrack:");
	out.println("StartPoint: ( "+oPoint[0]+", "+oPoint[1]+", "+oPoint[2]+" )");
	out.println("Phi   = "+oPhi+" ("+(oPhi*180./Math.PI)+" deg), Theta = "+
		    oTheta+" ("+(oTheta*180./Math.PI)+" deg)");
	out.println("Width = "+oWidth+"\n");
    
	out.println( super.dumpToString());
	
	return buffer.toString();
    }
  
    private boolean isPhiTheta      = false;
    private final double defaultKappa = 1e-09;
    private final double defaultSig   = 0.001;
    private final double defaultWidth = 0.001;
    private double oPhi               = 0.;
    private double oTheta             = 0.;
    private double oWidth             = defaultWidth;
    private double[] oPoint = { 0., 0., 0. };
  
}
