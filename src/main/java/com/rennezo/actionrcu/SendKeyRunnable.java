/*
 * Sends a key's single byte through the client on its own thread, so the UI thread never blocks on
 * the socket write.
 */
package com.rennezo.actionrcu;

class SendKeyRunnable implements Runnable {
    final DiscoveryClient client;
    private final byte keyBytes[];
    SendKeyRunnable(DiscoveryClient client,byte keyBytes[]) {
        this.client = client;
        this.keyBytes = keyBytes;
    }
    @Override
    public void run() {
        client.sendBytes(keyBytes,1);
    }
}
