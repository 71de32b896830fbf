/*
 * Builds small object files in a temporary folder, loads each through one shared CommandSession
 * and checks what the load left behind: flash contents, source-line and symbol answers, source
 * tabs, load scripts and threads. The coff and cod helpers lay out images in zero-filled
 * little-endian buffers with absolute puts, and file writes the bytes out. Source and list files
 * are written beside the object files, where the loader finds them by name.
 */
package mon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.BeforeClass;
import org.junit.Test;

/** Loading .cof, .cod and .hex files, their source tabs and the questions about them. */
public class ObjectFileTest
{
    static CommandSession session;
    static File folder;

    @BeforeClass
    public static void start() throws Throwable
    {
        session = new CommandSession();
        folder = new File(System.getProperty("java.io.tmpdir"), "nicemon-objects");
        folder.mkdirs();
    }

    static File file(String name, byte[] bytes) throws Exception
    {
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        // Files are removed only when the JVM exits, so a later test may still see files an
        // earlier one wrote.
        file.deleteOnExit();
        return file;
    }

    static void name(ByteBuffer buffer, int at, String name)
    {
        // Writes each character's low byte at an absolute index with no terminator, relying on the
        // zero-filled buffer for the bytes after the name; the buffer's position never moves.
        for (int i = 0; i < name.length(); i++) buffer.put(at + i, (byte) name.charAt(i));
    }

    /**
     * One .text section of four bytes at 100 whose lines 3 and 4 lie at 100 and 102 of the source
     * file, a variable count (two bytes at 20) and a static flag (one byte at 22).
     */
    static File coff(String name, String source) throws Exception
    {
        ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(0, (short) 0x162).putShort(2, (short) 1).putInt(8, 96).putInt(12, 8).putShort(18, (short) 2);
        name(b, 20, ".text");
        b.putInt(28, 0x100).putInt(36, 4).putInt(40, 68).putInt(48, 72).putShort(54, (short) 4);
        b.put(68, (byte) 0xb8).put(69, (byte) 0xb8).put(70, (byte) 0x9d).put(71, (byte) 0x45);
        b.putInt(78, 0x100).putShort(82, (short) 1).putInt(84, 0x102).putShort(88, (short) 2);
        name(b, 96, ".file"); b.put(112, (byte) 103).put(113, (byte) 1);
        // The source name is the only varying part, so tests can point the object at a source that
        // exists or at one that does not.
        name(b, 116, source);
        name(b, 136, "main"); b.putInt(144, 0x100).putShort(150, (short) 0x20).put(152, (byte) 2).put(153, (byte) 1);
        b.putInt(164, 72);
        name(b, 176, ".bf"); b.put(192, (byte) 101).put(193, (byte) 1);
        b.putShort(200, (short) 3);
        name(b, 216, "count"); b.putInt(224, 0x20).putShort(230, (short) 3).put(232, (byte) 2);
        name(b, 236, "flag"); b.putInt(244, 0x22).putShort(250, (short) 0xc).put(252, (byte) 3);
        return file(name, b.array());
    }

    @Test
    public void coffAnswersTheSourceAndSymbolQueries() throws Throwable
    {
        file("prog.asm", "; test\n  nop\n  nop\n  ld A,045".getBytes());
        File object = coff("prog.cof", "prog.asm");
        session.eval("(load-object-file " + CommandSession.path(object) + ")");
        String source = new File(folder, "prog.asm").getAbsolutePath();
        assertEquals("(" + source + ")", session.eval("(get-source-file-list)").toString());
        assertEquals(4, session.number("(get-object-source \"102\")"));
        assertEquals(0x102, session.number("(get-object-address " + CommandSession.path(new File(source)) + " 4)"));
        assertEquals(-1, session.number("(get-object-address \"other.asm\" 4)"));
        assertEquals("(flag)", session.eval("(get-symbol-list \"22\")").toString());
        // count answers its address 0x20 as 32 and its size of 2 bytes; an unknown name answers
        // false.
        assertEquals("(32 2)", session.eval("(get-symbol-information \"count\")").toString());
        assertEquals(Boolean.FALSE, session.eval("(get-symbol-information \"none\")"));
        assertEquals(0x9d, session.number("(read-flash \"102\")"));
        assertEquals(1, session.core().getMainView().getTabCount());
        assertEquals(4, session.core().sourceTable[0].getRowCount());
        assertEquals("0102", session.core().sourceTable[0].getValueAt(3, 0));
        session.eval("(unload-object-file)");
        assertEquals("()", session.eval("(get-source-file-list)").toString());
        assertEquals(Boolean.FALSE, session.eval("(get-symbol-information \"count\")"));
    }

    @Test
    public void coffWithoutItsSourceStillLoads() throws Throwable
    {
        File object = coff("lost.cof", "lost.asm");
        String output = session.print("(load-object-file " + CommandSession.path(object) + ")");
        // The missing lost.asm is not an error: the code still reaches flash and execution moves
        // to flash.
        assertEquals(output, "no errors have been reported", session.eval("last-error-message").toString());
        assertEquals(0x9d, session.number("(read-flash \"102\")"));
        assertEquals(Boolean.TRUE, session.eval("(executing-from-flash?)"));
    }

