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

/** JCas type descriptor for {@link ClassifiedGoldDocument}.
 */
public class ClassifiedGoldDocument_Type extends ScoredAnnotation_Type {
	/** @generated */
	@Override
	protected FSGenerator getFSGenerator() {return fsGenerator;}

	/** @generated */
	private final FSGenerator fsGenerator = 
			new FSGenerator() {
		@Override
		public FeatureStructure createFS(final int addr, final CASImpl cas) {
			if (ClassifiedGoldDocument_Type.this.useExistingInstance) {
				// Return eq fs instance if already created
				final TOP fs = ClassifiedGoldDocument_Type.this.jcas.getJfsFromCaddr(addr);
				if (null == fs) {
					final ClassifiedGoldDocument v_AC = 
							new ClassifiedGoldDocument(addr, ClassifiedGoldDocument_Type.this);
					ClassifiedGoldDocument_Type.this.jcas.putJfsFromCaddr(addr, v_AC);
					return v_AC;
				}
				return fs;
			}
			return new ClassifiedGoldDocument(addr, ClassifiedGoldDocument_Type.this);
		}
	};
	
	/** @generated */
	@SuppressWarnings("hiding")
	public final static int typeIndexID = ClassifiedGoldDocument.typeIndexID;

	/** @generated */
	public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.ClassifiedGoldDocument");


	/* category */

	/** @generated */
	final Feature categoryFeat;
	/** @generated */
	final int categoryCode;
   
   /** @generated */
	public String getCategory(final int addr) {
		if (featOkTst && categoryFeat == null)
			this.jcas.throwFeatMissing("category", "com.dorsadex.nlp.uima.types.ClassifiedGoldDocument");
		return this.ll_cas.ll_getStringValue(addr, categoryCode);
		}

	/** @generated */
	public void setCategory(final int addr, final String v) {
		if (featOkTst && categoryFeat == null)
			this.jcas.throwFeatMissing("category", "com.dorsadex.nlp.uima.types.ClassifiedGoldDocument");
		this.ll_cas.ll_setStringValue(addr, categoryCode, v);}      
      
   

	/** initialize variables to correspond with Cas Type and Features
	 * 
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
	public ClassifiedGoldDocument_Type(final JCas jcas, final Type casType) {
		super(jcas, casType);
		casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());


		this.categoryFeat = jcas.getRequiredFeatureDE(casType, "category", "uima.cas.String", featOkTst);
		this.categoryCode = (null == this.categoryFeat) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)this.categoryFeat).getCode();  
	}
}
