package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;

/** Base extraction tag annotation.
 * @generated */
public class BaseExtractionTagAnnotation extends TagAnnotation {
  /** @generated
   * @ordered 
   */
  @Override
  public int getTypeIndexID() {return typeIndexID;}
 
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(BaseExtractionTagAnnotation.class);
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int type = typeIndexID;
 
  /** Never called.  Disable default constructor
   * @generated */
  protected BaseExtractionTagAnnotation() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated */
  public BaseExtractionTagAnnotation(int addr, TOP_Type type) {
    super(addr, type);
  }
  
  /** @generated */
  public BaseExtractionTagAnnotation(JCas jcas) {
    super(jcas);
  }
  
  /** @generated modifiable */
  public BaseExtractionTagAnnotation(JCas jcas, int begin, int end) {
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
  //* Feature: estimatedAccuracy

  /** getter for estimatedAccuracy - gets the estimated accuracy
   * @generated
   * @return value of the feature 
   */
  public double getEstimatedAccuracy() { if (BaseExtractionTagAnnotation_Type.featOkTst && ((BaseExtractionTagAnnotation_Type)jcasType).casFeat_estimatedAccuracy == null) jcasType.jcas.throwFeatMissing("estimatedAccuracy", "com.dorsadex.nlp.uima.types.BaseExtractionTagAnnotation");
    return jcasType.ll_cas.ll_getDoubleValue(addr, ((BaseExtractionTagAnnotation_Type)jcasType).casFeatCode_estimatedAccuracy);}
    
  /** setter for estimatedAccuracy - sets the estimated accuracy 
   * @generated
   * @param v value to set into the feature 
   */
  public void setEstimatedAccuracy(double v) {
    if (BaseExtractionTagAnnotation_Type.featOkTst && ((BaseExtractionTagAnnotation_Type)jcasType).casFeat_estimatedAccuracy == null) jcasType.jcas.throwFeatMissing("estimatedAccuracy", "com.dorsadex.nlp.uima.types.BaseExtractionTagAnnotation");
    jcasType.ll_cas.ll_setDoubleValue(addr, ((BaseExtractionTagAnnotation_Type)jcasType).casFeatCode_estimatedAccuracy, v);}    
  }
