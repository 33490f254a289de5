package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;

/** A document attribute whose value was matched in the document text.
 * @generated */
public class MatchingDocumentAttribute extends DocumentAttribute {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(MatchingDocumentAttribute.class);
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
  protected MatchingDocumentAttribute() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public MatchingDocumentAttribute(int addr, TOP_Type type) {
    super(addr, type);
    readObject();
  }
  
  /** @generated
   * @param jcas JCas to which this Feature Structure belongs 
   */
  public MatchingDocumentAttribute(JCas jcas) {
    super(jcas);
    readObject();   
  } 

  /** @generated
   * @param jcas JCas to which this Feature Structure belongs
   * @param begin offset to the begin spot in the SofA
   * @param end offset to the end spot in the SofA 
  */  
  public MatchingDocumentAttribute(JCas jcas, int begin, int end) {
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
  //* Feature: matchingType

  /** getter for matchingType - gets how the value was matched
   * @generated
   * @return value of the feature 
   */
  public String getMatchingType() {
    if (MatchingDocumentAttribute_Type.featOkTst && ((MatchingDocumentAttribute_Type)jcasType).casFeat_matchingType == null)
      jcasType.jcas.throwFeatMissing("matchingType", "com.dorsadex.nlp.uima.types.MatchingDocumentAttribute");
    return jcasType.ll_cas.ll_getStringValue(addr, ((MatchingDocumentAttribute_Type)jcasType).casFeatCode_matchingType);}
    
  /** setter for matchingType - sets how the value was matched 
   * @generated
   * @param v value to set into the feature 
   */
  public void setMatchingType(String v) {
    if (MatchingDocumentAttribute_Type.featOkTst && ((MatchingDocumentAttribute_Type)jcasType).casFeat_matchingType == null)
      jcasType.jcas.throwFeatMissing("matchingType", "com.dorsadex.nlp.uima.types.MatchingDocumentAttribute");
    jcasType.ll_cas.ll_setStringValue(addr, ((MatchingDocumentAttribute_Type)jcasType).casFeatCode_matchingType, v);}    
  }

