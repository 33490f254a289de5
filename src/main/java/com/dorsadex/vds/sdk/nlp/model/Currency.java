/*
 * Immutable serializable pair of a currency's ISO 4217 code and its symbol; toString prints the
 * code followed by the symbol in parentheses.
 */
package com.dorsadex.vds.sdk.nlp.model;

import java.io.Serializable;

/**
 * A currency: its ISO 4217 code and its symbol.
 */
public class Currency implements Serializable {

    private final String isoCode;
    private final String symbol;

    public Currency(String isoCode, String symbol) {
        this.isoCode = isoCode;
        this.symbol = symbol;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getSymbol() {
        return symbol;
    }

    @Override
    public String toString() {
        return isoCode + "(" + symbol + ")";
    }
}
