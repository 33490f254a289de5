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

/** JCas type descriptor for {@link ClassifiedSentence}.
 */
public class ClassifiedSentence_Type extends ScoredAnnotation_Type {
	/** @generated */
	@Override
	protected FSGenerator getFSGenerator() {return fsGenerator;}

	/** @generated */
	private final FSGenerator fsGenerator = 
			new FSGenerator() {
		@Override
		public FeatureStructure createFS(final int addr, final CASImpl cas) {
			if (ClassifiedSentence_Type.this.useExistingInstance) {
				// Return eq fs instance if already created
				final TOP fs = ClassifiedSentence_Type.this.jcas.getJfsFromCaddr(addr);
				if (null == fs) {
					final ClassifiedSentence v_AC = 
							new ClassifiedSentence(addr, ClassifiedSentence_Type.this);
					ClassifiedSentence_Type.this.jcas.putJfsFromCaddr(addr, v_AC);
					return v_AC;
				}
				return fs;
			}
			return new ClassifiedSentence(addr, ClassifiedSentence_Type.this);
		}
	};
	
	/** @generated */
	@SuppressWarnings("hiding")
	public final static int typeIndexID = ClassifiedSentence.typeIndexID;

	/** @generated */
	public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.ClassifiedSentence");


	/* category */

	/** @generated */
	final Feature categoryFeat;
	/** @generated */
	final int categoryCode;
   
   /** @generated */
	public String getCategory(final int addr) {
		if (featOkTst && categoryFeat == null)
			this.jcas.throwFeatMissing("category", "com.dorsadex.nlp.uima.types.ClassifiedSentence");
		return this.ll_cas.ll_getStringValue(addr, categoryCode);
		}

	/** @generated */
	public void setCategory(final int addr, final String v) {
		if (featOkTst && categoryFeat == null)
			this.jcas.throwFeatMissing("category", "com.dorsadex.nlp.uima.types.ClassifiedSentence");
		this.ll_cas.ll_setStringValue(addr, categoryCode, v);}      
           
			/* CrowdConfidence */

	/** @generated */
	final Feature crowdConfidenceFeat;
	/** @generated */
	final int crowdConfidenceCode;
   
   /** @generated */
	public String getCrowdConfidence(final int addr) {
		if (featOkTst && crowdConfidenceFeat == null)
			this.jcas.throwFeatMissing("CrowdConfidence", "com.dorsadex.nlp.uima.types.ClassifiedSentence");
		return this.ll_cas.ll_getStringValue(addr, crowdConfidenceCode);
		}

	/** @generated */
	public void setCrowdConfidence(final int addr, final String v) {
		if (featOkTst && crowdConfidenceFeat == null)
			this.jcas.throwFeatMissing("CrowdConfidence", "com.dorsadex.nlp.uima.types.ClassifiedSentence");
		this.ll_cas.ll_setStringValue(addr, crowdConfidenceCode, v);}      
      
   

	/** initialize variables to correspond with Cas Type and Features
	 * 
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
	public ClassifiedSentence_Type(final JCas jcas, final Type casType) {
		super(jcas, casType);
		casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());


		this.categoryFeat = jcas.getRequiredFeatureDE(casType, "category", "uima.cas.String", featOkTst);
		this.categoryCode = (null == this.categoryFeat) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)this.categoryFeat).getCode();  
		
		this.crowdConfidenceFeat = jcas.getRequiredFeatureDE(casType, "CrowdConfidence", "uima.cas.String", featOkTst);
		this.crowdConfidenceCode = (null == this.crowdConfidenceFeat) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)this.crowdConfidenceFeat).getCode();  
	}
}
