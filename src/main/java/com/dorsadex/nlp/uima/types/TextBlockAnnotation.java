package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.FSArray;
import org.apache.uima.jcas.cas.TOP_Type;
import org.cleartk.score.type.ScoredAnnotation;

/** Representation of a single text block in a page of a document.
 * Has a list of child text blocks.
 */
public class TextBlockAnnotation extends ScoredAnnotation {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(TextBlockAnnotation.class);
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int type = typeIndexID;
  /** @generated
   * @ordered 
   */
  @Override
  public int getTypeIndexID() {return typeIndexID;}
 
  /** Never called.  Disable default constructor
   * @generated
   */
  protected TextBlockAnnotation() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public TextBlockAnnotation(int addr, TOP_Type type) {
    super(addr, type);
  }
  
  /** @generated
   * @param jcas JCas to which this Feature Structure belongs 
   */
  public TextBlockAnnotation(JCas jcas) {
    super(jcas);
  }

  /** @generated
   * @param jcas JCas to which this Feature Structure belongs
   * @param begin offset to the begin spot in the SofA
   * @param end offset to the end spot in the SofA 
   */  
  public TextBlockAnnotation(JCas jcas, int begin, int end) {
    super(jcas);
    setBegin(begin);
    setEnd(end);
  }

  /** Does nothing
   * @generated
   */
  private static void readObject() {/* intentionally empty block */}
    
  //*--------------*
  //* Feature: children

