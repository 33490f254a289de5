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
import org.cleartk.score.type.ScoredAnnotation_Type;

/** JCas type class for K1FootnoteLine.
 * @generated */
public class K1FootnoteLine_Type extends ScoredAnnotation_Type {
  /** @generated */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      @Override
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			 if (K1FootnoteLine_Type.this.useExistingInstance) {
  			   // Return eq fs instance if already created
  		     final TOP fs = K1FootnoteLine_Type.this.jcas.getJfsFromCaddr(addr);
  		     if (null == fs) {
  		       final K1FootnoteLine jcasFs = new K1FootnoteLine(addr, K1FootnoteLine_Type.this);
  			   K1FootnoteLine_Type.this.jcas.putJfsFromCaddr(addr, jcasFs);
  			   return jcasFs;
  		     }
  		     return fs;
        } else return new K1FootnoteLine(addr, K1FootnoteLine_Type.this);
  	  }
    };
  /** @generated */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = K1FootnoteLine.typeIndexID;
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.K1FootnoteLine");

  /** @generated */
  final Feature casFeat_label;
  /** @generated */
  final int     casFeatCode_label;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public int getLabel(int addr) {
        if (featOkTst && casFeat_label == null)
      jcas.throwFeatMissing("label", "com.dorsadex.nlp.uima.types.K1FootnoteLine");
    return ll_cas.ll_getRefValue(addr, casFeatCode_label);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setLabel(int addr, int v) {
        if (featOkTst && casFeat_label == null)
      jcas.throwFeatMissing("label", "com.dorsadex.nlp.uima.types.K1FootnoteLine");
    ll_cas.ll_setRefValue(addr, casFeatCode_label, v);}
    

  /** @generated */
  final Feature casFeat_value;
  /** @generated */
  final int     casFeatCode_value;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public int getValue(int addr) {
        if (featOkTst && casFeat_value == null)
      jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.K1FootnoteLine");
    return ll_cas.ll_getRefValue(addr, casFeatCode_value);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setValue(int addr, int v) {
        if (featOkTst && casFeat_value == null)
      jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.K1FootnoteLine");
    ll_cas.ll_setRefValue(addr, casFeatCode_value, v);}
    



  /** initialize variables to correspond with Cas Type and Features
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
  public K1FootnoteLine_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

 
    casFeat_label = jcas.getRequiredFeatureDE(casType, "label", "org.cleartk.ne.type.Chunk", featOkTst);
    casFeatCode_label  = (null == casFeat_label) ? -1 : ((FeatureImpl)casFeat_label).getCode();

 
    casFeat_value = jcas.getRequiredFeatureDE(casType, "value", "org.cleartk.ne.type.Chunk", featOkTst);
    casFeatCode_value  = (null == casFeat_value) ? -1 : ((FeatureImpl)casFeat_value).getCode();

  }
}



