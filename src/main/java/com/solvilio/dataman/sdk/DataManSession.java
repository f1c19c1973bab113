package com.solvilio.dataman.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbAccessory;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.solvilio.dataman.sdk.DmccParser.ParserState;
import com.solvilio.dataman.sdk.error.BusyResponseException;
import com.solvilio.dataman.sdk.error.ErrorResponseException;
import com.solvilio.dataman.sdk.error.InvalidResponseException;
import com.solvilio.dataman.sdk.error.NotFoundResponseException;
import com.solvilio.dataman.sdk.error.RejectedResponseException;
import com.solvilio.dataman.sdk.error.ResponseStatusException;
import com.solvilio.dataman.sdk.error.TimeoutResponseException;
import com.solvilio.dataman.sdk.error.UnsupportedResponseException;

public class DataManSession
{
	private class DisconnectThread extends Thread
	{
		private final DataManSession owner;
	
		public DisconnectThread(DataManSession owner)
		{
			super("DMSDisconnectThread");
			
			this.owner = owner;
		}

		@Override
		public void run()
		{
			// Cleanup and the disconnect event happen here only if the transport was connected;
			// one still connecting is closed and cleaned up by connect's thread. Either way
			// the session ends up Disconnected and can connect again.
			if (DataManSession.this.transport.disconnect())
			{
				DataManSession.this.cleanupConnection();
				DataManSession.this.connectionState = ConnectionState.Disconnected;
				DataManSession.this.eventDispatcher.dispatchDisconnect(this.owner);
			}
			else
			{
				DataManSession.this.connectionState = ConnectionState.Disconnected;
			}
		}
	};
	
	public interface DisconnectListener
	{
		void onDisconnect(DataManSession sender);
	}

	public interface ExceptionListener
	{
		void onError(DataManSession sender, Exception e);
	}

	public interface ReadyEventListener
	{
		void onReady(DataManSession sender);
	}

	public interface BinaryDataListener
	{
		void onDataProgress(DataManSession sender, IncomingEventType eventType, int totalLength, int bytesCompleted);
	}

	public interface ByteListener
	{
		void onErrorByte(DataManSession sender, byte b);
	}

	public interface ReadStringListener
	{
		void onReadString(DataManSession sender, int resultId, String text);
	}

	public interface XmlResultListener
	{
		void onXmlResult(DataManSession sender, int resultId, String xml);
	}

	public interface XmlStatisticsListener
	{
		void onXmlStatistics(DataManSession sender, String xml);
	}

	public interface ImageListener
	{
		void onIndexedImage(DataManSession sender, int index, Bitmap bitmap);
	}

	public interface GraphicsListener
	{
		void onGraphics(DataManSession sender, int resultId, String svg);
	}

	public interface TrainingResultListener
	{
		void onTrainingResult(DataManSession sender, String text);
	}

	public interface CodeQualityListener
	{
		void onCodeQuality(DataManSession sender, String xml);
	}

	public interface OfflineListener
	{
		void onOffline(DataManSession sender);
	}

	public interface ConnectionLostListener
	{
		void onConnectionLost(DataManSession sender);
	}

	// --------------------------------------------------------------------------------
	//  Implementation.
	// --------------------------------------------------------------------------------
	
	public interface BatchCompleteListener
	{	
		void onComplete(DataManSession p_session);
	}

	public interface CommandListener
	{
		void onResponse(DataManSession sender, CommandResult result);
	}
	
	public interface ErrorListener {
		void onConnected(DataManSession p_session);
	}
	
	public interface OnlineListener {
		void onOnline(DataManSession p_session);
	}
	
	public interface StringListener {
		void onStatus(DataManSession p_session, String p_string);
	}
	
	public interface BitmapListener {
		void onLiveImage(DataManSession p_session, Bitmap p_bitmap);
	}
	
	public static DataManSession open(InetAddress ipAddress, int port)
	{
		EthernetConnector transport = new EthernetConnector(ipAddress, port);
		
		return new DataManSession(transport);
	}
	
	public static DataManSession open(Context context) {
		return open(context, null);
	}
	
	public static DataManSession open(Context context, Handler p_handler) {
			
		DataManSession session = new DataManSession(new MXConnectServiceConnector(context, false), p_handler);
		// The application context is kept so the session does not hold on to an Activity.
		session.context = context.getApplicationContext();
		session.batteryMonitoring = true;

		return session;
	}
	
	private DataManSession(Connector transport)
	{
		this(transport, null);
	}
	
	private DataManSession(Connector transport, Handler p_handler) {
		this.transport = transport;
		if (p_handler == null) {
			// Without a handler, callbacks run on the main thread.
			p_handler = new Handler(Looper.getMainLooper());
		}

		this.callbackHandler = p_handler;
		this.eventDispatcher = new EventDispatcher(p_handler);
		// Defaults: 5000 ms for commands, 2000 ms for the idle and keep-alive probe.
		this.commandTimeoutMs = 5000;
		this.responseTimeoutMs = 2000;
		
		
		if (transport instanceof MXConnectServiceConnector) {
			// new Handler() binds to the calling thread's Looper, so open(Context) must run on a
			// thread that has one.
			batteryHandler = new Handler();
		}
		
		
		if ((transport instanceof MXConnectServiceConnector) || (transport instanceof UsbAccessory)) {
			ConnectionType connectionType = ConnectionType.MX;
		}
		else if (transport instanceof EthernetConnector) {
			ConnectionType connectionType = ConnectionType.Network;
		}
	}

	/** The context is needed to get the battery level **/
	private Context context;
	private Handler batteryHandler;
	
	/**
	 * Ids wrap from Integer.MAX_VALUE back to 0, so the next id is 1. Ids stay positive and never
	 * collide with the -1 used for auto-responses.
	 */
	private int nextCommandId()
	{
		commandIdCounter.compareAndSet(Integer.MAX_VALUE, 0);

		return commandIdCounter.incrementAndGet();
	}
	
	private final Runnable batteryPollRunnable = new Runnable()
	{
	    public void run()
	    {
	        pollBattery();
	    }
	};

