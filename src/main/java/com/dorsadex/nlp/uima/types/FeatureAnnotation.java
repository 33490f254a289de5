package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.apache.uima.jcas.tcas.Annotation;

/** A ready-made feature for the annotated span.
 * @generated */
public class FeatureAnnotation extends Annotation {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(FeatureAnnotation.class);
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
  protected FeatureAnnotation() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public FeatureAnnotation(int addr, TOP_Type type) {
    super(addr, type);
    readObject();
  }
  
  /** @generated
   * @param jcas JCas to which this Feature Structure belongs 
   */
  public FeatureAnnotation(JCas jcas) {
    super(jcas);
    readObject();   
  } 

  /** @generated
   * @param jcas JCas to which this Feature Structure belongs
   * @param begin offset to the begin spot in the SofA
   * @param end offset to the end spot in the SofA 
  */  
  public FeatureAnnotation(JCas jcas, int begin, int end) {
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
  //* Feature: name

  /** getter for name - gets the feature name
   * @generated
   * @return value of the feature 
   */
  public String getName() {
    if (FeatureAnnotation_Type.featOkTst && ((FeatureAnnotation_Type)jcasType).casFeat_name == null)
      jcasType.jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.FeatureAnnotation");
    return jcasType.ll_cas.ll_getStringValue(addr, ((FeatureAnnotation_Type)jcasType).casFeatCode_name);}
    
  /** setter for name - sets the feature name 
   * @generated
   * @param v value to set into the feature 
   */
  public void setName(String v) {
    if (FeatureAnnotation_Type.featOkTst && ((FeatureAnnotation_Type)jcasType).casFeat_name == null)
      jcasType.jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.FeatureAnnotation");
    jcasType.ll_cas.ll_setStringValue(addr, ((FeatureAnnotation_Type)jcasType).casFeatCode_name, v);}    


  //*--------------*
  //* Feature: value

  /** getter for value - gets the feature value
   * @generated
   * @return value of the feature 
   */
  public String getValue() {
    if (FeatureAnnotation_Type.featOkTst && ((FeatureAnnotation_Type)jcasType).casFeat_value == null)
      jcasType.jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.FeatureAnnotation");
    return jcasType.ll_cas.ll_getStringValue(addr, ((FeatureAnnotation_Type)jcasType).casFeatCode_value);}
    
  /** setter for value - sets the feature value 
   * @generated
   * @param v value to set into the feature 
   */
  public void setValue(String v) {
    if (FeatureAnnotation_Type.featOkTst && ((FeatureAnnotation_Type)jcasType).casFeat_value == null)
      jcasType.jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.FeatureAnnotation");
    jcasType.ll_cas.ll_setStringValue(addr, ((FeatureAnnotation_Type)jcasType).casFeatCode_value, v);}    
  }

