/*
 * Supplies four regex annotators that tag label phrases on invoices: date, number, tax and total
 * markers. All four use the Java regex engine with case-insensitive patterns, and they match the
 * label words only, not any value that follows them.
 */
package com.dorsadex.nlp.uima.hypermodel.configuration.annotators;

import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseRegexNerAnnotator;

@ModelConfiguration
public class MarkerWordsNerAnnotatorConfiguration
{
    public static final String INVOICE_DATE_MARKER_WORDS_NER_ANNOTATOR = "invoiceDateMarkerWordsNerAnnotator";
    public static final String INVOICE_TOTAL_AMOUNT_MARKER_WORDS_NER_ANNOTATOR = "invoiceTotalAmountMarkerWordsNerAnnotator";
    public static final String INVOICE_NUMBER_MARKER_WORDS_NER_ANNOTATOR = "invoiceNumberMarkerWordsNerAnnotator";
    public static final String INVOICE_TAX_AMOUNT_MARKER_WORDS_NER_ANNOTATOR = "invoiceTaxAmountMarkerWordsNerAnnotator";

    @Named( INVOICE_DATE_MARKER_WORDS_NER_ANNOTATOR )
    public Annotator invoiceDateMarkerWordsNerAnnotator()
    {
        // Matches either a prefix word, any run of spaces, hyphens, em dashes or underscores, then
        // "date" or "Thru" ("Invoice-Date", "Billing Thru"), or "date", an optional "of", then an
        // event word ("Date of Notice").
        String REGEX = "(?i)((((Credit Memo)|(Invoice)|(Statement)|(Billing)|(Bill)|(Debit note)|(Preparation)|(Print)|(Issue)" +
                "|(Mail)|(Start)|(reference)|(reference)|(request)|(effective)|(Closing)|(Future)|(Shipping)|(Order)|(ISSUED))[\\s\\-\\—\\_]*((date)|(Thru)))" +
                "|((date)[\\s\\-\\—\\_]*(of)?[\\s\\-\\—\\_]*((Created)|(Event)|(Notice)|(merchandise signed)|(merchandise delivered))))";
        return BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator( "invoiceDateMarkerWords", REGEX );
    }

    @Named( INVOICE_NUMBER_MARKER_WORDS_NER_ANNOTATOR )
    public Annotator invoiceNumberMarkerWordsNerAnnotator()
    {
        // The class [Il] lets a lowercase l stand in for the I. The prefix must be followed by #
        // or :, by "No" plus a punctuation or symbol character ("Invoice No."), or by
        // Number/Numbe. The Spanish labels match on their own.
        String REGEX = "(?i)(((([Il]nvoice)|([Il]nv)|(File)|(Reference)|(Document)|(Statement)|(Billing)|(Folio)|(DE VENTA))[\\s\\-\\—\\_]*(([#:])|(No[\\p{P}\\p{S}])|(Numbe(r)?)))|(No.Gula)|(Nota de Debito)|(Nota de Credito)|(Numero de Recibo)|(Factura)|(Numero de Factura)|(Serie))";
        return BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator( "invoiceNumberMarkerWords", REGEX );
    }

    @Named( INVOICE_TAX_AMOUNT_MARKER_WORDS_NER_ANNOTATOR )
    public Annotator invoiceTaxAmountMarkerWordsNerAnnotator()
    {
        // The trailing lookbehind lets a match end right after %: in "VAT @ 20% " the % and the
        // space are both non-word characters, so \b alone would fail there.
        String REGEX = "(?i)\\b((VAT EE)|(VAT Amount)|(Total VAT)|(VAT Total)|(Amount VAT)|(Net VAT)|(excl. VAT)|(VAT Number)|(Impuestos)|(Tax Amount)|(SALES TAX)|(VAT\\s*@\\s*20%)|(%\\s*VAT)|(TAX))(?:\\b|(?<=%))";
        return BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator( "invoiceTaxAmountMarkerWords", REGEX );
    }

    @Named( INVOICE_TOTAL_AMOUNT_MARKER_WORDS_NER_ANNOTATOR )
    public Annotator invoiceTotalAmountMarkerWordsNerAnnotator()
    {
        // Matches a prefix word joined to a total word, such as "Amount Due" or "Invoice Totals",
        // or "Totals" by itself, all between word boundaries.
        String REGEX = "(?i)\\b((((Order)|(Invoice)|(Total)|(New)|(Amount)|(Actual))[\\s\\-\\—\\_]*((Total(s?))|(Amount)|(Charges)|(Payable)|(Value)|(Due)|(Charges)|(Price)))|(Totals))\\b";
        return BaseRegexNerAnnotator.getJavaPatternRegexNerAnnotator( "invoiceTotalAmountMarkerWords", REGEX );
    }
}