	/**
	 * Polls about every 60 seconds. The next poll is posted after each response, even a failed
	 * one. Polling stops once a poll finds the session disconnected.
	 */
	private void pollBattery()
	{
		if (this.isConnected())
		{
			this.sendCommand("GET BATTERY.CHARGE", new CommandListener() {
				@Override
				public void onResponse(DataManSession p_sender, CommandResult p_result) {					
					if (p_result.getException() == null) {
						String batteryPercentage = p_result.getText();
						if (batteryPercentage != null) {
							int percent;
							try {
								// Non-numeric text is ignored and the level is not forwarded.
								percent = Integer.valueOf(batteryPercentage);
								
								if (transport instanceof MXConnectServiceConnector) {
									((MXConnectServiceConnector)transport).sendBatteryLevel(percent);
								}
								
							} catch (Exception e) {
								
							}
						}
					}
					
					batteryHandler.postDelayed(batteryPollRunnable, 60 * 1000);
				}
			});
		}
	}
	
	/** Connection and Event Info **/
	private volatile ConnectionState connectionState = ConnectionState.Disconnected;
	private EventDispatcher eventDispatcher;
	private Connector transport;
	private int commandTimeoutMs;
	private int responseTimeoutMs;
	
	/**
	 * Static, so ids are unique across all sessions in the process.
	 */
	private static AtomicInteger commandIdCounter = new AtomicInteger(0);
	
	private DmccParser parser;
	
	private Handler callbackHandler;
	
	@SuppressLint("UseSparseArrays")
	private Map<Integer, CommandInfo> pendingCommands = Collections.synchronizedMap(new HashMap<Integer, CommandInfo>());
	
	/** Extra Features/Options **/
	private EnumSet<ResultFlags> resultTypes;
	private boolean decodeStrings;
	private boolean liveImageEnabled;
	/**
	 * Characters outside US-ASCII are written as '?' by getBytes.
	 */
	private Charset wireCharset = Charset.forName("US-ASCII");
	private String sessionTag;
	private boolean bufferStartEnabled = true;
	private boolean keepAliveEnabled;
	/**
	 * -1 means no stop is pending.
	 */
	private int pendingStopId = -1;
	private boolean batteryMonitoring;
	
	private ScheduledExecutorService timeoutExecutor;
	private ExecutorService readerExecutor;
	private ReaderTask readerTask;
	private ExecutorService commandExecutor;
	private ScheduledExecutorService scheduledExecutor;
	private ScheduledFuture<?> idleTimeoutTask;
	private ScheduledFuture<?> batteryReportTask;
	
	private int maxChunkSize = 4096;
	private List<String> batchCommands = Collections.synchronizedList(new ArrayList<String>());
	
	/**
	 * Probes the reader with "GET DEVICE.TYPE" after an idle period, using responseTimeoutMs as
	 * the response timeout. Any error, including a timeout, dispatches a connection-lost event.
	 */
	private class IdleProbeTask implements Runnable
	{
		@Override
		public void run()
		{
			//Fire and forget a simple command to test if the reader still responds
			DataManSession.this.sendCommand("GET DEVICE.TYPE", null, DataManSession.this.responseTimeoutMs, false, new CommandListener()
			{
				@Override
				public void onResponse(DataManSession sender, CommandResult result)
				{
					if (result.getErrorCode() != ErrorCode.NO_ERROR)
					{
						//dispatch connection-lost event
						DataManSession.this.eventDispatcher.dispatchConnectionLost(sender);
						
						if (keepAliveEnabled)
						{
							// Re-arms only if keep-alive is on and the transport has been idle
							// longer than responseTimeoutMs.
							if (new Date().getTime() - transport.getLastActive().getTime() > responseTimeoutMs)
							{
								//Re-schedule
								scheduleIdleTimeout();
							}
						}
					}
				}
			});
		}
	}
	
	private void cancelIdleTimeout()
	{
		if (idleTimeoutTask != null)
		{
			// Only a probe that is not yet due is cancelled. A probe already running is left to
			// finish, because cancel(false) does not interrupt it.
			long delay = idleTimeoutTask.getDelay(TimeUnit.MILLISECONDS);
	        if(delay > 0)
	        {
	        	idleTimeoutTask.cancel(false);
	        }
		}
	}
	
	private void scheduleIdleTimeout()
	{
		// One-shot. It is re-armed by the reader on incoming data or by the probe itself.
		try
		{
			this.idleTimeoutTask = scheduledExecutor.schedule(new IdleProbeTask(), this.responseTimeoutMs, TimeUnit.MILLISECONDS);
		}
		catch (RejectedExecutionException e)
		{
			// Data arrived while the session closes: cleanupConnection has shut the scheduler.
		}
	}
	
	public void addDisconnectListener(DisconnectListener listener)
	{
		eventDispatcher.setDisconnectListener(listener);
	}

	public void addExceptionListener(ExceptionListener listener)
	{
		eventDispatcher.setErrorListener(listener);
	}

	public void addReadyEventListener(ReadyEventListener listener)
	{
		eventDispatcher.setReadyListener(listener);
	}

	public void addReadStringListener(ReadStringListener listener)
	{
		eventDispatcher.setReadStringListener(listener);
	}

	public void addXmlResultListener(XmlResultListener listener)
	{
		eventDispatcher.setXmlResultListener(listener);
	}

	public void addXmlStatisticsListener(XmlStatisticsListener listener)
	{
		eventDispatcher.setXmlStatisticsListener(listener);
	}

	public void addImageListener(ImageListener listener)
	{
		eventDispatcher.setImageListener(listener);
	}

	public void addGraphicsListener(GraphicsListener listener)
	{
		eventDispatcher.setGraphicsListener(listener);
	}

	public void addTrainingResultListener(TrainingResultListener listener)
	{
		eventDispatcher.setTrainingResultListener(listener);
	}

	public void addCodeQualityListener(CodeQualityListener listener)
	{
		eventDispatcher.setCodeQualityListener(listener);
	}

	public void addConnectionLostListener(ConnectionLostListener listener)
	{
		eventDispatcher.setConnectionLostListener(listener);
	}

	public void addOnlineListener(OnlineListener listener)
	{
		eventDispatcher.setOnlineListener(listener);
	}

