package com.dorsadex.utils.rest;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Rest utils for common rest requests configuration.
 *
 */
public class RestUtils {
    private static final Logger logger = LoggerFactory.getLogger(RestUtils.class);

    private RestUtils() {
    }

    /**
     * Statuses taken to mean the remote service is unreachable rather than rejecting the call.
     * processDependencyRestServiceResponseCode lists the same four in its switch, so keep both in
     * step.
     */
    private static final Set<HttpStatus> serviceNotAvailableStatuses = Stream.of(
            HttpStatus.NOT_FOUND, HttpStatus.BAD_GATEWAY, HttpStatus.SERVICE_UNAVAILABLE, HttpStatus.GATEWAY_TIMEOUT)
            .collect(Collectors.toSet());

    /**
     * Analyzes HTTP status code and throws corresponding exception.
     *
     * @param serviceName name of the actual service destination where data were sent.
     * @param uriBuilder  builder which used to form http request
     * @param e           http exception
     * @throws UnsuccessfulOperationException if not 'Server not available' exception returned.
     */
    @Deprecated
    public static void verifyConnectionError(
            String serviceName,
            UriComponentsBuilder uriBuilder,
            HttpStatusCodeException e
    ) throws UnsuccessfulOperationException {
        logger.error("Failed to call '{}' due to error: {} ", uriBuilder.build().toUri(), e);
        HttpStatus httpStatusCode = e.getStatusCode();
        // Only these four statuses give the unchecked ServiceNotAvailableException. Every other
        // status, including other 5xx, becomes the checked UnsuccessfulOperationException, so this
        // method always throws.
        if (serviceNotAvailableStatuses.contains(httpStatusCode)) {
            throw new ServiceNotAvailableException("'{}' is not available.", serviceName);
        }
        throw new UnsuccessfulOperationException("Failed during connecting to '{}'", serviceName);
    }

    /**
     * Adds basic authorization header into Http headers object using username and password.
     *
     * @param httpHeaders http headers object to update.
     * @param username    username for basic authorization.
     * @param password    password for basic authorization.
     */
    public static void addAuthorizationHeader(HttpHeaders httpHeaders, String username, String password) {
        // "username:password" is UTF-8 encoded and then Base64 encoded. For example, "bob" and
        // "pw" give "Basic Ym9iOnB3". set replaces any Authorization header already present.
        byte[] userCredentials = Base64.encode((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        httpHeaders.set("Authorization", "Basic " + new String(userCredentials));

    }

    /**
     * Processes ResponseCode of using service.
     *
     * @param serviceName name of the called service.
     * @param httpStatus  status returned by the service.
     */
    public static void processDependencyRestServiceResponseCode(String serviceName, HttpStatus httpStatus) {
        // 401 and 403 map to different exceptions so callers can tell bad credentials from missing
        // rights. Any other status, including 500 or success, returns normally. A null status
        // makes the switch throw NullPointerException.
        switch (httpStatus) {
            case UNAUTHORIZED:
                throw new BadCredentialsException("Access to the '" + serviceName + "' is not authorized.");
            case FORBIDDEN:
                throw new SecurityException("Access to the '" + serviceName + "' is forbidden.");
            case NOT_FOUND:
            case BAD_GATEWAY:
            case SERVICE_UNAVAILABLE:
            case GATEWAY_TIMEOUT:
                throw new ServiceNotAvailableException("'{}' is not available.", serviceName);
            default:
                // just pass
        }
    }
}
