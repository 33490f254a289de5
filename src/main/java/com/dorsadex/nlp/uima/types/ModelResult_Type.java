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

/** JCas type class for ModelResult.
 * @generated */
public class ModelResult_Type extends ScoredAnnotation_Type {
  /** @generated */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      @Override
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			 if (ModelResult_Type.this.useExistingInstance) {
  			   // Return eq fs instance if already created
  		     final TOP fs = ModelResult_Type.this.jcas.getJfsFromCaddr(addr);
  		     if (null == fs) {
  		       final ModelResult jcasFs = new ModelResult(addr, ModelResult_Type.this);
  			   ModelResult_Type.this.jcas.putJfsFromCaddr(addr, jcasFs);
  			   return jcasFs;
  		     }
  		     return fs;
        } else return new ModelResult(addr, ModelResult_Type.this);
  	  }
    };
  /** @generated */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = ModelResult.typeIndexID;
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.ModelResult");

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
      jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.ModelResult");
    return ll_cas.ll_getStringValue(addr, casFeatCode_name);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setName(int addr, String v) {
        if (featOkTst && casFeat_name == null)
      jcas.throwFeatMissing("name", "com.dorsadex.nlp.uima.types.ModelResult");
    ll_cas.ll_setStringValue(addr, casFeatCode_name, v);}
    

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
      jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.ModelResult");
    return ll_cas.ll_getStringValue(addr, casFeatCode_value);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setValue(int addr, String v) {
        if (featOkTst && casFeat_value == null)
      jcas.throwFeatMissing("value", "com.dorsadex.nlp.uima.types.ModelResult");
    ll_cas.ll_setStringValue(addr, casFeatCode_value, v);}
    

  /** @generated */
  final Feature casFeat_classes;
  /** @generated */
  final int     casFeatCode_classes;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public int getClasses(int addr) {
        if (featOkTst && casFeat_classes == null)
      jcas.throwFeatMissing("classes", "com.dorsadex.nlp.uima.types.ModelResult");
    return ll_cas.ll_getRefValue(addr, casFeatCode_classes);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setClasses(int addr, int v) {
        if (featOkTst && casFeat_classes == null)
      jcas.throwFeatMissing("classes", "com.dorsadex.nlp.uima.types.ModelResult");
    ll_cas.ll_setRefValue(addr, casFeatCode_classes, v);}
    

  /** @generated */
  final Feature casFeat_scores;
  /** @generated */
  final int     casFeatCode_scores;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public int getScores(int addr) {
        if (featOkTst && casFeat_scores == null)
      jcas.throwFeatMissing("scores", "com.dorsadex.nlp.uima.types.ModelResult");
    return ll_cas.ll_getRefValue(addr, casFeatCode_scores);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setScores(int addr, int v) {
        if (featOkTst && casFeat_scores == null)
      jcas.throwFeatMissing("scores", "com.dorsadex.nlp.uima.types.ModelResult");
    ll_cas.ll_setRefValue(addr, casFeatCode_scores, v);}
    



  /** initialize variables to correspond with Cas Type and Features
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
  public ModelResult_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

 
    casFeat_name = jcas.getRequiredFeatureDE(casType, "name", "uima.cas.String", featOkTst);
    casFeatCode_name  = (null == casFeat_name) ? -1 : ((FeatureImpl)casFeat_name).getCode();

 
    casFeat_value = jcas.getRequiredFeatureDE(casType, "value", "uima.cas.String", featOkTst);
    casFeatCode_value  = (null == casFeat_value) ? -1 : ((FeatureImpl)casFeat_value).getCode();

 
    casFeat_classes = jcas.getRequiredFeatureDE(casType, "classes", "uima.cas.StringList", featOkTst);
    casFeatCode_classes  = (null == casFeat_classes) ? -1 : ((FeatureImpl)casFeat_classes).getCode();

 
    casFeat_scores = jcas.getRequiredFeatureDE(casType, "scores", "uima.cas.FloatList", featOkTst);
    casFeatCode_scores  = (null == casFeat_scores) ? -1 : ((FeatureImpl)casFeat_scores).getCode();

  }
}



