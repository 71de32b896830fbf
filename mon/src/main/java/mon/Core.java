/*
 * Adds the debugger's target rules on top of the inherited Stub operations: RAM, flash, register
 * and erase requests are range- and state-checked here before the superclass carries them out.
 * Programming, verifying and loading follow one path: unloadFile gives a fresh DebugInfo, its
 * flash image is filled with a negative marker so untouched cells count as empty, readObject fills
 * it from a .hex, .cof or .cod file, and the image is written or compared page by page. loadFile
 * also calls findFree to pick a 768-byte free run and relocates the monitor stub there with the
 * three-argument readObject. The inherited flags exeFlash, stubLoaded, flexSet and timingSet gate
 * most operations, and checkStatus rebuilds exeFlash and stubLoaded by retrying
 * setProgrammingTime. Operating frequency, flash option, pin delay and RAM page count are static
 * DebugInfo fields, picked through Swing dialogs.
 */
package mon;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.filechooser.FileFilter;

public abstract class Core extends Stub {

	/**
	 * Shared by all instances; the constructor fills it only while it is still null, and
	 * setDefaultOpenDirectory replaces it only with an existing directory.
	 */
	static File defaultOpenDirectory;

    /**
     * Volatile because run() and the stepping logic may read these from other threads; run()
     * refuses to start again while running is true.
     */
    volatile boolean	running =	false;
	volatile boolean	stepping =	false;

    public Core()
	{
		super();

		// Starting from user.dir keeps defaultOpenDirectory non-null for the file choosers, as
		// long as user.dir is an existing directory.
		if (defaultOpenDirectory == null)
		{
			setDefaultOpenDirectory(System.getProperty("user.dir"));
		}
	}
	
	/**
	 * True only when the stub is loaded and has a non-negative address, and the address falls in
	 * the 768 bytes it occupies; with the stub at 0x1000 that is 0x1000 to 0x12FF, so 0x1300
	 * returns false.
	 */
	boolean stubZone(int address) throws TargetStateException {

		if (stubLoaded != 1) return false;
		if (getStubAddress() < 0) return false;

		if (address >= getStubAddress() && address < getStubAddress()+768)
		{
            return true;
		}
		else return false;
	}

	/**
	 * Works out exeFlash by calling setProgrammingTime with exeFlash set to one mode, switching to
	 * the other mode after the first failure and retrying up to three more times; if every try
	 * fails, exeFlash becomes -1 and the method throws. Which branch runs depends on the current
	 * exeFlash value: 1, 0, or anything else.
	 */
	public synchronized void checkStatus() throws TargetStateException
	{
		// verify stub load status

		if (exeFlash == 1)
		{
			try {

                exeFlash = 1;

				setProgrammingTime();

				stubLoaded = 1;

			} catch (TargetStateException e) {

				// The first attempt in flash mode failed, so the remaining three tries run with
				// exeFlash at 0.
				exeFlash = 0;

				try {

					setProgrammingTime();

				} catch (TargetStateException e2) {

					try {

						setProgrammingTime();

					} catch (TargetStateException e3) {

						try {

							setProgrammingTime();

						} catch (TargetStateException e4) {

							// Four failed attempts leave exeFlash at -1, which the next call
							// treats as the unknown state and probes from scratch.
							exeFlash = -1;

							throw new TargetStateException("transfer error: transfer was not accepted");
						}
					}

				}

			}
		}

		else if (exeFlash == 0)

		{
			try {

				setProgrammingTime();

			} catch (TargetStateException e) {

				// Switching to flash mode after the first failure; only the next single success
				// here also marks the stub as loaded.
				exeFlash = 1;

				try {

					setProgrammingTime();

					stubLoaded = 1;

				} catch (TargetStateException e2) {

					try {

						setProgrammingTime();

					} catch (TargetStateException e3) {

						try {

							setProgrammingTime();

						} catch (TargetStateException e4) {

							exeFlash = -1;

							throw new TargetStateException("transfer error: transfer was not accepted");
						}
					}

				}
			}
		}

		else
		{
	        // Unknown state: up to four tries in flash mode; if all fail, exeFlash drops to 0 and
	        // a second round of up to three tries decides whether to give up.
	        try {

				exeFlash = 1;

				setProgrammingTime();

				stubLoaded = 1;

			} catch (TargetStateException e) {

		        try {

					setProgrammingTime();

				} catch (TargetStateException e2) {

			        try {
						setProgrammingTime();

					} catch (TargetStateException e3) {

						try {

							setProgrammingTime();

						} catch (TargetStateException e4) {

							exeFlash = 0;
						}
					}
				}
			}

			// Runs in both outcomes of the first round, so it checks whichever mode the first
			// round left in exeFlash.
			try {

				setProgrammingTime();

            } catch (TargetStateException e2) {

				try {
					setProgrammingTime();

				} catch (TargetStateException e3) {
					try {

						setProgrammingTime();

					} catch (TargetStateException e4) {
						exeFlash = -1;

						throw new TargetStateException("transfer error: transfer was not accepted");
					}

				}
			}

			// stubLoaded is set only when flash mode was confirmed. After this, if exeFlash is
			// usable and flexSet is still -1, the option register is read through Stub's
			// readFlash, bypassing the range check in this class.
			if (exeFlash == 1) stubLoaded = 1;
		}

		// check option register status

		if (exeFlash != -1 && flexSet == -1) super.readFlash( getOptionRegisterAddress() );

		return;
	}

