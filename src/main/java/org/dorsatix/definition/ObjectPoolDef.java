/*
 * Reads a pool element from an XmlNode. It takes the first "list" child and the first "body"
 * child, passes each to DefinitionResolver.validate, and wraps any that are present in a
 * BaseElementDef named after the child. Five attributes are kept as raw strings, with no parsing
 * or defaults at this point. getOperationDefs exposes both children, list first and body second.
 */
package org.dorsatix.definition;

/**
 * This class holds definitions for the object pool
 */
public class ObjectPoolDef extends BaseElementDef {

    public static final String SUBPROCESSOR_LIST = "list";
    public static final String SUBPROCESSOR_BODY = "body";

    private String item;
    private String key;
    private String convertToMap;
    private String pollingInterval;
    private String waitTimeout;
    private BaseElementDef poolListDef;
    private BaseElementDef poolBodyDef;

    public ObjectPoolDef(XmlNode root) {
        super(root, false);

        // The "[0]" suffix selects only the first child with that name; later children with the
        // same name are ignored.
        XmlNode listNode = (XmlNode) root.get(SUBPROCESSOR_LIST + "[0]");
        DefinitionResolver.validate(listNode);
        // A missing child leaves this field null instead of throwing.
        poolListDef = listNode == null ? null : new BaseElementDef(listNode, SUBPROCESSOR_LIST);

        XmlNode bodyNode = (XmlNode) root.get(SUBPROCESSOR_BODY + "[0]");
        DefinitionResolver.validate(bodyNode);
        poolBodyDef = bodyNode == null ? null : new BaseElementDef(bodyNode, SUBPROCESSOR_BODY);

        // Attribute values are stored unconverted, so polling-interval and wait-timeout need
        // parsing wherever they are used.
        item = root.getAttribute("item");
        key = root.getAttribute("key");
        convertToMap = root.getAttribute("convert-to-map");
        pollingInterval = root.getAttribute("polling-interval");
        waitTimeout = root.getAttribute("wait-timeout");
    }

    public String getItem() {
        return item;
    }

    public String getKey() {
        return key;
    }

    public String getConvertToMap() {
        return convertToMap;
    }

    public BaseElementDef getPoolListDef() {
        return poolListDef;
    }

    public BaseElementDef getPoolBodyDef() {
        return poolBodyDef;
    }

    @Override
    public BaseElementDef[] getOperationDefs() {
        // The order is fixed, list then body, and an entry is null when its child element was
        // absent.
        return new BaseElementDef[]{poolListDef, poolBodyDef};
    }

    @Override
    public String getShortElementName() {
        return "pool";
    }

    public String getPollingInterval() {
        return pollingInterval;
    }

    public String getWaitTimeout() {
        return waitTimeout;
    }
}
