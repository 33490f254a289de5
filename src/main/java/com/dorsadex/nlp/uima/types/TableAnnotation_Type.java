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

/** JCas type class for TableAnnotation.
 * @generated */
public class TableAnnotation_Type extends BlockAnnotation_Type {
  /** @generated */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      @Override
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			 if (TableAnnotation_Type.this.useExistingInstance) {
  			   // Return eq fs instance if already created
  		     final TOP fs = TableAnnotation_Type.this.jcas.getJfsFromCaddr(addr);
  		     if (null == fs) {
  		       final TableAnnotation jcasFs = new TableAnnotation(addr, TableAnnotation_Type.this);
  			   TableAnnotation_Type.this.jcas.putJfsFromCaddr(addr, jcasFs);
  			   return jcasFs;
  		     }
  		     return fs;
        } else return new TableAnnotation(addr, TableAnnotation_Type.this);
  	  }
    };
  /** @generated */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = TableAnnotation.typeIndexID;
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.TableAnnotation");

  /** @generated */
  final Feature casFeat_tableNumber;
  /** @generated */
  final int     casFeatCode_tableNumber;
  /** @generated
   * @param addr low level Feature Structure reference
   * @return the feature value 
   */ 
  public int getTableNumber(int addr) {
        if (featOkTst && casFeat_tableNumber == null)
      jcas.throwFeatMissing("tableNumber", "com.dorsadex.nlp.uima.types.TableAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_tableNumber);
  }
  /** @generated
   * @param addr low level Feature Structure reference
   * @param v value to set 
   */    
  public void setTableNumber(int addr, int v) {
        if (featOkTst && casFeat_tableNumber == null)
      jcas.throwFeatMissing("tableNumber", "com.dorsadex.nlp.uima.types.TableAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_tableNumber, v);}
    



  /** initialize variables to correspond with Cas Type and Features
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
  public TableAnnotation_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

 
    casFeat_tableNumber = jcas.getRequiredFeatureDE(casType, "tableNumber", "uima.cas.Integer", featOkTst);
    casFeatCode_tableNumber  = (null == casFeat_tableNumber) ? -1 : ((FeatureImpl)casFeat_tableNumber).getCode();

  }
}



