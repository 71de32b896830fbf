/*
 * Drives the debugger's Scheme commands through one CommandSession and checks flash, RAM,
 * registers, break points, resets, watches and disassembly against the core. A 12-byte program is
 * written once as an Intel HEX file and loaded again before every test so each starts from the
 * same program bytes. Because the session is static, state that loading does not reset carries
 * over between tests, so tests that change settings such as the operating frequency or the
 * fix-stack list put them back.
 */
package mon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Debugging through the monitor after a program is loaded with load-object-file. */
public class DebugTest
{
    /**
     * Static so the interpreter and its loaded commands module are created once; every test works
     * on the same core.
     */
    static CommandSession session;
    static File program;

    @BeforeClass
    public static void start() throws Throwable
    {
        session = new CommandSession();
        // at 100: ld A,045 (prefixed), ifne A,040 (prefixed), ifbit 0,040 (prefixed), nop
        program = CommandSession.hexFile("debug.hex", 0x100,
            0xbd, 0x45, 0x98, 0xbd, 0x40, 0xb9, 0xbd, 0x40, 0x70, 0xb8, 0xb8, 0xb8);
    }

    @Before
    public void load() throws Throwable
    {
        // Reloaded before each test so the bytes at 100 to 10b start the same.
        session.eval("(load-object-file " + CommandSession.path(program) + ")");
    }

    @Test
    public void loadPutsImageAndMonitorInFlash() throws Throwable
    {
        assertEquals(Boolean.TRUE, session.eval("(executing-from-flash?)"));
        // Bytes go in order from 100, so 102 holds the third byte, 0x98.
        assertEquals(0x98, session.number("(read-flash \"102\")"));
        int stub = session.core().getStubAddress();
        // The 12 bytes fill 100 to 10b, so the monitor stub must lie past them.
        assertTrue(stub > 0x10b);
        assertEquals(0xb8, session.number("(read-flash " + stub + ")"));
        assertEquals(0xb8, session.number("(read-flash " + (stub + 15) + ")"));
        // Erasing the stub's page is refused with a message, and the stub byte stays as it was.
        String refusal = session.print("(erase-flash-page " + stub + ")");
        assertTrue(refusal, refusal.contains("operation not permitted: erasing debug monitor firmware"));
        assertEquals(0xb8, session.number("(read-flash " + stub + ")"));
    }

    @Test
    public void monitorGoesInAFreeRunOfItsWholeSize() throws Throwable
    {
        // free from 201, but 510 is taken: the first free run of 768 aligned bytes starts at 580
        File gap = CommandSession.write("gap.hex", ":01020000B845\n:01051000B832\n:00000001FF\n");
        session.eval("(load-object-file " + CommandSession.path(gap) + ")");
        assertEquals(0x580, session.core().getStubAddress());
    }

    @Test
    public void ramWrittenReadsBack() throws Throwable
    {
        // Addresses and values are hex strings: 11 written at 20 reads back as 17.
        session.eval("(write-ram \"20\" \"11\")");
        assertEquals(17, session.number("(read-ram \"20\")"));
    }

    @Test
    public void registersWrittenReadBack() throws Throwable
    {
        // Hex arguments again: 60 is 96, 109 is 265, 3c is 60, 12 is 18 and 34 is 52.
        session.eval("(begin (write-register-sp \"60\") (write-program-counter \"109\") (write-register-a \"3c\")"
            + " (write-register-b \"12\") (write-register-x \"34\") (write-register-s \"1\")"
            + " (write-carry #t) (write-half-carry #f))");
        // The list's toString writes the flags as true and false, so they are mapped to #t and #f
        // before comparing.
        assertEquals("(96 265 60 18 52 1 #t #f)", session.eval("(list (read-register-sp) (read-program-counter)"
            + " (read-register-a) (read-register-b) (read-register-x) (read-register-s) (read-carry)"
            + " (read-half-carry))").toString().replace("true", "#t").replace("false", "#f"));
        // Clearing carry after setting it shows the flag is written both ways.
        session.eval("(write-carry #f)");
        assertEquals(Boolean.FALSE, session.eval("(read-carry)"));
    }

