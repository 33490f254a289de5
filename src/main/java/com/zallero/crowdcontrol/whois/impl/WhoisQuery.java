/*
 * Looks up one domain through an HTTP WHOIS service and turns its XML answer into a WhoisRecord.
 * execute reduces the input to a bare host and builds a GET URL from the configured endpoint plus
 * optional credentials. It reads the body as a string and hands it to a Digester whose rules map
 * each element path onto WhoisRecord, Registrant and Contact setters. Every failure ends in a
 * logged exception and a null result rather than a thrown one.
 */
package com.zallero.crowdcontrol.whois.impl;

import com.zallero.crowdcontrol.whois.Contact;
import com.zallero.crowdcontrol.whois.Registrant;
import com.zallero.crowdcontrol.whois.WhoisRecord;

import java.io.StringReader;

import org.apache.commons.digester3.Digester;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class WhoisQuery {

	private static final Logger logger = LoggerFactory.getLogger(WhoisQuery.class);

    public static final String API_URL = "https://www.whoisxmlapi.com/whoisserver/WhoisService";

    /** System property that points the queries at another WHOIS service than API_URL. */
    public static final String API_URL_PROPERTY = "whois.api.url";

    public static final String SLASH = "/";

    /**
     * Credentials are sent as query parameters, not headers; a null user name leaves both out of
     * the request.
     */
    private String userName;

    private String password;

	public WhoisQuery(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * Returns the parsed record, or null when the request, the HTTP status or the parsing fails.
     */
    public WhoisRecord execute(String domainName) {

        WhoisRecord record = null;
        String host = domainName.replaceFirst("http://", "");
        host = host.replaceFirst("https://", "");
        host = host.replaceFirst("www.", "");
        if (host.contains(SLASH))
        {
            host = host.substring(0, host.indexOf(SLASH));
        }

        String url = System.getProperty(API_URL_PROPERTY, API_URL) + "?domainName=" + host;
        // the request URL without the credentials, safe to log
        final String loggedUrl = url;

        if (userName != null)
        {
            // Appended after loggedUrl was taken so that the user name and password never reach
            // the log.
            url = url + "&userName=" + userName + "&password=" + password;
        }

        // try-with-resources closes the client after the body is read and parsed.
        try (CloseableHttpClient httpclient = new DefaultHttpClient())
        {
    		HttpGet httpget = new HttpGet(url);

			logger.info("executing request " + loggedUrl);

  			// Read the response body as a string
  			ResponseHandler<String> responseHandler = new BasicResponseHandler();
  			// BasicResponseHandler returns the entity as a string for 2xx answers and throws
  			// HttpResponseException for a status of 300 or more, which the catch below turns into
  			// a null result.
  			final String responseBody = httpclient.execute(httpget, responseHandler);
  			logger.debug(responseBody);
  			logger.debug("----------------------------------------");

            InputSource input = new InputSource();
            input.setCharacterStream(new StringReader(responseBody));

            Digester digester = new Digester();
            // do not resolve external entities in the response
            digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
            digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            // Rule order matters for nested objects: addObjectCreate pushes a new bean when its
            // element opens, the property setters write child element text into the bean on top of
            // the stack, and addSetNext hands the finished child to the parent's setter when the
            // element closes.
            digester.addObjectCreate("WhoisRecord", WhoisRecord.class);
            digester.addBeanPropertySetter("WhoisRecord/createdDate", "createdDate");
            digester.addBeanPropertySetter("WhoisRecord/updatedDate", "updatedDate");
            digester.addBeanPropertySetter("WhoisRecord/expiresDate", "expiresDate");

            digester.addObjectCreate("WhoisRecord/registrant", Registrant.class);
            digester.addSetNext("WhoisRecord/registrant", "setRegistrant");
            digester.addBeanPropertySetter("WhoisRecord/registrant/name", "name");
            // Only the registrant maps organization; only the contacts below map email.
            digester.addBeanPropertySetter("WhoisRecord/registrant/organization", "organization");
            digester.addBeanPropertySetter("WhoisRecord/registrant/postalCode", "postalCode");
            digester.addBeanPropertySetter("WhoisRecord/registrant/state", "state");
            digester.addBeanPropertySetter("WhoisRecord/registrant/city", "city");
            digester.addBeanPropertySetter("WhoisRecord/registrant/street1", "street1");
            digester.addBeanPropertySetter("WhoisRecord/registrant/country", "country");
            digester.addBeanPropertySetter("WhoisRecord/registrant/rawText", "rawText");

            digester.addObjectCreate("WhoisRecord/administrativeContact", Contact.class);
            digester.addSetNext("WhoisRecord/administrativeContact", "setAdministrativeContact");
            digester.addBeanPropertySetter("WhoisRecord/administrativeContact/name", "name");
            digester.addBeanPropertySetter("WhoisRecord/administrativeContact/postalCode", "postalCode");
            digester.addBeanPropertySetter("WhoisRecord/administrativeContact/state", "state");
            digester.addBeanPropertySetter("WhoisRecord/administrativeContact/city", "city");
            digester.addBeanPropertySetter("WhoisRecord/administrativeContact/street1", "street1");
            digester.addBeanPropertySetter("WhoisRecord/administrativeContact/country", "country");
            digester.addBeanPropertySetter("WhoisRecord/administrativeContact/email", "email");
            digester.addBeanPropertySetter("WhoisRecord/administrativeContact/rawText", "rawText");

            digester.addObjectCreate("WhoisRecord/technicalContact", Contact.class);
            digester.addSetNext("WhoisRecord/technicalContact", "setTechnicalContact");
            digester.addBeanPropertySetter("WhoisRecord/technicalContact/name", "name");
            digester.addBeanPropertySetter("WhoisRecord/technicalContact/postalCode", "postalCode");
            digester.addBeanPropertySetter("WhoisRecord/technicalContact/state", "state");
            digester.addBeanPropertySetter("WhoisRecord/technicalContact/city", "city");
            digester.addBeanPropertySetter("WhoisRecord/technicalContact/street1", "street1");
            digester.addBeanPropertySetter("WhoisRecord/technicalContact/country", "country");
            digester.addBeanPropertySetter("WhoisRecord/technicalContact/email", "email");
            digester.addBeanPropertySetter("WhoisRecord/technicalContact/rawText", "rawText");

            // The root WhoisRecord created by the first rule is what parse returns.
            record = (WhoisRecord) digester.parse(input);
        }
        catch (Exception e)
        {
            // Catches every exception so callers see only null; the cause is recorded only in the
            // log.
            logger.error(e.getMessage(), e);
        }

        return record;
    }

    public static void main(String[] args) {

        // Runs one lookup against the default endpoint and logs the result.
        WhoisQuery whoisQuery = new WhoisQuery("YOUR_USER_NAME", "YOUR_PASSWORD");
        WhoisRecord record = whoisQuery.execute("sample-domain.example");

        logger.info(record.toString());
    }
}
