/*
 * Loops until stopped, sending a discovery probe whenever at least 1000 ms have passed since the
 * last one and otherwise waiting for replies. Each wait ends at the socket timeout, so stopRunning
 * takes effect soon after it is called.
 */
package com.rennezo.actionrcu;

class DiscoveryThread extends Thread {
    final DiscoveryClient client;
    long lastProbe = 0;
    volatile boolean running = true;

    public DiscoveryThread(DiscoveryClient client) {
        this.client = client;
    }

    public void stopRunning() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastProbe >= 1000) {
                lastProbe = currentTime;
                client.sendProbe();
            }
            client.receiveReply();
        }
    }
}
