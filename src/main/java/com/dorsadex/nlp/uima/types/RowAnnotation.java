package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;

/** A table row.
 * @generated */
public class RowAnnotation extends TagAnnotation {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(RowAnnotation.class);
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
  protected RowAnnotation() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public RowAnnotation(int addr, TOP_Type type) {
    super(addr, type);
    readObject();
  }
  
  /** @generated
   * @param jcas JCas to which this Feature Structure belongs 
   */
  public RowAnnotation(JCas jcas) {
    super(jcas);
    readObject();   
  } 

  /** @generated
   * @param jcas JCas to which this Feature Structure belongs
   * @param begin offset to the begin spot in the SofA
   * @param end offset to the end spot in the SofA 
  */  
  public RowAnnotation(JCas jcas, int begin, int end) {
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
  //* Feature: rowNumber

  /** getter for rowNumber - gets 0-based number of the row in its table
   * @generated
   * @return value of the feature 
   */
  public int getRowNumber() {
    if (RowAnnotation_Type.featOkTst && ((RowAnnotation_Type)jcasType).casFeat_rowNumber == null)
      jcasType.jcas.throwFeatMissing("rowNumber", "com.dorsadex.nlp.uima.types.RowAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((RowAnnotation_Type)jcasType).casFeatCode_rowNumber);}
    
  /** setter for rowNumber - sets 0-based number of the row in its table 
   * @generated
   * @param v value to set into the feature 
   */
  public void setRowNumber(int v) {
    if (RowAnnotation_Type.featOkTst && ((RowAnnotation_Type)jcasType).casFeat_rowNumber == null)
      jcasType.jcas.throwFeatMissing("rowNumber", "com.dorsadex.nlp.uima.types.RowAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((RowAnnotation_Type)jcasType).casFeatCode_rowNumber, v);}    
  }

