/*
 * Runs a Bluetooth link to an OBD adapter on its own thread and turns the adapter's periodic speed
 * replies into travelled distance. run() connects, first bonding if needed and falling back to a
 * socket on channel 1 opened by reflection. It then sends a fixed setup sequence and blocks
 * reading lines, while a main-looper Handler posts the speed request and a watchdog check every
 * commandDelay ms. Each parsed speed reply is integrated over the time since the previous one,
 * scaled by a calibration factor kept in SharedPreferences, and reported through
 * OBDEventsCallback. Connection flags, calibration state and the failed-attempt counter are
 * static, so all instances share them; cancel() clears the flags and closes the socket.
 */
package ralleren.ncs.softmeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.IMessageListener;
import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.softmeter.obd.commands.ObdCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.AdaptiveTimingCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.AvailablePidsCommand_01_20;
import ralleren.ncs.softmeter.obd.commands.protocol.DLCCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.EchoOffCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.LineFeedOffCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.LoadDefaultsCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.ObdResetCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.SelectProtocolCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.TimeoutCommand;
import ralleren.ncs.softmeter.obd.enums.ObdProtocols;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class OBDII_Bluetooth extends Thread  {

	/**
	 * Replaced on each connect() and set to null by cancel(); run() enters the receive loop only
	 * when it is non-null.
	 */
	private BluetoothSocket mmSocket;
	private InputStream mmInStream;
	private OutputStream mmOutStream;
	private BluetoothDevice mmDevice = null;
	private String lastLoggedMsg = "";
	/**
	 * Holds the last string written by sendMessage; a NODATA reply drops the ELM state only when
	 * this equals the speed request.
	 */
	private String lastCommand = "0131";
	/**
	 * Keeps start_receiver looping; cancel() and connection failures clear it, and a cleared flag
	 * also stops run() from entering the loop.
	 */
	private boolean isReceive = true;
	private double metricSpeed = 0.0;
	private long lastSpeedTime = 0;
	/**
	 * Refreshed by every non-empty line read; the watchdog cancels the link once this is more than
	 * 7000 ms old.
	 */
	private long lastOBDResponseTime = 0;
	/**
	 * Running total of calibrated distance for this instance, passed as the third argument of
	 * onDistanceTravelled.
	 */
	private double metricDistance = 0.0;
	/**
	 * Delay in ms used both for re-posting the speed request and for the watchdog re-check.
	 */
	private int commandDelay = 1000;
	/**
	 * Created in run() on the main looper, so speed requests and watchdog checks execute on the
	 * main thread, not on this one.
	 */
	private static Handler messageHandler;
	private Runnable speedCommandRunnable;
	private Runnable watchdogRunnable;
	private OBDEventsCallback bt_callback;	
	private static boolean isConnectionAlive = false;
	private static boolean isConnectedToELM = false;
	protected static SharedPreferences prefs;
	private static final String PREFS_OBD = "OBDPrefs";
	private static boolean isCalibrationMode = false;
	/**
	 * Fraction added on top of each distance step: 0.05 turns a step of 100 into 105.
	 */
	private static float calFactor;
	private static String distanceUnit = "Miles";
	public static ArrayList<Double> calFactors = new ArrayList<>();
	private static int countForUnpair = 0; // Failed connection attempts; the OBD device is unpaired after two
	/**
	 * Built over the socket input on each successful connect and read one line at a time by
	 * start_receiver.
	 */
	BufferedReader bufferedReader;
	private String address;
	
	/**
	 * Does not connect; it overwrites the static distance unit and calibration factor for every
	 * instance, loading the factor from preferences with the current value as default.
	 */
	public OBDII_Bluetooth(Context context,BluetoothDevice device, String distanceUnit )
	{		
		setName("OBD_Bluetooth");
		mmDevice = device;
		OBDII_Bluetooth.distanceUnit = distanceUnit;
		prefs = context.getSharedPreferences(PREFS_OBD, Context.MODE_PRIVATE);
		calFactor = prefs.getFloat("CalFactor", calFactor);	
	}	
	
	 public void setBluetoothConnectionCallback(OBDEventsCallback callback) {
	        bt_callback = callback;
	    }

	/**
	 * Leaves calFactor unchanged; only the mode flag and the collected factor list are reset.
	 */
	protected static void stopCalibration(){		
		isCalibrationMode = false;
		calFactors.clear();		
	}
	
	protected static void enterCalibrationMode() {
		isCalibrationMode = true;
	}
	public static String getDistanceUnit() {
		return distanceUnit;
	}
	/**
	 * The in-memory factor always changes, but it is written to preferences synchronously only
	 * outside calibration mode. prefs is opened here if no instance has been constructed yet.
	 */
	public static void setCalFactor(Context context , float calFactor) {
		
		OBDII_Bluetooth.calFactor = calFactor;
		if(!isCalibrationMode) {
			if(prefs == null) {
				prefs = context.getSharedPreferences(PREFS_OBD, Context.MODE_PRIVATE);
			}
			prefs.edit().putFloat("CalFactor", OBDII_Bluetooth.calFactor).commit();
		}
	}	
		
	public static boolean isCalibrationModeActive() {
		return isCalibrationMode;
	}
	
	/**
	 * Instance getter over a static flag, so it reflects the most recent connection of any
	 * instance.
	 */
	public boolean isConnectionAlive() {
		return isConnectionAlive;
	}
	
	public static boolean isConnectedToELM() {
		return isConnectedToELM;
	}
	
	public static float getCalFactor() {
		return calFactor;
	}
	
	/**
	 * Blocking call made from run(). For an unbonded device it only starts bonding and returns
	 * without opening a socket, so on a fresh instance run() then ends without reading or sending
	 * a status callback.
	 */
	public void connect(){
		
		try {
			// A failure to stop discovery is only reported to the message listeners; the connect
			// continues.
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		} catch (Exception exc) {
					 for( IMessageListener iml : AVL_Service.msg_listeners.values()) {
						    iml.exception("[exception in OBD_bluetooth][connect][" + exc.getMessage() + "]");
								}

		}
		
	try
	{
		
	    synchronized(Thread.currentThread()) {
			try {				    		  
					if(mmDevice.getBondState()==BluetoothDevice.BOND_NONE){
						TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t-\t-\tPairing initiated...");
						mmDevice.createBond();					
						return;
						}
					else{
						// A socket from an earlier connect() is closed before a new one is
						// created.
						if (mmSocket != null){
							mmSocket.close();
							mmSocket = null;
							}
					
						try{
							mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));							 
							mmSocket.connect();
							}
						catch(Exception connectException)
						{
							TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss()+ "\tConnect Error: "+ connectException.getMessage() + "\tCause: " + connectException.getCause());
							if (mmSocket != null) mmSocket.close();
							// Fallback after the service-record attempt fails:
							// createRfcommSocket(int) is called by reflection with channel 1. If
							// its connect throws an IOException, the inner catch below counts a
							// failed attempt.
							mmSocket = (BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(mmDevice,1);
							mmSocket.connect();
						}
			    		  
						// On success the failure counter resets, streams and flags are set, and
						// the setup commands run before run() starts the receive loop.
						if(mmSocket != null) {
									countForUnpair = 0;
									mmInStream = mmSocket.getInputStream();
									mmOutStream = mmSocket.getOutputStream();	
									address = mmDevice.getAddress();
									isConnectionAlive = true;
									isReceive = true;				
									bufferedReader =  new BufferedReader(new InputStreamReader(mmInStream, StandardCharsets.UTF_8));
									initializeOBD();
									
								}
						
						else {
							 isConnectionAlive = false;
							 // The counter is static and reset after unpairing, so every second
							 // consecutive failure removes the bond and the next attempt starts by
							 // pairing again.
							 countForUnpair++;
							 if(countForUnpair >= 2) {
								 countForUnpair = 0;
								unpairDevice(mmDevice);
							 }
						        bt_callback.onConnectionStatusChange(false, false,mmDevice);
						        return;
								
							} 
						
	}
}
				catch (IOException e)	{
					// Reached when closing the old socket or the fallback connect fails; isReceive
					// is cleared so run() skips the receive loop.
					e.printStackTrace();
					countForUnpair++;
					 if(countForUnpair >= 2) {
						 countForUnpair = 0;
						 unpairDevice(mmDevice);
					 }
					 isConnectionAlive = false;
					 isReceive = false;
				        bt_callback.onConnectionStatusChange(false, false,mmDevice);		
				        TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\tIOError: "+ e.getMessage()+ "\tCause: " + e.getCause());
					}	
			
			// This pause follows a success or an IOException, but not the early return after
			// starting a bond.
			Thread.sleep(100);
			}
		}
		catch (Exception connectException) 	{
			// Other exceptions, such as a reflection failure or an interrupted sleep, mark the
			// link lost but do not count toward unpairing.
			connectException.printStackTrace();	
			 isConnectionAlive = false;
			 isReceive = false;
		        bt_callback.onConnectionStatusChange(false, false,mmDevice);
		        TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\tException: "+ connectException.getMessage() + "\n\tCause: " + connectException.getCause());
					}
			}
	
	/**
	 * Sends the setup commands in a fixed order, each through ObdCommand.run on the raw streams,
	 * with a log line and a 100 ms pause after each. Protocol selection is set to automatic before
	 * the supported-PID query.
	 */
	private void initializeOBD() {
		try
		{
			ObdCommand obd = new ObdResetCommand();
			obd.run(mmInStream, mmOutStream);			
			TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss()+ "\t"+metricSpeed+"\t"+metricDistance+"\t"+obd.getName()+" -- "+obd.getFormattedResult());
			Thread.sleep(100);
		
	    	obd = new LoadDefaultsCommand();
	        obd.run(mmInStream, mmOutStream);	        
	        TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss()+ "\t"+metricSpeed+"\t"+metricDistance+"\t"+obd.getName()+" -- "+obd.getFormattedResult());
	        Thread.sleep(100);
	                                         
	        obd = new EchoOffCommand();
	        obd.run(mmInStream, mmOutStream);		
	        TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss()+ "\t"+metricSpeed+"\t"+metricDistance+"\t"+obd.getName()+" -- "+obd.getFormattedResult());
	        Thread.sleep(100);
	        
	        obd = new DLCCommand(false);
	        obd.run(mmInStream, mmOutStream);	
	        TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss()+ "\t"+metricSpeed+"\t"+metricDistance+"\t"+obd.getName()+" -- "+obd.getFormattedResult());
	        Thread.sleep(100);
	        
	        obd = new LineFeedOffCommand();	
	        obd.run(mmInStream, mmOutStream);	
	        TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss()+ "\t"+metricSpeed+"\t"+metricDistance+"\t"+obd.getName()+" -- "+obd.getFormattedResult());
	        Thread.sleep(100);
	        
	        obd = new AdaptiveTimingCommand(1);
	        obd.run(mmInStream, mmOutStream);
	        TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss()+ "\t"+metricSpeed+"\t"+metricDistance+"\t"+obd.getName()+" -- "+obd.getFormattedResult());
	        Thread.sleep(100);
	        
	        obd = new TimeoutCommand(99);
	        obd.run(mmInStream, mmOutStream);        
	        TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss()+ "\t"+metricSpeed+"\t"+metricDistance+"\t"+obd.getName()+" -- "+obd.getFormattedResult());
	        Thread.sleep(100);
		
			obd = new SelectProtocolCommand(ObdProtocols.AUTO);
			obd.run(mmInStream, mmOutStream);	
			TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss()+ "\t"+metricSpeed+"\t"+metricDistance+"\t"+obd.getName()+" -- "+obd.getFormattedResult());
		    Thread.sleep(100);
	        
	        obd = new AvailablePidsCommand_01_20();	 
	        obd.run(mmInStream, mmOutStream);
	        TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss()+ "\t"+metricSpeed+"\t"+metricDistance+"\t"+obd.getName()+" -- "+obd.getFormattedResult());	
       
		} catch (IOException e) {
			// An IOException marks the link dead, which also keeps run() out of the receive loop;
			// other exceptions are only reported to listeners and leave the flags as they were.
			e.printStackTrace();

			 isConnectionAlive = false;
			 isReceive = false;
			 bt_callback.onConnectionStatusChange(false, false,mmDevice);
			 TaxiPlexer.WriteinLogFile("OBD", "IOException : "+ e);
	
			} catch (Exception e) {
		   	      LogExceptionMSG("[exception in OBD_Bluetooth][Connect][" + e.getMessage() + "]");
			}

	}	
	
	
	
	
	
	/**
	 * The handler and both runnables are created before connect(), so cancel() can remove them
	 * whatever happens. After a good connect the timestamps are seeded, the first watchdog check
	 * and speed request are queued, (true,false) is reported and this thread blocks in the
	 * receiver.
	 */
	public void run(){
	currentThread().setName("OBD_Receiver");
	messageHandler = new Handler(Looper.getMainLooper());
	speedCommandRunnable = () -> sendMessage(ObdCommand.getSpeed);
	// removeCallbacks before re-posting keeps only one watchdog queued; with the default 1000 ms
	// delay, silence longer than 7 s is caught within about a second.
	watchdogRunnable = () -> {
			 if ((System.currentTimeMillis() - lastOBDResponseTime) > 7000) {
				 TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t-\t-\t-\t Watchdog Timer Reached");
				 cancel();
			 } else {
				 messageHandler.removeCallbacks(watchdogRunnable);
				 messageHandler.postDelayed(watchdogRunnable, commandDelay);
			 }
		};		
		connect();
		
		try{
			if (mmSocket != null && isReceive) {
			
			// Both timestamps start now, so the watchdog allows a full 7 s and the first distance
			// interval begins here.
			lastOBDResponseTime = lastSpeedTime = System.currentTimeMillis();							
			messageHandler.postDelayed(watchdogRunnable,commandDelay);
			messageHandler.postDelayed(speedCommandRunnable, commandDelay);					
			bt_callback.onConnectionStatusChange(true, false, mmDevice); // Connected to OBD device
			TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t"+metricSpeed+"\t"+metricDistance+"\tCheck Engine State");
			
			start_receiver();
			
				} 
			}
		catch (Exception e) {
			e.printStackTrace();
			LogExceptionMSG("[exception in OBD_Bluetooth][run][" + e.getMessage() + "]");
			}	
		}
	
	private void start_receiver(){
		
			// readLine blocks; null or empty lines are skipped without re-posting the speed
			// request, so a silent adapter is ended by the watchdog after 7 s.
			while(isReceive)
			{
			
				try {	
					
					String data = bufferedReader.readLine();					
					if (data != null && !data.isEmpty()){							
						lastOBDResponseTime = System.currentTimeMillis();
						// The first "1:" becomes "41", then whitespace, ">", ".", "0:" and BUSINIT
						// are removed: "AB CD.>" becomes "ABCD".
						String reply = data.replaceFirst("1:", "41")
				              .replaceAll("\\s","")
				              .replaceAll("(>)|(BUS INIT)|(BUSINIT)|(\\.)|(0:)", "");
						isConnectionAlive = true;
						Log.d("Bytes from OBD",reply);
				
						// Only all-hex replies are parsed as data; text replies such as NODATA go
						// to the else branch below.
						if(reply.matches("([0-9A-F])+"))
						{	
							List<Integer> buffer = new ArrayList<Integer>();		
							int start = 0; 
							// Splits the reply into bytes two digits at a time, so an odd trailing
							// digit is dropped: "A1B2C3" gives 0xA1, 0xB2, 0xC3.
							for(int x = 2; x <= reply.length(); x=x+2){
								buffer.add(Integer.decode("0x" + reply.substring(start, x)));
								start = x;								
							}					
						
							if (reply.startsWith(ObdCommand.speed)){ // speed								
								// The third byte is the speed; for the example above it is 0xC3 =
								// 195.
								double speed = buffer.get(2);							
								long curTime = System.currentTimeMillis();								
								
								// On the first speed reply after the ELM state was lost,
								// (true,true) is reported. If the last speed reply was more than 7
								// s ago, the interval is clamped to 1 s, so a 20 s gap counts as
								// 1000 ms.
								if(!isConnectedToELM){
									bt_callback.onConnectionStatusChange(true, true, mmDevice);
									if(curTime - lastSpeedTime > 7000) {
										lastSpeedTime = curTime - 1000;
									}
									
								}
								isConnectedToELM = true;
							
								// a lower reading is averaged with the previous speed for the distance calculation
								if (speed < metricSpeed)
									metricSpeed = (metricSpeed + speed) / 2;
								else
									metricSpeed = speed;

								double distance = 0;
								
								// Worked example: previous 60 and new 40 average to 50. Over 2000
								// ms this gives 0.28 × 50 × 2 = 28, and a calFactor of 0.1 adds
								// 2.8 for 30.8.
								if (metricSpeed > 0)
									distance = (0.28 * metricSpeed) * ((curTime - lastSpeedTime) / 1000.0);
								 distance+=(calFactor * distance); // apply calibration factor
								lastSpeedTime = System.currentTimeMillis();
								metricDistance += distance;	
								// The raw speed is stored again, so the next averaging compares
								// against this reading and not against the averaged value.
								metricSpeed = speed;
								// The callback fires on every speed reply, even when distance is
								// 0; the log line is written only for positive steps.
								bt_callback.onDistanceTravelled(distance,speed,metricDistance);
								if(distance > 0){
									TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t"+speed+"\t"+ (String.format(Locale.US,"%.2f", metricDistance )));
								}
							}							
						
							else if (reply.startsWith(ObdCommand.supportedPIDs)) // supported PIDs
									{
										try {
									// Used only for the debug log: the four bytes after the first
									// four hex digits, each in binary without leading zeros (0x08
									// gives "1000"). A reply shorter than 12 digits throws and is
									// caught here.
									String binaryFormat1 = Integer.toBinaryString(Integer.parseInt(reply.substring(4, 6), 16));
									String binaryFormat2 = Integer.toBinaryString(Integer.parseInt(reply.substring(6, 8), 16));
									String binaryFormat3 = Integer.toBinaryString(Integer.parseInt(reply.substring(8, 10), 16));
									String binaryFormat4 = Integer.toBinaryString(Integer.parseInt(reply.substring(10, 12), 16));
											
									Log.d("Bytes from OBD",binaryFormat1+binaryFormat2+binaryFormat3+binaryFormat4);
									}
									 catch (Exception e) {
										 e.printStackTrace();
			                         }
									
									} else {
										//unsupported command
										TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t~\t~\t~\t" + reply );
									}	

							// Every hex reply re-posts the speed request, so the next request
							// follows a reply instead of a fixed clock.
							if (speedCommandRunnable != null) {
								messageHandler.removeCallbacks(speedCommandRunnable);
							}
							messageHandler.postDelayed(speedCommandRunnable, commandDelay);
								} else {						
									// SEARCHING is ignored; other status responses are handled, logged and the speed request is re-sent
									if (!reply.equalsIgnoreCase("SEARCHING")) {
									
									if (reply.equalsIgnoreCase("UNABLETOCONNECT") || reply.equalsIgnoreCase("CANERROR")){  
										
										// The (true,false) callback is sent only when the ELM
										// state actually changes.
										if (isConnectedToELM) bt_callback.onConnectionStatusChange(true, false, mmDevice);
										isConnectedToELM = false;
									} else if (reply.equalsIgnoreCase("NODATA")){
										if(isConnectedToELM && lastCommand.equals(ObdCommand.getSpeed)){
											bt_callback.onConnectionStatusChange(true, false, mmDevice);
											isConnectedToELM = false; ///no data found
										}
						
									} else if (reply.equalsIgnoreCase("STOPPED")){//stop and go
										// Each STOPPED reply adds 500 ms to the polling and
										// watchdog interval, up to 3.5 s, half the watchdog's 7 s
										// window. Nothing here reduces it again.
										commandDelay = Math.min(commandDelay + 500, 3500); 										
									}
									
								// Consecutive identical status replies are logged once.
								if (!reply.equalsIgnoreCase(lastLoggedMsg)){
									TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t-\t-\t-\t"+ reply);
									lastLoggedMsg = reply;
								}
								messageHandler.removeCallbacks(speedCommandRunnable);
								messageHandler.postDelayed(speedCommandRunnable, commandDelay);								
									}
							} 								
					}
					
				} catch (IOException ioe) {
					// A read failure closes the link, reports (false,false) and leaves the loop;
					// the listener message is the text before the first comma, or "disconnected"
					// if there is none.
					this.cancel();
					bt_callback.onConnectionStatusChange(false, false, mmDevice);
					LogExceptionMSG("OBD " + (ioe.getMessage() != null && ioe.getMessage().length() > 0 ? ioe.getMessage().split(",")[0] : "disconnected"));
					break;
				} catch (Exception e) {
					// Other exceptions are reported and the loop keeps reading.
					LogExceptionMSG("[exception in OBD_Bluetooth]\n["+e.getMessage()+ "]");	
				}
				
				}
			// Runs however the loop ends, so queued runnables are removed and the socket is
			// closed.
			cancel();
			}		
	
	/**
	 * Converts a hex string to binary without leading zeros: "0A" gives "1010".
	 */
	String hexToBinary(String sHex) {
        return Integer.toBinaryString(Integer.parseInt(sHex, 16));
}
	
	/**
	 * Called on the main thread by speedCommandRunnable. It writes the command plus a carriage
	 * return, locking on the output stream, and updates lastCommand only after the write succeeds.
	 * Any failure cancels the link and reports (false,false).
	 */
	public void sendMessage(String msg) {
		try{
			
			synchronized (mmOutStream) {
				mmOutStream.write((msg+"\r").getBytes());
			}
			
			lastCommand = msg;
			 Log.d("Bytes to OBD",msg);
			
		} catch (Exception e) {
			this.cancel();
			bt_callback.onConnectionStatusChange(false, false, mmDevice);			
		}	
	}

	/**
	 * Forwards the message to every registered listener.
	 */
	private void LogExceptionMSG(String exceptionMsg)
    {
		for (IMessageListener listener : AVL_Service.msg_listeners.values()) {
			listener.exception(exceptionMsg);
			}       
    }

	/**
	 * Can be called from the main thread (watchdog, sendMessage) or the receiver thread. Closing
	 * the socket makes a blocked readLine throw, which ends start_receiver. A failure while
	 * closing only drops the socket reference.
	 */
	public void cancel() {
		try {	
			isConnectedToELM = false;
			isConnectionAlive = false;
			isReceive = false;
			try{
				if(speedCommandRunnable != null) {
				messageHandler.removeCallbacks(speedCommandRunnable);}
				if(watchdogRunnable != null) {
				messageHandler.removeCallbacks(watchdogRunnable);}
				if (mmSocket != null) {
				mmSocket.close();
				mmSocket = null;
				}		
			} catch(Exception e) {
				
				mmSocket = null;
				
			}
			interrupt();
		
		} catch (Exception e) {
			e.printStackTrace();	
			}
		}	
	
	  public String getAddress() {
	      return address;
	   }
	
