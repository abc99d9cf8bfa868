package com.weldero.mobile.android;

import host.AppHost;
import host.gateway.GatewayServer;

import org.junit.After;
import org.junit.Before;

/** A fresh host and a running gateway for each test; a subclass's own @Before runs after this one. */
public abstract class GatewayFixture {
    protected GatewayServer gateway;
    protected AppHost host;

    @Before
    public void startHostAndGateway() throws Exception {
        host = new AppHost();
        gateway = GatewayServer.start();
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }
}
