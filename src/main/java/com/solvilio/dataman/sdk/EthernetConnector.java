/*
 * TCP implementation of BaseConnector's connect, read, write and disconnect steps over one Socket.
 * connectImpl opens the socket and caches its streams, which the other methods use, so it must run
 * first. Reads never throw: end of stream and any error give -1, and the timed read gives 0 when
 * its timeout expires while the connection is not Disconnected. Errors are logged only while state
 * is not Disconnected, so failures caused by closing the socket stay quiet.
 */
package com.solvilio.dataman.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

class EthernetConnector extends BaseConnector {

    private InetAddress address;
    private int port;
    private Socket socket;
    private InputStream input;
    private OutputStream output;

    EthernetConnector(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    protected int connectImpl(int timeoutMs) throws IOException {
        Date startTime = new Date();

        socket = new Socket();
        // Blocks until connected or until timeoutMs passes; a timeout or a refusal throws
        // IOException to the caller.
        socket.connect(new InetSocketAddress(address, port), timeoutMs);

        input = socket.getInputStream();
        output = socket.getOutputStream();

        Date now = new Date();
        // Connect time in milliseconds from Date stamps; started at 5000 and finished at 5120
        // gives 120.
        int elapsed = (int)(now.getTime() - startTime.getTime());
        log("EthernetConnector.connectImpl", String.format("TCP connection opened to %s:%d", address.toString(), port));
        return elapsed;
    }

    @Override
    protected void writeImpl(byte[] buffer, int offset, int count) throws IOException {
        output.write(buffer, offset, count);
    }

    @Override
    protected void disconnectImpl() throws IOException {
        // Closes the streams before the socket and nulls each field, so a second call finds
        // nothing to close.
        if (input != null) {
            input.close();
            input = null;
        }
        if (output != null) {
            output.close();
            output = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    @Override
    protected int readImpl(byte[] buffer, int offset, int count) {
        int bytesReceived;
        log("EthernetConnector.readImpl", "Reading...");
        try {
            bytesReceived = input.read(buffer, offset, count);
        } catch (Exception e) {
            if (state != ConnectionState.Disconnected) {
                log("EthernetConnector.readImpl", "Exception occured: " + e.getMessage());
            }
            bytesReceived = -1;
        }

        return bytesReceived;
    }

    @Override
    protected int readImplWithTimeout(byte[] buffer, int offset, int count, int timeoutMs) {
        int bytesReceived;
        log("EthernetConnector.readImpl", String.format("Reading with timeout (%dms)...", timeoutMs));
        try {
            // SO_TIMEOUT limits only this read. The finally block restores 0, meaning no limit,
            // for later plain reads.
            socket.setSoTimeout(timeoutMs);
            bytesReceived = input.read(buffer, offset, count);
        } catch (InterruptedIOException e) {
            if (state != ConnectionState.Disconnected) {
                log("EthernetConnector.readImpl", "Operation timed out.");
                bytesReceived = 0;
            } else {
                bytesReceived = -1;
            }
        } catch (Exception e) {
            if (state != ConnectionState.Disconnected) {
                log("EthernetConnector.readImpl", "Exception occured: " + e.getMessage());
            }
            bytesReceived = -1;
        } finally {
            try {
                socket.setSoTimeout(0);
            } catch (Exception e) {
            }
        }
        return bytesReceived;
    }
}
