/*
 * Lists the three kinds of variable: integer, float and enumerated.
 */
package com.dorsadex.nlp.uima.api.hpo.model;

public enum VariableType {
    INT, FLOAT, ENUM
}
