package lannoto.maps;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// The "Maps" class is the main application class for this MIDlet.
// The MIDlet execution will start at this class when the MIDlet
// is selected using MIDP application manager.
public class Maps extends MIDlet implements CommandListener
{
	Display display;
	MapCanvas canvas;
	Command exitCommand = new Command("Exit",Command.EXIT,1);
	/**
	 * Static so exit() can reach the running MIDlet; it is set in the constructor, and exit()
	 * needs it to be set.
	 */
	static Maps instance;

	public Maps()
	{
		display = Display.getDisplay(this);
		canvas = new MapCanvas(this);
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(this);
		instance = this;
	}
	protected void startApp()
	{
		display.setCurrent(canvas);
	}
	protected void pauseApp() {}
	protected void destroyApp(boolean unconditional)
	{
		try
		{
			MapCanvas.store.closeRecordStore();
		}
		catch (Exception ex)
		{
			System.out.println("Error: " + ex);
		}
	}
	
	public static void exit()
	{
		instance.quit();
	}

	public void quit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if(command == exitCommand)
		{
			// Saving first lets the map reopen at the same center and zoom on the next start.
			canvas.saveState();
			quit();
		}
	}

}
