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
import org.apache.uima.jcas.tcas.Annotation_Type;

/** JCas type class for CandidateAnnotation.
 * @generated */
public class CandidateAnnotation_Type extends Annotation_Type {
  /** @generated */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() { 
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			 if (CandidateAnnotation_Type.this.useExistingInstance) {
  			   // Return eq fs instance if already created
  		     TOP fs = CandidateAnnotation_Type.this.jcas.getJfsFromCaddr(addr);
  		     if (null == fs) {
  		       fs = new CandidateAnnotation(addr, CandidateAnnotation_Type.this);
  			   CandidateAnnotation_Type.this.jcas.putJfsFromCaddr(addr, fs);
  			   return fs;
  		     }
  		     return fs;
        } else return new CandidateAnnotation(addr, CandidateAnnotation_Type.this);
  	  }
    };
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = CandidateAnnotation.typeIndexID;
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.CandidateAnnotation");
 
  /** @generated */
  final Feature casFeat_fieldType;
  /** @generated */
  final int     casFeatCode_fieldType;
  /** @generated */ 
  public String getFieldType(int addr) {
        if (featOkTst && casFeat_fieldType == null)
      jcas.throwFeatMissing("fieldType", "com.dorsadex.nlp.uima.types.CandidateAnnotation");
    return ll_cas.ll_getStringValue(addr, casFeatCode_fieldType);
  }
  /** @generated */    
  public void setFieldType(int addr, String v) {
        if (featOkTst && casFeat_fieldType == null)
      jcas.throwFeatMissing("fieldType", "com.dorsadex.nlp.uima.types.CandidateAnnotation");
    ll_cas.ll_setStringValue(addr, casFeatCode_fieldType, v);}
    
  



  /** initialize variables to correspond with Cas Type and Features
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
  public CandidateAnnotation_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

 
    casFeat_fieldType = jcas.getRequiredFeatureDE(casType, "fieldType", "uima.cas.String", featOkTst);
    casFeatCode_fieldType  = (null == casFeat_fieldType) ? -1 : ((FeatureImpl)casFeat_fieldType).getCode();

  }
}
