package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.apache.uima.jcas.tcas.Annotation;

/** Metadata that holds additional information relevant to the workflow.
 */
public class WorkflowMetadata extends Annotation {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(WorkflowMetadata.class);
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int type = typeIndexID;
  /** @generated
   * @ordered 
   */
  @Override
  public int getTypeIndexID() {return typeIndexID;}
 
  /** Never called.  Disable default constructor
   * @generated
   */
  protected WorkflowMetadata() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public WorkflowMetadata(int addr, TOP_Type type) {
    super(addr, type);
  }
  
  /** @generated
   * @param jcas JCas to which this Feature Structure belongs 
   */
  public WorkflowMetadata(JCas jcas) {
    super(jcas);
  }

  /** @generated
   * @param jcas JCas to which this Feature Structure belongs
   * @param begin offset to the begin spot in the SofA
   * @param end offset to the end spot in the SofA 
   */  
  public WorkflowMetadata(JCas jcas, int begin, int end) {
    super(jcas);
    setBegin(begin);
    setEnd(end);
  }

  /** Does nothing
   * @generated
   */
  private static void readObject() {/* intentionally empty block */}
    
  //*--------------*
  //* Feature: pipelineType

  /** getter for pipelineType - gets type of the pipeline this CAS is used in
   * @generated
   * @return value of the feature 
   */
  public String getPipelineType() {
    if (WorkflowMetadata_Type.featOkTst && ((WorkflowMetadata_Type)jcasType).pipelineTypeFeature == null)
      jcasType.jcas.throwFeatMissing("pipelineType", "com.dorsadex.nlp.uima.types.WorkflowMetadata");
    return jcasType.ll_cas.ll_getStringValue(addr, ((WorkflowMetadata_Type)jcasType).pipelineTypeCode);}
    
  /** setter for pipelineType - sets type of the pipeline this CAS is used in 
   * @generated
   * @param v value to set into the feature 
   */
  public void setPipelineType(String v) {
    if (WorkflowMetadata_Type.featOkTst && ((WorkflowMetadata_Type)jcasType).pipelineTypeFeature == null)
      jcasType.jcas.throwFeatMissing("pipelineType", "com.dorsadex.nlp.uima.types.WorkflowMetadata");
    jcasType.ll_cas.ll_setStringValue(addr, ((WorkflowMetadata_Type)jcasType).pipelineTypeCode, v);}    
  }
