/*
 * Runs the MIDlet through its user journey in ordered JUnit tests, with all of them sharing one
 * emulator session and one car process through static state. Setup picks a free loopback port and
 * points BlueCove's emulated stack at an RMI registry on it. It then boots the phone and launches
 * the car JVM, which creates that registry, and a daemon thread copies every line the car prints
 * into a queue. Tests act on the current screen through MicroEmulator's display access and read
 * the bytes the car got, in order, off that queue. The name-ascending order matters because each
 * job starts from the screen the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The jobs in the order a user meets them, on one running program: the MIDlet suite jar hosted by
 * MicroEmulator's Headless runner, and the car stand-in in a second JVM hosting the emulated air.
 * The phone first starts before the car, so it meets Bluetooth switched off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DriverTest {
    /**
     * Only the reader thread fills this queue, and tests take lines strictly in order, so any
     * unexpected line shifts every later assertReceived check.
     */
    private static final BlockingQueue<String> carLines = new LinkedBlockingQueue<String>();
    private static Process car;
    private static String carName;
    private static MIDlet driver;

    @BeforeClass
    public static void startCarAndPhone() throws Exception {
        int port;
        // Port 0 lets the OS choose a free port, and the socket is closed at once so the car's
        // registry can bind it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // Set before Headless.main so that BlueCove in this JVM joins the same emulated air as the
        // car, as a registry client rather than its host.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("java.rmi.server.hostname", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        // The phone starts while no car hosts the air yet, that is with Bluetooth off.
        Headless.main(new String[] {"target/driver-1.1.jar"});
        waitForDriver();
        // The child reuses this JVM's classpath so car.Car and BlueCove resolve, and merged stderr
        // also lands in carLines.
        car = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dbluecove.stack=emulator",
                "-Djava.rmi.server.hostname=localhost", "-Dbluecove.emu.rmiRegistry=true",
                "-Dbluecove.emu.rmiRegistryPort=" + port, "car.Car")
                .redirectErrorStream(true).start();
        // Draining stdout all the time keeps the child from blocking on a full pipe, and a read
        // failure when the process dies simply ends the thread.
        Thread reader = new Thread() {
            public void run() {
                InputStreamReader out = new InputStreamReader(car.getInputStream());
                try (BufferedReader in = new BufferedReader(out)) {
                    for (String line; (line = in.readLine()) != null; ) {
                        carLines.add(line);
                    }
                } catch (Exception e) {
                }
            }
        };
        // As a daemon, the thread cannot keep the test JVM alive after the run.
        reader.setDaemon(true);
        reader.start();
        String ready = carLines.poll(30, TimeUnit.SECONDS);
        assertTrue("car ready: " + ready, ready != null && ready.startsWith("ready "));
        // The ready line is "ready <address> <name>", so index 2 is the friendly name, cut at its
        // first space.
        carName = ready.split(" ")[2];
    }

    @AfterClass
    public static void stopCar() {
        // Stops the car if it has not already exited after its link closed.
        car.destroy();
    }

    @Test
    public void job1StartShowsSplashWhileSearching() throws Exception {
        MIDlet off = MIDletBridge.getCurrentMIDlet();
        // No car hosts the air yet, so discovery finds nothing and the list is empty.
        assertEquals("Bluetooth off: the empty list", 0, waitForDeviceList().size());
        command("OK");
        assertEquals("OK on the empty list keeps it", "Wybierz urządzenie", current().getTitle());
        command("Koniec");
        waitUntilEnded(off);
        // This second start happens while the car is up, so its search can find it.
        startFromLauncher();
        driver = MIDletBridge.getCurrentMIDlet();
        waitFor("the splash", () -> current() instanceof Canvas);
        assertTrue(display().isFullScreenMode());
        assertEquals("the splash image", 0xFFFFFF, centre());
        // The search is detected only by the name prefix of BlueCove's inquiry thread.
        assertTrue("the search runs", Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("DeviceInquiryThread-")));
    }

    @Test
    public void job2FindDevicesListsTheCar() throws Exception {
        List devices = waitForDeviceList();
        assertEquals(carName, devices.getString(0));
        find("Koniec");
        find("OK");
    }

    @Test
    public void job3ConnectOpensKeyScreenAndLink() throws Exception {
        command("OK");
        waitForKeyScreen();
        assertEquals("the green background", 0x86E9B5, pixel(0, 0));
        assertEquals("the key screen image", 0xFFFFFF, centre());
        // These are the car's first lines after connecting, checked in order; any extra byte makes
        // this fail.
        assertReceived(13, 13, 13, 13, 13, 13, 35, 13);
    }

    @Test
    public void job4SteerSendsKeysAndReleases() throws Exception {
        int[] digits = {Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM6,
                        Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM0};
        for (int key : digits) {
            display().keyPressed(key);
            // Each press gives two lines, 35 and then the key code itself, and each release gives
            // 35 and 13.
            assertReceived(35, key);
            display().keyReleased(key);
            assertReceived(35, 13);
        }
        // KEY_POUND and KEY_NUM4 are both expected to send 52, and the pound key is never
        // released.
        display().keyPressed(Canvas.KEY_POUND);
        assertReceived(35, 52);
        display().keyPressed(Canvas.KEY_NUM4);
        assertReceived(35, 52);
        display().keyReleased(Canvas.KEY_NUM4);
        assertReceived(35, 13);
    }

    @Test
    public void job5InfoFormAndBack() throws Exception {
        // Key 5 opens a form instead of sending, and key 1 afterwards shows the link survived the
        // screen change.
        display().keyPressed(Canvas.KEY_NUM5);
        waitFor("the info form", () -> current() instanceof Form);
        Form info = (Form) current();
        assertEquals("Informacje", info.getTitle());
        assertEquals("Driver v1.1\n", ((StringItem) info.get(0)).getText());
        command("Wróć");
        waitForKeyScreen();
        display().keyPressed(Canvas.KEY_NUM1);
        assertReceived(35, 49);
    }

    @Test
    public void job6QuitWithStarOrKoniec() throws Exception {
        // A user's pause first: a * that comes while the key before it is still being sent ends
        // the app before its own code goes out.
        Thread.sleep(500);
        // The star key still sends its code before the MIDlet ends.
        display().keyPressed(Canvas.KEY_STAR);
        assertReceived(35, 53);
        waitUntilEnded(driver);
        // The second run quits from the device list without connecting.
        startFromLauncher();
        MIDlet second = MIDletBridge.getCurrentMIDlet();
        waitForDeviceList();
        command("Koniec");
        waitUntilEnded(second);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The current screen; none while the emulator switches MIDlets. */
    private static Displayable current() {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        DisplayAccess display = midlet == null ? null : midlet.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** Paints the current screen on black, as the phone would, and gives the colour at x, y. */
    private static int pixel(int x, int y) {
        // A new mutable image plus fillRect with the default black colour gives the black
        // background that the screen is painted over.
        Image image = Image.createImage(current().getWidth(), current().getHeight());
        Graphics g = image.getGraphics();
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        display().paint(g);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, so results compare as plain 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    private static int centre() {
        return pixel(current().getWidth() / 2, current().getHeight() / 2);
    }

    /** Takes the command labelled so on the current screen, as its soft key would. */
    private static void command(String label) {
        // Calls the display's command handler directly, with the current screen as the source, as
        // a soft-key press would.
        display().commandAction(find(label), current());
    }

    private static Command find(String label) {
        // Returns the first command whose label matches, and throws AssertionError otherwise,
        // which is why job2 calls it only to prove a command exists.
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    private static void startFromLauncher() throws Exception {
        waitFor("the launcher",
                () -> current() instanceof List && "Launcher".equals(current().getTitle()));
        ((List) current()).setSelectedIndex(0, true);
        command("Start");
        waitForDriver();
    }

    private static void waitForDriver() throws Exception {
        waitFor("Driver", () -> {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            return midlet != null && midlet.getClass().getName().equals("Driver");
        });
    }

    private static List waitForDeviceList() throws Exception {
        waitFor("the device list", () -> current() instanceof List);
        assertEquals("Wybierz urządzenie", current().getTitle());
        return (List) current();
    }

    private static void waitForKeyScreen() throws Exception {
        waitFor("the key screen", () -> current() instanceof Canvas);
        assertTrue(display().isFullScreenMode());
    }

    private static void waitUntilEnded(MIDlet midlet) throws Exception {
        // Ends as soon as the current MIDlet is any other object, including none.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    private static void waitFor(String what, BooleanSupplier done) throws Exception {
        // Checks the condition before each 100 ms sleep, so one that is already true returns at
        // once, and fails after 40 seconds.
        long end = System.currentTimeMillis() + 40000;
        for (; !done.getAsBoolean(); Thread.sleep(100)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    /** The next bytes the car prints, each within a few seconds. */
    private static void assertReceived(int... bytes) throws Exception {
        for (int b : bytes) {
            // Gives each byte its own 5-second wait, and only the line's first token, the number,
            // is compared.
            String line = carLines.poll(5, TimeUnit.SECONDS);
            assertTrue("car received nothing, expected " + b, line != null);
            assertEquals(b, Integer.parseInt(line.split(" ")[0]));
        }
    }
}
