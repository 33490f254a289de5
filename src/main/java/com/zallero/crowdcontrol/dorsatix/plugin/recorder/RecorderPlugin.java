/*
 * Runs a stored recorder script as a scraper plugin step inside a driver session. executePlugin
 * sets up the flow, plugin variables and driver. play() then fetches the script text from the
 * recorder scripts web service using the required uuid attribute and hands it to
 * RecorderPlaybackProcess. Driver finishing runs on both success and failure, and the driver held
 * by ApiUtils is cleared afterwards in every case.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.recorder;

import com.zallero.crowdcontrol.dorsatix.plugin.MachinePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.selenium.RobotPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.selenium.SeleniumUtils;
import com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil;
import com.zallero.crowdcontrol.dorsatix.web.IRecorderScriptsServiceClient;
import com.zallero.crowdcontrol.dorsatix.web.WebServiceConnectionProperties;
import com.zallero.crowdcontrol.dorsatix.web.dto.RecorderScriptDTO;
import com.dorsadex.rpa.helpers.utils.ApiUtils;
import com.dorsadex.service.CachedWebServiceFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.definition.DorsaTixPluginDef;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.variables.EmptyVariable;
import org.dorsatix.runtime.variables.Variable;

@MachinePlugin
public class RecorderPlugin extends RobotPlugin {

  public static final String PLUGIN_NAME = "recorder";

  /**
   * The only required attribute; its value is both the service lookup key and the flow id used in
   * the image folder path.
   */
  public static final String RECORDER_SCRIPT_ID_ATTRIBUTE = "recorder-script-uuid";

  private static final Logger logger = LoggerFactory.getLogger(RecorderPlugin.class);

  private static final String ATTRIBUTE_DRIVER = "driver";
  private static final String ATTRIBUTE_NAME = "name";
  private static final String ATTRIBUTE_CLOSE_ON_COMPLETION = "close-on-completion";
  private static final String ATTRIBUTE_CLOSE_ALL_WINDOWS = "close-all-windows";
  private static final String ATTRIBUTE_BLOCK_IMAGES = "block-images";
  private static final String ATTRIBUTE_SESSION_ID = "session-id";
  private static final String ATTRIBUTE_START_IN_PRIVATE = "start-in-private";
  private static final String ATTRIBUTE_MAXIMIZE_ON_STARTUP = "maximize-on-startup";

  /**
   * The service client is requested from this factory on every script fetch rather than held by
   * the plugin.
   */
  private CachedWebServiceFactory webServiceFactory = CachedWebServiceFactory.getInstance();

  private IRecorderScriptsServiceClient getIRecorderScriptsServiceClient(ScraperContext scraperContext) {
    WebServiceConnectionProperties properties = DorsaTixUtil.createBaseConnectionProperties(scraperContext);
    return webServiceFactory.getOrCreateRecorderScriptsServiceClient(properties);
  }

  @Override
  public String getName() {
    return PLUGIN_NAME;
  }

  @Override
  public String[] getRequiredAttributes() {
    return new String[]{RECORDER_SCRIPT_ID_ATTRIBUTE};
  }

  @Override
  public String[] getValidAttributes() {
    // The driver attribute is not accepted from the definition; initPluginVariables writes it
    // instead.
    return new String[]{RECORDER_SCRIPT_ID_ATTRIBUTE, ATTRIBUTE_NAME, ATTRIBUTE_CLOSE_ON_COMPLETION,
        ATTRIBUTE_CLOSE_ALL_WINDOWS, ATTRIBUTE_BLOCK_IMAGES, ATTRIBUTE_SESSION_ID, ATTRIBUTE_START_IN_PRIVATE,
        ATTRIBUTE_MAXIMIZE_ON_STARTUP};
  }

  @Override
  public Class[] getDependantProcessors() {
    // Playback depends on no other processors.
    return new Class[]{};
  }

  /**
   * Forces the driver attribute to universal in the element definition, overriding any value
   * there. It also sets the window and private-mode capabilities before delegating to the
   * superclass. An absent boolean attribute counts as false.
   */
  @Override
  public void initPluginVariables(Scraper scraper) {
    ((DorsaTixPluginDef) getElementDef()).getAttributes().put(ATTRIBUTE_DRIVER, "universal");
    addCapability("SEARCH_ALL_WINDOWS", true);
    addCapability("CLOSE_ALL_WINDOWS", evaluateAttributeAsBoolean(ATTRIBUTE_CLOSE_ALL_WINDOWS, false, scraper));
    addCapability("extra.start.in.private", evaluateAttributeAsBoolean(ATTRIBUTE_START_IN_PRIVATE, false, scraper));
    super.initPluginVariables(scraper);
  }

  /**
   * Order matters: plugin setup, driver wrapper, playback, then normal finish. Any Throwable,
   * including errors, is passed to finishDriverExecution and rethrown wrapped in PluginException.
   */
  @Override
  public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {
    initRecorderPlugin(scraper);
    try {
      logger.debug("-= {} driver initialization started. =-", getName());
      initDriverWrapper(scraper);
      play(scraper, scraperContext);
      finishDriverExecution(scraper);
    }
    catch (Throwable throwable) {
      finishDriverExecution(scraper, throwable);
      throw new PluginException(throwable);
    }
    finally {
      // Runs on both paths so the static driver reference is not left pointing at this session.
      ApiUtils.setDriver(null);
    }
    // Playback output reaches later steps through context variables set during playback, not
    // through this return value.
    return new EmptyVariable();
  }

  /**
   * The driver type check runs last, after the variables that force the universal driver are set,
   * and before executePlugin creates the driver wrapper.
   */
  private void initRecorderPlugin(Scraper scraper) {
    logger.debug("-= {} plugin initialization started. =-", getName());
    initFlowPlugin(scraper);
    logger.debug("-= {} plugin variables initialization started. =-", getName());
    initPluginVariables(scraper);
    SeleniumUtils.throwExceptionIfNotSupportedDriver(getDriverType());
  }

  public void play(Scraper scraper, ScraperContext context) {
    DorsaTixPluginDef pluginDef = ((DorsaTixPluginDef) getElementDef());
    // A missing attribute value is cast as null and passed on to the service lookup.
    String recorderScriptUuid = (String) pluginDef.getAttributes().get(RECORDER_SCRIPT_ID_ATTRIBUTE);
    String recorderScript = getRecorderScriptContent(recorderScriptUuid, context);
    // Shell and binding come from the scraper's own groovy engine, so flow scripts share the
    // scraper's script variables.
    new RecorderPlaybackProcess(recorderScriptUuid, recorderScript, new ScraperFieldAccess(scraper), context).start();
  }

  /**
   * A null DTO and a DTO with a null script both end in PluginException naming the id; an empty
   * script string is returned as is.
   */
  private String getRecorderScriptContent(String recorderId, ScraperContext scraperContext) {
    RecorderScriptDTO recorderScriptDTO = getIRecorderScriptsServiceClient(scraperContext)
        .getRecorderScript(recorderId);
    if (recorderScriptDTO != null && recorderScriptDTO.getRecorderScript() != null) {
      return recorderScriptDTO.getRecorderScript();
    }
    throw new PluginException("No recorder script with id = " + recorderId);
  }

}
