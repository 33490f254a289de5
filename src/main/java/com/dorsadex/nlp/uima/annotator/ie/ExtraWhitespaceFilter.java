/*
 * Inserts a synthetic element holding a newline around every HTML element whose local name is not
 * in a fixed set, as the XNI event stream passes through this NekoHTML filter. A start tag gets
 * its marker before it, and an end tag gets its marker after it, so any text drawn from the stream
 * has a line break on each side of such an element. One string buffer and one attributes object
 * are reused for every marker.
 */
package com.dorsadex.nlp.uima.annotator.ie;

import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.xerces.util.XMLAttributesImpl;
import org.apache.xerces.util.XMLStringBuffer;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.cyberneko.html.filters.DefaultFilter;

@Deprecated
public class ExtraWhitespaceFilter extends DefaultFilter {
    
    /**
     * Only these names pass through unwrapped; every other name, including unknown tags, is
     * wrapped. The lookup is on the exact local name, so it is case-sensitive.
     */
    protected static final Set<String> INLINE_ELEMENTS = Sets.newHashSet(
            "a|abbr|acronym|applet|area|b|base|basefont|bdi|bdo|bgsound|big|blink|body|button|caption|center|cite|code|col|colgroup|content|data|datalist|decorator|del|details|dfn|dialog|dir|dt|element|em|embed|font|frame|frameset|head|hr|html|i|iframe|img|input|ins|isindex|kbd|keygen|label|legend|link|listing|main|map|mark|marquee|menu|menuitem|meta|meter|nav|nobr|noframes|object|optgroup|option|param|picture|plaintext|progress|q|rp|rt|ruby|s|samp|script|select|shadow|small|source|spacer|span|strike|strong|style|sub|summary|sup|tbody|template|textarea|thead|time|title|track|tt|u|var|wbr|xmp".split("\\|")
            );
    
    private final XMLStringBuffer tempBuffer = new XMLStringBuffer();
    private final XMLAttributes emptyAttributes = new XMLAttributesImpl();
    
    @Override
    public void startElement(QName element, XMLAttributes attributes, Augmentations augmentations) {
        String elementName = element.localpart;
        
        // Emitting the marker first puts the newline ahead of the element's content.
        if (!INLINE_ELEMENTS.contains(elementName)) {
            emitIgnorableElement(element, augmentations);
        }
        
        super.startElement(element, attributes, augmentations);
    }
    
    @Override
    public void endElement(QName element, Augmentations augmentations) {
        String elementName = element.localpart;
        
        // Here the real end tag goes out first, so the newline follows the content.
        super.endElement(element, augmentations);
        
        if (!INLINE_ELEMENTS.contains(elementName)) {
            emitIgnorableElement(element, augmentations);
        }
    }
    
    private void emitIgnorableElement(QName origElement, Augmentations augmentations) {
        QName newElement = new QName(origElement);
        newElement.rawname = "ignorable-alien-element";
        newElement.localpart = newElement.rawname;
        
        super.startElement(newElement, getEmptyAttributes(), augmentations);
        
        // Setting length to zero empties the shared buffer before the newline is added; the text
        // goes through this filter's own characters handler.
        tempBuffer.length = 0;
        tempBuffer.append("\n");
        characters(tempBuffer, augmentations);
        
        super.endElement(newElement, augmentations);
    }
    
    private XMLAttributes getEmptyAttributes() {
        // Cleared each time because the same object is handed to every marker element.
        emptyAttributes.removeAllAttributes();
        return emptyAttributes;
    }
    
}
