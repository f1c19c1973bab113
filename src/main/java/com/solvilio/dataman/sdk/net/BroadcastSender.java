/*
 * Sends discovery packets over UDP port 1069 and receives the replies on the same socket. The
 * constructor binds a MulticastSocket to port 1069 and starts a PacketListener on it, so replies
 * reach the given callback on the listener's thread. send and sendQuery queue a SendPacketTask on
 * a single-thread executor, so packets go out one at a time, in call order, off the caller's
 * thread. close stops the listener, closes the shared socket and shuts down the executor.
 */
package com.solvilio.dataman.sdk.net;

import android.os.Build;

import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.net.packet.PortAttribute;
import com.solvilio.dataman.sdk.net.packet.QueryPacket;
import com.solvilio.dataman.sdk.net.packet.Packet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BroadcastSender {
	
	public BroadcastSender(PacketListener.PacketCallback callback) throws IOException {
		socket = createSocket();
		listener = new PacketListener(socket);
		listener.start(callback);
	}

	private MulticastSocket createSocket() throws IOException {
		return new MulticastSocket(1069);
	}

	private MulticastSocket socket;
	private PacketListener listener;
	private Logger logger;
	
	public void close() {
		if (listener != null) {
			listener.stop();
			listener = null;
		}
		
		if (socket != null) {
			socket.close();
			socket = null;
		}

		// After this point the executor rejects any further send with RejectedExecutionException.
		executor.shutdown();
	}
	
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	public void send(Packet packet, InetAddress address) {
		executor.execute(new SendPacketTask(packet, address));
	}

	public void sendQuery(InetAddress address) {
		sendQueryWithTag(address, 1280);
	}

	/**
	 * A null address is silently ignored. A tag of 0 sends a bare QueryPacket with no
	 * PortAttribute.
	 */
	public void sendQueryWithTag(InetAddress address, int tag) {
		if (address == null) 
			return;
		
		Packet packet = new QueryPacket();
		
		if (tag != 0)
			packet.getAttributes().add(new PortAttribute(tag));
		
		send(packet, address);
	}
	
	private class SendPacketTask implements Runnable {
		
		private Packet packet;
		private InetAddress address;
		
		public SendPacketTask(Packet packet, InetAddress address) {
			this.packet = packet;
			this.address = address;
		}

		// any 0xFF octet in the target address is treated as a broadcast address
		private boolean isBroadcast(InetAddress address) {
			byte[] bytes = this.address.getAddress();
			for(byte b :  bytes) {
				if (-1==b)
					return true;
			}
			return false;
		}

		@Override
		public void run() {
			try {
				byte[] bytes = packet.serialize();

				// Below API level 24 the broadcast flag is set for each packet from the target
				// address; on later levels the socket's flag is left unchanged.
				if (Build.VERSION.SDK_INT < 24) {
					socket.setBroadcast(isBroadcast(address));
				}

				// -Ddataman.broadcast=<address> points every packet at that address (e.g. a reader stand-in on loopback)
				InetAddress target = InetAddress.getByName(System.getProperty("dataman.broadcast", address.getHostAddress()));
				DatagramPacket dgramPacket = new DatagramPacket(bytes, bytes.length, new InetSocketAddress(target, 1069));
				
				socket.send(dgramPacket);

			} catch (Exception e) {
				// Every failure, from serializing to sending, is swallowed here and logged only
				// when a logger is set, so the caller never sees the error.
				if (logger != null) logger.logError("SendPacketTask.run()", "Error sending datagram packet", e);
			}
		}
	}

	
}