    @Test
    public void coffThatIsNotExecutableLoadsNoCode() throws Throwable
    {
        byte[] bytes = java.nio.file.Files.readAllBytes(coff("relocatable.cof", "prog.asm").toPath());
        // The short that coff wrote as 2 at offset 18 has its high byte at 19 already zero, so
        // clearing byte 18 makes it 0 and no code reaches flash.
        bytes[18] = 0;
        session.eval("(load-object-file " + CommandSession.path(file("relocatable.cof", bytes)) + ")");
        assertEquals(0, session.number("(read-flash \"102\")"));
        assertEquals(Boolean.TRUE, session.eval("(executing-from-flash?)"));
    }

    @Test
    public void watchSelectionLeavesNoSizerRunning() throws Throwable
    {
        session.eval("(load-object-file " + CommandSession.path(coff("watch.cof", "prog.asm")) + ")");
        // each dialog is cancelled as it shows
        javax.swing.Timer cancel = new javax.swing.Timer(200, new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent event) {
                for (java.awt.Window window : java.awt.Window.getWindows())
                    if (window.isShowing() && window instanceof javax.swing.JDialog) window.setVisible(false);
            }
        });
        cancel.start();
        try {
            // A cancelled dialog may end the command with this exception; if it returns normally
            // the test goes on to the thread check.
            session.eval("(select-watch)");
        } catch (TargetStateException e) {
            assertEquals("operation terminated: watch name was not specified", e.getMessage());
        } finally {
            cancel.stop();
        }
        // The pause gives threads started by the selection time to end before checking that none
        // of them is a CodeTables.Sizer.
        Thread.sleep(300);
        for (Thread thread : Thread.getAllStackTraces().keySet()) assertTrue(!(thread instanceof CodeTables.Sizer));
    }

    /** Line 3 of the list file at 100 and line 4 at 101, the directory naming the source. */
    static File cod(String name, String source) throws Exception
    {
        // Four zero-filled 512-byte blocks; the code bytes set from 512+0x100 onward are the ones
        // read back from flash at 0x100 onward.
        ByteBuffer b = ByteBuffer.allocate(4 * 512).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(0, (short) 1);
        b.put(256, (byte) source.length());
        name(b, 257, source);
        b.putShort(434, (short) 3).putShort(436, (short) 3).putShort(443, (short) 2).putShort(445, (short) 2);
        b.put(512 + 0x100, (byte) 0xb8).put(512 + 0x101, (byte) 0x9d).put(512 + 0x102, (byte) 0x45);
        b.putShort(1024, (short) 0x100).putShort(1026, (short) 0x102);
        b.putShort(1536 + 2, (short) 1).putShort(1536 + 4, (short) 0x100);
        b.put(1536 + 7, (byte) 0xff).putShort(1536 + 10, (short) 2);
        b.putShort(1536 + 14, (short) 2).putShort(1536 + 16, (short) 0x101);
        return file(name, b.array());
    }

    @Test
    public void codFileMapsItsListFileLines() throws Throwable
    {
        file("code.LST", "line one\nline two\nline three\nline four\n".getBytes());
        File object = cod("code.cod", "prog.asm");
        session.eval("(load-object-file " + CommandSession.path(object) + ")");
        assertEquals(0x9d, session.number("(read-flash \"101\")"));
        assertEquals(1, session.number("(get-object-source \"100\")"));
        assertEquals(4, session.number("(get-object-source \"101\")"));
        // The tab is titled after the list file named for the object file, code.LST, not after the
        // source name stored in it.
        assertEquals("code.LST", session.core().getMainView().getTitleAt(0));
        assertEquals(4, session.core().sourceTable[0].getRowCount());
        file("plain.LST", "line one\nline two\nline three\nline four\n".getBytes());
        session.eval("(load-object-file " + CommandSession.path(cod("plain.cod", "prog")) + ")");
        assertEquals(4, session.number("(get-object-source \"101\")"));
    }

    @Test
    public void hexWithAnAddressRecordLoads() throws Throwable
    {
        // Intel HEX records: an extended linear address record with upper address 0000, a data
        // record putting 12 34 at 0100, and the end-of-file record, so 0x101 reads 0x34.
        File object = CommandSession.write("extended.hex", ":020000040000FA\n:0201000012345A\n:00000001FF\n");
        session.eval("(load-object-file " + CommandSession.path(object) + ")");
        assertEquals("no errors have been reported", session.eval("last-error-message").toString());
        assertEquals(0x34, session.number("(read-flash \"101\")"));
    }

    @Test
    public void scriptsRunAroundALoad() throws Throwable
    {
        File object = CommandSession.hexFile("scripted.hex", 0x100, 0xb8);
        // Scripts named after the object file with -pre.scm and -post.scm run before and after the
        // load; each records whether the target was executing from flash at that moment.
        CommandSession.write("scripted.hex-pre.scm", "(define pre-flash (executing-from-flash?))");
        CommandSession.write("scripted.hex-post.scm", "(define post-flash (executing-from-flash?))");
        // Resetting to the boot ROM first makes the pre-load value false, while the load itself
        // moves execution to flash.
        session.eval("(begin (reset-to-boot-rom) (load-object-file " + CommandSession.path(object) + "))");
        // The replacements let the check pass whether the booleans print in Java or Scheme form.
        assertEquals("(#f #t)", session.eval("(list pre-flash post-flash)").toString().replace("false", "#f").replace("true", "#t"));
    }
}
