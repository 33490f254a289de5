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
import org.apache.uima.jcas.tcas.Annotation_Type;

/** Metadata that holds additional information relevant to the workflow.
 * 
 * @generated */
public class WorkflowMetadata_Type extends Annotation_Type {
  /** @generated */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			  if (WorkflowMetadata_Type.this.useExistingInstance) {
  			    // Return eq fs instance if already created
  		      TOP fs = WorkflowMetadata_Type.this.jcas.getJfsFromCaddr(addr);
  		      if (null == fs) {
  		        fs = new WorkflowMetadata(addr, WorkflowMetadata_Type.this);
  			      WorkflowMetadata_Type.this.jcas.putJfsFromCaddr(addr, fs);
  			      return fs;
  		      }
  		      return fs;
        } else return new WorkflowMetadata(addr, WorkflowMetadata_Type.this);
  	  }
    };
  /** @generated */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = WorkflowMetadata.typeIndexID;
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.WorkflowMetadata");
 
  /** @generated */
  final Feature pipelineTypeFeature;
  /** @generated */
  final int     pipelineTypeCode;
  /** @generated */ 
  public String getPipelineType(int addr) {
        if (featOkTst && pipelineTypeFeature == null)
      jcas.throwFeatMissing("pipelineType", "com.dorsadex.nlp.uima.types.WorkflowMetadata");
    return ll_cas.ll_getStringValue(addr, pipelineTypeCode);
  }
  /** @generated */ 
  public void setPipelineType(int addr, String v) {
        if (featOkTst && pipelineTypeFeature == null)
      jcas.throwFeatMissing("pipelineType", "com.dorsadex.nlp.uima.types.WorkflowMetadata");
    ll_cas.ll_setStringValue(addr, pipelineTypeCode, v);}
    
  



  /** initialize variables to correspond with Cas Type and Features
	* @generated
	* @param jcas JCas
	* @param casType Type 
	*/
  public WorkflowMetadata_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

 
    pipelineTypeFeature = jcas.getRequiredFeatureDE(casType, "pipelineType", "uima.cas.String", featOkTst);
    pipelineTypeCode  = (null == pipelineTypeFeature) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)pipelineTypeFeature).getCode();

  }
}