	public void addOfflineListener(OfflineListener listener)
	{
		eventDispatcher.setOfflineListener(listener);
	}

	public void addStringListener(StringListener listener)
	{
		eventDispatcher.setMessageListener(listener);
	}

	public void addByteListener(ByteListener listener)
	{
		eventDispatcher.setByteListener(listener);
	}

	public void addBinaryDataListener(BinaryDataListener listener)
	{
		eventDispatcher.setProgressListener(listener);
	}

	/**
	 * Disconnects a DataMan session
	 *
	 */
	public void disconnect() {
		// Pending battery polls are removed even when the session is already disconnected.
		logEvent("disconnect", "Disconnect called state: " + this.connectionState);
		if (batteryHandler != null) {
			batteryHandler.removeCallbacks(batteryPollRunnable);
		}
			
		synchronized (this.connectionState)
		{
			// Repeated calls are ignored. Only the first call moves to Disconnecting and starts
			// the disconnect thread.
			if (this.connectionState == ConnectionState.Disconnected || this.connectionState == ConnectionState.Disconnecting)
			{
				//Ignore
				return;
			}

			this.connectionState = ConnectionState.Disconnecting;
		}

		logEvent("disconnect", "Disconnecting...");
		
		if (this.batteryMonitoring && this.batteryReportTask != null)
		{
			this.batteryReportTask.cancel(false);
		}
		
		// Dropping queued batch commands ends any running batch without calling its listener.
		this.batchCommands.clear();

		// Use the call back as the trigger to cleanup the command executor
		(new DisconnectThread(this)).start();
	}

	Handler getCallbackHandler()
	{
		return this.callbackHandler;
	}

	Logger getLogger()
	{
		return (this.transport != null) ? this.transport.getLogger() : null;
	}

	Map<Integer, CommandInfo> getPendingCommands()
	{
		return pendingCommands;
	}

	/**
	 * Gets the command timeout of the session.
	 *
	 * @return the timeout in milliseconds.
	 */
	public int getCommandTimeout()
	{
		return this.commandTimeoutMs;
	}

	/**
	 * Gets the connect status of the session.
	 *
	 * @return True if the session is connected or false if the session is disconnected.
	 */
	public boolean isConnected()
	{
		return this.connectionState == ConnectionState.Connected;
	}
		
	/**
	 * Gets the status of the live image mode.
	 *
	 * @return True if the live image mode is in effect or false if it is not.
	 */
	public boolean isLiveImageEnabled()
	{
		return this.liveImageEnabled;
	}

	private void handleCodeQualityData(CommandResult p_result)
	{
		eventDispatcher.dispatchCodeQuality(this, new String(p_result.getData(), wireCharset));
	}

	private void handleImage(CommandResult p_result)
	{
		Bitmap bitmap = this.toBitmap(p_result);
		eventDispatcher.dispatchImage(this, p_result.getResponseId(), bitmap);
	}

	private void handleImageGraphics(CommandResult p_result)
	{
		try
		{
			String outputString = new String(p_result.getData(), wireCharset.name());
			eventDispatcher.dispatchGraphics(this, p_result.getResponseId(), outputString);
		}
		catch (Exception err)
		{
			// ignore: failed to determine encoding
		}
	}

	private void handleReadString(CommandResult p_result)
	{
		// With decodeStrings set, the read string comes from the binary payload in the wire
		// charset. Otherwise it is the header text.
		if (decodeStrings)
		{
			try
			{
				String outputString = new String(p_result.getData(), wireCharset.name());
				eventDispatcher.dispatchReadString(this, p_result.getResponseId(), outputString);
			}
			catch (Exception err)
			{
				// ignore: failed to determine encoding
			}
		}
		else
		{
			eventDispatcher.dispatchReadString(this, p_result.getResponseId(), p_result.getText());
		}
	}

	/**
	 * DOCTYPE declarations are refused where the parser supports the feature. "online" and
	 * "offline" status values are matched case-insensitively. Any other event goes out as raw XML
	 * text, and parse failures are dropped.
	 */
	private void handleStatusEvent(CommandResult p_result)
	{
		try
		{
			String strStatus = new String(p_result.getData(), wireCharset.name());
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try
			{
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException err)
			{
				// feature not supported by this parser
			}
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    InputSource source = new InputSource(new StringReader(strStatus));
		    Document document = builder.parse(source);
		    
		    XPath xPath = XPathFactory.newInstance().newXPath();
		    // Matches <event><connection><status>online</status></connection></event>.
		    Node node = (Node) xPath.evaluate("event/connection/status", document, XPathConstants.NODE);
			if (node != null) {
				if (node.getTextContent().toLowerCase(Locale.US).equals("online")) {
					eventDispatcher.dispatchOnline(this);
					return ;
				} else if (node.getTextContent().toLowerCase(Locale.US).equals("offline")) {
					eventDispatcher.dispatchOffline(this);
					return ;
				}
			}
			
			eventDispatcher.dispatchMessage(this, strStatus);
		}
		catch (Exception err)
		{
			// ignore: status could not be decoded or parsed
		}
	}

	private void handleTrainingResult(CommandResult p_result)
	{
		eventDispatcher.dispatchTrainingResult(this, p_result.getText());
	}

	private void handleXmlResult(CommandResult p_result)
	{
		try
		{
			String strXml = new String(p_result.getData(), wireCharset.name());
			eventDispatcher.dispatchXmlResult(this, p_result.getResponseId(), strXml);
		}
		catch (Exception err)
		{
			// ignore: failed to determine encoding
		}
	}

	private void handleXmlStatistics(CommandResult p_result)
	{
		try
		{
			String strXml = new String(p_result.getData(), wireCharset.name());
			eventDispatcher.dispatchXmlStatistics(this, strXml);
		}
		catch (Exception err)
		{
			return;
		}
	}

