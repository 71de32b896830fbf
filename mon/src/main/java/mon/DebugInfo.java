/*
 * Holds a target program's debug data: a chain of source-file names, each with its own symbol
 * chain, plus address-indexed tables that map a code address to a file number and a line number.
 * addSourceFile appends names in order, so a file's number is its zero-based position in fileList,
 * the same index that getFileNumber(String) returns. addVariable walks that many links to reach
 * the file's symbols. addLineNumber fills the address tables that getFileNumber(int),
 * getLineNumber and getAddress read back. getSourceFiles resolves each name against the directory
 * of the recorded object file.
 */
package mon;

import java.io.File;

/** 
 * This class tracks information about the target file when it is provided
 */

public class DebugInfo extends Utils {
  static final int STACK_POINTER_ADDRESS =   0x0000fd;
  static final int CNTRL_ADDRESS = 0x0000ee;
  static final int ICNTRL_ADDRESS = 0x0000e8;
  static final int REGISTER_X_ADDRESS = 0x0000fc;
  static final int REGISTER_S_ADDRESS = 0x0000ff;
  static final int REGISTER_PSW_ADDRESS = 0x0000ef;
  static final int REGISTER_B_ADDRESS = 0x0000fe;
  
  static final int PSW_REGISTER_ADDRESS =             0x0000ef;
  static final int PSW_CARRY_BIT_MASK =               0x00000040;
  static final int PSW_HALF_CARRY_BIT_MASK =          0x00000080;
  static final int PSW_GIE_BIT_MASK =                 0x00000001;
  
  static final int REGISTER_SP_ADDRESS = 0x0000fd;
  
  static final int OPTION_REGISTER_ADDRESS = 0x0000ffff;
  static final int OPTION_FLEX_BIT_MASK    = 0x00000001;
  static final int OPTION_SEC_BIT_MASK = 0x00000020;

  static final int OPTION_REGISTER_VALUE = 0x00000007;
  static final int RAM_PAGES = 8;
  static final int FLASH_SIZE = 0x8000;
  static final int FLASH_PAGE_SIZE = 0x80;

  static final int OPERATING_FREQUENCY = 10000000;
  
  /**
   * These start at the constant defaults and, being static, are shared by every DebugInfo
   * instance.
   */
  static int flashSize = FLASH_SIZE;
  static int flashPageSize = FLASH_PAGE_SIZE;
  static int ramPages = RAM_PAGES;
  static int flashProgramOption = OPTION_REGISTER_VALUE;
  static int operatingFrequency = OPERATING_FREQUENCY;
  static int pinStateDelay = 0;
	
  int flashImage[];
  int fileNumber[];
  public int lineNumber[];
  public FileList fileList;
  
  ObjectList objectList;
	
  /**
   * Each table has one slot per 16-bit address, 0 to 0xffff; an address that never receives a line
   * keeps 0 in both fileNumber and lineNumber.
   */
  public DebugInfo() {
    flashImage = new int[65536];
    fileNumber = new int[65536];
    lineNumber = new int[65536];
    fileList = new FileList();
    objectList = new ObjectList();
  }
  
  /**
   * The first loop counts the linked names, stopping at a link whose fileName is null, which is
   * the empty head of a fresh list.
   */
  File [] getSourceFiles() {
    int size = 0;
    FileList linker = fileList;
    while ((linker != null) && (linker.fileName != null)) {
      size++;
      linker = linker.next;
    }
    
    File files [] = new File[size];
    linker = fileList;
    
    // Slots are filled from the end, so the chain a, b, c yields [c, b, a]. Each path is tried
    // under the object file's parent directory first, and the bare name is used if that path does
    // not exist.
    while (size > 0) {
      File path = new File(objectList.get(0).getParentFile(),linker.fileName);
      if (!path.exists()) {
        path = new File(linker.fileName);
      }
      files[--size] = path; 
      linker = linker.next;
    }
    return files;
  }
	
  /**
   * given the name of a file, return the index of its entry
   * in the fileList
   */
	 
  public int getFileNumber (String name) {
    // Returns the zero-based position of the first matching link, or -1 if no link matches.
    int index = 0;
	FileList files = fileList;
    while ((files != null) && (files.fileName != null)) {
      if (files.fileName.equals(name)) {
        return index;
      }
      index++;
      files = files.next;
	}
	return -1;
  }
	 

