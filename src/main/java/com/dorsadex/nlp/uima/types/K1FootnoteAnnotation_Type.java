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
import org.cleartk.ne.type.Chunk_Type;

/** @generated */
public class K1FootnoteAnnotation_Type extends Chunk_Type {
  /** @generated 
   * @return the generator for this type
   */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      public FeatureStructure createFS(int addr, CASImpl cas) {
        if (K1FootnoteAnnotation_Type.this.useExistingInstance) {
          FeatureStructure fs = K1FootnoteAnnotation_Type.this.jcas.getJfsFromCaddr(addr);
          if (null == fs) {
            fs = new K1FootnoteAnnotation(addr, K1FootnoteAnnotation_Type.this);
            K1FootnoteAnnotation_Type.this.jcas.putJfsFromCaddr(addr, fs);
            return fs;
          }
          return fs;
        } else return new K1FootnoteAnnotation(addr, K1FootnoteAnnotation_Type.this);
      }
  };
  /** @generated */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = K1FootnoteAnnotation.typeIndexID;
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.K1FootnoteAnnotation");
 
  /** @generated */
  final Feature casFeat_boxCode;
  /** @generated */
  final int     casFeatCode_boxCode;
  /** @generated */ 
  public int getBoxCode(int addr) {
        if (featOkTst && casFeat_boxCode == null)
      jcas.throwFeatMissing("boxCode", "com.dorsadex.nlp.uima.types.K1FootnoteAnnotation");
    return ll_cas.ll_getRefValue(addr, casFeatCode_boxCode);
  }
  /** @generated */    
  public void setBoxCode(int addr, int v) {
        if (featOkTst && casFeat_boxCode == null)
      jcas.throwFeatMissing("boxCode", "com.dorsadex.nlp.uima.types.K1FootnoteAnnotation");
    ll_cas.ll_setRefValue(addr, casFeatCode_boxCode, v);}
    
  
 
  /** @generated */
  final Feature casFeat_lines;
  /** @generated */
  final int     casFeatCode_lines;
  /** @generated */ 
  public int getLines(int addr) {
        if (featOkTst && casFeat_lines == null)
      jcas.throwFeatMissing("lines", "com.dorsadex.nlp.uima.types.K1FootnoteAnnotation");
    return ll_cas.ll_getRefValue(addr, casFeatCode_lines);
  }
  /** @generated */    
  public void setLines(int addr, int v) {
        if (featOkTst && casFeat_lines == null)
      jcas.throwFeatMissing("lines", "com.dorsadex.nlp.uima.types.K1FootnoteAnnotation");
    ll_cas.ll_setRefValue(addr, casFeatCode_lines, v);}
    
   /** @generated */
  public int getLines(int addr, int i) {
        if (featOkTst && casFeat_lines == null)
      jcas.throwFeatMissing("lines", "com.dorsadex.nlp.uima.types.K1FootnoteAnnotation");
    if (lowLevelTypeChecks)
      return ll_cas.ll_getRefArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_lines), i, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_lines), i);
	  return ll_cas.ll_getRefArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_lines), i);
  }
   
  /** @generated */ 
  public void setLines(int addr, int i, int v) {
        if (featOkTst && casFeat_lines == null)
      jcas.throwFeatMissing("lines", "com.dorsadex.nlp.uima.types.K1FootnoteAnnotation");
    if (lowLevelTypeChecks)
      ll_cas.ll_setRefArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_lines), i, v, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_lines), i);
    ll_cas.ll_setRefArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_lines), i, v);
  }
 



  /** initialize variables to correspond with Cas Type and Features
	 * @generated */
  public K1FootnoteAnnotation_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

     
    casFeat_boxCode = jcas.getRequiredFeatureDE(casType, "boxCode", "org.cleartk.ne.type.Chunk", featOkTst);
    casFeatCode_boxCode  = (null == casFeat_boxCode) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_boxCode).getCode();
 
     
    casFeat_lines = jcas.getRequiredFeatureDE(casType, "lines", "uima.cas.FSArray", featOkTst);
    casFeatCode_lines  = (null == casFeat_lines) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_lines).getCode();
  }
}
