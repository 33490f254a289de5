package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.cleartk.token.type.Token;

/** Token annotation carrying an extracted class and a gold class.
 */
public class ClassifiedToken extends Token {

	/** The type ID of this type, used by the JCAS infrastructure.
	 * @generated 
	 * */
	@SuppressWarnings("hiding")
	public final static int typeIndexID = JCasRegistry.register(ClassifiedToken.class);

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
	protected ClassifiedToken() {/* intentionally empty block */}

	/** Internal - constructor used by generator. 
	 * @generated 
	 * */
	public ClassifiedToken(final int addr, final TOP_Type type) {
		super(addr, type);
		readObject();
	}

	/** @generated */
	public ClassifiedToken(final JCas jcas) {
		super(jcas);
		readObject();   
	}

	public ClassifiedToken(final JCas jcas, final int begin, final int end) {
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
	//* Feature: extractedClass

	/** getter for extractedClass - gets 
	 * 
	 * @generated
	 * @return value of the feature 
	 */
	public String getExtractedClass() { 
		if (ClassifiedToken_Type.featOkTst
				&& ((ClassifiedToken_Type)jcasType).extractedClassFeat == null)
			jcasType.jcas.throwFeatMissing("extractedClass", "com.dorsadex.nlp.uima.types.ClassifiedToken");
		return jcasType.ll_cas.ll_getStringValue(addr, ((ClassifiedToken_Type)jcasType).extractedClassCode);}

	/** setter for extractedClass - sets  
	 * 
	 * @generated
	 * @param v value to set into the feature 
	 */
	public void setExtractedClass(final String v) {
		if (ClassifiedToken_Type.featOkTst
				&& ((ClassifiedToken_Type)jcasType).extractedClassFeat == null)
			jcasType.jcas.throwFeatMissing("extractedClass", "com.dorsadex.nlp.uima.types.ClassifiedToken");
		jcasType.ll_cas.ll_setStringValue(addr, ((ClassifiedToken_Type)jcasType).extractedClassCode, v);}    

	//*--------------*
	//* Feature: goldClass

	/** getter for goldClass - gets 
	 * 
	 * @generated
	 * @return value of the feature 
	 */
	public String getGoldClass() { 
		if (ClassifiedToken_Type.featOkTst
				&& ((ClassifiedToken_Type)jcasType).goldClassFeat == null)
			jcasType.jcas.throwFeatMissing("goldClass", "com.dorsadex.nlp.uima.types.ClassifiedToken");
		return jcasType.ll_cas.ll_getStringValue(addr, ((ClassifiedToken_Type)jcasType).goldClassCode);}

	/** setter for goldClass - sets  
	 * 
	 * @generated
	 * @param v value to set into the feature 
	 */
	public void setGoldClass(final String v) {
		if (ClassifiedToken_Type.featOkTst
				&& ((ClassifiedToken_Type)jcasType).goldClassFeat == null)
			jcasType.jcas.throwFeatMissing("goldClass", "com.dorsadex.nlp.uima.types.ClassifiedToken");
		jcasType.ll_cas.ll_setStringValue(addr, ((ClassifiedToken_Type)jcasType).goldClassCode, v);}    
}
