package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;

/** A page of the document.
 * @generated */
public class PageAnnotation extends TagAnnotation {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(PageAnnotation.class);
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
  protected PageAnnotation() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public PageAnnotation(int addr, TOP_Type type) {
    super(addr, type);
    readObject();
  }
  
  /** @generated
   * @param jcas JCas to which this Feature Structure belongs 
   */
  public PageAnnotation(JCas jcas) {
    super(jcas);
    readObject();   
  } 

  /** @generated
   * @param jcas JCas to which this Feature Structure belongs
   * @param begin offset to the begin spot in the SofA
   * @param end offset to the end spot in the SofA 
  */  
  public PageAnnotation(JCas jcas, int begin, int end) {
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
  //* Feature: pageNumber

  /** getter for pageNumber - gets 0-based number of the page
   * @generated
   * @return value of the feature 
   */
  public int getPageNumber() {
    if (PageAnnotation_Type.featOkTst && ((PageAnnotation_Type)jcasType).casFeat_pageNumber == null)
      jcasType.jcas.throwFeatMissing("pageNumber", "com.dorsadex.nlp.uima.types.PageAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((PageAnnotation_Type)jcasType).casFeatCode_pageNumber);}
    
  /** setter for pageNumber - sets 0-based number of the page 
   * @generated
   * @param v value to set into the feature 
   */
  public void setPageNumber(int v) {
    if (PageAnnotation_Type.featOkTst && ((PageAnnotation_Type)jcasType).casFeat_pageNumber == null)
      jcasType.jcas.throwFeatMissing("pageNumber", "com.dorsadex.nlp.uima.types.PageAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((PageAnnotation_Type)jcasType).casFeatCode_pageNumber, v);}    


  //*--------------*
  //* Feature: pixelLeft

  /** getter for pixelLeft - gets left bound in pixels
   * @generated
   * @return value of the feature 
   */
  public int getPixelLeft() {
    if (PageAnnotation_Type.featOkTst && ((PageAnnotation_Type)jcasType).casFeat_pixelLeft == null)
      jcasType.jcas.throwFeatMissing("pixelLeft", "com.dorsadex.nlp.uima.types.PageAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((PageAnnotation_Type)jcasType).casFeatCode_pixelLeft);}
    
  /** setter for pixelLeft - sets left bound in pixels 
   * @generated
   * @param v value to set into the feature 
   */
  public void setPixelLeft(int v) {
    if (PageAnnotation_Type.featOkTst && ((PageAnnotation_Type)jcasType).casFeat_pixelLeft == null)
      jcasType.jcas.throwFeatMissing("pixelLeft", "com.dorsadex.nlp.uima.types.PageAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((PageAnnotation_Type)jcasType).casFeatCode_pixelLeft, v);}    


  //*--------------*
  //* Feature: pixelTop

  /** getter for pixelTop - gets top bound in pixels
   * @generated
   * @return value of the feature 
   */
  public int getPixelTop() {
    if (PageAnnotation_Type.featOkTst && ((PageAnnotation_Type)jcasType).casFeat_pixelTop == null)
      jcasType.jcas.throwFeatMissing("pixelTop", "com.dorsadex.nlp.uima.types.PageAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((PageAnnotation_Type)jcasType).casFeatCode_pixelTop);}
    
  /** setter for pixelTop - sets top bound in pixels 
   * @generated
   * @param v value to set into the feature 
   */
  public void setPixelTop(int v) {
    if (PageAnnotation_Type.featOkTst && ((PageAnnotation_Type)jcasType).casFeat_pixelTop == null)
      jcasType.jcas.throwFeatMissing("pixelTop", "com.dorsadex.nlp.uima.types.PageAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((PageAnnotation_Type)jcasType).casFeatCode_pixelTop, v);}    


  //*--------------*
  //* Feature: pixelRight

  /** getter for pixelRight - gets right bound in pixels
   * @generated
   * @return value of the feature 
   */
  public int getPixelRight() {
    if (PageAnnotation_Type.featOkTst && ((PageAnnotation_Type)jcasType).casFeat_pixelRight == null)
      jcasType.jcas.throwFeatMissing("pixelRight", "com.dorsadex.nlp.uima.types.PageAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((PageAnnotation_Type)jcasType).casFeatCode_pixelRight);}
    
  /** setter for pixelRight - sets right bound in pixels 
   * @generated
   * @param v value to set into the feature 
   */
  public void setPixelRight(int v) {
    if (PageAnnotation_Type.featOkTst && ((PageAnnotation_Type)jcasType).casFeat_pixelRight == null)
      jcasType.jcas.throwFeatMissing("pixelRight", "com.dorsadex.nlp.uima.types.PageAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((PageAnnotation_Type)jcasType).casFeatCode_pixelRight, v);}    


  //*--------------*
  //* Feature: pixelBottom

  /** getter for pixelBottom - gets bottom bound in pixels
   * @generated
   * @return value of the feature 
   */
  public int getPixelBottom() {
    if (PageAnnotation_Type.featOkTst && ((PageAnnotation_Type)jcasType).casFeat_pixelBottom == null)
      jcasType.jcas.throwFeatMissing("pixelBottom", "com.dorsadex.nlp.uima.types.PageAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((PageAnnotation_Type)jcasType).casFeatCode_pixelBottom);}
    
  /** setter for pixelBottom - sets bottom bound in pixels 
   * @generated
   * @param v value to set into the feature 
   */
  public void setPixelBottom(int v) {
    if (PageAnnotation_Type.featOkTst && ((PageAnnotation_Type)jcasType).casFeat_pixelBottom == null)
      jcasType.jcas.throwFeatMissing("pixelBottom", "com.dorsadex.nlp.uima.types.PageAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((PageAnnotation_Type)jcasType).casFeatCode_pixelBottom, v);}    
  }

