import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Runs the whole app: Bluetooth device discovery, SPP service search, and key-driven screens whose
 * key state is read by ConnectionThread.
 */
public class Driver extends MIDlet implements CommandListener
                                              , DiscoveryListener {
    
	private Command infoCommand = new Command("Info", Command.SCREEN, 2);
    private Command exitCommand = new Command("Koniec", Command.EXIT, 2);
    private Command anulujCommand = new Command("Wróć", Command.EXIT, 2);
    private Command zapiszCommand = new Command("Zapisz", Command.SCREEN, 2);
    private Command okCommand = new Command("OK", Command.SCREEN, 2);
    private Command onCommand = new Command("OK", Command.SCREEN, 2);
    private Form tbox;
    private Form config;
    private Display scrn;
    private Timer timer;
    private RunTimerTask1 tt1;
    private char konfiguruj;
    public LocalDevice local = null;
    /**
     * Character sent to the car. It is 13 (carriage return) while no key is held and an ASCII
     * digit while a key is down; keyReleased restores 13.
     */
    int chr=13;
    /**
     * ConnectionThread keeps sending while this is 0. Nothing here ever changes it.
     */
    int stopSending=0;
    /**
     * Send flag: 0 means the current chr has not been sent yet. Each key handler sets it to 0 and
     * the connection thread sets it to 1 after sending. Volatile, so the connection thread sees
     * the key thread's writes, and chr and quit written before it.
     */
    volatile int sent=0;
    /**
     * Set to 1 by the star key. The next timer run or send step then ends the app.
     */
    int quit=0;
    
    /* Debugging only */
    static final boolean DEBUG = false;  
    static final String  DEBUG_address = "0123456789AB"; 
    /* Debugging only */

    /* This is the SPP UUID */
    protected UUID uuid = new UUID(0x1101);

    /* Inquiry mode, see DiscoveryAgent */
    protected int inquiryMode = DiscoveryAgent.GIAC;

    /* Connection options, see ServiceRecord */
    protected int connectionOptions = ServiceRecord.NOAUTHENTICATE_NOENCRYPT;

    /* Stop token */
    protected int stopToken = 255;
    /**
     * Opened or created in startApp. Closed in destroyApp, and both closed and deleted by the
     * Zapisz command.
     */
    private RecordStore rs = null;
    static final String REC_STORE = "nazwy";
    /* List of devices that have been found */
    protected Vector deviceList = new Vector();
    
    public Driver() 
    {
  	config = new Form ("Informacje");
  	config.append("Driver v1.1\n");
        config.append("Jan Nowak\n");
        config.append("jan.nowak@mail.example\n");
        config.append("Aplikacja przeznaczona do zdalnego sterowania samochodem poprzez Bluetooth\n\n ");
        config.append("07.2009");
  	config.addCommand(anulujCommand);
        config.setCommandListener(this);
        if (konfiguruj == 1) {scrn.setCurrent(config);}
    }


  //------------------------------------------------------------------------
  // startApp - called when the MIDlet is started.
  //------------------------------------------------------------------------
  public void startApp() {
        try {
            // Failures are ignored, so rs may stay null. The later close calls are wrapped in
            // catch blocks for that reason.
            rs = RecordStore.openRecordStore(REC_STORE, true);
        } catch (Exception e) {}         
        makeInformationAreaGUI();
        boolean bluetoothOff = false;
        try {
            // Starts before scrn is set. The inquiry callback therefore calls Display.getDisplay
            // itself instead of using scrn.
            startDeviceInquiry();
        } catch (Throwable t) { bluetoothOff = true; }
        scrn = Display.getDisplay(this);  
        MyCanvas canvas = new MyCanvas(this);
        canvas.setFullScreenMode(true);
        scrn.setCurrent(canvas);   
        timer = new Timer(); 
        tt1 = new RunTimerTask1(this);
        // The task is cancelled right after scheduling. Should the timer fire first, the task does
        // nothing, since konfiguruj is 0; it only acts when key 5 calls run() on the key thread.
        timer.schedule(tt1, 1, 300);
        tt1.cancel();
        // Bluetooth could not start (switched off): no inquiry callback will come, so the empty
        // device list is shown at once, where Koniec ends the app.
        if (bluetoothOff) { inquiryCompleted(DiscoveryListener.INQUIRY_ERROR); }
      }

  //------------------------------------------------------------------------
  // pauseApp - called when the MIDlet is paused, e.g. when a cell call comes in.
  //------------------------------------------------------------------------
  public void pauseApp()
  {
  }    

  //------------------------------------------------------------------------
  // destroyApp - called when the MIDlet is destroyed, e.g. when "Exit" is called.
  //
  // Unconditional - whether we do an unconditional destroy.
  //------------------------------------------------------------------------
  public void destroyApp( boolean unconditional )
  {
      try {
            rs.closeRecordStore();
        } catch (Exception e) {}
  }

    /**
     * Start up a search for devices.
     * The devices found are returned on the deviceDiscovered method.
     */
    private void startDeviceInquiry() {
    	try {
    		log("Uruchamianie ...");
    		// Results arrive asynchronously through deviceDiscovered and inquiryCompleted.
    		getAgent().startInquiry(inquiryMode, this);
    	} catch (Exception e) {
    		log(e);
    	}
    }

    /**
     * Callback for device search.
     * Save the device in the list.
     * @see #deviceList
     */
    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        	log("Znalezione urządzenia: (" + getDeviceStr(device) + ")");
        	// Devices are kept in discovery order. The index in the selection List matches this
        	// order.
        	deviceList.addElement(device);
    }

    /**
     * Called when the device search has finished; shows the list of
     * found devices to choose from.
     */
    public void inquiryCompleted(int discType) {
	log("Wyszukiwanie zakończone. Wybierz urządzenie z listy.");
    	makeDeviceSelectionGUI();
    }

    /**
     * Start a service search on the given device.
     * The results will be handled in servicesDiscovered callback.
     * @see #servicesDiscovered(int, javax.bluetooth.ServiceRecord[])
     */
    private void startServiceSearch(RemoteDevice device) {
    	try {
            log("Konfiguracja SPP ..." + getDeviceStr(device));
            UUID[] uuids = new UUID[]{uuid}; 
            // A null attribute set requests only the default attributes, which is enough for
            // getConnectionURL.
            getAgent().searchServices(null, uuids, device, this);
        } catch (Exception e) {
        	log(e);
        }
    }

    /** 
     * Callback for service search.
     *
     * <p>Opens a connection to every found service.
     *
     * @param     transID    ID of search transaction
     * @param     records    array of ServiceRecord of found services
     *
     * @see #startServiceSearch(RemoteDevice)
     */
    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        log("OK");
        // Each matching record gets its own ConnectionThread, so several SPP services on one
        // device are all driven at once.
        for (int i = 0; i < records.length; i++) {
        	String serverUrl = records[i].getConnectionURL(connectionOptions,
        			false);
        	handleConnection(serverUrl);
        }
    }

    /**
     * Callback for service search, the error code is logged.
     *
     * @see #startServiceSearch(javax.bluetooth.RemoteDevice)
     */
    public void serviceSearchCompleted(int transID, int respCode) {
        String message = null;

        // Codes without a case leave message null. The concatenation then logs the text "null".
        switch (respCode) {
        case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
            message = "";
            break; 

        case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
            message = "Anulowano!";
            break; 
	    
        case DiscoveryListener.SERVICE_SEARCH_ERROR:
            message = "Nastąpił błąd!";
            break; 

        case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
            message = "Nie znaleziono urządzeń!";
            break; 
	    
        case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
            message = "Nie można ustanowić połączenia";
            break; 

        default:
            break; 
        }

        log(message + "");
    }
    /**
     * Handles discovered connection by start new thread for this 
     * connection.
     */
    private void handleConnection(String url) {
    	ConnectionThread thread = new ConnectionThread(this, url);
    	thread.start();
    }
   
    //------------------------------------------------------------------------
    // Information area; currently does nothing.
    //------------------------------------------------------------------------
    private void makeInformationAreaGUI() 
    {
    }

    /**
     * Create GUI for selection of bluetooth device. 
     */
    private void makeDeviceSelectionGUI() {
        final List devices = new List("Wybierz urządzenie", List.IMPLICIT);
    	for (int i = 0; i < deviceList.size(); i++) {
    		devices.append(getDeviceStr((RemoteDevice) deviceList.elementAt(i)),
                null);
    	}
        devices.addCommand(exitCommand);
        devices.addCommand(okCommand);
        devices.setCommandListener(new CommandListener() {
	    public void commandAction(Command c, Displayable s) {
		if( c == okCommand && devices.getSelectedIndex() != -1) {
		// The key canvas is shown before the service search starts, so key presses already update
		// chr while the connection opens.
		KeyCanvas keyCanvas = new KeyCanvas(Driver.this);
                keyCanvas.setFullScreenMode(true);
    	        scrn.setCurrent(keyCanvas);
                makeInformationAreaGUI();            
		// The List index maps straight onto deviceList because both are filled in the same order.
		startServiceSearch((RemoteDevice)deviceList
		    .elementAt(devices.getSelectedIndex()));
		}
                if( c == exitCommand ) {
		  destroyApp(true);
                  notifyDestroyed();
                }
	    }
       });

        Display.getDisplay(this).setCurrent(devices);
    }

    /**
     * Logging is disabled; messages are discarded.
     */    
	private synchronized void log(String s) {
	}

    /**
     * Log the message of an exception.
     */
    private void log(Throwable t) {
    	log(t.getMessage());
    }

    /**
     * Lets the connection thread write to the log.
     */
    static void log(Driver driver, String s) {
    	driver.log(s);
    }

	
    /**
     * Get the discovery agent object
     */
    	
    private DiscoveryAgent getAgent() {
   	    try {
    		return LocalDevice.getLocalDevice().getDiscoveryAgent();
    	} catch (BluetoothStateException e) {
    		// The checked exception becomes an Error. startApp catches it as a Throwable.
    		throw new Error(e.getMessage());
    	}
    }
    
	private String getDeviceStr(RemoteDevice rd) {
		return getFriendlyName(rd);
	}
        private String getFriendlyName(RemoteDevice rd) {
        	try {
				// false uses the cached name when one exists instead of always asking the device
				// again. Failure falls back to fixed text.
				return rd.getFriendlyName(false);
			} catch (IOException e) {
				return "brak przyjaznej nazwy";
			}
        }

        //------------------------------------------------------------------------
        // commandAction for the form command buttons
        //------------------------------------------------------------------------
        public void commandAction(Command c, Displayable s) 
        {

            if (c == exitCommand) {
                destroyApp( true );
                notifyDestroyed();
            }
            else if (c == infoCommand) {
            }
            else if (c == anulujCommand) {
                KeyCanvas keyCanvas = new KeyCanvas(this);
                scrn.setCurrent(keyCanvas);
                keyCanvas.setFullScreenMode(true); }
            else if (c == zapiszCommand) {
                try {
                // The store must be closed before deleteRecordStore can remove it.
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(REC_STORE);}
                catch (Exception e) {} 
                KeyCanvas keyCanvas = new KeyCanvas(this);
                scrn.setCurrent(keyCanvas);
                keyCanvas.setFullScreenMode(true);  }
            else if ( c== onCommand) {
                scrn.setCurrent(tbox);
            }

            
      }

