/*
 * Picks, for an annotation, one annotation of a structural kind (token, line, block, cell, row,
 * table or page), and collects the named-entity mentions of a cell. Each getFocus method returns
 * the annotation itself if it already has the requested type. Otherwise it asks the shared CACHE,
 * falls back to JCasUtil.selectCovered when the cache gives null or nothing, and returns the first
 * result, or null when both come up empty. Every lookup goes through the one static
 * CoveringAnnotationCache instance.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.google.common.collect.Iterables;
import com.dorsadex.nlp.uima.types.BlockAnnotation;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ne.type.NamedEntityMention;
import org.cleartk.token.type.Token;

/**
 * Single cover annotation cache for each entity needed e.g. by extractors
 */
public final class SingleCoveringAnnotationCache {

    /**
     * Private constructor: the class has only static members and is never instantiated.
     */
    private SingleCoveringAnnotationCache() {
    }

    /**
     * A single instance is shared by every lookup here and is exposed publicly, so outside code
     * reaches the same object.
     */
    public static final CoveringAnnotationCache CACHE = new CoveringAnnotationCache(10000L, 3L);

    /**
     * Returns the same instance as the public CACHE field.
     */
    public static CoveringAnnotationCache getCache() {
        return CACHE;
    }

    /**
     * Returns the token itself if one is given. Otherwise it returns the first token from the
     * cache lookup or, if that lookup gives null or nothing, the first token that selectCovered
     * finds inside the annotation. It returns null when neither finds a token.
     */
    public static Token getFocusToken(JCas jCas, Annotation annotation) {
        Token focusToken;
        if (annotation instanceof Token) {
            focusToken = (Token) annotation;
        } else {
            // The cache is asked first, so when it holds several tokens, the order of its
            // collection decides which one is returned.
            Collection<Token> covering = CACHE.getCoveringAnnotations(jCas, Token.class, annotation);
            if (covering == null || covering.isEmpty()) {
                // This overload of selectCovered uses the annotation's own CAS, not the jCas
                // argument. It returns tokens inside the annotation's span in index order, so
                // getFirst picks the one that begins earliest.
                covering = JCasUtil.selectCovered(Token.class, annotation);
            }
            if (covering == null || covering.isEmpty()) {
                return null;
            }
            // The null default of getFirst is never used, because emptiness was checked just
            // above.
            focusToken = Iterables.getFirst(covering, null);

        }
        return focusToken;
    }

    /**
     * Uses the same lookup order as getFocusToken, for LineAnnotation.
     */
    public static LineAnnotation getFocusLine(JCas jCas, Annotation annotation) {
        LineAnnotation focusLine;
        if (annotation instanceof LineAnnotation) {
            focusLine = (LineAnnotation) annotation;
        } else {
            Collection<LineAnnotation> covering = CACHE.getCoveringAnnotations(jCas, LineAnnotation.class, annotation);
            if (covering == null || covering.isEmpty()) {
                covering = JCasUtil.selectCovered(LineAnnotation.class, annotation);
            }
            if (covering == null || covering.isEmpty()) {
                return null;
            }
            focusLine = Iterables.getFirst(covering, null);

        }
        return focusLine;
    }

    /**
     * Uses the same lookup order as getFocusToken, for BlockAnnotation.
     */
    public static BlockAnnotation getFocusBlock(JCas jCas, Annotation annotation) {
        BlockAnnotation focusBlock;
        if (annotation instanceof BlockAnnotation) {
            focusBlock = (BlockAnnotation) annotation;
        } else {
            Collection<BlockAnnotation> covering = CACHE.getCoveringAnnotations(jCas, BlockAnnotation.class, annotation);
            if (covering == null || covering.isEmpty()) {
                covering = JCasUtil.selectCovered(BlockAnnotation.class, annotation);
            }
            if (covering == null || covering.isEmpty()) {
                return null;
            }
            focusBlock = Iterables.getFirst(covering, null);

        }
        return focusBlock;
    }

