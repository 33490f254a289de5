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

/** JCas type class for ModelResultChunk.
 * @generated */
public class ModelResultChunk_Type extends ExtendedChunk_Type {
  /** @generated */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      @Override
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			 if (ModelResultChunk_Type.this.useExistingInstance) {
  			   // Return eq fs instance if already created
  		     final TOP fs = ModelResultChunk_Type.this.jcas.getJfsFromCaddr(addr);
  		     if (null == fs) {
  		       final ModelResultChunk jcasFs = new ModelResultChunk(addr, ModelResultChunk_Type.this);
  			   ModelResultChunk_Type.this.jcas.putJfsFromCaddr(addr, jcasFs);
  			   return jcasFs;
  		     }
  		     return fs;
        } else return new ModelResultChunk(addr, ModelResultChunk_Type.this);
  	  }
    };
  /** @generated */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = ModelResultChunk.typeIndexID;
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.ModelResultChunk");

  /** @generated */
  final Feature casFeat_value;
  /** @generated */
  final int     casFeatCode_value;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public String getValue(int addr) {
        if (featOkTst && casFeat_value == null)
      jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.ModelResultChunk");
    return ll_cas.ll_getStringValue(addr, casFeatCode_value);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setValue(int addr, String v) {
        if (featOkTst && casFeat_value == null)
      jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.ModelResultChunk");
    ll_cas.ll_setStringValue(addr, casFeatCode_value, v);}
    

  /** @generated */
  final Feature casFeat_foldName;
  /** @generated */
  final int     casFeatCode_foldName;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public String getFoldName(int addr) {
        if (featOkTst && casFeat_foldName == null)
      jcas.throwFeatMissing("foldName", "com.dorsadex.nlp.uima.types.ModelResultChunk");
    return ll_cas.ll_getStringValue(addr, casFeatCode_foldName);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setFoldName(int addr, String v) {
        if (featOkTst && casFeat_foldName == null)
      jcas.throwFeatMissing("foldName", "com.dorsadex.nlp.uima.types.ModelResultChunk");
    ll_cas.ll_setStringValue(addr, casFeatCode_foldName, v);}
    



  /** initialize variables to correspond with Cas Type and Features
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
  public ModelResultChunk_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

 
    casFeat_value = jcas.getRequiredFeatureDE(casType, "value", "uima.cas.String", featOkTst);
    casFeatCode_value  = (null == casFeat_value) ? -1 : ((FeatureImpl)casFeat_value).getCode();

 
    casFeat_foldName = jcas.getRequiredFeatureDE(casType, "foldName", "uima.cas.String", featOkTst);
    casFeatCode_foldName  = (null == casFeat_foldName) ? -1 : ((FeatureImpl)casFeat_foldName).getCode();

  }
}