/**
 * Key canvas. Presses set the shared Driver fields that ConnectionThread sends.
 */
public static class KeyCanvas extends Canvas  {
    public char kierunek;
    public Display scrn;
    public Driver Driver_2;
    private final Driver driver;
        
    public KeyCanvas(Driver driver) {
        this.driver = driver;
        kierunek=0;
    }
        public void paint(Graphics g) { 
            Image img1;
 	    // Clears the whole canvas to one colour before the centred menu image is drawn.
 	    g.setColor(134,233,181);
	    g.fillRect(0,0,getWidth(),getHeight());
            try { img1 = Image.createImage("/menu.jpg"); }
                catch( IOException e ) { throw new RuntimeException( "Unable to load Image: " + e ); }
	    g.setColor( 0xFF,0xFF,0xFF ) ;
            // The TOP|LEFT offsets centre the image only if it is 160 by 200 pixels.
            g.drawImage(img1,getWidth()/2-80,getHeight()/2-100,Graphics.TOP | Graphics.LEFT);
	    g.setColor(180,255,255);
        }

    public void keyPressed(int keyCode) {
        // The codes are ASCII digits: 49 is '1' and 57 is '9'. Setting sent to 0 queues exactly one
        // send of the new value.
        if( keyCode == Canvas.KEY_NUM1) { driver.chr=49; driver.sent=0; };
        if( keyCode == Canvas.KEY_NUM2) { driver.chr=50; driver.sent=0; };
        if( keyCode == Canvas.KEY_NUM3) { driver.chr=51; driver.sent=0; };
        // Key 4 only requeues a send. chr keeps its current value, which is 13 after a release.
        if( keyCode == Canvas.KEY_NUM4) { driver.sent=0;};
        // Runs the timer task synchronously. It either exits when quit is 1 or shows the info form.
        if( keyCode == Canvas.KEY_NUM5) { driver.konfiguruj=1; driver.tt1.run(); };
        if( keyCode == Canvas.KEY_NUM7) { driver.chr=55; driver.sent=0; };
        if( keyCode == Canvas.KEY_NUM8) { driver.chr=56; driver.sent=0; };
        if( keyCode == Canvas.KEY_NUM9) { driver.chr=57; driver.sent=0; };
        if( keyCode == Canvas.KEY_NUM0) { driver.chr=48; driver.sent=0; };
        // Pound sends '4' (52) and star sends '5' (53). Keys 4 and 5 themselves do other things.
        if( keyCode == Canvas.KEY_POUND) { driver.chr=52; driver.sent=0; driver.chr=52; };
        if( keyCode == Canvas.KEY_STAR) { driver.chr=53; driver.quit=1; driver.sent=0; };
        if( keyCode == Canvas.KEY_NUM6) { driver.chr=54; driver.sent=0; };
    }
    
