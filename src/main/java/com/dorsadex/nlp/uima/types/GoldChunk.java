package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.apache.uima.jcas.tcas.Annotation;

/** @generated */
public class GoldChunk extends Annotation {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(GoldChunk.class);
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
  protected GoldChunk() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public GoldChunk(int addr, TOP_Type type) {
    super(addr, type);
  }
  
  /** @generated */
  public GoldChunk(JCas jcas) {
    super(jcas);
  } 

  /** @generated */  
  public GoldChunk(JCas jcas, int begin, int end) {
    super(jcas);
    setBegin(begin);
    setEnd(end);
  }   

  /** Empty hook, not called.
   *  
   * @generated */
  private static void readObject() {/*default - does nothing empty block */}
     
 
    
  //*--------------*
  //* Feature: name

  /** getter for name - gets 
   * @generated
   * @return value of the feature 
   */
  public String getName() {
    if (GoldChunk_Type.featOkTst && ((GoldChunk_Type)jcasType).casFeat_name == null)
      jcasType.jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.GoldChunk");
    return jcasType.ll_cas.ll_getStringValue(addr, ((GoldChunk_Type)jcasType).casFeatCode_name);}
    
  /** setter for name - sets  
   * @generated
   * @param v value to set into the feature 
   */
  public void setName(String v) {
    if (GoldChunk_Type.featOkTst && ((GoldChunk_Type)jcasType).casFeat_name == null)
      jcasType.jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.GoldChunk");
    jcasType.ll_cas.ll_setStringValue(addr, ((GoldChunk_Type)jcasType).casFeatCode_name, v);}    
   
    
  //*--------------*
  //* Feature: value

  /** getter for value - gets 
   * @generated
   * @return value of the feature 
   */
  public String getValue() {
    if (GoldChunk_Type.featOkTst && ((GoldChunk_Type)jcasType).casFeat_value == null)
      jcasType.jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.GoldChunk");
    return jcasType.ll_cas.ll_getStringValue(addr, ((GoldChunk_Type)jcasType).casFeatCode_value);}
    
  /** setter for value - sets  
   * @generated
   * @param v value to set into the feature 
   */
  public void setValue(String v) {
    if (GoldChunk_Type.featOkTst && ((GoldChunk_Type)jcasType).casFeat_value == null)
      jcasType.jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.GoldChunk");
    jcasType.ll_cas.ll_setStringValue(addr, ((GoldChunk_Type)jcasType).casFeatCode_value, v);}    
  }
