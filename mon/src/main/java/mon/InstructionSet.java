/*
 * Simulates an 8-bit instruction set. Opcode bytes are fetched from flash at the program counter
 * and dispatched on their high nibble to one of the Instruction objects in instructionDecoder;
 * each object can execute the instruction, render it as assembler text, or predict the address
 * that follows it. The program counter and registers A, B, PSW, S and X live in RAM at fixed
 * offsets from the stack pointer value, and the readRAM/writeRAM overrides redirect register
 * addresses to those slots. Decoding consumes bytes and so moves the program counter; conditional
 * instructions use this to skip the next instruction by decoding it and discarding the text. A
 * 0xbd prefix stores its operand in directByte and sends the following opcode through the upper
 * sixteen table entries.
 */
package mon;

/** 
 This class is responsible for fetching, decoding and executing
  instructions. It also provides the Disassembler.  
 
 */

public abstract class InstructionSet extends Core
{
	/**
	 * Operand byte of the most recent 0xbd prefix, read by the direct_* classes. It is overwritten
	 * whenever a prefix is executed, decoded or previewed by calculateNextProgramCounter, so it
	 * always reflects the last prefix any of these paths consumed.
	 */
	int directByte;
	/**
	 * Thirty-two handlers. Entries 0..15 are indexed by the opcode's high nibble and entries
	 * 16..31 by the high nibble plus 16 after a 0xbd prefix. Each entry is its own instance, so
	 * scratch fields such as temp or tempA are per handler, not per call.
	 */
	final Instruction	instructionDecoder[];

	/**
	 * Offsets added to the stack pointer value to find the saved program counter (low byte at +0,
	 * high byte at -1) and registers A, B, PSW, S and X at -2 through -6. STACK_POINTER_OFFSET is
	 * added to the stored stack pointer whenever readRAM reads the stack pointer address.
	 */
	final int			STACK_POINTER_OFFSET          = 7;
	final int			PROGRAM_COUNTER_LOW_OFFSET    = 0;
	final int			PROGRAM_COUNTER_HIGH_OFFSET   = -1;
	final int			REGISTERA_OFFSET              = -2;
	final int			REGISTERB_OFFSET              = -3;
	final int			REGISTERPSW_OFFSET            = -4;
	final int			REGISTERS_OFFSET              = -5;
	final int			REGISTERX_OFFSET              = -6;


	/**
	 * Contract shared by all handlers. Each method is entered with the program counter on the
	 * opcode. execute performs the instruction and leaves the program counter on whatever comes
	 * next. decode returns text and leaves the program counter just past the instruction.
	 * calculateNextProgramCounter predicts the execute result, then restores the program counter
	 * to where it started.
	 */
	interface Instruction
	{
		public int calculateNextProgramCounter()
			throws TargetStateException;
		public void execute()
			throws TargetStateException;
		public String decode()
			throws TargetStateException;
	}

	/**
	 * Builds the dispatch table. Indexing uses only the high nibble, so one handler covers sixteen
	 * opcodes and tells them apart by reading the full opcode byte.
	 */
	InstructionSet()
	{
		instructionDecoder = new Instruction[32];

		// Nibbles 0x0, 0x1, 0xe and 0xf share one relative-jump handler whose displacement is the
		// opcode byte itself: 0x01..0x1f jump forward and 0xe0..0xff, read as signed bytes, jump
		// backward.
		instructionDecoder[0x0] = new JP_Instruction();
		instructionDecoder[0x1] = new JP_Instruction();
		instructionDecoder[0x2] = new JMP_Instruction();
		instructionDecoder[0x3] = new JSR_Instruction();
		instructionDecoder[0x4] = new IFBNE_Instruction();
		instructionDecoder[0x5] = new LD_B_Instruction();
		instructionDecoder[0x6] = new I6_Instruction();
		instructionDecoder[0x7] = new I7_Instruction();
		instructionDecoder[0x8] = new I8_Instruction();
		instructionDecoder[0x9] = new I9_Instruction();
		instructionDecoder[0xa] = new IA_Instruction();
		instructionDecoder[0xb] = new IB_Instruction();
		instructionDecoder[0xc] = new DRSZ_Instruction();
		instructionDecoder[0xd] = new LD_REG_Instruction();
		instructionDecoder[0xe] = new JP_Instruction();
		instructionDecoder[0xf] = new JP_Instruction();

		// Entries 0x10..0x1f are selected after a 0xbd prefix, which
		// loads directByte and dispatches on the following opcode.
		instructionDecoder[0x10] = new JP_Instruction();
		instructionDecoder[0x11] = new JP_Instruction();
		instructionDecoder[0x12] = new JMP_Instruction();
		instructionDecoder[0x13] = new JSR_Instruction();
		instructionDecoder[0x14] = new IFBNE_Instruction();
		instructionDecoder[0x15] = new LD_B_Instruction();
		// Only nibbles 6, 7, 8, 9 and b have direct variants. The remaining upper entries reuse
		// the unprefixed classes, so for those opcodes a prefix just sets directByte and the
		// instruction runs as if unprefixed.
		instructionDecoder[0x16] = new direct_I6_Instruction();
		instructionDecoder[0x17] = new direct_I7_Instruction();
		instructionDecoder[0x18] = new direct_I8_Instruction();
		instructionDecoder[0x19] = new direct_I9_Instruction();
		instructionDecoder[0x1a] = new IA_Instruction();
		instructionDecoder[0x1b] = new direct_IB_Instruction();
		instructionDecoder[0x1c] = new DRSZ_Instruction();
		instructionDecoder[0x1d] = new LD_REG_Instruction();
		instructionDecoder[0x1e] = new JP_Instruction();
		instructionDecoder[0x1f] = new JP_Instruction();
	}

	/** 
	 Decode the instruction at the current program counter.
	  
	 @return A string description of the instruction.
	 
	 */
	public synchronized String decode()
		throws TargetStateException
	{
		// Dispatches on bits 7..4 of the byte at the program counter; for example 0x9d selects
		// entry 9. The handler's decode consumes the instruction's bytes and nothing restores
		// them, so repeated calls walk through consecutive instructions.
		return instructionDecoder[peekByteCode() >> 4 & 0x0f].decode();
	}

	/** 
	 Calculate the address of the instruction following the one at the
	  current program counter.
	  
	 @return The address of the next instruction.
	 
	 */
	public synchronized int calculatedNextProgramCounter()
		throws TargetStateException
	{
		// Handlers save and restore the program counter themselves, so this call leaves it
		// unchanged. directByte may still change if the instruction is 0xbd-prefixed.
		return instructionDecoder[peekByteCode() >> 4 & 0x0f].calculateNextProgramCounter();
	}

	//////////////////////////////////////////////////////////////
	//  Byte code fetch and memory helper functions             //
	//////////////////////////////////////////////////////////////

	int readByteCode(int address)
		throws TargetStateException
	{
		// Masks to 0..255 and leaves the program counter alone; used for lookahead at a given
		// address.
		return (0xff & readFlash(address));
	}

	int readByteCode()
		throws TargetStateException
	{
		// Fetch-and-advance used by every handler. Each call consumes one byte, so the number of
		// calls in a handler defines the instruction's length.
		int pc = readProgramCounter();
		int opcode = (0xff & readFlash(pc));
		// + and - bind tighter than &, so this is (pc + 1) & (size - 1). With a flash size of
		// 0x8000, a fetch at 0x7fff leaves the program counter at 0. The wrap stays inside flash
		// only when getFlashSize() is a power of two.
		writeProgramCounter(pc+1&getFlashSize()-1);
		return opcode;
	}

	int peekByteCode()
		throws TargetStateException
	{
		// Reads the opcode without consuming it. Dispatch sites peek first so that the chosen
		// handler can read the same byte again as its own first fetch.
		return (0xff & readFlash(readProgramCounter()));
	}

	void skipByteCode()
		throws TargetStateException
	{
		// Advances past one byte with the same wrap as readByteCode, discarding the value;
		// handlers use it to step over operands when only the length matters.
		writeProgramCounter(readProgramCounter()+1&getFlashSize()-1);
	}

	/**
	 * Same redirection as mapStack, but without the 65536 alias for the raw stack pointer cell.
	 */
	int mapRegsToStack(int address)
		throws TargetStateException
	{
		if (address == getRegisterBAddress())
		{
			return readRegisterSP() + REGISTERB_OFFSET;
		}
		if (address == getRegisterXAddress())
		{
			return readRegisterSP() + REGISTERX_OFFSET;
		}
		if (address == getRegisterPSWAddress())
		{
			return readRegisterSP() + REGISTERPSW_OFFSET;
		}
		if (address == getRegisterSAddress())
		{
			return readRegisterSP() + REGISTERS_OFFSET;
		}
		return address;
	}

	int readRAMS(int address)
		throws TargetStateException
	{
		// Only the low 8 bits of the address count. Offsets below 0x80 are banked by register S in
		// 256-byte pages, and 0x80..0xff are used as given. Example: address 0x1234 becomes 0x34,
		// and with S = 2 the RAM address is 0x234, while 0xf5 stays 0xf5 for any S.
		address &= 0xff;
		if (address < 0x80)
		{
			address += readRegisterS() * 256;
		}
		return 0xff&readRAM(address);
	}

	int readRAMS(int address, int bank)
		throws TargetStateException
	{
		// Like readRAMS(address) but with an explicit bank. Callers pass bank 0 for stack
		// accesses, so pushes and pops ignore the current S bank.
		address &= 0xff;
		if (address < 0x80)
		{
			address += bank * 256;
		}
		return 0xff&readRAM(address);
	}

	/**
	 * Uses the same address folding as readRAMS. The value is passed on unmasked, so any narrowing
	 * to a byte happens in writeRAM.
	 */
	void writeRAMS(int address, int value)
		throws TargetStateException
	{
		address &= 0xff;
		if (address < 0x80)
		{
			address += readRegisterS() * 256;
		}
		writeRAM(address, value);
	}

	void writeRAMS(int address, int value, int bank)
		throws TargetStateException
	{
		address &= 0xff;
		if (address < 0x80)
		{
			address += bank * 256;
		}
		writeRAM(address, value);
	}