    public void keyReleased(int keyCode) {
        kierunek=0;
        driver.konfiguruj=0;
        // sent is set to 0 so the release is sent as 13. This tells the car the key is no longer
        // held.
        driver.chr=13; driver.sent=0;
    }
       
} // end of KeyCanvas


public static class MyCanvas extends Canvas  {
	    private final Driver driver;
        
    public MyCanvas(Driver driver) {
        this.driver = driver;}
    
       public void paint(Graphics g) {
          Image img;
          try { img = Image.createImage("/driv.jpg"); }
          catch( IOException e ) { throw new RuntimeException( "Unable to load Image: " + e ); }
	  g.setColor( 0xFF,0xFF,0xFF ) ;
          // TOP|LEFT anchor with 64-pixel offsets centres a 128 by 128 image.
          g.drawImage(img,getWidth()/2-64,getHeight()/2-64,Graphics.TOP | Graphics.LEFT);
          g.setColor(0, 0, 0);
       }
}

    private static class RunTimerTask1 extends TimerTask {
	private final Driver driver;
        
    private RunTimerTask1(Driver driver) {
        this.driver = driver;}
	 
        public final void run() {
        // quit is 1 only after the star key was pressed. In that case the task ends the app instead
        // of showing the form.
        if (driver.quit==1) {driver.destroyApp(true);
		  driver.notifyDestroyed();}
        else if (driver.konfiguruj==1) { driver.scrn.setCurrent(driver.config); driver.tt1.cancel();}
        
        }}
}
