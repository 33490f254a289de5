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

/** JCas type class for ExtractionTagAnnotation.
 * @generated */
public class ExtractionTagAnnotation_Type extends BaseExtractionTagAnnotation_Type {
  /** @generated */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      @Override
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			 if (ExtractionTagAnnotation_Type.this.useExistingInstance) {
  			   // Return eq fs instance if already created
  		     final TOP fs = ExtractionTagAnnotation_Type.this.jcas.getJfsFromCaddr(addr);
  		     if (null == fs) {
  		       final ExtractionTagAnnotation jcasFs = new ExtractionTagAnnotation(addr, ExtractionTagAnnotation_Type.this);
  			   ExtractionTagAnnotation_Type.this.jcas.putJfsFromCaddr(addr, jcasFs);
  			   return jcasFs;
  		     }
  		     return fs;
        } else return new ExtractionTagAnnotation(addr, ExtractionTagAnnotation_Type.this);
  	  }
    };
  /** @generated */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = ExtractionTagAnnotation.typeIndexID;
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.ExtractionTagAnnotation");

  /** @generated */
  final Feature casFeat_machineTag;
  /** @generated */
  final int     casFeatCode_machineTag;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public boolean getMachineTag(int addr) {
        if (featOkTst && casFeat_machineTag == null)
      jcas.throwFeatMissing("machineTag", "com.dorsadex.nlp.uima.types.ExtractionTagAnnotation");
    return ll_cas.ll_getBooleanValue(addr, casFeatCode_machineTag);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setMachineTag(int addr, boolean v) {
        if (featOkTst && casFeat_machineTag == null)
      jcas.throwFeatMissing("machineTag", "com.dorsadex.nlp.uima.types.ExtractionTagAnnotation");
    ll_cas.ll_setBooleanValue(addr, casFeatCode_machineTag, v);}
    

  /** @generated */
  final Feature casFeat_goldTag;
  /** @generated */
  final int     casFeatCode_goldTag;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public boolean getGoldTag(int addr) {
        if (featOkTst && casFeat_goldTag == null)
      jcas.throwFeatMissing("goldTag", "com.dorsadex.nlp.uima.types.ExtractionTagAnnotation");
    return ll_cas.ll_getBooleanValue(addr, casFeatCode_goldTag);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setGoldTag(int addr, boolean v) {
        if (featOkTst && casFeat_goldTag == null)
      jcas.throwFeatMissing("goldTag", "com.dorsadex.nlp.uima.types.ExtractionTagAnnotation");
    ll_cas.ll_setBooleanValue(addr, casFeatCode_goldTag, v);}
    



  /** initialize variables to correspond with Cas Type and Features
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
  public ExtractionTagAnnotation_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

 
    casFeat_machineTag = jcas.getRequiredFeatureDE(casType, "machineTag", "uima.cas.Boolean", featOkTst);
    casFeatCode_machineTag  = (null == casFeat_machineTag) ? -1 : ((FeatureImpl)casFeat_machineTag).getCode();

 
    casFeat_goldTag = jcas.getRequiredFeatureDE(casType, "goldTag", "uima.cas.Boolean", featOkTst);
    casFeatCode_goldTag  = (null == casFeat_goldTag) ? -1 : ((FeatureImpl)casFeat_goldTag).getCode();

  }
}



