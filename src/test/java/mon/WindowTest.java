/*
 * Starts the whole program through its main method once, finds its frame by title and its console
 * by type, then works it as a user would: typing into the console, clicking menu items and
 * status-bar buttons on the Swing event thread, and polling the console text for the expected
 * output. Every wait fails after 30 seconds with the console text as its message.
 */
package mon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main window as NiceMon.main opens it, used through its console, menus and status bar. */
public class WindowTest
{
    static JFrame frame;
    static SwingMessageArea console;

    @BeforeClass
    public static void start() throws Exception
    {
        // as java -jar nicemon.jar sees it from the program folder
        System.setProperty("java.class.path", "nicemon.jar");
        NiceMon.main(new String[0]);
        // frame stays null unless a frame has exactly this title, and the lookups after it then
        // fail.
        for (Frame each : Frame.getFrames())
            if (each.getTitle().equals("NiceMon version 1.10 (October 1 2003)")) frame = (JFrame) each;
        console = (SwingMessageArea) find(frame, SwingMessageArea.class, null);
        waitFor("#|NiceMon:1|# ");
    }

    static Component find(Container container, Class<?> type, String text)
    {
        for (Component part : container.getComponents()) {
            // Depth-first, returning the first match in component order; a text prefix is only
            // checked on buttons, so text must be null for other types.
            if (type.isInstance(part) && (text == null || ((AbstractButton) part).getText().startsWith(text))) return part;
            if (part instanceof Container) {
                Component found = find((Container) part, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void waitFor(String text) throws Exception
    {
        waitFor(text, 0);
    }

    /** Waits until the console shows the text after its first characters. */
    static void waitFor(String text, int from) throws Exception
    {
        // Searching from the given offset ignores output already on the console, such as an
        // earlier copy of the same message.
        for (long end = System.currentTimeMillis() + 30000; console.getText().indexOf(text, from) < 0; Thread.sleep(50))
            assertTrue(console.getText(), System.currentTimeMillis() < end);
    }

    /** Types the command after the console's next prompt and presses Enter, as a user does. */
    static void type(final String command) throws Exception
    {
        // Waits for the prompt's closing "|# " at the very end, so the command is not typed while
        // an earlier one is still running.
        for (long end = System.currentTimeMillis() + 30000; !console.getText().endsWith("|# "); Thread.sleep(50))
            assertTrue(console.getText(), System.currentTimeMillis() < end);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // On the event thread the command goes at the end of the text, and a synthetic
                // Enter key press makes the console evaluate it.
                console.setCaretPosition(console.getDocument().getLength());
                console.replaceSelection(command);
                console.dispatchEvent(new KeyEvent(console, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            }
        });
    }

    static void click(final AbstractButton button) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    @Test
    public void windowHasItsMenusToolbarAndStatusBar() throws Exception
    {
        List<String> menus = new ArrayList<String>();
        JMenuBar bar = frame.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
            if (bar.getMenu(i) != null) menus.add(bar.getMenu(i).getText());
        assertEquals("[File, ISP, Watch, Debug, Configure, Help]", menus.toString());
        assertTrue(find(frame.getContentPane(), AbstractButton.class, "Disassemble") != null);
        assertTrue(find(frame.getContentPane(), AbstractButton.class, "<html><b>PC:") != null);
    }

    @Test
    public void consoleEvaluatesTypedCommands() throws Exception
    {
        type("(+ 1 2)");
        waitFor("(+ 1 2)\n3\n#|NiceMon:");
        type("(car 5)");
        waitFor("wrong type");
        // This command still evaluates after the error, so a failure does not leave the console
        // stuck.
        type("(* 6 7)");
        waitFor("(* 6 7)\n42\n#|NiceMon:");
    }

    @Test
    public void menuItemQueuesItsCommand() throws Exception
    {
        // The console's current length, so only text printed after the click counts.
        int shown = console.getText().length();
        JMenu watch = frame.getJMenuBar().getMenu(2);
        for (int i = 0; i < watch.getItemCount(); i++)
            if (watch.getItem(i).getText().equals("Clear Watch Window")) click(watch.getItem(i));
        waitFor("clearing all variable watches", shown);
    }

    @Test
    public void statusBarShowsRegistersAfterRefresh() throws Exception
    {
        File program = CommandSession.hexFile("window.hex", 0x100, 0xb8, 0xb8);
        type("(begin (load-object-file \"" + program.getAbsolutePath() + "\") (write-register-a \"3c\") (write-carry #f) (refresh) 'loaded)");
        // The quoted marker printed last shows the whole begin has run before the status bar is
        // read.
        waitFor("\nloaded\n");
        AbstractButton a = (AbstractButton) find(frame.getContentPane(), AbstractButton.class, "<html><b>A:");
        assertEquals("<html><b>A:3C", a.getText());
        // The carry button is found by its text while the flag is clear; after the click and a
        // refresh its text changes to the bold capital form.
        AbstractButton carry = (AbstractButton) find(frame.getContentPane(), AbstractButton.class, "<html><u>c</u>");
        click(carry);
        waitFor("toggling the carry flag");
        type("(begin (refresh) 'toggled)");
        waitFor("\ntoggled\n");
        assertEquals("<html><b>C</b>arry", carry.getText());
    }
}
