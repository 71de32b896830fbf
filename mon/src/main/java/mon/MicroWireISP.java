/*
 * Drives a target microcontroller's flash and RAM over a PC parallel port by bit-banging a clock
 * and data line through two native port I/O calls. The outer methods choose between two inner
 * protocol classes using the exeFlash flag: InCircuitProgramming builds boot-ROM frames in
 * programming mode, and InCircuitDebugging builds debug-monitor frames when the target runs from
 * flash. Each operation is encoded as an int array of opcodes and arguments, which
 * ParallelPortIO.commandFrame plays out bit by bit while checking echoes and acknowledgements and
 * collecting received bytes. The shared status flags record what is known about the target: reset
 * picks the next mode from flexSet, readFlash refreshes flexSet and securitySet, and eraseFlash
 * requires setProgrammingTime to have run since the last reset.
 */
package mon;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;

public abstract class MicroWireISP extends Utils
{  
    /**
     * Parent component for every dialog and progress monitor built here; this class never assigns
     * it.
     */
    SwingMessageArea console;
    JPanel watchArea;

    /**
     * Holds the flash size, page size, operating frequency and pin delay that the getters and
     * setters below read and write.
     */
    public DebugInfo debugInfo;
    public ParallelPortIO parallelPortIO;
    /**
     * Inner-class instances, so their frame builders reach parallelPortIO, calculateMicroSeconds
     * and getProgrammingTime through the enclosing object.
     */
    InCircuitProgramming inCircuitProgramming;
    InCircuitDebugging inCircuitDebugging;
    
    /**
     * Tri-state values for the flags below; STATUS_UNKNOWN holds until some call observes or sets
     * the state.
     */
    final int STATUS_UNKNOWN = -1;
    final int STATUS_TRUE = 1;
    final int STATUS_FALSE = 0;
    /**
     * Checked by run and stop; eraseFlash sets it to STATUS_FALSE.
     */
    int stubLoaded=STATUS_UNKNOWN;
    /**
     * Set by readFlash from the option byte; reset copies it into exeFlash, so it decides the mode
     * after the next reset.
     */
    int flexSet=STATUS_UNKNOWN;
    int securitySet=STATUS_UNKNOWN;
    /**
     * Set only by setProgrammingTime and cleared by reset; eraseFlash refuses to run unless it is
     * STATUS_TRUE.
     */
    int timingSet=STATUS_UNKNOWN;
    /**
     * STATUS_TRUE routes calls to the debug-monitor protocol; any other value routes them to the
     * programming protocol or rejects debug-only commands.
     */
    int exeFlash=STATUS_UNKNOWN;
    
    /**
     * Runs once when the class loads, before any native call can happen.
     */
    static
    {
        // Candidate paths are tried in this order, each appended to the directory returned by
        // getNiceMonDir().
        String libraryNames[]={"/para.dll","/mon/para.dll","/libpara.so","/mon/libpara.so"};
        boolean gotlib=false;
        for (int i=0;i<libraryNames.length;i++)    {
            String fullname=getNiceMonDir()+libraryNames[i];
            File libraryFile=new File(fullname);
            String libPath;
            try {
                libPath=libraryFile.getCanonicalPath();
            } catch (IOException e){libPath="";}
            // Every candidate file that exists is loaded, not just the first; the class only needs
            // at least one of them to succeed.
            if (libraryFile.exists())   {
                print(24,"loading "+libPath);
                System.load(libPath);
                gotlib=true;
            } else {
                print(24,libPath+"<-- doesn't exist");
            }
        }
        // Without the library, writeIOByte and readIOByte could not be linked, so the process
        // exits with status -1 instead of continuing.
        if (!gotlib)    {
            System.err.println("couldn't find para native library");
            System.exit(-1);
        }
    }
    
    /**
     * Both take an absolute I/O port address; ParallelPortIO adds register offsets 0, 1 and 2 to
     * its base address before calling them.
     */
    static native void writeIOByte(int address, int value);
    static native int readIOByte(int address);
    
    public MicroWireISP()
    {
        parallelPortIO=new ParallelPortIO();
        inCircuitProgramming=new InCircuitProgramming();
        inCircuitDebugging=new InCircuitDebugging();
        debugInfo = new DebugInfo();
    }
    
    /**
     * Changes the base address used by every pin read and write in ParallelPortIO, except the WAIT
     * opcode, which uses its own fixed base.
     */
    public void setParallelPortAddress(int address)
    {
        parallelPortIO.parallelPortAddress=address;
    }
    
    public int getParallelPortAddress()
    {
        return parallelPortIO.parallelPortAddress;
    }
    
    /**
     * Only returns the chosen base address; the caller must pass it to setParallelPortAddress for
     * it to take effect.
     */
    public int selectParallelPortAddress()
    {
        Object []possibleLPT={"378 (LPT1)","278 (LPT2)","3BC (LPT3)"};
        Object selectedValue = 
            JOptionPane.showInputDialog(
                console,
                "select the parallel port",
                "Specify Connection",
                JOptionPane.QUESTION_MESSAGE,
                null,
                possibleLPT,
                possibleLPT[0]);
        // A cancelled or closed dialog returns null, which keeps the current address.
        if (selectedValue==null) return parallelPortIO.parallelPortAddress;
        if (selectedValue.equals(possibleLPT[0]))   return 0x378;
        else if (selectedValue.equals(possibleLPT[1])) return 0x278;
        else if (selectedValue.equals(possibleLPT[2])) return 0x3bc;
        return parallelPortIO.parallelPortAddress;
    }
    
    public int getPinStateDelay()
    {
        return debugInfo.pinStateDelay;
    }
    
    public int getOperatingFrequency()
    {
        return debugInfo.operatingFrequency;
    }
    
    public void setFlashPageSize(int size)
    {
        debugInfo.flashPageSize=size;
    }
    
    public int getFlashPageSize()
    {
        return debugInfo.flashPageSize;
    }
    
    /**
     * The label array and flashPageSizes are parallel, so a label's index selects its size; the
     * second entry (128) is preselected.
     */
    public int selectFlashPageSize()
    {
        Object []possibleFlashSizes={"0x100 (256)","0x80 (128)","0x40 (64)","0x20 (32)","0x10 (16)"};
        Object selectedValue = 
            JOptionPane.showInputDialog(
                console,
                "select flash page size",
                "Specify Flash Page Size",
                JOptionPane.QUESTION_MESSAGE,
                null,
                possibleFlashSizes,
                possibleFlashSizes[1]);
        int flashPageSizes[]={256,128,64,32,16};
        
        // Cancel keeps the current page size.
        if (selectedValue==null) return getFlashPageSize();
        int i=0;
        // The empty-bodied loop leaves i at the index of the chosen label; for example "0x40 (64)"
        // stops at i=2 and returns 64.
        for (;i<possibleFlashSizes.length && !selectedValue.equals(possibleFlashSizes[i]);i++);
        return flashPageSizes[i];
    }

