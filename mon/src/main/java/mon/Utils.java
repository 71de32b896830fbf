/*
 * Collects stateless static helpers shared across the monitor. They format bytes and words as hex
 * and assemble little-endian 16- and 32-bit values from bytes. They show Swing input prompts that
 * fall back to a default, print console output filtered by a debug category, and locate the
 * install directory from the class path. The debug constants only decide which categorized print
 * calls reach standard output.
 */
package mon;

import java.awt.Component;
import java.io.File;

import javax.swing.JOptionPane;

public class Utils
{

    final static int DEBUG_ANY = 1;

    final static int DEBUG_COFF_START_END = 2;
    final static int DEBUG_COFF_HEADER = 3;
    final static int DEBUG_COFF_SYMBOL = 4;
    final static int DEBUG_FLASH_ERASING = 5;
    final static int DEBUG_FLASH_WRITING = 6;
    final static int DEBUG_SETTING_PATH = 7;
    final static int DEBUG_MAIN_VIEW = 8;
    final static int DEBUG_LOADING_FILE = 9;
    final static int DEBUG_MICRO = 10;
    final static int DEBUG_FLASH_READING = 11;
    final static int DEBUG_FLASH_WRITING_TOP = 12;
    final static int DEBUG_RUNNER = 13;
    final static int DEBUG_STEPPER = 14;
    final static int DEBUG_RUNNER_HASH = 15;
    final static int DEBUG_HEX_FILE = 16;
    final static int DEBUG_LINE_NUMBER_INFO = 17;
    final static int DEBUG_DEBUG_INFO_FILE_NAME = 17;
    final static int DEBUG_DEBUG_INFO_LINE_NUMBER = 18;
    final static int DEBUG_DEBUG_INFO_SYMBOL = 19;
    final static int DEBUG_BOOT_CHECK = 20;
    final static int DEBUG_RESET = 21;
    final static int DEBUG_STUB_ADDRESS = 22;
    final static int DEBUG_STATUS = 23;
    final static int DEBUG_DIR = 24;
    final static int DEBUG_VERIFY = 25;
    final static int DEBUG_VERIFY_RETRY = 26;
    final static int DEBUG_CODE = 27;
    final static int DEBUG_CODE_FILE_LINE = 28;
    final static int DEBUG_SIM_DRSZ = 29;
    final static int DEBUG_COFF_SOURCE = 30;
    final static int DEBUG_CODE_FILE_INIT = 31;
    final static int DEBUG_ASSEMBLY_SOURCE_TABLE_LOAD = 32;
    final static int DEBUG_SIM_RET = 33;
    final static int DEBUG_COFF_LINE_NUMBER = 34;
    final static int DEBUG_URL_LINK = 35;
    final static int DEBUG_ADD_WATCH = 36;
    final static int DEBUG_RUNNER_WHO_CLOSED = 37;


    static public String formatHexByte(int x)
    {
        return formatHexByte(Integer.toHexString(x));
    }

    /**
     * Pads with leading zeros and then drops leading characters, so only the two lowest hex digits
     * remain, in upper case. For example, 0x5 gives "05", and -1, whose hex string is "ffffffff",
     * gives "FF".
     */
    static String formatHexByte(String x)
    {
        while (x.length() < 2)
            x = "0" + x;
        while (x.length() > 2)
            x = x.substring(1);
        return x.toUpperCase();
    }

    static public String formatHexWord(int x)
    {
        return formatHexWord(Integer.toHexString(x));
    }

    /**
     * Applies the same padding and trimming as formatHexByte but keeps four digits, so 0x12345
     * gives "2345".
     */
    static String formatHexWord(String x)
    {
        while (x.length() < 4)
            x = "0" + x;
        while (x.length() > 4)
            x = x.substring(1);
        return x.toUpperCase();
    }

    /**
     * Returns the last four characters of the name in lower case, which includes the dot of a
     * three-letter extension: "prog.HEX" gives ".hex". Names of four characters or fewer give "".
     */
    static String getExtension(File f)
    {
        if(f.getName().length() < 5)
            return "";
        return f.getName().substring(f.getName().length()-4,f.getName().length()).toLowerCase();
    }

    public static String promptForString(Component c,String prompt,int maxDigits,String defaultData)
    {
        Object data = JOptionPane.showInputDialog(c,prompt,"NiceMon Data Prompt",JOptionPane.QUESTION_MESSAGE);
        if(data == null)
            return defaultData;
        String si = (String)data;
        // Cancelling the dialog (null), empty input and input longer than maxDigits all yield
        // defaultData.
        if((si.length() == 0) || (si.length() > (maxDigits)))
            return defaultData;
        return si;
    }


    public static int promptForData(Component c,String prompt,int maxDigits,int defaultData)
    {
        Object data = JOptionPane.showInputDialog(c,prompt,"NiceMon Data Prompt",JOptionPane.QUESTION_MESSAGE);
        if(data == null)
            return defaultData;
        String si = (String)data;
        // maxDigits counts bytes, so two hex characters are allowed per byte: maxDigits 2 accepts
        // up to four characters. The length is checked before trimming, so surrounding spaces
        // count toward it. The trimmed text is parsed as hex, so "1F" gives 31, and a parse
        // failure returns defaultData.
        if((si.length() == 0) || (si.length() > (maxDigits * 2)))
            return defaultData;
        try{
            int i = Integer.parseInt(si.trim(),16);
            return i;
        }
        catch(NumberFormatException e){return defaultData;}
    }

