/*
 * Compares two objects property by property through commons BeanMap views and Guava's map
 * difference. It reports the left and right value of each property whose values differ.
 */
package com.dorsadex.utils.lang;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.beanutils.BeanMap;

public class BeanUtils {

    private BeanUtils(){
    }

    /**
     * Compares two beans and returns the differences in bean's property values
     * @return Map of properties whose values differ
     */
    public static Map<Object, MapDifference.ValueDifference<Object>> compareBeans(Object bean1, Object bean2){
        // entriesDiffering leaves out keys present in only one map, so beans of different types
        // report only the property names they share.
        return Maps.difference(new BeanMap(bean1), new BeanMap(bean2)).entriesDiffering();
    }
}