    /**
     * Maps an operating frequency to the programming-time value sent to the target. The ranges
     * overlap and the first matching test wins: 62500 falls in both the third and fourth ranges
     * and returns 3, and 100000 returns 5, not 7. Frequencies below 25000, above 10000000, or in a
     * gap such as 33001 to 37499 return STATUS_UNKNOWN (-1).
     */
    int getProgrammingTime(int operatingFrequency)  {
        if (operatingFrequency>=25000 && operatingFrequency<=33000) return 1;
        if (operatingFrequency>=37500 && operatingFrequency<=50000) return 2;
        if (operatingFrequency>=50000 && operatingFrequency<=66670) return 3;
        if (operatingFrequency>=62500 && operatingFrequency<=83300) return 4;
        if (operatingFrequency>=75000 && operatingFrequency<=100000) return 5;
        if (operatingFrequency>=100000 && operatingFrequency<=133000) return 7;
        if (operatingFrequency>=112500 && operatingFrequency<=150000) return 8;
        if (operatingFrequency>=150000 && operatingFrequency<=200000) return 11;
        if (operatingFrequency>=200000 && operatingFrequency<=266670) return 15;
        if (operatingFrequency>=225000 && operatingFrequency<=300000) return 17;
        if (operatingFrequency>=300000 && operatingFrequency<=400000) return 23;
        if (operatingFrequency>=375000 && operatingFrequency<=500000) return 29;
        if (operatingFrequency>=500000 && operatingFrequency<=666670) return 39;
        if (operatingFrequency>=600000 && operatingFrequency<=800000) return 47;
        if (operatingFrequency>=800000 && operatingFrequency<=1067000) return 63;
        if (operatingFrequency>=1000000 && operatingFrequency<=1330000) return 71;
        if (operatingFrequency>=1125000 && operatingFrequency<=1500000) return 72;
        if (operatingFrequency>=1500000 && operatingFrequency<=2000000) return 75;
        if (operatingFrequency>=2000000 && operatingFrequency<=2670000) return 79;
        if (operatingFrequency>=2625000 && operatingFrequency<=3500000) return 84;
        if (operatingFrequency>=3500000 && operatingFrequency<=4670000) return 91;
        if (operatingFrequency>=4500000 && operatingFrequency<=6000000) return 99;
        if (operatingFrequency>=6000000 && operatingFrequency<=8000000) return 111;
        if (operatingFrequency>=7500000 && operatingFrequency<=10000000) return 123;
        return STATUS_UNKNOWN;
    }
    
    /**
     * Converts a count of bit times into microseconds at operatingFrequency/5 bits per second,
     * then hands the result to roundUpDouble. At a frequency of 1000000, 500 bits give 500 /
     * 200000 s = 2500 microseconds, and ISP_START_TIME (100) gives 500.
     */
    int calculateMicroSeconds(int numBitsToSend)  {
        return roundUpDouble(
            numBitsToSend*(1D/((double)this.getOperatingFrequency()/5D))*1000000D);
    }
    
    /**
     * Sends the frequency-derived timing value using the protocol of the current mode. timingSet
     * becomes STATUS_TRUE only if that send returns without throwing.
     */
    public synchronized void setProgrammingTime() throws TargetStateException
    {
        if (exeFlash==STATUS_TRUE)  inCircuitDebugging.setProgrammingTime(getOperatingFrequency());
        else inCircuitProgramming.setProgrammingTime(getOperatingFrequency());
        timingSet=STATUS_TRUE;
    }
    
    /**
     * These three delegate straight to the pin-level methods of parallelPortIO.
     */
    public boolean inData()
    {
        return parallelPortIO.inData();
    }
    
    public void outClock(boolean value)
    {
        parallelPortIO.outClock(value);
    }
    
    public void outData(boolean value)
    {
        parallelPortIO.outData(value);
    }
    /**
     * Bit 0 and bit 5 of the option byte; readFlash tests them to update flexSet and securitySet.
     */
    public int getFlexBitMask() {return 0x1;}
    public int getSecurityBitMask() {return 0x20;}
    /**
     * Follows the same pattern as selectFlashPageSize: parallel label and size arrays, with 0x8000
     * preselected and cancel keeping the current size.
     */
    public int selectFlashSize()
    {
        Object []possibleFlashSizes={"0x10000 (64k)","0x8000 (32k)","0x4000 (16k)","0x2000 (8k)","0x1000 (4k)","0x800 (2k)","0x400 (1k)","0x200 (512)","0x100 (256)"};
        Object selectedValue = 
            JOptionPane.showInputDialog(
                console,
                "select flash size",
                "Specify Flash Size",
                JOptionPane.QUESTION_MESSAGE,
                null,
                possibleFlashSizes,
                possibleFlashSizes[1]);
        int flashSizes[]={0x10000,0x8000,0x4000,0x2000,0x1000,0x800,0x400,0x200,0x100};
        
        if (selectedValue==null) return getFlashSize();
        int i=0;
        for (;i<possibleFlashSizes.length && !selectedValue.equals(possibleFlashSizes[i]);i++);
        return flashSizes[i];
    }
    public int getFlashSize()
    {
        return debugInfo.flashSize;
    }
    public void setFlashSize(int size)
    {
        debugInfo.flashSize=size;
    }
    
    /**
     * readFlash also treats address getFlashSize()-1 as the option byte, so for a flash size of
     * 0x8000 both 0xffff and 0x7fff refresh the flags.
     */
    public int getOptionRegisterAddress()
    {
        return 0xffff;
    }
    
    /**
     * Image indices are flash addresses, and image must hold at least getFlashSize() entries. The
     * progress monitor counts up to the flash size and is closed in the finally block even when a
     * write throws.
     */
    void writeFlashImage(int[] image) throws TargetStateException
    {
        ProgressMonitor p = new ProgressMonitor(
            console,
            "programming flash",
            "",
            0,
            getFlashSize());
        try{
            if (exeFlash==STATUS_TRUE)
            {
                // In debug mode each byte goes through writeFlash, which skips unchanged bytes and
                // erases a page only when needed; negative entries are not written at all.
                for (int i=0;i<getFlashSize();i++)  if (image[i]>=0) writeFlash(i,image[i]);
            } else {
                // A single page buffer is reused for every page. This needs the flash size to be a
                // multiple of the page size, or image[i+j] would run past the image on the last
                // page.
                int page[]=new int[getFlashPageSize()];
                // Makes the progress dialog appear at once instead of after Swing's default
                // decision delay.
                p.setMillisToDecideToPopup(0);
                for (int i=0;i<getFlashSize();i+=getFlashPageSize())    {
                    for (int j=0;j<getFlashPageSize();j++) page[j]=image[i+j];
                    p.setProgress(i);
                    // Cancellation is checked before each page, so pages already written stay
                    // written when the exception is thrown.
                    if (p.isCanceled()) throw new TargetStateException("operation terminated: programming flash image cancelled");
                    writeFlashPage(i,page);
                }
            }
        }finally{
            p.close();
        }
    }
    
