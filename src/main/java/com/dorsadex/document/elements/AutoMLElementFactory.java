/*
 * Maps each generic element interface to the AutoML class implementing it, and builds elements
 * from descriptors by reflection. create takes the interface from the class that encloses the
 * descriptor's class, looks up its implementation, and calls that class's constructor taking the
 * document and the descriptor. findGenericElementType walks the same map backwards through its
 * inverse. One instance is shared and is created lazily on the first getInstance call. Its map is
 * filled only in the private constructor and is only read afterwards.
 */
package com.dorsadex.document.elements;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.attribute.AutoMlDocumentAttribute;
import com.dorsadex.document.result.AutoMLGoldChunk;
import com.dorsadex.document.result.AutoMLGoldImage;
import com.dorsadex.document.result.AutoMLImageResult;
import com.dorsadex.document.result.GoldImage;
import com.dorsadex.document.result.ImageResult;
import com.dorsadex.document.result.AutoMLGoldOutcome;
import com.dorsadex.document.result.AutoMLModelResult;
import com.dorsadex.document.result.AutoMLModelResultChunk;
import com.dorsadex.document.result.GoldChunk;
import com.dorsadex.document.result.GoldOutcome;
import com.dorsadex.document.result.ModelResult;
import com.dorsadex.document.result.ModelResultChunk;
import com.dorsadex.nlp.automl.checkermodel.AutoMLCheckerModelResult;
import com.dorsadex.nlp.automl.checkermodel.CheckerModelResult;
import com.dorsadex.nlp.automl.chunking.AutoMLAutoTaggedChunk;
import com.dorsadex.nlp.automl.chunking.AutoMLChunk;
import com.dorsadex.nlp.automl.chunking.AutoMLSubModelIeResult;
import com.dorsadex.nlp.automl.chunking.AutoMLSubModelIeToken;
import com.dorsadex.nlp.automl.chunking.AutoTaggedChunk;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.nlp.automl.chunking.SubModelIeResult;
import com.dorsadex.nlp.automl.chunking.SubModelIeToken;
import com.dorsadex.nlp.automl.classification.AutoMLSubModelLabel;
import com.dorsadex.nlp.automl.classification.SubModelLabel;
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

/**
 * Singleton factory to create elements.
 */
public class AutoMLElementFactory {
    /**
     * Volatile so that a thread that sees a non-null value in the unlocked check of getInstance
     * also sees the fully built map.
     */
    private static volatile AutoMLElementFactory instance;

    /**
     * Keys are the generic interfaces and values are their implementations. A bimap also requires
     * each implementation to appear once, because HashBiMap.put rejects a value already bound to
     * another key, and that is what lets findGenericElementType invert it.
     */
    private BiMap<Class<? extends Element>, Class<? extends AutoMLElement>> elementsByGenericElements = HashBiMap.create();

