package com.dorsadex.nlp.uima.util;

import org.apache.uima.UimaContextAdmin;
import org.apache.uima.resource.ResourceAccessException;

public class ContextUtils {

  /**
   * Gets a resource object with the specified name from the given context. For a nested context
   * the resource is looked up in each enclosing context, from the nearest one outwards.
   */
  public static Object getResource(UimaContextAdmin uimaContextAdmin, String resourceName)
      throws ResourceAccessException {

    // The root context is looked up directly.
    if (uimaContextAdmin.getQualifiedContextName().equals("/")) {
      return uimaContextAdmin.getResourceObject(resourceName);
    }

    String nameParent = uimaContextAdmin.getQualifiedContextName();
    // Each step drops the last segment and tries parent/resourceName. For example, "/a/b" tries
    // "/a/x" and then "/x".
    while (nameParent.indexOf('/') != -1) {
      nameParent = parentContextName(nameParent);
      String qualifiedResourceName = nameParent + '/' + resourceName;
      Object resource = uimaContextAdmin.getResourceManager().getResource(qualifiedResourceName);
      if (resource != null) {
        return resource;
      }
    }
    return null;
  }

  private static String parentContextName(String contextName) {
    return contextName.substring(0, contextName.lastIndexOf('/'));
  }

}
