package com.dorsadex.nlp.uima.types;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;

/**
 * TagAnnotation extension for table cells.
 */
public class CellAnnotation extends TagAnnotation {
  /**
   * Registration runs once, when the class loads, and gives this class its own slot in every JCas.
   * The hiding warning is suppressed because TagAnnotation declares a field of the same name.
   */
  @SuppressWarnings("hiding")
  public final static int typeIndexID = JCasRegistry.register(CellAnnotation.class);
  /**
   * This is an alias of typeIndexID that also hides the parent's field. Code reading
   * CellAnnotation.type gets this class's index, not TagAnnotation's.
   */
  @SuppressWarnings("hiding")
  public final static int type = typeIndexID;
  /* (non-Javadoc)
   * @see com.dorsadex.nlp.uima.types.TagAnnotation#getTypeIndexID()
   */
  @Override
  public int getTypeIndexID() {
    // This must return this class's own index, not TagAnnotation's. The JCas constructor chain
    // uses it to pick the type to create, so the parent's index would create a TagAnnotation
    // structure and the CellAnnotation_Type casts in the accessors would throw.
    return typeIndexID;
  }
 
  /** 
   * Default constructor, not for direct use.
   */
  protected CellAnnotation() {/* intentionally empty block */} 
    
  /** Internal constructor
   * @param addr low level Feature Structure reference
   * @param type the type of this Feature Structure 
   */
  public CellAnnotation(int addr, TOP_Type type) {
    // The framework uses this to wrap a feature structure that already exists at heap address
    // addr. It allocates nothing new in the CAS.
    super(addr, type);
    
  }
  
  /** 
   * @param jcas JCas to which this Feature Structure belongs 
   */
  public CellAnnotation(JCas jcas) {
    // This allocates a new feature structure in the CAS. It is not in any index until addToIndexes
    // is called, so index iterators will not return it before then.
    super(jcas);
  } 

  /**
   * @param jcas JCas to which this Feature Structure belongs
   * @param begin offset to the start of the span
   * @param end offset to the end of the span
   */
  public CellAnnotation(JCas jcas, int begin, int end) {
    // Begin and end are stored as given. Nothing checks that begin is at most end or that both lie
    // within the document text.
    super(jcas);
    setBegin(begin);
    setEnd(end);
  }

  /** 
   * Placeholder for custom initialization; does nothing.
   */
  private static void readObject() {/*default - does nothing empty block */}
     
  //*--------------*
  //* Feature: pageNumber

