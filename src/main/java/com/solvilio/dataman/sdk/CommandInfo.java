/*
 * Tracks one outgoing DMCC command from creation until it finishes, shared between the thread that
 * completes it, a timeout run and any waiting caller. Whichever of complete, fail or run acts
 * first sets the result under lock, and later calls see done and do nothing. Finishing wakes a
 * thread blocked in await and posts the listener, if there is one, to the owner's callback
 * handler. run acts as the timeout: it fails the command only if it can still remove the command's
 * id from the owner's pending commands.
 */
package com.solvilio.dataman.sdk;

import java.util.Date;
import java.util.concurrent.TimeoutException;

class CommandInfo implements Runnable {
    private int commandId;
    private String commandText;
    private byte[] payload;
    private int timeoutMs;
    private boolean binaryResponse;

    private DataManSession.CommandListener callback;
    private Date startTime;
    private Date completionTime;
    private CommandResult result;
    private volatile boolean done;
    private DataManSession owner;
    /**
     * Guards result and done, and is the monitor that await waits on and complete and fail notify.
     */
    private final Object lock = new Object();

    CommandInfo(DataManSession owner, int commandId, String commandText, byte[] payload, int timeoutMs, boolean binaryResponse, DataManSession.CommandListener callback) {
        this.owner = owner;
        this.commandId = commandId;
        this.commandText = commandText;
        this.payload = payload;
        this.timeoutMs = timeoutMs;
        this.binaryResponse = binaryResponse;
        this.callback = callback;
        startTime = new Date();
    }

    private void notifyCallback() {
        if (callback != null) {
            // Posting means the listener runs later on the handler's thread, not while this lock
            // is held.
            owner.getCallbackHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(owner, result);
                }
            });
        }
    }

    int getCommandId() {
        return commandId;
    }

    int getTimeoutMs() {
        return timeoutMs;
    }

    @Override
    public void run() {
        if (!done) {
            synchronized (lock) {
                // If the id is no longer pending, this run fails nothing and returns.
                if (owner.getPendingCommands().remove(commandId) == null) {
                    return;
                }
            }
            log("CommandInfo.run", String.format("Command \"%s\" [#%d] timed out, removing from queue.", commandText, commandId));
            fail(new TimeoutException());
        }
    }

    byte[] getPayload() {
        return payload;
    }

    String getCommandText() {
        return commandText;
    }

    boolean isBinaryResponse() {
        return binaryResponse;
    }

    void complete(CommandResult result) {
        synchronized (lock) {
            if (!done) {
                log("CommandInfo.setComplete", String.format("Command \"%s\" [#%d] completed successfully.", commandText, commandId));
                completionTime = new Date();
                this.result = result;
                // Elapsed time is wall-clock milliseconds from construction to completion; created
                // at 1000 and completed at 1350 gives 350.
                result.setElapsedMs(completionTime.getTime() - startTime.getTime());
                done = true;
                lock.notify();
                notifyCallback();
            }
        }
    }

    void fail(Exception error) {
        synchronized (lock) {
            if (!done) {
                log("CommandInfo.setError", String.format("Command \"%s\" [#%d] completed with error.", commandText, commandId));
                completionTime = new Date();
                this.result = new CommandResult(error);
                done = true;
                lock.notify();
                notifyCallback();
            }
        }
    }

    private void log(String tag, String message) {
        Logger logger = owner.getLogger();
        if (logger != null && logger.isEnabled()) {
            logger.logMessage(tag, message);
        }
    }

    /**
     * Returns at once if already done. Otherwise it waits once for up to timeoutMs, where 0 means
     * no limit per Object.wait, and throws TimeoutException if the command is still not done. A
     * failed command returns a result holding its exception rather than throwing.
     */
    public CommandResult await(long timeoutMs) throws InterruptedException, TimeoutException {
        synchronized (lock) {
            if (!done) {
                log("CommandInfo.get", String.format("Waiting for command \"%s\" [#%d] to complete with timeout = %d.", commandText, commandId, timeoutMs));
                lock.wait(timeoutMs);
                if (!done) {
                    log("CommandInfo.get", String.format("Waiting timed out for command \"%s\" [#%d]", commandText, commandId));
                    throw new TimeoutException();
                }
            }
        }
        return result;
    }
}
