package com.rennezo.actionrcu;

/**
 * Callbacks from the discovery client about service lifecycle, status updates and found hosts.
 */
public interface NetworkListener
{
	void onStart();

	void onStop();

	void onStatus(RecordingStatus status);

	void onHost(RemoteHost host);

	void onHostPort(RemoteHost host, int port);
}
