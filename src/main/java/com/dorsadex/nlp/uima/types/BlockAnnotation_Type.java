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

/** JCas type class for BlockAnnotation.
 * @generated */
public class BlockAnnotation_Type extends TagAnnotation_Type {
  /** @generated */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() { 
      @Override
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			if (BlockAnnotation_Type.this.useExistingInstance) {
  			  // Return eq fs instance if already created
  		      final TOP fs = BlockAnnotation_Type.this.jcas.getJfsFromCaddr(addr);
  		      if (null == fs) {
  		        final BlockAnnotation jcasFs = new BlockAnnotation(addr, BlockAnnotation_Type.this);
  			    BlockAnnotation_Type.this.jcas.putJfsFromCaddr(addr, jcasFs);
  			    return jcasFs;
  			  }
  		      return fs;
  			} else return new BlockAnnotation(addr, BlockAnnotation_Type.this);
  	  }
    };
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = BlockAnnotation.typeIndexID;
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.BlockAnnotation");
 
  /** @generated */
  final Feature casFeat_blockNumber;
  /** @generated */
  final int     casFeatCode_blockNumber;
  /** @generated */ 
  public int getBlockNumber(int addr) {
        if (featOkTst && casFeat_blockNumber == null)
      jcas.throwFeatMissing("blockNumber", "com.dorsadex.nlp.uima.types.BlockAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_blockNumber);
  }
  /** @generated */    
  public void setBlockNumber(int addr, int v) {
        if (featOkTst && casFeat_blockNumber == null)
      jcas.throwFeatMissing("blockNumber", "com.dorsadex.nlp.uima.types.BlockAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_blockNumber, v);}
    
  
 
  /** @generated */
  final Feature casFeat_blockType;
  /** @generated */
  final int     casFeatCode_blockType;
  /** @generated */ 
  public String getBlockType(int addr) {
        if (featOkTst && casFeat_blockType == null)
      jcas.throwFeatMissing("blockType", "com.dorsadex.nlp.uima.types.BlockAnnotation");
    return ll_cas.ll_getStringValue(addr, casFeatCode_blockType);
  }
  /** @generated */    
  public void setBlockType(int addr, String v) {
        if (featOkTst && casFeat_blockType == null)
      jcas.throwFeatMissing("blockType", "com.dorsadex.nlp.uima.types.BlockAnnotation");
    ll_cas.ll_setStringValue(addr, casFeatCode_blockType, v);}
    
  
 
  /** @generated */
  final Feature casFeat_neighborLeft;
  /** @generated */
  final int     casFeatCode_neighborLeft;
  /** @generated */ 
  public int getNeighborLeft(int addr) {
        if (featOkTst && casFeat_neighborLeft == null)
      jcas.throwFeatMissing("neighborLeft", "com.dorsadex.nlp.uima.types.BlockAnnotation");
    return ll_cas.ll_getRefValue(addr, casFeatCode_neighborLeft);
  }
  /** @generated */    
  public void setNeighborLeft(int addr, int v) {
        if (featOkTst && casFeat_neighborLeft == null)
      jcas.throwFeatMissing("neighborLeft", "com.dorsadex.nlp.uima.types.BlockAnnotation");
    ll_cas.ll_setRefValue(addr, casFeatCode_neighborLeft, v);}
    
  
 
  /** @generated */
  final Feature casFeat_neighborRight;
  /** @generated */
  final int     casFeatCode_neighborRight;
  /** @generated */ 
  public int getNeighborRight(int addr) {
        if (featOkTst && casFeat_neighborRight == null)
      jcas.throwFeatMissing("neighborRight", "com.dorsadex.nlp.uima.types.BlockAnnotation");
    return ll_cas.ll_getRefValue(addr, casFeatCode_neighborRight);
  }
  /** @generated */    
  public void setNeighborRight(int addr, int v) {
        if (featOkTst && casFeat_neighborRight == null)
      jcas.throwFeatMissing("neighborRight", "com.dorsadex.nlp.uima.types.BlockAnnotation");
    ll_cas.ll_setRefValue(addr, casFeatCode_neighborRight, v);}
    
  



  /** initialize variables to correspond with Cas Type and Features
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
  public BlockAnnotation_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

 
    casFeat_blockNumber = jcas.getRequiredFeatureDE(casType, "blockNumber", "uima.cas.Integer", featOkTst);
    casFeatCode_blockNumber  = (null == casFeat_blockNumber) ? -1 : ((FeatureImpl)casFeat_blockNumber).getCode();

 
    casFeat_blockType = jcas.getRequiredFeatureDE(casType, "blockType", "uima.cas.String", featOkTst);
    casFeatCode_blockType  = (null == casFeat_blockType) ? -1 : ((FeatureImpl)casFeat_blockType).getCode();

 
    casFeat_neighborLeft = jcas.getRequiredFeatureDE(casType, "neighborLeft", "com.dorsadex.nlp.uima.types.BlockAnnotation", featOkTst);
    casFeatCode_neighborLeft  = (null == casFeat_neighborLeft) ? -1 : ((FeatureImpl)casFeat_neighborLeft).getCode();

 
    casFeat_neighborRight = jcas.getRequiredFeatureDE(casType, "neighborRight", "com.dorsadex.nlp.uima.types.BlockAnnotation", featOkTst);
    casFeatCode_neighborRight  = (null == casFeat_neighborRight) ? -1 : ((FeatureImpl)casFeat_neighborRight).getCode();

  }
}
