package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;

/** Block annotation.
 * @generated */
public class BlockAnnotation extends TagAnnotation {
  /** @generated
   * @ordered 
   */
  @Override
  public int getTypeIndexID() {return typeIndexID;}
 
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(BlockAnnotation.class);
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int type = typeIndexID;
 
  /** Never called.  Disable default constructor
   * @generated */
  protected BlockAnnotation() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated */
  public BlockAnnotation(int addr, TOP_Type type) {
    super(addr, type);
  }
  
  /** @generated */
  public BlockAnnotation(JCas jcas) {
    super(jcas);
  }
  
  /** @generated modifiable */
  public BlockAnnotation(JCas jcas, int begin, int end) {
    super(jcas);
    setBegin(begin);
    setEnd(end);
  }   

  /**
   * Empty placeholder for custom initialization; not called.
   *
   * @generated modifiable
   */
  private static void readObject() {/*default - does nothing empty block */}
     
 
    


  //*--------------*
  //* Feature: blockNumber

  /** getter for blockNumber - gets blocknumber of this block annotation
   * @generated
   * @return value of the feature 
   */
  public int getBlockNumber() { if (BlockAnnotation_Type.featOkTst && ((BlockAnnotation_Type)jcasType).casFeat_blockNumber == null) jcasType.jcas.throwFeatMissing("blockNumber", "com.dorsadex.nlp.uima.types.BlockAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((BlockAnnotation_Type)jcasType).casFeatCode_blockNumber);}
    
  /** setter for blockNumber - sets blocknumber of this block annotation 
   * @generated
   * @param v value to set into the feature 
   */
  public void setBlockNumber(int v) {
    if (BlockAnnotation_Type.featOkTst && ((BlockAnnotation_Type)jcasType).casFeat_blockNumber == null) jcasType.jcas.throwFeatMissing("blockNumber", "com.dorsadex.nlp.uima.types.BlockAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((BlockAnnotation_Type)jcasType).casFeatCode_blockNumber, v);}    
   
    
  //*--------------*
  //* Feature: blockType

  /** getter for blockType - gets the type of the block
   * @generated
   * @return value of the feature 
   */
  public String getBlockType() { if (BlockAnnotation_Type.featOkTst && ((BlockAnnotation_Type)jcasType).casFeat_blockType == null) jcasType.jcas.throwFeatMissing("blockType", "com.dorsadex.nlp.uima.types.BlockAnnotation");
    return jcasType.ll_cas.ll_getStringValue(addr, ((BlockAnnotation_Type)jcasType).casFeatCode_blockType);}
    
  /** setter for blockType - sets the type of the block 
   * @generated
   * @param v value to set into the feature 
   */
  public void setBlockType(String v) {
    if (BlockAnnotation_Type.featOkTst && ((BlockAnnotation_Type)jcasType).casFeat_blockType == null) jcasType.jcas.throwFeatMissing("blockType", "com.dorsadex.nlp.uima.types.BlockAnnotation");
    jcasType.ll_cas.ll_setStringValue(addr, ((BlockAnnotation_Type)jcasType).casFeatCode_blockType, v);}    
   
    
  //*--------------*
  //* Feature: neighborLeft

  /** getter for neighborLeft - gets the neighboring block to the left of this block
   * @generated
   * @return value of the feature 
   */
  public BlockAnnotation getNeighborLeft() { if (BlockAnnotation_Type.featOkTst && ((BlockAnnotation_Type)jcasType).casFeat_neighborLeft == null) jcasType.jcas.throwFeatMissing("neighborLeft", "com.dorsadex.nlp.uima.types.BlockAnnotation");
    return (BlockAnnotation)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((BlockAnnotation_Type)jcasType).casFeatCode_neighborLeft)));}
    
  /** setter for neighborLeft - sets the neighboring block to the left of this block 
   * @generated
   * @param v value to set into the feature 
   */
  public void setNeighborLeft(BlockAnnotation v) {
    if (BlockAnnotation_Type.featOkTst && ((BlockAnnotation_Type)jcasType).casFeat_neighborLeft == null) jcasType.jcas.throwFeatMissing("neighborLeft", "com.dorsadex.nlp.uima.types.BlockAnnotation");
    jcasType.ll_cas.ll_setRefValue(addr, ((BlockAnnotation_Type)jcasType).casFeatCode_neighborLeft, jcasType.ll_cas.ll_getFSRef(v));}    
   
    
  //*--------------*
  //* Feature: neighborRight

  /** getter for neighborRight - gets the neighboring block to the right of this block
   * @generated
   * @return value of the feature 
   */
  public BlockAnnotation getNeighborRight() { if (BlockAnnotation_Type.featOkTst && ((BlockAnnotation_Type)jcasType).casFeat_neighborRight == null) jcasType.jcas.throwFeatMissing("neighborRight", "com.dorsadex.nlp.uima.types.BlockAnnotation");
    return (BlockAnnotation)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((BlockAnnotation_Type)jcasType).casFeatCode_neighborRight)));}
    
  /** setter for neighborRight - sets the neighboring block to the right of this block 
   * @generated
   * @param v value to set into the feature 
   */
  public void setNeighborRight(BlockAnnotation v) {
    if (BlockAnnotation_Type.featOkTst && ((BlockAnnotation_Type)jcasType).casFeat_neighborRight == null) jcasType.jcas.throwFeatMissing("neighborRight", "com.dorsadex.nlp.uima.types.BlockAnnotation");
    jcasType.ll_cas.ll_setRefValue(addr, ((BlockAnnotation_Type)jcasType).casFeatCode_neighborRight, jcasType.ll_cas.ll_getFSRef(v));}    
   
    
  }
