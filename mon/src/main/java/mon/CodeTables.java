package mon;

import gnu.text.QueueReader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableColumn;

/**
 * Base for the monitor views: one source tab per file, a watch area, a console, and one user and
 * one core flash breakpoint. A breakpoint is active only at an address above zero.
 */
public abstract class CodeTables extends InstructionSet {
  
  JTabbedPane tabbedPane;
  JScrollPane watchAreaScroll;
  QueueReader in_r;
  WatchList watchList;
  GridBagLayout layout;
  GridBagConstraints c;
  JTable dataTable;
  JTable disassemblyTable;
  JTable sourceTable[];
  String files[];
  int fileTabCount;
  TableColumn deletedColumn;
  
  int userBreakAddress;
  int userBreakSavedData;
  int coreBreakAddress;
  int coreBreakSavedData;
  
  public CodeTables () {
    tabbedPane = new JTabbedPane();
    fileTabCount = 0;
    watchArea = new JPanel();
    watchList = new WatchList(this,0);
    JPanel container = new JPanel();
    container.add(watchArea);
    watchAreaScroll = new JScrollPane(container);
    watchAreaScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    layout = new GridBagLayout();
    c = new GridBagConstraints();
    watchArea.setLayout(layout);
    in_r = new QueueReader ();
    console = new SwingMessageArea(false,in_r);
    console.setFont(new Font("Courier",Font.PLAIN,console.getFont().getSize()));
    // 0xffff0000 is negative as an int, so the "address > 0" tests treat it as no breakpoint.
    userBreakAddress = 0xffff0000;   // impossible address means no user breakpoint
    userBreakSavedData = 0;        // byte of data where user breakpoint once was(where its acutally specified)
    coreBreakAddress = 0xffff0000;   // impossible address means no core breakpoint
    coreBreakSavedData = 0;        // byte of data where core breakpoint once was(where its actually specified)
  }
  
  void addData (int row, JPanel data) {
    c.gridx = 2;
    c.gridy = row;
    c.ipadx = 0;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.WEST;
    layout.setConstraints(data, c);
    watchArea.add(data);
  }

  void addName (int row, JLabel name) {
    c.gridx = 1;
    c.gridy = row;
    c.ipadx = 5;
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.EAST;
    layout.setConstraints(name, c);
    watchArea.add(name);
  }
  
  // forces the watch area to redraw itself
  
  public void refreshWatchArea() throws TargetStateException {
    checkStatus();
    watchList.refresh();
    watchAreaScroll.revalidate();
  }
  
  /**
   * Only the first node's row numbering is reset. New watches start again at grid row 0.
   */
  public void clearWatches() throws TargetStateException {
    // removing the list clears all storage associated with it
    watchList.remove();
    watchArea.removeAll();
    watchList = new WatchList(this,0);
    watchAreaScroll.revalidate();
  }
	
  /**
   * This method presents the user with a dialog to select a variable name to be
   * watched or lets the user input both the start location and the size of a 
   * watch area.After this call, any CodeTables implementation will contain a
   * watch list 
   */

  public void selectVariable() throws TargetStateException {
    String selection = null;
    String mon = null;
    String cookieVariableName = null;
    int cookieVariableAddress = -1;
    int cookieWatchSize = -1;
    
    // select a variable to watch from a dialog
    
    Object [] symtab = new Object [1000];       // 1000 symbols is all we allow
    int count = 0;
      
    // iterate throug the symbol table to form the selection list
  	 
    DebugInfo.FileList files = debugInfo.fileList;
      
    while ((files != null) && (files.fileName != null)) {
      mon = " [" + files.fileName + "]";
      DebugInfo.SymbolList syms = files.symbolList;
        
      // Stops while count + 5 < 1000, so at most 995 symbols are listed across all files.
      while ((syms != null) && (syms.name != null) && (count + 5 < symtab.length)) {
        symtab[count++] = "[" + formatHexWord(syms.address) + "] " + syms.name + mon;
        syms = syms.next;
      } // while syms
      files = files.next;
    } // while files
      
    // make the selection list the exact size it should be and populate it
      
    Object real[] = new Object [count];
    for (int i = 0; i < real.length; i++) {
      real[i] = symtab[i];
    }

    // determine the selection from the dialog and parse the results
      
    if (real.length != 0) {
      // control the size of the dialog
        
      JOptionPane pane = new JOptionPane();
      // Sizer reapplies a 320x240 size to the option pane every 100 ms from its own thread until
      // the dialog returns.
      Sizer s = new Sizer(this,pane);
      s.start();
      selection = (String)JOptionPane.showInputDialog(console, "select variable to watch or cancel to specify another (drag a corner to see better)", "NiceMon Data Prompt", JOptionPane.QUESTION_MESSAGE, null, real, real[0]);
      s.optionPane = null;
    }

    if (selection == null) {
      // data was not selected, ask for it in the alternate way
      cookieVariableName = promptForString(console, "Please Enter Name For Watch Variable",99,"");
      println (36,"manually entered watch name: " + cookieVariableName);
      
      if (cookieVariableName.equals("")) {
        throw new TargetStateException("operation terminated: watch name was not specified");
      }
      
      // -1 from the prompt means cancelled, and the watch is dropped silently.
      cookieVariableAddress = promptForData(console, "Please Enter Address For Variable Watch",4,-1);
      if (cookieVariableAddress == -1) {
        return;
      }
    } 
    else {
      // selection entries look like "[addr] name [file]"
      cookieVariableAddress = Integer.parseInt(selection.substring(1,5),16);
      cookieVariableName = selection.substring(6,selection.lastIndexOf("["));
    }

    /*
     * let the user select the size 
     */
          
    cookieWatchSize = promptForData(console, "Please Enter Variable Watch Size (in hexadecimal)",2,-1);
    if (cookieWatchSize == -1) {
      return;
    }
          
    addWatchVariable (cookieVariableName,cookieVariableAddress,cookieWatchSize);
  } //selectVariable()
  
