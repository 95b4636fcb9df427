/*
 * Builds one headless MicroEmulator in the test JVM and starts the game in it for tests. setUp
 * creates the emulator context and Host only once, with record stores kept in memory, and sets the
 * cheat property on every call. start shuts down the previous game's command thread and canvas,
 * resets GameMidlet statics, and can clear the saved records. It then creates the midlet under a
 * new context and calls startApp. key and waitScreen drive the running game from the test thread.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;

// Test helper: MicroEmulator set up in the test JVM (as org.microemu.app.Headless does), and the game started in it.
public class Emulator
{
	/**
	 * Display component with no UI; the emulator context hands it out as its display.
	 */
	static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
	static Host common;

	// Common with its JAD properties settable (as --propertiesjad would give them)//
	static class Host extends Common
	{
		Host(EmulatorContext ctx)
		{
			super(ctx);
			// Replaces jad with an empty property set so setProperty has attributes to write into.
			jad = new JadProperties();
		}

		void setProperty(String name, String value)
		{
			jad.getMainAttributes().putValue(name, value);
		}
	}
	static MIDletContext context;

	static synchronized void setUp(final boolean cheats)
	{
		// Only the first call builds the context and Host; later calls just update the cheat
		// property.
		if (common == null)
		{
			EmulatorContext ctx = new EmulatorContext()
			{
				final InputMethod input = new J2SEInputMethod();
				final DeviceDisplay display = new J2SEDeviceDisplay(this);
				final FontManager fonts = new J2SEFontManager();
				public DisplayComponent getDisplayComponent() { return screen; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return display; }
				public FontManager getDeviceFontManager() { return fonts; }
				public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
				public boolean platformRequest(String url) { return false; }
			};
			common = new Host(ctx);
			List<String> args = new ArrayList<String>();
			args.add("--rms");
			args.add("memory");
			// "--rms memory" keeps record stores in memory instead of on disk.
			common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		}
		// Set on every call, so each start can turn cheats on or off.
		common.setProperty("ENABLE-CHEATS", cheats ? "true" : "false");
	}

	// Starts a fresh game (statics reset); keepRecords keeps s.dat from the last start//
	static GameMidlet start(boolean keepRecords, boolean cheats) throws Exception
	{
		setUp(cheats);
		if (GameMidlet.commandThread != null)
		{
			// Clearing threadRunning and waiting up to a second for the old command thread keeps
			// two games from running at once.
			GameMidlet.threadRunning = false;
			GameMidlet.commandThread.join(1000);
			GameMidlet.commandThread = null;
		}
		if (GameMidlet.instance != null && GameMidlet.instance.gameCanvas != null)
			GameMidlet.instance.gameCanvas.stop();
		GameMidlet.display = null;
		GameMidlet.soundInitialized = false;
		if (!keepRecords)
		{
			// Throws when no store exists yet; that case is ignored.
			try { RecordStore.deleteRecordStore("s.dat"); } catch (Exception e) {}
		}
		context = new MIDletContext();
		// Set on this thread before the GameMidlet is created, so the new midlet is bound to the
		// fresh context.
		MIDletBridge.setThreadMIDletContext(context);
		GameMidlet midlet = new GameMidlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		return midlet;
	}

	static DisplayAccess display(MIDlet m)
	{
		return MIDletBridge.getMIDletAccess(m).getDisplayAccess();
	}

	static void key(MIDlet m, int code) throws Exception
	{
		display(m).keyPressed(code);
		// The pauses give the game's own threads time to see the press and then the release.
		Thread.sleep(60);
		display(m).keyReleased(code);
		Thread.sleep(60);
	}

	// Waits until the midlet shows the screen (and that screen is current)//
	static boolean waitScreen(GameMidlet m, int id, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			// Polls every 20 ms and returns false once ms has passed without a match.
			if (m.screenId == id) return true;
			Thread.sleep(20);
		}
		return false;
	}

	static Displayable current(MIDlet m)
	{
		return display(m).getCurrent();
	}
}
