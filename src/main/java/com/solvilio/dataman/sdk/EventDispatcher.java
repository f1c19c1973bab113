package com.solvilio.dataman.sdk;

import android.graphics.Bitmap;
import android.os.Handler;

import com.solvilio.dataman.sdk.DataManSession.TrainingResultListener;
import com.solvilio.dataman.sdk.DataManSession.BinaryDataListener;
import com.solvilio.dataman.sdk.DataManSession.ByteListener;
import com.solvilio.dataman.sdk.DataManSession.OnlineListener;
import com.solvilio.dataman.sdk.DataManSession.DisconnectListener;
import com.solvilio.dataman.sdk.DataManSession.ExceptionListener;
import com.solvilio.dataman.sdk.DataManSession.OfflineListener;
import com.solvilio.dataman.sdk.DataManSession.ImageListener;
import com.solvilio.dataman.sdk.DataManSession.GraphicsListener;
import com.solvilio.dataman.sdk.DataManSession.ReadyEventListener;
import com.solvilio.dataman.sdk.DataManSession.ConnectionLostListener;
import com.solvilio.dataman.sdk.DataManSession.CodeQualityListener;
import com.solvilio.dataman.sdk.DataManSession.ReadStringListener;
import com.solvilio.dataman.sdk.DataManSession.XmlResultListener;
import com.solvilio.dataman.sdk.DataManSession.XmlStatisticsListener;
import com.solvilio.dataman.sdk.DataManSession.StringListener;

/**
 * Asynchronous event dispatcher.
 *
 */
class EventDispatcher {

    /**
     * Every event is posted to this handler, so listeners run on the handler's looper thread
     * rather than on the thread that called dispatch.
     */
    private Handler handler;

    // Event listeners

    private ExceptionListener errorListener;
    /**
     * Each field holds at most one listener. A setter replaces the previous one, and null turns
     * that event off.
     */
    private GraphicsListener graphicsListener;
    private ImageListener imageListener;
    private ReadStringListener readStringListener;
    private XmlResultListener xmlResultListener;
    private XmlStatisticsListener xmlStatisticsListener;
    private CodeQualityListener codeQualityListener;
    private TrainingResultListener trainingResultListener;
    private BinaryDataListener progressListener;
    private StringListener messageListener;
    private ByteListener byteListener;
    private OfflineListener offlineListener;
    private ReadyEventListener readyListener;
    private DisconnectListener disconnectListener;
    private OnlineListener onlineListener;
    private ConnectionLostListener connectionLostListener;

    /**
     * Constructor
     * @param handler Handler on which the events are posted.
     */
    EventDispatcher(Handler handler) {
        // Must not be null: every dispatch calls post on it whenever its listener is set.
        this.handler = handler;
    }

    /**
     * Sets a listener for disconnect event.
     */
    void setDisconnectListener(DisconnectListener listener) {
        // Replaces any earlier listener. Passing null makes dispatchDisconnect drop its events.
        disconnectListener = listener;
    }

