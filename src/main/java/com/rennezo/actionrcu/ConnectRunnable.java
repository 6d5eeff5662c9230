/*
 * Runs DiscoveryClient.connect on its own thread, so the blocking TCP connect with its 3000 ms
 * timeout stays off the UI thread.
 */
package com.rennezo.actionrcu;

class ConnectRunnable implements Runnable {
    final DiscoveryClient client;
    private final RemoteHost remoteHost;
    ConnectRunnable(DiscoveryClient client, RemoteHost host) {
        this.client = client;
        this.remoteHost = host;
    }
    @Override
    public void run() {
        client.connect(remoteHost);
    }
}
