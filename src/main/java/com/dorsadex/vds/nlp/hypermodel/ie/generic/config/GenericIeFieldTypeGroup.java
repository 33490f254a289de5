/*
 * Maps field types to groups the same way as GenericIeFieldInfoGroup: it scans the constants for a
 * list containing the type and falls back to GROUP_OTHER. It has no GROUP_NUMBER or
 * GROUP_SELECT_OPTIONS, so NUMBER, SELECT_ONE, SELECT_MULTI and SELECT_ITEM land in GROUP_OTHER
 * here.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic.config;

import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dorsadex.vds.sdk.api.nlp.configuration.FieldType.*;

public enum GenericIeFieldTypeGroup {
    GROUP_ACCOUNT(ACCOUNT, ACCOUNT_NUMBER, CUSIP, IBAN),
    GROUP_ADDRESS(ADDRESS, INVOICE_ADDRESS, ZIP_CODE, ZIP, COUNTRY),
    GROUP_COMPANY(COMPANY, VENDOR, RECEIVER, REQUESTER),
    GROUP_CURRENCY(CURRENCY),
    GROUP_DATE(DATE, CALENDAR, DATE_TIME, DAYSOFWEEK, INVOICE_DATE, SELECT_DATE, WEEK_SCHEDULE),
    GROUP_EMAIL(EMAIL),
    GROUP_ID(ID, FILE, LABEL, PASSWORD, TAGS, TIME, UPC_CODE),
    GROUP_INVOICE_NUMBER(INVOICE_NUMBER),
    GROUP_PERSON(PERSON),
    GROUP_PHONE(FieldType.PHONE),
    GROUP_PRICE(PRICE, TOTAL_AMOUNT, TAX_AMOUNT),
    GROUP_SWIFT(SWIFT, SWIFT_BIC),
    GROUP_OTHER; // ALL OTHER

    private final List<FieldType> fieldTypes;

    public static GenericIeFieldTypeGroup getGroupByFieldType(FieldType fieldType) {
        // Each listed type sits in one list only, so the result of findAny is determined. For
        // example, ZIP gives GROUP_ADDRESS and null gives GROUP_OTHER.
        return Arrays.stream(GenericIeFieldTypeGroup.values())
                .filter(group -> group.fieldTypes.contains(fieldType))
                .findAny().orElse(GROUP_OTHER);
    }

    GenericIeFieldTypeGroup(FieldType... fieldTypes) {
        this.fieldTypes = Collections.unmodifiableList(Arrays.asList(fieldTypes));
    }

    public List<FieldType> getFieldTypes() {
        return fieldTypes;
    }
}