    /**
     * Updates one byte. The current value is read through readFlash, so reading the option byte
     * here also refreshes flexSet and securitySet.
     */
    void writeFlash(int address, int value) throws TargetStateException
    {
        // Offsets lie in the configured page: with 128-byte pages, address 0x1234 gives offset 0x34
        // and page base 0x1200.
        int pageSize=getFlashPageSize();
        int page[]=new int[pageSize];
        println(12,"writing address "+formatHexWord(address)+"\tdata "+formatHexByte(value));
        page[address&(pageSize-1)]=readFlash(address)&0xff;
        // A byte that already holds the value causes no further traffic.
        if (page[address&(pageSize-1)] == (value&0xff)) {
            return;
        } else {
            // A 0 byte is written in place without an erase; any other old value takes the
            // read-erase-rewrite path below.
            if (page[address&(pageSize-1)]==0) {
                println(12,"not erasing page first");
                if (exeFlash == STATUS_TRUE) {
                    println(12,"calling debug writeFlash");
                    inCircuitDebugging.writeFlash(address, value);
                } else {
                    inCircuitProgramming.writeFlash(address, value);
                }
            } else {
                println(12,"erasing page first");
                // The whole page is read before it is erased so its other bytes can be restored
                // afterwards. The mask needs a power-of-two page size, which all the offered sizes
                // are.
                page=readFlashPage(address&(-pageSize));
                eraseFlashPage(address);
                page[address&(pageSize-1)]=value&0xff;
                writeFlashPage(address&(-pageSize),page);
            }
        }
    }
    
    /**
     * Prints the whole page that contains address, 16 bytes per line. The newline printed at i=0
     * puts the first byte on a fresh line.
     */
    public void dumpFlash(int address) throws TargetStateException
    {
        int[] page=readFlashPage(address);
        for (int i=0;i < page.length;i++)   {
            if (i%16==0)    println(11);
            print(11,formatHexByte(page[i])+" ");
        }
        println(11);
    }
    
    /**
     * In debug mode the whole flash comes back in one block command. In programming mode it is
     * read one byte per frame, through the inner readFlash directly, so flexSet and securitySet
     * are not updated here.
     */
    public synchronized int[] readFlashImage() throws TargetStateException
    {
        if (exeFlash==STATUS_TRUE)  return inCircuitDebugging.readFlashBlock(0,getFlashSize());
        int array[]=new int[getFlashSize()];
        for (int i=0;i<array.length;i++)
            array[i]=inCircuitProgramming.readFlash(i);
        return array;
    }

    /**
     * Rounds address down to its page start in both modes. In programming mode this costs one
     * frame per byte, for example 128 frames for a 128-byte page.
     */
    public synchronized int[] readFlashPage(int address) throws TargetStateException
    {
        int pageSize=getFlashPageSize();
        if (exeFlash==STATUS_TRUE)  return inCircuitDebugging.readFlashBlock(address&(-pageSize),pageSize);
        int page[] = new int[pageSize];
        for (int i=0;i<pageSize;i++)
            page[i]=inCircuitProgramming.readFlash((address&(-pageSize))+i);
        return page;
    }
    
    /**
     * Writes one page of the configured size at address rounded down to a multiple of it. Longer
     * data is only logged, and the boot path reads a whole page, so data needs exactly that size.
     */
    void writeFlashPage(int address, int[] data) throws TargetStateException
    {
        final int pageSize=getFlashPageSize();
        // The log shows the address as passed in, before it is rounded down to the page start
        // below.
        println(12,"writing page address "+formatHexWord(address)+"\tdata "+formatHexByte(data[0]));
        address&=(-pageSize);
        if (data.length > pageSize) {
            println(1,"data bigger than page");
        } else {
            // Debug mode writes each run of non-zero bytes as its own block and never sends the
            // zero bytes themselves, just as writeFlash writes over a 0 byte without erasing.
            if (exeFlash==STATUS_TRUE) {
                // For data {5,7,0,0,9}, the first pass finds a run of 2 and writes it at
                // address+0, then jumps to i=3. There data[3] is 0, so size is 0 and i moves to 4.
                // The last pass writes a run of 1 at address+4.
                for (int i=0;i<data.length;)    {
                    int size=0;
                    while (i+size<data.length && data[i+size]!=0)   size++;
                    if (size!=0)    {
                        int tempData[] = new int[size];
                        for (int j=0;j<size;j++)    tempData[j]=data[i+j];
                        inCircuitDebugging.writeFlashBlock(address+i,tempData);
                    }
                    else    {
                        println(6,"got zero block");
                    }
                    // Skips the run and the zero byte that ended it; a zero-length run therefore
                    // advances i by exactly 1.
                    i=i+size+1;
                }
            } else {
                // Programming mode sends fixed 16-byte blocks, so both pageSize and data.length
                // must be at least a multiple of 16 covering the page.
                final int blockSize=16;
                int tempData[]=new int[blockSize];
                for (int i=0;i < pageSize;i+=blockSize) {
                    boolean allZero=true;
                    for (int j=0;j<blockSize;j++)   {
                        // Only the low 8 bits decide whether a block is all zero, and the block is
                        // copied to tempData at the same time.
                        if ((data[i+j]&0xff)!=0) allZero=false;
                        tempData[j]=data[i+j];
                    }
                    // All-zero blocks are not sent. tempData can be reused because writeFlashBlock
                    // copies its values into the frame and sends it before returning.
                    if (!allZero) inCircuitProgramming.writeFlashBlock(address+i,tempData);
                }
            }
        }
    }
    
    /**
     * RAM access exists only through the debug monitor; in programming or unknown mode it throws.
     */
    int readRAM(int address) throws TargetStateException
    {
        if (exeFlash==STATUS_TRUE)  return inCircuitDebugging.readRAM(address);
        throw new TargetStateException("operation not permitted: debug command while not executing from flash");
    }
    
    void writeRAM(int address, int value) throws TargetStateException
    {
        if (exeFlash==STATUS_TRUE)  inCircuitDebugging.writeRAM(address, value);
        else throw new TargetStateException("operation not permitted: debug command while not executing from flash");
    }
    
    /**
     * Reads one byte in the current mode and, when the address is an option-byte location,
     * refreshes both option flags from it. For example, a value of 0x21 sets flexSet and
     * securitySet to STATUS_TRUE, and 0x00 sets both to STATUS_FALSE.
     */
    int readFlash(int address) throws TargetStateException
    {
        int retval;
        if (exeFlash==STATUS_TRUE)  retval=inCircuitDebugging.readFlash(address);
        else retval=inCircuitProgramming.readFlash(address);
        if (address==getOptionRegisterAddress()||address==getFlashSize()-1) {
            if ((retval&getFlexBitMask())==getFlexBitMask())  flexSet=STATUS_TRUE;
            else flexSet=STATUS_FALSE;
            if ((retval&getSecurityBitMask())==getSecurityBitMask())  securitySet=STATUS_TRUE;
            else securitySet=STATUS_FALSE;
        }
        return retval;
    }
    
