/*
 * Lists the kinds of field a FieldInfo can describe; FieldInfo.Builder starts each field as
 * FREE_TEXT unless type() sets another.
 */
package com.dorsadex.vds.sdk.api.nlp.configuration;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * Registered field types.
 */
@Api
@Experimental
public enum FieldType {
    ACCOUNT,
    ACCOUNT_NUMBER,
    ADDRESS,
    CALENDAR,
    COMPANY,
    COUNTRY,
    CURRENCY,
    CUSIP,
    DATE,
    DATE_TIME,
    DAYSOFWEEK,
    EMAIL,
    FILE,
    FREE_TEXT,
    /**
     * FieldInfo.Builder.child assigns this to a parent of any type other than INFO_EXTRACTION and
     * marks the added child multi-valued.
     */
    GROUP,
    IBAN,
    ID,
    /**
     * A parent of this type keeps it when children are added, and its children keep their own
     * multiValue flag.
     */
    INFO_EXTRACTION,
    INVOICE_ADDRESS,
    INVOICE_DATE,
    INVOICE_NUMBER,
    INVOICE_TYPE,
    LABEL,
    LONG_TEXT,
    MASKED_TEXT,
    NUMBER,
    PASSWORD,
    RANK,
    PERCENT,
    PERSON,
    PHONE,
    PRICE,
    RECEIVER,
    REQUESTER,
    RICH_TEXT,
    SELECT_DATE,
    SELECT_ITEM,
    SELECT_MULTI,
    SELECT_ONE,
    SPELLCHECK_TEXTAREA,
    SWIFT,
    SWIFT_BIC,
    TAGS,
    TAX_AMOUNT,
    TEXT_LIMITATION_AREA,
    TIME,
    TOTAL_AMOUNT,
    UPC_CODE,
    URL,
    VENDOR,
    WEEK_SCHEDULE,
    ZIP,
    ZIP_CODE,
    UNKNOWN,
    ADDRESS_LINE,
    CITY,
    COMPANY_NAME,
    FULL_ADDRESS,
    IDENTIFIER,
    LINE_ITEM,
    PERSON_NAME,
    STATE_PROVINCE,
    TEXT,
    ZIP_POSTAL_CODE
    }
