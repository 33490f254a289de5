package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.cleartk.score.type.ScoredAnnotation;

/** Gold document annotation carrying a category.
 */
public class ClassifiedGoldDocument extends ScoredAnnotation {

	/** The type ID of this type, used by the JCAS infrastructure.
	 * @generated 
	 * */
	@SuppressWarnings("hiding")
	public final static int typeIndexID = JCasRegistry.register(ClassifiedGoldDocument.class);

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
	protected ClassifiedGoldDocument() {/* intentionally empty block */}

	/** Internal - constructor used by generator. 
	 * @generated 
	 * */
	public ClassifiedGoldDocument(final int addr, final TOP_Type type) {
		super(addr, type);
		readObject();
	}

	/** @generated */
	public ClassifiedGoldDocument(final JCas jcas) {
		super(jcas);
		readObject();   
	}

	public ClassifiedGoldDocument(final JCas jcas, final int begin, final int end) {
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
		if (ClassifiedGoldDocument_Type.featOkTst
				&& ((ClassifiedGoldDocument_Type)jcasType).categoryFeat == null)
			jcasType.jcas.throwFeatMissing("category", "com.dorsadex.nlp.uima.types.ClassifiedGoldDocument");
		return jcasType.ll_cas.ll_getStringValue(addr, ((ClassifiedGoldDocument_Type)jcasType).categoryCode);}

	/** setter for category - sets  
	 * 
	 * @generated
	 * @param v value to set into the feature 
	 */
	public void setCategory(final String v) {
		if (ClassifiedGoldDocument_Type.featOkTst
				&& ((ClassifiedGoldDocument_Type)jcasType).categoryFeat == null)
			jcasType.jcas.throwFeatMissing("category", "com.dorsadex.nlp.uima.types.ClassifiedGoldDocument");
		jcasType.ll_cas.ll_setStringValue(addr, ((ClassifiedGoldDocument_Type)jcasType).categoryCode, v);}    
}
