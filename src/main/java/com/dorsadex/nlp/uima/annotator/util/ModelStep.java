/*
 * Plain value holder, set once through the constructor and read through getters. parserType is
 * kept as a String name, so nothing here checks it against the actual constants.
 */
package com.dorsadex.nlp.uima.annotator.util;

/**
 * One step of a model's results for Tableau: its name, the suffix of its result files and the name
 * of the ParserTypes constant that reads them.
 */
public class ModelStep {
    private String name;
    private String fileSuffix;
    private String parserType;

    public ModelStep(String name, String fileSuffix, String parserType) {
        this.name = name;
        this.fileSuffix = fileSuffix;
        this.parserType = parserType;
    }

    public String getName() {
        return name;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public String getParserType() {
        return parserType;
    }
}
