package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;

/** A chunk suggested by an extraction model.
 * @generated */
public class ModelResultChunk extends ExtendedChunk {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(ModelResultChunk.class);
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
  protected ModelResultChunk() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public ModelResultChunk(int addr, TOP_Type type) {
    super(addr, type);
    readObject();
  }
  
  /** @generated
   * @param jcas JCas to which this Feature Structure belongs 
   */
  public ModelResultChunk(JCas jcas) {
    super(jcas);
    readObject();   
  } 

  /** @generated
   * @param jcas JCas to which this Feature Structure belongs
   * @param begin offset to the begin spot in the SofA
   * @param end offset to the end spot in the SofA 
  */  
  public ModelResultChunk(JCas jcas, int begin, int end) {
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
  //* Feature: value

  /** getter for value - gets the extracted value
   * @generated
   * @return value of the feature 
   */
  public String getValue() {
    if (ModelResultChunk_Type.featOkTst && ((ModelResultChunk_Type)jcasType).casFeat_value == null)
      jcasType.jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.ModelResultChunk");
    return jcasType.ll_cas.ll_getStringValue(addr, ((ModelResultChunk_Type)jcasType).casFeatCode_value);}
    
  /** setter for value - sets the extracted value 
   * @generated
   * @param v value to set into the feature 
   */
  public void setValue(String v) {
    if (ModelResultChunk_Type.featOkTst && ((ModelResultChunk_Type)jcasType).casFeat_value == null)
      jcasType.jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.ModelResultChunk");
    jcasType.ll_cas.ll_setStringValue(addr, ((ModelResultChunk_Type)jcasType).casFeatCode_value, v);}    


  //*--------------*
  //* Feature: foldName

  /** getter for foldName - gets the cross-validation fold that produced the chunk
   * @generated
   * @return value of the feature 
   */
  public String getFoldName() {
    if (ModelResultChunk_Type.featOkTst && ((ModelResultChunk_Type)jcasType).casFeat_foldName == null)
      jcasType.jcas.throwFeatMissing("foldName", "com.dorsadex.nlp.uima.types.ModelResultChunk");
    return jcasType.ll_cas.ll_getStringValue(addr, ((ModelResultChunk_Type)jcasType).casFeatCode_foldName);}
    
  /** setter for foldName - sets the cross-validation fold that produced the chunk 
   * @generated
   * @param v value to set into the feature 
   */
  public void setFoldName(String v) {
    if (ModelResultChunk_Type.featOkTst && ((ModelResultChunk_Type)jcasType).casFeat_foldName == null)
      jcasType.jcas.throwFeatMissing("foldName", "com.dorsadex.nlp.uima.types.ModelResultChunk");
    jcasType.ll_cas.ll_setStringValue(addr, ((ModelResultChunk_Type)jcasType).casFeatCode_foldName, v);}    
  }

