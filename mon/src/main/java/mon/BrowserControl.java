package mon;

import gnu.mapping.OutPort;

import java.io.File;
import java.io.IOException;

/**
 * Opens a file or an address in the system's web browser.
 */
public class BrowserControl
{
    /**
     * Starts the platform's opener as its own process: the Windows URL handler on Windows,
     * xdg-open (which honours $BROWSER) elsewhere. A failure is printed on the console.
     */
    public static void displayURL(String url)
    {
        String[] command;
        if (File.separatorChar == '\\')
            command = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
        else
            command = new String[] {"xdg-open", url};
        try {
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            OutPort.outDefault().println("couldn't start the web browser for " + url + ": " + e.getMessage());
        }
    }
}
