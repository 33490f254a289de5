/*
 * Collects browser launch options through chained setters and turns them into Selenium
 * DesiredCapabilities. Each setter writes its value twice: into a shared CapabilityContext and
 * into a matching field that the getters read back. build() looks up a Browser by the stored
 * browser type and lets it derive common and extra capabilities from the context. It then merges
 * the two and attaches the whole context as JSON. Setters have to run before build(), because
 * later changes do not reach capabilities already returned.
 */
package com.dorsadex.rpa.driver;

import com.zallero.crowdcontrol.dorsatix.util.ProxyInfo;
import com.google.gson.Gson;
import com.dorsadex.common.browser.Browser;
import com.dorsadex.common.browser.context.CapabilityContext;
import com.dorsadex.common.browser.context.ProxyContext;
import com.dorsadex.common.browser.factory.BrowserFactory;

import java.util.Map;

import org.openqa.selenium.remote.DesiredCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapabilityBuilder {
	private static final Logger logger = LoggerFactory.getLogger(CapabilityBuilder.class);

	private String browserType;
	private boolean startInPrivate;
	private boolean blockImages;
	private String nodeId;
	private boolean maximizeOnStartup;
	private ProxyInfo proxyInfo;
	private Map<String, Object> customCapabilities;
	private Map<String, String> executorId;
	private Map<String, Object> parentCapabilities;

	/**
	 * Single context filled by every setter and handed to the Browser and to Gson in build(). It
	 * is created once, so a builder reused for several build() calls keeps values from earlier
	 * setters.
	 */
	private CapabilityContext context = new CapabilityContext();

	public DesiredCapabilities build() {
		Browser browser = BrowserFactory.getBrowser(browserType);
		DesiredCapabilities commonCapabilities = browser.addCommonCapabilities(context);
		DesiredCapabilities extraCapabilities = browser.addExtraCapabilities(context);

		// DesiredCapabilities.merge returns the same instance, so the context JSON lands in
		// commonCapabilities, the object returned. The context is serialized at this moment and
		// reflects every setter called so far.
		commonCapabilities.
				merge(extraCapabilities).
				setCapability("extra.capabilities.context", new Gson().toJson(context));

		return commonCapabilities;
	}

	public CapabilityBuilder setBrowserType(String browserType) {
		context.setBrowserType(browserType);
		this.browserType = browserType;
		return this;
	}

	public CapabilityBuilder setStartInPrivate(boolean startInPrivate) {
		context.setStartInPrivate(startInPrivate);
		this.startInPrivate = startInPrivate;
		return this;
	}

	public CapabilityBuilder setBlockImages(boolean blockImages) {
		context.setBlockImages(blockImages);
		this.blockImages = blockImages;
		return this;
	}

	public CapabilityBuilder setNodeId(String nodeId) {
		context.setNodeId(nodeId);
		this.nodeId = nodeId;
		return this;
	}

	public CapabilityBuilder setCustomCapabilities(Map<String, Object> customCapabilities) {
		context.setCustomCapabilities(customCapabilities);
		this.customCapabilities = customCapabilities;
		return this;
	}

	public CapabilityBuilder setProxyInfo(ProxyInfo proxyInfo) {
		// The raw ProxyInfo is kept for the getter, while the context gets a converted
		// ProxyContext. Passing null clears any proxy set earlier, since the context then receives
		// null.
		context.setProxyContext(initializeProxyContext(proxyInfo));
		this.proxyInfo = proxyInfo;
		return this;
	}

	/**
	 * Copies host, port, username and password into a new ProxyContext, or returns null when no
	 * proxy is given.
	 */
	private ProxyContext initializeProxyContext(ProxyInfo proxyInfo) {
		ProxyContext proxyContext = null;

		if (proxyInfo != null) {
			proxyContext = new ProxyContext(proxyInfo.getHost(), proxyInfo.getPort(), proxyInfo.getUsername(), proxyInfo.getPassword());
		}

		return proxyContext;
	}

	public CapabilityBuilder setExecutorId(Map<String, String> executorId) {
		context.setExecutorId(executorId);
		this.executorId = executorId;
		return this;
	}

	public CapabilityBuilder setParentCapabilities(Map<String, Object> parentCapabilities) {
		context.setParentCapabilities(parentCapabilities);
		this.parentCapabilities = parentCapabilities;
		return this;
	}

	public CapabilityBuilder setMaximizeOnStartup(boolean maximizeOnStartup) {
		context.setMaximizeOnStartup(maximizeOnStartup);
		this.maximizeOnStartup = maximizeOnStartup;
		return this;
	}

	public String getBrowserType() {
		return browserType;
	}

	public boolean isStartInPrivate() {
		return startInPrivate;
	}

	public boolean isBlockImages() {
		return blockImages;
	}

	public String getNodeId() {
		return nodeId;
	}

	public boolean isMaximizeOnStartup() {
		return maximizeOnStartup;
	}

	public ProxyInfo getProxyInfo() {
		return proxyInfo;
	}

	public Map<String, Object> getCustomCapabilities() {
		return customCapabilities;
	}

	public Map<String, String> getExecutorId() {
		return executorId;
	}

	public Map<String, Object> getParentCapabilities() {
		return parentCapabilities;
	}
}