  /** getter for pageNumber - gets the page number on which this cell resides.
   * @return value of the feature 
   */
  public int getPageNumber() {
    // When featOkTst is true, this guard throws if the loaded type system has no pageNumber
    // feature for this type. A descriptor that leaves out the feature then fails here instead of
    // reading a meaningless offset. When featOkTst is false, no check runs. Every accessor below
    // repeats this guard for its own feature.
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_pageNumber == null)
      jcasType.jcas.throwFeatMissing("pageNumber", "com.dorsadex.nlp.uima.types.CellAnnotation");
    // An int feature that was never set reads as 0, which cannot be told apart from an explicit
    // page 0.
    return jcasType.ll_cas.ll_getIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_pageNumber);}
    
  /** setter for pageNumber - sets the page number on which this cell resides. 
   * @param v value to set into the feature 
   */
  public void setPageNumber(int v) {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_pageNumber == null)
      jcasType.jcas.throwFeatMissing("pageNumber", "com.dorsadex.nlp.uima.types.CellAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_pageNumber, v);}    
   
    
  //*--------------*
  //* Feature: rowNumber

  /** getter for rowNumber - gets The row number of this cell.
   * @return value of the feature 
   */
  public int getRowNumber() {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_rowNumber == null)
      jcasType.jcas.throwFeatMissing("rowNumber", "com.dorsadex.nlp.uima.types.CellAnnotation");
    // Row and column numbers are plain ints with no range check, and like every int feature they
    // read as 0 until set.
    return jcasType.ll_cas.ll_getIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_rowNumber);}
    
  /** setter for rowNumber - sets The row number of this cell. 
   * @param v value to set into the feature 
   */
  public void setRowNumber(int v) {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_rowNumber == null)
      jcasType.jcas.throwFeatMissing("rowNumber", "com.dorsadex.nlp.uima.types.CellAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_rowNumber, v);}    
   
    
  //*--------------*
  //* Feature: columnNumber

  /** getter for columnNumber - gets The column number of this cell.
   * @return value of the feature 
   */
  public int getColumnNumber() {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_columnNumber == null)
      jcasType.jcas.throwFeatMissing("columnNumber", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_columnNumber);}
    
  /** setter for columnNumber - sets The column number of this cell.
   * @param v value to set into the feature 
   */
  public void setColumnNumber(int v) {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_columnNumber == null)
      jcasType.jcas.throwFeatMissing("columnNumber", "com.dorsadex.nlp.uima.types.CellAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_columnNumber, v);}    
   
    
  //*--------------*
  //* Feature: content

  /** getter for content - gets The string content in this table cell, i.e. the text that is in this cell.
   * @return value of the feature 
   */
  public String getContent() {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_content == null)
      jcasType.jcas.throwFeatMissing("content", "com.dorsadex.nlp.uima.types.CellAnnotation");
    // A string feature that was never set reads as null, not as an empty string, so callers must
    // test for null before using the text.
    return jcasType.ll_cas.ll_getStringValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_content);}
    
  /** setter for content - sets The string content in this table cell, i.e. the text that is in this cell. 
   * @param v value to set into the feature 
   */
  public void setContent(String v) {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_content == null)
      jcasType.jcas.throwFeatMissing("content", "com.dorsadex.nlp.uima.types.CellAnnotation");
    // The content is stored independently of the covered text between begin and end. Changing one
    // never updates the other.
    jcasType.ll_cas.ll_setStringValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_content, v);}    
   
    
  //*--------------*
  //* Feature: cellType

  /** getter for cellType - gets The cell type, stored as an integer value.
   * @return value of the feature 
   */
  public int getCellType() {
    // Any int is accepted. This class defines no meaning for the individual values.
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_cellType == null)
      jcasType.jcas.throwFeatMissing("cellType", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_cellType);}
    
  /** setter for cellType - sets The cell type, stored as an integer value. 
   * @param v value to set into the feature 
   */
  public void setCellType(int v) {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_cellType == null)
      jcasType.jcas.throwFeatMissing("cellType", "com.dorsadex.nlp.uima.types.CellAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_cellType, v);}    
   
    
  //*--------------*
  //* Feature: pixelUpperLeftX

  /** getter for pixelUpperLeftX - gets Upper-left X coordinate of the cell, in pixels.
   * @return value of the feature 
   */
  public int getPixelUpperLeftX() {
    // Pixel coordinates are separate from the begin and end character offsets, and the two are
    // never checked against each other.
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_pixelUpperLeftX == null)
      jcasType.jcas.throwFeatMissing("pixelUpperLeftX", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_pixelUpperLeftX);}
    
  /** setter for pixelUpperLeftX - sets Upper-left X coordinate of the cell, in pixels. 
   * @param v value to set into the feature 
   */
  public void setPixelUpperLeftX(int v) {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_pixelUpperLeftX == null)
      jcasType.jcas.throwFeatMissing("pixelUpperLeftX", "com.dorsadex.nlp.uima.types.CellAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_pixelUpperLeftX, v);}    
   
    
  //*--------------*
  //* Feature: pixelUpperLeftY

  /** getter for pixelUpperLeftY - gets Upper-left Y coordinate of the cell, in pixels.
   * @return value of the feature 
   */
  public int getPixelUpperLeftY() {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_pixelUpperLeftY == null)
      jcasType.jcas.throwFeatMissing("pixelUpperLeftY", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_pixelUpperLeftY);}
    
  /** setter for pixelUpperLeftY - sets Upper-left Y coordinate of the cell, in pixels. 
   * @param v value to set into the feature 
   */
  public void setPixelUpperLeftY(int v) {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_pixelUpperLeftY == null)
      jcasType.jcas.throwFeatMissing("pixelUpperLeftY", "com.dorsadex.nlp.uima.types.CellAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_pixelUpperLeftY, v);}    
   
    
  //*--------------*
  //* Feature: pixelLowerRightX

  /** getter for pixelLowerRightX - gets Lower-right X coordinate of the cell, in pixels.
   * @return value of the feature 
   */
  public int getPixelLowerRightX() {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_pixelLowerRightX == null)
      jcasType.jcas.throwFeatMissing("pixelLowerRightX", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_pixelLowerRightX);}
    
  /** setter for pixelLowerRightX - sets Lower-right X coordinate of the cell, in pixels. 
   * @param v value to set into the feature 
   */
  public void setPixelLowerRightX(int v) {
    // A lower-right X smaller than the upper-left X is stored as is. Any width computed from the
    // pair can come out negative.
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_pixelLowerRightX == null)
      jcasType.jcas.throwFeatMissing("pixelLowerRightX", "com.dorsadex.nlp.uima.types.CellAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_pixelLowerRightX, v);}    
   
    
  //*--------------*
  //* Feature: pixelLowerRightY

  /** getter for pixelLowerRightY - gets Lower-right Y coordinate of the cell, in pixels.
   * @return value of the feature 
   */
  public int getPixelLowerRightY() {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_pixelLowerRightY == null)
      jcasType.jcas.throwFeatMissing("pixelLowerRightY", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_pixelLowerRightY);}
    
  /** setter for pixelLowerRightY - sets Lower-right Y coordinate of the cell, in pixels. 
   * @param v value to set into the feature 
   */
  public void setPixelLowerRightY(int v) {
    // Likewise, nothing keeps the lower-right Y at or below the upper-left Y.
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_pixelLowerRightY == null)
      jcasType.jcas.throwFeatMissing("pixelLowerRightY", "com.dorsadex.nlp.uima.types.CellAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_pixelLowerRightY, v);}    
   
    
  //*--------------*
  //* Feature: neighborUp

  /** getter for neighborUp - gets A reference to another cell that is above this cell.
   * @return value of the feature 
   */
  public CellAnnotation getNeighborUp() {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_neighborUp == null)
      jcasType.jcas.throwFeatMissing("neighborUp", "com.dorsadex.nlp.uima.types.CellAnnotation");
    // A neighbor that was never set, or was set to null, holds reference 0 and comes back as null,
    // so callers at table edges must test for null. A structure of another type stored here would
    // make the cast throw.
    return (CellAnnotation)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_neighborUp)));}
    
  /** setter for neighborUp - sets A reference to another cell that is above this cell. 
   * @param v value to set into the feature 
   */
  public void setNeighborUp(CellAnnotation v) {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_neighborUp == null)
      jcasType.jcas.throwFeatMissing("neighborUp", "com.dorsadex.nlp.uima.types.CellAnnotation");
    // Passing null stores reference 0 and clears the link. Only this cell is written: the
    // referenced cell's neighborDown is left as it was, so the two directions must be set
    // separately.
    jcasType.ll_cas.ll_setRefValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_neighborUp, jcasType.ll_cas.ll_getFSRef(v));}    
   
    
  //*--------------*
  //* Feature: neighborDown

  /** getter for neighborDown - gets A reference to another cell that is below this cell.
   * @return value of the feature 
   */
  public CellAnnotation getNeighborDown() {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_neighborDown == null)
      jcasType.jcas.throwFeatMissing("neighborDown", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return (CellAnnotation)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_neighborDown)));}
    
  /** setter for neighborDown - sets A reference to another cell that is below this cell. 
   * @param v value to set into the feature 
   */
  public void setNeighborDown(CellAnnotation v) {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_neighborDown == null)
      jcasType.jcas.throwFeatMissing("neighborDown", "com.dorsadex.nlp.uima.types.CellAnnotation");
    // As with neighborUp, only this cell's link is written. The cell below keeps whatever
    // neighborUp it already had.
    jcasType.ll_cas.ll_setRefValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_neighborDown, jcasType.ll_cas.ll_getFSRef(v));}    
   
    
  //*--------------*
  //* Feature: neighborLeft

  /** getter for neighborLeft - gets A reference to another cell that is to the left of this cell.
   * @return value of the feature 
   */
  public CellAnnotation getNeighborLeft() {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_neighborLeft == null)
      jcasType.jcas.throwFeatMissing("neighborLeft", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return (CellAnnotation)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_neighborLeft)));}
    
  /** setter for neighborLeft - sets A reference to another cell that is to the left of this cell. 
   * @param v value to set into the feature 
   */
  public void setNeighborLeft(CellAnnotation v) {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_neighborLeft == null)
      jcasType.jcas.throwFeatMissing("neighborLeft", "com.dorsadex.nlp.uima.types.CellAnnotation");
    // Only this cell's link is written. The cell to the left keeps its own neighborRight
    // unchanged.
    jcasType.ll_cas.ll_setRefValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_neighborLeft, jcasType.ll_cas.ll_getFSRef(v));}    
   
    
  //*--------------*
  //* Feature: neighborRight

  /** getter for neighborRight - gets A reference to another cell that is to the right of this cell.
   * @return value of the feature 
   */
  public CellAnnotation getNeighborRight() {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_neighborRight == null)
      jcasType.jcas.throwFeatMissing("neighborRight", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return (CellAnnotation)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_neighborRight)));}
    
  /** setter for neighborRight - sets A reference to another cell that is to the right of this cell. 
   * @param v value to set into the feature 
   */
  public void setNeighborRight(CellAnnotation v) {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_neighborRight == null)
      jcasType.jcas.throwFeatMissing("neighborRight", "com.dorsadex.nlp.uima.types.CellAnnotation");
    // Only this cell's link is written. The cell to the right keeps its own neighborLeft
    // unchanged.
    jcasType.ll_cas.ll_setRefValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_neighborRight, jcasType.ll_cas.ll_getFSRef(v));}    
   
    
  //*--------------*
  //* Feature: extractionTag

  /** getter for extractionTag - gets The extraction tag of this cell as a string
   * @return value of the feature 
   */
  public String getExtractionTag() {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_extractionTag == null)
      jcasType.jcas.throwFeatMissing("extractionTag", "com.dorsadex.nlp.uima.types.CellAnnotation");
    // extractionTag and machineTag are separate features. Setting one never changes the other.
    return jcasType.ll_cas.ll_getStringValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_extractionTag);}
    
  /** setter for extractionTag - sets The extraction tag of this cell as a string 
   * @param v value to set into the feature 
   */
  public void setExtractionTag(String v) {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_extractionTag == null)
      jcasType.jcas.throwFeatMissing("extractionTag", "com.dorsadex.nlp.uima.types.CellAnnotation");
    jcasType.ll_cas.ll_setStringValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_extractionTag, v);}    
   
    
  //*--------------*
  //* Feature: machineTag

  /** getter for machineTag - gets The machine-assigned tag of this cell.
   * @return value of the feature 
   */
  public String getMachineTag() {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_machineTag == null)
      jcasType.jcas.throwFeatMissing("machineTag", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return jcasType.ll_cas.ll_getStringValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_machineTag);}
    
  /** setter for machineTag - sets The machine-assigned tag of this cell. 
   * @param v value to set into the feature 
   */
  public void setMachineTag(String v) {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_machineTag == null)
      jcasType.jcas.throwFeatMissing("machineTag", "com.dorsadex.nlp.uima.types.CellAnnotation");
    jcasType.ll_cas.ll_setStringValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_machineTag, v);}    
   
    
  //*--------------*
  //* Feature: table

  /** getter for table - gets The TableAnnotation in which this cell resides.
   * @return value of the feature 
   */
  public TableAnnotation getTable() {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_table == null)
      jcasType.jcas.throwFeatMissing("table", "com.dorsadex.nlp.uima.types.CellAnnotation");
    // This returns null when no table has been set on this cell.
    return (TableAnnotation)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_table)));}
    
  /** setter for table - sets The TableAnnotation in which this cell resides. 
   * @param v value to set into the feature 
   */
  public void setTable(TableAnnotation v) {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_table == null)
      jcasType.jcas.throwFeatMissing("table", "com.dorsadex.nlp.uima.types.CellAnnotation");
    // This records the link on this cell only. Nothing here adds the cell to the table or checks
    // that the cell's span lies inside the table's span.
    jcasType.ll_cas.ll_setRefValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_table, jcasType.ll_cas.ll_getFSRef(v));}    
   
    
  //*--------------*
  //* Feature: sRowTop

  /** getter for sRowTop - gets Topmost row of this supercell.
   * @return value of the feature 
   */
  public int getSRowTop() {
    // The four supercell bounds are independent features. Nothing keeps sRowTop at most sRowBottom
    // or sColLeft at most sColRight, or ties them to rowNumber and columnNumber.
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_sRowTop == null)
      jcasType.jcas.throwFeatMissing("sRowTop", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_sRowTop);}
    
  /** setter for sRowTop - sets Topmost row of this supercell. 
   * @param v value to set into the feature 
   */
  public void setSRowTop(int v) {
    // Any int is stored, including negatives and values past sRowBottom. Callers that read the
    // bounds as a range must keep them ordered themselves.
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_sRowTop == null)
      jcasType.jcas.throwFeatMissing("sRowTop", "com.dorsadex.nlp.uima.types.CellAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_sRowTop, v);}    
   
    
  //*--------------*
  //* Feature: sRowBottom

  /** getter for sRowBottom - gets Bottommost row of this supercell.
   * @return value of the feature 
   */
  public int getSRowBottom() {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_sRowBottom == null)
      jcasType.jcas.throwFeatMissing("sRowBottom", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_sRowBottom);}
    
  /** setter for sRowBottom - sets Bottommost row of this supercell. 
   * @param v value to set into the feature 
   */
  public void setSRowBottom(int v) {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_sRowBottom == null)
      jcasType.jcas.throwFeatMissing("sRowBottom", "com.dorsadex.nlp.uima.types.CellAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_sRowBottom, v);}    
   
    
  //*--------------*
  //* Feature: sColLeft

  /** getter for sColLeft - gets Leftmost column of this supercell.
   * @return value of the feature 
   */
  public int getSColLeft() {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_sColLeft == null)
      jcasType.jcas.throwFeatMissing("sColLeft", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_sColLeft);}
    
  /** setter for sColLeft - sets Leftmost column of this supercell. 
   * @param v value to set into the feature 
   */
  public void setSColLeft(int v) {
    // Like the row bounds, this is stored without any check against sColRight.
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_sColLeft == null)
      jcasType.jcas.throwFeatMissing("sColLeft", "com.dorsadex.nlp.uima.types.CellAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_sColLeft, v);}    
   
    
  //*--------------*
  //* Feature: sColRight

  /** getter for sColRight - gets Rightmost column of this supercell.
   * @return value of the feature 
   */
  public int getSColRight() {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_sColRight == null)
      jcasType.jcas.throwFeatMissing("sColRight", "com.dorsadex.nlp.uima.types.CellAnnotation");
    return jcasType.ll_cas.ll_getIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_sColRight);}
    
  /** setter for sColRight - sets Rightmost column of this supercell. 
   * @param v value to set into the feature 
   */
  public void setSColRight(int v) {
    if (CellAnnotation_Type.featOkTst && ((CellAnnotation_Type)jcasType).casFeat_sColRight == null)
      jcasType.jcas.throwFeatMissing("sColRight", "com.dorsadex.nlp.uima.types.CellAnnotation");
    jcasType.ll_cas.ll_setIntValue(addr, ((CellAnnotation_Type)jcasType).casFeatCode_sColRight, v);}    
  }