	/**
	 * The two tables are parallel: each label is a range and values holds its upper bound in Hz.
	 * The result is only returned, so the caller has to pass it to setOperatingFrequency to take
	 * effect.
	 */
	public int selectOperatingFrequency()
	{
		Object[] frequencies = { "7.5Mhz - 10Mhz",
		 						  "6Mhz - 8Mhz",
								  "4.5Mhz - 6Mhz",
								  "3.5Mhz - 4.67Mhz",
								  "2.625Mhz - 3.5Mhz",
								  "2Mhz - 2.67Mhz",
								  "1.5Mhz - 2Mhz",
								  "1.125Mhz - 1.5Mhz",
								  "1Mhz - 1.33Mhz",
								  "800Khz - 1.067Khz",
								  "600Khz - 800Khz",
								  "500Khz - 666.67Khz",
								  "375Khz - 500Khz",
								  "300Khz - 400Khz",
								  "225Khz - 300Khz",
		 						  "200Khz - 266.67Khz",
								  "150Khz - 200Khz",
								  "112.5Khz - 150Khz",
								  "100Khz - 133Khz",
								  "75Khz - 100Khz",
								  "62.5Khz - 83.3Khz",
								  "50Khz - 66.67Khz",
								  "37.5Khz - 50Khz",
								  "25Khz - 33.3Khz" };

		int[] values = {10000000, 8000000, 6000000, 4670000, 3500000, 2670000, 2000000,
					          1500000, 1330000, 1067000, 800000, 666670, 500000, 400000, 300000,
							  266670, 200000, 150000, 133000, 100000, 83300, 66670, 50000, 33300};

		// Preselects the first entry whose upper bound does not exceed the current frequency; at
		// 6000000 the loop passes 10000000 and 8000000 and stops at index 2, "4.5Mhz - 6Mhz". The
		// index stops at the last entry for lower frequencies.
		int tableIndex = 0;

		while (tableIndex < values.length-1 && getOperatingFrequency() < values[tableIndex]) tableIndex++;

		Object ret = JOptionPane.showInputDialog(console, "select operating frequency", "Specify Frequency", JOptionPane.QUESTION_MESSAGE, null, frequencies, frequencies[tableIndex]);

		// Cancelling the dialog keeps the current frequency.
		if (ret == null) return getOperatingFrequency();

		int index = 0;
		while (index < frequencies.length && !ret.equals(frequencies[index])) index++;

		// The selected object is one of the frequencies entries, so the search finds it and index
		// stays within values.
		return values[index];
	}

	/**
	 * A frequency is accepted only if getProgrammingTime gives a non-negative time for it;
	 * otherwise nothing is stored.
	 */
	public void setOperatingFrequency(int value) throws TargetStateException
	{
		if  (getProgrammingTime(value) < 0)
		{
			throw new TargetStateException("operation not permitted: invalid operating frequency");
		}

		DebugInfo.operatingFrequency = value;
	}

	public void setFlashProgramOption(int value)
	{
		DebugInfo.flashProgramOption = value;
	}

	public int getFlashProgramOption()
	{
		return DebugInfo.flashProgramOption;
	}

	public int selectFlashProgramOption()
	{
		// A return of -1 is taken as no answer and keeps the current option, so -1 itself can
		// never be chosen this way.
		int in = Utils.promptForData(console, "please enter the default option value (used when flash is programmed)", 1, -1);
		if (in == -1) return getFlashProgramOption();
		else return in;
	}

	public void setPinStateDelay(int value)
	{
		DebugInfo.pinStateDelay = value;
	}

	public int getPinStateDelay()
	{
		return DebugInfo.pinStateDelay;
	}

