package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.cleartk.score.type.ScoredAnnotation;

/** Document annotation carrying a category and an estimated accuracy.
 */
public class ClassifiedDocument extends ScoredAnnotation {

	/** The type ID of this type, used by the JCAS infrastructure.
	 * @generated 
	 * */
	@SuppressWarnings("hiding")
	public final static int typeIndexID = JCasRegistry.register(ClassifiedDocument.class);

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
	protected ClassifiedDocument() {/* intentionally empty block */}

	/** Internal - constructor used by generator. 
	 * @generated 
	 * */
	public ClassifiedDocument(final int addr, final TOP_Type type) {
		super(addr, type);
		readObject();
	}

	/** @generated */
	public ClassifiedDocument(final JCas jcas) {
		super(jcas);
		readObject();   
	}

	public ClassifiedDocument(final JCas jcas, final int begin, final int end) {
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
		if (ClassifiedDocument_Type.featOkTst
				&& ((ClassifiedDocument_Type)jcasType).categoryFeat == null)
			jcasType.jcas.throwFeatMissing("category", "com.dorsadex.nlp.uima.types.ClassifiedDocument");
		return jcasType.ll_cas.ll_getStringValue(addr, ((ClassifiedDocument_Type)jcasType).categoryCode);}

	/** setter for category - sets  
	 * 
	 * @generated
	 * @param v value to set into the feature 
	 */
	public void setCategory(final String v) {
		if (ClassifiedDocument_Type.featOkTst
				&& ((ClassifiedDocument_Type)jcasType).categoryFeat == null)
			jcasType.jcas.throwFeatMissing("category", "com.dorsadex.nlp.uima.types.ClassifiedDocument");
		jcasType.ll_cas.ll_setStringValue(addr, ((ClassifiedDocument_Type)jcasType).categoryCode, v);}    

	//*--------------*
	//* Feature: estimatedAccuracy

	/** getter for estimatedAccuracy - gets 
	 * 
	 * @generated
	 * @return value of the feature 
	 */
	public double getEstimatedAccuracy() { 
		if (ClassifiedDocument_Type.featOkTst
				&& ((ClassifiedDocument_Type)jcasType).estimatedAccuracyFeat == null)
			jcasType.jcas.throwFeatMissing("estimatedAccuracy", "com.dorsadex.nlp.uima.types.ClassifiedDocument");
		return jcasType.ll_cas.ll_getDoubleValue(addr, ((ClassifiedDocument_Type)jcasType).estimatedAccuracyCode);}

	/** setter for estimatedAccuracy - sets  
	 * 
	 * @generated
	 * @param v value to set into the feature 
	 */
	public void setEstimatedAccuracy(final double v) {
		if (ClassifiedDocument_Type.featOkTst
				&& ((ClassifiedDocument_Type)jcasType).estimatedAccuracyFeat == null)
			jcasType.jcas.throwFeatMissing("estimatedAccuracy", "com.dorsadex.nlp.uima.types.ClassifiedDocument");
		jcasType.ll_cas.ll_setDoubleValue(addr, ((ClassifiedDocument_Type)jcasType).estimatedAccuracyCode, v);}    
}
