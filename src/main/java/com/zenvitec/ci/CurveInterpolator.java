/*
 * Turns a list of reduced stroke points into a chain of quadratic Bézier segments, stored flat in
 * bezierPoints as a start point followed by control/end pairs. init sets the points and the
 * per-segment attribute bits and resets the walk; update seeds the start point, then repeatedly
 * calls step, which slides a window of three or four points and lets cp3, cp4 or cp3e append
 * pairs; on the last call it closes the tail. A curved control point comes from reflecting
 * neighbour directions, but a straight midpoint control is used when a turn is sharp, a segment is
 * flagged linear, or the reflected point lies too far from its chord. getRestoredPoints and
 * searchNearest read the finished chain back.
 */
package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class CurveInterpolator {
	public double scaleOfInputTime = 1;
	/**
	 * Divided by scaleOfInputTime and multiplied by the leave factor, this gives the largest
	 * allowed distance of a reflected control point from its chord: 0.95/1*4 = 3.8 by default.
	 */
	public double deltaOfInputTime = 0.95;
	/**
	 * Turn angle in degrees beyond which a turn counts as sharp.
	 */
	public double theta = 75;
	public double leaveFactor = 4;
	public double noiseAcceptor = 8;
	public double curvePriority = 4;
	/**
	 * Multiplies leaveFactor for nonreduced segments, so their tolerance becomes 4*20 = 80.
	 */
	public double eccentricity = 20;
	
	
	public CurveInterpolator(){}
	
	List<PointF> reducedPoints;
	List<Byte> segmentAttr;
	/**
	 * bezierPoints is cleared here, not created, so it must already be assigned before init is
	 * called.
	 */
	public void init(List<PointF> reducedPointsArg, List<Byte> segmentAttrArg){
		reducedPoints=reducedPointsArg;
		segmentAttr=segmentAttrArg;
		
		bezierPoints.clear();
		cursor = 0;
		isRestart = true;
	}
	
	public List<PointF> bezierPoints;
	void addPoint(PointF p){
		bezierPoints.add(p);
	}
	
	void addPoint(float x,float y){
		addPoint(new PointF(x,y));
	}
	
	/**
	 * Draws a straight segment from point st to st+1 with the midpoint as control; the chain's
	 * last end point is assumed to already be point st.
	 */
	void cp2(int st){
		PointF p0=reducedPoints.get(st);
		PointF p1=reducedPoints.get(st+1);
		
		addPoint((p0.x+p1.x)/2,(p0.y+p1.y)/2);
		addPoint(p1);
	}
	
	// 2 bits per segment: 0 = linear, 2 = biased curve (also the default)
	int getSegmentAttr(int pos){
		if(segmentAttr==null)
			return CI.SEGMENT_ATTR_NONREDUCED;
		
		// Four 2-bit fields per byte, lowest bits first: pos 5 reads byte 1, bits 2 and 3; a
		// missing list or byte falls back to the nonreduced value.
		int bytepos=pos/4;
		int bitpos=pos%4;
		if(bytepos > segmentAttr.size() -1 ){
			return CI.SEGMENT_ATTR_NONREDUCED;
		}
		return (segmentAttr.get(bytepos) >> (bitpos*2))&CI.SEGMENT_ATTR_MASK;
	}
	
	boolean isLinear(int pos){
		return (getSegmentAttr(pos)==CI.SEGMENT_ATTR_LINEAR);
	}
	
	/**
	 * Signed turn in degrees from direction p→q to q→r: magnitude from acos of the normalised dot
	 * product, sign from the cross product; (0,0),(1,0),(1,1) gives +90. Coincident points make d
	 * zero and the result NaN, which isSharpTurn treats as sharp.
	 */
	double angle(PointF pp,PointF qp,PointF rp){
		double vx = qp.x-pp.x,
		vy = qp.y-pp.y,
		ux = rp.x-qp.x,
		uy = rp.y-qp.y;

		double d = Math.sqrt(vx*vx+vy*vy)*Math.sqrt(ux*ux+uy*uy);
		double outerProduct=(vx*uy-ux*vy)/d,
			angle_sin = Math.asin(outerProduct)*180/Math.PI;
		double angle_cos = Math.acos((vx*ux+vy*uy)/d)*180/Math.PI;
		
		if(angle_sin<0){
			angle_cos*=-1;
		}
		return angle_cos;
	}
	
	boolean isSharpTurn(double a012,int pos,boolean applyCurvePriority){
		// With the defaults, widening gives 75*4 = 300, capped to 180, so after a curved segment
		// only a NaN angle counts as sharp.
		double t=theta;
		if(pos>=2 && !isLinear(pos-1) && applyCurvePriority){
			t*=curvePriority;
			if(t>180)
				t=180;
		}
	return !(-t<=a012 && a012<=t);
	}
	
	boolean isSharpTurn(double a012,int pos){
		return isSharpTurn(a012,pos,true);
	}
	
	double dist(double dx,double dy){
		return Math.sqrt(dx*dx+dy*dy);
	}
	
	boolean isNearlyZero(double x){
		return -0.001<x && x<0.001;
	}
	
	/**
	 * (a1,b1) is the angle bisector at p1; the result is where the line through p1 perpendicular
	 * to it meets the perpendicular bisector of p0p1, or the p0p1 midpoint when either division
	 * would be near zero.
	 */
	PointF cpReflect3(PointF p0,PointF p1,PointF p2){
		double r01=dist(p1.x-p0.x,p1.y-p0.y);
		double r12=dist(p2.x-p1.x,p2.y-p1.y);
		double a1 = (p2.x-p1.x)*r01 + (p0.x-p1.x)*r12;
		double b1 = (p2.y-p1.y)*r01 + (p0.y-p1.y)*r12;
		double xm = (p0.x+p1.x)/2f;
		double ym = (p0.y+p1.y)/2f;
		
		//p1p2の傾きがゼロ
		double x = xm,y = ym;
		if(!isNearlyZero(b1)){
			double d=p1.x-p0.x-(p1.y-p0.y)*a1/b1;
			if(!isNearlyZero(d)){
				x = ((p0.y-p1.y)*(p1.y+p1.x*a1/b1-ym)+(p1.x-p0.x)*xm)/d;
				y = p1.y - (x-p1.x)*a1/b1;
			}
		}
		else if(!isNearlyZero(a1)){
			double d=p1.y-p0.y-(p1.x-p0.x)*b1/a1;
			if(!isNearlyZero(d)){
				y = ((p0.x-p1.x)*(p1.x+p1.y*b1/a1-xm)+(p1.y-p0.y)*ym)/d;
				x = p1.x - (y-p1.x)*b1/a1;
			}
		}
		
		return new PointF((float)x,(float)y);
	}
	
	double distToLine(PointF st,PointF en,PointF p){
		double dx=en.x-st.x;
		double dy=en.y-st.y;
		double a=-dy;
		double b=dx;
		double c=st.x*dy-st.y*dx;
		double d=(p.x*a + p.y*b +c)/dist(a,b);
		if(d<0)
			d=-d;
		return d;
	}
	
	/**
	 * Nonreduced segments get a much looser noise tolerance than reduced ones.
	 */
	double leaveFactorOf(int pos){
		return ((getSegmentAttr(pos)==CI.SEGMENT_ATTR_NONREDUCED) ? leaveFactor*eccentricity : leaveFactor);
	}
	
	/**
	 * Appends the pair for segment st→st+1, using point st+2 only to shape the curve.
	 */
	void cp3(int st){
		PointF p0=reducedPoints.get(st);
		PointF p1=reducedPoints.get(st+1);
		PointF p2=reducedPoints.get(st+2);
		
		if(isLinear(st)){
			cp2(st);
		}
		else{
			double a012=angle(p0,p1,p2);
			
			if(isSharpTurn(a012, st)){
				cp2(st);
			}
			else{
				PointF cp=cpReflect3(p0,p1,p2);
				
				if(distToLine(p0,p1,cp)>deltaOfInputTime/scaleOfInputTime*leaveFactorOf(st)){//Noisy ⇒ Avoid bad reflection
					cp2(st);
				}
				else{
					addPoint(cp);
					addPoint(p1);
				}
			}
		}
	}
	
	/**
	 * Mirror of cp3 for the final segment st+1→st+2, reflecting from the p2 side; it does not
	 * consult the linear flag.
	 */
	void cp3e(int st){
		PointF p0=reducedPoints.get(st);
		PointF p1=reducedPoints.get(st+1);
		PointF p2=reducedPoints.get(st+2);
		
		double a012=angle(p0,p1,p2);

		if(isSharpTurn(a012, st)){
			cp2(st+1);
		}
		else{
			PointF cp=cpReflect3(p2,p1,p0);
			
			if(distToLine(p1,p2,cp)>deltaOfInputTime/scaleOfInputTime*leaveFactorOf(st+1)){//Noisy ⇒ Avoid bad reflection
				cp2(st+1);
			}
			else{
				addPoint(cp);
				addPoint(p2);
			}
		}
	}
	
	/**
	 * Intersects the two tangents at p1 and p2, each perpendicular to that point's bisector; when
	 * d is near zero the tangents are parallel and the p1p2 midpoint is kept.
	 */
	PointF cpReflect4(PointF p0,PointF p1,PointF p2,PointF p3){
		double r01=dist(p1.x-p0.x,p1.y-p0.y);
		double r12=dist(p2.x-p1.x,p2.y-p1.y);
		double r23=dist(p3.x-p2.x,p3.y-p2.y);
		double a1 = (p2.x-p1.x)*r01 + (p0.x-p1.x)*r12;
		double b1 = (p2.y-p1.y)*r01 + (p0.y-p1.y)*r12;
		double a2 = (p3.x-p2.x)*r12 + (p1.x-p2.x)*r23;
		double b2 = (p3.y-p2.y)*r12 + (p1.y-p2.y)*r23;
		double d  = a2*b1 - b2*a1;
		double x=(p1.x+p2.x)/2f,y=(p1.y+p2.y)/2f;
		
		if(isNearlyZero(d)==false) {
			//p1p2の傾きがゼロ
			if(isNearlyZero(b1)==false){
				x = (a2*b1*p2.x - b1*b2*(p1.y-p2.y) - a1*b2*p1.x)/d;
				y = p1.y - (x-p1.x)*a1/b1;
			}
			else if(isNearlyZero(a1)==false){//p1が特異点
				y = -(b2*a1*p2.y - a1*a2*(p1.x-p2.x) - b1*a2*p1.y)/d;
				x = p1.x - (y-p1.y)*b1/a1;
			}
		}
		return new PointF((float)x,(float)y);
	}
	
	static final int DRAW_TO_P2 = 0;
	static final int DRAW_TO_P3 = 1;
	static final int RESTART_FROM_P2 = 2;
	//int -> DRAW_TO_P2, DRAW_TO_P3, RESTART_FROM_P2
	int cp4(int st){
		PointF p0=reducedPoints.get(st);
		PointF p1=reducedPoints.get(st+1);
		PointF p2=reducedPoints.get(st+2);
		PointF p3=reducedPoints.get(st+3);
		int following_applyCurvePriority=0;
		
		if(isLinear(st+1)){
			following_applyCurvePriority=0;
			cp2(st+1);
		}
		else{
			double a012=angle(p0,p1,p2);
			double a123=angle(p1,p2,p3);
			double sign = a012*a123;
			
			//applyCurvePriority : before curve ⇒ use it
			boolean applycp = (sign > 0);
			
			if(isSharpTurn(a012, st, applycp)){// Before curve & sharp
				if(sign<0 && isSharpTurn(a123, st+1, applycp)){//Next curve & sharp
					cp2(st+1);
				}
				else{
					// Only the final window with a turn beyond ±80 degrees gets the small-noise
					// check below.
					if((-80<=a012 && a012<=80) || st!=reducedPoints.size()-4){
						cp3(st+1);
					}
					else{
						double d12=dist(p1.x-p2.x,p1.y-p2.y);
						double d23=dist(p2.x-p3.x,p2.y-p3.y);
						// When p2p3 is under an eighth of p1p2, the curve runs straight to the 3/4
						// point of p1p2 and then bends through p2 to p3, covering two segments at
						// once.
						if(d23<d12/noiseAcceptor){//小さなノイズを無視
							PointF p=new PointF((float)(p1.x+(p2.x-p1.x)*0.75),(float)(p1.y+(p2.y-p1.y)*0.75));
							addPoint((p1.x+p.x)/2,(p1.y+p.y)/2);
							addPoint(p);
							addPoint(p2);
							addPoint(p3);
							following_applyCurvePriority=1;
						}
						else{
							cp3(st+1);
						}
					}
				}
			}
			else {
				if(isSharpTurn(a123, st+1, applycp)){//Next curve
					cp3e(st);
				}
				else{
					PointF pm=new PointF((p1.x+p2.x)/2,(p1.y+p2.y)/2);
					
					if(sign<0){
						//Switch back
						if(a123>90 || a123<-90){
							//Next curve = cp3e
							cp3e(st);
							
							following_applyCurvePriority=RESTART_FROM_P2;
						}
						else{
							//以前のcp2は削除してやり直し
							bezierPoints.remove(bezierPoints.size()-1);
							bezierPoints.remove(bezierPoints.size()-1);
							
							addPoint(p1);
							addPoint(pm);
							addPoint(p2);
							addPoint(p3);
							
							following_applyCurvePriority=DRAW_TO_P3;
						}
					}
					else{
						PointF cp=cpReflect4(p0,p1,p2,p3);
						
						double lf=leaveFactorOf(st+1);
						// The two-sided control strays too far, so one-sided reflections from the
						// p0 side (cp0) and the p3 side (cp1) are tried; if both stray, pm gives a
						// straight segment.
						if(distToLine(p1,p2,cp)>deltaOfInputTime/scaleOfInputTime*lf){
							PointF cp0=cpReflect3(p2,p1,p0);
							double d0=distToLine(p1,p2,cp0);
							PointF cp1=cpReflect3(p1,p2,p3);
							double d1=distToLine(p1,p2,cp1);
							if(d0>deltaOfInputTime/scaleOfInputTime*lf && d1>deltaOfInputTime/scaleOfInputTime*lf){
								addPoint(pm);
							}
							else{
								// Select farther neighbor
								if(d0<deltaOfInputTime/scaleOfInputTime*lf && d1<deltaOfInputTime/scaleOfInputTime*lf){
									// Both fit, so the reflection from the longer neighbour is
									// used: |p0p1| = 2 and |p2p3| = 5 picks cp1.
									if(dist(p0.x-p1.x,p0.y-p1.y)<dist(p2.x-p3.x,p2.y-p3.y))
										addPoint(cp1);
									else
										addPoint(cp0);
								}
								else if(d0<deltaOfInputTime/scaleOfInputTime*lf){
									addPoint(cp0);
								}
								else{
									addPoint(cp1);
								}
							}
						}
						else{
							addPoint(cp);
						}
						addPoint(p2);
					}
				}
			}
		}

		return following_applyCurvePriority;
	}
	
	/**
	 * Index of the first point of the next window; isRestart means the next window starts with cp3
	 * instead of cp4.
	 */
	int cursor;
	boolean isRestart;
	/**
	 * Returns false when too few points remain for the next window, leaving cursor there so a
	 * later update can resume.
	 */
	boolean step(){
		int en=reducedPoints.size();
		
		if(isRestart){
			if(cursor+3<=en){
				cp3(cursor);
				isRestart=false;
			}
			else{
				return false;
			}
		}
		else{
			if(cursor+4<=en){
				int stat=cp4(cursor);
				if(stat==DRAW_TO_P2){
					++cursor;//Next cp3
				}
				else if(stat==DRAW_TO_P3){
					cursor+=2;//Next p0,cp3
				}
				else{//RESTART_FROM_P2
					cursor+=2;//Next cp3
					isRestart=true;
				}
			}
			else{
				return false;
			}
		}
		return true;
	}
	
	public void update(boolean isLast){
	 	if(bezierPoints.size()==0){
	 		if(reducedPoints.size()==0){
	 			return;
	 		}
	 		addPoint(reducedPoints.get(0));
	 	}
		
	 	while(step());
	 	
	 	// Five points run cp3(0), cp4(0), cp4(1), then cp3e(2) for 3→4; two points only reach
	 	// cp2(0) here.
	 	if(isLast){
	 		int en=reducedPoints.size();
	 		if(cursor+2==en && isRestart){
				cp2(cursor);
			}
	 		else if(cursor+3==en){
	 			cp3e(cursor);
	 		}
	 	}
	}
	
	public void solve(){
		update(true);
	}
	
	//t:0～1 の二次ベジェ補間
	PointF bezier(PointF st,PointF cp,PointF en,float t){
		float tp1x=st.x+(cp.x-st.x)*t,tp1y=st.y+(cp.y-st.y)*t
		,tp2x=cp.x+(en.x-cp.x)*t,tp2y=cp.y+(en.y-cp.y)*t;
		
		return new PointF(tp1x+(tp2x-tp1x)*t,tp1y+(tp2y-tp1y)*t);
	}
	
	// bezierPoints，二次ベジェのポイント群を元に点群を復元する。
	public List<PointF> getRestoredPoints(double dist){
		List<PointF> result=new ArrayList<PointF>();
		
		PointF st=bezierPoints.get(0);
		result.add(st);
		for(int i=1;i<bezierPoints.size();i+=2){
			PointF cp=bezierPoints.get(i);
			PointF en=bezierPoints.get(i+1);
			
			PointF mp=bezier(st, cp, en, 0.5f);
			double cd = dist(st.x-mp.x,st.y-mp.y)+dist(mp.x-en.x,mp.y-en.y);
			int div=(int)(cd/dist)+1;
			
			for(int j=1;j<div;++j){
				result.add(bezier(st, cp, en, ((float)j)/div));
			}
			result.add(en);
			
			st=en;
		}
		
		return result;
	}

	PointF searchNearestOnBezier(PointF pt,PointF st,PointF cp,PointF en){
		float lo=0,hi=1;
		PointF lop=bezier(st, cp, en, lo);
		double lod=dist(pt.x-lop.x,pt.y-lop.y);
		PointF hip=bezier(st, cp, en, hi);
		double hid=dist(pt.x-hip.x,pt.y-hip.y);
		
		// Moves the farther endpoint to the middle parameter until the two end samples lie within
		// 0.5 of each other.
		while(dist(lop.x-hip.x,lop.y-hip.y)>0.5){
			double m=(lo+hi)/2;
			if(lod>hid){
				lo=(float)m;
				lop=bezier(st, cp, en, lo);
				lod=dist(pt.x-lop.x,pt.y-lop.y);
			}
			else{
				hi=(float)m;
				hip=bezier(st, cp, en, hi);
				hid=dist(pt.x-hip.x,pt.y-hip.y);
			}
		}
		return bezier(st, cp, en, (lo+hi)/2);
	}
	
	//bezierPoints上の線からptに一番近い点を検索。
	public PointF searchNearest(PointF pt){
		PointF st=bezierPoints.get(0);
		// -1 marks that no segment has been measured yet; with only a start point, (0,0) is
		// returned.
		double cadetd=-1;
		PointF cadet=new PointF();
		
		for(int i=1;i<bezierPoints.size();i+=2){
			PointF cp=bezierPoints.get(i);
			PointF en=bezierPoints.get(i+1);
			
			PointF np=searchNearestOnBezier(pt, st, cp, en);
			double npd=dist(pt.x-np.x,pt.y-np.y);
			if(cadetd==-1 || cadetd>npd){
				cadetd=npd;
				cadet=np;
			}
			st=en;
		}
		
		return cadet;
	}
}
