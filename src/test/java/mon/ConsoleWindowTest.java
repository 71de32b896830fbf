/*
 * Starts the program inside this JVM with --console and checks that the only open frame is Kawa's
 * GuiConsole.
 */
package mon;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** --console opens Kawa's own console window instead of the main window. */
public class ConsoleWindowTest
{
    @Test
    public void consoleOptionOpensKawasConsole() throws Exception
    {
        // The class path is set to the jar before main runs.
        System.setProperty("java.class.path", "nicemon.jar");
        NiceMon.main(new String[] {"--console"});
        List<String> windows = new ArrayList<String>();
        for (Frame frame : Frame.getFrames()) windows.add(frame.getClass().getName());
        // Frame.getFrames lists every frame of this JVM, so any other window fails the test.
        assertEquals("[kawa.GuiConsole]", windows.toString());
    }
}
