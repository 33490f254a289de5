/*
 * Subclass of Location that adds no members of its own.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.gscanner.google.geo;

public class Northeast extends Location{

}