    /**
     * Mass erase requires setProgrammingTime since the last reset and is allowed only when
     * exeFlash is exactly STATUS_FALSE, so an unknown mode is rejected as well.
     */
    void eraseFlash() throws TargetStateException
    {
        if (timingSet!=STATUS_TRUE) throw new TargetStateException("operation not permitted: timing register not set");
        if (exeFlash==STATUS_FALSE) {
            // The three flags are set to STATUS_FALSE before the erase frame is sent.
            stubLoaded=STATUS_FALSE;
            flexSet=STATUS_FALSE;
            securitySet=STATUS_FALSE;
            println(5,"mass erasing");
            inCircuitProgramming.eraseFlash();
        } else throw new TargetStateException("operation not permitted: erase flash while executing from flash");
    }
    
    /**
     * Erases the page that holds address in the current mode. Unlike eraseFlash, it does not check
     * timingSet, and it passes the address through unrounded.
     */
    void eraseFlashPage(int address) throws TargetStateException
    {
        println(5,"in erasing page for: "+formatHexWord(address));
        if (exeFlash==STATUS_TRUE) {
            println(6,"debug erasing page of: "+formatHexWord(address));
            inCircuitDebugging.eraseFlashPage(address);
        } else {
            println(6,"prog erasing page of: "+formatHexWord(address));
            inCircuitProgramming.eraseFlashPage(address);
        }
    }
    
    /**
     * Needs both debug mode and a loaded monitor. Debug mode is checked first, so when both are
     * missing the error names the mode, not the monitor.
     */
    void run() throws TargetStateException
    {
        if (exeFlash==STATUS_TRUE && stubLoaded==STATUS_TRUE)  inCircuitDebugging.run();
        else if (exeFlash!=STATUS_TRUE) throw new TargetStateException("operation not permitted: debug command while not executing from flash");
        else if (stubLoaded!=STATUS_TRUE) throw new TargetStateException("operation not permitted: running while debug monitor is not loaded");
    }
    
    /**
     * Needs the same two conditions as run but reports a single message for either failure.
     */
    void stop() throws TargetStateException
    {
        if (exeFlash==STATUS_TRUE && stubLoaded==STATUS_TRUE)  inCircuitDebugging.stop();
        else throw new TargetStateException("operation not permitted: debug command while not executing from flash");
    }
    
    /**
     * Resets the target using the protocol of the mode it is currently in, then chooses the mode
     * for later calls.
     */
    public synchronized void reset() throws TargetStateException
    {
        if (exeFlash==STATUS_TRUE)  {
            inCircuitDebugging.reset();
        } else {
            inCircuitProgramming.reset();
        }
        // After the reset, the target runs from flash only if the last option-byte read saw the
        // flex bit set.
        if (flexSet==STATUS_TRUE) exeFlash=STATUS_TRUE;
        else exeFlash=STATUS_FALSE;
        // Every reset invalidates the timing, so setProgrammingTime must run again before
        // eraseFlash.
        timingSet=STATUS_FALSE;
    }
    
    /**
     * Builds debug-monitor frames. Each sent byte is followed by ACK_PREVIOUS, and each later send
     * or receive checks the complement of the byte sent before it, so commandFrame's fixed offsets
     * (i-2, i-3) depend on this exact three-slot layout. Arrays are often larger than the frame,
     * and slots after END are never read.
     */
    class InCircuitDebugging {
        /**
         * Sends command 0x54 and the two address bytes, then receives two nibbles. The 0x41
         * arguments are shifted out during the receives, and their complements are checked by the
         * step that follows each one.
         */
        int readRAM(int address) throws TargetStateException {
            int data[]=new int[20];
            int reply[]=new int[2];
            int i=0;
            data[i++]=parallelPortIO.SEND_DATA_ACK;
            data[i++]=0x54;
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS;
            data[i++]=address>>8&0xff;//writeMonitorPgmAddressMsb
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS;
            data[i++]=address&0xff; //writeMonitorPgmAddressLsb
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.RECEIVE_DATA_ACK_PREVIOUS;
            data[i++]=0x41; // 0100 0001
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.RECEIVE_DATA_ACK_PREVIOUS; //readMonitorPgmByte
            data[i++]=0x41;
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.END;//disableRAM
            parallelPortIO.commandFrame(data,reply);
            // reply[0] is the low nibble and reply[1] the high nibble; for example {0x3, 0xA}
            // gives 0xA3.
            return (reply[0]&0xf)+((reply[1]&0xf)<<4);
        }
        /**
         * Sends command 0x65, the two address bytes and the value, each acknowledged in turn;
         * nothing is read back.
         */
        void writeRAM(int address,int value) throws TargetStateException {
            int data[]=new int[21];
            int i=0;
            data[i++]=parallelPortIO.SEND_DATA_ACK;
            data[i++]=0x65;//monitor find ram
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS;
            data[i++]=address>>8&0xff;//writeMonitorPgmAddressMsb
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS;
            data[i++]=address&0xff; //writeMonitorPgmAddressLsb
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS; //writeMonitorPgmMemory
            data[i++]=value&0xff;
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.END;//disableRAM
            int reply[]=new int[1];
            parallelPortIO.commandFrame(data,reply);
        }
        /**
         * Stores the timing value at target RAM address 0xe1 through this class's own writeRAM,
         * which skips the outer mode check.
         */
        public void setProgrammingTime(int operatingFrequency) throws TargetStateException {
            int programmingTimeValue=getProgrammingTime(operatingFrequency);
            writeRAM(0xe1,programmingTimeValue);
        }
        /**
         * ACK_PREVIOUS_NO_TIMEOUT makes commandFrame wait without limit, behind a progress dialog,
         * until the target answers or the user cancels.
         */
        void run() throws TargetStateException {
            int data[]=new int[21];
            int i=0;
            data[i++]=parallelPortIO.SEND_DATA_ACK; // run
            data[i++]=0x70; 
            data[i++]=parallelPortIO.ACK_PREVIOUS_NO_TIMEOUT;
            data[i++]=parallelPortIO.END;
            int reply[]=new int[1];
            parallelPortIO.commandFrame(data,reply);
        }
        /**
         * After command 0x53 is acknowledged, the frame pauses for 500 bit times before ending.
         */
        void reset() throws TargetStateException {
            int data[]=new int[6];
            int i=0;
            data[i++]=parallelPortIO.SEND_DATA_ACK; // reset monitor pgm 
            data[i++]=0x53; 
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(500);
            data[i++]=parallelPortIO.END;
            int reply[]=new int[1];
            parallelPortIO.commandFrame(data,reply);
        }
        
        void stop() throws TargetStateException {
            int data[]=new int[21];
            int i=0;
            data[i++]=parallelPortIO.SEND_DATA_ACK; // stop
            data[i++]=0x41; 
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.END;
            int reply[]=new int[1];
            parallelPortIO.commandFrame(data,reply);
        }
        
