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

/** Annotation representing table cell
 * @generated */
public class CellAnnotation_Type extends TagAnnotation_Type {
  /** @generated 
   * @return the generator for this type
   */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}

  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			 if (CellAnnotation_Type.this.useExistingInstance) {
  			   // Return eq fs instance if already created
  		     FeatureStructure fs = CellAnnotation_Type.this.jcas.getJfsFromCaddr(addr);
  		     if (null == fs) {
  		       fs = new CellAnnotation(addr, CellAnnotation_Type.this);
  			   CellAnnotation_Type.this.jcas.putJfsFromCaddr(addr, fs);
  			   return fs;
  		     }
  		     return fs;
        } else return new CellAnnotation(addr, CellAnnotation_Type.this);
  				}
    };
  /** @generated 
   * The type code associated with the type
   */
  public final static int typeIndexID = CellAnnotation.typeIndexID;
  /** @generated 
   * whether missing features are checked
   */
  public static final boolean featOkTst = JCasRegistry.getFeatOkTst("com.dorsadex.nlp.uima.types.CellAnnotation");
 
  /** @generated */
  final Feature casFeat_pageNumber;
  /** @generated */
  final int     casFeatCode_pageNumber;
  /** @generated */ 
  public int getPageNumber(int addr) {
        if (featOkTst && casFeat_pageNumber == null)
      jcas.throwFeatMissing("pageNumber", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_pageNumber);
  }
  /** @generated */    
  public void setPageNumber(int addr, int v) {
        if (featOkTst && casFeat_pageNumber == null)
      jcas.throwFeatMissing("pageNumber", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_pageNumber, v);}
    
  
 
  /** @generated */
  final Feature casFeat_rowNumber;
  /** @generated */
  final int     casFeatCode_rowNumber;
  /** @generated */ 
  public int getRowNumber(int addr) {
        if (featOkTst && casFeat_rowNumber == null)
      jcas.throwFeatMissing("rowNumber", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_rowNumber);
  }
  /** @generated */    
  public void setRowNumber(int addr, int v) {
        if (featOkTst && casFeat_rowNumber == null)
      jcas.throwFeatMissing("rowNumber", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_rowNumber, v);}
    
  
 
  /** @generated */
  final Feature casFeat_columnNumber;
  /** @generated */
  final int     casFeatCode_columnNumber;
  /** @generated */ 
  public int getColumnNumber(int addr) {
        if (featOkTst && casFeat_columnNumber == null)
      jcas.throwFeatMissing("columnNumber", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_columnNumber);
  }
  /** @generated */    
  public void setColumnNumber(int addr, int v) {
        if (featOkTst && casFeat_columnNumber == null)
      jcas.throwFeatMissing("columnNumber", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_columnNumber, v);}
    
  
 
  /** @generated */
  final Feature casFeat_content;
  /** @generated */
  final int     casFeatCode_content;
  /** @generated */ 
  public String getContent(int addr) {
        if (featOkTst && casFeat_content == null)
      jcas.throwFeatMissing("content", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getStringValue(addr, casFeatCode_content);
  }
  /** @generated */    
  public void setContent(int addr, String v) {
        if (featOkTst && casFeat_content == null)
      jcas.throwFeatMissing("content", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setStringValue(addr, casFeatCode_content, v);}
    
  
 
  /** @generated */
  final Feature casFeat_cellType;
  /** @generated */
  final int     casFeatCode_cellType;
  /** @generated */ 
  public int getCellType(int addr) {
        if (featOkTst && casFeat_cellType == null)
      jcas.throwFeatMissing("cellType", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_cellType);
  }
  /** @generated */    
  public void setCellType(int addr, int v) {
        if (featOkTst && casFeat_cellType == null)
      jcas.throwFeatMissing("cellType", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_cellType, v);}
    
  
 
  /** @generated */
  final Feature casFeat_pixelUpperLeftX;
  /** @generated */
  final int     casFeatCode_pixelUpperLeftX;
  /** @generated */ 
  public int getPixelUpperLeftX(int addr) {
        if (featOkTst && casFeat_pixelUpperLeftX == null)
      jcas.throwFeatMissing("pixelUpperLeftX", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_pixelUpperLeftX);
  }
  /** @generated */    
  public void setPixelUpperLeftX(int addr, int v) {
        if (featOkTst && casFeat_pixelUpperLeftX == null)
      jcas.throwFeatMissing("pixelUpperLeftX", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_pixelUpperLeftX, v);}
    
  
 
  /** @generated */
  final Feature casFeat_pixelUpperLeftY;
  /** @generated */
  final int     casFeatCode_pixelUpperLeftY;
  /** @generated */ 
  public int getPixelUpperLeftY(int addr) {
        if (featOkTst && casFeat_pixelUpperLeftY == null)
      jcas.throwFeatMissing("pixelUpperLeftY", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_pixelUpperLeftY);
  }
  /** @generated */    
  public void setPixelUpperLeftY(int addr, int v) {
        if (featOkTst && casFeat_pixelUpperLeftY == null)
      jcas.throwFeatMissing("pixelUpperLeftY", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_pixelUpperLeftY, v);}
    
  
 
  /** @generated */
  final Feature casFeat_pixelLowerRightX;
  /** @generated */
  final int     casFeatCode_pixelLowerRightX;
  /** @generated */ 
  public int getPixelLowerRightX(int addr) {
        if (featOkTst && casFeat_pixelLowerRightX == null)
      jcas.throwFeatMissing("pixelLowerRightX", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_pixelLowerRightX);
  }
  /** @generated */    
  public void setPixelLowerRightX(int addr, int v) {
        if (featOkTst && casFeat_pixelLowerRightX == null)
      jcas.throwFeatMissing("pixelLowerRightX", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_pixelLowerRightX, v);}
    
  
 
  /** @generated */
  final Feature casFeat_pixelLowerRightY;
  /** @generated */
  final int     casFeatCode_pixelLowerRightY;
  /** @generated */ 
  public int getPixelLowerRightY(int addr) {
        if (featOkTst && casFeat_pixelLowerRightY == null)
      jcas.throwFeatMissing("pixelLowerRightY", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_pixelLowerRightY);
  }
  /** @generated */    
  public void setPixelLowerRightY(int addr, int v) {
        if (featOkTst && casFeat_pixelLowerRightY == null)
      jcas.throwFeatMissing("pixelLowerRightY", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_pixelLowerRightY, v);}
    
  
 
  /** @generated */
  final Feature casFeat_neighborUp;
  /** @generated */
  final int     casFeatCode_neighborUp;
  /** @generated */ 
  public int getNeighborUp(int addr) {
        if (featOkTst && casFeat_neighborUp == null)
      jcas.throwFeatMissing("neighborUp", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getRefValue(addr, casFeatCode_neighborUp);
  }
  /** @generated */    
  public void setNeighborUp(int addr, int v) {
        if (featOkTst && casFeat_neighborUp == null)
      jcas.throwFeatMissing("neighborUp", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setRefValue(addr, casFeatCode_neighborUp, v);}
    
  
 
  /** @generated */
  final Feature casFeat_neighborDown;
  /** @generated */
  final int     casFeatCode_neighborDown;
  /** @generated */ 
  public int getNeighborDown(int addr) {
        if (featOkTst && casFeat_neighborDown == null)
      jcas.throwFeatMissing("neighborDown", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getRefValue(addr, casFeatCode_neighborDown);
  }
  /** @generated */    
  public void setNeighborDown(int addr, int v) {
        if (featOkTst && casFeat_neighborDown == null)
      jcas.throwFeatMissing("neighborDown", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setRefValue(addr, casFeatCode_neighborDown, v);}
    
  
 
  /** @generated */
  final Feature casFeat_neighborLeft;
  /** @generated */
  final int     casFeatCode_neighborLeft;
  /** @generated */ 
  public int getNeighborLeft(int addr) {
        if (featOkTst && casFeat_neighborLeft == null)
      jcas.throwFeatMissing("neighborLeft", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getRefValue(addr, casFeatCode_neighborLeft);
  }
  /** @generated */    
  public void setNeighborLeft(int addr, int v) {
        if (featOkTst && casFeat_neighborLeft == null)
      jcas.throwFeatMissing("neighborLeft", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setRefValue(addr, casFeatCode_neighborLeft, v);}
    
  
 
  /** @generated */
  final Feature casFeat_neighborRight;
  /** @generated */
  final int     casFeatCode_neighborRight;
  /** @generated */ 
  public int getNeighborRight(int addr) {
        if (featOkTst && casFeat_neighborRight == null)
      jcas.throwFeatMissing("neighborRight", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getRefValue(addr, casFeatCode_neighborRight);
  }
  /** @generated */    
  public void setNeighborRight(int addr, int v) {
        if (featOkTst && casFeat_neighborRight == null)
      jcas.throwFeatMissing("neighborRight", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setRefValue(addr, casFeatCode_neighborRight, v);}
    
  
 
  /** @generated */
  final Feature casFeat_extractionTag;
  /** @generated */
  final int     casFeatCode_extractionTag;
  /** @generated */ 
  public String getExtractionTag(int addr) {
        if (featOkTst && casFeat_extractionTag == null)
      jcas.throwFeatMissing("extractionTag", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getStringValue(addr, casFeatCode_extractionTag);
  }
  /** @generated */    
  public void setExtractionTag(int addr, String v) {
        if (featOkTst && casFeat_extractionTag == null)
      jcas.throwFeatMissing("extractionTag", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setStringValue(addr, casFeatCode_extractionTag, v);}
    
  
 
  /** @generated */
  final Feature casFeat_machineTag;
  /** @generated */
  final int     casFeatCode_machineTag;
  /** @generated */ 
  public String getMachineTag(int addr) {
        if (featOkTst && casFeat_machineTag == null)
      jcas.throwFeatMissing("machineTag", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getStringValue(addr, casFeatCode_machineTag);
  }
  /** @generated */    
  public void setMachineTag(int addr, String v) {
        if (featOkTst && casFeat_machineTag == null)
      jcas.throwFeatMissing("machineTag", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setStringValue(addr, casFeatCode_machineTag, v);}
    
  
 
  /** @generated */
  final Feature casFeat_table;
  /** @generated */
  final int     casFeatCode_table;
  /** @generated */ 
  public int getTable(int addr) {
        if (featOkTst && casFeat_table == null)
      jcas.throwFeatMissing("table", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getRefValue(addr, casFeatCode_table);
  }
  /** @generated */    
  public void setTable(int addr, int v) {
        if (featOkTst && casFeat_table == null)
      jcas.throwFeatMissing("table", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setRefValue(addr, casFeatCode_table, v);}
    
  
 
  /** @generated */
  final Feature casFeat_sRowTop;
  /** @generated */
  final int     casFeatCode_sRowTop;
  /** @generated */ 
  public int getSRowTop(int addr) {
        if (featOkTst && casFeat_sRowTop == null)
      jcas.throwFeatMissing("sRowTop", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_sRowTop);
  }
  /** @generated */    
  public void setSRowTop(int addr, int v) {
        if (featOkTst && casFeat_sRowTop == null)
      jcas.throwFeatMissing("sRowTop", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_sRowTop, v);}
    
  
 
  /** @generated */
  final Feature casFeat_sRowBottom;
  /** @generated */
  final int     casFeatCode_sRowBottom;
  /** @generated */ 
  public int getSRowBottom(int addr) {
        if (featOkTst && casFeat_sRowBottom == null)
      jcas.throwFeatMissing("sRowBottom", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_sRowBottom);
  }
  /** @generated */    
  public void setSRowBottom(int addr, int v) {
        if (featOkTst && casFeat_sRowBottom == null)
      jcas.throwFeatMissing("sRowBottom", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_sRowBottom, v);}
    
  
 
  /** @generated */
  final Feature casFeat_sColLeft;
  /** @generated */
  final int     casFeatCode_sColLeft;
  /** @generated */ 
  public int getSColLeft(int addr) {
        if (featOkTst && casFeat_sColLeft == null)
      jcas.throwFeatMissing("sColLeft", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_sColLeft);
  }
  /** @generated */    
  public void setSColLeft(int addr, int v) {
        if (featOkTst && casFeat_sColLeft == null)
      jcas.throwFeatMissing("sColLeft", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_sColLeft, v);}
    
  
 
  /** @generated */
  final Feature casFeat_sColRight;
  /** @generated */
  final int     casFeatCode_sColRight;
  /** @generated */ 
  public int getSColRight(int addr) {
        if (featOkTst && casFeat_sColRight == null)
      jcas.throwFeatMissing("sColRight", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return ll_cas.ll_getIntValue(addr, casFeatCode_sColRight);
  }
  /** @generated */    
  public void setSColRight(int addr, int v) {
        if (featOkTst && casFeat_sColRight == null)
      jcas.throwFeatMissing("sColRight", "com.dorsadex.nlp.uima.types.CellAnnotation");
    ll_cas.ll_setIntValue(addr, casFeatCode_sColRight, v);}
    
  



  /** initialize variables to correspond with Cas Type and Features
	* @generated
	* @param jcas JCas
	* @param casType Type 
	*/
  public CellAnnotation_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

 
    casFeat_pageNumber = jcas.getRequiredFeatureDE(casType, "pageNumber", "uima.cas.Integer", featOkTst);
    casFeatCode_pageNumber  = (null == casFeat_pageNumber) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_pageNumber).getCode();

 
    casFeat_rowNumber = jcas.getRequiredFeatureDE(casType, "rowNumber", "uima.cas.Integer", featOkTst);
    casFeatCode_rowNumber  = (null == casFeat_rowNumber) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_rowNumber).getCode();

 
    casFeat_columnNumber = jcas.getRequiredFeatureDE(casType, "columnNumber", "uima.cas.Integer", featOkTst);
    casFeatCode_columnNumber  = (null == casFeat_columnNumber) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_columnNumber).getCode();

 
    casFeat_content = jcas.getRequiredFeatureDE(casType, "content", "uima.cas.String", featOkTst);
    casFeatCode_content  = (null == casFeat_content) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_content).getCode();

 
    casFeat_cellType = jcas.getRequiredFeatureDE(casType, "cellType", "uima.cas.Integer", featOkTst);
    casFeatCode_cellType  = (null == casFeat_cellType) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_cellType).getCode();

 
    casFeat_pixelUpperLeftX = jcas.getRequiredFeatureDE(casType, "pixelUpperLeftX", "uima.cas.Integer", featOkTst);
    casFeatCode_pixelUpperLeftX  = (null == casFeat_pixelUpperLeftX) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_pixelUpperLeftX).getCode();

 
    casFeat_pixelUpperLeftY = jcas.getRequiredFeatureDE(casType, "pixelUpperLeftY", "uima.cas.Integer", featOkTst);
    casFeatCode_pixelUpperLeftY  = (null == casFeat_pixelUpperLeftY) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_pixelUpperLeftY).getCode();

 
    casFeat_pixelLowerRightX = jcas.getRequiredFeatureDE(casType, "pixelLowerRightX", "uima.cas.Integer", featOkTst);
    casFeatCode_pixelLowerRightX  = (null == casFeat_pixelLowerRightX) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_pixelLowerRightX).getCode();

 
    casFeat_pixelLowerRightY = jcas.getRequiredFeatureDE(casType, "pixelLowerRightY", "uima.cas.Integer", featOkTst);
    casFeatCode_pixelLowerRightY  = (null == casFeat_pixelLowerRightY) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_pixelLowerRightY).getCode();

 
    casFeat_neighborUp = jcas.getRequiredFeatureDE(casType, "neighborUp", "com.dorsadex.nlp.uima.types.CellAnnotation", featOkTst);
    casFeatCode_neighborUp  = (null == casFeat_neighborUp) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_neighborUp).getCode();

 
    casFeat_neighborDown = jcas.getRequiredFeatureDE(casType, "neighborDown", "com.dorsadex.nlp.uima.types.CellAnnotation", featOkTst);
    casFeatCode_neighborDown  = (null == casFeat_neighborDown) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_neighborDown).getCode();

 
    casFeat_neighborLeft = jcas.getRequiredFeatureDE(casType, "neighborLeft", "com.dorsadex.nlp.uima.types.CellAnnotation", featOkTst);
    casFeatCode_neighborLeft  = (null == casFeat_neighborLeft) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_neighborLeft).getCode();

 
    casFeat_neighborRight = jcas.getRequiredFeatureDE(casType, "neighborRight", "com.dorsadex.nlp.uima.types.CellAnnotation", featOkTst);
    casFeatCode_neighborRight  = (null == casFeat_neighborRight) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_neighborRight).getCode();

 
    casFeat_extractionTag = jcas.getRequiredFeatureDE(casType, "extractionTag", "uima.cas.String", featOkTst);
    casFeatCode_extractionTag  = (null == casFeat_extractionTag) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_extractionTag).getCode();

 
    casFeat_machineTag = jcas.getRequiredFeatureDE(casType, "machineTag", "uima.cas.String", featOkTst);
    casFeatCode_machineTag  = (null == casFeat_machineTag) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_machineTag).getCode();

 
    casFeat_table = jcas.getRequiredFeatureDE(casType, "table", "com.dorsadex.nlp.uima.types.TableAnnotation", featOkTst);
    casFeatCode_table  = (null == casFeat_table) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_table).getCode();

 
    casFeat_sRowTop = jcas.getRequiredFeatureDE(casType, "sRowTop", "uima.cas.Integer", featOkTst);
    casFeatCode_sRowTop  = (null == casFeat_sRowTop) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_sRowTop).getCode();

 
    casFeat_sRowBottom = jcas.getRequiredFeatureDE(casType, "sRowBottom", "uima.cas.Integer", featOkTst);
    casFeatCode_sRowBottom  = (null == casFeat_sRowBottom) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_sRowBottom).getCode();

 
    casFeat_sColLeft = jcas.getRequiredFeatureDE(casType, "sColLeft", "uima.cas.Integer", featOkTst);
    casFeatCode_sColLeft  = (null == casFeat_sColLeft) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_sColLeft).getCode();

 
    casFeat_sColRight = jcas.getRequiredFeatureDE(casType, "sColRight", "uima.cas.Integer", featOkTst);
    casFeatCode_sColRight  = (null == casFeat_sColRight) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_sColRight).getCode();

  }
}