    /**
     * Adding an element type takes one put here, a Descriptor nested in the interface, and a
     * matching constructor in the implementation.
     */
    private AutoMLElementFactory() {
        elementsByGenericElements.put(Label.class, AutoMLLabel.class);
        elementsByGenericElements.put(GoldLabel.class, AutoMLGoldLabel.class);
        elementsByGenericElements.put(Field.class, AutoMLField.class);
        elementsByGenericElements.put(GoldField.class, AutoMLGoldField.class);
        elementsByGenericElements.put(Tag.class, AutoMLTag.class);
        elementsByGenericElements.put(Row.class, AutoMLRow.class);
        elementsByGenericElements.put(Table.class, AutoMLTable.class);
        elementsByGenericElements.put(Cell.class, AutoMLCell.class);
        elementsByGenericElements.put(Line.class, AutoMLLine.class);
        elementsByGenericElements.put(Token.class, AutoMLToken.class);
        elementsByGenericElements.put(LayoutBlock.class, AutoMLLayoutBlock.class);
        elementsByGenericElements.put(Page.class, AutoMLPage.class);
        elementsByGenericElements.put(Sentence.class, AutoMLSentence.class);
        elementsByGenericElements.put(NamedEntity.class, AutoMLNamedEntity.class);
        elementsByGenericElements.put(EntityBoundary.class, AutoMLEntityBoundary.class);
        elementsByGenericElements.put(Element.class, AutoMLElement.class);
        elementsByGenericElements.put(Content.class, AutoMLContent.class);
        elementsByGenericElements.put(MatchingElement.class, AutoMLMatchingElement.class);
        elementsByGenericElements.put(Chunk.class, AutoMLChunk.class);
        elementsByGenericElements.put(Candidate.class, AutoMLCandidate.class);
        elementsByGenericElements.put(CheckerModelResult.class, AutoMLCheckerModelResult.class);
        elementsByGenericElements.put(DocumentAttribute.class, AutoMlDocumentAttribute.class);

        elementsByGenericElements.put(AutoTaggedChunk.class, AutoMLAutoTaggedChunk.class);

        elementsByGenericElements.put(SubModelIeResult.class, AutoMLSubModelIeResult.class);
        elementsByGenericElements.put(SubModelIeToken.class, AutoMLSubModelIeToken.class);
        elementsByGenericElements.put(SubModelLabel.class, AutoMLSubModelLabel.class);

        elementsByGenericElements.put(ModelResult.class, AutoMLModelResult.class);
        elementsByGenericElements.put(GoldOutcome.class, AutoMLGoldOutcome.class);
        elementsByGenericElements.put(ModelResultChunk.class, AutoMLModelResultChunk.class);
        elementsByGenericElements.put(GoldChunk.class, AutoMLGoldChunk.class);
        elementsByGenericElements.put(GoldImage.class, AutoMLGoldImage.class);
        elementsByGenericElements.put(ImageResult.class, AutoMLImageResult.class);
    }

    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * second, under the class lock, keeps two racing threads from each building one.
     */
    public static AutoMLElementFactory getInstance() {
        if (instance == null) {
            synchronized (AutoMLElementFactory.class) {
                if (instance == null) {
                    instance = new AutoMLElementFactory();
                }
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <T extends AutoMLElement> T create(Element.ElementDescriptor descriptor, AutoMLDocument container) {
        // Missing input yields null rather than an exception, as does an unmapped descriptor
        // below, so callers must check the result.
        if (descriptor == null || container == null) {
            return null;
        }
        Class<? extends Element.ElementDescriptor> descriptorClass = descriptor.getClass();
        // The generic interface is the class the descriptor type is nested in. For example,
        // Candidate.Descriptor gives Candidate, which maps to AutoMLCandidate. A descriptor class
        // not declared inside another class gives null here.
        Class<? extends Element> genericClass = (Class<? extends Element>) descriptorClass.getDeclaringClass();
        Class<? extends AutoMLElement> concreteClass = elementsByGenericElements.get(genericClass);

        // a field descriptor without a span is a manual field
        if (descriptor instanceof Field.Descriptor && descriptor.getBegin() == 0 && descriptor.getEnd() == 0) {
            concreteClass = AutoMLManualField.class;
        }

        // Checked after the override so that an unmapped or non-nested descriptor still returns
        // null.
        if (concreteClass == null || genericClass == null) {
            return null;
        }

        // getDeclaredConstructor matches parameter types exactly, so the implementation needs a
        // constructor declared with the descriptor's runtime class, not a supertype. For example,
        // AutoMLCandidate(AutoMLDocument, Candidate.Descriptor) fits a Candidate.Descriptor.
        Class[] parameterTypes = new Class[]{AutoMLDocument.class, descriptorClass};

        try {
            Constructor<? extends AutoMLElement> declaredConstructor = concreteClass.getDeclaredConstructor(parameterTypes);
            return (T) declaredConstructor.newInstance(container, descriptor);
        } catch (Exception e) {
            // Any reflective failure is rethrown as an SdkException naming the class. This covers
            // a missing or inaccessible constructor and an exception thrown inside the
            // constructor.
            throw new SdkException(String.format("Can't create instance of %s.", concreteClass), e);
        }
    }

    /**
     * Accepts either side of the map: a registered interface returns itself, and an implementation
     * class returns its interface, e.g. AutoMLCandidate gives Candidate. AutoMLManualField and its
     * subclasses are first replaced by Field. Any other class gives null, because the inverse
     * lookup matches classes exactly.
     */
    public Class<? extends Element> findGenericElementType(Class<? extends Element> elementType) {
        if (AutoMLManualField.class.isAssignableFrom(elementType)) {
            elementType = Field.class;
        }

        if (elementsByGenericElements.containsKey(elementType)) {
            return elementType;
        } else {
            return elementsByGenericElements.inverse().get(elementType);
        }
    }
}
