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

/** JCas type class for PageAnnotation.
 * @generated */
public class PageAnnotation_Type extends TagAnnotation_Type {
  /** @generated */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      @Override
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			 if (PageAnnotation_Type.this.useExistingInstance) {
  			   // Return eq fs instance if already created
  		     final TOP fs = PageAnnotation_Type.this.jcas.getJfsFromCaddr(addr);
  		     if (null == fs) {
  		       final PageAnnotation jcasFs = new PageAnnotation(addr, PageAnnotation_Type.this);
  			   PageAnnotation_Type.this.jcas.putJfsFromCaddr(addr, jcasFs);
  			   return jcasFs;
  		     }
  		     return fs;
        } else return new PageAnnotation(addr, PageAnnotation_Type.this);
  	  }
    };
  /** @generated */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = PageAnnotation.typeIndexID;
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.PageAnnotation");

  /** @generated */
  final Feature casFeat_pageNumber;
  /** @generated */
  final int     casFeatCode_pageNumber;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public int getPageNumber(int addr) {
        if (featOkTst && casFeat_pageNumber == null)
      jcas.throwFeatMissing("pageNumber", "com.dorsadex.nlp.uima.types.PageAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_pageNumber);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setPageNumber(int addr, int v) {
        if (featOkTst && casFeat_pageNumber == null)
      jcas.throwFeatMissing("pageNumber", "com.dorsadex.nlp.uima.types.PageAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_pageNumber, v);}
    

  /** @generated */
  final Feature casFeat_pixelLeft;
  /** @generated */
  final int     casFeatCode_pixelLeft;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public int getPixelLeft(int addr) {
        if (featOkTst && casFeat_pixelLeft == null)
      jcas.throwFeatMissing("pixelLeft", "com.dorsadex.nlp.uima.types.PageAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_pixelLeft);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setPixelLeft(int addr, int v) {
        if (featOkTst && casFeat_pixelLeft == null)
      jcas.throwFeatMissing("pixelLeft", "com.dorsadex.nlp.uima.types.PageAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_pixelLeft, v);}
    

  /** @generated */
  final Feature casFeat_pixelTop;
  /** @generated */
  final int     casFeatCode_pixelTop;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public int getPixelTop(int addr) {
        if (featOkTst && casFeat_pixelTop == null)
      jcas.throwFeatMissing("pixelTop", "com.dorsadex.nlp.uima.types.PageAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_pixelTop);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setPixelTop(int addr, int v) {
        if (featOkTst && casFeat_pixelTop == null)
      jcas.throwFeatMissing("pixelTop", "com.dorsadex.nlp.uima.types.PageAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_pixelTop, v);}
    

  /** @generated */
  final Feature casFeat_pixelRight;
  /** @generated */
  final int     casFeatCode_pixelRight;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public int getPixelRight(int addr) {
        if (featOkTst && casFeat_pixelRight == null)
      jcas.throwFeatMissing("pixelRight", "com.dorsadex.nlp.uima.types.PageAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_pixelRight);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setPixelRight(int addr, int v) {
        if (featOkTst && casFeat_pixelRight == null)
      jcas.throwFeatMissing("pixelRight", "com.dorsadex.nlp.uima.types.PageAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_pixelRight, v);}
    

  /** @generated */
  final Feature casFeat_pixelBottom;
  /** @generated */
  final int     casFeatCode_pixelBottom;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public int getPixelBottom(int addr) {
        if (featOkTst && casFeat_pixelBottom == null)
      jcas.throwFeatMissing("pixelBottom", "com.dorsadex.nlp.uima.types.PageAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_pixelBottom);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setPixelBottom(int addr, int v) {
        if (featOkTst && casFeat_pixelBottom == null)
      jcas.throwFeatMissing("pixelBottom", "com.dorsadex.nlp.uima.types.PageAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_pixelBottom, v);}
    



  /** initialize variables to correspond with Cas Type and Features
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
  public PageAnnotation_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

 
    casFeat_pageNumber = jcas.getRequiredFeatureDE(casType, "pageNumber", "uima.cas.Integer", featOkTst);
    casFeatCode_pageNumber  = (null == casFeat_pageNumber) ? -1 : ((FeatureImpl)casFeat_pageNumber).getCode();

 
    casFeat_pixelLeft = jcas.getRequiredFeatureDE(casType, "pixelLeft", "uima.cas.Integer", featOkTst);
    casFeatCode_pixelLeft  = (null == casFeat_pixelLeft) ? -1 : ((FeatureImpl)casFeat_pixelLeft).getCode();

 
    casFeat_pixelTop = jcas.getRequiredFeatureDE(casType, "pixelTop", "uima.cas.Integer", featOkTst);
    casFeatCode_pixelTop  = (null == casFeat_pixelTop) ? -1 : ((FeatureImpl)casFeat_pixelTop).getCode();

 
    casFeat_pixelRight = jcas.getRequiredFeatureDE(casType, "pixelRight", "uima.cas.Integer", featOkTst);
    casFeatCode_pixelRight  = (null == casFeat_pixelRight) ? -1 : ((FeatureImpl)casFeat_pixelRight).getCode();

 
    casFeat_pixelBottom = jcas.getRequiredFeatureDE(casType, "pixelBottom", "uima.cas.Integer", featOkTst);
    casFeatCode_pixelBottom  = (null == casFeat_pixelBottom) ? -1 : ((FeatureImpl)casFeat_pixelBottom).getCode();

  }
}



