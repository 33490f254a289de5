/*
 * Serializable holder of three strings with plain getters and setters. It is built whole by the
 * three-argument constructor or filled field by field after the empty one.
 */
package com.dorsadex.utils.client;

import java.io.Serializable;

/**
 * Key pair and endpoint of an S3 account, as AmazonUtils.createS3Client reads them.
 */
public class S3ContextKeyDTO implements Serializable {
    /**
     * Fixed serial version, so serialized instances stay readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String publicKey;
    private String privateKey;
    private String endpointURL;

    /**
     * Leaves all three fields null until the setters run.
     */
    public S3ContextKeyDTO() {
    }

    /**
     * Stores the arguments as given, without checks.
     */
    public S3ContextKeyDTO(String publicKey, String privateKey, String endpointURL) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.endpointURL = endpointURL;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getEndpointURL() {
        return endpointURL;
    }

    public void setEndpointURL(String endpointURL) {
        this.endpointURL = endpointURL;
    }
}