    /**
     * Dispatches an {@link com.solvilio.dataman.sdk.DataManSession.ReadyEventListener#onReady(DataManSession)} event.
     * @param dms Session that will be passed as sender in the event.
     */
    void dispatchReady(final DataManSession dms) {
        // With no listener set, the event is dropped, not queued. Setting a listener later does
        // not replay it.
        if (readyListener != null) {
            // The runnable reads the field again when it runs, so the listener set at that moment
            // receives the event, and none if it was cleared. Posts on one handler run in the order
            // they were posted.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (readyListener != null) readyListener.onReady(dms);
                }
            });
        }
    }

    /**
     * Dispatches an {@link com.solvilio.dataman.sdk.DataManSession.XmlResultListener#onXmlResult(DataManSession, int, String)} event.
     * @param dms Session that will be passed as sender in the event.
     * @param resultId Result id
     * @param xml Result XML
     */
    void dispatchXmlResult(final DataManSession dms, final int resultId, final String xml) {
        // The result id and XML are captured now. The listener sees the values from dispatch time even
        // if it runs later.
        if (xmlResultListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (xmlResultListener != null) xmlResultListener.onXmlResult(dms, resultId, xml);
                }
            });
        }
    }

    /**
     * Dispatches an {@link com.solvilio.dataman.sdk.DataManSession.XmlStatisticsListener#onXmlStatistics(DataManSession, String)} event.
     * @param dms Session that will be passed as sender in the event.
     * @param xml XML statistics
     */
    void dispatchXmlStatistics(final DataManSession dms, final String xml) {
        // The XML is handed over unchanged; null is passed through as is.
        if (xmlStatisticsListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (xmlStatisticsListener != null) xmlStatisticsListener.onXmlStatistics(dms, xml);
                }
            });
        }
    }

    /**
     * Dispatches an {@link com.solvilio.dataman.sdk.DataManSession.OnlineListener#onOnline(DataManSession)} event.
     * @param dms Session that will be passed as sender in the event.
     */
    void dispatchOnline(final DataManSession dms) {
        // Like the other dispatchers, this returns at once. The listener has not necessarily run
        // when it returns.
        if (onlineListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onlineListener != null) onlineListener.onOnline(dms);
                }
            });
        }
    }

    /**
     * Sets a listener for exception event.
     * @param listener Listener for exception event.
     */
    void setErrorListener(ExceptionListener listener) {
        errorListener = listener;
    }

    /**
     * Sets a listener for ready event.
     * @param listener Listener for ready event.
     */
    void setReadyListener(ReadyEventListener listener) {
        readyListener = listener;
    }

    /**
     * Dispatches an {@link com.solvilio.dataman.sdk.DataManSession.ReadStringListener#onReadString(DataManSession, int, String)} event.
     * @param dms Session that will be passed as sender in the event.
     * @param resultId Result id
     * @param text Read string
     */
    void dispatchReadString(final DataManSession dms, final int resultId, final String text) {
        // The read string listener is checked here, not when it is set, so setReadStringListener takes
        // effect for the next dispatch.
        if (readStringListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (readStringListener != null) readStringListener.onReadString(dms, resultId, text);
                }
            });
        }
    }

    /**
     * Dispatches an {@link com.solvilio.dataman.sdk.DataManSession.TrainingResultListener#onTrainingResult(DataManSession, String)} event.
     * @param dms Session that will be passed as sender in the event.
     * @param result Training result text
     */
    void dispatchTrainingResult(final DataManSession dms, final String result) {
        // A missing listener means the training result is not delivered anywhere.
        if (trainingResultListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (trainingResultListener != null) trainingResultListener.onTrainingResult(dms, result);
                }
            });
        }
    }

    /**
     * Dispatches an {@link com.solvilio.dataman.sdk.DataManSession.OfflineListener#onOffline(DataManSession)} event.
     * @param dms Session that will be passed as sender in the event.
     */
    void dispatchOffline(final DataManSession dms) {
        // Posted, not called directly: the caller's thread never blocks on the listener.
        if (offlineListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (offlineListener != null) offlineListener.onOffline(dms);
                }
            });
        }
    }

    /**
     * Sets a listener for read string event.
     * @param listener Listener for read string event.
     */
    void setReadStringListener(ReadStringListener listener) {
        readStringListener = listener;
    }

    /**
     * Sets a listener for XML result event.
     * @param listener Listener for XML result event.
     */
    void setXmlResultListener(XmlResultListener listener) {
        xmlResultListener = listener;
    }

    /**
     * Dispatches an {@link com.solvilio.dataman.sdk.DataManSession.StringListener#onStatus(DataManSession, String)} event.
     * @param dms Session that will be passed as sender in the event.
     * @param message Message text
     */
    void dispatchMessage(final DataManSession dms, final String message) {
        // The message string reference is captured as is for the later run.
        if (messageListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (messageListener != null) messageListener.onStatus(dms, message);
                }
            });
        }
    }

    /**
     * Dispatches an {@link com.solvilio.dataman.sdk.DataManSession.ConnectionLostListener#onConnectionLost(DataManSession)} event.
     * @param dms Session that will be passed as sender in the event.
     */
    void dispatchConnectionLost(final DataManSession dms) {
        // The connection-lost listener runs later on the handler thread.
        if (connectionLostListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connectionLostListener != null) connectionLostListener.onConnectionLost(dms);
                }
            });
        }
    }

    /**
     * Sets a listener for XML statistics event.
     * @param listener Listener for XML statistics event.
     */
    void setXmlStatisticsListener(XmlStatisticsListener listener) {
        xmlStatisticsListener = listener;
    }

    /**
     * Sets a listener for image event.
     * @param listener Listener for image event.
     */
    void setImageListener(ImageListener listener) {
        imageListener = listener;
    }

    /**
     * Sets a listener for graphics event.
     * @param listener Listener for graphics event.
     */
    void setGraphicsListener(GraphicsListener listener) {
        graphicsListener = listener;
    }

    /**
     * Sets a listener for training result event.
     * @param listener Listener for training result event.
     */
    void setTrainingResultListener(TrainingResultListener listener) {
        trainingResultListener = listener;
    }

    /**
     * Sets a listener for code quality event.
     * @param listener Listener for code quality event.
     */
    void setCodeQualityListener(CodeQualityListener listener) {
        codeQualityListener = listener;
    }

    /**
     * Sets a listener for connection-lost event.
     * @param listener Listener for connection-lost event.
     */
    void setConnectionLostListener(ConnectionLostListener listener) {
        connectionLostListener = listener;
    }

    void setOnlineListener(OnlineListener listener) {
        onlineListener = listener;
    }

    void setOfflineListener(OfflineListener listener) {
        offlineListener = listener;
    }

    void setMessageListener(StringListener listener) {
        messageListener = listener;
    }

    void setByteListener(ByteListener listener) {
        byteListener = listener;
    }

    void setProgressListener(BinaryDataListener listener) {
        progressListener = listener;
    }

    /**
     * Dispatches an {@link com.solvilio.dataman.sdk.DataManSession.DisconnectListener#onDisconnect(DataManSession)} event.
     * @param dms Session that will be passed as sender in the event.
     */
    void dispatchDisconnect(final DataManSession dms) {
        // The listener set by setDisconnectListener receives this event.
        if (disconnectListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (disconnectListener != null) disconnectListener.onDisconnect(dms);
                }
            });
        }
    }

    /**
     * Dispatches an {@link com.solvilio.dataman.sdk.DataManSession.ExceptionListener#onError(DataManSession, Exception)} event.
     * @param dms Session that will be passed as sender in the event.
     * @param e Exception
     */
    void dispatchError(final DataManSession dms, final Exception e) {
        // The exception is only handed to the listener. It is not rethrown or logged here.
        if (errorListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) errorListener.onError(dms, e);
                }
            });
        }
    }

    /**
     * Dispatches an {@link com.solvilio.dataman.sdk.DataManSession.BinaryDataListener#onDataProgress(DataManSession, IncomingEventType, int, int)} event.
     * @param dms Session that will be passed as sender in the event.
     * @param eventType Incoming event type
     * @param payloadType Payload type
     * @param dataLength Data length
     */
    void dispatchProgress(final DataManSession dms, final IncomingEventType eventType, final int payloadType, final int dataLength) {
        // All four arguments are captured, so the listener sees them as they were at dispatch
        // time.
        if (progressListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressListener != null) progressListener.onDataProgress(dms, eventType, payloadType, dataLength);
                }
            });
        }
    }

    /**
     * Dispatches an {@link com.solvilio.dataman.sdk.DataManSession.ByteListener#onErrorByte(DataManSession, byte)} event.
     * @param dms Session that will be passed as sender in the event.
     * @param s Incoming single byte
     */
    void dispatchByte(final DataManSession dms, final byte s) {
        // One post per byte: a stream of bytes produces one queued runnable per byte.
        if (byteListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (byteListener != null) byteListener.onErrorByte(dms, s);
                }
            });
        }
    }

    /**
     * Dispatches an {@link com.solvilio.dataman.sdk.DataManSession.ImageListener#onIndexedImage(DataManSession, int, Bitmap)} event.
     * @param dms Session that will be passed as sender in the event.
     * @param snapshotSerial Snapshot serial
     * @param bitmap Extracted image bitmap
     */
    void dispatchImage(final DataManSession dms, final int snapshotSerial, final Bitmap bitmap) {
        // The same Bitmap object reaches the listener, so it must stay usable until the listener
        // has run.
        if (imageListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (imageListener != null) imageListener.onIndexedImage(dms, snapshotSerial, bitmap);
                }
            });
        }
    }

    /**
     * Dispatches an {@link com.solvilio.dataman.sdk.DataManSession.GraphicsListener#onGraphics(DataManSession, int, String)} event.
     * @param dms Session that will be passed as sender in the event.
     * @param serial Sequence serial
     * @param data Extracted graphics data
     */
    void dispatchGraphics(final DataManSession dms, final int serial, final String data) {
        // The serial and data are captured together so they always arrive as a pair.
        if (graphicsListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (graphicsListener != null) graphicsListener.onGraphics(dms, serial, data);
                }
            });
        }
    }

    /**
     * Dispatches an {@link com.solvilio.dataman.sdk.DataManSession.CodeQualityListener#onCodeQuality(DataManSession, String)} event.
     * @param dms Session that will be passed as sender in the event.
     * @param xml Extracted XML responses
     */
    void dispatchCodeQuality(final DataManSession dms, final String xml) {
        // The XML string is passed through without parsing.
        if (codeQualityListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (codeQualityListener != null) codeQualityListener.onCodeQuality(dms, xml);
                }
            });
        }
    }
}
