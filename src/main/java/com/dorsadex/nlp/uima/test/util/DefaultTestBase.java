/*
 * Test helpers that build UIMA annotations in the jCas of the ClearTK test base. Each create
 * method spans an annotation from the first token's begin to the second token's end, adds it to
 * the indexes so that select calls find it, and returns it. setUp also gives the view a URI, which
 * the Document wrapper reads when it is constructed.
 */
package com.dorsadex.nlp.uima.test.util;

import com.google.common.collect.Iterables;
import com.dorsadex.nlp.uima.types.BlockAnnotation;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.ClassifiedGoldDocument;
import com.dorsadex.nlp.uima.types.ExtendedChunk;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.Document;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.cas.CASRuntimeException;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.cleartk.ne.type.NamedEntityMention;
import org.cleartk.test.util.type.Token;
import org.cleartk.util.ViewUriUtil;

public class DefaultTestBase extends org.cleartk.test.util.DefaultTestBase {

  /**
   * Category that markDocument puts on the gold document.
   */
  public static final String TEST_DOCUMENT_CLASS_NAME = "class_1";

  @Override
  public void setUp() throws Exception {
    // The parent setUp must run first, because setURItoJCas writes into the jCas that the parent
    // prepares.
    super.setUp();
    setURItoJCas();
  }

  protected void setURItoJCas() throws URISyntaxException {
    // A CASRuntimeException here is ignored, so setUp still completes even if the URI cannot be
    // set.
    try {
      ViewUriUtil.setURI(jCas, new URI("/some/uri"));
    } catch (CASRuntimeException ignore) {
    }
  }

  /**
   * Depends on the URI set in setUp. Document's constructor reads that URI and throws SdkException
   * if it cannot.
   */
  public Document getDocument() {
    return new Document(jCas);
  }

  public DocumentAnnotation createDocument() {
    DocumentAnnotation result = new DocumentAnnotation(jCas);
    result.addToIndexes();
    return result;
  }

  /**
   * Passing the same token as both begin and end covers exactly that token.
   */
  public PageAnnotation createPageBetweenTokens(Token begin, Token end) {
    PageAnnotation page = new PageAnnotation(jCas, begin.getBegin(), end.getEnd());
    page.addToIndexes();
    return page;
  }

  public BlockAnnotation createBlockBetweenTokens(Token begin, Token end) {
    BlockAnnotation block = new BlockAnnotation(jCas, begin.getBegin(), end.getEnd());
    block.addToIndexes();
    return block;
  }

  public TableAnnotation createTableBetweenTokens(Token begin, Token end) {
    TableAnnotation table = new TableAnnotation(jCas, begin.getBegin(), end.getEnd());
    table.addToIndexes();
    return table;
  }

  public RowAnnotation createRowBetweenTokens(Token begin, Token end) {
    RowAnnotation row = new RowAnnotation(jCas, begin.getBegin(), end.getEnd());
    row.addToIndexes();
    return row;
  }
  
  /**
   * Besides the span, this records the owning table and a column number.
   * buildSingleColumnTableFromTokens passes column 0.
   */
  public CellAnnotation createCellBetweenTokens(Token begin, Token end, TableAnnotation table, int columnNumber) {
    CellAnnotation cell = new CellAnnotation(jCas, begin.getBegin(), end.getEnd());
    cell.setColumnNumber(columnNumber);
    cell.setTable(table);
    cell.addToIndexes();
    return cell;
  }

  public LineAnnotation createLineBetweenTokens(Token begin, Token end) {
    LineAnnotation line = new LineAnnotation(jCas, begin.getBegin(), end.getEnd());
    line.addToIndexes();
    return line;
  }

  public NamedEntityMention createNerBetweenTokens(Token begin, Token end, String type) {
    NamedEntityMention mention = new NamedEntityMention(jCas, begin.getBegin(), end.getEnd());
    mention.setMentionType(type);
    mention.addToIndexes();
    return mention;
  }

