package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.apache.uima.jcas.tcas.Annotation;

/** An extraction candidate for the given field
 * @generated */
public class CandidateAnnotation extends Annotation {
  /** @generated
   * @ordered 
   */
  @Override
  public int getTypeIndexID() {return typeIndexID;}
 
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(CandidateAnnotation.class);
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int type = typeIndexID;
 
  /** Never called.  Disable default constructor
   * @generated */
  protected CandidateAnnotation() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated */
  public CandidateAnnotation(int addr, TOP_Type type) {
    super(addr, type);
  }
  
  /** @generated */
  public CandidateAnnotation(JCas jcas) {
    super(jcas);
  }
  
  /** @generated modifiable */
  public CandidateAnnotation(JCas jcas, int begin, int end) {
    super(jcas);
    setBegin(begin);
    setEnd(end);
  }   

  /**
   * Empty placeholder for custom initialization; not called.
   *
   * @generated modifiable
   */
  private static void readObject() {/*default - does nothing empty block */}
     
 
    


  //*--------------*
  //* Feature: fieldType

  /** getter for fieldType - gets the field type
   * @generated
   * @return value of the feature 
   */
  public String getFieldType() { if (CandidateAnnotation_Type.featOkTst && ((CandidateAnnotation_Type)jcasType).casFeat_fieldType == null) jcasType.jcas.throwFeatMissing("fieldType", "com.dorsadex.nlp.uima.types.CandidateAnnotation");
    return jcasType.ll_cas.ll_getStringValue(addr, ((CandidateAnnotation_Type)jcasType).casFeatCode_fieldType);}
    
  /** setter for fieldType - sets the field type 
   * @generated
   * @param v value to set into the feature 
   */
  public void setFieldType(String v) {
    if (CandidateAnnotation_Type.featOkTst && ((CandidateAnnotation_Type)jcasType).casFeat_fieldType == null) jcasType.jcas.throwFeatMissing("fieldType", "com.dorsadex.nlp.uima.types.CandidateAnnotation");
    jcasType.ll_cas.ll_setStringValue(addr, ((CandidateAnnotation_Type)jcasType).casFeatCode_fieldType, v);}    
  }