    static int makeDoubleWord(byte bytes[],int idx)
    {
        int a;
        int b;
        // Java evaluates arguments left to right, so idx steps through idx to idx+3 in order.
        // Bytes 78 56 34 12 give a low word of 0x5678 and a high word of 0x1234, for a result of
        // 0x12345678. A top byte of 0x80 or more wraps the product into a negative int.
        a = makeWord(bytes[idx++],bytes[idx++]);
        b = makeWord(bytes[idx++],bytes[idx  ]);

        return a + (b * 65536);
    }

    static int makeDoubleWord(byte a0,byte a1,byte b0,byte b1)
    {
        int a;
        int b;
        a = makeWord(a0,a1);
        b = makeWord(b0,b1);

        return a + (b * 65536);
    }

    static int makeWord(byte bytes[],int idx)
    {
        // Masking with 0xFF undoes the sign extension of Java's signed byte, so byte 0xFF adds 255
        // rather than -1. The first byte is the low half.
        return (((int)bytes[idx+0]) & 0xFF) + ((((int)bytes[idx+1]) & 0xFF) << 8);
    }


    static int makeWord(byte l,byte h)
    {
        return (((int)l) & 0xff) + ((((int)h) & 0xFF) << 8);
    }

    public static void print(String s)
    {
        System.out.print(s);

    }

    static void  print(int typeAlert,String s)
    {
        // Only DEBUG_ANY prints, since its case falls into an empty default. Every other category,
        // including DEBUG_DIR used below, produces no output.
        switch(typeAlert){
            case DEBUG_ANY:
                System.out.print(s);
            default:
        }
    }

    public static void println()
    {
        println("");
    }

    /**
     * Treats a as a debug category and prints an empty line only when a is DEBUG_ANY; the number
     * itself is never printed.
     */
    public static void println(int a)
    {
        println(a,"");
    }

    public static void println(String s)
    {
        String local = (s + "\n");
        print(local);
    }

    static void println(int typeAlert,String s)
    {
        String local = (s + "\n");
        print(typeAlert,local);
    }



    /**
     * Returns round(val) unless it equals the truncated value, in which case it returns round(val
     * + .5). For 2.3, round gives 2, which equals (int)2.3, so round(2.8) = 3 is returned; for
     * 2.7, round gives 3, which is returned directly.
     */
    int roundUpDouble(double val)
    {
        int a = (int)Math.round(val);
        int b = (int)Math.round(val + .5);
        if(a == (int)val)
            return b;
        return a;
    }
    public static String getNiceMonHomeDir(String suffix){
        String jar = new String("nicemon.jar");
        String path = System.getProperty("java.class.path");
        String home = System.getProperty("user.dir");
        String locallower;
        // Class path matching is case-insensitive; the returned path keeps its case and uses
        // '/'.
        locallower = path.replace('\\','/');
        locallower = locallower.toLowerCase();
        home = home.replace('\\','/');
        suffix = suffix.replace('\\','/');
        if (locallower.indexOf(jar) != -1){
            // Cuts the original class path just before the position of the jar name found in the
            // lowered copy. Everything before that position remains, including any earlier class
            // path entries.
            path = path.replace('\\','/').substring(0,locallower.indexOf(jar));
            Utils.println(Utils.DEBUG_DIR," path is " + path + "\tjar index is " + path.lastIndexOf(jar));

            Utils.println(Utils.DEBUG_DIR," user dir is "+ home);
            if(path.length() == 0){
                //the jar is named without a directory
                return home;
            }
            if((path.charAt(path.length() - 1) == '/') || (path.charAt(path.length() - 1) == '\\')){//strip off a trailing '/' character
                path = path.substring(0,path.length() - 1);
            }
            // This is reached for a class path of "/nicemon.jar", which leaves "/" and then, after
            // stripping, an empty string.
            if(path.length() == 0){
                //the jar lies in the root directory
                return "";
            }
            Utils.println(Utils.DEBUG_DIR," path is " + path + "\tjar index is " + path.lastIndexOf(jar));

            // Keeps only the class path entry holding the jar. For example,
            // "lib/a.jar;C:\Tools\NiceMon.jar" with ';' as separator yields "C:/Tools".
            path = path.substring(path.lastIndexOf(System.getProperty("path.separator"))+1,path.length());

            Utils.println(Utils.DEBUG_DIR," path is " + path + "\tjar index is " + path.lastIndexOf(jar));

            if(path.length() == 0){
                //the jar is named without a directory after another class path entry
                return home;
            }
            // A colon marks a drive-qualified path such as "C:/Tools", which is returned as it is;
            // a leading '/' likewise marks an absolute path.
            if(path.indexOf(':') != -1){//full path
                return path;

            }
            if(path.charAt(0) == '/'){//full path
                return path;
            }
            // A relative entry is resolved against user.dir, so "lib" with a user.dir of
            // "/opt/app" gives "/opt/app/lib".
            return home + "/" + path;
        }else {
            Utils.println(Utils.DEBUG_DIR,"didn't find NiceMon in path");
            // When the jar is absent from the class path, the caller's suffix is returned with its
            // backslashes turned into '/'.
            return suffix;
        }
    }

    static public String getScriptDir(){
        String suffix = System.getProperty("user.dir");
        // The scripts suffix is used only when the jar is absent from the class path. Otherwise
        // the jar's directory is returned without any scripts part.
        suffix += "\\scripts";
        return Utils.getNiceMonHomeDir(suffix);
    }
    static public String getNiceMonDir(){
        return Utils.getNiceMonHomeDir(System.getProperty("user.dir"));
    }


}