  /**
   * Overloads for ClearTK's own token type give the same spans. Cells made this way get no table
   * and no column number.
   */
  public LineAnnotation createLineBetweenTokens(org.cleartk.token.type.Token begin,
      org.cleartk.token.type.Token end) {
    LineAnnotation line = new LineAnnotation(jCas, begin.getBegin(), end.getEnd());
    line.addToIndexes();
    return line;
  }

  public CellAnnotation createCellBetweenTokens(
      org.cleartk.token.type.Token begin,
      org.cleartk.token.type.Token end) {
    CellAnnotation cell = new CellAnnotation(jCas, begin.getBegin(), end.getEnd());
    cell.addToIndexes();
    return cell;
  }


  public CellAnnotation createCellBetweenTokens(Token begin, Token end) {
    CellAnnotation cell = new CellAnnotation(jCas, begin.getBegin(), end.getEnd());
    cell.addToIndexes();
    return cell;
  }

  /**
   * Copies only the span of the test token into a new, indexed ClearTK token.
   */
  public org.cleartk.token.type.Token createClearTkToken(Token token) {
    org.cleartk.token.type.Token result = new org.cleartk.token.type.Token(
        jCas, token.getBegin(), token.getEnd());
    result.addToIndexes();
    return result;
  }

  /**
   * Output order matches input order, and an empty list gives an empty result.
   */
  public List<org.cleartk.token.type.Token> createClearTkTokens(List<Token> tokens) {
    List<org.cleartk.token.type.Token> result = new ArrayList<>();
    for (Token each : tokens) {
      result.add(createClearTkToken(each));
    }
    return result;
  }

  /**
   * The list must not be empty, because Iterables.getLast throws NoSuchElementException on an
   * empty one. The table spans from the first token to the last.
   */
  public List<CellAnnotation> buildSingleColumnTableFromTokens(List<Token> tokens) {
    List<CellAnnotation> result = new ArrayList<>();
    TableAnnotation table = createTableBetweenTokens(
        Iterables.getFirst(tokens, null),
        Iterables.getLast(tokens));
    
    // Links each cell to the one before it in both directions. For tokens a, b, c: a is above b, b
    // is above c, and b's neighbours are a above and c below. The first cell never gets an up
    // neighbour and the last never gets a down neighbour.
    CellAnnotation prev = null;
    for (Token each : tokens) {
      CellAnnotation cell = createCellBetweenTokens(each, each, table, 0);
      if (prev != null) {
        prev.setNeighborDown(cell);
        cell.setNeighborUp(prev);
      }
      prev = cell;
      result.add(cell);
    }
    return result;
  }


  /**
   * Works from raw character offsets instead of tokens.
   */
  protected PageAnnotation createPage(int begin, int end) {
    PageAnnotation page = new PageAnnotation(jCas, begin, end);
    page.addToIndexes();
    return page;
  }

  /**
   * Besides the character span, stores the line's pixel box as left, top, right and bottom.
   */
  protected LineAnnotation createLine(int begin, int end, int left, int top, int right, int bottom) {
    LineAnnotation line = new LineAnnotation(jCas, begin, end);
    line.setPixelLeft(left);
    line.setPixelTop(top);
    line.setPixelRight(right);
    line.setPixelBottom(bottom);
    line.addToIndexes();
    return line;
  }

  /**
   * Gold spans are ExtendedChunk annotations with chunk type "gold". This form covers a single
   * token.
   */
  protected void markTokenAsGold(Token token) {
    markTokenAsGold(token, token);
  }

  protected void markTokenAsGold(Token begin, Token end) {
    ExtendedChunk ann = new ExtendedChunk(jCas, begin.getBegin(), end.getEnd());
    ann.setChunkType("gold");
    ann.addToIndexes();
  }

  /**
   * Covers the whole document text, from 0 to its length, with one ClassifiedGoldDocument.
   * Document text must already be set, because its length gives the end offset.
   */
  protected void markDocument() {

    ClassifiedGoldDocument document = new ClassifiedGoldDocument(jCas, 0, jCas.getDocumentText().length());
    document.setCategory(TEST_DOCUMENT_CLASS_NAME);
    document.addToIndexes();

  }

}
