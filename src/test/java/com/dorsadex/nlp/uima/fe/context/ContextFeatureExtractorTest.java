/*
 * Tests how `ContextFeatureExtractor.init` registers indexes in a cache builder, and how a
 * positional context finds a line's right-hand neighbour. Two tests count or inspect the indexes
 * recorded after init with Line as the input class. The third parses a page with two blocks on one
 * row and runs a single context on its first line. `BlockOfLine` is a stub operation whose only
 * role is its `@Index` annotation and output type.
 */
package com.dorsadex.nlp.uima.fe.context;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.fe.context.operation.BaseOperation;
import com.dorsadex.nlp.uima.fe.context.operation.Operations;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.nlp.uima.model.cache.IndexData;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.Index;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.IndexType;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.nlp.component.fe.LowerCaseWordshapeFE;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ContextFeatureExtractorTest {

    @Test
    public void initStartsEachContextFromTheInputClass() {
        DefaultCacheBuilder cacheBuilder = new DefaultCacheBuilder();
        // The first context moves from the input to a covering entity and the second to covered
        // entities. This sets up a check that the second does not chain from the first.
        ContextFeatureExtractor extractor = new ContextFeatureExtractor.Builder()
                .contextClass(NamedEntity.class)
                .featureExtractor(new LowerCaseWordshapeFE())
                .addContext(new Context.Builder().operation(Operations.covering(NamedEntity.class)).build())
                .addContext(new Context.Builder().operation(Operations.covered(NamedEntity.class)).build())
                .build();

        extractor.init(cacheBuilder, Line.class);

        // the second context's covered lookup starts from the line, not from the first context's entity
        IndexData covered = cacheBuilder.getIndexes().get(cacheBuilder.getIndexes().size() - 1);
        // The most recently registered index belongs to the second context, so it must pair a
        // covered NamedEntity with the Line it started from.
        assertEquals(NamedEntity.class, covered.getCovered());
        assertEquals(Line.class, covered.getCovering());
    }

    @Test
    public void rightLineNeighbourIsTheBlockToTheRight() {
        // The two blocks share the same top and bottom (0 to 10) and are separated horizontally:
        // "Total" is at 0 to 100 and "30" at 150 to 250.
        AutoMLDocument document = (AutoMLDocument) AutoMLDocumentParsers.getIeDocumentParser().process(
                new DocumentDefinition.Builder().documentId("row.html").documentContent("<page>"
                        + "<block l=\"0\" r=\"100\" t=\"0\" b=\"10\"><line>Total</line></block> "
                        + "<block l=\"150\" r=\"250\" t=\"0\" b=\"10\"><line>30</line></block></page>").build(),
                new DocumentParserConfigurationData.Builder().goldFields(Collections.emptySet()).build());
        // Sorting by begin offset makes index 0 the "Total" line and index 1 the "30" line,
        // whatever order `findAll` returns.
        List<Line> lines = document.findAll(Line.class).stream()
                .sorted(Comparator.comparingInt(Line::getBegin)).collect(Collectors.toList());

        ListMultimap<Line, String> right = new Context.Builder()
                .operation(Operations.rightLineNeighborByPosition(1)).build().execute(document, lines.get(0));

        // The result's keys must be exactly the second line, with no other line and no duplicate
        // key.
        assertEquals(Collections.singleton(lines.get(1)), right.keySet());
    }

    @Test
    public void initRegistersASingleIndexOfAnOperation() {
        DefaultCacheBuilder cacheBuilder = new DefaultCacheBuilder();
        ContextFeatureExtractor extractor = new ContextFeatureExtractor.Builder()
                .contextClass(LayoutBlock.class)
                .featureExtractor(new LowerCaseWordshapeFE())
                .addContext(new Context.Builder().operation(new BlockOfLine()).build())
                .build();

        // The operation is registered through its annotation, so init must record one index for
        // it, with LayoutBlock as the covering type.
        extractor.init(cacheBuilder, Line.class);

        assertEquals(1, cacheBuilder.getIndexes().size());
        assertEquals(LayoutBlock.class, cacheBuilder.getIndexes().get(0).getCovering());
    }

    /**
     * The annotation declares the covered-to-covering lookup that init registers; `apply` returns
     * an empty multimap, since no test executes it.
     */
    @Index(covered = Line.class, covering = LayoutBlock.class, type = IndexType.COVERING)
    public static class BlockOfLine extends BaseOperation<Line, LayoutBlock> {

        @Override
        public Class<LayoutBlock> getOutputType() {
            return LayoutBlock.class;
        }

        @Override
        public ListMultimap<LayoutBlock, String> apply(Document document, ListMultimap<Line, String> input) {
            return ArrayListMultimap.create();
        }
    }
}
