/*
 * Holds nineteen fountain-pen drawing parameters: _trans plus, for each of begin, end and tail, a
 * Stay and a Run value, each with a Rate and a Delta. An instance is filled from explicit
 * arguments, from the matching fields of an NtPenStyle, or from a DataArchiver through serialize,
 * and is read back through the IFountainProperties getters. Two instances are equal only when
 * every field matches exactly, and isValid looks only at _trans. In an archive the values form a
 * block of float32 values behind a 16-bit size, so a reader can skip the whole block by that size.
 */
package com.zenvitec.mazecclient.stroke;

import com.zenvitec.cm.DataArchiver;
import com.zenvitec.nt.share.NtPenStyle;

import java.io.ByteArrayOutputStream;

/// InkML・万年筆拡張仕様の万年筆描画プロパティ.
public class FountainProperties implements IFountainProperties {
    
    /**
     * Zero here marks the whole set as unused, because isValid checks only this field.
     */
    protected double _trans;

    /**
     * The begin, end and tail groups each hold a Stay triple and a Run triple (value, Rate,
     * Delta). The constructors, the archive layout, equals and hashCode all walk the fields in
     * this same order.
     */
    protected double _beginStay;

    protected double _beginStayRate;

    protected double _beginStayDelta;

    protected double _beginRun;

    protected double _beginRunRate;

    protected double _beginRunDelta;

    protected double _endStay;

    protected double _endStayRate;

    protected double _endStayDelta;

    protected double _endRun;

    protected double _endRunRate;

    protected double _endRunDelta;

    protected double _tailStay;

    protected double _tailStayRate;

    protected double _tailStayDelta;

    protected double _tailRun;

    protected double _tailRunRate;

    protected double _tailRunDelta;
    
    /**
     * Takes all nineteen values in field order; nothing is checked or clamped.
     */
    public FountainProperties(double trans, 
            double beginStay, double beginStayRate, double beginStayDelta, 
            double beginRun, double beginRunRate, double beginRunDelta, 
            double endStay, double endStayRate, double endStayDelta, 
            double endRun, double endRunRate, double endRunDelta, 
            double tailStay, double tailStayRate, double tailStayDelta, 
            double tailRun, double tailRunRate, double tailRunDelta) {
        this._trans = trans;
        this._beginStay = beginStay;
        this._beginStayRate = beginStayRate;
        this._beginStayDelta = beginStayDelta;
        this._beginRun = beginRun;
        this._beginRunRate = beginRunRate;
        this._beginRunDelta = beginRunDelta;
        this._endStay = endStay;
        this._endStayRate = endStayRate;
        this._endStayDelta = endStayDelta;
        this._endRun = endRun;
        this._endRunRate = endRunRate;
        this._endRunDelta = endRunDelta;
        this._tailStay = tailStay;
        this._tailStayRate = tailStayRate;
        this._tailStayDelta = tailStayDelta;
        this._tailRun = tailRun;
        this._tailRunRate = tailRunRate;
        this._tailRunDelta = tailRunDelta;
    }
    
