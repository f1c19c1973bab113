/*
 * Receives UDP datagrams on a shared MulticastSocket on one background thread, parses each with
 * Packet.parse and passes accepted packets, with their sender, to a PacketCallback. start launches
 * the receive loop once. stop shuts down the executor and clears the callback, but the loop
 * blocked in receive ends only when the socket is closed or fails. The caller owns the socket and
 * must close it to end the thread.
 */
package com.solvilio.dataman.sdk.net;

import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.net.packet.Packet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PacketListener 
{
	private MulticastSocket socket;
	private ExecutorService executor;
	/**
	 * Volatile because stop clears it on the caller's thread while the listener thread reads it.
	 */
	private volatile PacketCallback callback;
	private Logger logger;
	private InetAddress localAddress;
	
	public interface PacketCallback {
		void onPacketArrived(Packet packet, InetSocketAddress from);
	}

	private class ListenerTask implements Runnable {
		@Override
		public void run() {
			byte[] incoming = new byte[1024];
			DatagramPacket packet = new DatagramPacket(incoming, 1024);
			
			while(true) {
				try {
					socket.receive(packet);
				}
				catch (SocketException se) {
					return;
				}
				catch (IOException e) {
					if (logger != null) logger.logError("ListenerTask.run()", "Packet receive has failed", e);
					return;
				}
				
				if (packet.getAddress().isAnyLocalAddress())
					continue;
				
				try {
					processIncomingData(packet);
				}
				catch(Exception e) {
					if (logger != null) logger.logError("ListenerTask.run()", "Invalid packet received", e);
				}
			}
		}

		private void processIncomingData(DatagramPacket packet) {
			Packet p = Packet.parse(packet.getData(), packet.getLength());
			
			if (p == null) 
				return;
			
			// packets from the local address are dropped unless they are of type 2, 4, 7 or 9
			if ((p.getType() == 2 || p.getType() == 7 || p.getType() == 9 || p.getType()==4) || !localAddress.equals(packet.getAddress())) 
			{
				if (callback != null) 
				{
					try
					{
						// Exceptions from the callback are logged, not rethrown, so one failing
						// handler does not end the receive loop.
						callback.onPacketArrived(p, new InetSocketAddress(packet.getAddress(), packet.getPort()));
					}
					catch (Exception exp) {
						if(logger != null)
						logger.logError("processIncomingData", "Exception occurred in CogNamerPacketArrived event.", exp);
					}
				}
			}
		}
	}

	public PacketListener(MulticastSocket socket) {
		this.socket = socket;
		this.localAddress = socket.getLocalAddress();
	}

	public void start(PacketCallback callback) {
		// A second start while the executor is running is ignored and keeps the first callback.
		if (executor != null && !executor.isShutdown())
			return;

		this.callback = callback;
		
		try {
			executor = Executors.newSingleThreadExecutor();
			executor.execute(new ListenerTask());
		}
		catch(Exception e) {
			this.callback = null;
		}
	}

	public void stop() {
		executor.shutdown();
		callback = null;
	}
}
