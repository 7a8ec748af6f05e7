/*
 * Creates one WebService from the settings at construction and always hands out that same
 * instance. Every caller therefore shares its settings and its main-thread handler.
 */
package com.prirovan.connector.sdk;

import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.remoting.WebService;

/**
 * Entry point of the connector: holds the web service that talks to the connector backend with
 * the given settings.
 */
public class C1Connector {

    private final WebService webService;

    public C1Connector(C1ConnectorSettings settings) {
        this.webService = new WebService(settings);
    }

    /** The one web service of this connector. */
    public WebService getWebService() {
        return webService;
    }
}