    @Test
    public void resetsFollowTheFlexBitAndTheStub() throws Throwable
    {
        // A plain reset goes to the boot ROM, so execution is no longer from flash.
        assertTrue(session.print("(reset)").contains("resetting to boot ROM"));
        assertEquals(Boolean.FALSE, session.eval("(executing-from-flash?)"));
        // Reset to the user application is refused because the FLEX bit is not set, while reset to
        // the monitor works with the stub in flash.
        assertTrue(session.print("(reset-to-user-application)").contains("can't reset to user application -- FLEX bit not set"));
        assertTrue(session.print("(reset-to-monitor)").contains("resetting to monitor"));
        assertEquals(Boolean.TRUE, session.eval("(executing-from-flash?)"));
        assertTrue(session.print("(reset-to-boot-rom)").contains("resetting to boot ROM"));
        // After setStatusUnknown the monitor reset is refused as if no stub were loaded.
        session.eval("(invoke core 'setStatusUnknown)");
        assertTrue(session.print("(reset-to-monitor)").contains("can't reset to monitor without stub loaded"));
    }

    @Test
    public void stepPlantsAndRemovesTheCoreBreakPoint() throws Throwable
    {
        // The step plants a temporary break point at the next instruction; afterwards
        // coreBreakAddress is -1 and 10a holds its own byte, 0xb8, again.
        session.eval("(write-program-counter \"109\")");
        assertTrue(session.print("(step)").contains("single stepping"));
        assertEquals(-1, session.core().coreBreakAddress);
        assertEquals(0xb8, session.number("(read-flash \"10a\")"));
        // Two steps, a run and a stop must leave the core neither running nor stepping, with no
        // break byte left at 10a.
        session.eval("(begin (mstep 2) (run) (stop))");
        assertEquals(Boolean.FALSE, session.eval("(running?)"));
        assertEquals(Boolean.FALSE, session.eval("(stepping)"));
        assertEquals(0xb8, session.number("(read-flash \"10a\")"));
        // jmp 0000
        session.eval("(begin (write-flash \"10a\" \"20\") (write-flash \"10b\" \"0\") (write-program-counter \"10a\"))");
        // Stepping the jump must not print any not-permitted refusal.
        String step = session.print("(step)");
        assertTrue(step, !step.contains("not permitted"));
    }

    @Test
    public void breakPointReplacesTheByteUntilCleared() throws Throwable
    {
        // Setting a break point at 10a writes 0 over its byte while the core keeps the address.
        session.eval("(set-break-point \"10a\")");
        assertEquals(0x10a, session.number("(get-break-point)"));
        assertEquals(0, session.number("(read-flash \"10a\")"));
        // A negative address toggles the break point there: the first call puts back 0xb8, the
        // second writes 0 again.
        session.eval("(set-break-point (- 0 (get-break-point)))");
        assertEquals(0xb8, session.number("(read-flash \"10a\")"));
        session.eval("(set-break-point (- 0 (get-break-point)))");
        assertEquals(0, session.number("(read-flash \"10a\")"));
        // clear-break-point restores the byte, and a second clear is accepted without a refusal.
        session.eval("(clear-break-point)");
        assertEquals(0xb8, session.number("(read-flash \"10a\")"));
        String again = session.print("(clear-break-point)");
        assertTrue(again, !again.contains("not permitted"));
        // the Debug menu's toggle with no break point set
        session.eval("(begin (write-flash \"1\" \"b8\") (if (integer? (get-break-point)) (set-break-point (- 0 (get-break-point)))))");
        // With no break point set, get-break-point is not an integer, so the toggle does nothing
        // and flash at 1 keeps the 0xb8 just written.
        assertEquals(0xb8, session.number("(read-flash \"1\")"));
    }