  /** getter for children - gets 
   * @generated
   * @return value of the feature 
   */
  public FSArray getChildren() {
    if (TextBlockAnnotation_Type.featOkTst && ((TextBlockAnnotation_Type)jcasType).childrenFeature == null)
      jcasType.jcas.throwFeatMissing("children", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    return (FSArray)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((TextBlockAnnotation_Type)jcasType).childrenCode)));}
    
  /** setter for children - sets  
   * @generated
   * @param v value to set into the feature 
   */
  public void setChildren(FSArray v) {
    if (TextBlockAnnotation_Type.featOkTst && ((TextBlockAnnotation_Type)jcasType).childrenFeature == null)
      jcasType.jcas.throwFeatMissing("children", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    jcasType.ll_cas.ll_setRefValue(addr, ((TextBlockAnnotation_Type)jcasType).childrenCode, jcasType.ll_cas.ll_getFSRef(v));}
    
  /** indexed getter for children - gets an indexed value - 
   * @generated
   * @param i index in the array to get
   * @return value of the element at index i 
   */
  public TextBlockAnnotation getChildren(int i) {
    if (TextBlockAnnotation_Type.featOkTst && ((TextBlockAnnotation_Type)jcasType).childrenFeature == null)
      jcasType.jcas.throwFeatMissing("children", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((TextBlockAnnotation_Type)jcasType).childrenCode), i);
    return (TextBlockAnnotation)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((TextBlockAnnotation_Type)jcasType).childrenCode), i)));}

  /** indexed setter for children - sets an indexed value - 
   * @generated
   * @param i index in the array to set
   * @param v value to set into the array 
   */
  public void setChildren(int i, TextBlockAnnotation v) { 
    if (TextBlockAnnotation_Type.featOkTst && ((TextBlockAnnotation_Type)jcasType).childrenFeature == null)
      jcasType.jcas.throwFeatMissing("children", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((TextBlockAnnotation_Type)jcasType).childrenCode), i);
    jcasType.ll_cas.ll_setRefArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((TextBlockAnnotation_Type)jcasType).childrenCode), i, jcasType.ll_cas.ll_getFSRef(v));}
   
    
  //*--------------*
  //* Feature: pageNumber

  /** getter for pageNumber - gets page number
   * @generated
   * @return value of the feature 
   */
  public int getPageNumber() {
    if (TextBlockAnnotation_Type.featOkTst && ((TextBlockAnnotation_Type)jcasType).pageNumberFeature == null)
      jcasType.jcas.throwFeatMissing("pageNumber", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((TextBlockAnnotation_Type)jcasType).pageNumberCode);}
    
  /** setter for pageNumber - sets page number 
   * @generated
   * @param v value to set into the feature 
   */
  public void setPageNumber(int v) {
    if (TextBlockAnnotation_Type.featOkTst && ((TextBlockAnnotation_Type)jcasType).pageNumberFeature == null)
      jcasType.jcas.throwFeatMissing("pageNumber", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((TextBlockAnnotation_Type)jcasType).pageNumberCode, v);}    
   
    
  //*--------------*
  //* Feature: pixelLeft

  /** getter for pixelLeft - gets X coordinate of top-left corner
   * @generated
   * @return value of the feature 
   */
  public int getPixelLeft() {
    if (TextBlockAnnotation_Type.featOkTst && ((TextBlockAnnotation_Type)jcasType).pixelLeftFeature == null)
      jcasType.jcas.throwFeatMissing("pixelLeft", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((TextBlockAnnotation_Type)jcasType).pixelLeftCode);}
    
  /** setter for pixelLeft - sets X coordinate of top-left corner 
   * @generated
   * @param v value to set into the feature 
   */
  public void setPixelLeft(int v) {
    if (TextBlockAnnotation_Type.featOkTst && ((TextBlockAnnotation_Type)jcasType).pixelLeftFeature == null)
      jcasType.jcas.throwFeatMissing("pixelLeft", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((TextBlockAnnotation_Type)jcasType).pixelLeftCode, v);}    
   
    
  //*--------------*
  //* Feature: pixelTop

  /** getter for pixelTop - gets Y coordinate of top-left corner
   * @generated
   * @return value of the feature 
   */
  public int getPixelTop() {
    if (TextBlockAnnotation_Type.featOkTst && ((TextBlockAnnotation_Type)jcasType).pixelTopFeature == null)
      jcasType.jcas.throwFeatMissing("pixelTop", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((TextBlockAnnotation_Type)jcasType).pixelTopCode);}
    
  /** setter for pixelTop - sets Y coordinate of top-left corner 
   * @generated
   * @param v value to set into the feature 
   */
  public void setPixelTop(int v) {
    if (TextBlockAnnotation_Type.featOkTst && ((TextBlockAnnotation_Type)jcasType).pixelTopFeature == null)
      jcasType.jcas.throwFeatMissing("pixelTop", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((TextBlockAnnotation_Type)jcasType).pixelTopCode, v);}    
   
    
  //*--------------*
  //* Feature: pixelRight

  /** getter for pixelRight - gets X coordinate of bottom-right corner
   * @generated
   * @return value of the feature 
   */
  public int getPixelRight() {
    if (TextBlockAnnotation_Type.featOkTst && ((TextBlockAnnotation_Type)jcasType).pixelRightFeature == null)
      jcasType.jcas.throwFeatMissing("pixelRight", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((TextBlockAnnotation_Type)jcasType).pixelRightCode);}
    
  /** setter for pixelRight - sets X coordinate of bottom-right corner 
   * @generated
   * @param v value to set into the feature 
   */
  public void setPixelRight(int v) {
    if (TextBlockAnnotation_Type.featOkTst && ((TextBlockAnnotation_Type)jcasType).pixelRightFeature == null)
      jcasType.jcas.throwFeatMissing("pixelRight", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((TextBlockAnnotation_Type)jcasType).pixelRightCode, v);}    
   
    
  //*--------------*
  //* Feature: pixelBottom

  /** getter for pixelBottom - gets Y coordinate of bottom-right corner
   * @generated
   * @return value of the feature 
   */
  public int getPixelBottom() {
    if (TextBlockAnnotation_Type.featOkTst && ((TextBlockAnnotation_Type)jcasType).pixelBottomFeature == null)
      jcasType.jcas.throwFeatMissing("pixelBottom", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((TextBlockAnnotation_Type)jcasType).pixelBottomCode);}
    
  /** setter for pixelBottom - sets Y coordinate of bottom-right corner 
   * @generated
   * @param v value to set into the feature 
   */
  public void setPixelBottom(int v) {
    if (TextBlockAnnotation_Type.featOkTst && ((TextBlockAnnotation_Type)jcasType).pixelBottomFeature == null)
      jcasType.jcas.throwFeatMissing("pixelBottom", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((TextBlockAnnotation_Type)jcasType).pixelBottomCode, v);}    
   
    
  //*--------------*
  //* Feature: blockType

  /** getter for blockType - gets type of the text block
   * @generated
   * @return value of the feature 
   */
  public String getBlockType() {
    if (TextBlockAnnotation_Type.featOkTst && ((TextBlockAnnotation_Type)jcasType).blockTypeFeature == null)
      jcasType.jcas.throwFeatMissing("blockType", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    return jcasType.ll_cas.ll_getStringValue(addr, ((TextBlockAnnotation_Type)jcasType).blockTypeCode);}
    
  /** setter for blockType - sets type of the text block 
   * @generated
   * @param v value to set into the feature 
   */
  public void setBlockType(String v) {
    if (TextBlockAnnotation_Type.featOkTst && ((TextBlockAnnotation_Type)jcasType).blockTypeFeature == null)
      jcasType.jcas.throwFeatMissing("blockType", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    jcasType.ll_cas.ll_setStringValue(addr, ((TextBlockAnnotation_Type)jcasType).blockTypeCode, v);}    
  }