        /**
         * Writes one byte with command 0x71: address high, address low, the value, then a trailing
         * 0 byte. Each byte is acknowledged, and the next send checks its complement.
         */
        void writeFlash(int address, int value) throws TargetStateException {
            int data[]=new int[21];
            int i=0;
            println(6,"debug writing "+formatHexByte(value)+" to "+formatHexWord(address));
            data[i++]=parallelPortIO.SEND_DATA_ACK; // writeCurrentPgmMemoryAndIncrement or writeDataStillRead
            data[i++]=0x71; 
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS;
            data[i++]=(address>>8)&0xff;//writeMonitorPgmAddressMsb
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS;
            data[i++]=address&0xff; //writeMonitorPgmAddressLsb
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS;
            data[i++]=value&0xff; //data
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS; //finish writing page
            data[i++]=0x0; 
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.END;
            int reply[]=new int[1];
            parallelPortIO.commandFrame(data,reply);
        }
        
        /**
         * The array size is exact: 9 header slots, 3 per value and 4 trailer slots. For 5 values
         * that gives 13+15=28, with END in the last slot.
         */
        void writeFlashBlock(int address, int[] values) throws TargetStateException {
            int data[]=new int[13+3*values.length];
            int i=0;
            println(6,"debug block writing 0x"+formatHexByte(values.length)+" bytes  to "+formatHexWord(address));
            data[i++]=parallelPortIO.SEND_DATA_ACK; // writeCurrentPgmMemoryAndIncrement
            data[i++]=0x71; 
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS;
            data[i++]=(address>>8)&0xff;//writeMonitorPgmAddressMsb
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS;
            data[i++]=address&0xff; //writeMonitorPgmAddressLsb
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            for (int j=0;j<values.length;j++) {
                data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS;
                data[i++]=values[j]&0xff; //data
                data[i++]=parallelPortIO.ACK_PREVIOUS;
            }
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS; //finish writing page
            data[i++]=0x0; 
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.END;
            int reply[]=new int[1];
            parallelPortIO.commandFrame(data,reply);
        }
        
        /**
         * Uses command 0x1d and the address, then receives two nibbles with the 0x31 and 0x21
         * arguments; it returns them combined the same way as readRAM.
         */
        int readFlash(int address) throws TargetStateException {
            int data[]=new int[19];
            int reply[]=new int[2];
            int i=0;
            println(11,"debug reading from "+formatHexWord(address));
            data[i++]=parallelPortIO.SEND_DATA_ACK; // readCurrentPgmMemoryAndIncrement or readDataStillRead
            data[i++]=0x1d; 
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS;
            data[i++]=(address>>8)&0xff;//writeMonitorPgmAddressMsb
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS;
            data[i++]=address&0xff; //writeMonitorPgmAddressLsb
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS; //finish writing address
            data[i++]=0x41; 
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.RECEIVE_DATA_ACK_PREVIOUS; //read first bytes
            data[i++]=0x31; 
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.RECEIVE_DATA_ACK_PREVIOUS; 
            data[i++]=0x21;
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.END;
            
            parallelPortIO.commandFrame(data,reply);
            
            return (reply[0]&0xf)+((reply[1]&0xf)<<4);
        }
        /**
         * Reads size bytes as 2*size nibbles. The first size-1 bytes use the 0x51/0x41 receive
         * pair and the last uses 0x31/0x21, so size is expected to be at least 1.
         */
        int[] readFlashBlock(int address,int size) throws TargetStateException {
            int data[]=new int[19+6*size];
            int reply[]=new int[2*size];
            int i=0;
            println(11,"debug reading 0x"+formatHexByte(size)+" bytes from "+formatHexWord(address));
            data[i++]=parallelPortIO.SEND_DATA_ACK; // readCurrentPgmMemoryAndIncrement or readDataStillRead
            data[i++]=0x1d; 
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS;
            data[i++]=(address>>8)&0xff;//writeMonitorPgmAddressMsb
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS;
            data[i++]=address&0xff; //writeMonitorPgmAddressLsb
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS; //finish writing address
            data[i++]=0x41; 
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            for (int j=0;j<size-1;j++)  { //read first bytes
                data[i++]=parallelPortIO.RECEIVE_DATA_ACK_PREVIOUS;
                data[i++]=0x51; 
                data[i++]=parallelPortIO.ACK_PREVIOUS;
                data[i++]=parallelPortIO.RECEIVE_DATA_ACK_PREVIOUS; 
                data[i++]=0x41;
                data[i++]=parallelPortIO.ACK_PREVIOUS;
            }
            data[i++]=parallelPortIO.RECEIVE_DATA_ACK_PREVIOUS; //read first bytes
            data[i++]=0x31; 
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.RECEIVE_DATA_ACK_PREVIOUS; 
            data[i++]=0x21;
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.END;
            
            parallelPortIO.commandFrame(data,reply);
            
            int retValues[]=new int[size];
            for (int j=0;j<size;j++)
                retValues[j]=(reply[j+j+0]&0xf)|((reply[j+j+1]<<4)&0xf0);
            return retValues;
        }
        /**
         * Sends command 0x33 and the address bytes; the frame ends after the last acknowledgement
         * without a settling delay.
         */
        public void eraseFlashPage(int address) throws TargetStateException {
            int data[]=new int[30];
            int i=0;
            data[i++]=parallelPortIO.SEND_DATA_ACK; //  setAddressForErase
            data[i++]=0x33; 
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS; //sendMonitorPgmMsbAddressBits
            data[i++]=(address>>8)&0xff;
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.SEND_DATA_ACK_PREVIOUS; //finish writing address 
            data[i++]=address&0xff;
            data[i++]=parallelPortIO.ACK_PREVIOUS;
            data[i++]=parallelPortIO.END;
            int reply[]=new int[1];
            parallelPortIO.commandFrame(data,reply);
        }
    }
    
    /**
     * Builds boot-ROM frames. Each starts with START_WALLACE and a delay, then sends a command
     * byte with SEND_DATA. Each later byte uses SEND_DATA_CHECK_PREV_PREV, which checks the echo
     * of the byte sent four slots earlier, so exactly one DELAY_TIME pair must separate
     * consecutive checked bytes.
     */
    class InCircuitProgramming {
        
