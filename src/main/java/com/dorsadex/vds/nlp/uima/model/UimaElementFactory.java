/*
 * Maps between three families of classes: the SDK's generic element interfaces, the UIMA-backed
 * element classes that implement them, and the UIMA annotation types that store those elements in
 * a CAS. It then uses these maps to build element objects. getInstance builds one shared factory
 * and fills the lookup tables once. create(descriptor, document) goes from a descriptor's
 * interface to an element class and then to an annotation type, makes and indexes a new annotation
 * in the document's CAS, and wraps it. create(annotation, document) goes the other way, from an
 * existing annotation's exact class to an element class. Both annotations and elements are built
 * by reflection, and most failures come back as null rather than as exceptions.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.dorsadex.nlp.uima.types.BlockAnnotation;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.ClassifiedDocument;
import com.dorsadex.nlp.uima.types.ClassifiedGoldDocument;
import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;
import com.dorsadex.nlp.uima.types.ExtendedChunk;
import com.dorsadex.nlp.uima.types.ExtractionTagAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.types.ManualAnswerTagAnnotation;
import com.dorsadex.nlp.uima.types.MatchingDocumentAttribute;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.nlp.uima.types.TagAnnotation;
import com.dorsadex.nlp.uima.types.TextBlockAnnotation;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.EntityBoundary;
import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.GoldField;
import com.dorsadex.vds.sdk.api.nlp.model.GoldLabel;
import com.dorsadex.vds.sdk.api.nlp.model.Label;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.MatchingElement;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Page;
import com.dorsadex.vds.sdk.api.nlp.model.Row;
import com.dorsadex.vds.sdk.api.nlp.model.Sentence;
import com.dorsadex.vds.sdk.api.nlp.model.Table;
import com.dorsadex.vds.sdk.api.nlp.model.Tag;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.ClassUtils;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.cleartk.ne.type.NamedEntityMention;

public class UimaElementFactory {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built factory:
     * another thread either sees null and takes the lock, or sees the finished object with all
     * maps filled.
     */
    private static volatile UimaElementFactory instance;

    /**
     * The check outside the lock skips synchronizing once the factory exists. The second check
     * inside the lock stops two threads that both saw null from each building a factory.
     */
    public static UimaElementFactory getInstance() {
        if (instance == null) {
            synchronized (UimaElementFactory.class) {
                if (instance == null) {

                    // The maps are filled through a local variable and assigned to instance only
                    // at the end, so no thread can read a half-filled factory.
                    UimaElementFactory factory = new UimaElementFactory();

                    // Each generic interface maps to one element class. Because this is a BiMap,
                    // registering a second interface for an element class already in use would
                    // throw IllegalArgumentException.
                    factory.uimaElementsByGenericElements.put(Label.class, UimaLabel.class);
                    factory.uimaElementsByGenericElements.put(GoldLabel.class, UimaGoldLabel.class);
                    factory.uimaElementsByGenericElements.put(Field.class, UimaField.class);
                    factory.uimaElementsByGenericElements.put(GoldField.class, UimaGoldField.class);
                    factory.uimaElementsByGenericElements.put(Tag.class, UimaTag.class);
                    factory.uimaElementsByGenericElements.put(Row.class, UimaRow.class);
                    factory.uimaElementsByGenericElements.put(Table.class, UimaTable.class);
                    factory.uimaElementsByGenericElements.put(Cell.class, UimaCell.class);
                    factory.uimaElementsByGenericElements.put(Line.class, UimaLine.class);
                    factory.uimaElementsByGenericElements.put(Token.class, UimaToken.class);
                    factory.uimaElementsByGenericElements.put(LayoutBlock.class, UimaLayoutBlock.class);
                    factory.uimaElementsByGenericElements.put(Page.class, UimaPage.class);
                    factory.uimaElementsByGenericElements.put(Sentence.class, UimaSentence.class);
                    factory.uimaElementsByGenericElements.put(NamedEntity.class, UimaNamedEntity.class);
                    factory.uimaElementsByGenericElements.put(EntityBoundary.class, UimaEntityBoundary.class);
                    factory.uimaElementsByGenericElements.put(Element.class, UimaElement.class);
                    factory.uimaElementsByGenericElements.put(Content.class, UimaContent.class);
                    factory.uimaElementsByGenericElements.put(MatchingElement.class, UimaMatchingElement.class);
                    factory.uimaElementsByGenericElements.put(DocumentAttribute.class, UimaDocumentAttribute.class);

                    // UimaManualField gets an annotation type here but has no generic interface in
                    // the first table. It is reached only through the zero-offset manual-field
                    // rule in create(descriptor, document).
                    factory.elementsByAnnotation.put(UimaLabel.class, ClassifiedDocument.class);
                    factory.elementsByAnnotation.put(UimaGoldLabel.class, ClassifiedGoldDocument.class);
                    factory.elementsByAnnotation.put(UimaField.class, ExtractionTagAnnotation.class);
                    factory.elementsByAnnotation.put(UimaGoldField.class, ExtendedChunk.class);
                    factory.elementsByAnnotation.put(UimaManualField.class, ManualAnswerTagAnnotation.class);
                    factory.elementsByAnnotation.put(UimaTag.class, TagAnnotation.class);
                    factory.elementsByAnnotation.put(UimaRow.class, RowAnnotation.class);
                    factory.elementsByAnnotation.put(UimaTable.class, TableAnnotation.class);
                    factory.elementsByAnnotation.put(UimaCell.class, CellAnnotation.class);
                    factory.elementsByAnnotation.put(UimaLine.class, LineAnnotation.class);
                    factory.elementsByAnnotation.put(UimaToken.class, org.cleartk.token.type.Token.class);
                    factory.elementsByAnnotation.put(UimaLayoutBlock.class, TextBlockAnnotation.class);
                    factory.elementsByAnnotation.put(UimaPage.class, PageAnnotation.class);
                    factory.elementsByAnnotation.put(UimaSentence.class, org.cleartk.token.type.Sentence.class);
                    factory.elementsByAnnotation.put(UimaNamedEntity.class, NamedEntityMention.class);
                    factory.elementsByAnnotation.put(UimaEntityBoundary.class, EntityBoundaryAnnotation.class);
                    factory.elementsByAnnotation.put(UimaContent.class, DocumentAnnotation.class);
                    factory.elementsByAnnotation.put(UimaElement.class, Annotation.class);
                    factory.elementsByAnnotation.put(UimaMatchingElement.class, MatchingDocumentAttribute.class);
                    factory.elementsByAnnotation.put(UimaDocumentAttribute.class, com.dorsadex.nlp.uima.types.DocumentAttribute.class);

                    // The reverse table swaps keys and values. Collectors.toMap throws
                    // IllegalStateException if two element classes share one annotation type.
                    factory.annotationByElements = factory.elementsByAnnotation.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
                    // Added after the swap, so it affects only reading: an existing
                    // BlockAnnotation is wrapped as a UimaTag, while creating a UimaTag still
                    // makes a TagAnnotation.
                    factory.annotationByElements.put(BlockAnnotation.class, UimaTag.class);

                    instance = factory;

                }
            }
        }
        return instance;
    }

    /**
     * Generic interface to element class. Its inverse view lets findGenericElementType go from an
     * implementation back to its interface.
     */
    private BiMap<Class<? extends Element>, Class<? extends UimaElement>> uimaElementsByGenericElements = HashBiMap.create();
    /**
     * Despite the name, this is keyed by element class with the annotation type as value. The
     * HashBiMap behind it also rejects one annotation type bound to two element classes.
     */
    private Map<Class<? extends UimaElement>, Class<? extends Annotation>> elementsByAnnotation = HashBiMap.create();
    /**
     * Annotation type to element class, matched on the exact class only. It also holds the extra
     * BlockAnnotation entry that has no counterpart in elementsByAnnotation.
     */
    private Map<Class<? extends Annotation>, Class<? extends UimaElement>> annotationByElements = new HashMap<>();

    /**
     * Private, so getInstance is the only way to get a factory.
     */
    private UimaElementFactory() {
        // singleton
    }

    /**
     * Fills the three tables with the same entries as getInstance. The reverse table is rebuilt as
     * a new map from elementsByAnnotation, so the BlockAnnotation entry has to be added after that
     * rebuild or it would be lost.
     */
    private void initMappings() {
        uimaElementsByGenericElements.put(Label.class, UimaLabel.class);
        uimaElementsByGenericElements.put(GoldLabel.class, UimaGoldLabel.class);
        uimaElementsByGenericElements.put(Field.class, UimaField.class);
        uimaElementsByGenericElements.put(GoldField.class, UimaGoldField.class);
        uimaElementsByGenericElements.put(Tag.class, UimaTag.class);
        uimaElementsByGenericElements.put(Row.class, UimaRow.class);
        uimaElementsByGenericElements.put(Table.class, UimaTable.class);
        uimaElementsByGenericElements.put(Cell.class, UimaCell.class);
        uimaElementsByGenericElements.put(Line.class, UimaLine.class);
        uimaElementsByGenericElements.put(Token.class, UimaToken.class);
        uimaElementsByGenericElements.put(LayoutBlock.class, UimaLayoutBlock.class);
        uimaElementsByGenericElements.put(Page.class, UimaPage.class);
        uimaElementsByGenericElements.put(Sentence.class, UimaSentence.class);
        uimaElementsByGenericElements.put(NamedEntity.class, UimaNamedEntity.class);
        uimaElementsByGenericElements.put(EntityBoundary.class, UimaEntityBoundary.class);
        uimaElementsByGenericElements.put(Element.class, UimaElement.class);
        uimaElementsByGenericElements.put(Content.class, UimaContent.class);
        uimaElementsByGenericElements.put(MatchingElement.class, UimaMatchingElement.class);
        uimaElementsByGenericElements.put(DocumentAttribute.class, UimaDocumentAttribute.class);

        elementsByAnnotation.put(UimaLabel.class, ClassifiedDocument.class);
        elementsByAnnotation.put(UimaGoldLabel.class, ClassifiedGoldDocument.class);
        elementsByAnnotation.put(UimaField.class, ExtractionTagAnnotation.class);
        elementsByAnnotation.put(UimaGoldField.class, ExtendedChunk.class);
        elementsByAnnotation.put(UimaManualField.class, ManualAnswerTagAnnotation.class);
        elementsByAnnotation.put(UimaTag.class, TagAnnotation.class);
        elementsByAnnotation.put(UimaRow.class, RowAnnotation.class);
        elementsByAnnotation.put(UimaTable.class, TableAnnotation.class);
        elementsByAnnotation.put(UimaCell.class, CellAnnotation.class);
        elementsByAnnotation.put(UimaLine.class, LineAnnotation.class);
        elementsByAnnotation.put(UimaToken.class, org.cleartk.token.type.Token.class);
        elementsByAnnotation.put(UimaLayoutBlock.class, TextBlockAnnotation.class);
        elementsByAnnotation.put(UimaPage.class, PageAnnotation.class);
        elementsByAnnotation.put(UimaSentence.class, org.cleartk.token.type.Sentence.class);
        elementsByAnnotation.put(UimaNamedEntity.class, NamedEntityMention.class);
        elementsByAnnotation.put(UimaEntityBoundary.class, EntityBoundaryAnnotation.class);
        elementsByAnnotation.put(UimaContent.class, DocumentAnnotation.class);
        elementsByAnnotation.put(UimaElement.class, Annotation.class);
        elementsByAnnotation.put(UimaMatchingElement.class, MatchingDocumentAttribute.class);
        elementsByAnnotation.put(UimaDocumentAttribute.class, com.dorsadex.nlp.uima.types.DocumentAttribute.class);

        annotationByElements = elementsByAnnotation.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        annotationByElements.put(BlockAnnotation.class, UimaTag.class);
    }


    /**
     * An exact-class lookup with no walk up the type hierarchy. A subclass of TagAnnotation that
     * is not listed itself falls through to UimaUnknownElement, so the result is never null.
     */
    public Class<? extends UimaElement> findElementType(Class<? extends Annotation> annotationClass) {
        Class<? extends UimaElement> elementClass;
        if ((elementClass = annotationByElements.get(annotationClass)) == null) {
            elementClass = UimaUnknownElement.class;
        }
        return elementClass;
    }

    /**
     * Accepts either side of the first table. A registered interface such as Field.class is
     * returned as is, and an implementation such as UimaField.class is turned into Field.class
     * through the inverse view. Anything else, UimaManualField included, gives null.
     */
    @SuppressWarnings("unchecked")
    public Class<? extends Element> findGenericElementType(Class<? extends Element> elementClass) {
        if (uimaElementsByGenericElements.containsKey(elementClass)) {
            return elementClass;
        } else {
            return uimaElementsByGenericElements.inverse().get(elementClass);
        }
    }

    /**
     * Descriptors are nested in the interface they describe. The declaring class of a
     * Field.Descriptor is Field, which the table then turns into UimaField.
     */
    public <T extends UimaElement> T create(Element.ElementDescriptor descriptor, UimaDocument document) {

        Class genericElementClass = descriptor.getClass().getDeclaringClass();
        Class uimaElementClass = uimaElementsByGenericElements.get(genericElementClass);

        //Field with zero begin and end is a manual field
        if (descriptor instanceof Field.Descriptor &&
                descriptor.getBegin() == 0 && descriptor.getEnd() == 0) {
            // Replaces the table's answer, so such a descriptor gets a ManualAnswerTagAnnotation
            // instead of an ExtractionTagAnnotation.
            uimaElementClass = UimaManualField.class;
        }

        // For an unregistered interface the interface itself is passed on. getAnnotationType finds
        // no annotation type for it, createAnnotation returns null, and instantiate turns that
        // into a null result.
        if (uimaElementClass == null) {
            uimaElementClass = genericElementClass;
        }

        // The annotation is created and added to the CAS indexes before the element is built, so
        // it stays indexed even if instantiate returns null or throws.
        return (T) instantiate(uimaElementClass, createAnnotation(document.getCas(), uimaElementClass, descriptor), document);
    }

    /**
     * The element class depends on the annotation's runtime class, not on its declared type, and
     * is looked up through the same singleton.
     */
    public <T extends UimaElement> T create(Annotation annotation, UimaDocument document) {
        Class<? extends UimaElement> type = getInstance().findElementType(annotation.getClass());
        return instantiate(type, annotation, document);
    }

    /**
     * Returns null if any argument is null. This is how a null annotation from createAnnotation
     * becomes a null result from create.
     */
    private static <T extends UimaElement> T instantiate(Class<? extends UimaElement> type, Annotation annotation, UimaDocument document) {
        if (type == null || annotation == null || document == null) {
            return null;
        }
        // First tries a constructor declared with exactly (UimaDocument, runtime annotation
        // class). Several element constructors are protected, but they can be reached because the
        // factory is in the same package.
        Class<?>[] args = {UimaDocument.class, annotation.getClass()};
        try {
            Constructor<? extends UimaElement> constructor = type.getDeclaredConstructor(args);
            return (T) constructor.newInstance(document, annotation);
        } catch (Exception e) {
            //fall back to the first constructor whose parameters accept the arguments
            try {
                // Reached when the exact signature is missing or the first call failed for any
                // reason. For example, UimaGoldField's constructor erases to (UimaDocument,
                // ExtendedChunk), so an annotation whose class is a subclass of ExtendedChunk has
                // no exact match but passes the assignability check here. The JDK does not fix the
                // order of declared constructors, so if several match, which one runs is not
                // fixed.
                Constructor[] constructors = type.getDeclaredConstructors();
                for (int i = 0; i < constructors.length; i++) {
                    if (ClassUtils.isAssignable(args, constructors[i].getParameterTypes(), true)) {
                        return (T) constructors[i].newInstance(document, annotation);
                    }
                }
                // If no constructor accepts the two arguments, the result is null rather than an
                // exception.
                return null;
            } catch (Exception ex) {
                // Only failures during the fallback search or its constructor call are wrapped and
                // thrown. The error from the first attempt is dropped.
                throw new SdkException(String.format("Can't create instance of %s using annotation %s", type, annotation), ex);
            }
        }
    }

    /**
     * Relies on each annotation type having a constructor that takes a JCas, as generated JCas
     * types do. Any exception, including a missing constructor, gives null and the error is
     * discarded.
     */
    protected <A extends Annotation, T extends Element> A createAnnotation(JCas cas, Class<T> elementClass, Element.ElementDescriptor descriptor) {
        Class<? extends Annotation> annotation = getAnnotationType(elementClass);
        if (annotation == null) {
            return null;
        }
        try {
            A annotationInstance = (A) annotation.getDeclaredConstructor(JCas.class).newInstance(cas);

            annotationInstance.setBegin(descriptor.getBegin());
            annotationInstance.setEnd(descriptor.getEnd());

            // Begin and end are set before indexing because the UIMA annotation index is ordered
            // by offsets. Indexing makes the annotation visible to later index queries on the CAS.
            annotationInstance.addToIndexes();
            return annotationInstance;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes either an element class, looked up directly, or a generic interface, translated first.
     * For example, Field.class gives UimaField.class and then ExtractionTagAnnotation.class, while
     * UimaManualField.class hits the direct lookup and gives ManualAnswerTagAnnotation.class.
     */
    public <T extends Element> Class<? extends Annotation> getAnnotationType(Class<T> elementClass) {
        Class<? extends Annotation> annotation;
        if ((annotation = elementsByAnnotation.get(elementClass)) == null) {
            Class<? extends UimaElement> uimaElementClass = uimaElementsByGenericElements.get(elementClass);
            annotation = elementsByAnnotation.get(uimaElementClass);
        }
        return annotation;
    }


}