	public synchronized int readProgramCounter()
		throws TargetStateException
	{
		// Combines the byte at SP+0 with the byte at SP-1 through Utils.makeWord; the location
		// therefore depends on the current readRegisterSP() value.
		return Utils.makeWord
			((byte) readRAM(readRegisterSP() + PROGRAM_COUNTER_LOW_OFFSET),
			 (byte) readRAM(readRegisterSP() + PROGRAM_COUNTER_HIGH_OFFSET));
	}

	public synchronized void writeProgramCounter(int pc)
		throws TargetStateException
	{
		// Mirrors readProgramCounter: the high byte goes to SP-1 and the low byte to SP+0.
		writeRAM(readRegisterSP() + PROGRAM_COUNTER_HIGH_OFFSET, pc >> 8);
		writeRAM(readRegisterSP() + PROGRAM_COUNTER_LOW_OFFSET,  pc & 0xff);
	}

	public synchronized void writeRegisterA(int value)
		throws TargetStateException
	{
		// Register A is the RAM slot two bytes below the stack pointer value; there is no separate
		// field.
		writeRAM(readRegisterSP() + REGISTERA_OFFSET, value);
	}

	public synchronized int readRegisterA()
		throws TargetStateException
	{
		return readRAM(readRegisterSP() + REGISTERA_OFFSET);
	}

	int mapStack(int address)
		throws TargetStateException
	{
		// 65536 is one past the 16-bit range and acts as an alias for the stack pointer cell that
		// bypasses readRAM's STACK_POINTER_OFFSET. Example: with 0x60 stored, readRAM of the stack
		// pointer address returns 0x67 but readRAM(65536) returns 0x60.
		if (address == 65536)
		{
			return getRegisterSPAddress();
		}
		// Register addresses B, X, PSW and S are rerouted to their stack-relative slots, so any
		// instruction that addresses one of them in RAM actually touches the register copy beside
		// the stack pointer.
		if (address == getRegisterBAddress())
		{
			return readRegisterSP() + REGISTERB_OFFSET;
		}
		if (address == getRegisterXAddress())
		{
			return readRegisterSP() + REGISTERX_OFFSET;
		}
		if (address == getRegisterPSWAddress())
		{
			return readRegisterSP() + REGISTERPSW_OFFSET;
		}
		if (address == getRegisterSAddress())
		{
			return readRegisterSP() + REGISTERS_OFFSET;
		}
		return address;
	}

	int readRAM(int address)
		throws TargetStateException
	{
		// checkStatus runs before every read, including each register and program counter read, so
		// a failure there surfaces as TargetStateException from any handler.
		checkStatus();

		// Reads of the stack pointer address return the stored byte plus 7; every other address
		// goes through mapStack.
		if (address == getRegisterSPAddress())
		{
			return super.readRAM(getRegisterSPAddress()) + STACK_POINTER_OFFSET;
		}
		else
		{
			return super.readRAM(mapStack(address));
		}
	}

	void writeRAM(int address, int value)
		throws TargetStateException
	{
		// Writes go through mapStack only, without a checkStatus call; a write to the stack
		// pointer address stores the value exactly as given.
		super.writeRAM(mapStack(address), value);
	}

	//////////////////////////////////////////////////////////////////////
	//  Instruction implementations                                     //
	//////////////////////////////////////////////////////////////////////

	class JP_Instruction
		implements Instruction
	{
		/**
		 * Predicts the relative jump. For opcode 0 the program counter is not moved, so the
		 * prediction is the opcode's own address.
		 */
		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			int oldPc = readProgramCounter();

			if ((peekByteCode() & 0xff) != 0)
			{
				// Java evaluates left to right: readByteCode advances the program counter before
				// readProgramCounter runs. The target is therefore opcode address + 1 + signed
				// opcode; opcode 0x05 at 0x100 gives 0x106, and 0xf0 at 0x100 gives 0x101 - 16 =
				// 0xf1.
				writeProgramCounter((byte)readByteCode() + readProgramCounter());
			}

			int newPc = readProgramCounter();
			writeProgramCounter(oldPc);
			return newPc;
		}

		public void execute()
			throws TargetStateException
		{
			// Opcode 0 clears running and leaves the program counter on the opcode, so a resumed
			// run fetches it again.
			if ((peekByteCode() & 0xff) == 0)
			{
				running = false;
			}
			else
			{
				writeProgramCounter((byte)readByteCode() + readProgramCounter());
			}
		}