/**
 * Passes the PIN as UTF-8 bytes and confirms pairing; any exception is only printed.
 */
public void  setpin(String pinnumber){
	try
	{
	
			mmDevice.setPin(pinnumber.getBytes(StandardCharsets.UTF_8));
			mmDevice.setPairingConfirmation(true);
		
	}
	
	catch(Exception e)
	{
		e.printStackTrace();
	}
}
	
/**
 * Any exception is only printed.
 */
public void confirmPairing() {
	try
	{
		
		mmDevice.setPairingConfirmation(true);
		
	}
	
	catch(Exception e)
	{
		e.printStackTrace();
	}
}

/**
 * removeBond is invoked by reflection; a failure is logged and not rethrown.
 */
protected void unpairDevice(BluetoothDevice device) {	
	try {
		 TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss() + "\t-\t-\tun-pairing initiated...");
		 Method m = device.getClass().getMethod("removeBond");
		 m.invoke(device);	 
		}
	catch (Exception e) { 
		 TaxiPlexer.WriteinLogFile("OBD", AVL_Service.get_HHMMSSsss()+ "\tException [unpairDevice]: "+ e.getMessage()+ "\tCause: " + e.getCause());
		} 
	}

/**
 * (true,false) is sent when the socket and setup are done or ELM data is lost, (true,true) on the
 * first speed reply, and (false,false) on any failure or disconnect.
 */
public interface OBDEventsCallback{
    void onConnectionStatusChange(boolean connectedToOBD, boolean connectedToELM, BluetoothDevice connectedDevice);
    /**
     * Receives the calibrated step distance, the raw speed of that reply and the running total.
     */
    void onDistanceTravelled( double distTravelled, double speed,double distance);
	  
}
}