	/**
	 * Stops the command writer first so no new commands become pending. Then every pending command
	 * fails with a timeout, which unblocks synchronous callers, and the map is cleared.
	 */
	private void cleanupConnection()
	{
		logEvent("cleanupConnection", "cleanup started");

		// Stop all running tasks
		this.commandExecutor.shutdownNow();

		synchronized (pendingCommands)
		{
			// Force all waiting requests to time out
			for (CommandInfo currentCommand : pendingCommands.values())
			{
				currentCommand.fail(new TimeoutResponseException(currentCommand.getCommandText(), 0));
			}

			pendingCommands.clear();
		}
		
		readerExecutor.shutdownNow();
		// shutdown rather than shutdownNow. With the default executor policy, one-shot delayed
		// tasks already scheduled still run, while periodic ones such as the battery report stop.
		scheduledExecutor.shutdown();
		timeoutExecutor.shutdown();
	}

	/**
	 * Stops the Live Image mode.
	 *
	 */
	public void stopLiveImage()
	{
		this.liveImageEnabled = false;
		this.sendCommand("SET LIVEIMG.MODE 0");
	}

	/**
	 * Commands are dropped silently unless the session is Connected. The listener is then never
	 * called.
	 */
	private void queueCommand(String commandText, byte[] payload, int timeoutMs, boolean binaryResponse, CommandListener listener)
	{
		if (this.connectionState != ConnectionState.Connected)
		{
			//Might consider issuing an error callback--or may be just ignore...
			return;
		}

		CommandInfo commandInfo = new CommandInfo(this, nextCommandId(), commandText, payload, timeoutMs, binaryResponse, listener);

		logEvent("sendCommandImpl", String.format("Queuing command (%d) for execution (%s)", commandInfo.getCommandId(), commandText));
		
		commandExecutor.execute(new CommandWriterTask(commandInfo));
	}

	private CommandResult executeCommandSync(String commandText, byte[] payload, int timeoutMs, boolean binaryResponse) throws Exception
	{
		// Also allowed while Connecting, so the setup commands in connect can run before the
		// session reports Connected. Returns null in any other state.
		if (this.connectionState != ConnectionState.Connecting && this.connectionState != ConnectionState.Connected)
		{
			return null;
		}

		CommandInfo commandInfo = new CommandInfo(this, nextCommandId(), commandText, payload, timeoutMs, binaryResponse, null);

		commandExecutor.execute(new CommandWriterTask(commandInfo));

		// Blocks the caller until a response, a failure or the timeout. The writer runs on
		// commandExecutor and the response arrives through the reader thread.
		CommandResult result = commandInfo.await(timeoutMs);

		if (result.getException() != null) throw result.getException();

		return result;
	}

	/**
	 * Requests one frame per call and requests the next after each response while live mode stays
	 * on. stopLiveImage ends the loop after the frame in flight.
	 */
	private void sendLiveImage(final ImageFormat imageFormat, final ImageScale imageScale, final JpegQuality jpegQuality, final BitmapListener listener)
	{
		// Argument order on the wire is scale, format, then quality.
		String command = String.format("LIVEIMG.SEND %s %s %s", imageScale.getValue(), imageFormat.getValue(), jpegQuality.getValue());

		this.sendCommand(command, null, this.commandTimeoutMs, true, new CommandListener()
		{
			@Override
			public void onResponse(DataManSession sender, final CommandResult result)
			{
				// The listener gets null on an error response or when the bytes cannot be decoded.
				final Bitmap bitmap = (result.getErrorCode() == ErrorCode.NO_ERROR) ? toBitmap(result) : null;

				if (listener != null)
				{
					listener.onLiveImage(sender, bitmap);
				}

				if (DataManSession.this.liveImageEnabled)
				{
					sendLiveImage(imageFormat, imageScale, jpegQuality, listener);
				}
			}
		});
	}
	
	private void logEvent(String tag, String message) {
		Logger logger = transport != null ? transport.getLogger() : null;

		if (logger != null && logger.isEnabled()) {
			logger.logMessage(tag, message);
		}
	}
	
	private class CommandWriterTask implements Runnable
	{
		private CommandInfo command;
		
		private CommandWriterTask(CommandInfo command)
		{
			this.command = command;			
		}
		
		/** writeCommand
		 * Writes the command and its binary payload to the transport.
		 * Returns the error that occurred, or null on success.
		 */
		private Exception writeCommand()
		{
			try
			{	
				// Generate a DMCC message for the command
				// ||0:1;1>GET DEVICE.SERIAL\r\n

				String sessionInfo = !(sessionTag == null || sessionTag.isEmpty()) ? ";" + sessionTag : "";
				// Example: id 7 with no session tag gives "||0:7;1>GET DEVICE.TYPE\r\n"; with tag
				// "abc" it gives "||0:7;1;abc>GET DEVICE.TYPE\r\n".
				String commandMessage = String.format("||0:%s;1%s>%s\r\n", command.getCommandId(), sessionInfo, command.getCommandText());

				logEvent("WriterTask.writeCommand", String.format("Sending command [#%d] to wire: ", command.getCommandId()) + commandMessage.replace("\r\n", ""));

				//write command header
				byte[] data = commandMessage.getBytes(wireCharset);
				boolean result = transport.write(data, 0, data.length);
				if (!result)
				{
					throw new IOException("Command write has failed");
				}

				//write binary payload (if any)
				if (command.getPayload() != null)
				{
					// With a chunk size of -1 the payload is written in one call. Otherwise it is
					// split, so 10000 bytes at 4096 go out as 4096, 4096 and 1808.
					if (maxChunkSize != -1)
					{
						byte[] buffer = new byte[maxChunkSize];
						ByteArrayInputStream bais = new ByteArrayInputStream(command.getPayload());

						int bytesRead;
						while ((bytesRead = bais.read(buffer)) > 0)
						{
							if (!transport.write(buffer, 0, bytesRead))
							{
								throw new IOException("Command binary data write has failed");
							}
						}

						bais.close();
					}
					else
					{
						result = transport.write(command.getPayload(), 0, command.getPayload().length);
						if (!result)
						{
							throw new IOException("Command binary data write has failed");
						}
					}
				}

				//nothing wrong
				return null;
			}
			catch (Exception err)
			{
				//something wrong
				return err;
			}
		}

