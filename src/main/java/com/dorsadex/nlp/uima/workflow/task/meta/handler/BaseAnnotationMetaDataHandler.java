/*
 * Persists one annotation type per document as a JSON list and restores it later. Writing selects
 * the annotations of the type, converts each one to its meta data class and stores the list at
 * root/key/file name.json. Reading parses that file, lets the subclass build the annotations, then
 * sets their offsets and indexes them. Subclasses supply the two conversions and may override the
 * key, file name or tag styling.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.handler;

import com.dorsadex.nlp.uima.types.TagAnnotation;
import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.TagUtils;
import com.dorsadex.nlp.uima.workflow.task.meta.data.AnnotationMetaData;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;

public abstract class BaseAnnotationMetaDataHandler<T extends AnnotationMetaData, A extends Annotation> implements AnnotationMetaDataHandler<A> {

    private Class<A> annotationType;
    private Class<T> annotationMetaDataType;

    /**
     * Both types come from the subclass's generic declaration, so a concrete handler must extend
     * this class directly with real type arguments, or the cast in getGenericTypes fails.
     */
    protected BaseAnnotationMetaDataHandler() {
        Type[] typeArguments = getGenericTypes();
        annotationMetaDataType = (Class<T>) typeArguments[0];
        annotationType = (Class<A>) typeArguments[1];
    }

    /**
     * The annotation type is given explicitly here, and only the meta data type is read from the
     * generic declaration.
     */
    protected BaseAnnotationMetaDataHandler(Class<A> annotationType) {
        this.annotationType = annotationType;
        this.annotationMetaDataType = (Class<T>) getGenericTypes()[0];
    }

    @Override
    public void log(JCas jCas, Path output) {
        // An empty selection still writes a file holding an empty JSON array, and an existing file
        // is overwritten.
        List<T> metaDataList = find(jCas).stream()
                .map(this::convertToMetaData)
                .collect(Collectors.toList());

        try {
            FileUtils.write(getFilePath(jCas, output).toFile(), GsonUtils.GSON.toJson(metaDataList), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private Path getFilePath(JCas jCas, Path output) throws AnalysisEngineProcessException, IOException {
        String fileName = getFileName(jCas);
        Path dirPath = output.resolve(getKey());
        // Directories are created on first use, so the key subfolder need not exist in advance.
        if (!dirPath.toFile().exists()) {
            Files.createDirectories(dirPath);
        }
        // Example: root "/meta", key "ExtendedChunk" and document "a.txt" give
        // "/meta/ExtendedChunk/a.txt.json".
        return dirPath.resolve(fileName + ".json");
    }

    protected String getFileName(JCas jCas) throws AnalysisEngineProcessException {
        return DocumentUtils.getDocumentName(jCas);
    }

    protected Collection<A> find(JCas jCas) {
        return JCasUtil.select(jCas, annotationType);
    }

    protected abstract T convertToMetaData(A annotation);

    protected String getKey() {
        return annotationType.getSimpleName();
    }

    protected Path getMetadataFilePath(JCas jCas, Path metaDataPath) throws AnalysisEngineProcessException {
        // A path that is already a regular file is read as is. Otherwise the write layout is
        // rebuilt from the document name directly, so overrides of getFileName do not change where
        // reading looks.
        if (Files.isRegularFile(metaDataPath)) {
            return metaDataPath;
        }
        return metaDataPath.resolve(getKey()).resolve(DocumentUtils.getDocumentName(jCas) + ".json");
    }

    @Override
    public List<A> readMetaData(JCas jCas, Path metaDataPath) {
        try {
            Path filePath = getMetadataFilePath(jCas, metaDataPath);
            if (!filePath.toFile().exists()) {
                // A missing file means nothing was stored for this document and is not an error.
                return Collections.emptyList();
            }

            List<T> metaDataList = GsonUtils.GSON.fromJson(
                    FileUtils.readFileToString(filePath.toFile(), StandardCharsets.UTF_8),
                    new ParameterizedType() {
                        @Override
                        public Type[] getActualTypeArguments() {
                            return new Type[]{annotationMetaDataType};
                        }

                        @Override
                        public Type getRawType() {
                            return List.class;
                        }

                        @Override
                        public Type getOwnerType() {
                            return null;
                        }
                    }
            );

            return metaDataList.stream()
                    .map(metaData -> convertToAnnotationFromMetaData(jCas, metaData))
                    .collect(Collectors.toList());
        } catch (AnalysisEngineProcessException | IOException e) {
            throw new SdkException(e);
        }
    }

    protected A convertToAnnotationFromMetaData(JCas jCas, T metaData) {
        // The subclass fills only type-specific features. Offsets are set here before addToIndexes
        // because the annotation index orders entries by begin and end.
        A annotation = convertToAnnotation(jCas, metaData);

        annotation.setBegin(metaData.getBegin());
        annotation.setEnd(metaData.getEnd());

        annotation.addToIndexes();

        return annotation;
    }

    protected abstract A convertToAnnotation(JCas jCas, T metaData);


    @Override
    public Collection<TagAnnotation> createTagAnnotations(JCas jCas) {
        return find(jCas).stream()
                .map(annotation -> toTagAnnotation(jCas, annotation))
                .collect(Collectors.toList());
    }

    public TagAnnotation toTagAnnotation(JCas jCas, A annotation) {
        TagAnnotation tag = new TagAnnotation(
                jCas,
                annotation.getBegin(),
                annotation.getEnd()
        );
        tag.setName(getTagAnnotationName(annotation));
        TagUtils.insertAttributes(jCas, tag, getTagAttributes(annotation));

        tag.addToIndexes();

        return tag;
    }

    protected String getTagAnnotationName(A annotation) {
        return annotationType.getSimpleName();
    }

    protected Map<String, String> getTagAttributes(A annotation) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("style", getTagStyle(annotation));
        return attributes;
    }

    protected String getTagStyle(A annotation) {
        // The colour comes from the tag name's hash: the hex string is cut to its first six
        // characters, e.g. "7f3a9c21" gives "background-color: #7f3a9c;", and a shorter string is
        // padded on the left with spaces.
        return String.format("background-color: #%6.6s;", Integer.toHexString(getTagAnnotationName(annotation).hashCode()));
    }

    private Type[] getGenericTypes() {
        return ((ParameterizedType) (this.getClass().getGenericSuperclass())).getActualTypeArguments();
    }
}
