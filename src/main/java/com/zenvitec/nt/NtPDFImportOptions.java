/*
 * Holds the rotation and placement chosen for a PDF import, defaulting to no rotation and as-is
 * placement. Each choice can be read or set as an enum or as a zero-based index: rotation indexes
 * 0 to 3 are 0, 90, 180 and 270, and location indexes 0 to 4 are as-is, then shrink to top-left,
 * top-right, bottom-right and bottom-left.
 */
package com.zenvitec.nt;

public class NtPDFImportOptions {

	public enum NtPDFImportOptionRotation{
		NtPDFImportOptionRotation0,
		NtPDFImportOptionRotation90,
		NtPDFImportOptionRotation180,
		NtPDFImportOptionRotation270
	}
	
	public enum NtPDFImportOptionLocation{
		NtPDFImportOptionLocationAsIs,
		NtPDFImportOptionLocationShrinkTopLeft,
		NtPDFImportOptionLocationShrinkTopRight,
		NtPDFImportOptionLocationShrinkBottomRight,
		NtPDFImportOptionLocationShrinkBottomLeft
	}
	
	public NtPDFImportOptionRotation getRotation(){ return this.rotation;}
	public void setRotation(NtPDFImportOptionRotation rotation){ this.rotation = rotation;}
	
	public NtPDFImportOptionLocation getLocation(){ return this.location;}
	public void setLocation(NtPDFImportOptionLocation location){ this.location = location;}
	
	/**
	 * Defaults are set here so that a fresh object never returns null from the getters or fails in
	 * the index switches.
	 */
	public NtPDFImportOptions(){
		this.setRotation(NtPDFImportOptionRotation.NtPDFImportOptionRotation0);
		this.setLocation(NtPDFImportOptionLocation.NtPDFImportOptionLocationAsIs);
	}
	
	/**
	 * Index follows declaration order; e.g. NtPDFImportOptionRotation180 gives 2, the same as its
	 * ordinal.
	 */
	public int getRotationIndex(){
		int index = 0;
		
		switch(rotation){
			case NtPDFImportOptionRotation0:
				index = 0;
				break;
			case NtPDFImportOptionRotation90:
				index = 1;
				break;
			case NtPDFImportOptionRotation180:
				index = 2;
				break;
			case NtPDFImportOptionRotation270:
				index = 3;
				break;
			default:
				break;
		}
		
		return index;
	}
	
	/**
	 * Order runs clockwise from top-left as declared; e.g.
	 * NtPDFImportOptionLocationShrinkBottomRight gives 3.
	 */
	public int getLocationIndex(){
		int index = 0;
		
		switch(location){
			case NtPDFImportOptionLocationAsIs:
				index = 0;
				break;
			case NtPDFImportOptionLocationShrinkTopLeft:
				index = 1;
				break;
			case NtPDFImportOptionLocationShrinkTopRight:
				index = 2;
				break;
			case NtPDFImportOptionLocationShrinkBottomRight:
				index = 3;
				break;
			case NtPDFImportOptionLocationShrinkBottomLeft:
				index = 4;
				break;
			default:
				break;
		}
		
		return index;
	}
	
	/**
	 * An out-of-range index such as 4 or -1 leaves the current rotation unchanged instead of
	 * failing.
	 */
	public void setRotationIndex(int index){

		switch(index){
			case 0:
				this.rotation = NtPDFImportOptionRotation.NtPDFImportOptionRotation0;
				break;
			case 1:
				this.rotation = NtPDFImportOptionRotation.NtPDFImportOptionRotation90;
				break;
			case 2:
				this.rotation = NtPDFImportOptionRotation.NtPDFImportOptionRotation180;
				break;
			case 3:
				this.rotation = NtPDFImportOptionRotation.NtPDFImportOptionRotation270;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Indexes outside 0 to 4 are ignored, keeping the current location.
	 */
	public void setLocationIndex(int index){
		switch(index){
			case 0:
				this.location = NtPDFImportOptionLocation.NtPDFImportOptionLocationAsIs;
				break;
			case 1:
				this.location = NtPDFImportOptionLocation.NtPDFImportOptionLocationShrinkTopLeft;
				break;
			case 2:
				this.location = NtPDFImportOptionLocation.NtPDFImportOptionLocationShrinkTopRight;
				break;
			case 3:
				this.location = NtPDFImportOptionLocation.NtPDFImportOptionLocationShrinkBottomRight;
				break;
			case 4:
				this.location = NtPDFImportOptionLocation.NtPDFImportOptionLocationShrinkBottomLeft;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Both are set by the constructor; the setters accept any value, null included.
	 */
	private NtPDFImportOptionRotation rotation;
	private NtPDFImportOptionLocation location;
}
