package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;

/** A table block of the document.
 * @generated */
public class TableAnnotation extends BlockAnnotation {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(TableAnnotation.class);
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
  protected TableAnnotation() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public TableAnnotation(int addr, TOP_Type type) {
    super(addr, type);
    readObject();
  }
  
  /** @generated
   * @param jcas JCas to which this Feature Structure belongs 
   */
  public TableAnnotation(JCas jcas) {
    super(jcas);
    readObject();   
  } 

  /** @generated
   * @param jcas JCas to which this Feature Structure belongs
   * @param begin offset to the begin spot in the SofA
   * @param end offset to the end spot in the SofA 
  */  
  public TableAnnotation(JCas jcas, int begin, int end) {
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
  //* Feature: tableNumber

  /** getter for tableNumber - gets 0-based number of the table in the document
   * @generated
   * @return value of the feature 
   */
  public int getTableNumber() {
    if (TableAnnotation_Type.featOkTst && ((TableAnnotation_Type)jcasType).casFeat_tableNumber == null)
      jcasType.jcas.throwFeatMissing("tableNumber", "com.dorsadex.nlp.uima.types.TableAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((TableAnnotation_Type)jcasType).casFeatCode_tableNumber);}
    
  /** setter for tableNumber - sets 0-based number of the table in the document 
   * @generated
   * @param v value to set into the feature 
   */
  public void setTableNumber(int v) {
    if (TableAnnotation_Type.featOkTst && ((TableAnnotation_Type)jcasType).casFeat_tableNumber == null)
      jcasType.jcas.throwFeatMissing("tableNumber", "com.dorsadex.nlp.uima.types.TableAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((TableAnnotation_Type)jcasType).casFeatCode_tableNumber, v);}    
  }