  /**
   * Splits a watch into rows of at most 4 bytes. For example, size 10 at 0x40 gives rows 0x40/4,
   * 0x44/4 and 0x48/2. Only the first row carries the name; later rows are labelled with their own
   * address.
   */
  public void addWatchVariable (String name, int address, int size) 
    throws TargetStateException {
    // verify that the name is no long than ten characters
          
    if (name.length() > 10) {
      // Names are capped at 10 characters so the name column stays narrow.
      name = name.substring(0,10);
    }
    println(36, "length of " + name + " is " + name.length());
      
    // Create the entries for the watch list, at most 4 bytes per line
	int i = 0;
	while (i < size) {
      String nameField;
      if (i == 0) {
        nameField = name;
      }
      else {
        nameField = formatHexWord(address + i); // name field becomes address on subsequent entries
      }
      if (size - i >= 4) {
        watchList.add(nameField,address + i,4);
      }
	  else {
        watchList.add(nameField,address + i,size - i);
      }
      i += 4;
    }
    refreshWatchArea();
  } //addWatchVariable()
  
  public JScrollPane getWatchArea () {
    return watchAreaScroll;
  }
  
  public JTabbedPane getMainView () {
    return tabbedPane;
  }
  
  
  public SwingMessageArea getConsole () {
    return console;
  }
  
  
  public QueueReader getInputReader () {
    return in_r;
  }

/**
 * the WatchList is a linked list containing all watch information
 * to be viewed in the watch area tab. All operations on the list are defined
 * below.
 */
 
  static class WatchList {
    WatchList next;
    JLabel name ;
    DataList dataList;
    JLabel address;
    int size;
    int count;
	final CodeTables tables;
	
    WatchList (CodeTables tables, int count) {
	  this.tables = tables;
      this.count = count;
    }
	
    void refresh () {
      if (dataList != null) {
        dataList.refresh();
      }
      if (next != null) {
        next.refresh();
      }
    }
	
    /**
     * Clears from the tail back. The labels are only dropped here; clearing watchArea is left to
     * the caller.
     */
    void remove() {
	
      if (next != null) {
        next.remove();
      }
      name = null;

	  address = null;
      if (dataList != null) {
        dataList.remove(); // free the extra watch buttons
        dataList.panel.removeAll();  // be sure to remove the contents of the panel as well
        dataList = null;
      }
    }
	
    void add (String name, int address, int size)
      throws TargetStateException {
      // A node without a label or data is still empty, so this call fills it. Otherwise the row
      // goes to the next node.
      if ((this.name == null) || (this.address == null) || (dataList == null)) {
        // initialization must be done for name and address here
        // or buttons will be uninitialized
        
        this.name = new JLabel(name);
        tables.addName(count, this.name);
		
		this.size = size;
        this.address = new JLabel(formatHexWord(address));
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
		// One button per byte, all sharing one horizontal panel for the row.
		for (int i = 0; i < size; i++ ) {
          if (dataList == null) {
            dataList = new DataList(panel);
          }
		  dataList.add (address + i);
        }
        tables.addData(count, panel);
      }
	  else if (next != null) {
        next.add(name,address,size);
      }
	  else {
        next = new WatchList(tables, count + 1);
        next.add(name,address,size);
      }
    }	


	final class DataList {
	  DataList next;
	  DataButton data;
	  int address;
	  JPanel panel;
	  
	  DataList (JPanel panel) {
        this.panel = panel;
	  }
	
