/*
 * Planar polygon helpers for marker crossing: one builds a strip polygon around a segment, and the
 * other is an even-odd point-in-polygon test.
 */
package com.dalnevan.trackattack.recording.algorithms;

public final class GeometricHelper {

	private GeometricHelper() {
		
	}
	
	public static boolean isPointInPolygon(PointD[] polygon, PointD point) {
		// ray casting: toggle on every edge crossed to the right of the point
		  int j = polygon.length - 1;
		  boolean  oddNodes = false;

		  for (int i = 0; i < polygon.length; i++) {
			  
		    // The test is half-open, so an edge counts only when it straddles the point's
		    // horizontal line, and a vertex lying on that line is not counted twice.
		    if (polygon[i].Y < point.Y && polygon[j].Y >= point.Y
		    ||  polygon[j].Y < point.Y && polygon[i].Y >= point.Y) {
		      if (point.X <= (polygon[j].X - polygon[i].X) * (point.Y - polygon[i].Y) / (polygon[j].Y - polygon[i].Y) + polygon[i].X) {
		        oddNodes = !oddNodes;				        
	        }
	      }
	      j = i; 
	    }

	  return oddNodes;
	}
	
	public static PointD[] getRectPolyFrom2Point(PointD A, PointD B, double widthExpansion)
	{
		
		double width = B.X - A.X;
		double height = B.Y - A.Y;
		
		double lenght = Math.sqrt(width * width + height * height);
						
		// This is a half-width offset normal to AB: A (0,0), B (0,10) and width 2 give xS 1, yS 0
		// and corners (−1,0), (1,0), (1,10), (−1,10).
		double xS = widthExpansion * height / lenght / 2.0;
		double yS = widthExpansion * width / lenght / 2.0;
		
		PointD R1 = new PointD(A.X - xS, A.Y + yS);
		PointD R2 = new PointD(A.X + xS, A.Y - yS);
		PointD R3 = new PointD(B.X + xS, B.Y - yS);
		PointD R4 = new PointD(B.X - xS, B.Y + yS);
		PointD R5 = new PointD(R1.X, R1.Y);
        return new PointD[]{R1, R2, R3, R4, R5};
	}
}
