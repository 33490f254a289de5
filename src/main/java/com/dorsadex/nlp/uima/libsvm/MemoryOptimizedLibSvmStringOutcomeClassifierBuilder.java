/*
 * Behaves exactly as LibSvmStringOutcomeClassifierBuilder, since it adds and overrides nothing.
 */
package com.dorsadex.nlp.uima.libsvm;

import org.cleartk.ml.libsvm.LibSvmStringOutcomeClassifierBuilder;

public class MemoryOptimizedLibSvmStringOutcomeClassifierBuilder extends LibSvmStringOutcomeClassifierBuilder
{
    
}
