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

/** JCas type class for RowAnnotation.
 * @generated */
public class RowAnnotation_Type extends TagAnnotation_Type {
  /** @generated */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      @Override
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			 if (RowAnnotation_Type.this.useExistingInstance) {
  			   // Return eq fs instance if already created
  		     final TOP fs = RowAnnotation_Type.this.jcas.getJfsFromCaddr(addr);
  		     if (null == fs) {
  		       final RowAnnotation jcasFs = new RowAnnotation(addr, RowAnnotation_Type.this);
  			   RowAnnotation_Type.this.jcas.putJfsFromCaddr(addr, jcasFs);
  			   return jcasFs;
  		     }
  		     return fs;
        } else return new RowAnnotation(addr, RowAnnotation_Type.this);
  	  }
    };
  /** @generated */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = RowAnnotation.typeIndexID;
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.RowAnnotation");

  /** @generated */
  final Feature casFeat_rowNumber;
  /** @generated */
  final int     casFeatCode_rowNumber;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public int getRowNumber(int addr) {
        if (featOkTst && casFeat_rowNumber == null)
      jcas.throwFeatMissing("rowNumber", "com.dorsadex.nlp.uima.types.RowAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_rowNumber);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setRowNumber(int addr, int v) {
        if (featOkTst && casFeat_rowNumber == null)
      jcas.throwFeatMissing("rowNumber", "com.dorsadex.nlp.uima.types.RowAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_rowNumber, v);}
    



  /** initialize variables to correspond with Cas Type and Features
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
  public RowAnnotation_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

 
    casFeat_rowNumber = jcas.getRequiredFeatureDE(casType, "rowNumber", "uima.cas.Integer", featOkTst);
    casFeatCode_rowNumber  = (null == casFeat_rowNumber) ? -1 : ((FeatureImpl)casFeat_rowNumber).getCode();

  }
}



