package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.cleartk.score.type.ScoredAnnotation;

/** Sentence annotation carrying a category and a crowd confidence.
 */
public class ClassifiedSentence extends ScoredAnnotation {

	/** The type ID of this type, used by the JCAS infrastructure.
	 * @generated 
	 * */
	@SuppressWarnings("hiding")
	public final static int typeIndexID = JCasRegistry.register(ClassifiedSentence.class);

	/** The type index of this type (typeIndexID), used by the JCAS infrastructure.
	 * @generated 
	 * */
	@SuppressWarnings("hiding")
	public final static int type = typeIndexID;

	/** @generated */
	@Override
	public int getTypeIndexID() {
		return typeIndexID;
	}

	/** Don't use it, required by JCas.  
	 * @generated 
	 * */
	protected ClassifiedSentence() {/* intentionally empty block */}

	/** Internal - constructor used by generator. 
	 * @generated 
	 * */
	public ClassifiedSentence(final int addr, final TOP_Type type) {
		super(addr, type);
		readObject();
	}

	/** @generated */
	public ClassifiedSentence(final JCas jcas) {
		super(jcas);
		readObject();   
	}

	public ClassifiedSentence(final JCas jcas, final int begin, final int end) {
		super(jcas);
		setBegin(begin);
		setEnd(end);
		readObject();
	}

	/** <!-- begin-user-doc -->
	 * Write your own initialization here
	 * <!-- end-user-doc -->
	 * @generated modifiable
	 */
	private void readObject() {/*default - does nothing empty block */}

	//*--------------*
	//* Feature: category

	/** getter for category - gets 
	 * 
	 * @generated
	 * @return value of the feature 
	 */
	public String getCategory() { 
		if (ClassifiedSentence_Type.featOkTst
				&& ((ClassifiedSentence_Type)jcasType).categoryFeat == null)
			jcasType.jcas.throwFeatMissing("category", "com.dorsadex.nlp.uima.types.ClassifiedSentence");
		return jcasType.ll_cas.ll_getStringValue(addr, ((ClassifiedSentence_Type)jcasType).categoryCode);}

	/** setter for category - sets  
	 * 
	 * @generated
	 * @param v value to set into the feature 
	 */
	public void setCategory(final String v) {
		if (ClassifiedSentence_Type.featOkTst
				&& ((ClassifiedSentence_Type)jcasType).categoryFeat == null)
			jcasType.jcas.throwFeatMissing("category", "com.dorsadex.nlp.uima.types.ClassifiedSentence");
		jcasType.ll_cas.ll_setStringValue(addr, ((ClassifiedSentence_Type)jcasType).categoryCode, v);}    
        
		//*--------------*
	//* Feature: CrowdConfidence

	/** getter for CrowdConfidence - gets 
	 * 
	 * @generated
	 * @return value of the feature 
	 */
	public String getCrowdConfidence() { 
		if (ClassifiedSentence_Type.featOkTst
				&& ((ClassifiedSentence_Type)jcasType).crowdConfidenceFeat == null)
			jcasType.jcas.throwFeatMissing("CrowdConfidence", "com.dorsadex.nlp.uima.types.ClassifiedSentence");
		return jcasType.ll_cas.ll_getStringValue(addr, ((ClassifiedSentence_Type)jcasType).crowdConfidenceCode);}

	/** setter for CrowdConfidence - sets  
	 * 
	 * @generated
	 * @param v value to set into the feature 
	 */
	public void setCrowdConfidence(final String v) {
		if (ClassifiedSentence_Type.featOkTst
				&& ((ClassifiedSentence_Type)jcasType).crowdConfidenceFeat == null)
			jcasType.jcas.throwFeatMissing("CrowdConfidence", "com.dorsadex.nlp.uima.types.ClassifiedSentence");
		jcasType.ll_cas.ll_setStringValue(addr, ((ClassifiedSentence_Type)jcasType).crowdConfidenceCode, v);}    
  }
