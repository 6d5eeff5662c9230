/*
 * Watches the TCP connection for its end. It reads into a 1 MB buffer and ignores the data. End of
 * stream, an I/O error, or five read timeouts in a row (about 7.5 s of silence) count as a lost
 * connection: the listener is told and the socket is closed. stopReading ends the loop after the
 * current read returns, which can take up to the 1500 ms timeout.
 */
package com.rennezo.actionrcu;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

class ReaderThread extends Thread {

    final DiscoveryClient owner;
    volatile boolean running = true;
    byte[] readBuffer = new byte[1024*1024];
    long lastReceive = 0;

    public ReaderThread(DiscoveryClient owner) {
        this.owner = owner;
    }

    /**
     * Clears the owner's host list and reports onConnectionLost before closing the socket, so the
     * listener can show the host list again.
     */
    private void closeConnection() {
        owner.devices.clear();
        if (owner.listener != null) {
            owner.listener.onConnectionLost();
        }
        running = false;
        if (owner.tcpSocket != null) {
            try {
                owner.tcpSocket.close();
            } catch (IOException e) {
            }
            owner.tcpSocket = null;
        }

    }

    public void stopReading() {
        running = false;
    }

    @Override
    public void run() {
        try {
            owner.tcpSocket.setSoTimeout(1500);
            owner.tcpSocket.setTcpNoDelay(true);
            InputStream tcpIn = owner.tcpSocket.getInputStream();
            int errCount = 0;

            while (running) {
                int nBytes = 0;
                try {
                    nBytes = tcpIn.read(readBuffer);
                    errCount = 0;
                } catch (SocketTimeoutException e) {
                    nBytes = 0;
                    errCount++;
                    // A successful read resets the count, so only consecutive timeouts add up: 5 x
                    // 1500 ms = 7.5 s.
                    if (errCount>=5) {
                        running = false;
                        closeConnection();
                    }
                }

                long currentTime = System.currentTimeMillis();

                if (nBytes<0) {
                    AppLog.info("LOST, diff: " + (currentTime - lastReceive));
                    closeConnection();
                }
                lastReceive = currentTime;
            }
        }
        catch(IOException e) {
            e.printStackTrace();
            closeConnection();
        }
        // Also reached after stopReading, where closeConnection is not called, so the socket is
        // closed here without a lost-connection report.
        if (owner.tcpSocket != null) {
            try {
                owner.tcpSocket.close();
            } catch (IOException e) {
            }
            owner.tcpSocket = null;
        }
    }
}
