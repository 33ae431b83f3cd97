/*
 * Holds one record and converts it to and from a byte list. The layout is a magic byte, then
 * point1, point2 and param as little-endian float bit patterns, then an offset float unless
 * CI.isHiddenOldRecord(magic) holds: 21 or 25 bytes.
 */
package com.zenvitec.ci;

import android.graphics.PointF;

import java.util.List;

class HiddenPointsRecord {
    byte magic;
    float param;
    PointF point1;
    PointF point2;
    float offset;
    
    HiddenPointsRecord() {}
    
    boolean isRegalMagic(byte magic) {
    	return CI.isHiddenHeadRecord(magic) || CI.isHiddenTailRecord(magic);
    }

    /**
     * Assembles four bytes starting at pos, lowest byte first, into the float's bit pattern.
     */
    float bytesToFloat(List<Byte> rawBytes, int pos) {
        int l;
        l =  (rawBytes.get(pos+3) & 0xff) << 24;
        l |= (rawBytes.get(pos+2) & 0xff) << 16;
        l |= (rawBytes.get(pos+1) & 0xff) << 8;
        l |=  (rawBytes.get(pos)  & 0xff);
        return Float.intBitsToFloat(l);
    }
    
    HiddenPointsRecord(List<Byte> rawBytes, int pos) {
    	int current = pos;
    	magic = rawBytes.get(current);
    	// This assert runs only when assertions are enabled; otherwise any magic is read.
    	assert isRegalMagic(magic);
    	current += 1;
    	float p1x = bytesToFloat(rawBytes, current);
    	current += 4;
    	float p1y = bytesToFloat(rawBytes, current);
    	current += 4;
    	point1 = new PointF(p1x, p1y);
    	float p2x = bytesToFloat(rawBytes, current);
    	current += 4;
    	float p2y = bytesToFloat(rawBytes, current);
    	current += 4;
    	point2 = new PointF(p2x, p2y);
    	param = bytesToFloat(rawBytes, current);
    	current += 4;
    	// Records without the offset field leave it 0.
    	if (CI.isHiddenOldRecord(magic)) {
    		offset = 0.0f;
    	} else {
    		offset = bytesToFloat(rawBytes, current);
    	}
    }
    
    void floatToBytes(float v, List<Byte> r) {
    	int d = Float.floatToIntBits(v);
    	r.add((byte)d);
    	d >>= 8;
    	r.add((byte)d);
    	d >>= 8;
    	r.add((byte)d);
    	d >>= 8;
    	r.add((byte)d);
    }
    
    void toBytes(List<Byte> r) {
    	r.add(magic);
    	floatToBytes(point1.x, r);
    	floatToBytes(point1.y, r);
    	// A null point2 is written as two zero floats, so the layout stays fixed.
    	if (point2 == null) {
    		floatToBytes(0.0f, r);
        	floatToBytes(0.0f, r);
    	} else {
        	floatToBytes(point2.x, r);
        	floatToBytes(point2.y, r);
    	}
    	floatToBytes(param, r);
		if (!CI.isHiddenOldRecord(magic)) {
	    	floatToBytes(offset, r);
		}
    }
}
