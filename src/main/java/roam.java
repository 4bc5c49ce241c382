import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class roam
    extends MIDlet
    implements CommandListener
{
    public static Display display;
    public static MapCanvas mc;

    Command startCommand;
    Command demoCommand;
    Command exitCommand;

    public roam()
    {
    }

    public void startApp()
    {
	// Static flags outlive a pause, so startApp clears them and a restarted app does not exit or
	// stay still at once.
	Demo.exit = false;
	Demo.still = false;
	// A resume after pauseApp keeps the canvas, its state and a running Demo as they were.
	if (startCommand != null)
	{
	    return;
	}
      
	startCommand = new Command("Start", Command.SCREEN, 1);
	demoCommand = new Command("Demo", Command.SCREEN, 2);
	exitCommand = new Command("Exit", Command.SCREEN, 3);

	mc = new MapCanvas();
	mc.addCommand(startCommand);
	mc.addCommand(demoCommand);
	mc.setCommandListener(this);

	mc.init();
	
	display = Display.getDisplay(this);
	display.setCurrent(mc);

    }

    public void pauseApp()
    {
	Demo.still = true;
    }

    public void destroyApp(boolean unconditional)
    {
    }

    /** Command handling. */
    public void commandAction(Command com, Displayable dis)
    {
	if (com == startCommand)
	{
	    mc.removeCommand(startCommand);
	    mc.removeCommand(demoCommand);
	    mc.addCommand(exitCommand);
	    // Start and Demo both swap the commands for Exit and set state 1. Demo also starts a Demo
	    // thread.
	    mc.state = 1;
	    mc.repaint();
	}
	else if (com == demoCommand)
	{
	    mc.removeCommand(startCommand);
	    mc.removeCommand(demoCommand);
	    mc.addCommand(exitCommand);
	    mc.state = 1;
	    mc.repaint();
	    Demo demo = new Demo();
	    demo.start();
	}
	else if (com == exitCommand)
	{
	    // Setting exit and clearing play before notifyDestroyed tells a running Demo to stop.
	    Demo.exit = true;
	    Demo.play = false;
	    notifyDestroyed();
	}
    }

}
