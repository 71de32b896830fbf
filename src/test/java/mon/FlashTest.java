/*
 * Checks flash, option-register and configuration commands through one CommandSession shared by
 * every test in the class, reading results both as command answers and directly from the session's
 * core. Arguments are hex strings, so "5a" reads back as 90 and "8000" as 32768. Flash contents
 * and settings survive from one test to the next, so tests that change the page size restore "80"
 * in a finally block.
 */
package mon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** Flash and option register through the boot ROM, as the commands reach them. */
public class FlashTest
{
    static CommandSession session;

    @BeforeClass
    public static void start() throws Throwable
    {
        // Created once, so flash writes and settings made by one test are still present in the
        // next.
        session = new CommandSession();
    }

    @Test
    public void flashByteWrittenReadsBack() throws Throwable
    {
        session.eval("(write-flash \"100\" \"5a\")");
        assertEquals(90, session.number("(read-flash \"100\")"));
        // This second check skips the commands and reads the byte from the core's flash page at
        // 0x100.
        assertEquals(90, session.core().readFlashPage(0x100)[0]);
    }

    @Test
    public void dumpShowsLinesOfFlashBytes() throws Throwable
    {
        session.eval("(write-flash \"311\" \"a7\")");
        // Two 16-byte lines from 0x300 cover 0x300 to 0x31f; 0x311 is the second byte of the 0x310
        // line, printed in upper case, with a dash after the eighth byte.
        String dump = session.print("(dump \"300\" 2)");
        assertTrue(dump, dump.contains("0300 00 00 00 00 00 00 00 00-00 00 00 00 00 00 00 00"));
        assertTrue(dump, dump.contains("0310 00 A7 00 00 00 00 00 00-00 00 00 00 00 00 00 00"));
    }

    @Test
    public void optionRegisterRefusesTheSecurityBit() throws Throwable
    {
        session.eval("(write-option-register \"06\")");
        assertEquals(6, session.number("(read-option-register)"));
        // 0x26 differs from 0x06 only in bit 0x20; that write is refused, the message is printed
        // and kept as last-error-message, and the register keeps 6.
        String refusal = session.print("(write-option-register \"26\")");
        assertTrue(refusal, refusal.contains("operation not permitted: enabling the security option"));
        assertEquals("operation not permitted: enabling the security option", session.eval("last-error-message").toString());
        assertEquals(6, session.number("(read-option-register)"));
    }

    @Test
    public void eraseClearsFlashOrOnePage() throws Throwable
    {
        session.eval("(write-flash \"205\" \"11\")");
        session.eval("(write-flash \"280\" \"22\")");
        // At 128-byte pages 0x280 begins the page after 0x200, so erasing the page at 0x200 clears
        // 0x205 but not 0x280.
        session.eval("(erase-flash-page \"200\")");
        assertEquals(0, session.number("(read-flash \"205\")"));
        assertEquals(0x22, session.number("(read-flash \"280\")"));
        session.eval("(erase-flash)");
        assertEquals(0, session.number("(read-flash \"280\")"));
    }

    @Test
    public void programmedFileVerifiesUntilAByteChanges() throws Throwable
    {
        File image = CommandSession.hexFile("program.hex", 0x400, 0x9d, 0x45, 0x20, 0xb8);
        String program = session.print("(flash-program " + CommandSession.path(image) + ")");
        assertTrue(program, program.contains("OPTION register is 07"));
        assertEquals(0x20, session.number("(read-flash \"402\")"));
        String verify = session.print("(verify-program " + CommandSession.path(image) + ")");
        assertTrue(verify, verify.contains("verify completed -- verify successful"));
        // The image put 0x45 at 0x401, so writing 0x46 there makes verify fail at exactly that
        // address.
        session.eval("(write-flash \"401\" \"46\")");
        verify = session.print("(verify-program " + CommandSession.path(image) + ")");
        assertTrue(verify, verify.contains("verify error: verify failed at address: 0401"));
        String missing = session.print("(flash-program \"no-such-file.hex\")");
        assertTrue(missing, missing.contains("file does not exist"));
    }

    @Test
    public void programmedFileVerifiesWithOtherPageSizes() throws Throwable
    {
        File image = CommandSession.hexFile("pages.hex", 0x5d0, 0x9d, 0x45, 0x20, 0xb8);
        try {
            for (String size : new String[] {"40", "100"}) {
                session.eval("(set-flash-page-size \"" + size + "\")");
                session.eval("(flash-program " + CommandSession.path(image) + ")");
                String verify = session.print("(verify-program " + CommandSession.path(image) + ")");
                assertTrue(size + ": " + verify, verify.contains("verify completed -- verify successful"));
            }
        } finally {
            // Runs even when an assertion fails, so later tests get 128-byte pages back after the
            // 64- and 256-byte runs.
            session.eval("(set-flash-page-size \"80\")");
        }
    }

    @Test
    public void byteRewrittenInTheUpperHalfOfALargePage() throws Throwable
    {
        try {
            session.eval("(begin (set-flash-page-size \"100\") (write-flash \"610\" \"55\") (write-flash \"680\" \"11\")"
                + " (write-flash \"681\" \"33\") (write-flash \"680\" \"22\"))");
            // With 256-byte pages 0x680 is in the upper half of the page from 0x600; rewriting it
            // with 0x22 keeps 0x55 at 0x610 and 0x33 at 0x681, giving (85 34 51).
            assertEquals("(85 34 51)", session.eval("(list (read-flash \"610\") (read-flash \"680\") (read-flash \"681\"))").toString());
        } finally {
            session.eval("(set-flash-page-size \"80\")");
        }
    }

    @Test
    public void ramIsRefusedInTheBootRom() throws Throwable
    {
        String refusal = session.print("(read-ram \"20\")");
        assertTrue(refusal, refusal.contains("operation not permitted: debug command while not executing from flash"));
    }

    @Test
    public void configurationIsStoredAndEchoed() throws Throwable
    {
        assertTrue(session.print("(set-flash-size \"8000\")").contains("setting flash size to 32768 bytes"));
        assertTrue(session.print("(set-flash-page-size \"80\")").contains("setting flash page size to 128 bytes"));
        session.eval("(begin (set-ram-pages \"8\") (set-pin-state-delay \"0\") (set-parallel-port-address \"378\")"
            + " (set-vis-address \"ff\") (set-operating-frequency \"989680\") (set-clock))");
        // The hex arguments come back as 888 for port 378, 255 for vis address ff and 10000000 for
        // frequency 989680.
        assertEquals("(32768 128 8 0 888 255 10000000)", session.eval("(list (invoke core 'getFlashSize)"
            + " (invoke core 'getFlashPageSize) (invoke core 'getRamPages) (invoke core 'getPinStateDelay)"
            + " (invoke core 'getParallelPortAddress) (get-vis-address) (invoke core 'getOperatingFrequency))").toString());
        String refusal = session.print("(set-operating-frequency \"1\")");
        assertTrue(refusal, refusal.contains("operation not permitted: invalid operating frequency"));
        // The refused frequency leaves the earlier 10000000 in place.
        assertEquals(10000000, session.core().getOperatingFrequency());
        String missing = session.print("(set-stub \"no-such-file.hex\")");
        assertTrue(missing, missing.contains("file does not exist"));
    }
}
