/*
 * Adapts a UniversalDriver to the Driver interface, forwarding most calls straight to it and
 * adding window navigation helpers on top. The public constructor creates the underlying driver
 * from the given capabilities and, unless the browser name is "universal", switches it to that
 * browser. Window helpers copy the current handle set into a list, reject an empty list and pick a
 * handle by position. So "first", "last", "previous" and "next" follow that list's iteration
 * order. The wrapper also holds caller-supplied values: the construction capabilities, driver
 * info, timing statistics and an inner HTML string.
 */
package com.zallero.crowdcontrol.dorsatix.selenium.wrapper;

import com.zallero.crowdcontrol.dorsatix.plugin.selenium.DriverInfo;
import com.zallero.crowdcontrol.dorsatix.plugin.selenium.DriverTimeStatistic;
import com.dorsadex.rpa.driver.Driver;
import com.dorsadex.universal.UniversalDriverModuleConfig;
import com.dorsadex.universal.driver.UniversalDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.Keys;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.interactions.Keyboard;
import org.openqa.selenium.interactions.Mouse;

public class LocalDriverWrapper implements Driver {
		private final Capabilities capabilities;
		private final UniversalDriver driver;
		private final DriverInfo driverInfo;
		private final DriverTimeStatistic driverTimeStatistic;
		private String innerHtml;

		public LocalDriverWrapper(Capabilities capabilities, DriverInfo driverInfo, DriverTimeStatistic driverTimeStatistic) {
			// Delegates field setup to the package-private constructor with a freshly created
			// driver, then switches it. Any browser name other than exactly "universal", null
			// included, triggers switchDriver with that name.
			this(capabilities, driverInfo, driverTimeStatistic, new UniversalDriverModuleConfig().createDriver(capabilities));
			if (!"universal".equals(capabilities.getBrowserName())) {
				driver.switchDriver(capabilities.getBrowserName());
			}
		}

		/**
		 * Takes an already built driver, so callers can supply their own UniversalDriver; no
		 * browser switching happens on this path.
		 */
		LocalDriverWrapper(Capabilities capabilities, DriverInfo driverInfo, DriverTimeStatistic driverTimeStatistic, UniversalDriver driver) {
			this.capabilities = capabilities;
			this.driverInfo = driverInfo;
			this.driverTimeStatistic = driverTimeStatistic;
			this.driver = driver;
		}
		
		@Override
		public String getSource() {
			return driver.getPageSource();
		}

		/**
		 * Only stores the string; nothing here reads it from the page, so getInnerHtml returns
		 * whatever was last set, or null.
		 */
		@Override
		public void setInnerHtml(String html) {
			this.innerHtml = html;
		}

		@Override
		public String getInnerHtml() {
			return this.innerHtml;
		}
		
		@Override
		public DriverInfo getDriverInfo() {
			return driverInfo;
		}

		@Override
		public  DriverTimeStatistic getTimeStatistic() {
			return driverTimeStatistic;
		}

		@Override
		public String switchToRootWindow() {
			// Position 0 of the copied handle list, which nonEmptyWindowsList guarantees exists.
			String rootWnd = nonEmptyWindowsList().get(0);
			driver.switchTo().window(rootWnd);
			return rootWnd;
		}

		@Override
		public String switchToLastWindow() {
			List<String> windows = nonEmptyWindowsList();
			String lastWnd = windows.get(windows.size() - 1);
			driver.switchTo().window(lastWnd);
			return lastWnd;
		}

		@Override
		public String switchToPrevWindow() {
			List<String> windows = nonEmptyWindowsList();
			// Finds the current handle's position. With handles [A, B, C] and B current, idx is 1
			// and the switch goes to A; with A current, idx is 0 and the call throws instead.
			int idx = windows.indexOf(driver.getWindowHandle());
			if (idx == 0) {
				throw new IllegalStateException("Current window is the first window. Can't switch to the previous one.");
			}
			String wnd = windows.get(idx - 1);
			driver.switchTo().window(wnd);
			return wnd;
		}

		@Override
		public String switchToNextWindow() {
			List<String> windows = nonEmptyWindowsList();
			int idx = windows.indexOf(driver.getWindowHandle());
			// The last position has no successor. With [A, B, C] and C current, idx 2 equals size
			// - 1 and the call throws; with B current it moves to C.
			if (idx == windows.size() - 1) {
				throw new IllegalStateException("Current window is the last window. Can't switch to the next one.");
			}
			String wnd = windows.get(idx + 1);
			driver.switchTo().window(wnd);
			return wnd;
		}

		@Override
		public String openNewWindow() {
			throwExceptionIfAutoit();
			// Called only for its check: it throws when no window is open, and the returned list
			// is discarded.
			nonEmptyWindowsList();
			driver.executeScript("window.open()");
			// Relies on the window opened by the script appearing last in the handle list, so
			// switching to the last one focuses it and returns its handle.
			return switchToLastWindow();
		}

		@Override
		public String openLinkInNewWindow(By by) {
			throwExceptionIfAutoit();
			nonEmptyWindowsList();
			WebElement link = driver.findElement(by);
			// Holds Control while clicking so the browser opens the link apart from the current
			// window. The last handle is then taken as the newly opened one.
			new Actions(driver).keyDown(Keys.CONTROL).click(link).keyUp(Keys.CONTROL).perform();
			return switchToLastWindow();
		}