		@Override
		public void run()
		{
			// Pending before the write, so a reply that arrives at once finds its command.
			pendingCommands.put(command.getCommandId(), command);
			Exception exception = writeCommand();

			if (exception != null)
			{
				logEvent("WriterTask.run", String.format("Command \"%s\" [#%d] could not be sent.", command.getCommandText(), command.getCommandId()));
				
				// A failed write fails the command directly and never waits for a response.
				pendingCommands.remove(command.getCommandId());
				command.fail(exception);
			}
			else
			{
				try
				{
					// The command timeout is in milliseconds. Scheduling
					// throws once timeoutExecutor is shut down during cleanup, which is only
					// logged.
					timeoutExecutor.schedule(command, command.getTimeoutMs(), TimeUnit.MILLISECONDS);
				}
				catch (Exception e)
				{
					logEvent("WriterTask.run", "DMS is currently cleaning up");
				}
			}
		}
	}

	private class ReaderTask implements Runnable
	{
		private boolean running = true;
		
		ReaderTask() {
			
		}
		
		void stop()
		{
			running = false;
		}
		
		@Override
		public void run()
		{
			logEvent("ReaderThread.run", "Starting main loop...");

			// read returns -1 when the transport is closed, which triggers disconnect(). A return
			// of 0 just loops again.
			int bytesRead = 1;
			byte[] bytesToParse = null;
			final int maxPacketSize = 32767;
			byte[] transportBuffer = new byte[maxPacketSize];

			while (running)
			{
				bytesRead = transport.read(transportBuffer, 0, transportBuffer.length);

				if (bytesRead == -1)
				{
					// The transport layer was disconnected.
					logEvent("ReaderThread.run", "Stream closed with an error.");
					running = false;
					DataManSession.this.disconnect();
					break;
				}
				else if (bytesRead == 0)
				{
					//It is possible that the blocking canceled due to another reason than new data available. It might be interrupt.
					logEvent("ReaderThread.run", "0 bytes read");
				}
				else
				{
					// Copy bytes to new storage as the transport buffer is overwritten.
					DataManSession.this.cancelIdleTimeout();
					// Any incoming data counts as activity. The idle probe is cancelled and, with
					// keep-alive on, rearmed for another responseTimeoutMs.
					if(DataManSession.this.keepAliveEnabled)
					{
						DataManSession.this.scheduleIdleTimeout();
					}
					
					// Copied because transportBuffer is reused by the next read.
					bytesToParse = Arrays.copyOf(transportBuffer, bytesRead);
					parseIncoming(bytesToParse);
				}
			}
			
			logEvent("ReaderThread.run", "Finished.");
		}
	}
	
	/**
	 * Completes or fails the matching pending command. The entry is removed, so a response that
	 * arrives after the command's timeout or after cleanup finds nothing and is dropped.
	 */
	private void processCommandResponse(CommandResult p_result)
	{
		// Normal command response
		CommandInfo command = pendingCommands.remove(p_result.getCommandId());

		if (command == null)
		{
			logEvent("processCommandResponse", String.format("Response to command [#%d] arrived too late, ignoring response.", p_result.getCommandId()));
			return;
		}

		// Switch on the error/status and handle.
		switch (p_result.getErrorCode())
		{
			case NO_ERROR:

				logEvent("processCommandResponse", String.format("Completing command [#%d]", p_result.getCommandId()));
				
				// Return the response
				command.complete(p_result);

				break;

			case INVALID_COMMAND:
				logEvent("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", p_result.getCommandId(), p_result.getErrorCode().getCode()));

				// Fail
				command.fail(new ErrorResponseException(command.getCommandText(), p_result.getErrorCode().getCode()));
				break;

			case PARAMETER_REJECTED:
				logEvent("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", p_result.getCommandId(), p_result.getErrorCode().getCode()));

				// Fail
				command.fail(new InvalidResponseException(command.getCommandText(), p_result.getErrorCode().getCode()));
				break;

