/*
 * Holds the settings of a fountain pen style: an ink type, an ordered list of ink colors, a trans
 * value and eighteen floats in begin, end and tail groups, each with stay and run plus a rate and
 * a delta. Each setting lives in a field and, when the style has a model, under a short property
 * key in that model. init_ reads the keys into the fields through the private update methods and
 * writes nothing back. Each public setter compares, updates the field, then calls a save method
 * that writes the value or removes the key when the value equals its default. Equality, cloning
 * and copying all handle the same twenty-one settings, so a new setting has to be added to each of
 * them and to init_.
 */
package com.zenvitec.un.draw2.library.style.pen;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.library.accessor.DrAcModel;
import com.zenvitec.un.draw2.library.utility.IOSUtil;
import com.zenvitec.un.draw2.library.utility.application.DrUtLogger;
import com.zenvitec.un.draw2.library.utility.color.DrUtColorUtility;

import java.util.ArrayList;
import java.util.List;

// 万年筆ペンスタイル

public class DrStFountainPenStyle extends DrStPenStyle {

	//--------------
	// 定数
	//--------------

    // MODEL のプロパティー名
    private static final String MODEL_PROPERTY_INK_TYPE = "t"; // インクタイプ。DrStFountainInkType
    /**
     * Stored as a list of hex color strings that DrUtColorUtility converts both ways; the key is
     * absent when the colors are a single entry equal to lineColor().
     */
    private static final String MODEL_PROPERTY_INK_COLORS = "c"; // インクの色。16進カラーコード列

    /**
     * Each float key from here down is removed from the model when its value is 0, so on load an
     * absent key and 0 mean the same thing.
     */
    private static final String MODEL_PROPERTY_TRANS = "r";
    
    /**
     * Begin group: b0 to b5 map in order to stay, stay rate, stay delta, run, run rate and run
     * delta, and the end and tail groups below repeat that order with e and t.
     */
    private static final String MODEL_PROPERTY_BEGIN_STAY = "b0";
    private static final String MODEL_PROPERTY_BEGIN_STAY_RATE = "b1";
    private static final String MODEL_PROPERTY_BEGIN_STAY_DELTA = "b2";
    private static final String MODEL_PROPERTY_BEGIN_RUN = "b3";
    private static final String MODEL_PROPERTY_BEGIN_RUN_RATE = "b4";
    private static final String MODEL_PROPERTY_BEGIN_RUN_DELTA = "b5";
    
    private static final String MODEL_PROPERTY_END_STAY = "e0";
    private static final String MODEL_PROPERTY_END_STAY_RATE = "e1";
    private static final String MODEL_PROPERTY_END_STAY_DELTA = "e2";
    private static final String MODEL_PROPERTY_END_RUN = "e3";
    private static final String MODEL_PROPERTY_END_RUN_RATE = "e4";
    private static final String MODEL_PROPERTY_END_RUN_DELTA = "e5";
    
    private static final String MODEL_PROPERTY_TAIL_STAY = "t0";
    private static final String MODEL_PROPERTY_TAIL_STAY_RATE = "t1";
    private static final String MODEL_PROPERTY_TAIL_STAY_DELTA = "t2";
    private static final String MODEL_PROPERTY_TAIL_RUN = "t3";
    private static final String MODEL_PROPERTY_TAIL_RUN_RATE = "t4";
    private static final String MODEL_PROPERTY_TAIL_RUN_DELTA = "t5";

	//--------------
	// インスタンス変数
	//--------------
    
    private DrStFountainInkType m_inkType;
    /**
     * Keeps the colors in order. setInkColors stores its own copy, while init_ stores, without
     * copying, the list it got from IOSUtil or DrUtColorUtility.
     */
    private List<Integer> m_inkColors;
    
    /**
     * Zero is the default for this field and for each float below; init_ uses it when the model
     * has no key for the value.
     */
    private float m_trans;
    
    /**
     * No range check is made on these eighteen floats anywhere in this class, so any value,
     * negative included, is stored and saved as given.
     */
    private float m_beginStay;
    private float m_beginStayRate;
    private float m_beginStayDelta;
    private float m_beginRun ;
    private float m_beginRunRate ;
    private float m_beginRunDelta ;
    
