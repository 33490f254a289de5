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

/** JCas type descriptor for {@link ClassifiedDocument}.
 */
public class ClassifiedDocument_Type extends ScoredAnnotation_Type {
	/** @generated */
	@Override
	protected FSGenerator getFSGenerator() {return fsGenerator;}

	/** @generated */
	private final FSGenerator fsGenerator = 
			new FSGenerator() {
		@Override
		public FeatureStructure createFS(final int addr, final CASImpl cas) {
			if (ClassifiedDocument_Type.this.useExistingInstance) {
				// Return eq fs instance if already created
				final TOP fs = ClassifiedDocument_Type.this.jcas.getJfsFromCaddr(addr);
				if (null == fs) {
					final ClassifiedDocument v_AC = 
							new ClassifiedDocument(addr, ClassifiedDocument_Type.this);
					ClassifiedDocument_Type.this.jcas.putJfsFromCaddr(addr, v_AC);
					return v_AC;
				}
				return fs;
			}
			return new ClassifiedDocument(addr, ClassifiedDocument_Type.this);
		}
	};
	
	/** @generated */
	@SuppressWarnings("hiding")
	public final static int typeIndexID = ClassifiedDocument.typeIndexID;

	/** @generated */
	public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.ClassifiedDocument");


	/* category */

	/** @generated */
	final Feature categoryFeat;
	/** @generated */
	final int categoryCode;
   
   /** @generated */
	public String getCategory(final int addr) {
		if (featOkTst && categoryFeat == null)
			this.jcas.throwFeatMissing("category", "com.dorsadex.nlp.uima.types.ClassifiedDocument");
		return this.ll_cas.ll_getStringValue(addr, categoryCode);
		}

	/** @generated */
	public void setCategory(final int addr, final String v) {
		if (featOkTst && categoryFeat == null)
			this.jcas.throwFeatMissing("category", "com.dorsadex.nlp.uima.types.ClassifiedDocument");
		this.ll_cas.ll_setStringValue(addr, categoryCode, v);}      

	/* estimatedAccuracy */

	/** @generated */
	final Feature estimatedAccuracyFeat;
	/** @generated */
	final int estimatedAccuracyCode;
   
   /** @generated */
	public double getEstimatedAccuracy(final int addr) {
		if (featOkTst && estimatedAccuracyFeat == null)
			this.jcas.throwFeatMissing("estimatedAccuracy", "com.dorsadex.nlp.uima.types.ClassifiedDocument");
		return this.ll_cas.ll_getDoubleValue(addr, estimatedAccuracyCode);
		}

	/** @generated */
	public void setEstimatedAccuracy(final int addr, final double v) {
		if (featOkTst && estimatedAccuracyFeat == null)
			this.jcas.throwFeatMissing("estimatedAccuracy", "com.dorsadex.nlp.uima.types.ClassifiedDocument");
		this.ll_cas.ll_setDoubleValue(addr, estimatedAccuracyCode, v);}  
      
      
   

	/** initialize variables to correspond with Cas Type and Features
	 * 
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
	public ClassifiedDocument_Type(final JCas jcas, final Type casType) {
		super(jcas, casType);
		casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());


		this.categoryFeat = jcas.getRequiredFeatureDE(casType, "category", "uima.cas.String", featOkTst);
		this.categoryCode = (null == this.categoryFeat) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)this.categoryFeat).getCode();  

		this.estimatedAccuracyFeat = jcas.getRequiredFeatureDE(casType, "estimatedAccuracy", "uima.cas.Double", featOkTst);
		this.estimatedAccuracyCode = (null == this.estimatedAccuracyFeat) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)this.estimatedAccuracyFeat).getCode();  
	}
}
