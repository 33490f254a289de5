package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.cleartk.ne.type.Chunk;
import org.cleartk.score.type.ScoredAnnotation;

/** @generated */
public class K1FootnoteLine extends ScoredAnnotation {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(K1FootnoteLine.class);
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
  protected K1FootnoteLine() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public K1FootnoteLine(int addr, TOP_Type type) {
    super(addr, type);
  }
  
  /** @generated */
  public K1FootnoteLine(JCas jcas) {
    super(jcas);
  } 

  /** @generated */  
  public K1FootnoteLine(JCas jcas, int begin, int end) {
    super(jcas);
    setBegin(begin);
    setEnd(end);
  }   

  /** Empty hook, not called.
   *  
   * @generated */
  private static void readObject() {/*default - does nothing empty block */}
     
 
    
  //*--------------*
  //* Feature: label

  /** getter for label - gets 
   * @generated
   * @return value of the feature 
   */
  public Chunk getLabel() {
    if (K1FootnoteLine_Type.featOkTst && ((K1FootnoteLine_Type)jcasType).casFeat_label == null)
      jcasType.jcas.throwFeatMissing("label", "com.dorsadex.nlp.uima.types.K1FootnoteLine");
    return (Chunk)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((K1FootnoteLine_Type)jcasType).casFeatCode_label)));}
    
  /** setter for label - sets  
   * @generated
   * @param v value to set into the feature 
   */
  public void setLabel(Chunk v) {
    if (K1FootnoteLine_Type.featOkTst && ((K1FootnoteLine_Type)jcasType).casFeat_label == null)
      jcasType.jcas.throwFeatMissing("label", "com.dorsadex.nlp.uima.types.K1FootnoteLine");
    jcasType.ll_cas.ll_setRefValue(addr, ((K1FootnoteLine_Type)jcasType).casFeatCode_label, jcasType.ll_cas.ll_getFSRef(v));}    
   
    
  //*--------------*
  //* Feature: value

  /** getter for value - gets 
   * @generated
   * @return value of the feature 
   */
  public Chunk getValue() {
    if (K1FootnoteLine_Type.featOkTst && ((K1FootnoteLine_Type)jcasType).casFeat_value == null)
      jcasType.jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.K1FootnoteLine");
    return (Chunk)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((K1FootnoteLine_Type)jcasType).casFeatCode_value)));}
    
  /** setter for value - sets  
   * @generated
   * @param v value to set into the feature 
   */
  public void setValue(Chunk v) {
    if (K1FootnoteLine_Type.featOkTst && ((K1FootnoteLine_Type)jcasType).casFeat_value == null)
      jcasType.jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.K1FootnoteLine");
    jcasType.ll_cas.ll_setRefValue(addr, ((K1FootnoteLine_Type)jcasType).casFeatCode_value, jcasType.ll_cas.ll_getFSRef(v));}    
  }
