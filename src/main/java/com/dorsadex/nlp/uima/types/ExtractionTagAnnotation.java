package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;

/** An extraction tag: a field value tagged in the document by a person (gold) or a model (machine).
 * @generated */
public class ExtractionTagAnnotation extends BaseExtractionTagAnnotation {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(ExtractionTagAnnotation.class);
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
  protected ExtractionTagAnnotation() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public ExtractionTagAnnotation(int addr, TOP_Type type) {
    super(addr, type);
    readObject();
  }
  
  /** @generated
   * @param jcas JCas to which this Feature Structure belongs 
   */
  public ExtractionTagAnnotation(JCas jcas) {
    super(jcas);
    readObject();   
  } 

  /** @generated
   * @param jcas JCas to which this Feature Structure belongs
   * @param begin offset to the begin spot in the SofA
   * @param end offset to the end spot in the SofA 
  */  
  public ExtractionTagAnnotation(JCas jcas, int begin, int end) {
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
  //* Feature: machineTag

  /** getter for machineTag - gets true when a model suggested the tag
   * @generated
   * @return value of the feature 
   */
  public boolean getMachineTag() {
    if (ExtractionTagAnnotation_Type.featOkTst && ((ExtractionTagAnnotation_Type)jcasType).casFeat_machineTag == null)
      jcasType.jcas.throwFeatMissing("machineTag", "com.dorsadex.nlp.uima.types.ExtractionTagAnnotation");
    return jcasType.ll_cas.ll_getBooleanValue(addr, ((ExtractionTagAnnotation_Type)jcasType).casFeatCode_machineTag);}
    
  /** setter for machineTag - sets true when a model suggested the tag 
   * @generated
   * @param v value to set into the feature 
   */
  public void setMachineTag(boolean v) {
    if (ExtractionTagAnnotation_Type.featOkTst && ((ExtractionTagAnnotation_Type)jcasType).casFeat_machineTag == null)
      jcasType.jcas.throwFeatMissing("machineTag", "com.dorsadex.nlp.uima.types.ExtractionTagAnnotation");
    jcasType.ll_cas.ll_setBooleanValue(addr, ((ExtractionTagAnnotation_Type)jcasType).casFeatCode_machineTag, v);}    


  //*--------------*
  //* Feature: goldTag

  /** getter for goldTag - gets true when the tag is a gold answer
   * @generated
   * @return value of the feature 
   */
  public boolean getGoldTag() {
    if (ExtractionTagAnnotation_Type.featOkTst && ((ExtractionTagAnnotation_Type)jcasType).casFeat_goldTag == null)
      jcasType.jcas.throwFeatMissing("goldTag", "com.dorsadex.nlp.uima.types.ExtractionTagAnnotation");
    return jcasType.ll_cas.ll_getBooleanValue(addr, ((ExtractionTagAnnotation_Type)jcasType).casFeatCode_goldTag);}
    
  /** setter for goldTag - sets true when the tag is a gold answer 
   * @generated
   * @param v value to set into the feature 
   */
  public void setGoldTag(boolean v) {
    if (ExtractionTagAnnotation_Type.featOkTst && ((ExtractionTagAnnotation_Type)jcasType).casFeat_goldTag == null)
      jcasType.jcas.throwFeatMissing("goldTag", "com.dorsadex.nlp.uima.types.ExtractionTagAnnotation");
    jcasType.ll_cas.ll_setBooleanValue(addr, ((ExtractionTagAnnotation_Type)jcasType).casFeatCode_goldTag, v);}    
  }