		private List<String> windowsList() {
			// Copies the driver's handle set into a list so handles can be picked by index; the
			// order is whatever the set iterates in.
			return new ArrayList<>(driver.getWindowHandles());
		}

		private List<String> nonEmptyWindowsList() {
			List<String> windows = windowsList();
			if (windows.isEmpty()) {
				throw new IllegalStateException("Action can't be performed: list of opened windows is empty.");
			}
			return windows;
		}

		private void throwExceptionIfAutoit() {
			// Reads the underlying driver's own capabilities, not the ones passed to the
			// constructor, and rejects a browser name of "desktop" in any letter case.
			Capabilities caps = driver.getCapabilities();
			if ("desktop".equalsIgnoreCase(caps.getBrowserName())) {
				throw new IllegalStateException("Action can't be performed on AutoIt this.driver.");
			}
		}

		/**
		 * Returns the capabilities passed at construction, not those reported by the underlying
		 * driver.
		 */
		@Override
		public Capabilities getCapabilities() {
			return capabilities;
		}

		@Override
		public Object executeScript(String script, Object... args) {
			return driver.executeScript(script, args);
		}

		public Object executeAsyncScript(String script, Object... args) {
			return driver.executeAsyncScript(script, args);
		}

		@Override
		public <X> X getScreenshotAs(OutputType<X> outputType) {
			return driver.getScreenshotAs(outputType);
		}

		@Override
		public Integer get(String url) {
			return driver.get(url);
		}

		public String getCurrentUrl() {
			return driver.getCurrentUrl();
		}

		@Override
		public String getTitle() {
			return driver.getTitle();
		}

		/**
		 * Lets the By strategy search the underlying driver directly. The findElementsByX helpers
		 * below build a By and route through here.
		 */
		@Override
		public List<WebElement> findElements(By by) {
			return by.findElements(driver);
		}

		@Override
		public WebElement findElement(By by) {
			return by.findElement(driver);
		}

		public String getPageSource() {
			return driver.getPageSource();
		}

		@Override
		public void close() {
			driver.close();
		}

		public void quit() {
			driver.quit();
		}

		public Set<String> getWindowHandles() {
			return driver.getWindowHandles();
		}

		public String getWindowHandle() {
			return driver.getWindowHandle();
		}

		@Override
		public WebDriver.TargetLocator switchTo() {
			return driver.switchTo();
		}

		@Override
		public WebDriver.Navigation navigate() {
			return driver.navigate();
		}

		@Override
		public WebDriver.Options manage() {
			return driver.manage();
		}

		@Override
		public Keyboard getKeyboard() {
			return driver.getKeyboard();
		}

		@Override
		public Mouse getMouse() {
			return driver.getMouse();
		}

		/**
		 * Passes the timeout, in milliseconds, straight to the underlying driver.
		 */
		public Object getAsyncScriptExecutionResult(long scriptTimeoutMillis) {
			return driver.getAsyncScriptExecutionResult(scriptTimeoutMillis);
		}

		@Override
		public void get(String url, String browserType) {
			driver.get(url, browserType);
		}

		@Override
		public void switchDriver(String browserType) {
			driver.switchDriver(browserType);
		}

		@Override
		public void switchToPreviousDriver() {
			driver.switchToPreviousDriver();
		}

		@Override
		public Set<String> getWindowHandles(String browserType) {
			return driver.getWindowHandles(browserType);
		}

		/**
		 * Convenience lookups: each builds the matching By from its argument and calls findElement
		 * or findElements.
		 */
		public WebElement findElementByClassName(String className) {
			return findElement(By.className(className));
		}

		public List<WebElement> findElementsByClassName(String className) {
			return findElements(By.className(className));
		}

		public WebElement findElementByCssSelector(String cssSelector) {
			return findElement(By.cssSelector(cssSelector));
		}

		public List<WebElement> findElementsByCssSelector(String cssSelector) {
			return findElements(By.cssSelector(cssSelector));
		}

		public WebElement findElementById(String id) {
			return findElement(By.id(id));
		}

		public List<WebElement> findElementsById(String id) {
			return findElements(By.id(id));
		}

		public WebElement findElementByLinkText(String linkText) {
			return findElement(By.linkText(linkText));
		}

		public List<WebElement> findElementsByLinkText(String linkText) {
			return findElements(By.linkText(linkText));
		}

		public WebElement findElementByPartialLinkText(String partialLinkText) {
			return findElement(By.partialLinkText(partialLinkText));
		}

		public List<WebElement> findElementsByPartialLinkText(String partialLinkText) {
			return findElements(By.partialLinkText(partialLinkText));
		}

		public WebElement findElementByName(String name) {
			return findElement(By.name(name));
		}

		public List<WebElement> findElementsByName(String name) {
			return findElements(By.name(name));
		}

		public WebElement findElementByTagName(String tagName) {
			return findElement(By.tagName(tagName));
		}

		public List<WebElement> findElementsByTagName(String tagName) {
			return findElements(By.tagName(tagName));
		}

		public WebElement findElementByXPath(String xpath) {
			return findElement(By.xpath(xpath));
		}

		public List<WebElement> findElementsByXPath(String xpath) {
			return findElements(By.xpath(xpath));
		}
	}
