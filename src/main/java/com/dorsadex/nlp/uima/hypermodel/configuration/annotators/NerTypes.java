/*
 * Holds string keys that name named-entity types, grouped as generic, banking, addressing, invoice
 * and miscellaneous. Consumers compare against the exact string values. The class has only
 * constants and a private constructor, so it cannot be instantiated from outside.
 */
package com.dorsadex.nlp.uima.hypermodel.configuration.annotators;

public class NerTypes {

    //GENERIC
    public static final String DATE = "date";
    public static final String YEAR = "year";
    public static final String MONTH = "month";
    public static final String TIME = "time";
    /**
     * Casing of the values is mixed: time_range and car_make use underscores, while most others
     * are camelCase, and zipcode is all lowercase. Matching is by exact string, so keep each value
     * exactly as written.
     */
    public static final String TIME_RANGE = "time_range";
    public static final String NUMBER = "number";
    public static final String OPERATION_HOURS = "operationHours";


    //BANKING
    public static final String BANK_ACCOUNT_NUMBER_01 = "bankAccountNumber01";
    /**
     * This line declares three constants; BANK_BLZ_CODE and BANK_BSB_CODE are easy to miss when
     * scanning.
     */
    public static final String BANK_ACCOUNT_NUMBER_02 = "bankAccountNumber02";   public static final String BANK_BLZ_CODE = "bankBlzCode";   public static final String BANK_BSB_CODE = "bankBsbCode";
    public static final String BANK_ROUTING_NUMBER = "bankRoutingNumber";
    public static final String BANK_SORT_CODE = "bankSortCode";

    public static final String SWIFT_CODE = "swiftCode";

    //ADDRESSING
    public static final String COUNTRY = "country";

    /**
     * The constant names spell out the country, while the values use a short lowercase prefix
     * instead.
     */
    public static final String CANADA_STATE_NAME = "caStateName";
    public static final String US_STATE_NAME = "usStateName";
    public static final String AUSTRALIA_STATE_NAME ="auStateName";
    public static final String INDIA_STATE_NAME = "inStateName";
    public static final String WORLD_STATE_NAME = "worldStateName";

    public static final String UK_COUNTY = "ukCounty";

    public static final String UK_CITY = "ukCity";
    public static final String CANADA_CITY = "caCity";
    public static final String COSTA_RICA_CITY = "costaRicaCity";

    /**
     * The suffixes do not line up: STREET_NAME_01 maps to streetRegexName and STREET_NAME_02 to
     * streetRegexName2.
     */
    public static final String STREET_NAME_01 = "streetRegexName";
    public static final String STREET_NAME_02 = "streetRegexName2";
    public static final String ROAD_NAME = "roadName";

    public static final String ADDRESS = "address";
    public static final String ZIP_CODE = "zipcode";
    public static final String FLOOR_NAME = "floorName";

    public static final String COMPANY_SUFFIX = "companySuffix";

    public static final String CURRENCY_CODE = "currencyCode";
    public static final String CURRENCY_NAME = "currencyName";

    public static final String PRICE = "price";

    //INVOICE
    public static final String INVOICE_DATE_MARKER_WORDS = "invoiceDateMarkerWords";
    public static final String INVOICE_NUMBER_MARKER_WORDS = "invoiceNumberMarkerWords";
    public static final String INVOICE_TAX_AMOUNT_MARKER_WORDS = "invoiceTaxAmountMarkerWords";
    public static final String INVOICE_TOTAL_AMOUNT_MARKER_WORDS = "invoiceTotalAmountMarkerWords";


    //MISCELANEOUS
    public static final String PERSON_FIRST_NAME = "personFirstName";
    public static final String PERSON_LAST_NAME = "personLastName";
    public static final String PERSON_TITLE = "personTitle";
    public static final String EMAIL = "email";
    public static final String PHONE = "phone";

    public static final String COLOR = "color";
    public static final String CAR_MAKE = "car_make";

    //Disallow to create new instance
    private NerTypes() {
    }

}
