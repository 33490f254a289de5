/*
 * Writes string-outcome training data for LibLinear by reusing BaseSvmStringOutcomeDataWriter
 * unchanged. Both constructors pass straight through, and the only LibLinear-specific part is the
 * classifier builder it creates.
 */
package com.dorsadex.nlp.uima.liblinear;

import java.io.File;
import java.io.FileNotFoundException;

public class LibLinearOutcomeDataWriter
    extends BaseSvmStringOutcomeDataWriter
{
    
    public LibLinearOutcomeDataWriter( File outputDirectory ) throws FileNotFoundException
    {
        super( outputDirectory );
    }
    
    public LibLinearOutcomeDataWriter( File outputDirectory, String trainingDataFilename )
        throws FileNotFoundException
    {
        super( outputDirectory, trainingDataFilename );
    }
    
    @Override
    protected LibLinearStringOutcomeClassifierBuilder newClassifierBuilder()
    {
        return new LibLinearStringOutcomeClassifierBuilder();
    }
}
