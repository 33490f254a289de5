/*
 * Loads an OpenNLP tokenizer model by treating the DataResource URI as a classpath resource path,
 * so models can ship inside the jar.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.tokenizer;

import java.net.URL;

import opennlp.uima.tokenize.TokenizerModelResourceImpl;

import org.apache.uima.resource.DataResource;
import org.apache.uima.resource.ResourceInitializationException;

public class ClassPathTokenizerModelResourceImpl extends TokenizerModelResourceImpl {

  @Override
  public void load(DataResource dataResource) throws ResourceInitializationException {
    try {
      URL url = this.getClass().getClassLoader().getResource(dataResource.getUri().toString());
      this.model = this.loadModel(url.openStream());
    } catch (Exception e) {
      // A missing resource makes getResource return null, so openStream fails; that and any other
      // error become a ResourceInitializationException with the OpenNLP model-reading message.
      throw new ResourceInitializationException("opennlp.uima.util.ExceptionMessages", "io_error_model_reading", new Object[]{e.getMessage()}, e);
    }
  }
}