      void add (int address) throws TargetStateException {
        if (data == null) {
          data = new DataButton(WatchList.this,"--",address);
          data.setBorder(BorderFactory.createEmptyBorder(0,5,0,0));
          data.setFont(new Font("Courier",Font.PLAIN,data.getFont().getSize()));
          this.address = address; 
          data.setRequestFocusEnabled(false);
          data.addActionListener (new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              // Edits are allowed only while the target is stopped. A negative value from the
              // prompt means cancel. Write and refresh failures are ignored, and the button is
              // always deselected afterwards.
              if (!tables.running) {
                int digits = 1;
                int defaultValue = -1;
                int value = promptForData(WatchList.this.tables.watchArea,"please enter a new value for RAM address " + formatHexWord(DataList.this.address),digits,defaultValue);
                if (value >= 0) {
                  try {
                    tables.writeRAM (DataList.this.address, value);
				  }
				  catch(TargetStateException ts) {
				  }
                }
				try {
                  tables.refreshWatchArea();
                }
				catch (TargetStateException ts) {
				}
              }
              data.setSelected(false);
            } //actionPerformed
          });
          panel.add(data);
        } //if data == null
	    else {
          if (next != null) { // need to check or will exception if no room
            next.add(address);
          }
		  else {
            next = new DataList(panel);
            next.add(address);
          }
        }
      } //add
	
      void refresh() {
        // Skips a node whose address is -1. If the read fails, the button shows "--" instead of a
        // value.
        if (address != -1) {
          try {
            // highlight RAM below 112 that lies above the stack pointer
            if ((address < 112) && (address > tables.readRAM(tables.getRegisterSPAddress()))) {
	    	  data.setText(formatHexByte(tables.readRAM(address)));
              data.setBackground(Color.yellow);
            }
		    else {
              data.setText(formatHexByte(tables.readRAM(address)));
              data.setBackground(data.defaultBackground);
            }
          } //try
		  catch(TargetStateException ts) {
            data.setText("--");
          } //catch
        } //if address != -1
        if (next != null) {
          next.refresh();
        }
      } //refresh
      