    /**
     * Uses the same lookup order as getFocusToken, for CellAnnotation.
     */
    public static CellAnnotation getFocusCell(JCas jCas, Annotation annotation) {
        CellAnnotation focusCell;

        if (annotation instanceof CellAnnotation) {
            focusCell = (CellAnnotation) annotation;
        } else {
            Collection<CellAnnotation> covering = CACHE.getCoveringAnnotations(jCas, CellAnnotation.class, annotation);
            if (covering == null || covering.isEmpty()) {
                covering = JCasUtil.selectCovered(CellAnnotation.class, annotation);
            }
            if (covering == null || covering.isEmpty()) {
                return null;
            }
            focusCell = Iterables.getFirst(covering, null);
        }
        return focusCell;
    }

    /**
     * Uses the same lookup order as getFocusToken, for RowAnnotation.
     */
    public static RowAnnotation getFocusRow(JCas jCas, Annotation annotation) {
        RowAnnotation focusRow;
        if (annotation instanceof RowAnnotation) {
            focusRow = (RowAnnotation) annotation;
        } else {
            Collection<RowAnnotation> covering = CACHE.getCoveringAnnotations(jCas, RowAnnotation.class, annotation);
            if (covering == null || covering.isEmpty()) {
                covering = JCasUtil.selectCovered(RowAnnotation.class, annotation);
            }
            if (covering == null || covering.isEmpty()) {
                return null;
            }
            focusRow = Iterables.getFirst(covering, null);

        }
        return focusRow;
    }

    /**
     * Uses the same lookup order as getFocusToken, for TableAnnotation.
     */
    public static TableAnnotation getFocusTable(JCas jCas, Annotation annotation) {
        TableAnnotation focusTable;
        if (annotation instanceof TableAnnotation) {
            focusTable = (TableAnnotation) annotation;
        } else {
            Collection<TableAnnotation> covering = CACHE.getCoveringAnnotations(jCas, TableAnnotation.class, annotation);
            if (covering == null || covering.isEmpty()) {
                covering = JCasUtil.selectCovered(TableAnnotation.class, annotation);
            }
            if (covering == null || covering.isEmpty()) {
                return null;
            }
            focusTable = Iterables.getFirst(covering, null);

        }
        return focusTable;
    }

    /**
     * Uses the same lookup order as getFocusToken, for PageAnnotation.
     */
    public static PageAnnotation getFocusPage(JCas jCas, Annotation annotation) {
        PageAnnotation focusPage;
        if (annotation instanceof PageAnnotation) {
            focusPage = (PageAnnotation) annotation;
        } else {
            Collection<PageAnnotation> covering = CACHE.getCoveringAnnotations(jCas, PageAnnotation.class, annotation);
            if (covering == null || covering.isEmpty()) {
                covering = JCasUtil.selectCovered(PageAnnotation.class, annotation);
            }
            if (covering == null || covering.isEmpty()) {
                return null;
            }
            focusPage = Iterables.getFirst(covering, null);
        }
        return focusPage;
    }

    /**
     * Returns the union of the cache's NamedEntityMention results for the cell and the mentions
     * that selectCovered finds inside it. Unlike the getFocus methods, both sources are always
     * queried. The HashSet removes a mention that both return, and the order of the set is
     * unspecified.
     */
    public static Set<NamedEntityMention> getCellNers(JCas jCas, CellAnnotation annotation) {
        Set<NamedEntityMention> nerSet = new HashSet<>();
        Collection<NamedEntityMention> namedEntityMentions = CACHE.getCoveringAnnotations(jCas, NamedEntityMention.class, annotation);
        List<NamedEntityMention> neMentions = JCasUtil.selectCovered(jCas, NamedEntityMention.class, annotation);
        nerSet.addAll(namedEntityMentions);
        nerSet.addAll(neMentions);
        return nerSet;
    }

}
