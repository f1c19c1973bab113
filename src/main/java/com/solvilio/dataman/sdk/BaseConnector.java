/*
 * Supplies the connection lifecycle, logging and login handshake shared by connectors, leaving
 * transport to five abstract hooks. connect, synchronized on the instance like disconnect, moves
 * state through Connecting to Connected by calling connectImpl and then authenticate, and on any
 * failure resets to Disconnected and calls disconnectImpl. authenticate sends the credential lines
 * through write and reads replies through readWithTimeout. Those wrappers log traffic under the
 * current sequenceNumber, and reads that return bytes refresh lastActive.
 */
package com.solvilio.dataman.sdk;

import com.solvilio.dataman.sdk.error.LoginFailedException;
import com.solvilio.dataman.sdk.error.ProtocolException;

import java.io.IOException;
import java.util.Date;

abstract class BaseConnector implements Connector {

    /**
     * Default constructor
     */
    protected BaseConnector() {
        // Defaults to username admin with an empty password. connect overwrites both.
        this("admin", "");
    }

    /**
     * Constructor with login credentials
     * @param  username Username
     * @param  password Password
     */
    protected BaseConnector(String username, String password) {
        this.username = username;
        this.password = password;
    }

    // Username for connect
    protected String username;

    // Password for connect
    protected String password;

    /**
     * When null, or when isEnabled returns false, log and logTraffic do nothing.
     */
    protected Logger logger;

    /**
     * Gets last activity timestamp
     * @return Last activity timestamp
     */
    public Date getLastActive() {
        return lastActive;
    }

    /**
     * Starts at the epoch. Only a read that returns bytes or a successful connect moves it
     * forward.
     */
    private Date lastActive = new Date(0);

    /**
     * Tags every logTraffic call so the logger can group one connection's traffic.
     */
    protected int sequenceNumber = 0;
    /**
     * Null until the first connect.
     */
    protected ConnectionState state;

    /**
     * Only a positive count refreshes lastActive and is logged. 0 and -1 from readImpl pass
     * through unchanged.
     */
    public int read(byte[] buffer, int offset, int len) {
        int readLen = readImpl(buffer, offset, len);

        if (readLen > 0) {
            lastActive = new Date();
            logTraffic(true, buffer, offset, readLen);
        }

        return readLen;
    }

    public int readWithTimeout(byte[] buffer, int offset, int len, int timeout) {
        int readLen = readImplWithTimeout(buffer, offset, len, timeout);

        if (readLen > 0) {
            lastActive = new Date();
            logTraffic(true, buffer, offset, readLen);
        }

        return readLen;
    }

    /**
     * Returns at once when already Connected, without checking the new credentials.
     */
    public void connect(String username, String password, int timeout) throws LoginFailedException, ProtocolException, IOException {
        synchronized (this)
        {
            if (state == ConnectionState.Connected) {
                return;
            }

            state = ConnectionState.Connecting;
            this.username = username;
            this.password = password;
            // Takes a new serial from the logger. Without a logger the value stays as it is.
            sequenceNumber = (logger != null ? logger.nextSequence() : sequenceNumber++);
            // A timeout of 3000 prints "3000ms", and 0 or a negative value prints "infinite".
            log("Connector.connect", String.format("Connecting, timeout = %s...", timeout > 0 ? timeout + "ms" : "infinite"));

            try {
                // Call implementation
                int t0 = connectImpl(timeout);
                // authenticate gets what connectImpl left of the budget: timeout 5000 and t0 1200
                // give 3800. A negative remainder fails the first time check in authenticate, so
                // LoginFailedException is thrown.
                if (!authenticate(timeout != 0 ? (timeout - t0) : 0)) {
                    throw new LoginFailedException();
                }
            } catch (Exception e) {
                // State is reset before disconnectImpl so a failed attempt never stays Connecting.
                // The caller gets the original exception.
                state = ConnectionState.Disconnected;
                disconnectImpl();
                log("Connector.connect", "Failed to connect.");
                throw e;
            }

            lastActive = new Date();
            state = ConnectionState.Connected;
            log("Connector.connect", "Connection succeeded.");
        }
    }

