package com.dorsadex.nlp.uima.api.writer;

public interface CompressionSupportWriter {

  void setCompression(boolean compress);
}
