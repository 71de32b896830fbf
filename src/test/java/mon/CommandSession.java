package mon;

import gnu.mapping.OutPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import kawa.standard.Scheme;

/**
 * The commands module loaded from its zip into Kawa's Scheme, as NiceMon loads it, with the output
 * of the commands kept. The working folder is the program folder.
 */
class CommandSession
{
    final Scheme scheme = new Scheme();
    final ByteArrayOutputStream output = new ByteArrayOutputStream();

    CommandSession() throws Throwable
    {
        PrintStream print = new PrintStream(output, true);
        System.setOut(print);
        OutPort.setOutDefault(new OutPort(print));
        scheme.eval("(load \"nicemon-commands.zip\")");
    }

    /** Evaluates a command as the console does; output() then holds what it printed. */
    Object eval(String command) throws Throwable
    {
        output.reset();
        Object result = scheme.eval(command);
        OutPort.outDefault().flush();
        return result;
    }

    int number(String command) throws Throwable
    {
        return ((Number) eval(command)).intValue();
    }

    /** What the command printed. */
    String print(String command) throws Throwable
    {
        eval(command);
        return output.toString();
    }

    FirmCore core() throws Throwable
    {
        return (FirmCore) scheme.eval("core");
    }

    /** An Intel HEX file holding one data record of the given bytes at the address. */
    static File hexFile(String name, int address, int... bytes) throws IOException
    {
        int[] record = new int[4 + bytes.length];
        record[0] = bytes.length;
        record[1] = address >> 8;
        record[2] = address & 0xff;
        System.arraycopy(bytes, 0, record, 4, bytes.length);
        StringBuffer text = new StringBuffer(":");
        int sum = 0;
        for (int i = 0; i < record.length; i++) {
            text.append(String.format("%02X", record[i]));
            sum += record[i];
        }
        text.append(String.format("%02X\n:00000001FF\n", -sum & 0xff));
        return write(name, text.toString());
    }

    static File write(String name, String text) throws IOException
    {
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        file.deleteOnExit();
        return file;
    }

    static String path(File file)
    {
        return "\"" + file.getAbsolutePath() + "\"";
    }
}
