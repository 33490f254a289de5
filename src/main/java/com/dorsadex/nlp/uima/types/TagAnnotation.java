package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.StringList;
import org.apache.uima.jcas.cas.TOP_Type;
import org.cleartk.score.type.ScoredAnnotation;

/** A tag of the tagged document text, with its name and attributes.
 * @generated */
public class TagAnnotation extends ScoredAnnotation {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(TagAnnotation.class);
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
  protected TagAnnotation() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public TagAnnotation(int addr, TOP_Type type) {
    super(addr, type);
    readObject();
  }
  
  /** @generated
   * @param jcas JCas to which this Feature Structure belongs 
   */
  public TagAnnotation(JCas jcas) {
    super(jcas);
    readObject();   
  } 

  /** @generated
   * @param jcas JCas to which this Feature Structure belongs
   * @param begin offset to the begin spot in the SofA
   * @param end offset to the end spot in the SofA 
  */  
  public TagAnnotation(JCas jcas, int begin, int end) {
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

  /** getter for name - gets the tag name
   * @generated
   * @return value of the feature 
   */
  public String getName() {
    if (TagAnnotation_Type.featOkTst && ((TagAnnotation_Type)jcasType).casFeat_name == null)
      jcasType.jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.TagAnnotation");
    return jcasType.ll_cas.ll_getStringValue(addr, ((TagAnnotation_Type)jcasType).casFeatCode_name);}
    
  /** setter for name - sets the tag name 
   * @generated
   * @param v value to set into the feature 
   */
  public void setName(String v) {
    if (TagAnnotation_Type.featOkTst && ((TagAnnotation_Type)jcasType).casFeat_name == null)
      jcasType.jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.TagAnnotation");
    jcasType.ll_cas.ll_setStringValue(addr, ((TagAnnotation_Type)jcasType).casFeatCode_name, v);}    


  //*--------------*
  //* Feature: attributeKeys

  /** getter for attributeKeys - gets the attribute names of the tag
   * @generated
   * @return value of the feature 
   */
  public StringList getAttributeKeys() {
    if (TagAnnotation_Type.featOkTst && ((TagAnnotation_Type)jcasType).casFeat_attributeKeys == null)
      jcasType.jcas.throwFeatMissing("attributeKeys", "com.dorsadex.nlp.uima.types.TagAnnotation");
    return (StringList)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((TagAnnotation_Type)jcasType).casFeatCode_attributeKeys)));}
    
  /** setter for attributeKeys - sets the attribute names of the tag 
   * @generated
   * @param v value to set into the feature 
   */
  public void setAttributeKeys(StringList v) {
    if (TagAnnotation_Type.featOkTst && ((TagAnnotation_Type)jcasType).casFeat_attributeKeys == null)
      jcasType.jcas.throwFeatMissing("attributeKeys", "com.dorsadex.nlp.uima.types.TagAnnotation");
    jcasType.ll_cas.ll_setRefValue(addr, ((TagAnnotation_Type)jcasType).casFeatCode_attributeKeys, jcasType.ll_cas.ll_getFSRef(v));}    


  //*--------------*
  //* Feature: attributeValues

  /** getter for attributeValues - gets the attribute values of the tag, in the order of attributeKeys
   * @generated
   * @return value of the feature 
   */
  public StringList getAttributeValues() {
    if (TagAnnotation_Type.featOkTst && ((TagAnnotation_Type)jcasType).casFeat_attributeValues == null)
      jcasType.jcas.throwFeatMissing("attributeValues", "com.dorsadex.nlp.uima.types.TagAnnotation");
    return (StringList)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((TagAnnotation_Type)jcasType).casFeatCode_attributeValues)));}
    
  /** setter for attributeValues - sets the attribute values of the tag, in the order of attributeKeys 
   * @generated
   * @param v value to set into the feature 
   */
  public void setAttributeValues(StringList v) {
    if (TagAnnotation_Type.featOkTst && ((TagAnnotation_Type)jcasType).casFeat_attributeValues == null)
      jcasType.jcas.throwFeatMissing("attributeValues", "com.dorsadex.nlp.uima.types.TagAnnotation");
    jcasType.ll_cas.ll_setRefValue(addr, ((TagAnnotation_Type)jcasType).casFeatCode_attributeValues, jcasType.ll_cas.ll_getFSRef(v));}    
  }

