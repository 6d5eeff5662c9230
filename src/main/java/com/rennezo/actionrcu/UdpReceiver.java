package com.rennezo.actionrcu;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Background thread that binds UDP port 4197 on all interfaces and feeds every received datagram
 * to the owner's status parser until cancelled or the socket fails.
 */
class UdpReceiver extends Thread
{
	final DiscoveryClient owner;
	/**
	 * Starts true so a cancel() issued before run() or during the bind retries still stops the
	 * receive loop.
	 */
	volatile boolean running = true;
	/**
	 * One reusable 1 MiB receive buffer; datagrams longer than this are truncated by the socket.
	 */
	byte[] buffer = new byte[1024 * 1024];

	public UdpReceiver(DiscoveryClient owner)
	{
		this.owner = owner;
	}

	public void cancel()
	{
		running = false;
	}
	
	@Override
	public void run()
	{
		try
		{
			int sleepCount = 0;
			try
			{
				owner.statusSocket = new DatagramSocket(4197, InetAddress.getByName("0.0.0.0"));
			}
			catch (BindException ex)
			{
				// retry binding a few times before giving up
				for (; sleepCount < 5; sleepCount++)
				{
					try
					{
						Thread.sleep(500);
						owner.statusSocket = new DatagramSocket(4197, InetAddress.getByName("0.0.0.0"));
						break;
					}
					catch (BindException e)
					{
						AppLog.info("BIND ERROR: " + sleepCount);
					}
					catch (InterruptedException e)
					{
					}
					// Reached only when the retry did not break out, so a failed attempt leaves
					// the field null for the check below.
					owner.statusSocket = null;
				}
			}
			if (owner.statusSocket == null)
			{
				// When the port cannot be bound after six attempts, the listener still gets
				// onConnectionLost and the thread ends.
				if (owner.listener != null)
				{
					owner.listener.onConnectionLost();
				}
				return;
			}
			owner.statusSocket.setReuseAddress(true);
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			// The one second timeout lets the loop recheck the running flag about once a second
			// even with no traffic.
			owner.statusSocket.setSoTimeout(1000);
			owner.status.reset();
			while (running)
			{
				try
				{
					owner.statusSocket.receive(packet);
					if (packet != null && packet.getLength() > 0)
					{
						owner.parseStatus(packet.getData(), packet.getLength());
					}
				}
				catch (SocketTimeoutException ex)
				{
				}
				catch (IOException ex)
				{
					// Any other receive error ends the loop; the socket is then closed after the
					// outer try.
					running = false;
				}
			}
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		if (owner.statusSocket != null)
		{
			owner.statusSocket.close();
		}
	}
}
