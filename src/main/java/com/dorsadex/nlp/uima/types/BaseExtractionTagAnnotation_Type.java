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

/** JCas type class for BaseExtractionTagAnnotation.
 * @generated */
public class BaseExtractionTagAnnotation_Type extends TagAnnotation_Type {
  /** @generated */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() { 
      @Override
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			if (BaseExtractionTagAnnotation_Type.this.useExistingInstance) {
  			  // Return eq fs instance if already created
  		      final TOP fs = BaseExtractionTagAnnotation_Type.this.jcas.getJfsFromCaddr(addr);
  		      if (null == fs) {
  		        final BaseExtractionTagAnnotation jcasFs = new BaseExtractionTagAnnotation(addr, BaseExtractionTagAnnotation_Type.this);
  			    BaseExtractionTagAnnotation_Type.this.jcas.putJfsFromCaddr(addr, jcasFs);
  			    return jcasFs;
  			  }
  		      return fs;
  			} else return new BaseExtractionTagAnnotation(addr, BaseExtractionTagAnnotation_Type.this);
  	  }
    };
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = BaseExtractionTagAnnotation.typeIndexID;
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.BaseExtractionTagAnnotation");
 
  /** @generated */
  final Feature casFeat_estimatedAccuracy;
  /** @generated */
  final int     casFeatCode_estimatedAccuracy;
  /** @generated */ 
  public double getEstimatedAccuracy(int addr) {
        if (featOkTst && casFeat_estimatedAccuracy == null)
      jcas.throwFeatMissing("estimatedAccuracy", "com.dorsadex.nlp.uima.types.BaseExtractionTagAnnotation");
    return ll_cas.ll_getDoubleValue(addr, casFeatCode_estimatedAccuracy);
  }
  /** @generated */    
  public void setEstimatedAccuracy(int addr, double v) {
        if (featOkTst && casFeat_estimatedAccuracy == null)
      jcas.throwFeatMissing("estimatedAccuracy", "com.dorsadex.nlp.uima.types.BaseExtractionTagAnnotation");
    ll_cas.ll_setDoubleValue(addr, casFeatCode_estimatedAccuracy, v);}
    
  



  /** initialize variables to correspond with Cas Type and Features
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
  public BaseExtractionTagAnnotation_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

 
    casFeat_estimatedAccuracy = jcas.getRequiredFeatureDE(casType, "estimatedAccuracy", "uima.cas.Double", featOkTst);
    casFeatCode_estimatedAccuracy  = (null == casFeat_estimatedAccuracy) ? -1 : ((FeatureImpl)casFeat_estimatedAccuracy).getCode();

  }
}
