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

/** Representation of a single text block in a page of a document.
 * Has a list of child text blocks.
 * 
 * @generated */
public class TextBlockAnnotation_Type extends ScoredAnnotation_Type {
  /** @generated */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			  if (TextBlockAnnotation_Type.this.useExistingInstance) {
  			    // Return eq fs instance if already created
  		      TOP fs = TextBlockAnnotation_Type.this.jcas.getJfsFromCaddr(addr);
  		      if (null == fs) {
  		        fs = new TextBlockAnnotation(addr, TextBlockAnnotation_Type.this);
  			      TextBlockAnnotation_Type.this.jcas.putJfsFromCaddr(addr, fs);
  			      return fs;
  		      }
  		      return fs;
        } else return new TextBlockAnnotation(addr, TextBlockAnnotation_Type.this);
  	  }
    };
  /** @generated */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = TextBlockAnnotation.typeIndexID;
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.TextBlockAnnotation");
 
  /** @generated */
  final Feature childrenFeature;
  /** @generated */
  final int     childrenCode;
  /** @generated */
  public int getChildren(int addr) {
        if (featOkTst && childrenFeature == null)
      jcas.throwFeatMissing("children", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    return ll_cas.ll_getRefValue(addr, childrenCode);
  }
  /** @generated */
  public void setChildren(int addr, int v) {
        if (featOkTst && childrenFeature == null)
      jcas.throwFeatMissing("children", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    ll_cas.ll_setRefValue(addr, childrenCode, v);}
    
  
 
  /** @generated */
  public int getChildren(int addr, int i) {
        if (featOkTst && childrenFeature == null)
      jcas.throwFeatMissing("children", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    if (lowLevelTypeChecks)
      return ll_cas.ll_getRefArrayValue(ll_cas.ll_getRefValue(addr, childrenCode), i, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, childrenCode), i);
	return ll_cas.ll_getRefArrayValue(ll_cas.ll_getRefValue(addr, childrenCode), i);
  }
   
  /** @generated */ 
  public void setChildren(int addr, int i, int v) {
        if (featOkTst && childrenFeature == null)
      jcas.throwFeatMissing("children", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    if (lowLevelTypeChecks)
      ll_cas.ll_setRefArrayValue(ll_cas.ll_getRefValue(addr, childrenCode), i, v, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, childrenCode), i);
    ll_cas.ll_setRefArrayValue(ll_cas.ll_getRefValue(addr, childrenCode), i, v);
  }
 
 
  /** @generated */
  final Feature pageNumberFeature;
  /** @generated */
  final int     pageNumberCode;
  /** @generated */ 
  public int getPageNumber(int addr) {
        if (featOkTst && pageNumberFeature == null)
      jcas.throwFeatMissing("pageNumber", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    return ll_cas.ll_getIntValue(addr, pageNumberCode);
  }
  /** @generated */ 
  public void setPageNumber(int addr, int v) {
        if (featOkTst && pageNumberFeature == null)
      jcas.throwFeatMissing("pageNumber", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    ll_cas.ll_setIntValue(addr, pageNumberCode, v);}
    
  
 
  /** @generated */
  final Feature pixelLeftFeature;
  /** @generated */
  final int     pixelLeftCode;
  /** @generated */ 
  public int getPixelLeft(int addr) {
        if (featOkTst && pixelLeftFeature == null)
      jcas.throwFeatMissing("pixelLeft", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    return ll_cas.ll_getIntValue(addr, pixelLeftCode);
  }
  /** @generated */ 
  public void setPixelLeft(int addr, int v) {
        if (featOkTst && pixelLeftFeature == null)
      jcas.throwFeatMissing("pixelLeft", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    ll_cas.ll_setIntValue(addr, pixelLeftCode, v);}
    
  
 
  /** @generated */
  final Feature pixelTopFeature;
  /** @generated */
  final int     pixelTopCode;
  /** @generated */ 
  public int getPixelTop(int addr) {
        if (featOkTst && pixelTopFeature == null)
      jcas.throwFeatMissing("pixelTop", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    return ll_cas.ll_getIntValue(addr, pixelTopCode);
  }
  /** @generated */ 
  public void setPixelTop(int addr, int v) {
        if (featOkTst && pixelTopFeature == null)
      jcas.throwFeatMissing("pixelTop", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    ll_cas.ll_setIntValue(addr, pixelTopCode, v);}
    
  
 
  /** @generated */
  final Feature pixelRightFeature;
  /** @generated */
  final int     pixelRightCode;
  /** @generated */ 
  public int getPixelRight(int addr) {
        if (featOkTst && pixelRightFeature == null)
      jcas.throwFeatMissing("pixelRight", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    return ll_cas.ll_getIntValue(addr, pixelRightCode);
  }
  /** @generated */ 
  public void setPixelRight(int addr, int v) {
        if (featOkTst && pixelRightFeature == null)
      jcas.throwFeatMissing("pixelRight", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    ll_cas.ll_setIntValue(addr, pixelRightCode, v);}
    
  
 
  /** @generated */
  final Feature pixelBottomFeature;
  /** @generated */
  final int     pixelBottomCode;
  /** @generated */ 
  public int getPixelBottom(int addr) {
        if (featOkTst && pixelBottomFeature == null)
      jcas.throwFeatMissing("pixelBottom", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    return ll_cas.ll_getIntValue(addr, pixelBottomCode);
  }
  /** @generated */ 
  public void setPixelBottom(int addr, int v) {
        if (featOkTst && pixelBottomFeature == null)
      jcas.throwFeatMissing("pixelBottom", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    ll_cas.ll_setIntValue(addr, pixelBottomCode, v);}
    
  
 
  /** @generated */
  final Feature blockTypeFeature;
  /** @generated */
  final int     blockTypeCode;
  /** @generated */ 
  public String getBlockType(int addr) {
        if (featOkTst && blockTypeFeature == null)
      jcas.throwFeatMissing("blockType", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    return ll_cas.ll_getStringValue(addr, blockTypeCode);
  }
  /** @generated */ 
  public void setBlockType(int addr, String v) {
        if (featOkTst && blockTypeFeature == null)
      jcas.throwFeatMissing("blockType", "com.dorsadex.nlp.uima.types.TextBlockAnnotation");
    ll_cas.ll_setStringValue(addr, blockTypeCode, v);}
    
  



  /** initialize variables to correspond with Cas Type and Features
	* @generated
	* @param jcas JCas
	* @param casType Type 
	*/
  public TextBlockAnnotation_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

 
    childrenFeature = jcas.getRequiredFeatureDE(casType, "children", "uima.cas.FSArray", featOkTst);
    childrenCode  = (null == childrenFeature) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)childrenFeature).getCode();

 
    pageNumberFeature = jcas.getRequiredFeatureDE(casType, "pageNumber", "uima.cas.Integer", featOkTst);
    pageNumberCode  = (null == pageNumberFeature) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)pageNumberFeature).getCode();

 
    pixelLeftFeature = jcas.getRequiredFeatureDE(casType, "pixelLeft", "uima.cas.Integer", featOkTst);
    pixelLeftCode  = (null == pixelLeftFeature) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)pixelLeftFeature).getCode();

 
    pixelTopFeature = jcas.getRequiredFeatureDE(casType, "pixelTop", "uima.cas.Integer", featOkTst);
    pixelTopCode  = (null == pixelTopFeature) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)pixelTopFeature).getCode();

 
    pixelRightFeature = jcas.getRequiredFeatureDE(casType, "pixelRight", "uima.cas.Integer", featOkTst);
    pixelRightCode  = (null == pixelRightFeature) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)pixelRightFeature).getCode();

 
    pixelBottomFeature = jcas.getRequiredFeatureDE(casType, "pixelBottom", "uima.cas.Integer", featOkTst);
    pixelBottomCode  = (null == pixelBottomFeature) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)pixelBottomFeature).getCode();

 
    blockTypeFeature = jcas.getRequiredFeatureDE(casType, "blockType", "uima.cas.String", featOkTst);
    blockTypeCode  = (null == blockTypeFeature) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)blockTypeFeature).getCode();

  }
}