        /**
         * Measured in bit times and turned into microseconds by calculateMicroSeconds at the start
         * of every frame.
         */
        final int ISP_START_TIME=100;
        /**
         * Sends command 0x3b followed by the programming-time value; the value is echo-checked
         * against 0x3b.
         */
        public void setProgrammingTime(int operatingFrequency) throws TargetStateException  {
            int data[]=new int[24];
            int i=0;
            data[i++]=parallelPortIO.START_WALLACE;
            
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(ISP_START_TIME);
            
            data[i++]=parallelPortIO.SEND_DATA;
            data[i++]=0x3b;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(35);
            data[i++]=parallelPortIO.SEND_DATA_CHECK_PREV_PREV;
            data[i++]=getProgrammingTime(operatingFrequency);
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(35);
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(6);
            data[i++]=parallelPortIO.END;
            int reply[]=new int[1];
            parallelPortIO.commandFrame(data,reply);
        }
        /**
         * Sends command 0xd3 unchecked, then waits 500 bit times; no byte after it verifies an
         * echo.
         */
        void reset() throws TargetStateException {
            int data[]=new int[8];
            int i=0;
            data[i++]=parallelPortIO.START_WALLACE; //wallaceSendStartBit
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(ISP_START_TIME);
            data[i++]=parallelPortIO.SEND_DATA; // send reset command
            data[i++]=0xd3; 
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(500);
            data[i++]=parallelPortIO.END;
            int reply[]=new int[1];
            parallelPortIO.commandFrame(data,reply);
        }
        /**
         * Sends command 0x1d and the two address bytes, then receives one byte; the reply is
         * already masked to 8 bits by commandFrame.
         */
        int readFlash(int address) throws TargetStateException {
            int data[]=new int[23];
            int reply[]=new int[1];
            println(11,"prog reading "+formatHexWord(address));
            int i=0;
            data[i++]=parallelPortIO.START_WALLACE; //wallaceSendStartBit
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(ISP_START_TIME);
            data[i++]=parallelPortIO.SEND_DATA;
            data[i++]=0x1d; // read command
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(35);
            data[i++]=parallelPortIO.SEND_DATA_CHECK_PREV_PREV; // high address
            data[i++]=(address>>8)&0xff;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(100);
            data[i++]=parallelPortIO.SEND_DATA_CHECK_PREV_PREV; // low address
            data[i++]=address&0xff;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(100);
            data[i++]=parallelPortIO.RECEIVE_DATA;// read
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(6);
            data[i++]=parallelPortIO.END;
            
            parallelPortIO.commandFrame(data,reply);
            
            return reply[0];
        }
        
        /**
         * The final waits give the target time to program the byte. They grow with the
         * programming-time value of the current frequency, and nothing is read back to confirm the
         * write.
         */
        void writeFlash(int address, int value) throws TargetStateException {
            int data[]=new int[24];
            int reply[]=new int[1];
            println(6,"prog writing "+formatHexByte(value)+" to "+formatHexWord(address));
            int i=0;
            data[i++]=parallelPortIO.START_WALLACE; //wallaceSendStartBit
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(ISP_START_TIME);
            data[i++]=parallelPortIO.SEND_DATA;
            data[i++]=0x71; // write command
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(35);
            data[i++]=parallelPortIO.SEND_DATA_CHECK_PREV_PREV; // high address
            data[i++]=(address>>8)&0xff;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(100);
            data[i++]=parallelPortIO.SEND_DATA_CHECK_PREV_PREV; // low address
            data[i++]=address&0xff;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(20);
            data[i++]=parallelPortIO.SEND_DATA_CHECK_PREV_PREV; // value
            data[i++]=value&0xff;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(10);
            data[i++]=parallelPortIO.DELAY_TIME; //wait for done 
            // With a programming-time value of 5, the wait count is 168+3.5*5=185.5 before
            // roundUpDouble, and is then converted to microseconds as a bit count.
            data[i++]=calculateMicroSeconds(roundUpDouble(168+((3.5)*((double)getProgrammingTime(getOperatingFrequency())))));
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(6);
            data[i++]=parallelPortIO.END;
            
            parallelPortIO.commandFrame(data,reply);
        }
        
        /**
         * The array size is exact: 19 header slots, 4 per value and 5 trailer slots. The byte
         * count is sent as one echo-checked byte, while the values go out with plain SEND_DATA, so
         * their echoes are not checked.
         */
        void writeFlashBlock(int address,int values[]) throws TargetStateException {
            int data[]=new int[24 + 4 * values.length];
            int reply[]=new int[1];
            println(6,"prog block writing "+formatHexByte(values.length)+" bytes " + " to "+formatHexWord(address));
            int i=0;
            data[i++]=parallelPortIO.START_WALLACE; //wallaceSendStartBit
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(ISP_START_TIME);
            data[i++]=parallelPortIO.SEND_DATA;
            data[i++]=0x8f; //  block write command
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(35);
            data[i++]=parallelPortIO.SEND_DATA_CHECK_PREV_PREV; // high address
            data[i++]=(address>>8)&0xff;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(100);
            data[i++]=parallelPortIO.SEND_DATA_CHECK_PREV_PREV; // low address
            data[i++]=address&0xff;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(100);
            data[i++]=parallelPortIO.SEND_DATA_CHECK_PREV_PREV; // number of bytes to write
            data[i++]=values.length;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(100);
            
            for (int j=0;j<values.length;j++) {
                data[i++]=parallelPortIO.SEND_DATA; // value
                data[i++]=values[j];
                data[i++]=parallelPortIO.DELAY_TIME;
                data[i++]=calculateMicroSeconds(100);
            }
            data[i++]=parallelPortIO.DELAY_TIME; //wait for done 
            // The wait is 168 + 3.5*time*n + 68*n bit times; for 16 bytes at a programming-time
            // value of 5 that is 168+280+1088=1536.
            data[i++]=calculateMicroSeconds(
                roundUpDouble(168+((3.5)*((double)getProgrammingTime(getOperatingFrequency())))*((double)values.length)+((double)68*values.length)));
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(6);
            data[i++]=parallelPortIO.END;
            parallelPortIO.commandFrame(data,reply);
        }
        /**
         * Returns null for a non-positive size. Otherwise it sends command 0xa3, the address, and
         * the size as two bytes, then receives one byte per location into reply.
         */
        int []readFlashBlock(int address,int size) throws TargetStateException  {
            if (size<=0) return null;
            int data[]=new int[26+3*size];
            int reply[]=new int[size];
            int i=0;
            
            println(11,"prog block reading 0x"+formatHexByte(size)+" bytes from "+formatHexWord(address));
            data[i++]=parallelPortIO.START_WALLACE;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(ISP_START_TIME);
            data[i++]=parallelPortIO.SEND_DATA;
            data[i++]=0xa3;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(35);
            data[i++]=parallelPortIO.SEND_DATA_CHECK_PREV_PREV; // high address
            data[i++]=(address>>8)&0xff;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(100);
            data[i++]=parallelPortIO.SEND_DATA_CHECK_PREV_PREV; // low address
            data[i++]=address&0xff;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(100);
            data[i++]=parallelPortIO.SEND_DATA_CHECK_PREV_PREV; // high number of bytes to read
            data[i++]=(size>>8)&0xff;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(100);
            data[i++]=parallelPortIO.SEND_DATA_CHECK_PREV_PREV; // low number of bytes to read
            data[i++]=size&0xff;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(140);
            for (int j=0;j<size;j++) {
                data[i++]=parallelPortIO.RECEIVE_DATA;
                data[i++]=parallelPortIO.DELAY_TIME;
                data[i++]=calculateMicroSeconds(140);
            }
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(13);
            data[i++]=parallelPortIO.END;
            
            parallelPortIO.commandFrame(data,reply);
            
            return reply;
        }
        /**
         * Sends 0xbf and then 0x55, whose echo check confirms 0xbf. The long wait is 120 +
         * 300*time bit times; at a programming-time value of 5 that is 1620.
         */
        public void eraseFlash() throws TargetStateException {
            int data[]=new int[33];
            int i=0;
            data[i++]=parallelPortIO.START_WALLACE;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(ISP_START_TIME);
            data[i++]=parallelPortIO.SEND_DATA;
            data[i++]=0xbf;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(25);
            data[i++]=parallelPortIO.SEND_DATA_CHECK_PREV_PREV; // finish sending erase command
            data[i++]=0x55;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(100);
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(roundUpDouble(120+(300d*((double)getProgrammingTime(getOperatingFrequency())))));
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(6);
            data[i++]=parallelPortIO.END;
            int reply[]=new int[1];
            parallelPortIO.commandFrame(data,reply);
        }
        /**
         * Sends command 0xb3 and the address, then waits 120 + 100*time bit times; at a
         * programming-time value of 5 that is 620.
         */
        public void eraseFlashPage(int address) throws TargetStateException {
            int data[]=new int[33];
            int i=0;
            data[i++]=parallelPortIO.START_WALLACE; //wallaceSendStartBit
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(ISP_START_TIME);
            data[i++]=parallelPortIO.SEND_DATA;
            data[i++]=0xb3; // erase page command
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(35);
            data[i++]=parallelPortIO.SEND_DATA_CHECK_PREV_PREV; // high address
            data[i++]=(address>>8)&0xff;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(100);
            data[i++]=parallelPortIO.SEND_DATA_CHECK_PREV_PREV; // low address
            data[i++]=address&0xff;
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(100);
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(roundUpDouble(120+(100d*((double)getProgrammingTime(getOperatingFrequency())))));
            data[i++]=parallelPortIO.DELAY_TIME;
            data[i++]=calculateMicroSeconds(6);
            data[i++]=parallelPortIO.END;
            int reply[]=new int[1];
            parallelPortIO.commandFrame(data,reply);
        }
    }
    
