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
import org.cleartk.token.type.Token_Type;

/** JCas type descriptor for {@link ClassifiedToken}.
 */
public class ClassifiedToken_Type extends Token_Type {
	/** @generated */
	@Override
	protected FSGenerator getFSGenerator() {return fsGenerator;}

	/** @generated */
	private final FSGenerator fsGenerator = 
			new FSGenerator() {
		@Override
		public FeatureStructure createFS(final int addr, final CASImpl cas) {
			if (ClassifiedToken_Type.this.useExistingInstance) {
				// Return eq fs instance if already created
				final TOP fs = ClassifiedToken_Type.this.jcas.getJfsFromCaddr(addr);
				if (null == fs) {
					final ClassifiedToken v_AC = 
							new ClassifiedToken(addr, ClassifiedToken_Type.this);
					ClassifiedToken_Type.this.jcas.putJfsFromCaddr(addr, v_AC);
					return v_AC;
				}
				return fs;
			}
			return new ClassifiedToken(addr, ClassifiedToken_Type.this);
		}
	};
	
	/** @generated */
	@SuppressWarnings("hiding")
	public final static int typeIndexID = ClassifiedToken.typeIndexID;

	/** @generated */
	public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.ClassifiedToken");


	/* extractedClass */

	/** @generated */
	final Feature extractedClassFeat;
	/** @generated */
	final int extractedClassCode;
   
   /** @generated */
	public String getExtractedClass(final int addr) {
		if (featOkTst && extractedClassFeat == null)
			this.jcas.throwFeatMissing("extractedClass", "com.dorsadex.nlp.uima.types.ClassifiedToken");
		return this.ll_cas.ll_getStringValue(addr, extractedClassCode);
		}

	/** @generated */
	public void setExtractedClass(final int addr, final String v) {
		if (featOkTst && extractedClassFeat == null)
			this.jcas.throwFeatMissing("extractedClass", "com.dorsadex.nlp.uima.types.ClassifiedToken");
		this.ll_cas.ll_setStringValue(addr, extractedClassCode, v);}      
           
			/* goldClass */

	/** @generated */
	final Feature goldClassFeat;
	/** @generated */
	final int goldClassCode;
   
   /** @generated */
	public String getGoldClass(final int addr) {
		if (featOkTst && goldClassFeat == null)
			this.jcas.throwFeatMissing("goldClass", "com.dorsadex.nlp.uima.types.ClassifiedToken");
		return this.ll_cas.ll_getStringValue(addr, goldClassCode);
		}

	/** @generated */
	public void setGoldClass(final int addr, final String v) {
		if (featOkTst && goldClassFeat == null)
			this.jcas.throwFeatMissing("goldClass", "com.dorsadex.nlp.uima.types.ClassifiedToken");
		this.ll_cas.ll_setStringValue(addr, goldClassCode, v);}      
      
   

	/** initialize variables to correspond with Cas Type and Features
	 * 
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
	public ClassifiedToken_Type(final JCas jcas, final Type casType) {
		super(jcas, casType);
		casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());


		this.extractedClassFeat = jcas.getRequiredFeatureDE(casType, "extractedClass", "uima.cas.String", featOkTst);
		this.extractedClassCode = (null == this.extractedClassFeat) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)this.extractedClassFeat).getCode();  
		
		this.goldClassFeat = jcas.getRequiredFeatureDE(casType, "goldClass", "uima.cas.String", featOkTst);
		this.goldClassCode = (null == this.goldClassFeat) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)this.goldClassFeat).getCode();  
	}
}