    @Test
    public void watchRowsShowRamBytes() throws Throwable
    {
        // Five bytes are watched from 20 while 20 holds 11 and 24 holds 55.
        session.eval("(begin (clear-watches) (write-ram \"20\" \"11\") (write-ram \"24\" \"55\") (add-watch \"v\" \"20\" \"5\"))");
        List<String> rows = new ArrayList<String>();
        // The watch area holds labels and panels of DataButtons; each panel's button texts are
        // joined into one row.
        for (Component part : session.core().watchArea.getComponents()) {
            if (part instanceof JLabel) rows.add(((JLabel) part).getText());
            else {
                String bytes = "";
                for (Component button : ((JPanel) part).getComponents()) bytes += ((CodeTables.WatchList.DataButton) button).getText();
                rows.add(bytes);
            }
        }
        // Here the five bytes split into four under the name v and one under the address label
        // 0024.
        assertEquals("[v, 11000000, 0024, 55]", rows.toString());
        session.eval("(clear-watches)");
        assertEquals(0, session.core().watchArea.getComponentCount());
    }

    @Test
    public void fixStackListIsBuiltAndApplied() throws Throwable
    {
        // With SP at 60 the list gets two entries, and applying them moves SP to 62.
        session.eval("(begin (write-register-sp \"60\") (create-fix-stack-list))");
        assertEquals(2, session.number("(length fix-stack-list)"));
        session.eval("(fix-stack)");
        assertEquals(0x62, session.number("(read-register-sp)"));
        // carry and half carry of the three probes, set from their flag bytes 80, 40 and c0
        assertEquals("((#f #t) (#t #f) (#t #t))", session.eval("(map (lambda (r) (list (list-ref (car r) 4) (list-ref (car r) 5))) results)")
            .toString().replace("true", "#t").replace("false", "#f"));
        // A function added to the fix-stack list runs on a step with its argument, so fixed
        // becomes 7; the list is cleared afterwards so later steps in the shared session do not
        // call it.
        session.eval("(begin (clear-fix-stack-list) (define fixed 0) (add-fix-stack-function (lambda (n) (set! fixed n)) 7)"
            + " (write-program-counter \"109\") (step))");
        assertEquals(7, session.number("fixed"));
        session.eval("(clear-fix-stack-list)");
    }

    @Test
    public void programmingTimeFollowsTheOperatingFrequency() throws Throwable
    {
        // Saved and restored in finally because the core is shared with the other tests.
        int frequency = session.core().getOperatingFrequency();
        try {
            // Hex 86470 is 550000; the byte expected at RAM e1 follows from this frequency.
            session.eval("(set-operating-frequency \"86470\")");
            assertEquals(39, session.number("(read-ram \"e1\")"));
        } finally {
            session.eval("(set-operating-frequency " + frequency + ")");
        }
    }

    @Test
    public void refreshRunsTheRegisteredFunctions() throws Throwable
    {
        // add-refresh-function stores a function with its argument, and refresh calls it with that
        // argument, here 3.
        session.eval("(begin (define refreshed '()) (add-refresh-function (lambda (n) (set! refreshed (cons n refreshed))) 3) (refresh))");
        assertEquals("(3)", session.eval("refreshed").toString());
        // execute-function-list takes a list of function and argument pairs and calls each
        // function with its argument.
        session.eval("(execute-function-list (list (list (lambda (n) (set! refreshed n)) 4)))");
        assertEquals(4, session.number("refreshed"));
    }

    @Test
    public void disassemblyDecodesPrefixedInstructions() throws Throwable
    {
        // Three instructions from 100, each three bytes long, starting with the byte bd.
        String lines = session.print("(disassemble \"100\" 3)");
        assertTrue(lines, lines.contains("0100  ld A,045"));
        assertTrue(lines, lines.contains("0103  ifne A,040"));
        assertTrue(lines, lines.contains("0106  ifbit 0,040"));
        // With bit 0 of RAM 40 set, the ifbit at 106 lets the next instruction run, so the next
        // address is 109; with the bit clear that instruction is skipped and the next is 10a.
        session.eval("(begin (write-ram \"40\" \"1\") (write-register-s \"0\") (write-program-counter \"106\"))");
        assertEquals(0x109, session.core().calculatedNextProgramCounter());
        session.eval("(write-ram \"40\" \"0\")");
        assertEquals(0x10a, session.core().calculatedNextProgramCounter());
        // Computing the next address leaves the program counter at 106.
        assertEquals(0x106, session.number("(read-program-counter)"));
    }
}