    private float m_endStay;
    private float m_endStayRate;
    private float m_endStayDelta;
    private float m_endRun;
    private float m_endRunRate;
    private float m_endRunDelta;
    
    private float m_tailStay;
    private float m_tailStayRate;
    private float m_tailStayDelta;
    private float m_tailRun;
    private float m_tailRunRate;
    private float m_tailRunDelta;

    
	//--------------
	// オーバーライド
	//--------------
    
    // サブクラスでオーバーライドするinit_
    @Override
    protected boolean init_(){

    	// The base class has to finish its own setup first; on failure the error is logged and
    	// false is returned before any fountain field is set.
    	if( ! super.init_() ){
    		DrUtLogger.error(0, null);
    		return false;
    	}
    	
        // プロパティの初期値
        DrStFountainInkType inkType = DrStFountainInkType.STANDARD;
        // The default ink is one color, the current line color, which is the same case
        // saveInkColors stores as no value, so loading and saving agree.
        List<Integer> inkColors = IOSUtil.listWithObjects(new Integer[]{lineColor()});
        
        float trans = 0.0f;
        
        float beginStay = 0.0f;
        float beginStayRate = 0.0f;
        float beginStayDelta = 0.0f;
        float beginRun = 0.0f;
        float beginRunRate = 0.0f;
        float beginRunDelta = 0.0f;

        float endStay = 0.0f;
        float endStayRate = 0.0f;
        float endStayDelta = 0.0f;
        float endRun = 0.0f;
        float endRunRate = 0.0f;
        float endRunDelta = 0.0f;

        float tailStay = 0.0f;
        float tailStayRate = 0.0f;
        float tailStayDelta = 0.0f;
        float tailRun = 0.0f;
        float tailRunRate = 0.0f;
        float tailRunDelta = 0.0f;

        // Property 値を設定
        if( this.model() != null ){
        	// Each read passes the current default, so a missing key leaves the value assigned
        	// above.
        	inkType = DrAcModel.intPropertyForName(MODEL_PROPERTY_INK_TYPE, inkType, model());
        	// A null result means the colors key is absent, and the one-color line-color default
        	// stays.
        	List<String> dprops = DrAcModel.stringArrayPropertyForName(MODEL_PROPERTY_INK_COLORS, model());
        	if (dprops != null) {
        		// PropertyString 値を変換
        		inkColors = DrUtColorUtility.colorsFromHexColorStrings(dprops);
        		// If the stored strings convert to null or to no colors, the line color is used
        		// again, so a bad stored value does not leave init_ with a null or empty color
        		// list.
        		if( inkColors == null || inkColors.size() == 0 ){
	        		DrUtLogger.error(1, null);
        			inkColors = IOSUtil.listWithObjects(new Integer[]{lineColor()});
        		}
        	}

        	// The float reads all follow one pattern: a missing key keeps 0, and a stored key
        	// replaces it.
        	trans = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TRANS, trans, model());
        	
        	beginStay = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BEGIN_STAY, beginStay, model());
        	beginStayRate = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BEGIN_STAY_RATE, beginStayRate, model());
        	beginStayDelta = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BEGIN_STAY_DELTA, beginStayDelta, model());
        	beginRun = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BEGIN_RUN, beginRun, model());
        	beginRunRate = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BEGIN_RUN_RATE, beginRunRate, model());
        	beginRunDelta = DrAcModel.floatPropertyForName(MODEL_PROPERTY_BEGIN_RUN_DELTA, beginRunDelta, model());

        	endStay = DrAcModel.floatPropertyForName(MODEL_PROPERTY_END_STAY, endStay, model());
        	endStayRate = DrAcModel.floatPropertyForName(MODEL_PROPERTY_END_STAY_RATE, endStayRate, model());
        	endStayDelta = DrAcModel.floatPropertyForName(MODEL_PROPERTY_END_STAY_DELTA, endStayDelta, model());
        	endRun = DrAcModel.floatPropertyForName(MODEL_PROPERTY_END_RUN, endRun, model());
        	endRunRate = DrAcModel.floatPropertyForName(MODEL_PROPERTY_END_RUN_RATE, endRunRate, model());
        	endRunDelta = DrAcModel.floatPropertyForName(MODEL_PROPERTY_END_RUN_DELTA, endRunDelta, model());

        	tailStay = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TAIL_STAY, tailStay, model());
        	tailStayRate = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TAIL_STAY_RATE, tailStayRate, model());
        	tailStayDelta = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TAIL_STAY_DELTA, tailStayDelta, model());
        	tailRun = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TAIL_RUN, tailRun, model());
        	tailRunRate = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TAIL_RUN_RATE, tailRunRate, model());
        	tailRunDelta = DrAcModel.floatPropertyForName(MODEL_PROPERTY_TAIL_RUN_DELTA, tailRunDelta, model());
        }

        // ペンの設定を更新
        updateInkType(inkType);
        // These update calls only assign fields. Calling them here instead of the setters keeps
        // init_ from writing the values it just read back into the model, and it skips the change
        // test that the setters make.
        updateInkColors(inkColors);
        
        updateTrans(trans);
        
        updateBeginStay(beginStay);
        updateBeginStayRate(beginStayRate);
        updateBeginStayDelta(beginStayDelta);
        updateBeginRun(beginRun);
        updateBeginRunRate(beginRunRate);
        updateBeginRunDelta(beginRunDelta);

        updateEndStay(endStay);
        updateEndStayRate(endStayRate);
        updateEndStayDelta(endStayDelta);
        updateEndRun(endRun);
        updateEndRunRate(endRunRate);
        updateEndRunDelta(endRunDelta);
        
        updateTailStay(tailStay);
        updateTailStayRate(tailStayRate);
        updateTailStayDelta(tailStayDelta);
        updateTailRun(tailRun);
        updateTailRunRate(tailRunRate);
        updateTailRunDelta(tailRunDelta);

        // A style with no model also reaches this point and succeeds, holding all the defaults.
        return true;
    }

    @Override
    protected DrStPenType penType_(){
        
        // FOUNTAIN is the same value that newEmptyFountainPenStyleModelWithFamily writes under key
        // P and that checkFountainPenStyleModel tests for.
        return DrStPenType.FOUNTAIN;
    }

    @Override
    protected boolean isEqualToPenStyle_(DrStPenStyle penStyle){
        
        DrStFountainPenStyle fountainPenStyle;
        
        boolean result = false;
        
        // Any other pen type returns false without comparing values; the cast below is reached
        // only for styles that report FOUNTAIN.
        if( penStyle.penType() == DrStPenType.FOUNTAIN ){
            
            fountainPenStyle = (DrStFountainPenStyle)penStyle;
            
            // Floats are compared with ==, so values have to match exactly. Ink colors are
            // compared in order, color by color, through checkEqualityOfInkColors.
            if( fountainPenStyle.inkType() == m_inkType &&
            		checkEqualityOfInkColors(fountainPenStyle.inkColors()) && 
            		fountainPenStyle.trans() == m_trans && 
            		fountainPenStyle.beginStay() == m_beginStay && 
            		fountainPenStyle.beginStayRate() == m_beginStayRate && 
            		fountainPenStyle.beginStayDelta() == m_beginStayDelta && 
            		fountainPenStyle.beginRun() == m_beginRun && 
            		fountainPenStyle.beginRunRate() == m_beginRunRate && 
            		fountainPenStyle.beginRunDelta() == m_beginRunDelta && 

            		fountainPenStyle.endStay() == m_endStay && 
            		fountainPenStyle.endStayRate() == m_endStayRate && 
            		fountainPenStyle.endStayDelta() == m_endStayDelta && 
            		fountainPenStyle.endRun() == m_endRun && 
            		fountainPenStyle.endRunRate() == m_endRunRate && 
            		fountainPenStyle.endRunDelta() == m_endRunDelta && 
            		
            		fountainPenStyle.tailStay() == m_tailStay && 
            		fountainPenStyle.tailStayRate() == m_tailStayRate && 
            		fountainPenStyle.tailStayDelta() == m_tailStayDelta && 
            		fountainPenStyle.tailRun() == m_tailRun && 
            		fountainPenStyle.tailRunRate() == m_tailRunRate && 
            		fountainPenStyle.tailRunDelta() == m_tailRunDelta	){
            
                result = true;
            }
        }
        
        return result;
    }
    
    // 同じ設定の新しいペンスタイルを作成
    @Override
    protected DrStPenStyle cloneWithScale_(float ratio,IModel parentModel){

        // The clone gets a new model created under parentModel, or no model when parentModel is
        // null, and starts with the defaults from init_. Each setter then saves only values that
        // differ from those defaults. For example, a beginStay of 0 writes nothing, while 2.5 sets
        // the field and stores b0 in the clone's model.
        DrStFountainPenStyle style = newFountainPenStyleWithFamily(parentModel);

        style.setInkType(m_inkType);
        // setInkColors copies the list, so the clone and this style do not share one color list.
        style.setInkColors(m_inkColors);

        style.setTrans(m_trans);

        style.setBeginStay(m_beginStay);
        style.setBeginStayRate(m_beginStayRate);
        style.setBeginStayDelta(m_beginStayDelta);
        style.setBeginRun(m_beginRun);
        style.setBeginRunRate(m_beginRunRate);
        style.setBeginRunDelta(m_beginRunDelta);
        style.setEndStay(m_endStay);
        style.setEndStayRate(m_endStayRate);
        style.setEndStayDelta(m_endStayDelta);
        style.setEndRun(m_endRun);
        style.setEndRunRate(m_endRunRate);
        style.setEndRunDelta(m_endRunDelta);
        style.setTailStay(m_tailStay);
        style.setTailStayRate(m_tailStayRate);
        style.setTailStayDelta(m_tailStayDelta);
        style.setTailRun(m_tailRun);
        style.setTailRunRate(m_tailRunRate);
        style.setTailRunDelta(m_tailRunDelta);

        return style;
    }
    
    // サブクラスでオーバーライドする copyToPenStyle_
    @Override
    protected boolean copyToPenStyle_(DrStPenStyle penStyle, float ratio){

    	// キャストのチェック
    	if (penStyle instanceof DrStFountainPenStyle) {

    		DrStFountainPenStyle style;
            // Only a fountain target receives values; a target of any other style class is left as
            // it is.
            style = (DrStFountainPenStyle)penStyle;
            
            // These are the same setters used for cloning, so the target's model changes only
            // where a value differs from what the target already holds.
            style.setInkType(m_inkType);
            style.setInkColors(m_inkColors);
            
            style.setTrans(m_trans);
            
            style.setBeginStay(m_beginStay);
            style.setBeginStayRate(m_beginStayRate);
            style.setBeginStayDelta(m_beginStayDelta);
            style.setBeginRun(m_beginRun);
            style.setBeginRunRate(m_beginRunRate);
            style.setBeginRunDelta(m_beginRunDelta);
            style.setEndStay(m_endStay);
            style.setEndStayRate(m_endStayRate);
            style.setEndStayDelta(m_endStayDelta);
            style.setEndRun(m_endRun);
            style.setEndRunRate(m_endRunRate);
            style.setEndRunDelta(m_endRunDelta);
            style.setTailStay(m_tailStay);
            style.setTailStayRate(m_tailStayRate);
            style.setTailStayDelta(m_tailStayDelta);
            style.setTailRun(m_tailRun);
            style.setTailRunRate(m_tailRunRate);
            style.setTailRunDelta(m_tailRunDelta);
    	}

        return true;
    }


    //--------------
	// accessor
	//--------------

    public DrStFountainInkType inkType(){

        return m_inkType;
    }

    public void setInkType(DrStFountainInkType inkType){

        // Enum constants can be compared by reference. Setting the current type again writes
        // nothing to the model.
        if( m_inkType != inkType ){

            m_inkType = inkType;

            saveInkType();
        }
    }
    
    public List<Integer> inkColors(){
        
        // Returns the stored list itself rather than a copy, so a change a caller makes to it
        // changes this style and triggers no save.
        return m_inkColors;
    }
    
    public void setInkColors(List<Integer> inkColors){
        
        // A null argument is ignored and the current colors stay. A list that matches the current
        // one color by color also writes nothing.
        if( inkColors != null ){
            if( ! checkEqualityOfInkColors(inkColors) ){
            
                // Copying keeps later changes to the caller's list out of this style.
                m_inkColors = new ArrayList<Integer>(inkColors);             
            
                saveInkColors();
            }
        }
    }
    
    public float trans(){
    	return m_trans;
    }
    public void setTrans(float trans){
        // Each float setter follows this pattern: skip when unchanged, set the field, then save.
        // For example, setting 0.5 stores r as 0.5, and setting it back to 0 removes r from the
        // model.
        if (m_trans != trans) {
            updateTrans(trans);
            saveTrans();
        }
    }
    
    public float beginStay(){
    	return m_beginStay;
    }
    /**
     * Writes key b0 through saveBeginStay; the other begin setters below do the same with b1 to
     * b5.
     */
    public void setBeginStay(float beginStay){
        if (m_beginStay != beginStay) {
        	updateBeginStay(beginStay);
            saveBeginStay();
        }
    }
    
    public float beginStayRate(){
    	return m_beginStayRate;
    }
    public void setBeginStayRate(float beginStayRate){
        if (m_beginStayRate != beginStayRate) {
        	updateBeginStayRate(beginStayRate);
            saveBeginStayRate();
        }
    }
    
    public float beginStayDelta(){
    	return m_beginStayDelta;
    }
    public void setBeginStayDelta(float beginStayDelta){
        if (m_beginStayDelta != beginStayDelta) {
        	updateBeginStayDelta(beginStayDelta);
            saveBeginStayDelta();
        }
    }

    public float beginRun(){
    	return m_beginRun;
    }
    public void setBeginRun(float beginRun){
        if (m_beginRun != beginRun) {
        	updateBeginRun(beginRun);
            saveBeginRun();
        }
    }
    
    public float beginRunRate(){
    	return m_beginRunRate;
    }
    public void setBeginRunRate(float beginRunRate){
        if (m_beginRunRate != beginRunRate) {
        	updateBeginRunRate(beginRunRate);
            saveBeginRunRate();
        }
    }
    
    public float beginRunDelta(){
    	return m_beginRunDelta;
    }
    public void setBeginRunDelta(float beginRunDelta){
        if (m_beginRunDelta != beginRunDelta) {
        	updateBeginRunDelta(beginRunDelta);
            saveBeginRunDelta();
        }
    }

    
    public float endStay(){
    	return m_endStay;
    }
    /**
     * End group setters work like the begin ones and save under e0 to e5.
     */
    public void setEndStay(float endStay){
        if (m_endStay != endStay) {
        	updateEndStay(endStay);
            saveEndStay();
        }
    }
    
    public float endStayRate(){
    	return m_endStayRate;
    }
    public void setEndStayRate(float endStayRate){
        if (m_endStayRate != endStayRate) {
        	updateEndStayRate(endStayRate);
            saveEndStayRate();
        }
    }
    
    public float endStayDelta(){
    	return m_endStayDelta;
    }
    public void setEndStayDelta(float endStayDelta){
        if (m_endStayDelta != endStayDelta) {
        	updateEndStayDelta(endStayDelta);
            saveEndStayDelta();
        }
    }

    public float endRun(){
    	return m_endRun;
    }
    public void setEndRun(float endRun){
        if (m_endRun != endRun) {
        	updateEndRun(endRun);
            saveEndRun();
        }
    }
    
    public float endRunRate(){
    	return m_endRunRate;
    }
    public void setEndRunRate(float endRunRate){
        if (m_endRunRate != endRunRate) {
        	updateEndRunRate(endRunRate);
            saveEndRunRate();
        }
    }
    
    public float endRunDelta(){
    	return m_endRunDelta;
    }
    public void setEndRunDelta(float endRunDelta){
        if (m_endRunDelta != endRunDelta) {
        	updateEndRunDelta(endRunDelta);
            saveEndRunDelta();
        }
    }
    
    public float tailStay(){
    	return m_tailStay;
    }
    /**
     * Tail group setters follow the same rule and save under t0 to t5.
     */
    public void setTailStay(float tailStay){
        if (m_tailStay != tailStay) {
        	updateTailStay(tailStay);
            saveTailStay();
        }
    }
    
    public float tailStayRate(){
    	return m_tailStayRate;
    }
    public void setTailStayRate(float tailStayRate){
        if (m_tailStayRate != tailStayRate) {
        	updateTailStayRate(tailStayRate);
            saveTailStayRate();
        }
    }
    
    public float tailStayDelta(){
    	return m_tailStayDelta;
    }
    public void setTailStayDelta(float tailStayDelta){
        if (m_tailStayDelta != tailStayDelta) {
        	updateTailStayDelta(tailStayDelta);
            saveTailStayDelta();
        }
    }
    
    public float tailRun(){
    	return m_tailRun;
    }
    public void setTailRun(float tailRun){
        if (m_tailRun != tailRun) {
        	updateTailRun(tailRun);
            saveTailRun();
        }
    }
    
    public float tailRunRate(){
    	return m_tailRunRate;
    }
    public void setTailRunRate(float tailRunRate){
        if (m_tailRunRate != tailRunRate) {
        	updateTailRunRate(tailRunRate);
            saveTailRunRate();
        }
    }
    
    public float tailRunDelta(){
    	return m_tailRunDelta;
    }
    public void setTailRunDelta(float tailRunDelta){
        if (m_tailRunDelta != tailRunDelta) {
        	updateTailRunDelta(tailRunDelta);
            saveTailRunDelta();
        }
    }


	//--------------
	// Creation
	//--------------

	//-------------------------------------------------------------
	// ペンスタイルのModel作成(Main)
	//-------------------------------------------------------------
    public static IModel newEmptyFountainPenStyleModelWithFamily(IModel model){

        IModel result = null;
        
        // 親クラスのモデルを生成
        result = newEmptyPenStyleModelWithFamily(model);

        // The pen type is written only when the base class returned a model; otherwise the error
        // is logged and null is returned to the caller.
        if( result != null ){
            // PenType をmodelに登録
            DrAcModel.setIntPropertyForName("P", DrStPenType.FOUNTAIN, result);
        }else{
            DrUtLogger.error(0, null);
        }

        return result;
    }

    /**
     * Accepts a model only if it passes the general pen style check and also carries the FOUNTAIN
     * pen type.
     */
    public static boolean checkFountainPenStyleModel(IModel model){
        
        // The pen type is read only after the base check passes, so a model that fails that check
        // is never asked for its type.
        boolean result = DrStPenStyle.checkPenStyleModel(model);

        if( result ){
            if( DrStPenStyle.getPenTypeFromModel(model) != DrStPenType.FOUNTAIN ){
                
                result = false;
            }
        }
        
        return result;
    }
    
    /**
     * Creates a fountain style whose new model is made under the given model, then runs it through
     * initWithModel, which leads to init_.
     */
    public static DrStFountainPenStyle newFountainPenStyleWithFamily(IModel model){

        DrStFountainPenStyle result;
        IModel newModel = null;
        
        // With a null model no child model is made and initWithModel receives null.
        if( model != null ){
            newModel = DrStFountainPenStyle.newEmptyFountainPenStyleModelWithFamily(model);
        }
        
        result = (DrStFountainPenStyle)new DrStFountainPenStyle().initWithModel(newModel);  

        return result;
    }
    
	//--------------
	// private
	//--------------

    // --- インクタイプ
    private void updateInkType(DrStFountainInkType inkType){
        // Each known type maps to itself and any other constant falls back to STANDARD, so after
        // this call m_inkType is GRADATION, TWO_COLORS or STANDARD.
        switch (inkType) {
        case GRADATION:
            inkType = DrStFountainInkType.GRADATION;
            break;
        case TWO_COLORS:
            inkType = DrStFountainInkType.TWO_COLORS;
            break;
        case STANDARD:
        default:
            inkType = DrStFountainInkType.STANDARD;
            break;
        }
        m_inkType = inkType;
    }
    
    // --- インクの色
    private void updateInkColors(List<Integer> inkColors){
          
        // Stores the given list without copying, unlike setInkColors, and saves nothing.
        m_inkColors = inkColors;
    }
    
    private void updateTrans(float value){
    	// These update methods only assign a field; the matching set methods add the change test
    	// and the model save.
    	m_trans = value;
    }
    private void updateBeginStay(float value){
       	m_beginStay = value;
    }
    private void updateBeginStayRate(float value){
        m_beginStayRate = value;
    }
    private void updateBeginStayDelta(float value){
    	m_beginStayDelta = value;
    }
    private void updateBeginRun(float value){
    	m_beginRun = value;
    }
    private void updateBeginRunRate(float value){
    	m_beginRunRate = value;
    }
    private void updateBeginRunDelta(float value){
    	m_beginRunDelta = value;
    }
    private void updateEndStay(float value){
    	m_endStay = value;
    }
    private void updateEndStayRate(float value){
    	m_endStayRate = value;
    }
    private void updateEndStayDelta(float value){
    	m_endStayDelta = value;
    }
    private void updateEndRun(float value){
    	m_endRun = value;
    }
    private void updateEndRunRate(float value){
    	m_endRunRate = value;
    }
    private void updateEndRunDelta(float value){
    	m_endRunDelta = value;
    }
    private void updateTailStay(float value){
    	m_tailStay = value;
    }
    private void updateTailStayRate(float value){
    	m_tailStayRate = value;
    }
    private void updateTailStayDelta(float value){
    	m_tailStayDelta = value;
    }
    private void updateTailRun(float value){
    	m_tailRun = value;
    }
    private void updateTailRunRate(float value){
    	m_tailRunRate = value;
    }
    private void updateTailRunDelta(float value){
    	m_tailRunDelta = value;
    }

    /**
     * Writes the type as an int property unless it is STANDARD. In that case the key is removed,
     * because init_ falls back to STANDARD when the key is missing.
     */
    private void saveInkType(){
        if( this.model() != null ){
            // Modelに変更を反映
            if (m_inkType != DrStFountainInkType.STANDARD) {
                DrAcModel.setIntPropertyForName(MODEL_PROPERTY_INK_TYPE, m_inkType, this.model());
            }else{	
            	// STANDARDがデフォルトなので. 保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_INK_TYPE, this.model());
        	}           
        }
    }
    
    /**
     * Chooses, from the number of colors and a comparison with lineColor(), whether the colors
     * need a stored value at all.
     */
    private void saveInkColors(){
          
        if( this.model() != null ){

        	// Inkは lineColorに影響されるためそれとの比較を行う
            if( m_inkColors.size() > 1 || 
            		( m_inkColors.size() == 1 && ! DrUtColorUtility.checkEquality(lineColor(), m_inkColors.get(0)))){

            	// Example: two colors are always stored. One color equal to lineColor() removes
            	// the key, and the next init_ rebuilds that one-color list from whatever
            	// lineColor() is at that time. An empty list also takes the removal branch.
            	DrAcModel.setArrayPropertyForName(MODEL_PROPERTY_INK_COLORS, DrUtColorUtility.hexColorStringsFromColors(m_inkColors), this.model());
            }else{ // lineColor()と同じ1色のみの場合はno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_INK_COLORS, this.model());
            }
        }
    }
    
    /**
     * Zero counts as the default for trans, matching the 0.0f that init_ uses when r is absent.
     */
    private void saveTrans(){
    	if( this.model() != null ){
            if (m_trans != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TRANS, m_trans, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_TRANS, this.model());
        	}           
        }
    }

    /**
     * Each save method from here down uses the same zero test for its own key. Changing a default
     * in init_ therefore needs the matching test changed here, or an absent key would load as a
     * value other than the one that was removed.
     */
    private void saveBeginStay(){
    	if( this.model() != null ){
            if (m_beginStay != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BEGIN_STAY, m_beginStay, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_BEGIN_STAY, this.model());
        	}           
        }
    }
    private void saveBeginStayRate(){
    	if( this.model() != null ){
            if (m_beginStayRate != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BEGIN_STAY_RATE, m_beginStayRate, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_BEGIN_STAY_RATE, this.model());
        	}           
        }
    }
    private void saveBeginStayDelta(){
    	if( this.model() != null ){
            if (m_beginStayDelta != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BEGIN_STAY_DELTA, m_beginStayDelta, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_BEGIN_STAY_DELTA, this.model());
        	}           
        }
    }
    private void saveBeginRun(){
    	if( this.model() != null ){
            if (m_beginRun != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BEGIN_RUN, m_beginRun, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_BEGIN_RUN, this.model());
        	}           
        }
    }
    private void saveBeginRunRate(){
    	if( this.model() != null ){
            if (m_beginRunRate != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BEGIN_RUN_RATE, m_beginRunRate, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_BEGIN_RUN_RATE, this.model());
        	}           
        }
    }
    private void saveBeginRunDelta(){
    	if( this.model() != null ){
            if (m_beginRunDelta != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_BEGIN_RUN_DELTA, m_beginRunDelta, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_BEGIN_RUN_DELTA, this.model());
        	}           
        }
    }
    
    /**
     * End group saves: the same zero rule applied to keys e0 to e5.
     */
    private void saveEndStay(){
    	if( this.model() != null ){
            if (m_endStay != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_END_STAY, m_endStay, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_END_STAY, this.model());
        	}           
        }
    }
    private void saveEndStayRate(){
    	if( this.model() != null ){
            if (m_endStayRate != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_END_STAY_RATE, m_endStayRate, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_END_STAY_RATE, this.model());
        	}           
        }
    }
    private void saveEndStayDelta(){
    	if( this.model() != null ){
            if (m_endStayDelta != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_END_STAY_DELTA, m_endStayDelta, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_END_STAY_DELTA, this.model());
        	}           
        }
    }
    private void saveEndRun(){
    	if( this.model() != null ){
            if (m_endRun != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_END_RUN, m_endRun, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_END_RUN, this.model());
        	}           
        }
    }
    private void saveEndRunRate(){
    	if( this.model() != null ){
            if (m_endRunRate != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_END_RUN_RATE, m_endRunRate, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_END_RUN_RATE, this.model());
        	}           
        }
    }
    private void saveEndRunDelta(){
    	if( this.model() != null ){
            if (m_endRunDelta != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_END_RUN_DELTA, m_endRunDelta, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_END_RUN_DELTA, this.model());
        	}           
        }
    }
    
    /**
     * Tail group saves: the same zero rule applied to keys t0 to t5.
     */
    private void saveTailStay(){
    	if( this.model() != null ){
            if (m_tailStay != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TAIL_STAY, m_tailStay, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_STAY, this.model());
        	}           
        }
    }
    private void saveTailStayRate(){
    	if( this.model() != null ){
            if (m_tailStayRate != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TAIL_STAY_RATE, m_tailStayRate, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_STAY_RATE, this.model());
        	}           
        }
    }
    private void saveTailStayDelta(){
    	if( this.model() != null ){
            if (m_tailStayDelta != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TAIL_STAY_DELTA, m_tailStayDelta, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_STAY_DELTA, this.model());
        	}           
        }
    }
    private void saveTailRun(){
    	if( this.model() != null ){
            if (m_tailRun != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TAIL_RUN, m_tailRun, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_RUN, this.model());
        	}           
        }
    }
    private void saveTailRunRate(){
    	if( this.model() != null ){
            if (m_tailRunRate != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TAIL_RUN_RATE, m_tailRunRate, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_RUN_RATE, this.model());
        	}           
        }
    }
    private void saveTailRunDelta(){
    	if( this.model() != null ){
            if (m_tailRunDelta != 0f) {
               	DrAcModel.setFloatPropertyForName(MODEL_PROPERTY_TAIL_RUN_DELTA, m_tailRunDelta, this.model());
            }else{	
            	// 0 は保存時にはno_valueにする
            	DrAcModel.removePropertyForName(MODEL_PROPERTY_TAIL_RUN_DELTA, this.model());
        	}           
        }
    }
    
    // 2つのインクカラーリストの等価性を確認
    private boolean checkEqualityOfInkColors(List<Integer> otherInkColors){
        
        // Starts as false, so a null list or a size mismatch returns false without entering the
        // loop.
        boolean result = false;
        
        if( otherInkColors != null ){
            // Example: [red, blue] against [red, blue] is true, against [blue, red] false, and
            // against [red] false. Two empty lists count as equal because the loop never runs.
            if( otherInkColors.size() == m_inkColors.size() ){
                
                int size = otherInkColors.size();
                
                result = true;
                for( int i = 0; i < size; i++ ){
                    
                    // Each pair is compared through DrUtColorUtility.checkEquality rather than ==,
                    // and the loop stops at the first mismatch.
                    if( ! DrUtColorUtility.checkEquality(otherInkColors.get(i), m_inkColors.get(i)) ){
                        
                        result = false;
                        break;
                    }
                }
            }
        }
        
        return result;
    }
}