  /**
   * Holds only the most recently added object file; get ignores its index, and add overwrites the
   * file and returns 1.
   */
  class ObjectList {
    File objectFile;
	   
    int add(File objectFile) {
      this.objectFile = objectFile;
      return 1;
    }
	   
	File get(int i) {
      return objectFile;
    }
	 
  } // ObjectList
	  

  public class FileList {
    public FileList next;
    public SymbolList symbolList;
    public String fileName;
	int count = 0;
		 
    FileList() {
      symbolList = new SymbolList();
    }
	 
    /**
     * A name equal to any name already in the chain is dropped, because each link checks it before
     * passing it on; a new name becomes the new tail.
     */
    void add (String name) {
      if ((fileName != null) && (name.equals(fileName))) {
        return;         // do not duplicate names on the linked list
      }
      else if (fileName == null) {
        fileName = name;
      }
	  else {
        if (next != null) {
          next.add(name);
        }
	    else {
          next = new FileList();
          next.fileName = name;
        }
        count++;
      }
    }
  } // FileList
    
	
  class FunctionList {
    FunctionList next;
    String name;
    int number;
	 
    int add(String name, int number) {
      
      return 0;
    }
  } // FunctionList

  public class SymbolList {
    public SymbolList next;
    public String name;
    public int address;
    int count;
    public int size;
		
    /**
     * Returns the 1-based position of the entry; for example, adding x to an empty list returns 1,
     * and adding y next returns 2. A null symbol adds nothing and returns -1, while a repeated
     * name is appended again.
     */
    int add (String symbol, int address, int size) {
      if (symbol == null) {
        return -1;   // if no name, no symbol will added to the list
      }
      else if (name == null) { // if list is empty add entry to it
        name = symbol;
        this.address = address;
        this.size = size;
        count = 1;
        return count;
      }
	  else if (next != null) { // more entries exist
        return next.add(symbol,address,size);
      }
      next = new SymbolList();
      next.name = symbol;
      next.address = address;
      next.size = size;
      next.count = this.count + 1;
      return this.count + 1;
    } //add
  } //SymbolList
  
  int addObject(File file) {
    return objectList.add(file);
  }
  
  int addSourceFile (int fileNumber, String fileName) {
    println(17,"added file: " + fileName);
    fileList.add(fileName);
    // fileCount starts at -1, so the first call returns 0. It counts every call, including names
    // that FileList.add skipped as duplicates.
    fileCount++;
    return fileCount;
  }
	
  int addFunction(int fileNumber, int address, String name) {
    return 1;
  }
  
  int addVariable(int security, int file, String name, int value, int size) {
    int index = 0;
    FileList files = fileList;
	// file is a zero-based position in fileList, so 0 selects the head link.
	while ((index < file) && (files != null)) {
      files = files.next;
      index++;
    }
    int returnValue = files.symbolList.add(name,value,size);
    
    println(19,"adding " + formatHexWord(value) + " size:" + size + 
                                                                                                  " " + name + " count:" + returnValue);
    
    return returnValue;
  }
  
  void addLineNumber (int fileOffset, int file, int address, int line) {
    // Addresses outside 0 to 65535 are not stored, but they are still printed.
    if ((address >= 0) && (address < flashImage.length)) {
      fileNumber[address] = file;
      lineNumber[address] = line;
    }
    println(18,"address: " + formatHexWord(address) + 
                                                                                                  "     line: " + line + 
                                                                                              "       file: " + file);
  }
  
  public int getFileNumber (int address) 
    throws TargetStateException {
    return fileNumber[address];
  }
  
  public int getLineNumber (int address)
    throws TargetStateException {
    // An address past the end of the table yields -1 instead of an entry.
    if (address < lineNumber.length) {
      return lineNumber[address];
    }
    else {
      return -1;
    }
  }
  
  public int getAddress (int file, int line) {
    // A linear scan that returns the lowest address recorded for this file and line, or -1 if
    // there is none.
    for (int i = 0; i < lineNumber.length; i++) {
      if ((lineNumber[i] == line) && (fileNumber[i] == file)) {
        return i;
      }
    }
    return -1;
  }

  int fileCount = -1;
} //DebugInfo
