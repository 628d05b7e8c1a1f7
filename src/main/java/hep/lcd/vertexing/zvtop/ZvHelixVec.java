/*
 * Builds a local frame at a point of a helix. It takes a unit tangent from par[0] and par[2], the
 * unit field direction from ZvBField at the position par[3..5], and the unit normal of tangent ×
 * field. The constructor computes all three once, in that order, since the normal needs both
 * others, and the getters return the stored arrays.
 */
package hep.lcd.vertexing.zvtop;

import hep.physics.BasicHep3Vector;
import hep.physics.Hep3Vector;
import hep.physics.VecOp;

import java.io.Serializable;

public class ZvHelixVec implements Serializable {

    private static final double MAXRADIUS = 999999.;
    private static final double MAXZ      = 999999.;

    
    public ZvHelixVec( ZvTrack track ) {

	this( track.getZvTrackParam() );
    }

    
    protected ZvHelixVec( double[] par ) {

	double[] xpos = checkPosition( par );
	
	mUnitVec = ZvBField.getBUnitVec(xpos);

	pUnitVec = calcPUnitVec( par );

	nUnitVec = calcNUnitVec( pUnitVec, mUnitVec );
    }

    
    protected double[] getUnitTangent() { 

	return pUnitVec;
    }


    protected double[] getUnitNormal() { 

	return nUnitVec;
    }


    protected double[] getUnitMagnet() { 

	return mUnitVec;
    }

    
    protected double getCosLInv() { 

	return cosLinv;
    }


    private double[] checkPosition(double[] par) {

	double[] xpos = new double[3];
	for ( int i=0; i<3; i++ ) xpos[i] = par[3+i];

	double radius = Math.sqrt( xpos[0]*xpos[0] + xpos[1]*xpos[1] );
	// Throws only when both the radius and |z| exceed their limits.
	if ( radius > MAXRADIUS && Math.abs(xpos[2]) > MAXZ ) 
	    throw new ZvException("ZvHelix: position out of region!");
	return xpos;
    }

    
    private double[] calcPUnitVec(double[] par) {

	// unit tangent vector (ptot = 1)
	double[] pv = new double[3];
     
	// norm is sqrt(1+par[2]²) and is also stored as cosLinv. For example, par[2] = 1 gives norm √2
	// and tangent (cos/√2, sin/√2, 1/√2).
	double norm   = Math.sqrt(1.+par[2]*par[2]);
	pv[0]  = Math.cos(par[0])       / norm;
	pv[1]  = Math.sin(par[0])       / norm;
	pv[2]  = par[2]                 / norm;

	cosLinv = norm;
     
	return pv;
    }


    /**
     * The result is perpendicular to both the tangent and the field direction.
     */
    private double[] calcNUnitVec(double p[], double b[]) {
        
	Hep3Vector vu = new BasicHep3Vector( p[0], p[1], p[2] );
	Hep3Vector vv = new BasicHep3Vector( b[0], b[1], b[2] );
	Hep3Vector vn = VecOp.cross( vu, vv );
        
	return VecOp.unit( vn ).v();
    }

    
    private double[] pUnitVec     = new double[3];
    private double[] mUnitVec     = new double[3];
    private double[] nUnitVec     = new double[3];
    private double cosLinv  = 0.;
    
}
