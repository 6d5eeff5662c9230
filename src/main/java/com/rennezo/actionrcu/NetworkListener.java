package com.rennezo.actionrcu;

/**
 * Callbacks from the discovery client about the connection, status updates and found hosts.
 */
public interface NetworkListener
{
	void onConnectionLost();

	void onHostFound();

	void onStatus(RecordingStatus status);

	void onConnected(RemoteHost host);

	void onConnectFailed(RemoteHost host, int port);
}