    /**
     * Copies the matching public fields of the pen style one to one; a null pen style throws a
     * NullPointerException on the first field access.
     */
    public FountainProperties(NtPenStyle penStyle) {
        _trans = penStyle.trans;
        _beginStay = penStyle.beginStay;
        _beginStayRate = penStyle.beginStayRate;
        _beginStayDelta = penStyle.beginStayDelta;
        _beginRun = penStyle.beginRun;
        _beginRunRate = penStyle.beginRunRate;
        _beginRunDelta = penStyle.beginRunDelta;
        _endStay = penStyle.endStay;
        _endStayRate = penStyle.endStayRate;
        _endStayDelta = penStyle.endStayDelta;
        _endRun = penStyle.endRun;
        _endRunRate = penStyle.endRunRate;
        _endRunDelta = penStyle.endRunDelta;
        _tailStay = penStyle.tailStay;
        _tailStayRate = penStyle.tailStayRate;
        _tailStayDelta = penStyle.tailStayDelta;
        _tailRun = penStyle.tailRun;
        _tailRunRate = penStyle.tailRunRate;
        _tailRunDelta = penStyle.tailRunDelta;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getTrans()
     */
    public double getTrans() {
        return _trans;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getBeginStay()
     */
    public double getBeginStay() {
        return _beginStay;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getBeginStayRate()
     */
    public double getBeginStayRate() {
        return _beginStayRate;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getBeginStayDelta()
     */
    public double getBeginStayDelta() {
        return _beginStayDelta;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getBeginRun()
     */
    public double getBeginRun() {
        return _beginRun;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getBeginRunRate()
     */
    public double getBeginRunRate() {
        return _beginRunRate;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getBeginRunDelta()
     */
    public double getBeginRunDelta() {
        return _beginRunDelta;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getEndStay()
     */
    public double getEndStay() {
        return _endStay;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getEndStayRate()
     */
    public double getEndStayRate() {
        return _endStayRate;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getEndStayDelta()
     */
    public double getEndStayDelta() {
        return _endStayDelta;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getEndRun()
     */
    public double getEndRun() {
        return _endRun;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getEndRunRate()
     */
    public double getEndRunRate() {
        return _endRunRate;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getEndRunDelta()
     */
    public double getEndRunDelta() {
        return _endRunDelta;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getTailStay()
     */
    public double getTailStay() {
        return _tailStay;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getTailStayRate()
     */
    public double getTailStayRate() {
        return _tailStayRate;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getTailStayDelta()
     */
    public double getTailStayDelta() {
        return _tailStayDelta;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getTailRun()
     */
    public double getTailRun() {
        return _tailRun;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getTailRunRate()
     */
    public double getTailRunRate() {
        return _tailRunRate;
    }
    
    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#getTailRunDelta()
     */
    public double getTailRunDelta() {
        return _tailRunDelta;
    }
    
    @Override
    public boolean equals(Object other) {
        // A null argument or one of another type fails instanceof and yields false; subclasses
        // pass the test and are compared field by field.
        if (other instanceof FountainProperties) {
            return this.equals((FountainProperties)other);
        }
        
        return false;
    }

    /// FountainPropertiesのEquals.
    /// @return 同じものであればtrue
    private boolean equals(FountainProperties other) {
        if (this == other) {
            return true;
        }
        
        if (other == null) {
            return false;
        }
        
        // Uses exact double comparison, so values that differ only by rounding are unequal. A
        // field holding NaN makes two distinct instances unequal. An instance reloaded from an
        // archive holds float-rounded values, so it may not equal the instance that was stored.
        return (_trans == other._trans &&
                _beginStay == other._beginStay &&
                _beginStayRate == other._beginStayRate &&
                _beginStayDelta == other._beginStayDelta &&
                _beginRun == other._beginRun &&
                _beginRunRate == other._beginRunRate &&
                _beginRunDelta == other._beginRunDelta &&
                _endStay == other._endStay &&
                _endStayRate == other._endStayRate &&
                _endStayDelta == other._endStayDelta &&
                _endRun == other._endRun &&
                _endRunRate == other._endRunRate &&
                _endRunDelta == other._endRunDelta &&
                _tailStay == other._tailStay &&
                _tailStayRate == other._tailStayRate &&
                _tailStayDelta == other._tailStayDelta &&
                _tailRun == other._tailRun &&
                _tailRunRate == other._tailRunRate &&
                _tailRunDelta == other._tailRunDelta);
    }

    
    @Override
    public int hashCode() {
        // _trans and each Stay, Run and Rate value are scaled by 256, truncated toward zero and
        // reduced with Java's remainder; the Delta values are truncated without scaling. All the
        // pieces are OR-ed together. For example, _trans 0.5 gives 128 % 256 = 128, and a Delta of
        // 3.9 gives 3. A negative input such as -0.5 gives -128, which sets the high bits. Equal
        // instances have identical fields, so they hash alike, as equals requires.
        return
                (((Double)(_trans * 256.0)).intValue() % 256) 
                | (((Double)(_beginStay * 256.0)).intValue() % 256)
                | (((Double)(_beginStayRate * 256.0)).intValue() % 256)
                | (((Double)(_beginStayDelta)).intValue() % 256)
                | (((Double)(_beginRun * 256.0)).intValue() % 256)
                | (((Double)(_beginRunRate * 256.0)).intValue() % 256)
                | (((Double)(_beginRunDelta)).intValue() % 256)
                | (((Double)(_endStay * 256.0)).intValue() % 256)
                | (((Double)(_endStayRate * 256.0)).intValue() % 256)
                | (((Double)(_endStayDelta)).intValue() % 256)
                | (((Double)(_endRun * 256.0)).intValue() % 256)
                | (((Double)(_endRunRate * 256.0)).intValue() % 256)
                | (((Double)(_endRunDelta)).intValue() % 256)
                | (((Double)(_tailStay * 256.0)).intValue() % 256)
                | (((Double)(_tailStayRate * 256.0)).intValue() % 256)
                | (((Double)(_tailStayDelta)).intValue() % 256)
                | (((Double)(_tailRun * 256.0)).intValue() % 256)
                | (((Double)(_tailRunRate * 256.0)).intValue() % 256)
                | (((Double)(_tailRunDelta)).intValue() % 256);
    }

    
    /// 有効な値かどうかを判定.
    /// @return _trans が 0 でない場合true
    public boolean isValid() {
    	// The float literal widens to 0.0, so both 0.0 and -0.0 count as invalid, while NaN counts
    	// as valid.
    	return this._trans != 0f;
    }

    
    /// テンポラリ書き込みドキュメントから復帰
    /// @param ar ドキュメントデータ.
    public FountainProperties(DataArchiver ar) {
        // When ar is loading, this reads the block that serialize wrote. If the stored size is
        // zero, every field keeps its default 0 and isValid returns false.
        this.serialize(ar);
    }

    /* (非 Javadoc)
     * @see com.zenvitec.mazecclient.stroke.IFountainProperties#serialize(com.zenvitec.cm.DataArchiver)
     */
    @Override
    public int serialize(DataArchiver ar) {
        // Storing writes the values into a temporary buffer first, so that their total byte size
        // can be written as a prefix ahead of them.
        if (ar.isStoring()) {
            int ret = 0;
            ar.switchDataToTemporary();

            // Each double is narrowed to float, so any precision beyond float is lost in the
            // archive.
            ar.writeFloat32((float)_trans);
            ar.writeFloat32((float)_beginStay);
            ar.writeFloat32((float)_beginStayRate);
            ar.writeFloat32((float)_beginStayDelta);
            ar.writeFloat32((float)_beginRun);
            ar.writeFloat32((float)_beginRunRate);
            ar.writeFloat32((float)_beginRunDelta);
            ar.writeFloat32((float)_endStay);
            ar.writeFloat32((float)_endStayRate);
            ar.writeFloat32((float)_endStayDelta);
            ar.writeFloat32((float)_endRun);
            ar.writeFloat32((float)_endRunRate);
            ar.writeFloat32((float)_endRunDelta);
            ar.writeFloat32((float)_tailStay);
            ar.writeFloat32((float)_tailStayRate);
            ar.writeFloat32((float)_tailStayDelta);
            ar.writeFloat32((float)_tailRun);
            ar.writeFloat32((float)_tailRunRate);
            ar.writeFloat32((float)_tailRunDelta);

            ByteArrayOutputStream temporaryData = ar.switchDataBackToMain();
            // The return value is the body size plus whatever writeInt16 reports for the 16-bit
            // prefix.
            ret = temporaryData.size();
            
            ret += ar.writeInt16((short)ret);    // 本体のサイズ
            // The body is appended after the prefix, giving the layout: size, then the nineteen
            // values in field order.
            ar.appendData(temporaryData);

            return ret;
        } else {
            int ret = 0;
            
            // A zero size means an empty block with nothing after it, so the method returns before
            // touching any field.
            int dataSize = ar.readInt16();
            if (dataSize == 0) {
            	// データなし
            	return ret;
            }
            
            // This is the position right after the size prefix, where the body starts.
            int readPointer = ar.getReadPointer();
            _trans = ar.readFloat32();
            _beginStay = ar.readFloat32();
            _beginStayRate = ar.readFloat32();
            _beginStayDelta = ar.readFloat32();
            _beginRun = ar.readFloat32();
            _beginRunRate = ar.readFloat32();
            _beginRunDelta = ar.readFloat32();
            _endStay = ar.readFloat32();
            _endStayRate = ar.readFloat32();
            _endStayDelta = ar.readFloat32();
            _endRun = ar.readFloat32();
            _endRunRate = ar.readFloat32();
            _endRunDelta = ar.readFloat32();
            _tailStay = ar.readFloat32();
            _tailStayRate = ar.readFloat32();
            _tailStayDelta = ar.readFloat32();
            _tailRun = ar.readFloat32();
            _tailRunRate = ar.readFloat32();
            _tailRunDelta = ar.readFloat32();

            // Jumps to the body start plus the stored size instead of relying on the nineteen
            // reads, so a block that carries extra trailing values is still skipped as a whole.
            ar.setReadPointer(readPointer + dataSize);
            
            // Both returns of the loading branch give 0, unlike the storing branch.
            return ret;
        }
    }
}