	/**
	 * Always preselects "0ns", not the current delay; the returned value is in nanoseconds and is
	 * not stored here.
	 */
	public int selectPinStateDelay()
	{
		Object[] options = { "0ns", "10ns", "100ns", "1us", "1ms" } ;

		Object ret = JOptionPane.showInputDialog(console, "select pin state delay", "Specify Pin State Delay", JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

		// Parallel to options in nanoseconds: "1us" gives 1000 and "1ms" gives 1000000.
		int values[] = {0, 10, 100, 1000, 1000000} ;

		if (ret == null) return getPinStateDelay();

		int index = 0;
		while (index < options.length && !ret.equals(options[index])) index++;

		return values[index];

	}

	/**
	 * As with the flash option, -1 from the prompt keeps the current page count.
	 */
	public int selectRamPages()
	{
		int in = Utils.promptForData(console, "please enter the number of RAM pages", 1, -1);
		if (in == -1) return getRamPages();
		else return in;
	}

	public void setRamPages(int value)
	{
		DebugInfo.ramPages = value;
	}

	public int getRamPages()
	{
		return DebugInfo.ramPages;
	}

	/**
	 * The bit masks and register addresses below are fixed values; the registers all sit in the
	 * first 256 bytes of RAM, so readRAM and writeRAM accept them whenever at least one RAM page
	 * is configured.
	 */
	public int getHalfCarryBitMask()
	{
		return 0x80;
	}

	public int getCarryBitMask()
	{
		return 0x40;
	}

	public int getGIEBitMask()
	{
		return 0x01;
	}

	public int getRegisterXAddress()
	{
		return 0xfc;
	}

	public int getRegisterBAddress()
	{
		return 0xfe;
	}

	public int getRegisterSPAddress()
	{
		return 0xfd;
	}

	public int getRegisterSAddress()
	{
		return 0xff;
	}
	public int getRegisterPSWAddress()
	{
		return 0xef;
	}

	/**
	 * Read-modify-write of the status register: the GIE bit is cleared and then set only when
	 * value is true, so PSW 0xC0 becomes 0xC1 for true and stays 0xC0 for false.
	 */
	void writeGIE(boolean value) throws TargetStateException
	{
		int pswr = readRAM(getRegisterPSWAddress());
		writeRAM(getRegisterPSWAddress(), pswr & ~getGIEBitMask() | (value ? getGIEBitMask(): 0));
	}

	public synchronized void writeOptionRegister(int value) throws TargetStateException
	{
		writeFlash(getOptionRegisterAddress(), value);
	}

	public synchronized int readOptionRegister() throws TargetStateException
	{
		return readFlash(getOptionRegisterAddress());
	}

	/**
	 * Only validates: the value must lie inside flash and the target must be in flash mode;
	 * nothing is written here.
	 */
	public synchronized void writeProgramCounter(int value) throws TargetStateException
	{
		if (value >= getFlashSize() || value < 0) throw new TargetStateException("operation not permitted: setting the program counter to an unimplemented flash location");
		else if (exeFlash != 1) throw new TargetStateException("operation not permitted: debug command while not executing from flash");

		return;
	}

	/**
	 * Throws unless exeFlash is 1; once the check passes, the result is -1.
	 */
	public synchronized int readProgramCounter() throws TargetStateException
	{
		if (exeFlash != 1) throw new TargetStateException("operation not permitted: debug command while not executing from flash");

		return -1;
	}

    /**
     * Repeated calls while running do nothing; running is set before super.run() so that a second
     * call made during super.run() is ignored, and a pending single step is cancelled.
     */
    public void run() throws TargetStateException
	{
	    if (!running)
		{
			if (exeFlash != 1) throw new TargetStateException("operation not permitted: debug command while not executing from flash");

			running = true;

			if (stepping) stepping = false;

			super.run();
		}
    }

	/**
	 * Valid RAM spans 256 bytes per page: with 2 pages, 0x000 to 0x1FF pass and 0x200 throws.
	 */
	int readRAM(int address) throws TargetStateException
	{
		if (address >= 0 && address < 256*getRamPages())
		{
			return super.readRAM(address);
		}

		else throw new TargetStateException("operation not permitted: read from unimplemented ram location: " + Utils.formatHexWord(address));
	}

	void writeRAM(int address, int value) throws TargetStateException
	{
		if (address >= 0 && address < 256*getRamPages())
		{
			super.writeRAM(address, value);
			return;
		}

		else throw new TargetStateException("operation not permitted: writing to unimplemented ram location: " + Utils.formatHexWord(address));
	}

	/**
	 * Accepts every address inside flash and also the option register address, which may lie
	 * outside that range.
	 */
	public synchronized int readFlash(int address) throws TargetStateException
	{
		if ((address >= 0 && address < getFlashSize() ) || (address == getOptionRegisterAddress()) )
		{
			return super.readFlash(address);
		}

		else throw new TargetStateException("operation not permitted: read from unimplemented flash location");
	}

	/**
	 * Checks run in order: address range, then option byte rules, then the timing register, then
	 * protection of the stub area; only a write that passes all of them reaches Stub.
	 */
	public synchronized void writeFlash(int address, int value) throws TargetStateException
	{
		if (!((address >= 0 && address < getFlashSize()) || (address == getOptionRegisterAddress()) ) )
		{
			throw new TargetStateException("operation not permitted: writing to unimplemented flash location");
		}

		// The option register and the top byte of flash are checked alike: a value with the
		// security bit set is refused, and one with the FLEX bit set needs a loaded stub and
		// records flexSet as 1.
		if (address == getOptionRegisterAddress() || address == getFlashSize() - 1)
		{
			if ((value & getSecurityBitMask()) == getSecurityBitMask())
			{
				throw new TargetStateException("operation not permitted: enabling the security option");
			}

			else if ((value & getFlexBitMask()) == getFlexBitMask())
			{
				if (stubLoaded != 1) throw new TargetStateException("operation not permitted: set FLEX OPTION without monitor loaded");
				else flexSet = 1;

			}
		}

		// Flash writes need programming timing configured first, normally by checkStatus through
		// setProgrammingTime.
		if (timingSet != 1) throw new TargetStateException("operation not permitted: timing register not set");
		// The 768 bytes from the stub address are refused while the stub is loaded, so user writes
		// cannot overwrite the monitor.
		if (stubLoaded == 1 && stubZone(address)) throw new TargetStateException("operation not permitted: overwriting debug monitor firmware");

		super.writeFlash(address, value);
		return;
	}

	/**
	 * Pages in the stub area can be erased only while flexSet and exeFlash are both 0; otherwise
	 * timing must be set and the erase goes through.
	 */
	void eraseFlashPage(int address) throws TargetStateException
	{
		if (timingSet != 1) throw new TargetStateException("operation not permitted: timing register not set");
		else if (stubZone(address) && (flexSet != 0 || exeFlash != 0)) throw new TargetStateException("operation not permitted: erasing debug monitor firmware");
		super.eraseFlashPage(address);

		// erasing the option register or the top of flash clears the FLEX and security settings

		if (address == getOptionRegisterAddress() || address == getFlashSize() - 1)
		{
			// After such an erase both options are cleared, so a new FLEX setting needs a later
			// writeFlash.
			flexSet = 0;
			securitySet = 0;
		}
	}

	/**
	 * Like the program counter methods, the A register methods only check that the target is in
	 * flash mode; the setter writes nothing and the getter returns -1.
	 */
	void writeRegisterA(int value) throws TargetStateException
	{
		if (exeFlash != 1) throw new TargetStateException("operation not permitted: debug command while not executing from flash");

		return;
	}

	int readRegisterA() throws TargetStateException
	{
		if (exeFlash != 1) throw new TargetStateException("operation not permitted: debug command while not executing from flash");

		return -1;
	}

	void writeRegisterSP(int value) throws TargetStateException
	{
		writeRAM(getRegisterSPAddress(), value & 0xff);
	}

	int readRegisterSP() throws TargetStateException
	{
		return readRAM(getRegisterSPAddress());
	}

	void writeRegisterS(int value) throws TargetStateException
	{
		// Subtraction binds tighter than &, so the mask is ramPages-1: with 4 pages, 5 is stored
		// as 1.
		writeRAM(getRegisterSAddress(), value & getRamPages()-1);
	}

	int readRegisterS() throws TargetStateException
	{
		return readRAM(getRegisterSAddress()) ;
	}

	void writeRegisterX(int value) throws TargetStateException
	{
		writeRAM(getRegisterXAddress(), value & 0xff);
	}

	int readRegisterX() throws TargetStateException
	{
		return readRAM(getRegisterXAddress()) ;
	}

	void writeRegisterB(int value) throws TargetStateException
	{
		writeRAM(getRegisterBAddress(), value & 0xff);
	}

	int readRegisterB() throws TargetStateException
	{
		return readRAM(getRegisterBAddress()) ;
	}

	void writeRegisterPSW(int value) throws TargetStateException
	{
		writeRAM(getRegisterPSWAddress(), value & 0xff);
	}

	int readRegisterPSW() throws TargetStateException
	{
		return readRAM(getRegisterPSWAddress());
	}

	public void writeHalfCarry(boolean value) throws TargetStateException
	{
		// Only the chosen branch reads PSW, so each call does one read and one write; the other
		// bits are kept.
		writeRegisterPSW( value ? readRegisterPSW() | getHalfCarryBitMask(): readRegisterPSW() & ~getHalfCarryBitMask());
    }

	public boolean readHalfCarry() throws TargetStateException
	{
		boolean result;
		result = ((readRegisterPSW() & getHalfCarryBitMask()) == getHalfCarryBitMask());
		return result;
    }

	public synchronized void writeCarry(boolean value) throws TargetStateException
	{
		writeRegisterPSW( value ? readRegisterPSW() | getCarryBitMask(): readRegisterPSW() & ~getCarryBitMask());
    }

	public synchronized boolean readCarry() throws TargetStateException
	{
		boolean result;
		result = ((readRegisterPSW() & getCarryBitMask()) == getCarryBitMask());
		return result;
    }

    /**
     * Extensions are compared with the leading dot and are case-sensitive, so "prog.HEX" is
     * rejected.
     */
    boolean acceptableFileType(File file)
	{
		String ext = Utils.getExtension(file);

		if (ext.equals(".hex")) return true;
		if (ext.equals(".cof")) return true;
		if (ext.equals(".cod")) return true;

		return false;
	}

	boolean acceptableScriptFileType(File file)
	{
		String ext = Utils.getExtension(file);

		if (ext.equals(".scm")) return true;

		return false;

	}

	public void unloadFile() throws TargetStateException
	{
		// A fresh DebugInfo drops the previous image; callers then fill every flash cell with the
		// empty marker before loading.
		debugInfo = new DebugInfo();
	}

	public void setDefaultOpenDirectory(String dirname)
	{
		File check = new File(dirname);

		Utils.println(7, "attempt setting to " + dirname );

		// A missing path or a plain file leaves the previous directory in place; the message is
		// printed either way.
		if (check.exists() && check.isDirectory()) defaultOpenDirectory = check;
	}

	/**
	 * The filter always shows directories so the user can browse into them; cancelling returns
	 * null, which callers must handle.
	 */
	public File selectObjectFile(Component comp) throws TargetStateException
	{
		JFileChooser chooser = new JFileChooser(defaultOpenDirectory.getAbsolutePath());

		class CodeFileFilter extends FileFilter {

			public boolean accept(File f) {

				if (f.isDirectory()) {

					return true;
				}

				return acceptableFileType(f);
			}

			public String getDescription() {

				return "object files";
			}
		}

		chooser.setFileFilter(new CodeFileFilter());
		int returnVal = chooser.showOpenDialog(comp);

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
   		 	return chooser.getSelectedFile();
		}

		return null;
	}

