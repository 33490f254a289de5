/*
 * Builds a new AWS SDK S3 client on each call from an S3ContextKeyDTO's key pair and endpoint.
 * createS3Client turns the keys into basic credentials. getAmazonS3 then combines them with a
 * client configuration that carries the signer override and with path-style options before setting
 * the endpoint. Nothing is cached or shared between calls.
 */
package com.dorsadex.utils.client;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.dorsadex.utils.property.PropertyUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Amazon S3 utility.
 *
 */
public class AmazonUtils {
    public static final String AMAZON_S3_URL = "https://s3.amazonaws.com";
    private static final Logger logger = LoggerFactory.getLogger(AmazonUtils.class);
    private static final String S3_SIGNER = "S3SignerType";

    private AmazonUtils() {
    }

    public static AmazonS3 createS3Client(S3ContextKeyDTO s3Credentials, String signer) {
        return getAmazonS3(
                new BasicAWSCredentials(s3Credentials.getPublicKey(), s3Credentials.getPrivateKey()),
                s3Credentials.getEndpointURL(), signer);
    }

    private static AmazonS3 getAmazonS3(AWSCredentials credentials, String endpointURL, String signer) {
        logger.trace("Creating Amazon S3 client for endpoint URL {}", endpointURL);
        AmazonS3Client client = new AmazonS3Client(credentials, getClientConfiguration(signer));
        client.setS3ClientOptions(getS3ClientOptions());
        // An endpoint that PropertyUtils does not treat as defined falls back to the public AWS S3
        // URL.
        client.setEndpoint(PropertyUtils.isPropertyDefined(endpointURL) ? endpointURL : AMAZON_S3_URL);
        return client;
    }

    private static S3ClientOptions getS3ClientOptions() {
        // Path-style access addresses objects as endpoint/bucket/key instead of
        // bucket.endpoint/key.
        return S3ClientOptions.builder().setPathStyleAccess(true).build();
    }

    private static ClientConfiguration getClientConfiguration(String signer) {
        ClientConfiguration clientConfig = new ClientConfiguration();
        // A null signer selects the S3SignerType override; any other value is passed to the SDK
        // unchanged.
        clientConfig.setSignerOverride(signer == null ? S3_SIGNER : signer);
        return clientConfig;
    }
}
