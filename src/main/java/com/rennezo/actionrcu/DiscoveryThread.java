package com.rennezo.actionrcu;

class DiscoveryThread extends Thread {
    final DiscoveryClient owner;
    DiscoveryClient client = null;
    long lastProbe = 0;
    volatile boolean running = true;

    public DiscoveryThread(DiscoveryClient owner,DiscoveryClient client) {
        this.owner = owner;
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