    /**
     * Returns false while Connecting or Disconnected, so only a finished connect can be undone.
     */
    public boolean disconnect() {
        synchronized (this)
        {
            if (state != ConnectionState.Connected)
                return false;

            state = ConnectionState.Disconnecting;
            log("Connector.disconnect", "Disconnecting...");

            try {
                // A failing disconnectImpl is only logged. The state still ends Disconnected.
                disconnectImpl();
            } catch (Exception e) {
                log("Connector.disconnect", "Exception occured: " + e.getMessage());
            }

            state = ConnectionState.Disconnected;
        }

        log("Connector.disconnect", "Disconnection succeeded.") ;
        return true;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Outgoing bytes are logged before the send, so a failed write still shows in the log. Any
     * exception becomes false, and lastActive is not touched.
     */
    public boolean write(byte[] buffer, int offset, int len) {
        try {
            logTraffic(false, buffer, offset, len);
            writeImpl(buffer,offset,len);
            return true;
        } catch (Exception e) {
            log("Connector.write", "Exception occured: " + e.getMessage());
            return false;
        }
    }

    protected void log(String relatedInstance, String text) {
        if (logger != null && logger.isEnabled())
            logger.logMessage(relatedInstance, text);
    }

    protected void logTraffic(boolean incoming, byte[] buffer, int offset, int len) {
        if (logger != null && logger.isEnabled())
            logger.logData(sequenceNumber, incoming, buffer, offset, len);
    }

    /**
     * Sends username, password and a result-type command as CRLF lines. It then reads in waits of
     * at most 5000 ms, collects characters into received and checks them at each newline. It
     * returns false on "Login failed", on -1 or once the overall timeout has passed. Only the
     * first send is checked.
     */
    protected boolean authenticate(int timeout) throws IOException {
        // The password is logged only as empty or not empty.
        log("Connector.authenticate", String.format("Authentication started: username = %s, password = %s, timeout = %d",
                username, password.isEmpty() ? "[empty]" : "[not empty]", timeout));
        String received = "";
        byte[] buffer = new byte[1024];

        if (!sendLine(username + "\r\n"))
            throw new IOException("Failed to write to stream");

        sendLine(password + "\r\n");
        sendLine("||;1>SET DATA.RESULT-TYPE 0\r\n");

        Date startTime = new Date();
        Date timeoutTime = new Date(startTime.getTime() + timeout);

        while (true) {
            if (timeout == 0 || (timeoutTime.getTime() - new Date().getTime() > 0)) {
                // A read returning 0 loops again, so with timeout 0 this keeps polling until a
                // line or -1 arrives.
                int readLen = readWithTimeout(buffer, 0, buffer.length, 5000);

                if (readLen == 0)
                    continue;

                if (readLen == -1)
                    return false;

                for (int i = 0; i < readLen; i++) {
                    // Each byte becomes one char, which is right for ASCII replies. received keeps
                    // growing across reads.
                    received += (char) buffer[i];
                    if (buffer[i] == (byte) '\n') {
                        if (received.contains("Login failed"))
                            return false;
                        else if (received.contains("Login succeeded")) {
                            for (int j = i; j < readLen; j++) {
                                if (buffer[j] == '\n')
                                    return true;
                            }
                            while (true) {
                                if (timeout == 0 || (timeoutTime.getTime() - new Date().getTime() > 0)) {
                                    readLen = readWithTimeout(buffer, 0, buffer.length, 5000);
                                    if (readLen == 0)
                                        continue;
                                    else if (readLen != 1)
                                        return false;

                                    for (int j = 0; j < readLen; j++) {
                                        if (buffer[j] == '\n')
                                            return true;
                                    }
                                } else
                                    return false;
                            }
                        } else
                            return true;
                    }
                }
            } else
                return false;
        }
    }

    /**
     * Encoding or write errors become false, the same result write gives on failure.
     */
    private boolean sendLine(String text) {
        try {
            byte[] out = text.getBytes("US-ASCII");
            return write(out, 0, out.length);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the milliseconds spent, which connect subtracts from the timeout.
     */
    protected abstract int connectImpl(int timeout) throws ProtocolException, IOException;

    /**
     * Per Connector, may return fewer than len bytes, and 0 or -1 when nothing arrives.
     */
    protected abstract int readImpl(byte[] buffer, int offset, int len);

    protected abstract int readImplWithTimeout(byte[] buffer, int offset, int len, int timeout);

    /**
     * Exceptions from here are caught by write and turned into false.
     */
    protected abstract void writeImpl(byte[] buffer, int offset, int len) throws IOException, InterruptedException;

    /**
     * Called both by disconnect and by connect's failure path.
     */
    protected abstract void disconnectImpl() throws ProtocolException, IOException;
}
