/*
 * Parses a COFF object or executable file into a DebugInfo. The constructor registers the file,
 * then reads the file header. For executables with magic 0x162 it also reads the optional header
 * and the section headers. It then copies .text sections into the DebugInfo flash image and walks
 * the symbol table to add source files, line numbers and variables. The file header, optional
 * header and section headers come in order from one shared stream; every later read opens the file
 * anew at an absolute offset through readBlock(data, address). The file header supplies the symbol
 * table's offset and count and the string table's position, and the section headers are shared by
 * loadFlashImage and the line-number bounds check, so FileHeader must be built first. Sections
 * named .BNKINFO are decoded into a chain of bank, range, section and module records that are only
 * printed.
 */
package mon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CoffFile extends Utils {
	final int SYMBOL_TABLE_ENTRY_NAME_SIZE = 8;
	/**
	 * Every symbol table entry, primary or auxiliary, is 20 bytes. The string table begins right
	 * after the last entry, at f_symptr + 20 * f_nsyms.
	 */
	final int SYMBOL_TABLE_ENTRY_SIZE = 20;
	File file;
	/**
	 * Sequential stream used by readBlock(byte[]). FileHeader opens it, and it is positioned
	 * correctly only while the file header, optional header and section headers are read back to
	 * back.
	 */
	FileInputStream input;
	FileHeader fileHeader;
	OptionalHeader optionalHeader;
	/**
	 * Stays empty for files whose section headers are not read.
	 */
	SectionHeader sectionHeader[] = new SectionHeader[0];
	SymbolTable symbolTable;
	byte sectionHeaderBytes[][];
	byte fileHeaderBytes[];
	byte symbolTableBytes[][];
	/**
	 * Handle returned by DebugInfo.addObject for this file, passed with every source file, line
	 * and variable registered.
	 */
	int objectNumber;
	DebugInfo debugInfo;

	/**
	 * Singly linked list of distinct file names. A name already held by any node in the chain is
	 * dropped, an empty head takes the first name, and other names go to a new node at the tail. A
	 * node's count grows with each call forwarded past it, duplicates included, so adding a, b, b
	 * leaves the head's count at 2 with two nodes.
	 */
	class FileList {
		FileList next;
		int count=0;
		String fileName;
		void add(String fileName) {
			if (this.fileName!=null && fileName.equals(this.fileName)) return;
			if (this.fileName==null) {
				this.fileName=fileName;
			} else {
				if (next!=null) {
					next.add(fileName);
				} else {
					next=new FileList();
					next.fileName=fileName;
				}
				count++;
			}
		}
	};

	/**
	 * Plain linked-list nodes with no behaviour of their own.
	 */
	class FunctionList {
		int symbolTableEntry;
		BlockList blocks;
		FunctionList next;
	};
	class BlockList {
		SymbolList locals;
		BlockList next;
	};

	class SymbolList {
		SymbolList next;
	}

	/**
	 * One 20-byte symbol table entry, decoded under both layouts at once: the n_ fields read it as
	 * a primary symbol and the x_ fields as an auxiliary entry. The caller uses whichever fits the
	 * entry's position.
	 */
	class Symbol {
		byte shortName0;
		byte shortName1;
		byte shortName2;
		byte shortName3;
		byte shortName4;
		byte shortName5;
		byte shortName6;
		byte shortName7;
		int n_value;
		int n_scnum;
		int n_type;
		int n_sclass;
		int n_numaux;
		int n_env;
		int n_flags;
		int x_lnnoptr; /* file pointer to linenumber                     */
		int x_lnno;    /* declaration line number                        */
		int x_foff;

		int x_fname[];

		/**
		 * Copies every value it needs out of data, so the caller may reuse one buffer for each
		 * entry. Fields taken straight from a byte are signed, so n_sclass, n_numaux, n_env and
		 * n_flags range from -128 to 127.
		 */
		Symbol(byte[] data) {
			int j;

			// x_lnnoptr and n_value read the same bytes 8..11, and x_fname overlaps the short
			// name; only the interpretation differs.
			x_lnnoptr = makeDoubleWord(data, 8);
			x_lnno= makeWord(data,4);
			x_foff= makeDoubleWord(data,16);

			x_fname = new int[14];
			for (j = 0; j < 14; ++j)
				x_fname[j]  = data[j];

			shortName0 = data[0];
			shortName1 = data[1];
			shortName2 = data[2];
			shortName3 = data[3];
			shortName4 = data[4];
			shortName5 = data[5];
			shortName6 = data[6];
			shortName7 = data[7];

			n_value = makeDoubleWord(data,8);
			n_scnum= makeWord(data,12);
			n_type= makeWord(data,14);
			n_sclass= data[16];
			n_numaux = data[17];
			n_env = data[18];
			n_flags= data[19];
		}

		/**
		 * Builds the name from the eight inline bytes, stopping at the first zero byte, so a name
		 * of exactly eight characters needs no terminator.
		 */
		String makeSymbolName() {
			StringBuffer s=new StringBuffer(8);

			if (shortName0 != 0) {
				s.append((char)shortName0);
				if (shortName1 != 0) {
					s.append((char)shortName1);
					if (shortName2 != 0) {
						s.append((char)shortName2);
						if (shortName3 != 0) {
							s.append((char)shortName3);
							if (shortName4 != 0) {
								s.append((char)shortName4);
								if (shortName5 != 0) {
									s.append((char)shortName5);
									if (shortName6 != 0) {
										s.append((char)shortName6);
										if (shortName7 != 0)
											s.append((char)shortName7);
									}
								}
							}
						}
					}
				}
			}
			// empty short name: bytes 4..7 hold an offset into the string table
			if (s.length() == 0) {
				// Reads up to 100 bytes and stops at the first zero, so longer names are cut at
				// 100 characters; bytes past the end of the file stay zero and end the name. With
				// f_symptr 0x1000, f_nsyms 10 and offset 4, the name is read at 0x1000 + 200 + 4 =
				// 0x10CC.
				byte nameData[]=new byte[100];
				Utils.println(2, "11start:"+formatHexWord(fileHeader.f_symptr + SYMBOL_TABLE_ENTRY_SIZE*fileHeader.f_nsyms + makeDoubleWord(shortName4,shortName5,shortName6,shortName7))+" end:"+formatHexWord(fileHeader.f_symptr + SYMBOL_TABLE_ENTRY_SIZE*fileHeader.f_nsyms + makeDoubleWord(shortName4,shortName5,shortName6,shortName7) + nameData.length));
				readBlock(nameData,fileHeader.f_symptr + SYMBOL_TABLE_ENTRY_SIZE*fileHeader.f_nsyms + makeDoubleWord(shortName4,shortName5,shortName6,shortName7));
				for (int i = 0; i < nameData.length; ++i) {
					if (nameData[i] == 0) break;
					s.append((char)nameData[i]);
				}
				return s.toString();
			}
			return s.toString();
		}

		/**
		 * Reads the file name held in a .file auxiliary entry: up to 14 inline characters or, when
		 * the first byte is zero, a string-table name at the offset in bytes 16..19, located as in
		 * makeSymbolName.
		 */
		String getFileName() {
			StringBuffer s=new StringBuffer(8);

			for (int i = 0; i < 14; ++i) {
				if (x_fname[i] == 0) break;
				s.append((char)x_fname[i]);
			}
			if (s.length() == 0) {
				byte nameData[]=new byte[100];
				Utils.println(2, "12start:"+formatHexWord(fileHeader.f_symptr + SYMBOL_TABLE_ENTRY_SIZE*fileHeader.f_nsyms + x_foff)+" end:"+formatHexWord(fileHeader.f_symptr + SYMBOL_TABLE_ENTRY_SIZE*fileHeader.f_nsyms + x_foff + nameData.length));
				readBlock(nameData,fileHeader.f_symptr + SYMBOL_TABLE_ENTRY_SIZE*fileHeader.f_nsyms + x_foff);
				for (int i = 0; i < nameData.length; ++i) {
					if (nameData[i] == 0) break;
					s.append((char)nameData[i]);
				}
				return s.toString();
			}
			return s.toString();
		}

		void show() {
			print(4,"     value: "+formatHexWord(n_value));
			print(4,"     scnum: "+formatHexWord(n_scnum));
			print(4,"     type: "+formatHexWord(n_type));
			print(4,"     class: "+formatHexWord(n_sclass));
			print(4,"     numaux: "+formatHexWord(n_numaux));
			print(4,"     env: "+formatHexWord(n_env));
			print(4,"     flags: "+formatHexWord(n_flags));
			print(4,"     name: "+makeSymbolName());
			println(4);
		}
	};


	/**
	 * Reads the whole symbol table in one block and then walks it, turning .file, function, .bf,
	 * class 3 and class 2 symbols into DebugInfo records.
	 */
	class SymbolTable {
		FileList fileList;
		Symbol symbol[];

		SymbolTable() {
					byte data[];

					int count = fileHeader.f_nsyms;
					// The product is computed as a long so a huge count cannot overflow past the
					// size check. A negative count or offset, or a table ending beyond the file,
					// falls back to zero entries. For example, 1000 entries at 0x100 in a
					// 10000-byte file need 20000 bytes, but only 9744 remain.
					if (count < 0 || fileHeader.f_symptr < 0 || (long)SYMBOL_TABLE_ENTRY_SIZE*count > file.length() - fileHeader.f_symptr) {
						System.err.println("Error: symbol table does not fit in file:"+file.getAbsolutePath());
						count = 0;
					}
					symbol=new Symbol[count];
					data = new byte[SYMBOL_TABLE_ENTRY_SIZE*count];
					Utils.println(2, "13start:"+formatHexWord(fileHeader.f_symptr)+" end:"+formatHexWord(fileHeader.f_symptr + data.length));
					readBlock(data,fileHeader.f_symptr);
					loadStruct(data);
				}

		/**
		 * Maps a type code to a byte size: 2 gives 1, 3 gives 2, and every other code, including
		 * the 0xc of the class 3 case, gives 1.
		 */
		int getTypeSize(int type) {
			switch (type) {
				case 2: return 1; //char
				case 3: return 2; //short
			}
			return 1;
		}


		/**
		 * First decodes every entry, then walks the primary entries in file order. fileHandle and
		 * lineNumberAddress carry over between symbols: the handle from the latest .file applies
		 * to later class 3 variables and line numbers, and the address from the latest symbol with
		 * n_type bit 0x20 is where the next .bf reads.
		 */
		void loadStruct(byte[] data) {
			int i,j;
			byte temp[] = new byte[SYMBOL_TABLE_ENTRY_SIZE];
			File f1,f2;
			int lineNumberAddress=-1;
			int startOfLine;
			int fileHandle=-1;


			// temp is refilled for each entry, which works because Symbol copies the values out.
			for (i=0;i<symbol.length;++i) {
				for (j=0;j<SYMBOL_TABLE_ENTRY_SIZE;++j)
					temp[j] = data[i*SYMBOL_TABLE_ENTRY_SIZE+j];
				symbol[i]=new Symbol(temp);
			}

			// The step is 1 plus n_numaux, so auxiliary entries are never handled as symbols
			// themselves but are read as symbol[i+1] by the cases below. A negative n_numaux from
			// a signed byte counts as 0.
			for (i=0;i<symbol.length;i+=Math.max(symbol[i].n_numaux,0),++i) { //skip auxiliary entries
				print(3,"sym "+i);
				symbol[i].show();

				// A .file entry with class 103 and one auxiliary entry names a source file, which
				// is registered only if it exists on disk.
				if (symbol[i].makeSymbolName().equals(".file") && symbol[i].n_sclass == 103 && symbol[i].n_numaux == 1 && i+1 < symbol.length) {
					f1 = new File(symbol[i+1].getFileName());
					// The name is tried as given, then as a bare name in the COFF file's
					// directory. If neither exists, backslashes become slashes so getName can
					// strip a foreign directory, turning C:\src\a.c into a.c, and that name in the
					// COFF file's directory is used whether or not it exists.
					if (!f1.exists()) {
						f2 = new File(file.getParent(),f1.getName());
						if (!f2.exists()) {
							f1 = new File(f2.getName().replace('\\','/'));
							f2 = new File(file.getParent(),f1.getName());
						}
						f1 = f2;
					}
					println(30,"trying to add: "+f1.getAbsolutePath());
					if (f1.exists()) {
						fileHandle = debugInfo.addSourceFile(objectNumber,f1.getAbsolutePath());
					} else {
						System.err.println("Error: source file does not exist:"+f1.getAbsolutePath());
						// Without a handle, line numbers and class 3 variables are dropped until
						// the next .file that resolves.
						fileHandle = -1;
					}
					continue;
				}
				// For a symbol with bit 0x20 set in n_type, its auxiliary entry's bytes 8..11 give
				// the file offset of its line-number entries, kept for the following .bf.
				if (((symbol[i].n_type&0x20)==0x20) && symbol[i].n_numaux == 1 && i+1 < symbol.length) {
					lineNumberAddress=symbol[i+1].x_lnnoptr;
					println(34,"line number table: "+formatHexWord(lineNumberAddress));
					continue;
				}

				if (symbol[i].makeSymbolName().equals(".bf") && symbol[i].n_sclass == 101 && symbol[i].n_numaux == 1 && i+1 < symbol.length) {
					startOfLine=symbol[i+1].x_lnno;
					println(34,"line number start: "+startOfLine);
					while (true) {
						// Each pass reads two 6-byte entries from lineNumberAddress but uses only
						// the second, six bytes on. A relative line number of 0 ends the list.
						LineNumber lineNumber = new LineNumber(lineNumberAddress,2);
						if (lineNumber.l_lnno(1)==0) {
							   break;
						}
						if (fileHandle >= 0) {
							println(34,"address:"+formatHexWord(lineNumber.l_paddr(1))+"     line number is: "+(lineNumber.l_lnno(1)+startOfLine-1));
							debugInfo.addLineNumber(objectNumber,fileHandle,lineNumber.l_paddr(1),lineNumber.l_lnno(1)+startOfLine-1);
						}
						lineNumberAddress+=6;
						// Reading goes on only while the next entry to be used lies inside some
						// section's line-number table. With s_lnnoptr 0x400 and s_nlnno 4 and a
						// start of 0x400, entries at 0x406, 0x40C and 0x412 are used, then the
						// check of 0x418 stops the loop. With no section headers, at most one
						// entry is read per .bf.
						if (!lineNumber.checkValid(lineNumberAddress+6)) break;
					}
					continue;
				}

				// Class 3 with type 0xc is recorded as a variable of the current source file, and
				// only when that file was found.
				if (symbol[i].n_sclass == 3 && symbol[i].n_type == 0xc) {
					if (fileHandle >= 0) {
						debugInfo.addVariable(objectNumber,fileHandle,symbol[i].makeSymbolName(),symbol[i].n_value,getTypeSize(symbol[i].n_type));
					}
					continue;
				}
				// Class 2 symbols are recorded with file handle -1, whatever .file precedes them.
				if (symbol[i].n_sclass == 2) {
					debugInfo.addVariable(objectNumber,-1,symbol[i].makeSymbolName(),symbol[i].n_value,getTypeSize(symbol[i].n_type));
					continue;
				}

			}

		}
	};


	/**
	 * A window of consecutive 6-byte line-number entries read from an absolute file offset; each
	 * accessor takes an entry index within that window.
	 */
	class LineNumber {
		final int LINE_NUMBER_FUNCTION_NAME_INDEX = 0;
		final int LINE_NUMBER_ADDRESS_INDEX = 0;
		final int LINE_NUMBER_INDEX = 4;

		final int LINE_NUMBER_ENTRY_SIZE = 6;

		byte[] data;

		/**
		 * l_paddr and l_symndx read the same four bytes at the start of an entry; the line number
		 * is the word at byte 4.
		 */
		int l_paddr(int number) {
			return makeDoubleWord(data,LINE_NUMBER_ADDRESS_INDEX+number*LINE_NUMBER_ENTRY_SIZE);
		}
		int l_lnno(int number) {
			return makeWord(data,LINE_NUMBER_INDEX+number*LINE_NUMBER_ENTRY_SIZE);
		}
		int l_symndx(int number) {
			return makeDoubleWord(data,LINE_NUMBER_FUNCTION_NAME_INDEX+number*LINE_NUMBER_ENTRY_SIZE);
		}

		LineNumber(int address, int numberOfEntries) {
			data = new byte[numberOfEntries*LINE_NUMBER_ENTRY_SIZE];
			Utils.println(2, "10start:"+formatHexWord(address)+" end:"+formatHexWord(address + data.length));
			readBlock(data,address);
		}

		/**
		 * True when address lies in any section's line-number table, from s_lnnoptr up to but
		 * excluding s_lnnoptr + 6 * s_nlnno. With no section headers it is always false.
		 */
		boolean checkValid(int address) {
			for (int i=0;i<sectionHeader.length;++i) {
				if (address >= sectionHeader[i].s_lnnoptr && address < sectionHeader[i].s_lnnoptr + sectionHeader[i].s_nlnno * LINE_NUMBER_ENTRY_SIZE) {
							return true;
						}
			}
			return false;
		}
	};


	/**
	 * A 48-byte section header read from the shared sequential stream, so instances must be
	 * created one after another right after the optional header, as FileHeader does.
	 */
	class SectionHeader {
		String s_name;
		int s_paddr;
		int s_size;
		int s_scnptr;
		int s_lnnoptr;
		int s_nlnno;
		int flags;
		int s_modsym;

		SectionHeader() {
			byte[] data = new byte[48];
			readBlock(data);
			loadStruct(data);
			show();
		}

		/**
		 * The name is up to eight characters ending at the first zero. Bytes 12..15, 24..27,
		 * 32..33 and 44..47 are skipped.
		 */
		void loadStruct(byte[] data) {
			int i;
			StringBuffer s=new StringBuffer(8);

			for (i=0;i<8;++i) {
				if (data[0+i] == 0) break;
				s.append((char)data[0+i]);
			}
			s_name = s.toString();
			s_paddr = makeDoubleWord(data,8); /* Section's physical address           */
			s_size = makeDoubleWord(data,16);   /* Section's size                       */
			s_scnptr = makeDoubleWord(data,20);  /* Section's file pointer               */
			s_lnnoptr = makeDoubleWord(data,28);  /* Line numbers file pointer            */
			s_nlnno = makeWord(data,34);      /* Number of line numbers this section  */
			flags = makeDoubleWord(data,36);    /* Section's flags                      */
			s_modsym = makeDoubleWord(data,40);  /* Module symbol index                  */
		}

		void show() {
			println(3," **** Section Header **** ");
			print(3," addr: "+formatHexWord(s_paddr));
			print(3,"     size: "+formatHexWord(s_size));
			print(3,"     scnptr: "+formatHexWord(s_scnptr));
			print(3,"     lnnoptr: "+formatHexWord(s_lnnoptr));
			print(3,"     nlnno: "+formatHexWord(s_nlnno));
			print(3,"     flags: "+formatHexWord(flags));
			print(3,"     modsym: "+formatHexWord(s_modsym));
			print(3,"     name: "+s_name);
			println(3);
		}
	};

	/**
	 * Consumes exactly f_opthdr bytes from the shared stream, leaving it at the first section
	 * header. Only the entry point at byte 24 is kept.
	 */
	class OptionalHeader {
		int entry;	/* Entry point */

		OptionalHeader(int size) {
			byte[] data = new byte[size];
			readBlock(data);
			loadStruct(data);
		}

		void loadStruct(byte[] data) {
			entry = makeDoubleWord(data,24);
		}

		void show() {
			println(3,"entry point "+formatHexWord(entry));
		}
	};

	/**
	 * Decodes the 36-byte header at the start of a .BNKINFO section. It then follows bankptr to a
	 * packed array of 34-byte bank records, stopping at the first whose name pointer is zero, and
	 * finally decodes the module index at modindex. Each record prints itself as it is built, and
	 * none is kept.
	 */
	class S_HPCHDR {
		int flags;
		String chip;
		int bankptr;
		int portinfo;
		int modindex;

		S_HPCHDR(int address) {
			byte data[]=new byte[36];

			Utils.println(2, "09start:"+formatHexWord(address)+" end:"+formatHexWord(address + data.length));
			readBlock(data,address);
			loadStruct(data);
			show();

			int offset=0;
			while (true) {
				S_COFFBNK bank = new S_COFFBNK(bankptr+offset);
				if (bank.bank_name==null) break;
				offset+=S_COFFBNK.S_COFFBNK_SIZE;
			}

			S_MODINDEX modindex1 = new S_MODINDEX(modindex);
		}

		void loadStruct(byte[] data) {
			flags = makeWord(data,0);
			StringBuffer s=new StringBuffer(16);
			// The chip name is at most 16 characters from byte 4, ending early at a zero byte.
			for (int i=0;i<16 && data[4+i] != 0;++i) s.append((char)data[4+i]);
			chip = s.toString();
			bankptr = makeDoubleWord(data,20);
			portinfo = makeDoubleWord(data,24);
			modindex = makeDoubleWord(data,28);
		}

		void show() {
			println(3," **** S_HPCHDR **** ");
			print(3,"flags: "+formatHexWord(flags));
			print(3,"     bankptr: "+formatHexWord(bankptr));
			print(3,"     portinfo: "+formatHexWord(portinfo));
			print(3,"     modindex: "+formatHexWord(modindex>>>16)+formatHexWord(modindex));
			print(3,"     chip: "+chip);
			println(3);
		}
	};


	/**
	 * A 34-byte bank record whose first four bytes point to its name. Each pointer field is an
	 * absolute file offset read through readBlock(data, address).
	 */
	class S_COFFBNK {
		String bank_name;
		int bank_ranges;
		int bank_sections;
		int lines;
		int local_start;
		int local_end;
		int global_start;
		int global_end;
		int bank_addr;
		int subbank_numb;
		static final int S_COFFBNK_SIZE = 34;

		S_COFFBNK(int address) {
			byte data[]=new byte[S_COFFBNK_SIZE];

			Utils.println(2, "07start:"+formatHexWord(address)+" end:"+formatHexWord(address + data.length));
			readBlock(data,address);
			loadStruct(data);
			show();

			int offset=0;
			while (true) {
				// Walks the 6-byte range records until one has bit 128 of type set; that last
				// record is still read and printed. type comes from a signed byte, so 0x80 reads
				// as -128, and -128 & 128 is still 128.
				if (bank_ranges==0) break;
				S_BRANGE rangeData = new S_BRANGE(bank_ranges+offset);
				if ((rangeData.type & 128) == 128) break;
				offset += 6; // S_BRANGE size
			}

			offset=0;
			// Each 12-byte section record is followed by its module records, so the next section
			// starts after them. A section with two modules plus the terminating one has
			// moduleCount 3, so the next section is 12 + 3 * 10 = 42 bytes on.
			while (true) {
				if (bank_sections==0) break;
				S_BSECTION sectionData = new S_BSECTION(bank_sections+offset);
				if (sectionData.sectname == null || sectionData.sectname.length() == 0) break;
				offset += 12; // S_BSECTION size
				offset += sectionData.moduleCount * S_BMODULE.S_BMODULE_SIZE;
			}


		}

		void loadStruct(byte[] data) {


			StringBuffer s=new StringBuffer(8);
			byte[] name = new byte[100];

			// A zero name pointer marks the end of the bank array. The other fields then stay 0,
			// so the range and section walks stop at once.
			if (makeDoubleWord(data,0)==0) {
				bank_name = null;
				return;
			}

			Utils.println(2, "08start:"+formatHexWord(makeDoubleWord(data,0))+" end:"+formatHexWord(makeDoubleWord(data,0) + name.length));
			readBlock(name,makeDoubleWord(data,0));
			// Names are read in 100-byte blocks and end at the first zero, as with symbol names.
			for (int i=0;i<100 && name[i] != 0;++i) s.append((char)name[i]);
			bank_name = s.toString();
			if (bank_name == null) return;
			bank_ranges = makeDoubleWord(data,4);
			bank_sections = makeDoubleWord(data,8);
			lines = makeDoubleWord(data,12);
			local_start = makeDoubleWord(data,16);
			local_end = makeDoubleWord(data,20);
			global_start = makeDoubleWord(data,24);
			global_end = makeDoubleWord(data,28);
			bank_addr = data[32];
			subbank_numb = data[33];
		}

		void show() {
			if (bank_name == null) return;
			println(3," **** S_COFFBNK **** ");
			print(3,"ranges: "+formatHexWord(bank_ranges));
			print(3,"     sections: "+formatHexWord(bank_sections));
			print(3,"     lines: "+formatHexWord(lines));
			print(3,"     local start: "+formatHexWord(local_start));
			print(3,"     local end: "+formatHexWord(local_end));
			print(3,"     global start: "+formatHexWord(global_start));
			print(3,"     global end: "+formatHexWord(global_end));
			print(3,"     bank address: "+formatHexWord(bank_addr));
			print(3,"     subbank numb: "+formatHexWord(subbank_numb));
			print(3,"     name: "+bank_name);
			println(3);
        }
	};

	/**
	 * A 6-byte range record: two signed bytes followed by two words.
	 */
	class S_BRANGE {

		int type;
		int seglink;
		int rstart;
		int rend;
		static final int LIST_END_FLAG = 128;
		final int S_BRANGE_SIZE = 6;

		S_BRANGE(int address) {
			byte data[]=new byte[S_BRANGE_SIZE];

			Utils.println(2, "06start:"+formatHexWord(address)+" end:"+formatHexWord(address + data.length));
			readBlock(data,address);
			loadStruct(data);
			show();
		}

		void loadStruct(byte[] data) {
			type = data[0];
			seglink = data[1];
			rstart = makeWord(data,2);
			rend = makeWord(data,4);
		}

		void show() {
			println(3," **** S_BRANGE **** ");
			print(3,"type: "+formatHexByte(type));
			print(3,"      seglink: "+formatHexByte(seglink));
			print(3,"      rstart: "+formatHexWord(rstart));
			print(3,"      rend: "+formatHexWord(rend));
			println(3);
		}
	};


	/**
	 * A 12-byte section record. A zero name pointer or an empty name makes sectname null, which
	 * ends the caller's walk.
	 */
	class S_BSECTION {
		String sectname;
		int	memorytype;
		int sectiontype;		   /* type of section */
		int sectbank;
		int sectsubbank;
		int sectstart;
		int sectend;
		int moduleCount = 0;
		final int S_BSECTION_SIZE = 12;

		S_BSECTION(int address) {
			byte data[]=new byte[S_BSECTION_SIZE];

			Utils.println(2, "04start:"+formatHexWord(address)+" end:"+formatHexWord(address + data.length));
			readBlock(data,address);
			loadStruct(data);
			show();
			// Modules are read from just after this record, 10 bytes apiece, until one has a zero
			// name pointer. moduleCount is set before that check, so it includes the terminating
			// record, which the caller must step over.
			int offset=0;
			while (true) {
				if (sectname == null || address==0) break;
				S_BMODULE module=new S_BMODULE(address + S_BSECTION_SIZE + offset * S_BMODULE.S_BMODULE_SIZE);
				moduleCount = offset + 1;
				if (module.modulename == null) break;
				offset++;
			}

		}

		void loadStruct(byte[] data) {

			if (makeDoubleWord(data,0)==0) {
				sectname = null;
				return;
			}

			StringBuffer s= new StringBuffer();
			byte name[]=new byte[100];

			Utils.println(2, "05start:"+formatHexWord(makeDoubleWord(data,0))+" end:"+formatHexWord(makeDoubleWord(data,0) + name.length));
			readBlock(name,makeDoubleWord(data,0));
			for (int i=0;i<100 && name[i] != 0;++i) s.append((char)name[i]);
			sectname = s.toString();
			if (sectname.length() == 0) {
					sectname = null;
					return;
			}
			memorytype = data[4];
			sectiontype = data[5];
			sectbank = data[6];
			sectsubbank = data[7];
			sectstart = makeWord(data,8);
			sectend = makeWord(data,10);
		}

		void show() {
			if (sectname == null) return;
			println(3," **** S_BSECTION **** ");
			print(3,"memorytype: "+formatHexByte(memorytype));
			print(3,"      sectiontype: "+formatHexByte(sectiontype));
			print(3,"      sectbank: "+formatHexByte(sectbank));
			print(3,"      sectsubbank: "+formatHexByte(sectsubbank));
			print(3,"      sectstart: "+formatHexWord(sectstart));
			print(3,"      sectend: "+formatHexWord(sectend));
			print(3,"      sectname: "+sectname);
			println(3);
		}
	};

	/**
	 * A 10-byte module record. A zero name pointer sets modulename to null and ends a section's
	 * module list.
	 */
	class S_BMODULE {
		String modulename;
		int	mstart;
		int mend;
		int minfo;
		static final int S_BMODULE_SIZE = 10;

		S_BMODULE(int address) {
			byte data[]=new byte[S_BMODULE_SIZE];

			Utils.println(2, "02start:"+formatHexWord(address)+" end:"+formatHexWord(address + data.length));
			readBlock(data,address);
			loadStruct(data);
			show();

			if ((minfo & 65532)!=0) {
			}

		}

		void loadStruct(byte[] data) {

			if (makeDoubleWord(data,0)==0) {
				modulename = null;
				return;
			}

			StringBuffer s= new StringBuffer();
			byte name[]=new byte[100];

			Utils.println(2, "03start:"+formatHexWord(makeDoubleWord(data,0))+" end:"+formatHexWord(makeDoubleWord(data,0) + name.length));
			readBlock(name,makeDoubleWord(data,0));
			for (int i=0;i<100 && name[i] != 0;++i) s.append((char)name[i]);
			modulename = s.toString();
			mstart = makeWord(data,4);
			mend = makeWord(data,6);
			minfo = makeWord(data,8);

		}

		void show() {
			if (modulename == null) return;
			println(3," **** S_BMODULE **** ");
			print(3,"mstart: "+formatHexByte(mstart));
			print(3,"      mend: "+formatHexByte(mend));
			print(3,"      minfo: "+formatHexWord(minfo));
			print(3,"      modulename: "+modulename);
			println(3);
		}

	};

	/**
	 * Four double words read from an absolute offset and printed as upper and lower halves.
	 */
	class S_MODINDEX {
		int global_start;
		int global_end;
		int shared_start;
		int shared_end;
		static final int S_MODINDEX_SIZE = 16;

		S_MODINDEX(int address) {
			byte data[]=new byte[S_MODINDEX_SIZE];

			Utils.println(2, "01start:"+formatHexWord(address)+" end:"+formatHexWord(address + data.length));
			readBlock(data,address);
			loadStruct(data);
			show();
		}

		void loadStruct(byte[] data) {
			global_start = makeDoubleWord(data,0);
			global_end = makeDoubleWord(data,4);
			shared_start = makeDoubleWord(data,8);
			shared_end = makeDoubleWord(data,12);
		}

		void show() {
			println(3," **** S_MODINDEX **** ");
			print(3,"global_start: "+formatHexWord(global_start>>>16)+formatHexWord(global_start));
			print(3,"     global_end: "+formatHexWord(global_end>>>16)+formatHexWord(global_end));
			print(3,"     shared_start: "+formatHexWord(shared_start>>>16)+formatHexWord(shared_start));
			print(3,"     shared_end: "+formatHexWord(shared_end>>>16)+formatHexWord(shared_end));
			println(3);
		}
	};

	/**
	 * The 20-byte header at the start of the file. Its constructor also drives the reading of the
	 * optional header and the section headers, since all three come from the shared stream in that
	 * order.
	 */
	class FileHeader {
		int f_magic;	/* magic number and target ID      */
		int f_nscns;	/* number of sections              */
		int f_timdat;	/* time and date stamp             */
		int f_symptr;	/* file pointer to the symbol table*/
		int f_nsyms;	/* number of entries in symbol    table */
		int f_opthdr;	/*  sizeof(optional hdr)           */
		int f_flags;

		/* f_flags constants: the bits of flags indicate the characteristics of the file. */

		final int F_RELFLG = 0x001;
		final int F_EXEC    = 0x002;
		final int F_LNNO   = 0x0004;
		final int F_LSYMS  = 0x0010;
		final int F_MINMAL = 0x0020;
		final int F_UPDATE = 0x0040;
		final int F_SWABD  = 0x0100;
		final int F_AR16WR = 0x0200;
		final int F_AR32WR = 0x0400;
		final int F_AR32W  = 0x1000;
		final int F_PATCH  = 0x2000;

		FileHeader() {
			byte[] data=new byte[20];
			// If the file cannot be opened, every field stays 0, so the symbol table gets no
			// entries and no sections are read.
			try {
				input = new FileInputStream(file);
			} catch (FileNotFoundException ex) {
				return;
			}
			readBlock(data);
			loadStruct(data);
			show();
			// Files lacking F_EXEC, or with a magic other than 0x162, stop here, so loadFlashImage
			// and checkValid see no sections for them.
			if ((f_flags & F_EXEC) != F_EXEC) return;
			if (f_magic != 0x162) return;
			if (f_opthdr != 0) optionalHeader = new OptionalHeader(f_opthdr);
			sectionHeader = new SectionHeader[f_nscns];
			for (int i=0;i<f_nscns;++i) sectionHeader[i] = new SectionHeader();

			try {
				input.close();
			} catch (IOException ex1) {
				System.out.println("jiff");
				return;
			}
			// .BNKINFO is parsed after the shared stream is closed because it uses only
			// absolute-offset reads, each of which opens the file on its own.
			for (int i=0;i<f_nscns;++i) {
				if (sectionHeader[i].s_name.equals(".BNKINFO")) {
					S_HPCHDR hpc=new S_HPCHDR(sectionHeader[i].s_scnptr);
				}
			}
		}

		void loadStruct(byte[] data) {
			f_magic = makeWord(data,0);
			f_nscns = makeWord(data,2);
			f_timdat = makeDoubleWord(data,4);
			f_symptr = makeDoubleWord(data,8);
			f_nsyms = makeDoubleWord(data,12);
			f_opthdr = makeWord(data,16);
			f_flags = makeWord(data,18);
		}

		void show() {
			println(3);
			println(3,"Magic is "+formatHexWord(f_magic));
			println(3,"sections "+(f_nscns));
			println(3,"symbol offset "+formatHexWord(f_symptr));
			println(3,"symbol count "+formatHexWord(f_nsyms));
			println(3,"opt header size "+formatHexWord(f_opthdr));
			println(3,"flags "+formatHexWord(f_flags));
		}
	};

	/**
	 * Reads the next bytes from the shared stream with one read call whose count is not checked.
	 * An IOException is printed, and the buffer keeps whatever was filled so far.
	 */
	void readBlock(byte[] data) {
		try {
			input.read(data);
		} catch (IOException ex) {
			System.out.println("jiff1");
		}
	}
	/**
	 * Opens the file afresh, skips to the absolute offset and reads once, so the shared stream is
	 * not disturbed. If the file cannot be opened or ends early, the untouched part of data keeps
	 * its prior contents; for new buffers those are zeros, which the name loops rely on to stop.
	 */
	void readBlock(byte[] data, int address) {
		FileInputStream input;

		try {
			input = new FileInputStream(file);
		} catch (FileNotFoundException ex) {
			return;
		}

		try {
			input.skip(address);
		} catch (IOException ex1) {
			System.out.println("jiff2");
		}
		int count=0;
		try {
			count=input.read(data);
		} catch (IOException ex1) {
			System.out.println("jiff3");
		}

		try {
			input.close();
		} catch (IOException ex1) {
			System.out.println("jiff4");

			return;
		}
		int temp=address+count;
	}

	/**
	 * The file header must come first: it fills sectionHeader and the header fields that
	 * loadFlashImage and SymbolTable read.
	 */
	public CoffFile(DebugInfo debugInfo, File file) {
		this.file=file;
		this.debugInfo = debugInfo;
		objectNumber=this.debugInfo.addObject(this.file);
		fileHeader = new FileHeader();
                loadFlashImage(this.debugInfo.flashImage);
		symbolTable = new SymbolTable();
	}

        /**
         * Copies each section named .text into the flash image at its physical address, one byte
         * per int in the range 0 to 255. The check uses long so paddr + size cannot overflow. A
         * section at 0x100 of size 4 fills entries 0x100 to 0x103; one that would run past the
         * image is reported and skipped.
         */
        public void loadFlashImage(int flashImage[]) {
           for (int i=0;i< sectionHeader.length;++i) {
        		if (sectionHeader[i].s_name.equals(".text")) {
        			if (sectionHeader[i].s_size < 0 || sectionHeader[i].s_paddr < 0
        					|| (long)sectionHeader[i].s_paddr + sectionHeader[i].s_size > flashImage.length) {
        				System.err.println("Error: section does not fit in flash image:"+sectionHeader[i].s_name);
        				continue;
        			}
        			byte data[]=new byte[sectionHeader[i].s_size];
        			readBlock(data,sectionHeader[i].s_scnptr);
        			for (int j=0;j<sectionHeader[i].s_size;++j) {
        				flashImage[sectionHeader[i].s_paddr+j] = data[j]&255;
        			}
        		}
        	}
        }
	/**
	 * Parses one fixed file path into a new DebugInfo.
	 */
	public static void main(String[] args) {
		DebugInfo d=new DebugInfo();
		File f=new File("C:\\now\\work\\test\\demo.cof");
		new CoffFile(d,f);
	}
};
