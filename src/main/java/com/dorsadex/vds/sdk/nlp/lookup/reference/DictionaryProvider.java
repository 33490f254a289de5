/*
 * Supplies the reference items, of any model type, that a dictionary lookup scans for matches.
 */
package com.dorsadex.vds.sdk.nlp.lookup.reference;

import com.dorsadex.vds.api.annotation.Api;
import com.dorsadex.vds.api.annotation.Experimental;

import java.io.Serializable;
import java.util.List;

@Api
@Experimental
public interface DictionaryProvider<T> extends Serializable {

  List<T> getDictionary();

}
