/*
 * Sorts field types into named groups, where each constant holds a fixed list of FieldType values.
 * getGroupByFieldType scans the constants for the one whose list contains a given type and falls
 * back to GROUP_OTHER. The nested FieldInfoGroupNames repeats each constant's name as a String
 * constant.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic;

import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dorsadex.vds.sdk.api.nlp.configuration.FieldType.*;

public enum GenericIeFieldInfoGroup {
    GROUP_ACCOUNT(ACCOUNT, ACCOUNT_NUMBER, CUSIP, IBAN),
    GROUP_ADDRESS(ADDRESS, INVOICE_ADDRESS, ZIP_CODE, ZIP, COUNTRY),
    GROUP_COMPANY(COMPANY, VENDOR, RECEIVER, REQUESTER),
    GROUP_CURRENCY(CURRENCY),
    GROUP_DATE(DATE, CALENDAR, DATE_TIME, DAYSOFWEEK, INVOICE_DATE, SELECT_DATE, WEEK_SCHEDULE),
    GROUP_EMAIL(EMAIL),
    GROUP_ID(ID, FILE, LABEL, PASSWORD, TAGS, TIME, UPC_CODE),
    GROUP_INVOICE_NUMBER(INVOICE_NUMBER),
    GROUP_PERSON(PERSON),
    GROUP_NUMBER(FieldType.NUMBER),
    GROUP_PHONE(FieldType.PHONE),
    GROUP_PRICE(PRICE, TOTAL_AMOUNT, TAX_AMOUNT),
    GROUP_SWIFT(SWIFT, SWIFT_BIC),
    GROUP_SELECT_OPTIONS(SELECT_ONE, SELECT_MULTI, SELECT_ITEM),
    /**
     * Its list is empty, so the filter never selects it; it is reached only through orElse.
     */
    GROUP_OTHER; // ALL OTHER

    private final List<FieldType> fieldTypes;

    public static GenericIeFieldInfoGroup getGroupByFieldType(FieldType fieldType) {
        // No field type appears in two lists, so findAny has exactly one possible match. For
        // example, TAX_AMOUNT gives GROUP_PRICE, while null or a type in no list gives
        // GROUP_OTHER.
        return Arrays.stream(GenericIeFieldInfoGroup.values())
            .filter(group -> group.fieldTypes.contains(fieldType))
            .findAny().orElse(GROUP_OTHER);
    }

    GenericIeFieldInfoGroup(FieldType... fieldTypes) {
        // Wrapped as unmodifiable so callers of getFieldTypes cannot change a group's membership.
        this.fieldTypes = Collections.unmodifiableList(Arrays.asList(fieldTypes));
    }

    public List<FieldType> getFieldTypes() {
        return fieldTypes;
    }

    /**
     * Each string equals the name() of the same-named constant above, as a compile-time constant
     * usable in annotations and switch labels. Renaming a constant needs the matching string
     * changed here.
     */
    public static class FieldInfoGroupNames {
        public static final String GROUP_ACCOUNT = "GROUP_ACCOUNT";
        public static final String GROUP_ADDRESS = "GROUP_ADDRESS";
        public static final String GROUP_COMPANY = "GROUP_COMPANY";
        public static final String GROUP_DATE = "GROUP_DATE";
        public static final String GROUP_EMAIL = "GROUP_EMAIL";
        public static final String GROUP_ID = "GROUP_ID";
        public static final String GROUP_INVOICE_NUMBER = "GROUP_INVOICE_NUMBER";
        public static final String GROUP_PERSON = "GROUP_PERSON";
        public static final String GROUP_PHONE = "GROUP_PHONE";
        public static final String GROUP_PRICE = "GROUP_PRICE";
        public static final String GROUP_SWIFT = "GROUP_SWIFT";

        public static final String GROUP_CURRENCY = "GROUP_CURRENCY";
        public static final String GROUP_NUMBER = "GROUP_NUMBER";
        public static final String GROUP_SELECT_OPTIONS = "GROUP_SELECT_OPTIONS";
        public static final String GROUP_OTHER = "GROUP_OTHER";

        private FieldInfoGroupNames() {}
    }
}
