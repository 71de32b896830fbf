/*
 * Runs the packaged jar as a child JVM with command-line options and checks its exit status and
 * its merged console output. Each test calls start, which builds the java -jar command, runs it in
 * folder, optionally sends browser launches to a script, and collects all output before waiting
 * for the child to end. JUnit makes a new instance for each test, so a changed jar or folder lasts
 * only for that test.
 */
package mon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The program started from its folder as users start it, with command-line options. */
public class CommandLineTest
{
    String output;
    /**
     * Resolved against the child's working directory; a test may replace it with a path through
     * another folder.
     */
    String jar = "nicemon.jar";
    /**
     * Null leaves the child in this process's working directory, as ProcessBuilder.directory does.
     */
    File folder = null;

    /** Runs java -jar nicemon.jar with the options and returns its exit status; output keeps what it printed. */
    int start(String browser, String... options) throws Exception
    {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-jar");
        command.add(jar);
        for (String option : options) command.add(option);
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).directory(folder);
        if (browser != null) {
            // without a display xdg-open hands every page to $BROWSER
            builder.environment().put("BROWSER", browser);
            builder.environment().remove("DISPLAY");
        }
        Process process = builder.start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Reading to the end of the stream before waitFor keeps the child from stalling on a full
        // pipe; the loop ends when the child closes its output.
        for (int c; (c = in.read()) != -1; ) text.write(c);
        // Fails rather than hangs if the child has not exited within a minute.
        assertTrue("still running", process.waitFor(60, TimeUnit.SECONDS));
        output = text.toString();
        return process.exitValue();
    }

    @Test
    public void commandsModuleAnswersWithoutWindow() throws Exception
    {
        // parse-value reads hex, so 255 shows the commands module loaded and evaluated a command
        // without a window.
        assertEquals(0, start(null, "--nogui", "--command", "(display (parse-value \"ff\"))"));
        assertEquals("255", output.trim());
    }

    @Test
    public void programFolderIsFoundThroughCapitalLetters() throws Exception
    {
        // A link named NiceMon in a fresh temporary folder points at the program folder, so the
        // jar is reached through a path with capitals while the child runs from elsewhere.
        folder = java.nio.file.Files.createTempDirectory("start").toFile();
        File link = new File(folder, "NiceMon");
        folder.deleteOnExit(); link.deleteOnExit();
        java.nio.file.Files.createSymbolicLink(link.toPath(), new File(System.getProperty("user.dir")).getAbsoluteFile().toPath());
        jar = link.getPath() + "/nicemon.jar";
        assertEquals(0, start(null, "--nogui", "--command", "(display (parse-value \"ff\"))"));
        assertEquals("255", output.trim());
    }

    @Test
    public void badOrIncompleteOptionsAreReported() throws Exception
    {
        // Exit statuses are ignored here and only the printed messages are checked; a missing
        // value after --script or --flashsize prints the usage text.
        start(null, "--frobnicate");
        assertTrue(output, output.contains("error: invalid command line option --frobnicate"));
        start(null, "--nogui", "--script");
        assertTrue(output, output.contains("Usage:"));
        start(null, "--nogui", "--flashsize");
        assertTrue(output, output.contains("Usage:"));
        start(null, "--nogui", "--command", "(no-such-command)");
        assertTrue(output, output.contains("error: ") && output.contains("no-such-command"));
    }

    @Test
    public void targetOptionsSetTheCore() throws Exception
    {
        // Numeric options are hexadecimal: 4000 is 16384, 40 is 64, a is 10, 278 is 632 and 7a120
        // is 500000, and the getters must return them in that order.
        start(null, "--flashsize", "4000", "--flashpagesize", "40", "--rampages", "4", "--pindelay", "a", "--option", "3",
            "--ioport", "278", "--cpufrequency", "7a120", "--nogui", "--command",
            "(display (map (lambda (m) (invoke core m)) '(getFlashSize getFlashPageSize getRamPages getPinStateDelay"
            + " getFlashProgramOption getParallelPortAddress getOperatingFrequency)))");
        assertTrue(output, output.contains("(16384 64 4 10 3 632 500000)"));
    }

    @Test
    public void scriptsRunAtStartAndFromTheCommandLine() throws Exception
    {
        File script = CommandSession.write("hello.scm", "(display \"hello from script\")");
        // default.scm is written to the child's working directory, which is this process's because
        // folder is null, and is deleted in finally so later runs do not pick it up.
        File startup = new File("default.scm");
        try {
            java.io.FileWriter writer = new java.io.FileWriter(startup);
            writer.write("(display \"default script\")");
            writer.close();
            start(null, "--nogui", "--script", script.getAbsolutePath());
        } finally {
            startup.delete();
        }
        // Both lines appear, so the startup script runs as well as the one named by --script.
        assertTrue(output, output.contains("default script"));
        assertTrue(output, output.contains("hello from script"));
    }

    @Test
    public void objectOptionLoadsTheFileForDebugging() throws Exception
    {
        // Two bytes at 100 and 101; flash at hex 101 then reads 0x9d, which is 157, and execution
        // is from flash.
        File object = CommandSession.hexFile("option.hex", 0x100, 0xb8, 0x9d);
        start(null, "--nogui", "--object", object.getAbsolutePath(), "--command", "(display (list (executing-from-flash?) (read-flash \"101\")))");
        assertTrue(output, output.contains("(#t 157)"));
    }

    @Test
    public void exitEndsTheWindowedProgram() throws Exception
    {
        // Without --nogui the windowed program starts, and (exit) must end the process with status
        // 0.
        assertEquals(0, start(null, "--command", "(exit)"));
    }

    @Test
    public void helpOpensTheBrowser() throws Exception
    {
        File opened = CommandSession.write("opened.txt", "");
        // A shell script used as $BROWSER appends each address it receives to opened.txt.
        File browser = CommandSession.write("browser.sh", "#!/bin/sh\necho \"$1\" >> " + opened.getAbsolutePath() + "\n");
        browser.setExecutable(true);
        start(browser.getAbsolutePath(), "--nogui", "--command",
            "(begin (invoke (as <mon.FirmCore> core) 'showUserManual) (invoke (as <mon.FirmCore> core) 'showReadMeFile)"
            + " (invoke-static <mon.BrowserControl> 'displayURL \"http://www.project-site.example\"))");
        String folder = System.getProperty("user.dir");
        String pages = "";
        // The openers run as separate processes, so the file is polled every 100 ms for up to 10
        // seconds until three lines have arrived.
        for (long end = System.currentTimeMillis() + 10000; pages.split("\n").length < 3 && System.currentTimeMillis() < end; Thread.sleep(100))
            pages = new String(java.nio.file.Files.readAllBytes(opened.toPath()));
        // The manual and read-me paths are built from the program folder, here the working
        // directory.
        assertTrue(pages, pages.contains(folder + "/docs/index.html\n"));
        assertTrue(pages, pages.contains(folder + "/ReadMe.txt\n"));
        assertTrue(pages, pages.contains("http://www.project-site.example\n"));
    }
}