    /**
     * Pin-level access plus the frame interpreter. The data line is register base+0, the input is
     * bit 6 of base+1, and the clock is bit 0 of base+2.
     */
    public class ParallelPortIO {
        /**
         * Defaults to 0x378; the enclosing class reads and writes it directly through its
         * accessors.
         */
        private int parallelPortAddress=0x378;
               
        /**
         * Opcode values used in frames. Arguments follow some opcodes in the next slot, so an
         * argument byte equal to an opcode is never misread as long as the cursor advances
         * correctly.
         */
        final int WALLACE_PULL_LOW=0x1;
        final int END_WALLACE=0x2;
        final int START_WALLACE=0x3;
        final int SEND_DATA=0x11;
        final int SEND_DATA_CHECK_PREV=0x12;
        final int SEND_DATA_CHECK_PREV_PREV=0x13;
        final int RECEIVE_DATA=0x22;
        final int DELAY_TIME=0x33;
        final int WAIT=0x44;
        final int END=0x55;
        final int ACK_PREVIOUS=0x66;
        final int ACK_PREVIOUS_NO_TIMEOUT=0x67;
        final int SEND_DATA_ACK_PREVIOUS=0x77;
        final int RECEIVE_DATA_ACK_PREVIOUS=0x88;
        final int SEND_DATA_ACK=0x99;
        final int NOTHING=0x41;
        /**
         * Writes the whole data register as 1 or 0, so only bit 0 can ever be high.
         */
        public void outData(boolean value) {
            writeIOByte(parallelPortAddress+0,(value?1:0));
            pinStateDelay();                
        }
        
        /**
         * value is inverted before the write, so outClock(true) writes 0 to the control register.
         */
        public void outClock(boolean value) {
            value=!value;
            writeIOByte(parallelPortAddress+2,(value?1:0));
            pinStateDelay();
        }
        
        /**
         * True when status bit 6 (0x40) is set.
         */
        public boolean inData() {
            return (readIOByte(parallelPortAddress+1)&0x40)==0x40;
        }
        
        /**
         * Reads the data register, writes back its inverted truth value and reads it again,
         * printing both so a maintainer can see whether the port responds.
         */
        void testPort() {
            boolean value=readIOByte(parallelPortAddress)!=0;
            println("before "+value);
            value=!value;
            writeIOByte(parallelPortAddress,(value?1:0));
            value=readIOByte(parallelPortAddress)!=0;
            println("after "+value);
        }
        
        /**
         * Full-duplex byte transfer: each bit is presented MSB first and the input is sampled
         * before the clock pulse. The result is not truncated; the 8 received bits end up in the
         * low byte, with the first received bit in bit 7, and the sent bits sit above them.
         */
        int transferUser(int i) {
            int k=0;
            for (int j=0;j<8;j++)   {
                outData((i&0x80)==0x80);
                i<<=1;
                if (inData()) i++;
                outClock(false);
                outClock(true);
            }
            return i;
        }
        
        /**
         * Sleeps once per 10 units of getPinStateDelay(); 35 gives three sleeps and anything below
         * 10 gives none. Each sleep asks for 10 ns, and the real pause depends on the platform's
         * timer resolution.
         */
        void pinStateDelay() {
            int i=getPinStateDelay();
            for (;i>=10;i-=10) {
                try {
                Thread.sleep(0,10);
                } catch (InterruptedException e) {}
            }
        }
        
        /**
         * Differs from transferUser in clock timing: the clock goes low before the data bit is
         * set, and the input is sampled after the clock goes high.
         */
        int transferBoot(int i) {
            for (int j=0;j<8;j++)   {
                outClock(false);
                outData((i&0x80)==0x80);
                i<<=1;
                outClock(true);
                if (inData()) i++;
            }
            return i;
        }
        
        /**
         * Polls until the data input differs from bit 7 of expected. count only exceeds 0x16000
         * when the post-increment test fails, so the exception means the line never changed within
         * 0x16000 polls.
         */
        void waitForAck(String part,int expected) throws TargetStateException {
            int count=0;
            while (inData()==((expected&0x80)==0x80) && count++<0x16000) {
                if (count%100==0) println(10,"#");
            }
            if (count>0x16000) {
                throw new TargetStateException("debugging transfer error: did not receive acknowledge::"+part);
            }
        }
        /**
         * Polls every 20 ms with no limit. The progress monitor is rebuilt after each 100 polls so
         * the bar keeps cycling, and the rebuilt monitors pop up at once. A cancel returns
         * normally, so the frame goes on as if acknowledged.
         */
        void waitForAckNoTimeout(String part,int expected) throws TargetStateException {
            ProgressMonitor p = new ProgressMonitor(
            console,
            "Running",
            "",
            0,
            101);
            
            int i=0;
            try {
                while (inData()==((expected&0x80)==0x80)) {
                    print(15,(inData()?"t":"f"));
                    if (p.isCanceled()) {
                        print(37,"got signal from target\n");
                        return;
                    }
                    i++;
                    if (i>100) {
                        i=0;
                        p.close();
                        p=new ProgressMonitor(
                            console,
                            "Running",
                            "",
                            0,
                            101);
                        p.setMillisToDecideToPopup(0);
                    }
                    p.setProgress(i);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {}
                }
            }finally{
                p.close();
                print(37,"leaving waitForAckNoTimeout\n");
            }
        }
        
