package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.cleartk.score.type.ScoredAnnotation;

/**
 * A result from CheckerModel tagger
 * @generated */
public class CheckerModelResult extends ScoredAnnotation {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(CheckerModelResult.class);
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int type = typeIndexID;
  /** @generated
   * @return index of the type  
   */
  @Override
  public              int getTypeIndexID() {return typeIndexID;}
 
  /** Disable default constructor
   * @generated */
  protected CheckerModelResult() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public CheckerModelResult(int addr, TOP_Type type) {
    super(addr, type);
  }
  
  /** @generated
   * @param jcas JCas to which this Feature Structure belongs 
   */
  public CheckerModelResult(JCas jcas) {
    super(jcas);
  }  
   
  /** @generated
   * @param jcas JCas to which this Feature Structure belongs
   * @param begin offset to the start of the annotation
   * @param end offset to the end of the annotation
   */
   public CheckerModelResult(JCas jcas, int begin, int end) {
    super(jcas);
    setBegin(begin);
    setEnd(end);
  }

  /** Intentionally does nothing */
  private static void unused() {
  }

  //*
  //* Feature: name

  /** getter for name
   * @generated
   * @return value of the feature 
   */
  public String getName() {
    if (CheckerModelResult_Type.featOkTst && ((CheckerModelResult_Type)jcasType).casFeat_name == null)
      jcasType.jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.CheckerModelResult");
    return jcasType.ll_cas.ll_getStringValue(addr, ((CheckerModelResult_Type)jcasType).casFeatCode_name);}
    
  /** setter for name
   * @generated
   * @param v value to set into the feature 
   */
  public void setName(String v) {
    if (CheckerModelResult_Type.featOkTst && ((CheckerModelResult_Type)jcasType).casFeat_name == null)
      jcasType.jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.CheckerModelResult");
    jcasType.ll_cas.ll_setStringValue(addr, ((CheckerModelResult_Type)jcasType).casFeatCode_name, v);}    
   
    
  //*
  //* Feature: value

  /** getter for value
   * @generated
   * @return value of the feature 
   */
  public String getValue() {
    if (CheckerModelResult_Type.featOkTst && ((CheckerModelResult_Type)jcasType).casFeat_value == null)
      jcasType.jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.CheckerModelResult");
    return jcasType.ll_cas.ll_getStringValue(addr, ((CheckerModelResult_Type)jcasType).casFeatCode_value);}
    
  /** setter for value
   * @generated
   * @param v value to set into the feature 
   */
  public void setValue(String v) {
    if (CheckerModelResult_Type.featOkTst && ((CheckerModelResult_Type)jcasType).casFeat_value == null)
      jcasType.jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.CheckerModelResult");
    jcasType.ll_cas.ll_setStringValue(addr, ((CheckerModelResult_Type)jcasType).casFeatCode_value, v);}    
  }
