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

/** JCas type class for MatchingDocumentAttribute.
 * @generated */
public class MatchingDocumentAttribute_Type extends DocumentAttribute_Type {
  /** @generated */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      @Override
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			 if (MatchingDocumentAttribute_Type.this.useExistingInstance) {
  			   // Return eq fs instance if already created
  		     final TOP fs = MatchingDocumentAttribute_Type.this.jcas.getJfsFromCaddr(addr);
  		     if (null == fs) {
  		       final MatchingDocumentAttribute jcasFs = new MatchingDocumentAttribute(addr, MatchingDocumentAttribute_Type.this);
  			   MatchingDocumentAttribute_Type.this.jcas.putJfsFromCaddr(addr, jcasFs);
  			   return jcasFs;
  		     }
  		     return fs;
        } else return new MatchingDocumentAttribute(addr, MatchingDocumentAttribute_Type.this);
  	  }
    };
  /** @generated */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = MatchingDocumentAttribute.typeIndexID;
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.MatchingDocumentAttribute");

  /** @generated */
  final Feature casFeat_matchingType;
  /** @generated */
  final int     casFeatCode_matchingType;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public String getMatchingType(int addr) {
        if (featOkTst && casFeat_matchingType == null)
      jcas.throwFeatMissing("matchingType", "com.dorsadex.nlp.uima.types.MatchingDocumentAttribute");
    return ll_cas.ll_getStringValue(addr, casFeatCode_matchingType);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setMatchingType(int addr, String v) {
        if (featOkTst && casFeat_matchingType == null)
      jcas.throwFeatMissing("matchingType", "com.dorsadex.nlp.uima.types.MatchingDocumentAttribute");
    ll_cas.ll_setStringValue(addr, casFeatCode_matchingType, v);}
    



  /** initialize variables to correspond with Cas Type and Features
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
  public MatchingDocumentAttribute_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

 
    casFeat_matchingType = jcas.getRequiredFeatureDE(casType, "matchingType", "uima.cas.String", featOkTst);
    casFeatCode_matchingType  = (null == casFeat_matchingType) ? -1 : ((FeatureImpl)casFeat_matchingType).getCode();

  }
}



