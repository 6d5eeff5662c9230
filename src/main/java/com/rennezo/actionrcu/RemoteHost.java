package com.rennezo.actionrcu;

import java.util.Locale;

/**
 * Service host description.
 */
public class RemoteHost
{
	/**
	 * Device visible name
	 */
	public String name = "";
	/**
	 * IPV4 device address in form of long integer
	 */
	public long address = 0;
	/**
	 * Text representation of {@code address} field
	 */
	public String addressText = "0.0.0.0";
	/**
	 * IP port of the service
	 */
	public int port = 0;

	public RemoteHost(String name, long address, int port)
	{
		this.name = name;
		this.address = address;
		this.port = port;
		this.addressText = String.format(Locale.US, "%d.%d.%d.%d",
				(address >> 24) & 0xff,
				(address >> 16) & 0xff,
				(address >> 8) & 0xff,
				(address) & 0xff);
	}
}
