/*
 * Loads one code file into the shared DebugInfo: its flash image bytes, which addresses hold code,
 * and which list-file line each address comes from. The constructor first reads the file's
 * 512-byte directory block through the inner CodeDirectory and registers the file as an object. It
 * then runs loadFlashImage, markValidRom and loadListLineInfo in that order, because marking
 * inverts the image that loading fills and the pass after it rewrites whatever is still marked
 * unused. Each step reopens the file and seeks to block numbers taken from the directory block. If
 * the file cannot be opened, that step ends early and keeps whatever it has already set.
 */
package mon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CodeFile extends Utils
{
    /**
     * Size of every block that the directory indexes refer to; block n starts at byte n * 512 of
     * the file.
     */
    final int CODEFILE_BLOCK_SIZE = 512;    // 512 bytes in a block

    File file;
    FileInputStream imageStream;
    DebugInfo debugInfo;
    /**
     * Number returned by debugInfo.addObject for this file; it is passed along with the source
     * file and with each line entry.
     */
    int objectNumber;

    CodeDirectory codeDirectory;

    public CodeFile(DebugInfo d, File f)
    {
        file = f;
        debugInfo = d;

        // Must run before the loads below, which read block numbers from its directoryBlock; the
        // inner class reads the field file, so file is set first.
        codeDirectory = new CodeDirectory();

        println(31, "done reading directory");

        objectNumber = debugInfo.addObject(file);

        loadFlashImage(debugInfo.flashImage);

        println(31, "done loading image");

        markValidRom(debugInfo.flashImage);

        //now set all the fields we don't know about to 0xff00
        for (int x = 0; x < debugInfo.flashImage.length; x++)
        {
            // After markValidRom only unused addresses are negative, and they receive (short)
            // 0xff00, which widens to the int -256 (0xffffff00); a used byte 0x3c stays 0x3c.
            if (debugInfo.flashImage[x] < 0) debugInfo.flashImage[x] = (short) 0xff00 ;
        }
        
        println(31, "done marking valid");
        
        loadListLineInfo(debugInfo);

        println(31, "done loading line info");
    }

    /**
     * Reads the list-line blocks named in the directory block and records, for each address, the
     * list-file line it came from.
     */
    public void loadListLineInfo(DebugInfo debugInfo)
    {
        String ufn;
    
        ufn = codeDirectory.getSource();

        // The list file is looked for as the directory's source name with .LST, then as the code
        // file's path with .LST, then with .lst. A directory name with no '.' gets .LST added.
        String sourceFilename = ufn.substring(0, ufn.lastIndexOf('.') < 0 ? ufn.length() : ufn.lastIndexOf('.')) + ".LST";
        if (!new File(sourceFilename).exists()) 
        {
            // Falls back to the code file's own path with its extension replaced, trying .LST and
            // then .lst; if neither exists, no line info is loaded.
            ufn = file.getAbsolutePath();
        
            sourceFilename = ufn.substring(0, ufn.lastIndexOf('.')) + ".LST";
            if (!new File(sourceFilename).exists()) 
            {
                sourceFilename = ufn.substring(0, ufn.lastIndexOf('.')) + ".lst";
                if (!new File(sourceFilename).exists()) 
                {
                    println(1, "no list file named " + sourceFilename);
                    return;
                }
            }
        }

        // Inclusive range of file block numbers holding list-line entries, read as words at
        // directory offsets 434 and 436.
        int first = makeWord(codeDirectory.directoryBlock, 434);
        int last = makeWord(codeDirectory.directoryBlock, 436);

        // Registers the list file under this object; the returned number tags every line entry
        // added below.
        int fileNumber = debugInfo.addSourceFile(objectNumber, sourceFilename);

        // Running list-file line number; it carries across blocks and is not reset during a call.
        int listLine = 0;
                                
        for (int i = first; i <= last; i++)
        {
            try
            {
                byte block[] = new byte[512];

                try
                {
                    // The file is reopened for each block and skipped to byte i * 512, so block 3
                    // starts at byte 1536.
                    imageStream = new FileInputStream(file);
                }
                catch (FileNotFoundException e)
                {
                    return;
                }

                println(27, "skipped " + imageStream.skip(i * 512));

                imageStream.read(block);
                imageStream.close();

                // Each block holds 0x55 (85) six-byte entries, 510 bytes in all: a file byte, a
                // modifier byte, a line word and an address word.
                for (int j = 0; j < 0x55; j++)
                {
                    int symFile = ((int) block[j * 6 + 0]) & 0x00ff;
                    int symMod = ((int) block[j * 6 + 1]) & 0x00ff;
                    int symLine = makeWord(block, j * 6 + 2);
                    int symLoc = makeWord(block, j * 6 + 4);

                    // A modifier of 0xff marks a skip entry whose address word is added to
                    // listLine instead, so a value of 5 moves the count on by five lines.
                    if (symMod == 0xff) 
                    {
                        listLine += symLoc;
                    }
                    else
                    {
                        // An all-zero entry ends the whole scan, not just the current block.
                        if (symFile == 0 && symMod == 0 && symLine == 0 && symLoc == 0)
                        {
                            return;
                        }
                        
                        // An entry with modifier bit 0x04 set does not count a list line.
                        if ((symMod & 4) == 0) listLine++;

                        println(28, 
                                "     block: " +
                                i + 
                                "     entry: " + 
                                j + 
                                "     sFile: " + 
                                symFile + 
                                "     sLine: " + 
                                symLine + 
                                "     lineSymMod: " + 
                                formatHexByte(symMod) + 
                                "     lineSymLoc: " +
                                formatHexWord(symLoc) + 
                                "     listFileLine: " + 
                                listLine);
                        if ((symMod & 4) == 0 && (symMod & 0x10) == 0) 
                        {
                            debugInfo.addLineNumber(objectNumber, fileNumber, symLoc, listLine);
                        }
                    }
                }
            }
            catch (IOException e)
            {
                println(27, "jiff");
            }
        }
    }
                                
    public void loadFlashImage(int[] flashImage)
    {
        // The image is zeroed first, so slices with no directory index hold 0 before markValidRom
        // inverts them.
        for (int x = 0; x < flashImage.length; x++)
        {
            flashImage[x] = 0;
        }
        
        try
        {
            // The first 127 words of the directory block give, for each 512-byte slice of flash,
            // the file block that holds it; 0 means the slice is absent.
            for (int blockCount = 0; blockCount < 127; blockCount++)
            {
                if (codeDirectory.getIndex(blockCount)!= 0)
                {
                    FileInputStream inputStream;

                    try
                    {
                        inputStream = new FileInputStream(file);
                    }
                    catch (FileNotFoundException e)
                    {
                        return;
                    }

                    println(27, "blockCount " + blockCount);
                    println(27, "index " + codeDirectory.getIndex(blockCount));
                    println(27, "skipped " + inputStream.skip(codeDirectory.getIndex(blockCount) * CODEFILE_BLOCK_SIZE));

                    for (int x = 0; x < 512; x++)
                    {
                        // read() returns -1 at end of file, and the mask turns that into 0xFF.
                        flashImage[blockCount * 512 + x] = inputStream.read() & 0xFF;

                        print(27, 
                              Integer.toHexString(blockCount * 512 + x) + 
                              ":" + 
                              Integer.toHexString(flashImage[blockCount * 512 + x]) + 
                              "\t");
                    }
                    inputStream.close();
                }
            }
        }
        catch (IOException e)
        {
            println(27, "jiff");
        }
    }


    public void markValidRom(int[] flashImage)
    {
        // invert everything in flashImage to mark it as unused
        for (int x = 0; x < flashImage.length; x++)
        {
            // Every value is inverted to mark it unused, so a loaded byte 0x3c becomes -61 and a
            // zero becomes -1.
            flashImage[x] ^= 0xffffffff;
        }

        //now find out which bits are actually used
        for (int i = codeDirectory.getMemoryMapStart(); i  <= codeDirectory.getMemoryMapEnd(); i++)
        {
            try
            {
                byte block[] = new byte[512];
                FileInputStream inputStream;

                try
                {
                    inputStream = new FileInputStream(file);
                }
                catch (FileNotFoundException e)
                {
                    return;
                }

                println(27, "skipped " + inputStream.skip(i * 512));

                inputStream.read(block);

                for (int e = 0; e < 128; e++)
                {
                    int offset = e * 4;
                    int begin = makeWord(block[offset + 0], block[offset + 1]);
                    int next = makeWord(block[offset + 2], block[offset + 3]);

                    // next is an inclusive end address; an entry whose words are both zero is
                    // empty and skipped.
                    if (begin == 0 && next == 0) continue;
                    for (int x = begin; x <= next; x++)
                    {
                        // Inverting again restores the loaded byte, making it non-negative; an
                        // address covered by two ranges is inverted back to negative and so counts
                        // as unused.
                        flashImage[x] ^= 0xffffffff;
                        if (flashImage[x] < 0 )
                        {
                            println(27,"\t");
                        }
                        else
                        {
                            println(27, 
                                    Integer.toHexString(x) 
                                        + ":" 
                                        + Integer.toHexString(flashImage[x]) 
                                        + "\t");
                        }
                    }
                }

                inputStream.close();
            }
            catch (IOException e)
            {
                println(27, "jiff");
            }
        }
    }         

    class CodeDirectory
    {
        final int NOTICE_LENGTH = 63;
        final int VERSION_LENGTH = 19;
        final int COMPILER_LENGTH = 11;
        final int SOURCE_LENGTH = 63;
        final int SPARE_LENGTH = 42;
        final int LABEL_LENGTH = 12;

        final byte[] directoryBlock = new byte[512];    // used to store block read from file

        String date;
        String time;
        String version;
        String notice;
        int symbolTable;
        int symbolTableEnd; 
        int nameTable;      
        int nameTableEnd;
        int listTable;
        int listTableEnd;
        int addressSize;
        int highAddress;
        int nextDirectory;

        int getIndex(int i)
        {
            // Little-endian word i of the directory block; for example, bytes 0x34 then 0x12 give
            // 0x1234.
            return (directoryBlock[0 + i * 2 + 0] & 0xFF) + ((directoryBlock[0 + i * 2 + 1] & 0xFF) << 8);
        }
            
        String getSource()
        {
            // Length-prefixed name: the byte at offset 256 gives the number of characters that
            // follow, and each following byte is taken as one char.
            int o = 256;
            int l = directoryBlock[o] & 0xFF;
            StringBuffer sb = new StringBuffer(l);

            for (int x = 1; x <= l; x++)
            sb.append((char) directoryBlock[o + x]);

            return sb.toString();
        }

        int getMemoryMapStart()
        {
            // Little-endian word at directory offset 443, the first file block of the memory map;
            // getMemoryMapEnd reads the word at 445 in the same way.
            return (directoryBlock[434 + 9] & 0xFF) + ((directoryBlock[434 + 10] & 0xFF) << 8);
        }
            
        int getMemoryMapEnd()
        {
            return (directoryBlock[434 + 11] & 0xFF) + ((directoryBlock[434 + 12] & 0xFF) << 8);
        }
            
        /**
         * Fills directoryBlock from the start of the file; if the file cannot be opened, the block
         * keeps its zero fill.
         */
        public void readCodeDirectory(File inFile)
        {
            FileInputStream inputStream;

            try
            {
                inputStream = new FileInputStream(inFile);
            }
            catch (FileNotFoundException e)
            {
                return;
            }

            try
            {
                println(27);
                inputStream.read(directoryBlock);
                inputStream.close();
            }
            catch (IOException e)
            {
                println(27, "jiff");
            }
        }

        public CodeDirectory()
        {
            readCodeDirectory(file);
        }
    }
}
