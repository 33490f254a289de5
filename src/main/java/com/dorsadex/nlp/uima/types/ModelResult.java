package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.FloatList;
import org.apache.uima.jcas.cas.StringList;
import org.apache.uima.jcas.cas.TOP_Type;
import org.cleartk.score.type.ScoredAnnotation;

/** The result of a classification model for a span: the classes and their scores.
 * @generated */
public class ModelResult extends ScoredAnnotation {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(ModelResult.class);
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
  protected ModelResult() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public ModelResult(int addr, TOP_Type type) {
    super(addr, type);
    readObject();
  }
  
  /** @generated
   * @param jcas JCas to which this Feature Structure belongs 
   */
  public ModelResult(JCas jcas) {
    super(jcas);
    readObject();   
  } 

  /** @generated
   * @param jcas JCas to which this Feature Structure belongs
   * @param begin offset to the begin spot in the SofA
   * @param end offset to the end spot in the SofA 
  */  
  public ModelResult(JCas jcas, int begin, int end) {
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

  /** getter for name - gets the name of the result
   * @generated
   * @return value of the feature 
   */
  public String getName() {
    if (ModelResult_Type.featOkTst && ((ModelResult_Type)jcasType).casFeat_name == null)
      jcasType.jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.ModelResult");
    return jcasType.ll_cas.ll_getStringValue(addr, ((ModelResult_Type)jcasType).casFeatCode_name);}
    
  /** setter for name - sets the name of the result 
   * @generated
   * @param v value to set into the feature 
   */
  public void setName(String v) {
    if (ModelResult_Type.featOkTst && ((ModelResult_Type)jcasType).casFeat_name == null)
      jcasType.jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.ModelResult");
    jcasType.ll_cas.ll_setStringValue(addr, ((ModelResult_Type)jcasType).casFeatCode_name, v);}    


  //*--------------*
  //* Feature: value

  /** getter for value - gets the classified text
   * @generated
   * @return value of the feature 
   */
  public String getValue() {
    if (ModelResult_Type.featOkTst && ((ModelResult_Type)jcasType).casFeat_value == null)
      jcasType.jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.ModelResult");
    return jcasType.ll_cas.ll_getStringValue(addr, ((ModelResult_Type)jcasType).casFeatCode_value);}
    
  /** setter for value - sets the classified text 
   * @generated
   * @param v value to set into the feature 
   */
  public void setValue(String v) {
    if (ModelResult_Type.featOkTst && ((ModelResult_Type)jcasType).casFeat_value == null)
      jcasType.jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.ModelResult");
    jcasType.ll_cas.ll_setStringValue(addr, ((ModelResult_Type)jcasType).casFeatCode_value, v);}    


  //*--------------*
  //* Feature: classes

  /** getter for classes - gets the classes
   * @generated
   * @return value of the feature 
   */
  public StringList getClasses() {
    if (ModelResult_Type.featOkTst && ((ModelResult_Type)jcasType).casFeat_classes == null)
      jcasType.jcas.throwFeatMissing("classes", "com.dorsadex.nlp.uima.types.ModelResult");
    return (StringList)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((ModelResult_Type)jcasType).casFeatCode_classes)));}
    
  /** setter for classes - sets the classes 
   * @generated
   * @param v value to set into the feature 
   */
  public void setClasses(StringList v) {
    if (ModelResult_Type.featOkTst && ((ModelResult_Type)jcasType).casFeat_classes == null)
      jcasType.jcas.throwFeatMissing("classes", "com.dorsadex.nlp.uima.types.ModelResult");
    jcasType.ll_cas.ll_setRefValue(addr, ((ModelResult_Type)jcasType).casFeatCode_classes, jcasType.ll_cas.ll_getFSRef(v));}    


  //*--------------*
  //* Feature: scores

  /** getter for scores - gets the score of each class, in the order of classes
   * @generated
   * @return value of the feature 
   */
  public FloatList getScores() {
    if (ModelResult_Type.featOkTst && ((ModelResult_Type)jcasType).casFeat_scores == null)
      jcasType.jcas.throwFeatMissing("scores", "com.dorsadex.nlp.uima.types.ModelResult");
    return (FloatList)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((ModelResult_Type)jcasType).casFeatCode_scores)));}
    
  /** setter for scores - sets the score of each class, in the order of classes 
   * @generated
   * @param v value to set into the feature 
   */
  public void setScores(FloatList v) {
    if (ModelResult_Type.featOkTst && ((ModelResult_Type)jcasType).casFeat_scores == null)
      jcasType.jcas.throwFeatMissing("scores", "com.dorsadex.nlp.uima.types.ModelResult");
    jcasType.ll_cas.ll_setRefValue(addr, ((ModelResult_Type)jcasType).casFeatCode_scores, jcasType.ll_cas.ll_getFSRef(v));}    
  }

