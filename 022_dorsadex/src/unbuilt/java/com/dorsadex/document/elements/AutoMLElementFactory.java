/*
 * Maps each generic element interface to its concrete AutoML implementation and builds instances
 * from descriptors by reflection. A single lazily created instance holds a two-way class map that
 * is filled once in the constructor. create reads the map forward, from a descriptor's enclosing
 * interface to the implementation class, and findGenericElementType reads it backward. Field
 * descriptors with zero begin and end are built as manual fields instead of the mapped class.
 */
package com.dorsadex.document.elements;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.document.attribute.AutoMlDocumentAttribute;
import com.dorsadex.nlp.automl.checkermodel.AutoMLCheckerModelResult;
import com.dorsadex.nlp.automl.checkermodel.CheckerModelResult;
import com.dorsadex.nlp.automl.chunking.AutoMLChunk;
import com.dorsadex.nlp.automl.chunking.Chunk;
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

public class AutoMLElementFactory
{
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * factory to other threads.
     */
    private static volatile AutoMLElementFactory instance;
    /**
     * Keys are generic element interfaces and values are their implementations. As a BiMap it
     * rejects a value that is already mapped to a different key, so each implementation may appear
     * only once.
     */
    private BiMap<Class<? extends Element>, Class<? extends AutoMLElement>> elementsByGenericElements = HashBiMap.create();

    public static AutoMLElementFactory getInstance()
    {
        if (instance == null) {
            synchronized (AutoMLElementFactory.class) {
                if (instance == null) {
                    instance = new AutoMLElementFactory();
                }
            }
        }
        return instance;
    }

    /**
     * The map is filled only here; no other code in the class writes to it.
     */
    private AutoMLElementFactory()
    {
        this.elementsByGenericElements.put(Label.class, AutoMLLabel.class);
        this.elementsByGenericElements.put(GoldLabel.class, AutoMLGoldLabel.class);
        this.elementsByGenericElements.put(Field.class, AutoMLField.class);
        this.elementsByGenericElements.put(GoldField.class, AutoMLGoldField.class);
        this.elementsByGenericElements.put(Tag.class, AutoMLTag.class);
        this.elementsByGenericElements.put(Row.class, AutoMLRow.class);
        this.elementsByGenericElements.put(Table.class, AutoMLTable.class);
        this.elementsByGenericElements.put(Cell.class, AutoMLCell.class);
        this.elementsByGenericElements.put(Line.class, AutoMLLine.class);
        this.elementsByGenericElements.put(Token.class, AutoMLToken.class);
        this.elementsByGenericElements.put(LayoutBlock.class, AutoMLLayoutBlock.class);
        this.elementsByGenericElements.put(Page.class, AutoMLPage.class);
        this.elementsByGenericElements.put(Sentence.class, AutoMLSentence.class);
        this.elementsByGenericElements.put(NamedEntity.class, AutoMLNamedEntity.class);
        this.elementsByGenericElements.put(EntityBoundary.class, AutoMLEntityBoundary.class);
        this.elementsByGenericElements.put(Element.class, AutoMLElement.class);
        this.elementsByGenericElements.put(Content.class, AutoMLContent.class);
        this.elementsByGenericElements.put(MatchingElement.class, AutoMLMatchingElement.class);
        this.elementsByGenericElements.put(Chunk.class, AutoMLChunk.class);
        this.elementsByGenericElements.put(CheckerModelResult.class, AutoMLCheckerModelResult.class);
        this.elementsByGenericElements.put(DocumentAttribute.class, AutoMlDocumentAttribute.class);
    }

    public <T extends AutoMLElement> T create(Element.ElementDescriptor descriptor, AutoMLDocument document)
    {
        if ((descriptor == null) || (document == null)) {
            return null;
        }
        // Descriptors are nested in their element interface, so the enclosing class of
        // Label.Descriptor is Label, which is the map key; a top-level descriptor class gives
        // null.
        Class declaringClass = descriptor.getClass().getDeclaringClass();
        Class elementClass = (Class)this.elementsByGenericElements.get(declaringClass);
        // A Field descriptor with an empty span at offset 0 is built as AutoMLManualField instead
        // of AutoMLField.
        if (((descriptor instanceof Field.Descriptor)) &&
            (descriptor.getBegin() == 0) && (descriptor.getEnd() == 0)) {
            elementClass = AutoMLManualField.class;
        }
        // An unmapped or unnested descriptor yields null rather than an exception.
        if ((elementClass == null) || (declaringClass == null)) {
            return null;
        }
        try {
            // getDeclaredConstructor needs an exact parameter match, so the implementation must
            // declare a constructor taking AutoMLDocument and the descriptor's runtime class, as
            // AutoMLGoldLabel does with GoldLabel.Descriptor.
            Constructor declaredConstructor = elementClass.getDeclaredConstructor(new Class[] { AutoMLDocument.class, descriptor.getClass() });
            return (T) declaredConstructor.newInstance(new Object[] { document, descriptor });
        } catch (Exception e) {
            // Any reflection failure, including an exception thrown inside the constructor, is
            // wrapped in SdkException naming the target class.
            throw new SdkException(String.format("Can't create instance of %s.", new Object[] { elementClass }), e);
        }
    }

    /**
     * Accepts either side of the map. A generic interface is returned as is, and an implementation
     * is mapped back, so AutoMLLabel gives Label. AutoMLManualField and its subclasses give Field,
     * and any other class gives null.
     */
    public Class<? extends Element> findGenericElementType(Class<? extends Element> elementClass)
    {
        if (AutoMLManualField.class.isAssignableFrom(elementClass)) {
            elementClass = Field.class;
        }
        if (this.elementsByGenericElements.containsKey(elementClass)) {
            return elementClass;
        }
        return (Class)this.elementsByGenericElements.inverse().get(elementClass);
    }
}
