package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.FSArray;
import org.apache.uima.jcas.cas.TOP_Type;
import org.cleartk.ne.type.Chunk;

/** @generated */
public class K1FootnoteAnnotation extends Chunk {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(K1FootnoteAnnotation.class);
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int type = typeIndexID;
  /** @generated  */
  @Override
  public              int getTypeIndexID() {return typeIndexID;}
 
  /** Never called.  Disable default constructor
   * @generated */
  protected K1FootnoteAnnotation() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public K1FootnoteAnnotation(int addr, TOP_Type type) {
    super(addr, type);
  }
  
  /** @generated */
  public K1FootnoteAnnotation(JCas jcas) {
    super(jcas);
  } 

  /** @generated */  
  public K1FootnoteAnnotation(JCas jcas, int begin, int end) {
    super(jcas);
    setBegin(begin);
    setEnd(end);
  }   

  /** Empty hook, not called.
   *  
   * @generated */
  private static void readObject() {/*default - does nothing empty block */}
     
 
    
  //*--------------*
  //* Feature: boxCode

  /** getter for boxCode - gets 
   * @generated
   * @return value of the feature 
   */
  public Chunk getBoxCode() {
    if (K1FootnoteAnnotation_Type.featOkTst && ((K1FootnoteAnnotation_Type)jcasType).casFeat_boxCode == null)
      jcasType.jcas.throwFeatMissing("boxCode", "com.dorsadex.nlp.uima.types.K1FootnoteAnnotation");
    return (Chunk)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((K1FootnoteAnnotation_Type)jcasType).casFeatCode_boxCode)));}
    
  /** setter for boxCode - sets  
   * @generated
   * @param v value to set into the feature 
   */
  public void setBoxCode(Chunk v) {
    if (K1FootnoteAnnotation_Type.featOkTst && ((K1FootnoteAnnotation_Type)jcasType).casFeat_boxCode == null)
      jcasType.jcas.throwFeatMissing("boxCode", "com.dorsadex.nlp.uima.types.K1FootnoteAnnotation");
    jcasType.ll_cas.ll_setRefValue(addr, ((K1FootnoteAnnotation_Type)jcasType).casFeatCode_boxCode, jcasType.ll_cas.ll_getFSRef(v));}    
   
    
  //*--------------*
  //* Feature: lines

  /** getter for lines - gets 
   * @generated
   * @return value of the feature 
   */
  public FSArray getLines() {
    if (K1FootnoteAnnotation_Type.featOkTst && ((K1FootnoteAnnotation_Type)jcasType).casFeat_lines == null)
      jcasType.jcas.throwFeatMissing("lines", "com.dorsadex.nlp.uima.types.K1FootnoteAnnotation");
    return (FSArray)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((K1FootnoteAnnotation_Type)jcasType).casFeatCode_lines)));}
    
  /** setter for lines - sets  
   * @generated
   * @param v value to set into the feature 
   */
  public void setLines(FSArray v) {
    if (K1FootnoteAnnotation_Type.featOkTst && ((K1FootnoteAnnotation_Type)jcasType).casFeat_lines == null)
      jcasType.jcas.throwFeatMissing("lines", "com.dorsadex.nlp.uima.types.K1FootnoteAnnotation");
    jcasType.ll_cas.ll_setRefValue(addr, ((K1FootnoteAnnotation_Type)jcasType).casFeatCode_lines, jcasType.ll_cas.ll_getFSRef(v));}    
    
  /** indexed getter for lines - gets an indexed value - 
   * @generated
   * @param i index in the array to get
   * @return value of the element at index i 
   */
  public K1FootnoteLine getLines(int i) {
    if (K1FootnoteAnnotation_Type.featOkTst && ((K1FootnoteAnnotation_Type)jcasType).casFeat_lines == null)
      jcasType.jcas.throwFeatMissing("lines", "com.dorsadex.nlp.uima.types.K1FootnoteAnnotation");
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((K1FootnoteAnnotation_Type)jcasType).casFeatCode_lines), i);
    return (K1FootnoteLine)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((K1FootnoteAnnotation_Type)jcasType).casFeatCode_lines), i)));}

  /** indexed setter for lines - sets an indexed value - 
   * @generated
   * @param i index in the array to set
   * @param v value to set into the array 
   */
  public void setLines(int i, K1FootnoteLine v) { 
    if (K1FootnoteAnnotation_Type.featOkTst && ((K1FootnoteAnnotation_Type)jcasType).casFeat_lines == null)
      jcasType.jcas.throwFeatMissing("lines", "com.dorsadex.nlp.uima.types.K1FootnoteAnnotation");
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((K1FootnoteAnnotation_Type)jcasType).casFeatCode_lines), i);
    jcasType.ll_cas.ll_setRefArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((K1FootnoteAnnotation_Type)jcasType).casFeatCode_lines), i, jcasType.ll_cas.ll_getFSRef(v));}
  }