        /**
         * The shifted-in byte must be the complement of expected; for expected 0x54 the target
         * must return 0xAB.
         */
        int checkAck(String part,int expected,int data) throws TargetStateException  {
            int ret=transferUser(data);
            if ((ret&0xff)==(~expected&0xff)) return ret;
            throw new TargetStateException("debugging transfer error: did not receive acknowledge::"+part);
        }
        /**
         * Only the high nibble is checked, and the low nibble is returned as data. For expected
         * 0x41 the high nibble must be 0xB, so a result of 0xB7 returns 7.
         */
        int checkHalfAck(String part,int expected,int data) throws TargetStateException  {
            int ret=transferUser(data);
            if ((ret&0xf0)==(~expected&0xf0)) return ret&0xf;
            throw new TargetStateException("debugging transfer error: did not receive acknowledge::"+part);
        }
        
        /**
         * True when control bit 0 reads 0.
         */
        boolean inClock(int address) {
            return (readIOByte(address+2)&0x1)!=0x1;
        }

        /**
         * Each write replaces the whole control byte, so the clock bit is also driven to 0
         * whenever the input direction changes.
         */
        void outTristate(int address, boolean bit) {
            if (bit) {  // enable in clock
                writeIOByte(address+2,0x0);
            } else {    // disable in clock
                writeIOByte(address+2,0x20);
            }
        }
        
        /**
         * Switches to input, busy-waits for inClock, then switches back. Each unsuccessful poll
         * prints "*".
         */
        void wait(int address)  {
            outTristate(address, true);
            while (!inClock(address))   println(10,"*");
            outTristate(address, false);
        }

        // runs a list of opcodes with their arguments; received bytes go into ret
        void commandFrame(int command[],int ret[]) throws TargetStateException  {
            // i is the cursor into command and j the next free slot in ret.
            int i,j;
            // Only the WAIT opcode uses this fixed base; the other pin calls use
            // parallelPortAddress.
            int address=0x378;
            
            i=0;
            j=0;
            int unknown=0;
            while (i<command.length) {
                // END or END_WALLACE stops the frame here, so slots after it are ignored even when
                // the array is larger.
                if (command[i]==END_WALLACE||command[i]==END) break;
                switch (command[i])  {
                    case WAIT :
                        i++;
                        wait(address);
                    break;
                    case WALLACE_PULL_LOW :
                        println(21,"setting data low");
                        i++;
                        outData(false);
                    break;
                    case START_WALLACE :
                        i++;
                        outData(false);
                    break;
                    case END_WALLACE :
                        i++;
                        outData(false);
                    break;
                    case END :
                        i++;
                        outData(false);
                    break;
                    case SEND_DATA :
                        {
                        i++;
                        // The byte shifted back during SEND_DATA is discarded; a following
                        // SEND_DATA_CHECK_PREV_PREV verifies it through its own transfer.
                        transferBoot(command[i]);
                        i++;
                        }
                    break;
                    case SEND_DATA_ACK_PREVIOUS :
                        i++;
                        try {
                            // After i++, command[i-3] is the argument of the preceding send,
                            // because an ACK_PREVIOUS slot sits between them.
                            checkAck("send and ack previous",command[i-3],command[i]);
                        } catch (TargetStateException e)   {
                            // One retry resends the same byte; a second failure propagates and
                            // aborts the frame.
                            checkAck("send and ack previous",command[i-3],command[i]);
                        }
                        i++;
                    break;
                    case SEND_DATA_ACK :
                        {
                        i++;
                        // The reply is ignored here; the ACK_PREVIOUS that follows waits on the
                        // line, and the next ack-checked step verifies the complement.
                        transferUser(command[i]);
                        i++;
                        }
                    break;
                    case SEND_DATA_CHECK_PREV_PREV :
                        {
                        i++;
                        // command[i-4] is the byte sent by the previous send, since a DELAY_TIME
                        // pair sits between the two; the target must echo it exactly.
                        int ch=transferBoot(command[i])&0xff;
                        println(20,"checking for "+formatHexByte(command[i-4])+" got "+formatHexByte(ch));
                        if (ch!=command[i-4]) {
                            throw new TargetStateException("boot ROM transfer error: transfer was not accepted");
                        }
                        i++;
                        }
                    break;
                    case RECEIVE_DATA :
                        i++;
                        // NOTHING is clocked out only to shift a byte in, and its bits shifted
                        // above bit 7 are dropped. Each receive fills the next slot of ret, so ret
                        // needs one slot per receive op.
                        ret[j]=transferBoot(parallelPortIO.NOTHING)&0xff;
                        j++;
                    break;
                    case RECEIVE_DATA_ACK_PREVIOUS:
                        i++;
                        try {
                            // Half-ack receives return one nibble each, so callers size ret at two
                            // slots per byte and merge the pairs afterwards.
                            ret[j]=checkHalfAck("in byte",command[i-3],command[i]);
                        } catch (TargetStateException e)   {
                            ret[j]=checkHalfAck("in byte",command[i-3],command[i]);
                        }
                        j++;
                        i++;
                    break;
                    case DELAY_TIME:
                        {
                        int a;
                        int b;
                        int c;
                        int d;
                        i++;
                        // The argument is in microseconds and is split into milliseconds and
                        // nanoseconds for Thread.sleep; 2500 gives b=2 and d=500000.
                        a=command[i];
                        b=a/1000;
                        c=a%1000;
                        d=c*1000;
                        try {
                        Thread.sleep(b,d);
                        } catch(InterruptedException e) {}
                        i++;
                        }
                    break;
                    case ACK_PREVIOUS:
                        i++;
                        try {
                            // After i++, command[i-2] is the argument of the preceding send. Like
                            // the ack checks, one timeout is retried before the exception
                            // propagates.
                            waitForAck("ack previous",command[i-2]);
                        } catch (TargetStateException e) {
                            waitForAck("ack previous",command[i-2]);
                        }
                    break;
                    case ACK_PREVIOUS_NO_TIMEOUT:
                        i++;
                        // Used only by run; it waits until the target answers or the user cancels.
                        waitForAckNoTimeout("ack previous",command[i-2]);
                    break;
                    default:
                        unknown--;
                    break;
                }
            }
        }
    }
}
