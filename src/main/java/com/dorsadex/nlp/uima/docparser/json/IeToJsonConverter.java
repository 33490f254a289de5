/*
 * Reads each file in a fixed input directory as UTF-8 text, wraps its whole content as the single
 * text part of a JsonDocument, serializes it with the shared Gson instance, and writes it to an
 * output directory under the original file name plus ".json".
 */
package com.dorsadex.nlp.uima.docparser.json;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

public class IeToJsonConverter {

	public static void main(String[] args) throws IOException {
		File dir = new File("D:\\projects\\nlp\\nlp-uima\\branches\\vds-improvements\\nlp-uima-pipeline\\src\\test\\resources\\data\\metamodel\\dividends/ts50");
		File outputDir = new File("D:\\projects\\nlp\\nlp-uima\\branches\\vds-improvements\\nlp-uima-pipeline\\src\\test\\resources\\data\\metamodel\\dividends/ts50-json");
		outputDir.delete();
		outputDir.mkdirs();
		
		for(File f: dir.listFiles()) {
			String content = Files.toString(f, Charsets.UTF_8);
			JsonDocument json = new JsonDocument();
			json.setTextParts(Collections.singletonList(content));
			String str = GsonUtils.GSON.toJson(json);
			// Guava's Files.write replaces any existing file of the same name.
			Files.write(str, new File(outputDir, f.getName()+".json"), Charsets.UTF_8);
		}
	}
}
