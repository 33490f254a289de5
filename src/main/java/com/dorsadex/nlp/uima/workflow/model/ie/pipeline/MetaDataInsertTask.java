/*
 * Merges externally supplied metadata tags into tagged documents and rewrites each document in
 * place. For every file in documentDir, execute reads the matching JSON metadata list from
 * metadataFolder and parses the document into plain text plus tags. If the file is a JsonDocument
 * its text parts are unwrapped first; otherwise the content is parsed as markup. Metadata entries
 * that duplicate an extraction tag are then dropped, and the text is re-tagged with the combined
 * tag list. The result overwrites the source file and keeps the JSON wrapper when the original was
 * JSON. init must run first because it installs the parser's whitespace filter.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.automl.annotator.relations.TaggedTextService;
import com.dorsadex.nlp.automl.docparser.MetadataTagInfo;
import com.dorsadex.nlp.automl.docparser.TagDTO;
import com.dorsadex.nlp.uima.TagUtils;
import com.dorsadex.nlp.uima.annotator.ie.IeParser;
import com.dorsadex.nlp.uima.annotator.ie.IeWhitespaceFilter;
import com.dorsadex.nlp.uima.annotator.ie.InsertMetadataTagHandler;
import com.dorsadex.nlp.uima.docparser.json.JsonDocument;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.Tag;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.xerces.xni.parser.XMLDocumentFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDataInsertTask extends BaseTask {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String PARAM_DOCUMENTS_DIR = "documentsDir";
    private static final String PARAM_META_DATA_FOLDER = "metadataFolder";
    private static final String JSON_TYPE_FORMAT = ".json";

    @Parameter(PARAM_META_DATA_FOLDER)
    private String metadataFolder;

    @Parameter(PARAM_DOCUMENTS_DIR)
    private String documentDir;

    @Parameter("fields")
    protected List<FieldInfo> fields;

    private List<XMLDocumentFilter> filters;

    public void execute() {
        // Null when randomSeed yields no long value; the seed is only handed to the file listing.
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
        try {
            List<Path> files = AutoMlFileUtils.listFiles(Paths.get(documentDir), seed).collect(Collectors.toList());
            for (Path documentPath : files) {
                // Metadata is read before the document, so a missing metadata file stops the run
                // before that document is touched; every document in documentDir needs a matching
                // metadata file.
                List<MetadataTagInfo> metadata = getMetadata(getMetadataPath(documentPath));
                InsertMetadataTagHandler tagHandler = parseDocument(documentPath);
                List<TagDTO> allTags = mergeTags(tagHandler.getTags(), metadata);
                TaggedTextService taggedTextService = new TaggedTextService();
                String metadataText = taggedTextService.tagDocument(tagHandler.getText(), allTags);
                // The output replaces the input file in documentDir; no separate output folder is
                // used.
                saveDocument(documentPath, metadataText);
            }
        } catch (Exception e) {
            // The first failing document ends the loop, and documents already rewritten stay
            // rewritten.
            throw new SdkException(e);
        }
    }

    private InsertMetadataTagHandler parseDocument(Path documentPath) {
        try {
            String content = extractDocumentText(new String(Files.readAllBytes(documentPath), StandardCharsets.UTF_8));
            InsertMetadataTagHandler tagHandler = parseXML(content);
            String documentText = tagHandler.getText();
            // Every tag is given the full plain text of the document it came from.
            tagHandler.getTags().forEach(tag -> tag.setDocumentText(documentText));
            return tagHandler;
        } catch (IOException ioException) {
           logger.error("Problem with reading document: {}", documentPath.getFileName());
           // The thrown exception carries only a fixed message; the file name appears only in the
           // log.
           throw new SdkException("Problem with reading document");
        }
    }

    private String extractDocumentText(String content) {
        try {
            // Any failure here is logged at trace level and the raw content is returned unchanged,
            // so plain markup files pass straight through. This covers content that is not JSON at
            // all, as well as JSON without text parts.
            JsonDocument document = GsonUtils.GSON.fromJson(content, JsonDocument.class);
            // Parts are joined with no separator, e.g. the parts "<p>Hi " and "there</p>" become
            // "<p>Hi there</p>".
            content = String.join("", document.getTextParts());
        } catch (Exception e) {
            logger.trace("Failed to parse document as JSON");
        }
        return content;
    }

    private List<MetadataTagInfo> getMetadata(Path metadataFileName) {
        try {
            String fileContent = FileUtils.readFileToString(metadataFileName.toFile(), StandardCharsets.UTF_8);
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds an
            // ArrayList of MetadataTagInfo rather than maps; mergeTags removes entries from that
            // mutable list.
            return GsonUtils.GSON.fromJson(fileContent, new TypeToken<ArrayList<MetadataTagInfo>>() {
            }.getType());
        } catch (IOException e) {
            throw new SdkException("Metadata cannot be read from file "+metadataFileName);
        }
    }

    /**
     * The suffix is appended to the full file name, so a.xml pairs with a.xml.json in
     * metadataFolder, not with a.json.
     */
    private Path getMetadataPath(Path documentPath) {
        return Paths.get(metadataFolder).resolve(documentPath.getFileName()+JSON_TYPE_FORMAT);
    }

    private InsertMetadataTagHandler parseXML(String content) {
        IeParser ieParser = IeParser.newIdentityInstance();
        InsertMetadataTagHandler handler = new InsertMetadataTagHandler();
        // Uses the whitespace filter list that init installs; a new parser and handler are made
        // for each document.
        ieParser.addFilters(filters).parse(content, handler);
        return handler;
    }

    private void saveDocument(Path path, String content) {
        try {
            // The JSON check reads the file before it is overwritten, so the original wrapper
            // fields survive and only the text parts change.
            FileUtils.writeStringToFile(path.toFile(), shouldUseJsonDocument(path,content).orElse(content), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Problem with writing meta data to file: {}", path.getFileName());
            throw new SdkException("Problem with writing metadata to file");
        }
    }

    /**
     * Returns the existing JsonDocument re-serialized with its text parts replaced by one part
     * holding the new tagged text, or empty when the file does not parse as one, in which case the
     * caller writes the raw text.
     */
    private Optional<String> shouldUseJsonDocument(Path path, String content) {
        try {
            JsonDocument document = GsonUtils.GSON.fromJson(FileUtils.readFileToString(path.toFile(), StandardCharsets.UTF_8), JsonDocument.class);
            document.setTextParts(Collections.singletonList((content)));
            return Optional.of(GsonUtils.GSON.toJson(document));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Mutates both inputs: metadataList loses duplicates and documentTags gains the entries that
     * remain. A metadata entry is dropped only if an extraction tag has the same name and exactly
     * the same start and end. For example, metadata date 10–20 is dropped when an extraction date
     * tag spans 10–20, but is kept if it spans 10–21. Non-extraction tags never cause a drop. The
     * result lists the document's own tags first, then the surviving metadata in file order.
     */
    private List<TagDTO> mergeTags(List<Tag> documentTags, List<MetadataTagInfo> metadataList) {
        List<Tag> extractionTags = documentTags.stream().filter(TagUtils::isExtractionTag).collect(Collectors.toList());
        metadataList.removeIf(metadata ->
            extractionTags.stream().anyMatch( tag ->
                    tag.getName().equals(metadata.getName())
                            && tag.getStartIndex() == metadata.getResultBegin()
                            && tag.getEndIndex() == metadata.getResultEnd())
        );
        documentTags.addAll(convertMetadataToTags(metadataList));
        return convertToTagDTO(documentTags);
    }

    private List<TagDTO> convertToTagDTO(List<Tag> documentTags) {
        return documentTags.stream().map(documentTag -> new TagDTO(documentTag.getName(), documentTag.getText(),
                    documentTag.getAttributes(), documentTag.getStartIndex(), documentTag.getEndIndex())).collect(Collectors.toList());
    }

    private List<Tag> convertMetadataToTags(List<MetadataTagInfo> metadataList) {
        // Metadata result offsets become the tag's start and end indexes; text and attributes
        // carry over unchanged.
        return metadataList.stream().map(metadata -> new Tag(metadata.getName(), metadata.getText(), metadata.getAttributes(),
                metadata.getResultBegin(), metadata.getResultEnd())).collect(Collectors.toList());
    }

    public static class Descriptor extends TaskDescriptor<MetaDataInsertTask> {

        public Descriptor() {
            super(MetaDataInsertTask.class);
        }

        public Descriptor fields(List<FieldInfo> fields) {
            return (Descriptor) parameter("fields", fields);
        }

        public Descriptor metadataFolder(String metadataFolder) {
            return (Descriptor) parameter(PARAM_META_DATA_FOLDER, metadataFolder);
        }

        public Descriptor sourceDocumentsDir(String documentsDir) {
            return (Descriptor) parameter(PARAM_DOCUMENTS_DIR, documentsDir);
        }
    }

    @Override
    @OnInit
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        // The only filter applied when parsing is whitespace filtering; the list is fixed for the
        // task's lifetime.
        filters = Collections.singletonList(new IeWhitespaceFilter());
    }
}
