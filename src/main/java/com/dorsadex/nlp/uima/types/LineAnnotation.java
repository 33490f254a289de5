package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;

/** A text line of the document.
 * @generated */
public class LineAnnotation extends TagAnnotation {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(LineAnnotation.class);
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int type = typeIndexID;
  /** @generated
   * @return index of the type  
   */
  @Override
  public int getTypeIndexID() {return typeIndexID;}
 
  /** Never called.  Disable default constructor
   * @generated */
  protected LineAnnotation() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public LineAnnotation(int addr, TOP_Type type) {
    super(addr, type);
    readObject();
  }
  
  /** @generated
   * @param jcas JCas to which this Feature Structure belongs 
   */
  public LineAnnotation(JCas jcas) {
    super(jcas);
    readObject();   
  } 

  /** @generated
   * @param jcas JCas to which this Feature Structure belongs
   * @param begin offset to the begin spot in the SofA
   * @param end offset to the end spot in the SofA 
  */  
  public LineAnnotation(JCas jcas, int begin, int end) {
    super(jcas);
    setBegin(begin);
    setEnd(end);
    readObject();
  }   

  /** 
   * <!-- begin-user-doc -->
   * Write your own initialization here
   * <!-- end-user-doc -->
   *
   * @generated modifiable 
   */
  private void readObject() {/*default - does nothing empty block */}
     


  //*--------------*
  //* Feature: lineNumber

  /** getter for lineNumber - gets 0-based number of the line
   * @generated
   * @return value of the feature 
   */
  public int getLineNumber() {
    if (LineAnnotation_Type.featOkTst && ((LineAnnotation_Type)jcasType).casFeat_lineNumber == null)
      jcasType.jcas.throwFeatMissing("lineNumber", "com.dorsadex.nlp.uima.types.LineAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((LineAnnotation_Type)jcasType).casFeatCode_lineNumber);}
    
  /** setter for lineNumber - sets 0-based number of the line 
   * @generated
   * @param v value to set into the feature 
   */
  public void setLineNumber(int v) {
    if (LineAnnotation_Type.featOkTst && ((LineAnnotation_Type)jcasType).casFeat_lineNumber == null)
      jcasType.jcas.throwFeatMissing("lineNumber", "com.dorsadex.nlp.uima.types.LineAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((LineAnnotation_Type)jcasType).casFeatCode_lineNumber, v);}    


  //*--------------*
  //* Feature: pixelLeft

  /** getter for pixelLeft - gets left bound in pixels, -1 if unknown
   * @generated
   * @return value of the feature 
   */
  public int getPixelLeft() {
    if (LineAnnotation_Type.featOkTst && ((LineAnnotation_Type)jcasType).casFeat_pixelLeft == null)
      jcasType.jcas.throwFeatMissing("pixelLeft", "com.dorsadex.nlp.uima.types.LineAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((LineAnnotation_Type)jcasType).casFeatCode_pixelLeft);}
    
  /** setter for pixelLeft - sets left bound in pixels, -1 if unknown 
   * @generated
   * @param v value to set into the feature 
   */
  public void setPixelLeft(int v) {
    if (LineAnnotation_Type.featOkTst && ((LineAnnotation_Type)jcasType).casFeat_pixelLeft == null)
      jcasType.jcas.throwFeatMissing("pixelLeft", "com.dorsadex.nlp.uima.types.LineAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((LineAnnotation_Type)jcasType).casFeatCode_pixelLeft, v);}    


  //*--------------*
  //* Feature: pixelTop

  /** getter for pixelTop - gets top bound in pixels, -1 if unknown
   * @generated
   * @return value of the feature 
   */
  public int getPixelTop() {
    if (LineAnnotation_Type.featOkTst && ((LineAnnotation_Type)jcasType).casFeat_pixelTop == null)
      jcasType.jcas.throwFeatMissing("pixelTop", "com.dorsadex.nlp.uima.types.LineAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((LineAnnotation_Type)jcasType).casFeatCode_pixelTop);}
    
  /** setter for pixelTop - sets top bound in pixels, -1 if unknown 
   * @generated
   * @param v value to set into the feature 
   */
  public void setPixelTop(int v) {
    if (LineAnnotation_Type.featOkTst && ((LineAnnotation_Type)jcasType).casFeat_pixelTop == null)
      jcasType.jcas.throwFeatMissing("pixelTop", "com.dorsadex.nlp.uima.types.LineAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((LineAnnotation_Type)jcasType).casFeatCode_pixelTop, v);}    


  //*--------------*
  //* Feature: pixelRight

  /** getter for pixelRight - gets right bound in pixels, -1 if unknown
   * @generated
   * @return value of the feature 
   */
  public int getPixelRight() {
    if (LineAnnotation_Type.featOkTst && ((LineAnnotation_Type)jcasType).casFeat_pixelRight == null)
      jcasType.jcas.throwFeatMissing("pixelRight", "com.dorsadex.nlp.uima.types.LineAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((LineAnnotation_Type)jcasType).casFeatCode_pixelRight);}
    
  /** setter for pixelRight - sets right bound in pixels, -1 if unknown 
   * @generated
   * @param v value to set into the feature 
   */
  public void setPixelRight(int v) {
    if (LineAnnotation_Type.featOkTst && ((LineAnnotation_Type)jcasType).casFeat_pixelRight == null)
      jcasType.jcas.throwFeatMissing("pixelRight", "com.dorsadex.nlp.uima.types.LineAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((LineAnnotation_Type)jcasType).casFeatCode_pixelRight, v);}    


  //*--------------*
  //* Feature: pixelBottom

  /** getter for pixelBottom - gets bottom bound in pixels, -1 if unknown
   * @generated
   * @return value of the feature 
   */
  public int getPixelBottom() {
    if (LineAnnotation_Type.featOkTst && ((LineAnnotation_Type)jcasType).casFeat_pixelBottom == null)
      jcasType.jcas.throwFeatMissing("pixelBottom", "com.dorsadex.nlp.uima.types.LineAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((LineAnnotation_Type)jcasType).casFeatCode_pixelBottom);}
    
  /** setter for pixelBottom - sets bottom bound in pixels, -1 if unknown 
   * @generated
   * @param v value to set into the feature 
   */
  public void setPixelBottom(int v) {
    if (LineAnnotation_Type.featOkTst && ((LineAnnotation_Type)jcasType).casFeat_pixelBottom == null)
      jcasType.jcas.throwFeatMissing("pixelBottom", "com.dorsadex.nlp.uima.types.LineAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((LineAnnotation_Type)jcasType).casFeatCode_pixelBottom, v);}    


  //*--------------*
  //* Feature: baseline

  /** getter for baseline - gets baseline in pixels, -1 if unknown
   * @generated
   * @return value of the feature 
   */
  public int getBaseline() {
    if (LineAnnotation_Type.featOkTst && ((LineAnnotation_Type)jcasType).casFeat_baseline == null)
      jcasType.jcas.throwFeatMissing("baseline", "com.dorsadex.nlp.uima.types.LineAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((LineAnnotation_Type)jcasType).casFeatCode_baseline);}
    
  /** setter for baseline - sets baseline in pixels, -1 if unknown 
   * @generated
   * @param v value to set into the feature 
   */
  public void setBaseline(int v) {
    if (LineAnnotation_Type.featOkTst && ((LineAnnotation_Type)jcasType).casFeat_baseline == null)
      jcasType.jcas.throwFeatMissing("baseline", "com.dorsadex.nlp.uima.types.LineAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((LineAnnotation_Type)jcasType).casFeatCode_baseline, v);}    
  }

