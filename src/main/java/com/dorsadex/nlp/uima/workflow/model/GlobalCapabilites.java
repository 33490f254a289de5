/*
 * Annotation holder whose capabilities Hypermodel adds to every hypermodel's capability list.
 */
package com.dorsadex.nlp.uima.workflow.model;

@Capabilities({Capability.SPRING_BOOT, Capability.PLAIN_EXECUTION_RESPONSE})
public class GlobalCapabilites {
}