		public String decode()
			throws TargetStateException
		{
			// Opcode 0 is shown as intr and counted as one byte, so a skip or a disassembly steps
			// over it.
			if (peekByteCode() == 0)
			{
				skipByteCode();
				return "intr";
			}
			else
			{
				// Here readProgramCounter is evaluated before readByteCode consumes the opcode,
				// hence the explicit +1; the printed target matches execute's result. Example:
				// 0xfe at 0x200 prints 0x200 + (-2) + 1 = 0x1ff.
				return "jp " + Utils.formatHexWord(Integer.toHexString(readProgramCounter() + (((byte) readByteCode()) + 1)));
			}
		}
	}


	class JMP_Instruction
		implements Instruction
	{
		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			int oldPc = readProgramCounter();
			// readFlash(oldPc) is the opcode itself: its low nibble supplies address bits 11..8
			// and the next byte bits 7..0, inside the current 4 KB page. Example: 0x25 0x67 at
			// 0x1234 gives 0x1567.
			return (oldPc & 0xf000) + ((0xf & readFlash(oldPc + 0)) << 8) + (0xff & readFlash(oldPc + 1));
		}
		public void execute()
			throws TargetStateException
		{
			// The page bits are taken from the program counter before either byte is consumed, so
			// they are those of the opcode's address.
			writeProgramCounter((readProgramCounter() & 0xf000) + ((0xf & readByteCode()) << 8) + (0xff & readByteCode()));
		}
		public String decode()
			throws TargetStateException
		{
			return
				"jmp 0" + Utils.formatHexWord(Integer.toHexString(  	(readProgramCounter() & 0xf000) +
						 							((0xf & readByteCode()) << 8) +
						 							(0xff & readByteCode())));
		}
	}


	class JSR_Instruction
		implements Instruction
	{
		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			int oldPc = readProgramCounter();
			// Same target formula as JMP. The return-address push has no effect on the next
			// instruction address, so it is not modelled here.
			return (oldPc & 0xf000) + ((0xf & readFlash(oldPc + 0)) << 8) + (0xff & readFlash(oldPc + 1));
		}
		public void execute()
			throws TargetStateException
		{
			// Each push writes at SP and then decrements. After both pushes the high byte sits at
			// SP+1 and the low byte at SP+2, the layout that ret, retsk and reti read back. The
			// address pushed is that of the next instruction, two bytes on.
			writeRAMS(readRegisterSP(), (readProgramCounter() + 2 & 0xff), 0);
			writeRegisterSP(readRegisterSP()-1);
			writeRAMS(readRegisterSP(), (readProgramCounter() + 2 >> 8), 0);
			writeRegisterSP(readRegisterSP()-1);
			// The target is computed after the pushes; readProgramCounter still points at the
			// opcode, so the page bits are unaffected.
			writeProgramCounter((readProgramCounter() & 0xf000) + ((0xf & readByteCode()) << 8) + (0xff & readByteCode()));
		}
		public String decode()
			throws TargetStateException
		{
			return
				"jsr 0" + Utils.formatHexWord(Integer.toHexString(  	(readProgramCounter() & 0xf000) +
						 							((0xf & readByteCode()) << 8) +
						 							(0xff & readByteCode())));
		}
	}

	class IFBNE_Instruction
		implements Instruction
	{
		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			int oldPc = readProgramCounter();
			// Consumes the opcode and compares B with its low nibble. When they match, the next
			// instruction is skipped by decoding it; example: B = 3 with opcode 0x43 skips, opcode
			// 0x44 does not.
			if (readRegisterB() == (readByteCode() & 0xf))
			{
				instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
			}
			int newPc = readProgramCounter();
			writeProgramCounter(oldPc);
			return newPc;
		}
		public void execute()
			throws TargetStateException
		{
			// Same test as the prediction. Decoding the following instruction only advances the
			// program counter past it; its text is discarded.
			if (readRegisterB() == (readByteCode() & 0xf))
			{
				instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
			}
		}
		public String decode()
			throws TargetStateException
		{
			return "ifbne #0" + Integer.toHexString(readByteCode() & 0xf).toUpperCase();
		}
	}

	class LD_B_Instruction
		implements Instruction
	{
		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			// Single-byte instruction: the operand is carried in the opcode.
			return readProgramCounter() + 1;
		}
		public void execute()
			throws TargetStateException
		{
			// The value is the inverted low nibble of the opcode: 0x5c gives ~0x5c & 0x0f = 0x3,
			// and 0x5f gives 0.
			writeRegisterB(~readByteCode() & 0x0f);
		}
		public String decode()
			throws TargetStateException
		{
			return "ld B,#0" + Integer.toHexString(~readByteCode() & 0x0f).toUpperCase();
		}
	}

	class LD_REG_Instruction
		implements Instruction
	{
		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			// Two bytes: the opcode carries the register number and one immediate byte follows.
			return readProgramCounter() + 2;
		}
		public void execute()
			throws TargetStateException
		{
			// The first readByteCode() yields the register number from the
			// opcode, the second one the immediate value.
			writeRAMS(0xf0 + (0x0f & readByteCode()), readByteCode());
		}
		public String decode()
			throws TargetStateException
		{
			// The register nibble comes from the opcode and the immediate from the byte after it,
			// in that evaluation order.
			return "ld 0F" + Integer.toHexString(readByteCode()&0xf).toUpperCase() + ",#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
		}
	}

	class DRSZ_Instruction
		implements Instruction
	{
		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			int oldPc = readProgramCounter();
			// The register lies in 0xf0..0xff. Those offsets are at or above 0x80, so readRAMS
			// ignores the bank, and the bank-0 read here sees the same cell that execute writes
			// using bank S.
			int address = 0xf0 | (readByteCode()&0xf);

			// Predicts without writing: the counter reaches zero only when its current value is 1,
			// because (value - 1) & 0xff equals 0 only then.
			if ((((readRAMS(address, 0)-1)&0xff) == 0))
			{
				instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
			}

			int newPc = readProgramCounter();
			writeProgramCounter(oldPc);

			// Trace output of the prediction; it reads the register again, which still holds the
			// pre-decrement value because nothing was written.
			Utils.println(29,
							"   reg: " + Utils.formatHexByte(address) +
							"   pc: " + Utils.formatHexWord(oldPc) +
							"   new pc: " + Utils.formatHexWord(newPc) +
							"   pre dec val: " + Utils.formatHexByte(readRAMS(address, 0))
							);

			return newPc;
		}
		public void execute()
			throws TargetStateException
		{
			int address = 0xf0 | (readByteCode()&0xf);
			// Decrements in place. The re-read masks to 8 bits, so the zero test matches the
			// prediction when the stored value was 1.
			writeRAMS(address, readRAMS(address) - 1);
			// When the register becomes zero, the next instruction is skipped; any other result
			// lets it run.
			if (readRAMS(address) == 0)
			{
				instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
			}
		}
		public String decode()
			throws TargetStateException
		{
			return "drsz 0F" + Integer.toHexString(readByteCode()&0xf).toUpperCase();
		}
	}

	class I6_Instruction
		implements Instruction
	{
		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			int oldPc = readProgramCounter();
			// The full opcode selects the operation within the 0x6X group. Only 0x60 and 0x61
			// carry operands or can skip; all others are a single byte, so consuming the opcode is
			// enough.
			switch (readByteCode() & 0xff)
			{
			case 0x60:
				// andsz: the next instruction is skipped when A AND the immediate is zero;
				// example: A = 0x0f with #0xf0 skips.
				if ((readRegisterA() & readByteCode()) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x61:
				// Steps over two bytes after the opcode; see the note in execute about where the
				// run continues.
				skipByteCode();
				skipByteCode();
				break;

			default:
				break;
			}
			int newPc = readProgramCounter();
			writeProgramCounter(oldPc);
			return newPc;
		}
		public void execute()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0x60:
				// Consumes the immediate whether or not the skip happens, so the program counter
				// is always past the operand before the next instruction is decoded.
				if ((readRegisterA() & readByteCode()) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x61:   //   jsrb
				// The boot ROM is not simulated; the run goes on where calculateNextProgramCounter
				// puts it.
				skipByteCode();
				skipByteCode();
				break;

			case 0x64:
				// Opcode values in this group that execute does not list fall to default and only
				// consume the opcode.
				writeRegisterA(0);
				break;

			case 0x65:
				// Exchanges the nibbles of A: 0x3c becomes 0xc3.
				writeRegisterA(((readRegisterA() & 0xf0) >> 4) | ((readRegisterA() & 0x0f) << 4));
				break;

			case 0x67:   //   push
				// Pushes A at the current stack pointer in bank 0, then moves the pointer down,
				// the same order JSR uses.
				writeRAMS(readRegisterSP(), readRegisterA(), 0);
				writeRegisterSP(readRegisterSP() - 1);
				break;

			case 0x68:   //   rbit
				// rbit clears one bit of the RAM byte addressed by B, banked by S; opcode 0x68 + n
				// clears bit n.
				writeRAMS(readRegisterB(), readRAMS(readRegisterB()) & ~0x01);
				break;

			case 0x69:   //   rbit
				writeRAMS(readRegisterB(), readRAMS(readRegisterB()) & ~0x02);
				break;

			case 0x6a:   //   rbit
				writeRAMS(readRegisterB(), readRAMS(readRegisterB()) & ~0x04);
				break;

			case 0x6b:   //   rbit
				writeRAMS(readRegisterB(), readRAMS(readRegisterB()) & ~0x08);
				break;

			case 0x6c:   //   rbit
				writeRAMS(readRegisterB(), readRAMS(readRegisterB()) & ~0x10);
				break;

			case 0x6d:   //   rbit
				writeRAMS(readRegisterB(), readRAMS(readRegisterB()) & ~0x20);
				break;

			case 0x6e:   //   rbit
				writeRAMS(readRegisterB(), readRAMS(readRegisterB()) & ~0x40);
				break;

			case 0x6f:   //   rbit
				writeRAMS(readRegisterB(), readRAMS(readRegisterB()) & ~0x80);
				break;

			default:
				break;
			}
		}
		public String decode()
			throws TargetStateException
		{
			// Produces text for every 0x6X opcode, including several that execute handles only
			// through default.
			switch (readByteCode() & 0xff)
			{
			case 0x60:   //   andsz
				return "andsz A,#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));

			case 0x61:   //   jsrb
				return "jsrb 0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));

			case 0x62:
				return "nop ; opcode 0x62 is not valid";

			case 0x63:   //   retf
				return "retf";

			case 0x64:   //   clr
				return "clr A";

			case 0x65:   //   swap
				return "swap A";

			case 0x66:   //   dcor
				return "dcor A";

			case 0x67:
				return "push A";

			case 0x68:   //   rbit
				return "rbit 0,[B]";

			case 0x69:   //   rbit
				return "rbit 1,[B]";

			case 0x6a:   //   rbit
				return "rbit 2,[B]";

			case 0x6b:   //   rbit
				return "rbit 3,[B]";

			case 0x6c:   //   rbit
				return "rbit 4,[B]";

			case 0x6d:   //   rbit
				return "rbit 5,[B]";

			case 0x6e:   //   rbit
				return "rbit 6,[B]";

			case 0x6f:   //   rbit
				return "rbit 7,[B]";

			default:
				return "jiffy";
			}
		}
	}

	class direct_I6_Instruction
		implements Instruction
	{
		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			int oldPc = readProgramCounter();

			// The prefix and its operand byte were consumed by the 0xbd handler, so the program
			// counter sits on this opcode. Only 0x60 and 0x61 move it further.
			switch (readByteCode() & 0xff)
			{
			case 0x60:
				if ((readRegisterA() & readByteCode()) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x61:
				skipByteCode();
				skipByteCode();
				break; 	// jsrb

			default:
				break;
			}
			int newPc = readProgramCounter();
			writeProgramCounter(oldPc);
			return newPc;
		}
		public void execute()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0x60:
				// Unlike the bit operations below, this compares A against the byte after the
				// opcode, not against RAM at directByte.
				if ((readRegisterA() & readByteCode()) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x61:
				skipByteCode();
				skipByteCode();
				break;

			case 0x64:
				writeRegisterA(0);
				break;

			case 0x65:
				writeRegisterA(((readRegisterA() & 0xf0) >> 4) | ((readRegisterA() & 0x0f) << 4));
				break;

			case 0x67:   //   push
				writeRAMS(readRegisterSP(), readRegisterA(), 0);
				writeRegisterSP(readRegisterSP() - 1);
				break;

			case 0x68:   //   rbit
				// Clears bit n (opcode 0x68 + n) of RAM at directByte, banked by S, instead of the
				// byte addressed by B.
				writeRAMS(directByte, readRAMS(directByte) & ~0x01);
				break;

			case 0x69:   //   rbit
				writeRAMS(directByte, readRAMS(directByte) & ~0x02);
				break;

			case 0x6a:   //   rbit
				writeRAMS(directByte, readRAMS(directByte) & ~0x04);
				break;

			case 0x6b:   //   rbit
				writeRAMS(directByte, readRAMS(directByte) & ~0x08);
				break;

			case 0x6c:   //   rbit
				writeRAMS(directByte, readRAMS(directByte) & ~0x10);
				break;

			case 0x6d:   //   rbit
				writeRAMS(directByte, readRAMS(directByte) & ~0x20);
				break;

			case 0x6e:   //   rbit
				writeRAMS(directByte, readRAMS(directByte) & ~0x40);
				break;

			case 0x6f:   //   rbit
				writeRAMS(directByte, readRAMS(directByte) & ~0x80);
				break;

			default:
				break;
			}
		}
		public String decode()
			throws TargetStateException
		{
			// Text uses directByte as the operand; the opcode is still consumed so the program
			// counter ends past it.
			switch (readByteCode() & 0xff)
			{
			case 0x60:   //   andsz
				return "andsz A,#0" + Utils.formatHexByte(directByte);

			case 0x61:   //   jsrb
				return "jsrb 0" + Utils.formatHexByte(directByte);

			case 0x62:
				return "nop ; opcode 0x62 is not valid";

			case 0x63:
				return "nop ; opcode 0x63 is not valid";

			case 0x64:   //   clr
				return "clr A";

			case 0x65:   //   swap
				return "swap A";

			case 0x66:   //   dcor
				return "dcor A";

			case 0x67:
				return "push A";

			case 0x68:   //   rbit
				return "rbit 0,0" + Utils.formatHexByte(directByte);

			case 0x69:   //   rbit
				return "rbit 1,0" + Utils.formatHexByte(directByte);

			case 0x6a:   //   rbit
				return "rbit 2,0" + Utils.formatHexByte(directByte);

			case 0x6b:   //   rbit
				return "rbit 3,0" + Utils.formatHexByte(directByte);

			case 0x6c:   //   rbit
				return "rbit 4,0" + Utils.formatHexByte(directByte);

			case 0x6d:   //   rbit
				return "rbit 5,0" + Utils.formatHexByte(directByte);

			case 0x6e:   //   rbit
				return "rbit 6,0" + Utils.formatHexByte(directByte);

			case 0x6f:   //   rbit
				return "rbit 7,0" + Utils.formatHexByte(directByte);

			default:
				return "nop ; this may be a bug";
			}
		}
	}

	class I7_Instruction
		implements Instruction
	{
		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			int oldPc = readProgramCounter();

			// Only the ifbit opcodes 0x70..0x77 can skip. The sbit opcodes 0x78..0x7f are single
			// bytes and fall through to default after the opcode is consumed.
			switch (readByteCode() & 0xff)
			{
			case 0x70:   //   ifbit
				// ifbit n runs the next instruction only when bit n of RAM at B (bank S) is set; a
				// clear bit skips it. Example: [B] = 0x02 with opcode 0x71 does not skip, with
				// opcode 0x70 it does.
				if ((readRAMS(readRegisterB()) & 0x01) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x71:   //   ifbit
				if ((readRAMS(readRegisterB()) & 0x02) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x72:   //   ifbit
				if ((readRAMS(readRegisterB()) & 0x04) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x73:   //   ifbit
				if ((readRAMS(readRegisterB()) & 0x08) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x74:   //   ifbit
				if ((readRAMS(readRegisterB()) & 0x10) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x75:   //   ifbit
				if ((readRAMS(readRegisterB()) & 0x20) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x76:   //   ifbit
				if ((readRAMS(readRegisterB()) & 0x40) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x77:   //   ifbit
				if ((readRAMS(readRegisterB()) & 0x80) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			default:
				break;
			}

			int newPc = readProgramCounter();
			writeProgramCounter(oldPc);
			return newPc;
		}
		public void execute()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			// Same tests as the prediction, so execute and calculateNextProgramCounter agree on
			// whether the following instruction is skipped.
			case 0x70:   //   ifbit
				if ((readRAMS(readRegisterB()) & 0x01) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x71:   //   ifbit
				if ((readRAMS(readRegisterB()) & 0x02) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x72:   //   ifbit
				if ((readRAMS(readRegisterB()) & 0x04) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x73:   //   ifbit
				if ((readRAMS(readRegisterB()) & 0x08) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x74:   //   ifbit
				if ((readRAMS(readRegisterB()) & 0x10) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x75:   //   ifbit
				if ((readRAMS(readRegisterB()) & 0x20) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x76:   //   ifbit
				if ((readRAMS(readRegisterB()) & 0x40) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x77:   //   ifbit
				if ((readRAMS(readRegisterB()) & 0x80) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x78:   //   sbit
				// sbit n sets bit n (opcode 0x78 + n) of RAM at B, banked by S.
				writeRAMS(readRegisterB(), readRAMS(readRegisterB()) | 0x01);
				break;

			case 0x79:   //   sbit
				writeRAMS(readRegisterB(), readRAMS(readRegisterB()) | 0x02);
				break;

			case 0x7a:   //   sbit
				writeRAMS(readRegisterB(), readRAMS(readRegisterB()) | 0x04);
				break;

			case 0x7b:   //   sbit
				writeRAMS(readRegisterB(), readRAMS(readRegisterB()) | 0x08);
				break;

			case 0x7c:   //   sbit
				writeRAMS(readRegisterB(), readRAMS(readRegisterB()) | 0x10);
				break;

			case 0x7d:   //   sbit
				writeRAMS(readRegisterB(), readRAMS(readRegisterB()) | 0x20);
				break;

			case 0x7e:   //   sbit
				writeRAMS(readRegisterB(), readRAMS(readRegisterB()) | 0x40);
				break;

			case 0x7f:   //   sbit
				writeRAMS(readRegisterB(), readRAMS(readRegisterB()) | 0x80);
				break;

			default:
				break;
			}
		}
		public String decode()
			throws TargetStateException
		{
			// Consumes only the opcode, matching the one-byte length of every 0x7X form.
			switch (readByteCode() & 0xff)
			{
			case 0x70:   //   ifbit
				return "ifbit 0,[B]";

			case 0x71:   //   ifbit
				return "ifbit 1,[B]";

			case 0x72:   //   ifbit
				return "ifbit 2,[B]";

			case 0x73:   //   ifbit
				return "ifbit 3,[B]";

			case 0x74:   //   ifbit
				return "ifbit 4,[B]";

			case 0x75:   //   ifbit
				return "ifbit 5,[B]";

			case 0x76:   //   ifbit
				return "ifbit 6,[B]";

			case 0x77:   //   ifbit
				return "ifbit 7,[B]";

			case 0x78:   //   sbit
				return "sbit 0,[B]";

			case 0x79:   //   sbit
				return "sbit 1,[B]";

			case 0x7a:   //   sbit
				return "sbit 2,[B]";

			case 0x7b:   //   sbit
				return "sbit 3,[B]";

			case 0x7c:   //   sbit
				return "sbit 4,[B]";

			case 0x7d:   //   sbit
				return "sbit 5,[B]";

			case 0x7e:   //   sbit
				return "sbit 6,[B]";

			case 0x7f:   //   sbit
				return "sbit 7,[B]";

			default:
				return "nop ; this may be a bug";
			}
		}
	}

	class direct_I7_Instruction
		implements Instruction
	{
		/**
		 * Holds directByte for the sbit cases; it is reassigned before each use, so nothing
		 * carries between calls.
		 */
		int address;

		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			int oldPc = readProgramCounter();
			switch (readByteCode() & 0xff)
			{
			case 0x70:   //   ifbit
				// Same bit test as I7, but on RAM at directByte (bank S).
				if ((readRAMS(directByte) & 0x01) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x71:   //   ifbit
				if ((readRAMS(directByte) & 0x02) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x72:   //   ifbit
				if ((readRAMS(directByte) & 0x04) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x73:   //   ifbit
				if ((readRAMS(directByte) & 0x08) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x74:   //   ifbit
				if ((readRAMS(directByte) & 0x10) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x75:   //   ifbit
				if ((readRAMS(directByte) & 0x20) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x76:   //   ifbit
				if ((readRAMS(directByte) & 0x40) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x77:   //   ifbit
				if ((readRAMS(directByte) & 0x80) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			default:
				break;
			}
			int newPc = readProgramCounter();
			writeProgramCounter(oldPc);
			return newPc;
		}
		public void execute()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0x70:   //   ifbit
				if ((readRAMS(directByte) & 0x01) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x71:   //   ifbit
				if ((readRAMS(directByte) & 0x02) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x72:   //   ifbit
				if ((readRAMS(directByte) & 0x04) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x73:   //   ifbit
				if ((readRAMS(directByte) & 0x08) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x74:   //   ifbit
				if ((readRAMS(directByte) & 0x10) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x75:   //   ifbit
				if ((readRAMS(directByte) & 0x20) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x76:   //   ifbit
				if ((readRAMS(directByte) & 0x40) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x77:   //   ifbit
				if ((readRAMS(directByte) & 0x80) == 0)
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x78:   //   sbit
				// The address is copied from directByte, which the 0xbd handler set just before
				// dispatching here.
				address = directByte;
				writeRAMS(address, readRAMS(address) | 0x01);
				break;
			case 0x79:   //   sbit
				address = directByte;
				writeRAMS(address, readRAMS(address) | 0x02);
				break;
			case 0x7a:   //   sbit
				address = directByte;
				writeRAMS(address, readRAMS(address) | 0x04);
				break;
			case 0x7b:   //   sbit
				address = directByte;
				writeRAMS(address, readRAMS(address) | 0x08);
				break;
			case 0x7c:   //   sbit
				address = directByte;
				writeRAMS(address, readRAMS(address) | 0x10);
				break;
			case 0x7d:   //   sbit
				address = directByte;
				writeRAMS(address, readRAMS(address) | 0x20);
				break;
			case 0x7e:   //   sbit
				address = directByte;
				writeRAMS(address, readRAMS(address) | 0x40);
				break;
			case 0x7f:   //   sbit
				address = directByte;
				writeRAMS(address, readRAMS(address) | 0x80);
				break;
			default:
				break;
			}
		}
		public String decode()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0x70:   //   ifbit
				return "ifbit 0,0" + Utils.formatHexByte(directByte);

			case 0x71:   //   ifbit
				return "ifbit 1,0" + Utils.formatHexByte(directByte);

			case 0x72:   //   ifbit
				return "ifbit 2,0" + Utils.formatHexByte(directByte);

			case 0x73:   //   ifbit
				return "ifbit 3,0" + Utils.formatHexByte(directByte);

			case 0x74:   //   ifbit
				return "ifbit 4,0" + Utils.formatHexByte(directByte);

			case 0x75:   //   ifbit
				return "ifbit 5,0" + Utils.formatHexByte(directByte);

			case 0x76:   //   ifbit
				return "ifbit 6,0" + Utils.formatHexByte(directByte);

			case 0x77:   //   ifbit
				return "ifbit 7,0" + Utils.formatHexByte(directByte);

			case 0x78:   //   sbit
				return "sbit 0,0" + Utils.formatHexByte(directByte);

			case 0x79:   //   sbit
				return "sbit 1,0" + Utils.formatHexByte(directByte);

			case 0x7a:   //   sbit
				return "sbit 2,0" + Utils.formatHexByte(directByte);

			case 0x7b:   //   sbit
				return "sbit 3,0" + Utils.formatHexByte(directByte);

			case 0x7c:   //   sbit
				return "sbit 4,0" + Utils.formatHexByte(directByte);

			case 0x7d:   //   sbit
				return "sbit 5,0" + Utils.formatHexByte(directByte);

			case 0x7e:   //   sbit
				return "sbit 6,0" + Utils.formatHexByte(directByte);

			case 0x7f:   //   sbit
				return "sbit 7,0" + Utils.formatHexByte(directByte);

			default:
				return "nop ; this may be a bug";
			}
		}
	}


	class I8_Instruction
		implements Instruction
	{
		/**
		 * Scratch for the arithmetic cases; it is fully reassigned before each use.
		 */
		int temp;
		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			int oldPc = readProgramCounter();
			// Arithmetic and logic opcodes here are single bytes and need only the opcode fetch.
			// The compare, carry-test and return opcodes change the prediction.
			switch (readByteCode() & 0xff)
			{
			case 0x80: 	// ADC A,[B]
				break;

			case 0x81: 	// SUBC A,[B]
				break;

			case 0x82:
				// ifeq A,[B]: skips the next instruction when A differs from RAM at B.
				if (readRegisterA() != readRAMS(readRegisterB()))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x83:
				// ifgt A,[B]: the next instruction runs only when A is strictly greater; equal or
				// smaller skips it.
				if (readRegisterA() <= readRAMS(readRegisterB()))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x84: 	// ADD A,[B]
				break;

			case 0x85: 	// AND A,[B]
				break;

			case 0x86: 	// XOR A,[B]
				break;

			case 0x87: 	// OR A,[B]
				break;

			case 0x88:
				// ifc skips the next instruction when carry is clear, and ifnc below skips when
				// carry is set.
				if (!readCarry())
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x89:
				if (readCarry())
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x8a: 	// INC A
				break;

			case 0x8b: 	// DEC A
				break;

			case 0x8c:
				break;

			case 0x8d:
				// Reads the return address with the high byte at SP+1 and the low byte at SP+2,
				// the layout the call pushes create, leaves SP untouched, then skips the
				// instruction at the return address.
				writeProgramCounter((readRAMS(readRegisterSP()+1, 0) << 8)+readRAMS(readRegisterSP()+2, 0)); // retsk
				instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				break;

			case 0x8e:
				// Trace of the ret prediction showing the stack bytes the return address is built
				// from.
				Utils.println(33,
								"   pc: " + Utils.formatHexWord(readProgramCounter()) +
								"   new pc: " + Utils.formatHexWord(((readRAMS(readRegisterSP()+1, 0) << 8)+readRAMS(readRegisterSP()+2, 0))) +
								"   sp: " + Utils.formatHexByte(readRegisterSP()) +
								"   *sp+1: " + Utils.formatHexByte(readRAMS(readRegisterSP()+1, 0)) +
								"   *sp+2: " + Utils.formatHexByte(readRAMS(readRegisterSP()+2, 0))
								);
				writeProgramCounter((readRAMS(readRegisterSP()+1, 0) << 8)+readRAMS(readRegisterSP()+2, 0)); // ret
				break;

			case 0x8f:
				writeProgramCounter((readRAMS(readRegisterSP()+1, 0) << 8)+readRAMS(readRegisterSP()+2, 0)); // reti
				break;

			default:
				break;
			}
			int newPc = readProgramCounter();
			writeProgramCounter(oldPc);
			return newPc;
		}
		public void execute()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0x80: 	// ADC A,[B]
				// Carry is set when the 9-bit sum exceeds 0xff. Example: A = 0xf0, [B] = 0x20, C =
				// 0 gives 0x110 and sets carry; A is then written with the full sum.
				temp = readRegisterA() + readRAMS(readRegisterB()) + (readCarry() ? 1 : 0);
				writeCarry((temp > 0xff));
				writeRegisterA(temp);
				break;

			case 0x81: 	// SUBC A,[B]
				// ~M equals -(M + 1), so temp = A - M - 1 + C, and carry means no borrow. Example:
				// A = 5, M = 3, C = 1 gives 2 with carry set; A = 3, M = 5, C = 1 gives -1 with
				// carry clear.
				temp = readRegisterA() + (~readRAMS(readRegisterB())) + (readCarry() ? 1 : 0);
				writeCarry((temp >= 0));
				writeRegisterA(temp);
				break;

			case 0x82:   //   ifeq A[B]
				if (readRegisterA() != readRAMS(readRegisterB()))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x83:   //   ifgt A[B]
				if (readRegisterA() <= readRAMS(readRegisterB()))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x84: 	// ADD A,[B]
				temp = readRegisterA() + readRAMS(readRegisterB());
				writeCarry((temp > 0xff));
				writeRegisterA(temp);
				break;

			case 0x85: 	// AND A,[B]
				writeRegisterA(readRegisterA() & readRAMS(readRegisterB()));
				break;

			case 0x86: 	// XOR A,[B]
				writeRegisterA(readRegisterA() ^ readRAMS(readRegisterB()));
				break;

			case 0x87: 	// OR A,[B]
				writeRegisterA(readRegisterA() | readRAMS(readRegisterB()));
				break;

			case 0x88:
				if (!readCarry())
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x89:
				if (readCarry())
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x8a: 	// INC A
				writeRegisterA(readRegisterA() + 1);
				break;

			case 0x8b: 	// DEC A
				writeRegisterA(readRegisterA() - 1);
				break;

			case 0x8c:
				// pop reverses push: the pointer moves up first, then A is read from the new top
				// in bank 0.
				writeRegisterSP(readRegisterSP() + 1);
				writeRegisterA(readRAMS(readRegisterSP(), 0));
				break;

			case 0x8d:
				// retsk returns and skips: the program counter is restored from SP+1 and SP+2, the
				// two return bytes are dropped, and the instruction at the return address is
				// stepped over by decoding it.
				writeProgramCounter((readRAMS(readRegisterSP()+1, 0) << 8)+readRAMS(readRegisterSP()+2, 0));
				writeRegisterSP(readRegisterSP()+2);
				instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				break;

			case 0x8e:
				// ret: the return address is rebuilt from the high byte at SP+1 and the low byte
				// at SP+2, then both slots are popped.
				writeProgramCounter((readRAMS(readRegisterSP()+1, 0) << 8)+readRAMS(readRegisterSP()+2, 0));
				writeRegisterSP(readRegisterSP()+2);
				break;

			case 0x8f:
				writeProgramCounter((readRAMS(readRegisterSP()+1, 0) << 8)+readRAMS(readRegisterSP()+2, 0));
				writeRegisterSP(readRegisterSP()+2);
				// reti is ret plus setting the global interrupt enable.
				writeGIE(true);
				break;

			default:
				break;
			}
		}
		public String decode()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0x80:
				return "adc A,[B]";

			case 0x81:
				return "subc A,[B]";

			case 0x82:   //   ifeq A[B]
				return "ifeq A,[B]";

			case 0x83:   //   ifgt A[B]
				return "ifgt A,[B]";

			case 0x84:
				return "add A,[B]";

			case 0x85:
				return "and A,[B]";

			case 0x86:
				return "xor A,[B]";

			case 0x87:
				return "or A,[B]";

			case 0x88:
				return "ifc";

			case 0x89:
				return "ifnc";

			case 0x8a: 	// INC A
				return "inc A";

			case 0x8b: 	// DEC A
				return "dec A";

			case 0x8c:
				return "pop A";

			case 0x8d:
				return "retsk";

			case 0x8e:
				return "ret";

			case 0x8f:
				return "reti";

			default:
				return "nop ; this may be a bug";
			}
		}
	}

	class direct_I8_Instruction
		implements Instruction
	{
		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			int oldPc = readProgramCounter();
			// The program counter is past the prefix, its operand and this opcode. Only the
			// compare, carry-test and return forms predict anything further.
			switch (readByteCode() & 0xff)
			{
			case 0x80:
				break;

			case 0x81:
				break;

			case 0x82:   //   ifeq A,0XX
				if (readRegisterA() != readRAMS(directByte))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x83:   //   ifgt A,0XX
				if (readRegisterA() <= readRAMS(directByte))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x84:
				break;

			case 0x85:
				break;

			case 0x86:
				break;

			case 0x87:
				break;

			case 0x88:
				if (!readCarry())
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x89:
				if (readCarry())
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;

			case 0x8a:
				break;

			case 0x8b:
				break;

			case 0x8c:
				break;

			case 0x8d:   //   retsk
			{
				writeProgramCounter((readRAMS(readRegisterSP()+1, 0) << 8)+readRAMS(readRegisterSP()+2, 0));
				instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
			}
			break;

			case 0x8e:
				writeProgramCounter((readRAMS(readRegisterSP()+1, 0) << 8)+readRAMS(readRegisterSP()+2, 0));
				break;

			case 0x8f:
				writeProgramCounter((readRAMS(readRegisterSP()+1, 0) << 8)+readRAMS(readRegisterSP()+2, 0));
				break;

			default:
				break;
			}
			int newPc = readProgramCounter();
			writeProgramCounter(oldPc);
			return newPc;
		}
		public void execute()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0x80:   //   adc a,0XX
			{
				// Same carry rule as ADC A,[B], with the operand read from RAM at directByte (bank
				// S).
				int value = readRegisterA() + readRAMS(directByte) + (readCarry() ? 1 : 0);
				writeCarry(value > 0xff);
				writeRegisterA(value);
			}
			break;
			case 0x81:   //   subc a,0XX
			{
				// Borrow rule as in SUBC A,[B]: carry is set when A - M - 1 + C is not negative.
				int value = readRegisterA() + (~readRAMS(directByte))  + (readCarry() ? 1 : 0);
				writeCarry(value >= 0);
				writeRegisterA(value);
			}
			break;
			case 0x82:   //   ifeq A,0XX
				if (readRegisterA() != readRAMS(directByte))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x83:   //   ifgt A,0XX
				if (readRegisterA() <= readRAMS(directByte))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x84:   //   add a,0XX
			{
				int value = readRegisterA() + readRAMS(directByte);
				writeCarry(value > 0xff);
				writeRegisterA(value);
			}
			break;
			case 0x85:   //   and A, 0xXX
				writeRegisterA(readRegisterA() & readRAMS(directByte));
				break;
			case 0x86:   //   xor A, 0xXX
				writeRegisterA(readRegisterA() ^ readRAMS(directByte));
				break;
			case 0x87:   //   or  A, 0xXX
				writeRegisterA(readRegisterA() | readRAMS(directByte));
				break;
			case 0x88:   //   ifc
				if (!readCarry())
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x89:   //   ifnc
				if (readCarry())
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x8a:   //   inc A
				writeRegisterA(readRegisterA() + 1);
				break;
			case 0x8b:   //   dec A
				writeRegisterA(readRegisterA() - 1);
				break;
			case 0x8c:   //   pop A
			{
				// Unlike the operand forms above, this ignores directByte: pop always reads the
				// stack in bank 0.
				writeRegisterSP(readRegisterSP() + 1);
				writeRegisterA(readRAMS(readRegisterSP(), 0));
			}
			break;
			case 0x8d:   //   retsk
			{
				writeProgramCounter((readRAMS(readRegisterSP()+1, 0) << 8)+readRAMS(readRegisterSP()+2, 0));
				writeRegisterSP(readRegisterSP()+2);
				instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
			}
			break;
			case 0x8e:  // ret
				writeProgramCounter((readRAMS(readRegisterSP()+1, 0) << 8)+readRAMS(readRegisterSP()+2, 0));
				writeRegisterSP(readRegisterSP()+2);
				break;
			case 0x8f:
				writeProgramCounter((readRAMS(readRegisterSP()+1, 0) << 8)+readRAMS(readRegisterSP()+2, 0));
				writeRegisterSP(readRegisterSP()+2);
				writeGIE(true);
				break;
			default:
				break;
			}
		}
		public String decode()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0x80:   //   adc a,0XX
				return "adc A,0" + Utils.formatHexByte(directByte);
			case 0x81:   //   subc a,0xxx
				return "subc A,0" + Utils.formatHexByte(directByte);
			case 0x82:   //   ifeq a,0xxx
				return "ifeq A,0" + Utils.formatHexByte(directByte);
			case 0x83:   //   ifgt a,0xxx
				return "ifgt A,0" + Utils.formatHexByte(directByte);
			case 0x84:   //   add a,0xxx
				return "add A,0" + Utils.formatHexByte(directByte);
			case 0x85:   //   and A, 0xxx
				return "and A,0" + Utils.formatHexByte(directByte);
			case 0x86:   //   xor A, 0xxx
				return "xor A,0" + Utils.formatHexByte(directByte);
			case 0x87:   //   or  A, 0xxx
				return "or A,0" + Utils.formatHexByte(directByte);
			case 0x88:   //   ifc
				return "ifc";
			case 0x89:   //   ifnc
				return "ifnc";
			case 0x8a:   //   inc A
				return "inc A";
			case 0x8b:   //   dec A
				return "dec A";
			case 0x8c:   //   pop A
				return "pop A";
			case 0x8d:   //   retsk
				return "retsk";
			case 0x8e: 	// ret
				return "ret";
			case 0x8f:	// reti
				return "reti";
			default:
				return "nop ; this may be a bug";
			}

		}
	}

	class I9_Instruction
		implements Instruction
	{
		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			int oldPc = readProgramCounter();
			// Every 0x9X form is two bytes, so most cases just step over the operand. Only 0x92,
			// 0x93 and 0x99 read it, because they decide whether the next instruction is skipped.
			switch (readByteCode() & 0xff)
			{
			case 0x90: 	// adc A,XX
				skipByteCode();
				break;
			case 0x91: 	// subc A,XX
				skipByteCode();
				break;
			case 0x92:   //   ifeq A,XX
				// The immediate is consumed by the comparison itself, leaving the program counter
				// on the next instruction before it may be decoded away.
				if (readRegisterA() != readByteCode())
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x93:   //   ifgt A,XX
				if (readRegisterA() <= readByteCode())
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x94:   //   add  A, #xx
				skipByteCode();
				break;
			case 0x95:   //   and A, xx
				skipByteCode();
				break;
			case 0x96:   //   xor A, xx
				skipByteCode();
				break;
			case 0x97:   //   or  A, xx
				skipByteCode();
				break;
			case 0x98:   //   ld  A, xx
				skipByteCode();
				break;
			case 0x99:   //   ifne A, xx
				// ifne: the next instruction is skipped when A equals the immediate.
				if (readRegisterA() == readByteCode())
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x9a:	//   ld [B+], xx
				skipByteCode();
				break;
			case 0x9b:  //   ld [B-], xx
				skipByteCode();
				break;
			case 0x9c:   //   x   A, xx
				skipByteCode();
				break;
			case 0x9d:   //   ld  A, xx
				skipByteCode();
				break;
			case 0x9e:   //   ld  [B], xx
				skipByteCode();
				break;
			case 0x9f:   //   ld  B, xx
				skipByteCode();
				break;

			}
			int newPc = readProgramCounter();
			writeProgramCounter(oldPc);
			return newPc;
		}
		public void execute()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
				//   adc A,XX
			case 0x90:
			{
				// Add with carry on an immediate: carry is set when A + imm + C exceeds 0xff, e.g.
				// 0x80 + 0x80 + 0 gives 0x100.
				int value = readRegisterA() + readByteCode() + (readCarry() ? 1 : 0);
				writeCarry(value > 0xff);
				writeRegisterA(value);
			}
			break;
			case 0x91:   // subc A,XX
			{
				// Same borrow rule as SUBC A,[B]: carry is set when A - imm - 1 + C is not
				// negative.
				int value = readRegisterA() + (~readByteCode())  + (readCarry() ? 1 : 0);
				writeCarry(value >= 0);
				writeRegisterA(value);
			}
			break;
			case 0x92:   //   ifeq A,XX
				if (readRegisterA() != readByteCode())
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x93:   //   ifgt A,XX
				if (readRegisterA() <= readByteCode())
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x94:   //   add  A, #xx
			{
				int value = readRegisterA() + readByteCode();
				writeCarry(value > 0xff);
				writeRegisterA(value);
			}
			break;
			case 0x95:   // and A, #xx
				writeRegisterA(readRegisterA() & readByteCode());
				break;
			case 0x96:   // xor A, #xx
				writeRegisterA(readByteCode() ^ readRegisterA());
				break;
			case 0x97:   // or  A, #xx
				writeRegisterA(readRegisterA() | readByteCode());
				break;
			case 0x98:   // ld A, #xx
				writeRegisterA(readByteCode());
				break;
			case 0x99:   // ifne A, #xx
				if (readRegisterA() == readByteCode())
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x9a:	// ld [B+], xx
				// Stores at the address in B before changing B, so the byte lands at the old
				// address; B then steps up here, or down in 0x9b.
				writeRAMS(readRegisterB(), readByteCode());
				writeRegisterB(readRegisterB() + 1);
				break;
			case 0x9b:  // ld [B-], xx
				writeRAMS(readRegisterB(), readByteCode());
				writeRegisterB(readRegisterB() - 1);
				break;
			case 0x9c:
			{
				// Exchanges A with RAM at the immediate address (bank S). A is saved first so its
				// old value can be written after the load.
				int tmp2 = readRegisterA();
				int tmp1 = readByteCode();
				writeRegisterA(readRAMS(tmp1));
				writeRAMS(tmp1, tmp2);
			}
			break;
			case 0x9d:   // ld A, [xx]
				// The operand is an address, not a value: A receives the byte stored there.
				writeRegisterA(readRAMS(readByteCode()));
				break;
			case 0x9e:   // ld [B], #xx
				writeRAMS(readRegisterB(), readByteCode());
				break;
			case 0x9f:   // ld B, xx
				writeRegisterB(readByteCode());
				break;
			}
		}
		public String decode()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0x90: 	// adc A,xx
				return "adc A,#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0x91: 	// subc A,xx
				return "subc A,#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0x92:   //   ifeq A,xx
				return "ifeq A,#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0x93:   //   ifgt A,xx
				return "ifgt A,#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0x94:   //   add  A, #xx
				return "add A,#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0x95:   //   and A, #xx
				return "and A,#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0x96:   //   xor A, #xx
				return "xor A,#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0x97:   //   or  A, #xx
				return "or A,#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0x98:   //   ld   A, #xx
				return "ld A,#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0x99:   //   ifne A, #xx
				return "ifne A,#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0x9a:
				return "ld [B+],#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0x9b:
				return "ld [B-],#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0x9c:
				return "x A,0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0x9d:
				return "ld A,0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0x9e:
				return "ld [B],#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0x9f:   // ld B, xx
				return "ld B,#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			default:
				return "nop ; this may be a bug";
			}
		}
	}

	class direct_I9_Instruction
		implements Instruction
	{
		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			int oldPc = readProgramCounter();
			// Only the three compare forms can skip. Every other direct 0x9X instruction ends at
			// its opcode, because the operand came from the prefix.
			switch (readByteCode() & 0xff)
			{
			case 0x92:   //   ifeq A,0XX
				if (readRegisterA() != readRAMS(directByte))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x93:   //   ifgt A,0XX
				if (readRegisterA() <= readRAMS(directByte))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x99:   //   ifne A,0XX
				if (readRegisterA() == readRAMS(directByte))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			default:
				break;
			}
			int newPc = readProgramCounter();
			writeProgramCounter(oldPc);
			return newPc;
		}
		public void execute()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0x90:   //   adc a,0xxx
			{
				// Mirrors the immediate forms of I9, with the operand read from RAM at directByte
				// (bank S) instead of from the byte after the opcode.
				int value = readRegisterA() + readRAMS(directByte) + (readCarry() ? 1 : 0);
				writeCarry(value > 0xff);
				writeRegisterA(value);
			}
			break;
			case 0x91:   //   subc a,0xxx
			{
				int value = readRegisterA() + (~readRAMS(directByte))  + (readCarry() ? 1 : 0);
				writeCarry(value >= 0);
				writeRegisterA(value);
			}
			break;
			case 0x92:   //   ifeq a,0xxx
				if (readRegisterA() != readRAMS(directByte))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x93:   //   ifgt a,0xxx
				if (readRegisterA() <= readRAMS(directByte))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x94:   //   add  a,0xxx
			{
				int value = readRegisterA() + readRAMS(directByte);
				writeCarry(value > 0xff);
				writeRegisterA(value);
			}
			break;
			case 0x95:   //   and  A, 0xxx
				writeRegisterA(readRegisterA() & readRAMS(directByte));
				break;
			case 0x96:   //   xor A, 0xxx
				writeRegisterA(readRegisterA() ^ readRAMS(directByte));
				break;
			case 0x97:   //   or A, 0xxx
				writeRegisterA(readRegisterA() | readRAMS(directByte));
				break;
			case 0x98:   //   ld a,0xxx
				writeRegisterA(readRAMS(directByte));
				break;
			case 0x99:   //   ifne A,0XX
				if (readRegisterA() == readRAMS(directByte))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0x9a:
				// The value stored at B is the byte at directByte, not an immediate; B then steps
				// up here, or down in 0x9b.
				writeRAMS(readRegisterB(), readRAMS(directByte));
				writeRegisterB(readRegisterB() + 1);
				break;
			case 0x9b:
				writeRAMS(readRegisterB(), readRAMS(directByte));
				writeRegisterB(readRegisterB() - 1);
				break;
			case 0x9c:
			{
				int tmp2 = readRegisterA();
				// Exchange between A and RAM at directByte, saving A first as in the immediate
				// form.
				int tmp1 = directByte;
				writeRegisterA(readRAMS(tmp1));
				writeRAMS(tmp1, tmp2);
			}
			break;
			case 0x9d:
				writeRegisterA(readRAMS(directByte));
				break;
			case 0x9e:
				writeRAMS(readRegisterB(), readRAMS(directByte));
				break;
			case 0x9f:
				writeRegisterB(readRAMS(directByte));
				break;
			}
		}
		public String decode()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0x90:
				return "adc A,0" + Utils.formatHexByte(directByte);
			case 0x91:   // subc a,0xxx
				return "subc A,0" + Utils.formatHexByte(directByte);
			case 0x92:   //   ifeq A,0xxx
				return "ifeq A,0" + Utils.formatHexByte(directByte);
			case 0x93:   //   ifgt A,0xxx
				return "ifgt A,0" + Utils.formatHexByte(directByte);
			case 0x94:   //   add a,0xxx
				return "add A,0" + Utils.formatHexByte(directByte);
			case 0x95:   //   and A, 0xxx
				return "and A,0" + Utils.formatHexByte(directByte);
			case 0x96:   //   xor A, 0xxx
				return "xor A,0" + Utils.formatHexByte(directByte);
			case 0x97:   //   or  A, 0xxx
				return "or A,0" + Utils.formatHexByte(directByte);
			case 0x98:   //   ld A,0XX
				return "ld A,0" + Utils.formatHexByte(directByte);
			case 0x99:   //   ifne A,0XX
				return "ifne A,0" + Utils.formatHexByte(directByte);
			case 0x9a:
				return "ld [B+],0" + Utils.formatHexByte(directByte);
			case 0x9b:
				return "ld [B-],0" + Utils.formatHexByte(directByte);
			case 0x9c:
				return "x A,0" + Utils.formatHexByte(directByte);
			case 0x9d:
				return "ld A,0" + Utils.formatHexByte(directByte);
			case 0x9e:
				return "ld [B],0" + Utils.formatHexByte(directByte);
			case 0x9f:
				return "ld B,0" + Utils.formatHexByte(directByte);
			default:
				return "nop ; this may be a bug";
			}
		}
	}

	class IA_Instruction
		implements Instruction
	{
		/**
		 * Scratch registers; each case assigns them before reading, so no value carries between
		 * calls.
		 */
		int tempB;
		int tempA;

		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			int oldPc = readProgramCounter();
			switch (readByteCode() & 0xff)
			{
			case 0xa0: 	// rc
				break;
			case 0xa1: 	// sc
				break;
			case 0xa2: 	// x   A,[B+]
				break;
			case 0xa3: 	// x   A,[B-]
				break;
			case 0xa4: 	// laid
				break;
			case 0xa5: 	// jid
				// jid predicts its jump: the low byte comes from the flash table at the current
				// 256-byte page plus A, and the high byte from the program counter.
				writeProgramCounter((readProgramCounter() & 0xff00) + readFlash((readProgramCounter() & 0xff00) + readRegisterA()));
				break;
			case 0xa6: 	// x   A,[B]
				break;
			case 0xa7: 	// nop
				break;
			case 0xa8: 	// rlc A
				break;
			case 0xa9:   //   ifeq
				// Left-to-right evaluation makes the first operand byte the RAM address and the
				// second the compared value; a mismatch skips the next instruction.
				if (readRAMS(readByteCode()) != readByteCode())
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0xaa: 	// ld A,[B+]
				break;
			case 0xab: 	// ld A,[B-]
				break;
			case 0xac: 	// jmpl
				// jmpl and jsrl take a 15-bit absolute address: the top bit of the first byte is
				// dropped, so bytes 0x81 0x23 give 0x0123.
				writeProgramCounter(((0x7f & readByteCode()) << 8) + (0xff & readByteCode()));
				break;
			case 0xad:   //   jsrl
				writeProgramCounter(((0x7f & readByteCode()) << 8) + (0xff & readByteCode()));
				break;
			case 0xae:   //   ld   A , [B]
				break;
			case 0xaf: 	// nop
				break;
			}
			int newPc = readProgramCounter();
			writeProgramCounter(oldPc);
			return newPc;
		}
		public void execute()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0xa0: 	// rc
				// rc clears both carry and half-carry; sc below sets both.
				writeCarry(false);
				writeHalfCarry(false);
				break;
			case 0xa1: 	// sc
				writeCarry(true);
				writeHalfCarry(true);
				break;
			case 0xa2: 	// x  A,[B+]
				tempA = readRegisterA();
				writeRegisterA(readRAMS(readRegisterB()));
				writeRAMS(readRegisterB(), tempA);
				writeRegisterB(readRegisterB() + 1);
				break;
			case 0xa3: 	// x  A,[B-]
				tempA = readRegisterA();
				writeRegisterA(readRAMS(readRegisterB()));
				writeRAMS(readRegisterB(), tempA);
				writeRegisterB(readRegisterB() - 1);
				break;
			case 0xa4: 	// laid
				// laid loads A from flash at the program counter's page plus A. The program
				// counter is already past the opcode here, so opcode 0xa4 at 0x12ff uses page
				// 0x1300; with A = 0x10 it reads flash 0x1310.
				writeRegisterA(readFlash((readProgramCounter() & 0xff00) + readRegisterA()));
				break;
			case 0xa5: 	// jid
				// jid: the table entry is only the low byte of the target; the high byte remains
				// the current page.
				writeProgramCounter((readProgramCounter() & 0xff00) + readFlash((readProgramCounter() & 0xff00) + readRegisterA()));
				break;
			case 0xa6: 	// x A,[B]
				tempA = readRegisterA();
				// B is read once into tempB so the load and the store use the same address.
				tempB = readRegisterB();
				writeRegisterA(readRAMS(tempB));
				writeRAMS(tempB, tempA);
				break;
			case 0xa7: 	// nop
				break;
			case 0xa8: 	// rlc A
				tempA = readRegisterA();
				// Rotate left through carry: half-carry takes old bit 3, old bit 7 goes to carry,
				// and the old carry enters bit 0. Example: A = 0x41, C = 1 gives A = 0x83 with
				// carry and half-carry clear. Carry is read before it is overwritten.
				writeHalfCarry((tempA & 0x08) != 0);
				writeRegisterA((tempA << 1) + (readCarry() ? 1 : 0));
				writeCarry((tempA & 0x80) != 0);
				break;
			case 0xa9:   // ifeq
				// Same operand order as the prediction: address byte first, then the compared
				// value.
				if (readRAMS(readByteCode()) != readByteCode())
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0xaa: 	// ld A,[B+]
				writeRegisterA(readRAMS(readRegisterB()));
				writeRegisterB(readRegisterB() + 1);
				break;
			case 0xab: 	// ld A,[B-]
				writeRegisterA(readRAMS(readRegisterB()));
				writeRegisterB(readRegisterB() - 1);
				break;
			case 0xac:   //   jmpl
				writeProgramCounter(((0x7f & readByteCode()) << 8) + (0xff & readByteCode()));
				break;
			case 0xad:   //   jsrl
				// The program counter is already past the opcode, so +2 is the address after the
				// two target bytes; jsrl at 0x100 pushes 0x103, low byte first and then high.
				writeRAMS(readRegisterSP(), (readProgramCounter() + 2 & 0xff), 0);
				writeRegisterSP(readRegisterSP() - 1);
				writeRAMS(readRegisterSP(), ((readProgramCounter() + 2) >> 8), 0);
				writeRegisterSP(readRegisterSP() - 1);
				// The target bytes are read only after the pushes, leaving the return address
				// computed from the position past the opcode.
				writeProgramCounter(((0x7f & readByteCode()) << 8) + (0xff & readByteCode()));
				break;
			case 0xae:   //   ld   A , [B]
				writeRegisterA(readRAMS(readRegisterB()));
				break;
			case 0xaf: 	// nop
				break;
			}
		}
		public String decode()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0xa0: 	// rc
				return "rc";
			case 0xa1: 	// sc
				return "sc";
			case 0xa2: 	// x  A,[B+]
				return "x A,[B+]";
			case 0xa3: 	// x  A,[B-]
				return "x A,[B-]";
			case 0xa4: 	// laid
				return "laid";
			case 0xa5: 	// jid
				return "jid";
			case 0xa6:   //   x    A,[B]
				return "x A,[B]";
			case 0xa7:   //   nop
				return "nop ; opcode 0xa7 is not valid";
			case 0xa8:   //   rlc A
				return "rlc A";
			case 0xa9:   //   ifeq
				// The address byte is printed before the immediate, matching the order in which
				// execute consumes them.
				return "ifeq 0" + Utils.formatHexByte(Integer.toHexString(readByteCode())) + ",#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0xaa: 	// ld A,[B+]
				return "ld A,[B+]";
			case 0xab: 	// ld A,[B-]
				return "ld A,[B-]";
			case 0xac:   //   jmpl
				return "jmpl 0" + Utils.formatHexWord(Integer.toHexString(((0x7f & readByteCode()) << 8) + (0xff & readByteCode())));
			case 0xad:   //   jsrl
				return "jsrl 0" + Utils.formatHexWord(Integer.toHexString(((0x7f & readByteCode()) << 8) + (0xff & readByteCode())));
			case 0xae:   //   ld   A , [B]
				return "ld A,[B]";
			case 0xaf:   //   nop
				return "nop ; opcode 0xaf is not valid";
			default:
				return "nop ; this may be a bug";
			}
		}
	}

	class IB_Instruction
		implements Instruction
	{
		int tempX;
		int tempA;

		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			int oldPc = readProgramCounter();
			// Only ifne, the three-byte store and the 0xbd prefix affect the prediction; every
			// other 0xbX form is a single byte.
			switch (readByteCode() & 0xff)
			{
			case 0xb9:   //   ifne A,[B]
				if (readRegisterA() == readRAMS(readRegisterB()))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0xbc:   //   ld [xx] , xxx
				// 0xbc has two operand bytes, an address and then a value, so both are stepped
				// over.
				skipByteCode();
				skipByteCode();
				break;
			case 0xbd:   //   ld 0XX, 0XX
				// Prefix: stores the operand, then asks the upper-table handler for the prefixed
				// opcode. That inner call restores the program counter to the prefixed opcode and
				// returns its successor, which is written here so the outer restore logic returns
				// it.
				directByte = readByteCode();
				writeProgramCounter(instructionDecoder[((peekByteCode() >> 4) & 0xf) + 16].calculateNextProgramCounter());
				break;
			default:
				break;
			}

			int newPc = readProgramCounter();
			writeProgramCounter(oldPc);
			return newPc;
		}
		public void execute()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0xb0:  //   rrc
				tempA = readRegisterA();
				// Rotate right through carry: old bit 0 goes to carry and half-carry, and the old
				// carry enters bit 7. Example: A = 0x03, C = 1 gives A = 0x81 with carry set.
				writeHalfCarry((tempA & 0x01) != 0);
				writeRegisterA((tempA >> 1) + (readCarry() ? 0x80 : 0));
				writeCarry((tempA & 0x01) != 0);
				break;
			case 0xb1:   //   nop
				break;
			case 0xb2:  //   X A,[X+]
				tempA = readRegisterA();
				// Exchange A with RAM at X (bank S), then step X up; 0xb3 steps it down and 0xb6
				// leaves X unchanged.
				writeRegisterA(readRAMS(readRegisterX()));
				writeRAMS(readRegisterX(), tempA);
				writeRegisterX(readRegisterX() + 1);
				break;
			case 0xb3:  //   X A,[X-]
				tempA = readRegisterA();
				writeRegisterA(readRAMS(readRegisterX()));
				writeRAMS(readRegisterX(), tempA);
				writeRegisterX(readRegisterX() - 1);
				break;
			case 0xb4:   //   vis
				break;
			case 0xb5:   //   rpnd
				break;
			case 0xb6:   //   x A,[X]
				tempA = readRegisterA();
				writeRegisterA(readRAMS(readRegisterX()));
				writeRAMS(readRegisterX(), tempA);
				break;
			case 0xb7:   //   nop
				break;
			case 0xb8:   //   nop
				break;
			case 0xb9:   //   ifne A,[B]
				if (readRegisterA() == readRAMS(readRegisterB()))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0xba:    //   ld A,[X+]
				writeRegisterA(readRAMS(readRegisterX()));
				writeRegisterX(readRegisterX() + 1);
				break;
			case 0xbb:   //   ld A,[X-]
				writeRegisterA(readRAMS(readRegisterX()));
				writeRegisterX(readRegisterX() - 1);
				break;
			case 0xbc:   //   ld [xx] , xxx
				// The first byte read is the RAM address and the second the value stored there, by
				// left-to-right evaluation.
				writeRAMS(readByteCode(), readByteCode());
				break;
			case 0xbd:   //   ld 0XX, 0XX
				// Example: bytes bd 40 98 set directByte to 0x40, then peek 0x98 and run table
				// entry 0x19, the direct 0x9X handler, which loads A from RAM at 0x40.
				directByte = readByteCode();
				instructionDecoder[((peekByteCode() >> 4) & 0xf) + 16].execute();
				break;
			case 0xbe:  //   ld A,[X]
				writeRegisterA(readRAMS(readRegisterX()));
				break;
			case 0xbf:  //   nop
				break;
			}
		}
		public String decode()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0xb0:  //   rrc
				return "rrc A";
			case 0xb1:   //   nop
				return "nop ; opcode 0xb1 is not valid";
			case 0xb2:  //   X A,[X+]
				return "x A,[X+]";
			case 0xb3:  //   X A,[X-]
				return "x A,[X-]";
			case 0xb4:   //   vis
				return "vis";
			case 0xb5:   //   rpnd
				return "rpnd";
			case 0xb6:    //  x  A,[X]
				return "x A,[X]";
			case 0xb7:   //   nop
				return "nop ; opcode 0xb7 is not valid";
			case 0xb8:   //   nop
				return "nop";
			case 0xb9:   //   ifne A,[B]
				return "ifne A,[B]";
			case 0xba:   //   ld A,[X+]
				return "ld A,[X+]";
			case 0xbb:   //   ld A,[X-]
				return "ld A,[X-]";
			case 0xbc:   //   ld [xx] (0XX), 0XX
				return "ld 0" + Utils.formatHexByte(Integer.toHexString(readByteCode())) + ",#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0xbd:   //   ld 0XX, 0XX
				// Consumes the prefix operand and returns the prefixed instruction's text with
				// directByte as its operand. When a skip decodes a prefix, the whole prefixed
				// instruction is stepped over.
				directByte = readByteCode();
				return instructionDecoder[((peekByteCode() >> 4) & 0xf) + 16].decode();
			case 0xbe:   //   ld A,[X]
				return "ld A,[X]";
			case 0xbf:   //   nop
				return "nop ; opcode 0xbf is not valid";
			default:
				return "nop ; this may be a bug";
			}
		}
	}

	class direct_IB_Instruction
		implements Instruction
	{
		int tempX;
		int tempA;

		public int calculateNextProgramCounter()
			throws TargetStateException
		{
			int oldPc = readProgramCounter();
			// Reached after two prefixes in a row; the same rules as IB apply, except that ifne
			// compares against RAM at directByte.
			switch (readByteCode() & 0xff)
			{
			case 0xb9:   //   ifne A,0XX
				// ifne against RAM at directByte: the next instruction is skipped when A equals
				// that byte.
				if (readRegisterA() == readRAMS(directByte))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0xbc: 	// ld [0xxx], xx
				skipByteCode();
				skipByteCode();
				break;
			case 0xbd:   //   ld 0XX, 0XX
				// A further prefix replaces directByte before dispatching, so with chained
				// prefixes only the last operand reaches the final instruction.
				directByte = readByteCode();
				writeProgramCounter(instructionDecoder[((peekByteCode() >> 4) & 0xf) + 16].calculateNextProgramCounter());
				break;
			default:
				break;
			}
			int newPc = readProgramCounter();
			writeProgramCounter(oldPc);
			return newPc;
		}
		public void execute()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0xb0:  //   rrc
				tempA = readRegisterA();
				writeHalfCarry((tempA & 0x01) != 0);
				writeRegisterA((tempA >> 1) + (readCarry() ? 0x80 : 0));
				writeCarry((tempA & 0x01) != 0);
				break;
			case 0xb1:   //   nop
				break;
			case 0xb2:  //   X A,[X+]
				tempA = readRegisterA();
				writeRegisterA(readRAMS(readRegisterX()));
				writeRAMS(readRegisterX(), tempA);
				writeRegisterX(readRegisterX() + 1);
				break;
			case 0xb3:  //   X A,[X-]
				tempA = readRegisterA();
				writeRegisterA(readRAMS(readRegisterX()));
				writeRAMS(readRegisterX(), tempA);
				writeRegisterX(readRegisterX() - 1);
				break;
			case 0xb4:   //  vis
				break;
			case 0xb5:   //   rpnd
				break;
			case 0xb6:    //  x   A,[X]
				tempA = readRegisterA();
				writeRegisterA(readRAMS(readRegisterX()));
				writeRAMS(readRegisterX(), tempA);
				break;
			case 0xb7:   //   nop
				break;
			case 0xb8:   //   nop
				break;
			case 0xb9:   //   ifne A,0XX
				// Same test as the prediction above, so both paths agree on the skip.
				if (readRegisterA() == readRAMS(directByte))
				{
					instructionDecoder[peekByteCode() >> 4 & 0xf].decode();
				}
				break;
			case 0xba: 	// ld A,[X+]
				writeRegisterA(readRAMS(readRegisterX()));
				writeRegisterX(readRegisterX() + 1);
				break;
			case 0xbb: 	// ld A,[X-]
				writeRegisterA(readRAMS(readRegisterX()));
				writeRegisterX(readRegisterX() - 1);
				break;
			case 0xbc: 	// ld [xx] , xxx
				writeRAMS(readByteCode(), readByteCode());
				break;
			case 0xbd:   //   ld 0XX, 0XX
				directByte = readByteCode();
				// Handles a nested prefix exactly as IB does: the new operand overwrites
				// directByte and the following opcode runs through the upper table.
				instructionDecoder[((peekByteCode() >> 4) & 0xf) + 16].execute();
				break;
			case 0xbe:  //   ld A,[X]
				writeRegisterA(readRAMS(readRegisterX()));
				break;
			case 0xbf:  //   nop
				break;
			}
		}
		public String decode()
			throws TargetStateException
		{
			switch (readByteCode() & 0xff)
			{
			case 0xb0:  //   rrc
				return "rrc A";
			case 0xb1:   //   nop
				return "nop ; opcode 0xb1 is not valid";
			case 0xb2:  //   X A,[X+]
				return "x A,[X+]";
			case 0xb3:  //   X A,[X-]
				return "x A,[X-]";
			case 0xb4:   //   vis
				return "vis";
			case 0xb5:   //   rpnd
				return "rpnd";
			case 0xb6:  //   x  A , [X]
				return "x A,[X]";
			case 0xb7:  //  nop 
				return "nop ; opcode 0xb7 is not valid";
			case 0xb8:  //  nop
				return "nop";
			case 0xb9:   //   ifne A,0XX
				return "ifne A,0" + Utils.formatHexByte(directByte);
			case 0xba:	//  ld A,[X+]
				return "ld A,[X+]";
			case 0xbb:	//  ld A,[X-]
				return "ld A,[X-]";
			case 0xbc: 	// ld [0xxx] (0XX), xx
				return "ld 0" + Utils.formatHexByte(Integer.toHexString(readByteCode())) + ",#0" + Utils.formatHexByte(Integer.toHexString(readByteCode()));
			case 0xbd:
				// Decodes a nested prefix by replacing directByte and delegating, so the text
				// reflects only the innermost prefix operand.
				directByte = readByteCode();
				return instructionDecoder[((peekByteCode() >> 4) & 0xf) + 16].decode();
			case 0xbe:   //   ld A,[X]
				return "ld A,[X]";
			case 0xbf:   //   nop
				return "nop ; opcode 0xbf is not valid";
			default:
				return "nop ; this may be a bug";
			}
		}
	}

}