	/**
	 * Same chooser as selectObjectFile, showing only ".scm" files and directories; returns null on
	 * cancel.
	 */
	public File selectScriptFile(Component comp) throws TargetStateException
	{
		JFileChooser chooser = new JFileChooser(defaultOpenDirectory.getAbsolutePath());

		class CodeFileFilter extends FileFilter {

			public boolean accept(File f) {

				if (f.isDirectory()) {

					return true;
				}

				return acceptableScriptFileType(f);
			}

			public String getDescription() {

				return "script files";
			}
		}

		chooser.setFileFilter(new CodeFileFilter());
		int returnVal = chooser.showOpenDialog(comp);

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
   		 	return chooser.getSelectedFile();
		}

		return null;
	}

	/**
	 * Picks a loader by extension: Intel Hex goes into dbi.flashImage directly, while the CoffFile
	 * and CodeFile constructors fill dbi themselves, so their objects are not kept.
	 */
	void readObject(File file, DebugInfo dbi) throws TargetStateException
	{
		String ext = Utils.getExtension(file);

		if (ext.equals(".hex"))
		{
			// read the hex file into the array

			loadHexFile(file, dbi.flashImage);

			return;
		}

		if (ext.equals(".cof"))
		{
			// CoffFile
			new CoffFile( dbi, file);
			return;
		}

		if (ext.equals(".cod"))
		{
			// CodeFile
			new CodeFile( dbi, file);
			return;
		}

		// acceptableFileType uses the same three extensions, so chooser results always match one
		// branch; other files end here.
		throw new TargetStateException("operation terminated: unknown object file type");
	}

	public int getVISInstruction() { return 0xb4; }

	/**
	 * Loads the stub into a scratch image where every cell is -1, so any non-negative cell is stub
	 * data, then copies those bytes in address order into dbi starting at load_addr, closing gaps:
	 * stub bytes at 0x00-0x0F and 0x20-0x2F land at 0x1000-0x101F for load_addr 0x1000.
	 */
	void readObject(File object, DebugInfo dbi, int load_addr) throws TargetStateException
	{
		int start, count, i;

		DebugInfo ldbi = new DebugInfo();

		for (i = 0; i < getFlashSize(); i++)
		{
			ldbi.flashImage[i] = -1;
		}

		readObject(object, ldbi);

		start = -1;
		count = 0;

		// loop through the ldbi array looking for valid data and write to image buffer

		for (i = 0; i < getFlashSize(); i++) {

			if (ldbi.flashImage[i] >= 0) {

				if (start == -1) start = i;

				dbi.flashImage[load_addr + count] = ldbi.flashImage[i];
				count++;
			}
		}

		// jump to the stub at address 0

		dbi.flashImage[0] = 0xad;
		// load_addr is stored high byte first after the opcode at address 0.
		dbi.flashImage[1] = (load_addr >> 8) & 0xff;
		dbi.flashImage[2] = load_addr & 0xff;

		// Both byte pairs get load_addr+22 high byte first; for load_addr 0x1000 that is 0x10 then
		// 0x16.
		dbi.flashImage[510] = ((load_addr+20+2) >> 8) & 0xff;
		dbi.flashImage[511] = ((load_addr+20+2) ) & 0xff;

		dbi.flashImage[498] = ((load_addr+20+2) >> 8) & 0xff;
		dbi.flashImage[499] = ((load_addr+20+2) ) & 0xff;

		// The value 0xb4 is written only if the VIS cell is still empty or zero, so user code
		// already placed there is kept; without a valid VIS address, cell 0xff is used.
		if (getVisAddress() >= 0 && getVisAddress() < getFlashSize())
		{
			if (dbi.flashImage[getVisAddress()] <= 0) dbi.flashImage[getVisAddress()] = 0xb4;
		}
		else
		{
			if (dbi.flashImage[0xff] <= 0) dbi.flashImage[0xff] = 0xb4;
		}

		// The top byte of flash is always set, overriding any option byte from the user object.
		dbi.flashImage[getFlashSize()-1] = 6;

		Utils.println( 22, "iStart is: " + Utils.formatHexWord(start) +
						   " count is: " + Utils.formatHexWord(count) +
						   " stub address is: " + Utils.formatHexWord( load_addr));
	}

	/**
	 * Returns the start of the first 128-byte-aligned run of 768 empty (negative) cells, after
	 * marking the locations the stub loader writes as used. The original bytes 0 to 2 and the VIS
	 * cell go into the saved fields first, because the stub loader replaces them.
	 */
	int findFree(int[] image) throws TargetStateException
	{
		int		holecount, nextspace, promptvalue;
		int		address;

		saved0 = image[0];
		saved1 = image[1];
		saved2 = image[2];

		if (getVisAddress() >= 0 && getVisAddress() < getFlashSize())
		{
			savedVIS = image[getVisAddress()];
			// Setting the VIS cell to 0 marks it as used so no stub run covers it, but only when
			// neither the current image nor this one already holds a value there.
			if (debugInfo.flashImage[getVisAddress()] <=0 && image[getVisAddress()] <=0) image[getVisAddress()] = 0;
		}

		else
		{
			savedVIS = image[0xff];
			if (debugInfo.flashImage[0xff] <=0 && image[0xff] <=0) image[0xff] = 0;
		}

		// reserve the locations the stub loader writes

		image[0] = 0;
		image[1] = 0;
		image[2] = 0;

		image[510] = 0;
		image[511] = 0;

		image[498] = 0;
		image[499] = 0;

		// The top byte is reserved too, since the stub loader always writes it.
		image[getFlashSize() - 1] = 0;

		holecount = 0;
		nextspace = -1;

		for (address = 0; address < getFlashSize(); address++ ) {

			if (address >= image.length) break;

			// Any used cell breaks the current run, so a run must be 768 empty cells in a row.
			if (image[address] >= 0) {

				nextspace = -1;
				holecount=0;

			} else {

				// a free run must start on a 128 byte boundary, and is counted from there
				if (nextspace == -1 && (address & 0x7f) == 0) nextspace = address;
				// Empty cells before the next 128-byte boundary are not counted: with free space
				// from 0x150, the run starts at 0x180 and is found at 0x47F.
				if (nextspace != -1) holecount++;
			}

			if (holecount >= 768) {

				Utils.println( 22, "findFree# iStart is: " + Utils.formatHexWord(nextspace) +
						  " count is: " + Utils.formatHexWord(holecount) +
						  " stub address is: " + Utils.formatHexWord( stubAddress));

				return nextspace;
			}
		}

		// The last run start, or -1, is offered as the default; an answer of 2 or less, or one
		// leaving fewer than 768 bytes before the top of flash, aborts the load.
		promptvalue = Utils.promptForData(console, "couldn't find free space for stub: please enter address in hexadecimal", 2, nextspace);

		if (promptvalue <= 2 || promptvalue >= getFlashSize() - 768)
		{
			throw new TargetStateException("operation terminated: no space available for debug stub");
		}

		return promptvalue;
	}
	
	/**
	 * Compares the low byte of every loaded cell with the target flash, one page read at a time,
	 * skipping pages with no loaded data and the option byte at the top; a mismatch is re-read
	 * once before it counts as a failure.
	 */
	public synchronized void verifyFile(File object) throws TargetStateException
	{
		int i;
		boolean empty;
		int start;
		int flashImage[];
		ProgressMonitor progressMonitor = new ProgressMonitor(console, "verifying", "", 0, getFlashSize());

		unloadFile();

		for (i=0; i < getFlashSize(); i++)
		{
			// 0xffffff00 is negative, so these cells count as empty in every check for values
			// below zero.
			debugInfo.flashImage[i] = 0xffffff00;
		}

		// With no object, every page stays empty and nothing is read from the target.
		if (object != null)
		{
			if (!object.exists())
			{
				throw new TargetStateException("file error: file not found: ");
			}

			readObject(object, debugInfo);
		}

		try
		{
			progressMonitor.setMillisToDecideToPopup(0);

			for (start = 0; start < getFlashSize(); start += getFlashPageSize())
			{
				empty = true;

				progressMonitor.setProgress(start);

				for (i = 0; i < getFlashPageSize(); i++) if (debugInfo.flashImage[start+i] >= 0)
				{
					empty = false;
					break;
				}

				if (empty) continue;

				// read the page and compare to the flash image

				flashImage = readFlashPage(start);

				for (i = 0; i < getFlashPageSize(); i++)
				{
					if (start + i == getFlashSize() - 1) continue; // skip the option byte at the top of flash

					if (debugInfo.flashImage[start+i] >= 0)
					{
						Utils.println( 25, "comparing address" + Utils.formatHexWord(start+i) + " image: " +
										Utils.formatHexByte(debugInfo.flashImage[start+i]) + " flash " + Utils.formatHexByte(flashImage[i]));

						if ((debugInfo.flashImage[start+i]&0xff) != (flashImage[i]&0xff))
						{
							// A single-byte re-read that matches lets verification continue; only
							// a second mismatch throws.
							if ((debugInfo.flashImage[start+i]&0xff) == readFlash(start+i))
							{
								Utils.println( 26, "retried address " + Utils.formatHexWord(start+i));
							}
							else
							{
								throw new TargetStateException("verify error: verify failed at address: " + Utils.formatHexWord(start + i));
							}
						}
					}

					// Cancel is checked after each byte of a non-empty page; the finally block
					// closes the monitor on every exit from the loop.
					if (progressMonitor.isCanceled()) {

						progressMonitor.close();
						throw new TargetStateException("operation terminated: flash program verify was cancelled");
					}

				}
			}
		} finally {

			progressMonitor.close();
		}
	}

	/**
	 * Writes the object without the stub, so stubLoaded is cleared afterwards; the option register
	 * slot is also marked empty because it may lie outside the cleared range.
	 */
	public synchronized void programFile(File object) throws TargetStateException
	{
		int				i;
		boolean			objectLoaded = false;

		unloadFile();

		for (i=0; i < getFlashSize(); i++)
		{
			debugInfo.flashImage[i] = 0xffffff00;
		}

		debugInfo.flashImage[getOptionRegisterAddress()] = 0xffffff00;

		if (object != null)
		{
			if (!object.exists())
			{
				throw new TargetStateException("file error: file not found: ");
			}

			readObject(object, debugInfo);
			objectLoaded = true;
		}

		// insure that we do not erase the option register

		if (debugInfo.flashImage[getFlashSize()-1] <= 0 && debugInfo.flashImage[getOptionRegisterAddress()] <= 0)
		{
			// With no option byte in the object, the default option is written to the top byte; 0
			// counts as unset as well.
			debugInfo.flashImage[getFlashSize()-1] = getFlashProgramOption();
		}

		// just in case it was set

		if (debugInfo.flashImage[getOptionRegisterAddress()] >= 0) debugInfo.flashImage[getFlashSize()-1] = debugInfo.flashImage[getOptionRegisterAddress()];

		// An option register value from the object overrides the top byte, so the top byte written
		// here always matches the option register value the object set.
		writeFlashImage(debugInfo.flashImage);

		stubLoaded = 0;

		if (objectLoaded) ;

		return;
	}

	/**
	 * Order matters: the object goes into the image first so findFree can see which cells it uses,
	 * then the stub is placed in the space found and the combined image is written.
	 */
	void loadFile(File object) throws TargetStateException
	{
		int  i;
		boolean object_loaded = false;

		unloadFile();

		for (i=0; i < getFlashSize(); i++)
		{
			debugInfo.flashImage[i] = 0xffffff00;
		}

		// The stub file is checked before the object is read, so a missing stub stops the load
		// before any image or flash change.
		if (stub == null)
		{
			throw new TargetStateException("operation terminated: couldn't find stub:" + stub);
		}

		if (!stub.exists()) throw new TargetStateException("operation terminated: couldn't find stub:" + stub);

		if (object != null)
		{
			if (!object.exists())
			{
				throw new TargetStateException("file error: file not found: ");
			}

			readObject(object, debugInfo);
			object_loaded = true;
		}

		stubAddress = findFree(debugInfo.flashImage);
		readObject(stub, debugInfo, stubAddress);

		writeFlashImage(debugInfo.flashImage);
		// The stub is marked loaded only after writeFlashImage returns; a failure there leaves
		// stubLoaded unchanged.
		stubLoaded = 1;

		if (object_loaded) ;

		return;
	}

	/**
	 * Parses Intel Hex records: ':' then count (2 hex digits), a 16-bit address (4), type (2), the
	 * data and a 2-digit checksum. Only type 0 is stored, at its 16-bit address, so ":03001000..."
	 * with type 0 fills cells 0x10 to 0x12.
	 */
	void loadHexFile(File object, int[] flashImage) throws TargetStateException
	{
	    int  type, count, address;
		StringBuffer str;
		char c;
		Byte[] bval = null;

		FileInputStream is;

		try
		{
			is = new FileInputStream(object);

		} catch (FileNotFoundException e) {

			// A missing file returns without changing the image; the callers check existence
			// earlier.
			return;
		}

		try
		{
			// Line ends between records are skipped; any other character outside a record throws.
			while (is.available() != 0) {

				c = (char) is.read();

				if (c == ':')
				{
					str = new StringBuffer();

					// count

					str.append((char) is.read());
					str.append((char) is.read());
					// Integer.parseInt throws NumberFormatException on a non-hex digit, and that
					// exception is not converted into a TargetStateException.
					count = Integer.parseInt(str.toString(), 16);

					// address

					str = new StringBuffer();

					str.append((char) is.read());
					str.append((char) is.read());
					str.append((char) is.read());
					str.append((char) is.read());
					address = Integer.parseInt(str.toString(), 16);

					// type

					str = new StringBuffer();

					str.append((char) is.read());
					str.append((char) is.read());
					type = Integer.parseInt(str.toString(), 16);

					Utils.print(16, "count of " + count + " address " + Integer.toHexString(address) + " type " + type + " :" );

					// Records of other types are skipped, so their addresses never affect where
					// type 0 data lands.
					if (type == 0)
					{
						bval = new Byte[count];

						for (int i = 0; i < count; i++)
						{
							str = new StringBuffer();

							str.append((char) is.read());
							str.append((char) is.read());
							int v = Integer.parseInt(str.toString(), 16);
							bval[i] = new Byte((byte) v);
							Utils.print(16, " " + Integer.toHexString(v&0xff));
						}

						for (int i = 0; i < count; i++)
						{
							flashImage[address++] = bval[i].byteValue() & 0xff;
						}
					}
					else
					{
						// the data of other record types is skipped
						is.skip(2 * count);
					}

					// checksum

					is.read();
					// The checksum characters are consumed but not compared with the data.
					is.read();

					Utils.println(16);
				}

				else if (c == '\n' || c == '\r') ;

				else throw new TargetStateException("operation not permitted: invalid Intel Hex file");
			}
		}

		catch (IOException e)
		{
			// Read errors are reported as TargetStateException, and the stream is closed in every
			// case by the finally block.
			throw new TargetStateException("file error: " + e.getMessage());
		}

		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
			}
		}

		Utils.println(16, "done loading hex file");
	}

}
