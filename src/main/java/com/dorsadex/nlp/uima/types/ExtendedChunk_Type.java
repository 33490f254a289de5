package com.dorsadex.nlp.uima.types;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.CASImpl;
import org.apache.uima.cas.impl.FSGenerator;
import org.apache.uima.cas.impl.FeatureImpl;
import org.apache.uima.cas.impl.TypeImpl;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP;
import org.cleartk.ne.type.Chunk_Type;

/** JCas type class for ExtendedChunk.
 * @generated */
public class ExtendedChunk_Type extends Chunk_Type {
  /** @generated */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      @Override
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			 if (ExtendedChunk_Type.this.useExistingInstance) {
  			   // Return eq fs instance if already created
  		     final TOP fs = ExtendedChunk_Type.this.jcas.getJfsFromCaddr(addr);
  		     if (null == fs) {
  		       final ExtendedChunk jcasFs = new ExtendedChunk(addr, ExtendedChunk_Type.this);
  			   ExtendedChunk_Type.this.jcas.putJfsFromCaddr(addr, jcasFs);
  			   return jcasFs;
  		     }
  		     return fs;
        } else return new ExtendedChunk(addr, ExtendedChunk_Type.this);
  	  }
    };
  /** @generated */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = ExtendedChunk.typeIndexID;
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.ExtendedChunk");

  /** @generated */
  final Feature casFeat_name;
  /** @generated */
  final int     casFeatCode_name;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public String getName(int addr) {
        if (featOkTst && casFeat_name == null)
      jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.ExtendedChunk");
    return ll_cas.ll_getStringValue(addr, casFeatCode_name);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setName(int addr, String v) {
        if (featOkTst && casFeat_name == null)
      jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.ExtendedChunk");
    ll_cas.ll_setStringValue(addr, casFeatCode_name, v);}
    

  /** @generated */
  final Feature casFeat_dataValue;
  /** @generated */
  final int     casFeatCode_dataValue;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public String getDataValue(int addr) {
        if (featOkTst && casFeat_dataValue == null)
      jcas.throwFeatMissing("dataValue", "com.dorsadex.nlp.uima.types.ExtendedChunk");
    return ll_cas.ll_getStringValue(addr, casFeatCode_dataValue);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setDataValue(int addr, String v) {
        if (featOkTst && casFeat_dataValue == null)
      jcas.throwFeatMissing("dataValue", "com.dorsadex.nlp.uima.types.ExtendedChunk");
    ll_cas.ll_setStringValue(addr, casFeatCode_dataValue, v);}
    

  /** @generated */
  final Feature casFeat_validationResult;
  /** @generated */
  final int     casFeatCode_validationResult;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public String getValidationResult(int addr) {
        if (featOkTst && casFeat_validationResult == null)
      jcas.throwFeatMissing("validationResult", "com.dorsadex.nlp.uima.types.ExtendedChunk");
    return ll_cas.ll_getStringValue(addr, casFeatCode_validationResult);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setValidationResult(int addr, String v) {
        if (featOkTst && casFeat_validationResult == null)
      jcas.throwFeatMissing("validationResult", "com.dorsadex.nlp.uima.types.ExtendedChunk");
    ll_cas.ll_setStringValue(addr, casFeatCode_validationResult, v);}
    

  /** @generated */
  final Feature casFeat_attributeKeys;
  /** @generated */
  final int     casFeatCode_attributeKeys;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public int getAttributeKeys(int addr) {
        if (featOkTst && casFeat_attributeKeys == null)
      jcas.throwFeatMissing("attributeKeys", "com.dorsadex.nlp.uima.types.ExtendedChunk");
    return ll_cas.ll_getRefValue(addr, casFeatCode_attributeKeys);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setAttributeKeys(int addr, int v) {
        if (featOkTst && casFeat_attributeKeys == null)
      jcas.throwFeatMissing("attributeKeys", "com.dorsadex.nlp.uima.types.ExtendedChunk");
    ll_cas.ll_setRefValue(addr, casFeatCode_attributeKeys, v);}
    

  /** @generated */
  final Feature casFeat_attributeValues;
  /** @generated */
  final int     casFeatCode_attributeValues;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public int getAttributeValues(int addr) {
        if (featOkTst && casFeat_attributeValues == null)
      jcas.throwFeatMissing("attributeValues", "com.dorsadex.nlp.uima.types.ExtendedChunk");
    return ll_cas.ll_getRefValue(addr, casFeatCode_attributeValues);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setAttributeValues(int addr, int v) {
        if (featOkTst && casFeat_attributeValues == null)
      jcas.throwFeatMissing("attributeValues", "com.dorsadex.nlp.uima.types.ExtendedChunk");
    ll_cas.ll_setRefValue(addr, casFeatCode_attributeValues, v);}
    



  /** initialize variables to correspond with Cas Type and Features
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
  public ExtendedChunk_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

 
    casFeat_name = jcas.getRequiredFeatureDE(casType, "name", "uima.cas.String", featOkTst);
    casFeatCode_name  = (null == casFeat_name) ? -1 : ((FeatureImpl)casFeat_name).getCode();

 
    casFeat_dataValue = jcas.getRequiredFeatureDE(casType, "dataValue", "uima.cas.String", featOkTst);
    casFeatCode_dataValue  = (null == casFeat_dataValue) ? -1 : ((FeatureImpl)casFeat_dataValue).getCode();

 
    casFeat_validationResult = jcas.getRequiredFeatureDE(casType, "validationResult", "uima.cas.String", featOkTst);
    casFeatCode_validationResult  = (null == casFeat_validationResult) ? -1 : ((FeatureImpl)casFeat_validationResult).getCode();

 
    casFeat_attributeKeys = jcas.getRequiredFeatureDE(casType, "attributeKeys", "uima.cas.StringList", featOkTst);
    casFeatCode_attributeKeys  = (null == casFeat_attributeKeys) ? -1 : ((FeatureImpl)casFeat_attributeKeys).getCode();

 
    casFeat_attributeValues = jcas.getRequiredFeatureDE(casType, "attributeValues", "uima.cas.StringList", featOkTst);
    casFeatCode_attributeValues  = (null == casFeat_attributeValues) ? -1 : ((FeatureImpl)casFeat_attributeValues).getCode();

  }
}