			case INVALID_PARAM_OR_MISSING_FEATURE:
				logEvent("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", p_result.getCommandId(), p_result.getErrorCode().getCode()));

				// Fail
				command.fail(new RejectedResponseException(command.getCommandText(), p_result.getErrorCode().getCode()));
				break;

			case READER_OFFLINE:
				logEvent("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", p_result.getCommandId(), p_result.getErrorCode().getCode()));

				command.fail(new NotFoundResponseException(command.getCommandText(), p_result.getErrorCode().getCode()));
				break;

			case INCORRECT_CHECKSUM:
				logEvent("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", p_result.getCommandId(), p_result.getErrorCode().getCode()));

				command.fail(new BusyResponseException(command.getCommandText(), p_result.getErrorCode().getCode()));
				break;

			default:
				logEvent("processCommandResponse", String.format("Completing command [#%d] with error, status=%d.", p_result.getCommandId(), p_result.getErrorCode().getCode()));

				command.fail(new UnsupportedResponseException(command.getCommandText(), p_result.getErrorCode().getCode()));
				break;
		}
	}

	private void processAutoResponse(CommandResult result)
	{
		logEvent("processAutoResponse", String.format("Processing auto-response - CommandID = %d, Status = %d", result.getCommandId(), result.getErrorCode().getCode()));

		switch (result.getErrorCode())
		{
			case XML_RESULT:
				handleXmlResult(result);
				break;
			case XML_STATISTICS:
				handleXmlStatistics(result);
				break;												
			case IMAGE:
				handleImage(result);
				break;

			case IMAGE_GRAPHICS:
				handleImageGraphics(result);
				break;

			case CODE_QUALITY_DATA:
				handleCodeQualityData(result);
				break;

			case TRAINIG_RESULT:
				this.handleTrainingResult(result);
				break;

			case READ_STRING:
				this.handleReadString(result);
				break;

			case STATUS_EVENT:
				this.handleStatusEvent(result);
				break;

			default:

				break;
		}
	}

	/**
	 * Sums the flag values, so flags must be distinct bits. Flags worth 1 and 4 give 5. An empty
	 * set gives 0.
	 */
	private int computeResultMask(EnumSet<ResultFlags> resultFlags)
	{
		int result = 0;

		for(ResultFlags r : resultFlags)
		{
			result += r.getValue();
		}

		return result;
	}

	private void applyResultTypes(EnumSet<ResultFlags> resultFlags) throws Exception
	{
		this.executeCommandSync("SET DATA.RESULT-TYPE " + computeResultMask(resultFlags), null, 5000, false);
		this.resultTypes = resultFlags;
	}
	
	/**
	 * Routes a parsed message by command id. An id of -1 marks an unsolicited auto-response.
	 * Because that check comes first, an unset pendingStopId (-1) never matches the second branch.
	 */
	private void dispatchMessage(DmccMessage currentMessage)
	{
		CommandResult result = new CommandResult();
		result.setCommandId(currentMessage.getCommandId());
		result.setResponseId(currentMessage.getResponseId());
		result.setErrorCode(currentMessage.getStatus());
		result.setText(currentMessage.getText());
		
		result.setData(currentMessage.getBinaryData().toByteArray());
		
		if (result.getCommandId() == -1)
		{
			processAutoResponse(result);
		}
		else if (result.getCommandId() == pendingStopId)
		{
			// The reader loop stops before the disconnect thread closes the transport, so no more
			// bytes are parsed for this session.
			readerTask.stop();
			pendingStopId = -1;
			new DisconnectThread(this).start();
		}
		else
		{
			processCommandResponse(result);
		}
	}
	
	/**
	 * Feeds the parser one byte at a time, except while it is in the binary-data state, where
	 * payload bytes are copied in bulk. Bytes after the end of a payload belong to the next
	 * message and go through the byte loop in the same call.
	 */
	private void parseIncoming(byte[] bytesRead)
	{
		int index = 0;
		
		while (true)
		{
			// Check to see if we are in binary data state
            if (parser.getState() == ParserState.BINARY_DATA)
            {
                // Check to see if the parser has all it needs to complete the binary data
                int dataNeeded = parser.getBinaryLength() - parser.getMessage().getBinaryData().size();
                // Example: a payload of 10000 bytes arriving in reads of 4096 is stored as 4096
                // and 4096, and the third read supplies the last 1808.
                int dataLeft = bytesRead.length - index;
                
                logEvent("ParserTask.run", "Processing binary data chunk. Data left: " + dataNeeded);
                
                if (dataLeft < dataNeeded)
                {
                    logEvent("ParserTask.run", "We have less bytes than we need, storing " + dataLeft + " bytes.");
                    //Copy all remaining bytes
                    parser.writeBinary(bytesRead, index, dataLeft);
                    // The whole chunk went into the payload, so index now equals the length and
                    // the method returns below, keeping the binary state for the next read.
                    index = index + dataLeft;
                }
                else
                {
                    logEvent("ParserTask.run", "We have more bytes than we need, storing " + dataNeeded + " bytes.");
                    //Copy only the number we need. They may be sent with the next message.
                    parser.writeBinary(bytesRead, index, dataNeeded);
                    // Only the missing bytes are taken. The message is then complete and is
                    // dispatched, and the parser restarts on the byte after it.
                    index = index + dataNeeded;
                    
                    this.eventDispatcher.dispatchProgress(this, IncomingEventType.Incoming, parser.getBinaryLength(), parser.getBinaryLength());
                    
                    dispatchMessage(parser.getMessage());
                    
					//Restart the parser.
					parser.reset();
                }				
            }
			
			//If we have consumed all of our data, break;
			if (index >= bytesRead.length) return;
			
			//Consume bytes one by one.
			parser.consume(bytesRead[index]);
			
			// The offending byte is reported to the byte listener. The parser is not reset here.
			if (parser.getState() == ParserState.ERROR)
			{
				// Need to restart, alert caller
				eventDispatcher.dispatchByte(this, bytesRead[index]);
			}
			
			// At the end of a header line, decide how many binary bytes follow. The length is
			// cleared first so a header without a payload never inherits the length of the
			// previous message.
			if (parser.getState() == ParserState.FOOTER_LF)
            {
                parser.setBinaryLength(0);

                // For these auto-response statuses the header text is the payload size in bytes,
                // for example "1024" means 1024 bytes follow. READ_STRING carries a payload only
                // when decodeStrings is set, which handleReadString relies on.
                if (parser.getMessage().getStatus() == ErrorCode.XML_STATISTICS ||
                    parser.getMessage().getStatus() == ErrorCode.XML_RESULT ||
                    parser.getMessage().getStatus() == ErrorCode.IMAGE ||
                    parser.getMessage().getStatus() == ErrorCode.IMAGE_GRAPHICS ||
                    parser.getMessage().getStatus() == ErrorCode.CODE_QUALITY_DATA ||
                    parser.getMessage().getStatus() == ErrorCode.STATUS_EVENT ||
                (parser.getMessage().getStatus() == ErrorCode.READ_STRING && decodeStrings))
                {
                    try
                    {
                        parser.setBinaryLength(Integer.parseInt(parser.getMessage().getText()));
                    }
                    catch (NumberFormatException e)
                    {
                        parser.setBinaryLength(0);
                        logEvent("ParserTask.run", "Response not being able to be parsed as a number");
                    }
                }
                else if (parser.getMessage().getStatus() == ErrorCode.NO_ERROR) //Successful command responses
                {
                    //check to see if we are expecting binary data
                    CommandInfo command = pendingCommands.get(parser.getMessage().getCommandId());
                    // A successful response carries a payload only if its command was sent with a
                    // binary response required. Text that is not a number leaves the length at 0.
                    if (command != null && command.isBinaryResponse())
                    {
                        try
                        {
                            parser.setBinaryLength(Integer.parseInt(parser.getMessage().getText()));
                        }
                        catch (NumberFormatException e)
                        {
                            parser.setBinaryLength(0);
                            logEvent("ParserTask.run", "Response not being able to be parsed as a number");
                        }
                    }
                }
                
                parser.startBinary(parser.getBinaryLength());
                // The start-progress event is raised only if the parser actually entered the
                // binary state.
                if (parser.getState() == ParserState.BINARY_DATA)
                {
                    this.eventDispatcher.dispatchProgress(this, IncomingEventType.Incoming, parser.getBinaryLength(), 0);
                }
            }
			
			//send periodic updates
            if (parser.getState() == ParserState.BINARY_DATA && (index % 4096) == 0)
            {
            	// Fires when the position in this read buffer is a multiple of 4096 (0, 4096,
            	// 8192, ...), not the position within the payload.
            	this.eventDispatcher.dispatchProgress(this, IncomingEventType.Incoming, parser.getBinaryLength(), parser.getMessage().getBinaryData().size());
            }
			
			// A message with no payload ends here. A final progress event is sent only if a
			// payload was received.
			if (parser.getState() == ParserState.AT_MESSAGE_END)
			{
				if (parser.getBinaryLength() > 0)
				{
					this.eventDispatcher.dispatchProgress(this, IncomingEventType.Incoming, parser.getBinaryLength(), parser.getBinaryLength());
				}
				
                dispatchMessage(parser.getMessage());
                
				//Restart the parser.
				parser.reset();
			}
			
			index++;
		}
	}
	
	private Bitmap toBitmap(CommandResult p_commandResult)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888 and drops alpha.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		
		return BitmapFactory.decodeByteArray(p_commandResult.getData(), 0, p_commandResult.getData().length, opts);
	}
	
	/**
	 * Sends the batch strictly one at a time: the next command goes out only after the previous
	 * one answered, whether it succeeded or failed.
	 */
	private void sendNextBatchCommand(final BatchCompleteListener listener)
	{
		if (!batchCommands.isEmpty())
		{
			// Now do the next command
			final String commandText = batchCommands.get(0);
			
			this.sendCommand(commandText, new CommandListener()
			{
				@Override
				public void onResponse(DataManSession sender, CommandResult result)
				{
					// The command has been answered; drop it and send the next one
					logEvent("sendBatchCommandInternal", "Batch command sent: " + commandText);
					// remove(Object) drops the first equal string, which is the head just sent,
					// even if the batch holds duplicates.
					batchCommands.remove(commandText);
					sendNextBatchCommand(listener);
					return;
				}
			});
		}
		else if (listener != null)
		{
			listener.onComplete(DataManSession.this);
		}
	}
	
	/**
	 * Sets the result types to output
	 *
	 * @param resultTypes - the set of flags returned by the dataman
	 */
	public void setResultTypes(EnumSet<ResultFlags> resultTypes)
	{
		// When not connected, the set is only stored and is applied during the next connect.
		if (this.connectionState == ConnectionState.Connected)
		{
			this.sendCommand("SET DATA.RESULT-TYPE " + computeResultMask(resultTypes), null);
		}

		this.resultTypes = resultTypes;
	}

	/**
	 * Initiate a connection to a DataMan camera
	 *
	 * @param username	user name to log in with
	 * @param password	password to log in with
	 * @return	false if the session is not disconnected, true once the connection attempt has been started
	 */
	public boolean connect(final String username, final String password) {

		// Only a Disconnected session can connect. The state moves to Connecting before the work
		// starts, so a second call returns false.
		final DataManSession session = this;

		//Check the connection state
		synchronized (this.connectionState)
		{
			if (this.connectionState != ConnectionState.Disconnected)
			{
				return false;
			}

			this.connectionState = ConnectionState.Connecting;
		}
		
		
		// Reset the pending commands. New pending commands cannot occur because
		// we are in the Connecting or Connected state.
		pendingCommands.clear();

		// Need to do connect on separate thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					transport.connect(username, password, commandTimeoutMs);
				}
				catch (Exception err)
				{
					//Something went wrong -- revert back to disconnected state
					connectionState = ConnectionState.Disconnected;
					// Raise error event, and supply the error.
					eventDispatcher.dispatchError(session, err);
					return;
				}

				// Setup parser and executors
				parser = new DmccParser(transport.getLogger());

				// Executors are created per connection because cleanupConnection shuts them down.
				commandExecutor = Executors.newSingleThreadExecutor();
				timeoutExecutor = Executors.newScheduledThreadPool(0);

				scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

				// Start read loop
				readerExecutor = Executors.newSingleThreadExecutor();
				readerTask = new ReaderTask();
				// The reader must be running before the first synchronous command, since its
				// response is read and completed on that thread.
				readerExecutor.execute(readerTask);

				try
				{
					try
					{
						// The DMCC response and header settings are required. Their failure is
						// rethrown and aborts the connect. Later settings only log a failure.
						DataManSession.this.executeCommandSync("SET COM.DMCC-RESPONSE 1", null, 5000, false);
					}
					catch (Exception err)
					{
						logEvent("Connect", String.format("Command failed: SET COM.DMCC-RESPONSE 1 (%s)", err.getMessage()));
						throw err;
					}

					try
					{
						DataManSession.this.executeCommandSync("SET COM.DMCC-HEADER 1", null, 5000, false);
					}
					catch (Exception err)
					{
						logEvent("Connect", String.format("Command failed: SET COM.DMCC-HEADER 1 (%s)", err.getMessage()));
						throw err;
					}

					try
					{
						// resultTypes starts null unless setResultTypes was called. Iterating a
						// null set throws, which here is only logged.
						DataManSession.this.applyResultTypes(DataManSession.this.resultTypes);
					}
					catch (Exception err)
					{
						logEvent("Connect", String.format("Command failed: SetResultTypes (%s)", err.getMessage()));
					}

					try
					{
						DataManSession.this.executeCommandSync("SET COM.DMCC-EVENT 255", null, 5000, false);
					}
					catch (Exception err)
					{
						logEvent("Connect", String.format("Command failed: SET COM.DMCC-EVENT 255 (%s)", err.getMessage()));
					}

					if (bufferStartEnabled)
					{
						try
						{
							DataManSession.this.executeCommandSync("COM.BUFFER-START-SEND", null, 5000, false);
						}
						catch (Exception err)
						{
							logEvent("Connect", String.format("Action failed: COM.BUFFER-START-SEND (%s)", err.getMessage()));
						}
					}

					// disconnect() was called during setup. The session is not marked Connected
					// and no ready event is sent. A disconnect that came while the transport was
					// still connecting could not close it, so it is closed and cleaned up here.
					if (connectionState == ConnectionState.Disconnecting || connectionState == ConnectionState.Disconnected)
					{
						if (transport.disconnect())
						{
							cleanupConnection();
							connectionState = ConnectionState.Disconnected;
							eventDispatcher.dispatchDisconnect(session);
						}
						return;
					}

					if (batteryMonitoring)
					{
						// Reports the phone battery level every 30 seconds, starting 30 seconds
						// after connect.
						batteryReportTask = scheduledExecutor.scheduleAtFixedRate(new BatteryReportTask(), 30 * 1000, 30 * 1000, TimeUnit.MILLISECONDS);
					}
				}
				catch (Exception err)
				{
					// Setup failed -- close the transport, clean up and report the error
					connectionState = ConnectionState.Disconnecting;
					// The state passes through Disconnecting so a concurrent disconnect() returns
					// early instead of starting a second teardown.
					transport.disconnect();
					connectionState = ConnectionState.Disconnected;
					cleanupConnection();
					eventDispatcher.dispatchError(session, err);
					return;
				}
				
				// We are ready to use the sdk interface.  Set and notify
				connectionState = ConnectionState.Connected;
				eventDispatcher.dispatchReady(session);

				// Battery polling starts only after the state is Connected, since pollBattery does
				// nothing otherwise.
				if (transport instanceof MXConnectServiceConnector) {
					DataManSession.this.pollBattery();
				}
			}
			
			
		}).start();

		return true;
	}
	
	/**
	 * Sends a command to a DataMan camera
	 *
	 * @param command	the command phrase (ex. SET SYS.INFOTYPE 1)
	 */
	public void sendCommand(String command) {
		this.queueCommand(command, null, this.commandTimeoutMs, false, null);
	}

	/**
	 * Sends a command to a DataMan camera
	 *
	 * @param command	the command phrase (ex. SET SYS.INFOTYPE 1)
	 */
	public void sendCommand(String command, CommandListener listener)
	{
		this.queueCommand(command, null, this.commandTimeoutMs, false, listener);
	}

	/**
	 * Sends a command to a DataMan camera
	 *
	 * @param command	    the command phrase (ex. SET SYS.INFOTYPE 1)
	 * @param payload	    binary data (ex. a logo to upload) or null for not applicable
	 * @param responseTimeout	the command's response timeout in milliseconds
	 * @param listener	    a callback instance to receive command response
	 */
	public void sendCommand(String command, byte[] payload, int responseTimeout, boolean binaryResponse, CommandListener listener)
	{
		this.queueCommand(command, payload, responseTimeout, binaryResponse, listener);
	}

	/**
	 * Sends a command to a DataMan camera synchronously
	 *
	 * @param command	    the command phrase (ex. SET SYS.INFOTYPE 1)
	 */
	public CommandResult sendCommandSync(String command, byte[] payload, int responseTimeout, boolean binaryResponse) throws ResponseStatusException,
		InterruptedException, TimeoutException, IOException
	{
		// Response, interrupt, timeout and I/O errors pass through. Any other exception, like a
		// call while not connecting or connected, yields null.
		try
		{
			return this.executeCommandSync(command, payload, responseTimeout, binaryResponse);
		}
		catch (ResponseStatusException err)
		{
			throw err;
		}
		catch (InterruptedException err)
		{
			throw err;
		}
		catch (TimeoutException err)
		{
			throw err;
		}
		catch (IOException err)
		{
			throw err;
		}
		catch (Exception err)
		{
			return null;
		}
	}

	/**
	 * Execute a command in a sequential batch
	 *
	 * @param commands    Commands that will be used during the batch
	 *
	 * @param listener    A function to call when the batch is complete
	 */
	@Deprecated
	public void sendBatch(List<String> commands, BatchCompleteListener listener)
	{
		// Appends to the shared list. A batch started while one is running joins the same chain.
		batchCommands.addAll(commands);

		// Need to be connected
		sendNextBatchCommand(listener);
	}

	/**
	 * Starts the Live Image mode with the suggested image properties.
	 *
	 * @param p_imageFormat	Format of the produced image bitmap.
	 * @param p_imageScale	Scale of the produced image bitmap compared to native resolution.
	 * @param p_jpegQuality	Quality of the JPEG image compression.
	 * @param p_bitmapListener	Live image listener.
	 */
	public void startLiveImage(final ImageFormat p_imageFormat, final ImageScale p_imageScale, final JpegQuality p_jpegQuality, final BitmapListener p_bitmapListener)
	{
		// Set before the mode command so the frame loop continues once it starts.
		liveImageEnabled = true;

		this.sendCommand("SET LIVEIMG.MODE 2", new CommandListener()
		{
			@Override
			public void onResponse(DataManSession sender, CommandResult result)
			{
				if (result.getErrorCode() == ErrorCode.NO_ERROR)
				{
					sendLiveImage(p_imageFormat, p_imageScale, p_jpegQuality, p_bitmapListener);
				}
				else if (p_bitmapListener != null)
				{
					p_bitmapListener.onLiveImage(sender, null);
				}
			}
		});
	}

	/**
	 * Starts the KeepAlive mode
	 *
	 * @param timeoutMs	The amount of time to begin probing the socket if no activity has occurred.
	 */
	public void startKeepAlive(int timeoutMs)
	{
		this.keepAliveEnabled = true;
		// This also changes the timeout of the probe command itself.
		this.responseTimeoutMs = timeoutMs;

		// When not connected, the probe is first armed by the reader once data arrives.
		if (connectionState == ConnectionState.Connected)
		{
			this.cancelIdleTimeout();
			this.scheduleIdleTimeout();
		}
	}

	/**
	 * Stops the KeepAlive mode
	 *
	 */
	public void stopKeepAlive()
	{
		this.keepAliveEnabled = false;

		this.cancelIdleTimeout();
	}
	
	private class BatteryReportTask implements Runnable
	{
		@Override
		public void run()
		{			
			Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level=intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			
			int scaleLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Example: level 45 of scale 100 gives 45; level 3 of scale 4 gives 75.
			int batteryPercent = (int) (((float)level / scaleLevel) * 100f);
			DataManSession.this.sendCommand("SET MOBILE-DEVICE.BATTERY-STATE " + batteryPercent);

			DataManSession.this.logEvent(BatteryReportTask.class.getSimpleName(), "Reporting Battery Percent: " + batteryPercent);
		}

	}			
	
}