	  void remove () {
        if (next != null) {
          next.remove();
        }
        data = null;
	  } //remove
	  
	  
	} // DataList

	static class DataButton extends JButton {
      int address;
	  Color defaultBackground;
	  private final WatchList list;
	
      DataButton (WatchList list, String name, int address) {
        super(name);
		this.list = list;
        this.defaultBackground = getBackground();
        this.address = address;
      } //DataButton Constructor
    }

  } // WatchList	
  
  /**
   * Moves to the tab and row for PC. Line numbers are 1-based, so row line-1 is the line itself.
   * The view starts one row above it and is four rows tall, so the line gets some context around
   * it.
   */
  public void scrollToProgramCounter (int PC) 
    throws TargetStateException {
    int file = debugInfo.getFileNumber(PC);
    int line = debugInfo.getLineNumber(PC);
    // Tab index equals the file number, because loadFile builds the tabs in fileList order.
    if (file >= 0 && file < fileTabCount && line >= 1) {
      if (tabbedPane.getSelectedIndex() != file) {
        tabbedPane.setSelectedIndex(file);
      }

      sourceTable[file].clearSelection();
      Rectangle view = sourceTable[file].getCellRect(line-2,0,true);
      view.height *= 4;
      sourceTable[file].scrollRectToVisible(view);
      sourceTable[file].setRowSelectionInterval(line-1,line-1);
    }
  }
  
  /**
   * Only one core breakpoint exists. The old word is restored before the new address is read and
   * patched, so the saved data is always the unpatched flash. A non-positive address restores the
   * current one, if one is planted, and records the new value.
   */
  public synchronized void setCoreBreakPoint (int address) 
    throws TargetStateException {
    if (address > 0) {
      if (address != coreBreakAddress) {
        if (coreBreakAddress > 0) {
          writeFlash(coreBreakAddress,coreBreakSavedData);
        }
        coreBreakSavedData = readFlash(address);
        // Clears the low byte of the word and keeps the upper bytes.
        writeFlash(address,(coreBreakSavedData & 0xffffff00) | 0x00000000);
      }
    }
	else if (coreBreakAddress > 0) {
      writeFlash(coreBreakAddress,coreBreakSavedData);
    }
    coreBreakAddress = address;
  }

  public synchronized void setUserBreakPoint (int address) 
    throws TargetStateException {
    if (address > 0) {
      if (address != userBreakAddress) {
        if (userBreakAddress > 0) {
          writeFlash(userBreakAddress,userBreakSavedData);
        }
        userBreakSavedData = readFlash(address);
        writeFlash(address,(userBreakSavedData & 0xffffff00) | 0x00000000);
      }
    }
	else if (userBreakAddress > 0) {
      writeFlash(userBreakAddress,userBreakSavedData);
    }
    userBreakAddress = address;
  }
  
  /**
   * Breakpoint state is readable only while executing from flash (exeFlash == 1).
   */
  public synchronized int getCoreBreakPoint()
    throws TargetStateException {
    if (exeFlash != 1) {
      throw new TargetStateException("operation not permitted: debug command while not executing from flash");
    }
    else {
      return coreBreakAddress;
    }
  }
	
  public synchronized int getUserBreakPoint()
    throws TargetStateException {
	if (exeFlash != 1) {
      throw new TargetStateException("operation not permitted: debug command while not executing from flash");
	}
	else {
      return userBreakAddress;
	}
  }
    
  /**
   * Disabling stores the negated address, and setUserBreakPoint then restores the original data.
   * Enabling negates it back and repatches, unless no user breakpoint was ever set.
   */
  public synchronized void disableUserBreakPoint() 
    throws TargetStateException {
    if (getUserBreakPoint() > 0) {
      setUserBreakPoint(-getUserBreakPoint());
    }
  }
  
  public synchronized void enableUserBreakPoint() 
    throws TargetStateException {
    if (getUserBreakPoint() < 0 && getUserBreakPoint() != 0xffff0000) {
      setUserBreakPoint(-getUserBreakPoint());
    }
  }
  
  /**
   * Forgets both breakpoints without writing anything back to flash.
   */
  void clearBreakPoints () {
    userBreakAddress = 0xffff0000;   // impossible address means no user breakpoint
    userBreakSavedData = 0;        // byte of data where user breakpoint once was(where its acutally specified)
    coreBreakAddress = 0xffff0000;   // impossible address means no core breakpoint
    coreBreakSavedData = 0;        // byte of data where core breakpoint once was(where its actually specified)
  }
  
  /**
   * Rebuilds every source tab from the debug info of the loaded file.
   */
  public synchronized void loadFile (File file) 
    throws TargetStateException {
    super.loadFile(file);
    tabbedPane.removeAll();
    fileTabCount = 0;
    
    // this is used to get the names of the files
    File files[] = debugInfo.getSourceFiles();
    
    if (files != null) {
      sourceTable = new JTable[files.length];
    
	  // Iterate through the array backwards, so the most recent
      // files are in tabs to the left
      // i is index of files array
      // j is tab index -- 0 means first tab

      int j = sourceTable.length;
      // getSourceFiles returns the list in reverse order, and each tab is inserted at position 0.
      // With list A,B,C: files = [C,B,A], C lands in sourceTable[2], and the final tabs are A,B,C.
      // So tab index, sourceTable index and model number all match the file number.
      for (int i = 0; i < sourceTable.length; i++) {
        j--;
        println(9,"loading file " + files[i]);    
        AssemblySourceTableModel model = new AssemblySourceTableModel(this,files[i],sourceTable.length - i - 1);
        sourceTable[j] = new JTable(model);
        sourceTable[j].setShowHorizontalLines(false);
        sourceTable[j].setShowVerticalLines(false);
        sourceTable[j].setColumnSelectionAllowed(false);
        sourceTable[j].setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sourceTable[j].setRowMargin(0);
        sourceTable[j].clearSelection();
        sourceTable[j].setIntercellSpacing(new Dimension(0,0));
        sourceTable[j].setRequestFocusEnabled(false);
        sourceTable[j].setFont(new Font("Courier",Font.PLAIN,sourceTable[j].getFont().getSize()));
        // The line-number column is fixed at 60 pixels.
        TableColumn line = sourceTable[j].getColumnModel().getColumn(0);
        line.setPreferredWidth(60);
        line.setMaxWidth(60);
        line.setMinWidth(60);
        JScrollPane sourceScrollPane = new JScrollPane (sourceTable[j]);
        tabbedPane.insertTab(files[i].getName(),new ImageIcon(getNiceMonHomeDir(System.getProperty("user.dir")) + System.getProperty("file.separator") + "textfile.gif"),sourceScrollPane, files[i].getAbsolutePath(), 0);
        fileTabCount++;
        println(8,"added a tab");
      }
    } //if files != null
  } //loadFile
  
  /**
   * Keeps forcing the option pane to 320x240 while optionPane is set.
   */
  static class Sizer extends Thread {
    JOptionPane optionPane;
	private final CodeTables tables;
	
    Sizer(CodeTables tables, JOptionPane optionPane) {
      this.tables = tables;
      this.optionPane = optionPane;
    }
	
	public void run() {
      while (optionPane != null) {
        optionPane.setPreferredSize(new Dimension (320,240));
        optionPane.setMinimumSize(new Dimension(320,240));
        optionPane.setMaximumSize(new Dimension(320,240));
        try {
          sleep(100);
        } //try
		catch(InterruptedException ie) {}
      }
    }
  }

} // CodeTables Class
