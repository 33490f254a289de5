/*
 * Holds one environment variable name; the class cannot be instantiated.
 */
package com.dorsadex.vds.mesos;

public class EnviromentVariable {

    public static final String MARATHON_APP_RESOURCE_CPUS = "MARATHON_APP_RESOURCE_CPUS";

    private EnviromentVariable() {

    }
}
