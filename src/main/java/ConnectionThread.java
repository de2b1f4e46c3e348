/*
 * Opens a Bluetooth stream to the given URL on its own thread and keeps writing the driver's
 * current command byte to it. It shares chr, sent, quit and stopSending with the key handlers,
 * which write them on the UI thread, and it ends the app once quit is 1.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

class ConnectionThread extends Thread {
    private final String url;
	private final Driver driver;

	ConnectionThread(Driver driver,String url) {
		this.driver = driver;
		this.url = url;
	}

	public void run() {
		StreamConnection streamConnection = null;
		try {
			Driver.log(driver, "Connecting to server by url: " + url);
			// The url is a connection URL taken from a discovered service record.
			streamConnection = (StreamConnection) Connector.open(url);
			Driver.log(driver, "Bluetooth stream open.");

			OutputStream os = streamConnection.openOutputStream();
			Driver.log(driver, "Start echo loop.");

	                // Six copies of the starting chr are sent before the loop, each flushed at
	                // once: 13 unless a key has already changed it.
	                os.write(driver.chr);
	                os.flush();
	                os.write(driver.chr);
	                os.flush(); 
	                os.write(driver.chr);
	                os.flush();
                        os.write(driver.chr);
	                os.flush();
                        os.write(driver.chr);
	                os.flush();
                        os.write(driver.chr);
	                os.flush();
                        // quit is checked here too, so a star press during the first burst ends
                        // the app before the loop.
                        if (driver.quit==1)
                        {
                          driver.destroyApp(true);
                          driver.notifyDestroyed();
                        };
			// Polls the shared fields with no pause. Each reset of sent by a key event sends one '#'
			// (0x23) plus chr.
			while (driver.stopSending==0) {
                                if(driver.sent==0)
                                {
                                  // sent is set before writing, so a key event during the write
                                  // queues another send and is not lost.
                                  driver.sent=1;
                                  os.write(0x23);
		                  os.flush();
                                  os.write(driver.chr);
		                  os.flush(); 
                                  if (driver.quit==1)
                                  {
                                   driver.destroyApp(true);
                                   driver.notifyDestroyed();
                                  };
                		}
			}
			// keep the connection open
			while (true) {
			}
		} catch (IOException e) {
			Driver.log(driver, "Connection error: " + e.getMessage());
		} finally {
			// Reached only after an IOException, since the loop above never ends. streamConnection
			// is null when Connector.open itself failed.
			if (streamConnection != null) {
			    try { streamConnection.close(); } 
			    catch (IOException e) { }
			}
		}
	}

}
