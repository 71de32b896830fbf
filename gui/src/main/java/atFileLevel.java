/*
 * Builds the main Swing window of a Scheme-driven monitor. The window has a toolbar and menus at
 * the top, split panes with the watch area, main view and console in the centre, and a status bar
 * of register buttons at the bottom. Each menu, toolbar and status button turns a click into a
 * fixed line of Scheme source and appends it to the core's input reader, where a REPL running on
 * its own Future thread reads it through a SwingInPort. Refresh procedures are registered with
 * add-refresh-function. The status buttons are paired with ModuleMethods whose selectors route
 * through apply1 to update methods, and these redraw each label only while executing-from-flash?
 * is true. apply must run first, because it binds the frame and pane symbols that
 * makeConsoleWindow, makeMenu and makeStatusBar all read.
 */
import gnu.expr.Interpreter;
import gnu.expr.ModuleMethod;
import gnu.kawa.functions.NumberCompare;
import gnu.lists.FString;
import gnu.mapping.CallContext;
import gnu.mapping.Future;
import gnu.mapping.InPort;
import gnu.mapping.OutPort;
import gnu.mapping.Procedure;
import gnu.math.IntNum;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import kawa.lib.misc;
import kawa.lib.thread;
import kawa.repl;
import kawa.standard.Scheme;

import mon.CodeTables;
import mon.FirmCore;
import mon.SwingInPort;
import mon.SwingMessageArea;
import mon.Utils;

/**
 * Kawa runs the module body through apply(CallContext), and sends calls on the ModuleMethod fields
 * back to apply0, apply1 or apply4, which choose the Java method by the field's selector number.
 */
public class atFileLevel extends gnu.expr.ModuleBody
{
    /**
     * Each Scheme name is resolved to a Symbol once, when the object is built. Its procedure or
     * value is fetched again at every use through Interpreter.getSymbolProcedure or
     * getSymbolValue, so a later Scheme redefinition of these names takes effect.
     */
    final gnu.mapping.Symbol stringAppend = gnu.mapping.Environment.getCurrent().getSymbol("string-append");
    final gnu.mapping.Symbol executingFromFlash = gnu.mapping.Environment.getCurrent().getSymbol("executing-from-flash?");
    final gnu.mapping.Symbol readProgramCounter = gnu.mapping.Environment.getCurrent().getSymbol("read-program-counter");
    final gnu.mapping.Symbol addRefreshFunction = gnu.mapping.Environment.getCurrent().getSymbol("add-refresh-function");
    final gnu.mapping.Symbol core = gnu.mapping.Environment.getCurrent().getSymbol("core");
    final gnu.mapping.Symbol integerPredicate = gnu.mapping.Environment.getCurrent().getSymbol("integer?");
    /**
     * Bound in makeConsoleWindow to the horizontal split pane holding the watch area and the main
     * view.
     */
    final gnu.mapping.Symbol ppp = gnu.mapping.Environment.getCurrent().getSymbol("ppp");
    /**
     * Bound in makeConsoleWindow to the vertical split pane that puts the console below the
     * horizontal pane.
     */
    final gnu.mapping.Symbol ddd = gnu.mapping.Environment.getCurrent().getSymbol("ddd");
    final gnu.mapping.Symbol readRegisterA = gnu.mapping.Environment.getCurrent().getSymbol("read-register-a");
    final gnu.mapping.Symbol readRegisterB = gnu.mapping.Environment.getCurrent().getSymbol("read-register-b");
    final gnu.mapping.Symbol readRegisterX = gnu.mapping.Environment.getCurrent().getSymbol("read-register-x");
    final gnu.mapping.Symbol readRegisterSp = gnu.mapping.Environment.getCurrent().getSymbol("read-register-sp");
    final gnu.mapping.Symbol readRegisterS = gnu.mapping.Environment.getCurrent().getSymbol("read-register-s");
    final gnu.mapping.Symbol readCarry = gnu.mapping.Environment.getCurrent().getSymbol("read-carry");
    final gnu.mapping.Symbol getBreakPoint = gnu.mapping.Environment.getCurrent().getSymbol("get-break-point");
    
  /**
   * Set in apply to the icon path: the monitor directory, a slash and the icon file name, joined
   * by string-append.
   */
  public final gnu.mapping.Symbol window$Mnicon = gnu.mapping.Environment.getCurrent().getSymbol("window-icon");
  /**
   * Set in apply to a Java String. The cast to String when the JFrame is created depends on this.
   */
  public final gnu.mapping.Symbol window$Mntitle = gnu.mapping.Environment.getCurrent().getSymbol("window-title");

  
  /**
   * Each selector number here must match a case in apply0, apply1 or apply4. A mismatch falls
   * through to the ModuleBody default instead of reaching the intended method.
   */
  public final ModuleMethod scroll$Mnto$Mnprogram$Mncounter = new ModuleMethod(this, 15, "scroll-to-program-counter", 4097);
  public final ModuleMethod refresh$Mnwatch = new ModuleMethod(this, 14, "refresh-watch", 4097);
  public final ModuleMethod send$Mncommand = new ModuleMethod(this, 13, "send-command", 4097);
  /**
   * The only selector that apply4 handles; it routes to promptForData with the prompt, byte count,
   * writer procedure and reader procedure.
   */
  public final ModuleMethod prompt$Mnfor$Mndata = new ModuleMethod(this, 16, "prompt-for-data", 16388);
  public final ModuleMethod make$Mnmenu = new ModuleMethod(this, 3, "make-menu", 0);
  public final ModuleMethod make$Mnconsole$Mnwindow = new ModuleMethod(this, 2, "make-console-window", 0);
  /**
   * Unnamed refresh procedures, selectors 4 to 12. makeStatusBar pairs each one with its status
   * button, and apply1 routes it to the matching update method.
   */
  final ModuleMethod refreshPcButton = new ModuleMethod(this, 12, null, 4097);
  final ModuleMethod refreshAButton = new ModuleMethod(this, 11, null, 4097);
  final ModuleMethod refreshBButton = new ModuleMethod(this, 10, null, 4097);
  final ModuleMethod refreshXButton = new ModuleMethod(this, 9, null, 4097);
  final ModuleMethod refreshSpButton = new ModuleMethod(this, 8, null, 4097);
  final ModuleMethod refreshSButton = new ModuleMethod(this, 7, null, 4097);
  final ModuleMethod refreshCarryButton = new ModuleMethod(this, 6, null, 4097);
  final ModuleMethod refreshBreakEnabledButton = new ModuleMethod(this, 5, null, 4097);
  final ModuleMethod refreshBreakAddressButton = new ModuleMethod(this, 4, null, 4097);
  /**
   * Selector 1 in apply0. apply calls makeStatusBar directly instead of going through this
   * procedure.
   */
  public final ModuleMethod make$Mnstatus$Mnbar = new ModuleMethod(this, 1, "make-status-bar", 0);
  /**
   * Bound in apply to the main JFrame. The menu bar, the dialog parent in promptForData and the
   * window listener all read it back through this symbol.
   */
  public final gnu.mapping.Symbol frame = gnu.mapping.Environment.getCurrent().getSymbol("frame");
  /**
   * Bound in apply to the frame's content pane, which takes the toolbar in the north, the split
   * panes in the centre and the status bar in the south.
   */
  public final gnu.mapping.Symbol pane = gnu.mapping.Environment.getCurrent().getSymbol("pane");
  /**
   * Joined onto Utils.getNiceMonDir() in apply to form the icon path.
   */
  static final FString SLASH = new FString("/");
  static final FString ICON_FILE_NAME = new FString("NiceMon.gif");
  /**
   * Command strings are Scheme source that sendCommand queues unchanged, with a newline added, for
   * the REPL to read and evaluate.
   */
  static final FString LOAD_OBJECT_FILE_COMMAND = new FString("(load-object-file (select-object-file))");
  static final FString LOAD_SCRIPT_COMMAND = new FString("(load (select-script-file))(user-display \"loading script file\")");
  static final FString EXIT_COMMAND = new FString("(exit)");
  static final FString FLASH_PROGRAM_COMMAND = new FString("(flash-program (select-object-file))");
  static final FString VERIFY_PROGRAM_COMMAND = new FString("(verify-program (select-object-file))");
  static final FString SET_FLASH_PROGRAM_OPTION_COMMAND = new FString("(set-flash-program-option (select-flash-program-option))");
  /**
   * Two calls grouped in one begin form, so both run as a single evaluated expression.
   */
  static final FString ERASE_FLASH_COMMAND = new FString("(begin (reset-to-boot-rom)(erase-flash))");
  static final FString RESET_COMMAND = new FString("(reset-to-monitor)");
  static final FString STOP_COMMAND = new FString("(stop)");
  static final FString RUN_COMMAND = new FString("(run)");
  static final FString STEP_COMMAND = new FString("(step)");
  static final FString SELECT_WATCH_COMMAND = new FString("(select-watch)");
  static final FString CLEAR_WATCHES_COMMAND = new FString("(clear-watches)");
  static final FString DUMP_COMMAND = new FString("(dump (read-program-counter) 5)");
  static final FString DISASSEMBLE_COMMAND = new FString("(disassemble (read-program-counter) 5)");
  static final FString SET_OPERATING_FREQUENCY_COMMAND = new FString("(set-operating-frequency (select-operating-frequency))");
  static final FString SET_FLASH_SIZE_COMMAND = new FString("(set-flash-size (select-flash-size))");
  static final FString SET_FLASH_PAGE_SIZE_COMMAND = new FString("(set-flash-page-size (select-flash-page-size))");
  static final FString SET_RAM_PAGES_COMMAND = new FString("(set-ram-pages (select-ram-pages))");
  static final FString SET_PIN_STATE_DELAY_COMMAND = new FString("(set-pin-state-delay (select-pin-state-delay))");
  static final FString SET_PARALLEL_PORT_ADDRESS_COMMAND = new FString("(set-parallel-port-address (select-parallel-port-address))");
  /**
   * Each help command first writes a status message, then calls a method on the core object bound
   * to the Scheme name core.
   */
  static final FString SHOW_USER_MANUAL_COMMAND = new FString("(user-display \"linking to user manual\")(invoke (as <mon.FirmCore> core) 'showUserManual)");
  static final FString OPEN_PROJECT_PAGE_COMMAND = new FString("(user-display \"linking to project web page\")(invoke-static <mon.BrowserControl> 'displayURL \"http://www.project-site.example\")");
  static final FString SHOW_README_COMMAND = new FString("(user-display \"linking to the ReadMe file\")(invoke (as <mon.FirmCore> core) 'showReadMeFile)");
  static final FString SHOW_ABOUT_COMMAND = new FString("(user-display \"opening help about information\")(invoke (as <mon.FirmCore> core) 'showAboutInformation)");
  /**
   * The 2 passed to prompt-for-data is the byte count for the program counter; the register
   * commands below pass 1. The writer comes before the reader, matching promptForData's outFunc
   * then inFunc order.
   */
  static final FString SET_PC_COMMAND = new FString("(prompt-for-data \"please enter a new value for PC\" 2 write-program-counter read-program-counter)(action-display \"modifying program counter\")");
  /**
   * Prefixes that the update methods join with string-append to the formatted hex value.
   */
  static final FString PC_LABEL_PREFIX = new FString("<html><b>PC:");
  static final FString SET_A_COMMAND = new FString("(prompt-for-data \"please enter a new value for A\" 1  write-register-a read-register-a)(user-display \"modifying register A\")");
  static final FString A_LABEL_PREFIX = new FString("<html><b>A:");
  static final FString SET_B_COMMAND = new FString("(prompt-for-data \"please enter a new value for B\" 1 write-register-b read-register-b)(user-display \"modifying register B\")");
  static final FString B_LABEL_PREFIX = new FString("<html><b>B:");
  static final FString SET_X_COMMAND = new FString("(prompt-for-data \"please enter a new value for X\" 1 write-register-x read-register-x)(user-display \"modifying register X\")");
  static final FString X_LABEL_PREFIX = new FString("<html><b>X:");
  static final FString SET_SP_COMMAND = new FString("(prompt-for-data \"please enter a new value for SP\" 1 write-register-sp read-register-sp)(user-display \"modifying stack pointer\")");
  static final FString SP_LABEL_PREFIX = new FString("<html><b>SP:");
  static final FString SET_S_COMMAND = new FString("(prompt-for-data \"please enter a new value for S\" 1 write-register-s read-register-s)(user-display \"modifying register S\")");
  static final FString S_LABEL_PREFIX = new FString("<html><b>S:");
  /**
   * Reads the carry flag, negates it and writes it back, so each click flips the flag once.
   */
  static final FString TOGGLE_CARRY_COMMAND = new FString("(write-carry (not (read-carry)))(user-display \"toggling the carry flag\")");
  /**
   * Flips the sign of an integer break point. For example, 4660 becomes (- 0 4660) = -4660, which
   * the update methods show as disabled, and a second click restores 4660. Zero stays zero, and a
   * non-integer break point is left unchanged.
   */
  static final FString TOGGLE_BREAK_COMMAND = new FString("(if (integer? (get-break-point)) (set-break-point (- 0 (get-break-point))))(user-display \"toggling break point enable\")");
  /**
   * The Scheme integer that the break point is compared against through NumberCompare, so the
   * comparison works on Scheme number types rather than Java ints.
   */
  static final IntNum ZERO = IntNum.make(0);
  /**
   * Uses 2 bytes, like the program counter, and set-break-point and get-break-point as the writer
   * and reader.
   */
  static final FString SET_BREAK_POINT_COMMAND = new FString("(prompt-for-data \"please enter the break point address\" 2 set-break-point get-break-point)(user-display \"modifying break point address\")");
  static final FString HTML_BOLD_PREFIX = new FString("<html><b>");
  /**
   * Shown in place of a break address when there is no non-negative integer break point to show.
   */
  static final FString EMPTY_VALUE = new FString("----");
  /**
   * Empty, because every field is set by its initializer. The symbol fields are therefore resolved
   * against whichever Environment is current when this object is built.
   */
  public atFileLevel()
  {
  }

  /**
   * Reports that running the module body takes no arguments.
   */
  public int numArgs ()
  {
    return 0;
  }

  /**
   * Runs the module body. It sets the window symbols, registers two refresh procedures, builds the
   * frame and its three regions, then sizes and shows the window. Any Throwable is rethrown
   * unchanged.
   */
  public final void apply (CallContext ctx)
  {
    try
      {
        // The inner string-append builds "/" plus the icon file name, and the outer one puts the
        // monitor directory in front of it.
        window$Mnicon.set(gnu.expr.Interpreter.getSymbolProcedure( stringAppend ).apply2( Utils.getNiceMonDir(), gnu.expr.Interpreter.getSymbolProcedure( stringAppend ).apply2( SLASH, ICON_FILE_NAME )));
        window$Mntitle.set("NiceMon version 1.10 (October 1 2003)");
        Procedure addRefreshProc = gnu.expr.Interpreter.getSymbolProcedure( addRefreshFunction );
        // Calls add-refresh-function with scroll-to-program-counter and the value bound to core,
        // using the caller's CallContext. runUntilDone finishes the call before the next step.
        ctx.setArgs(scroll$Mnto$Mnprogram$Mncounter, gnu.expr.Interpreter.getSymbolValue( core ));
        ctx.proc = addRefreshProc;
        ctx.runUntilDone();
        // add-refresh-function is looked up again for the second registration, which pairs
        // refresh-watch with the core in the same way.
        Procedure addRefreshProc2 = gnu.expr.Interpreter.getSymbolProcedure( addRefreshFunction );
        ctx.setArgs(refresh$Mnwatch, gnu.expr.Interpreter.getSymbolValue( core ));
        ctx.proc = addRefreshProc2;
        ctx.runUntilDone();
        // Set before any component is created, so the frame and everything built afterwards pick
        // up the system look and feel.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        // The title is cast to String because window-title was set to a Java String above.
        frame.set(new JFrame((String) gnu.expr.Interpreter.getSymbolValue( window$Mntitle )));
        ((JFrame) gnu.expr.Interpreter.getSymbolValue( frame )).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The content pane is bound to pane and then given a preferred size of 640 by 480, which
        // pack uses later to size the frame.
        pane.set(((JFrame) gnu.expr.Interpreter.getSymbolValue( frame )).getContentPane());
        ((JPanel) gnu.expr.Interpreter.getSymbolValue( pane )).setPreferredSize(new Dimension(640, 480));
        // Each builder adds one BorderLayout region: centre, north with the menu bar, then south.
        // All three need frame and pane bound first.
        makeConsoleWindow();
        makeMenu();
        makeStatusBar();
        ((JFrame) gnu.expr.Interpreter.getSymbolValue( frame )).addWindowListener(new WindowAdapter() {
            // not an override of windowClosing; the frame exits through EXIT_ON_CLOSE
            public Object onWindowClosing (WindowEvent e)
            {
              // Calls Kawa's thread exit routine and returns the Scheme void value.
              thread.exit();
              return Interpreter.voidObject;
            }
          });
        ((JFrame) gnu.expr.Interpreter.getSymbolValue( frame )).pack();
        JFrame mainFrame = (JFrame) gnu.expr.Interpreter.getSymbolValue( frame );
        // window-icon holds the FString that string-append returned, so it is cast to FString and
        // turned into a path for ImageIcon.
        FString iconPath = (FString) gnu.expr.Interpreter.getSymbolValue( window$Mnicon );
        mainFrame.setIconImage(new ImageIcon(iconPath.toString()).getImage());
        ((JFrame) gnu.expr.Interpreter.getSymbolValue( frame )).setVisible(true);
      }
    catch (Throwable ex)
      {
        // Passes checked exceptions out of a method that cannot declare them, without wrapping
        // them.
        throw rethrow(ex);
      }
  }

  /**
   * Registered in apply as a refresh procedure. Only while executing-from-flash? returns something
   * other than #f does it read the program counter and ask the core to scroll to it; otherwise it
   * does nothing. It always returns the Scheme void value.
   */
  public Object scrollToProgramCounter (Object core) throws Throwable
  {
    // Comparing against Boolean.FALSE follows Scheme truth, where any value except #f counts as
    // true.
    if (gnu.expr.Interpreter.getSymbolProcedure( executingFromFlash ).apply0() != Boolean.FALSE)
      {
        ((FirmCore) core).scrollToProgramCounter(((Number) (gnu.expr.Interpreter.getSymbolProcedure( readProgramCounter ).apply0())).intValue());
      }
    return Interpreter.voidObject;
  }

  /**
   * Registered in apply. It casts its argument to FirmCore, so it fails with ClassCastException if
   * given anything else.
   */
  static public void refreshWatch (Object core) throws Throwable
  {
    ((FirmCore) core).refreshWatchArea();
  }

  /**
   * Queues one command line for the REPL by appending the text and then a newline to the core's
   * input reader, which the SwingInPort reads from. The newline ends the line. The argument must
   * be an FString; every command constant in this class is one.
   */
  public void sendCommand (Object command)
  {
    ((FirmCore) gnu.expr.Interpreter.getSymbolValue( core )).getInputReader().append( ((FString) command ).toString());
    ((FirmCore) gnu.expr.Interpreter.getSymbolValue( core )).getInputReader().append( "\n" );
  }

  /**
   * Only runs when the reader inFunc returns an integer; otherwise it returns void without showing
   * a dialog. It calls inFunc a second time for the current value, shows Utils.promptForData with
   * the frame as parent, the prompt text and the byte count, wraps the result as an IntNum, and
   * returns whatever outFunc returns for it.
   */
  public Object promptForData (Object prompt, Object bytes, Object outFunc, Object inFunc) throws Throwable
  {
    // integer? guards the Number cast on the second inFunc call, so a reader that returns #f or a
    // non-number skips the prompt.
    if (gnu.expr.Interpreter.getSymbolProcedure( integerPredicate ).apply1( ((Procedure)inFunc).apply0()) != Boolean.FALSE)
      {
        return ((Procedure)outFunc).apply1(IntNum.make( Utils.promptForData((Component) gnu.expr.Interpreter.getSymbolValue( frame ), (prompt == null ? null : prompt.toString()), ((Number) bytes ).intValue(), ((Number) ((Procedure)inFunc).apply0()).intValue())));
      }
    return Interpreter.voidObject;
  }

  /**
   * Builds the menu bar and toolbar together. Eight actions also go on the toolbar: Open, Reset,
   * Stop, Run, Step, Watch, Dump Flash and Disassemble. Separators divide the toolbar into file,
   * run-control and watch groups. It must run after apply binds frame and pane.
   */
  public void makeMenu () throws Throwable
  {
    JMenuBar menuBar = new JMenuBar();
    JToolBar toolBar = new JToolBar();
    JMenu fileMenu = new JMenu("File");

    // Each item follows one pattern. An anonymous action queues a fixed command, and its
    // Action.NAME value is the label. The action is then added to a menu and, for some items, to
    // the toolbar, where it makes a button that shares the same action.
    AbstractAction fileOpenAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( LOAD_OBJECT_FILE_COMMAND );
        }
      }
;
    // Action.NAME supplies the label for both the menu item and the toolbar button made from this
    // one action.
    fileOpenAction.putValue(Action.NAME, "Open");
    toolBar.add(fileOpenAction);
    fileMenu.add(fileOpenAction);
    AbstractAction fileRunScriptAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( LOAD_SCRIPT_COMMAND );
        }
      }
;
    fileRunScriptAction.putValue(Action.NAME, "Run Scheme Script");
    fileMenu.add(fileRunScriptAction);
    AbstractAction fileExitAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( EXIT_COMMAND );
        }
      }
;
    fileExitAction.putValue(Action.NAME, "Exit");
    fileMenu.add(fileExitAction);
    // Gives the menu a keyboard mnemonic; the other menus get their own letters in the same way.
    fileMenu.setMnemonic(KeyEvent.VK_F);
    menuBar.add(fileMenu);
    // Separates the Open button from the run-control buttons added next.
    toolBar.addSeparator();
    JMenu ispMenu = new JMenu("ISP");
    AbstractAction flashProgramAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( FLASH_PROGRAM_COMMAND );
        }
      }
;
    flashProgramAction.putValue(Action.NAME, "Program Flash");
    ispMenu.add(flashProgramAction);
    AbstractAction flashVerifyAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( VERIFY_PROGRAM_COMMAND );
        }
      }
;
    flashVerifyAction.putValue(Action.NAME, "Verify Program Flash");
    ispMenu.add(flashVerifyAction);
    AbstractAction flashProgramOptionAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SET_FLASH_PROGRAM_OPTION_COMMAND );
        }
      }
;
    flashProgramOptionAction.putValue(Action.NAME, "Default OPTION Value");
    ispMenu.add(flashProgramOptionAction);
    AbstractAction flashEraseAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( ERASE_FLASH_COMMAND );
        }
      }
;
    flashEraseAction.putValue(Action.NAME, "Erase Flash");
    ispMenu.add(flashEraseAction);
    ispMenu.setMnemonic(KeyEvent.VK_I);
    menuBar.add(ispMenu);

    // Filled before the Watch menu but added to the bar after it, so the bar reads File, ISP,
    // Watch, Debug, Configure, Help.
    JMenu debugMenu = new JMenu(  "Debug" );
    AbstractAction debugResetAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( RESET_COMMAND );
        }
      }
;
    debugResetAction.putValue(Action.NAME, "Reset");
    toolBar.add(debugResetAction);
    debugMenu.add(debugResetAction);
    AbstractAction debugStopAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( STOP_COMMAND );
        }
      }
;
    debugStopAction.putValue(Action.NAME, "Stop");
    toolBar.add(debugStopAction);
    debugMenu.add(debugStopAction);
    AbstractAction debugRunAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( RUN_COMMAND );
        }
      }
;
    debugRunAction.putValue(Action.NAME, "Run");
    toolBar.add(debugRunAction);
    debugMenu.add(debugRunAction);
    AbstractAction debugStepAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( STEP_COMMAND );
        }
      }
;
    debugStepAction.putValue(Action.NAME, "Step");
    toolBar.add(debugStepAction);
    debugMenu.add(debugStepAction);

    // Separates the run-control buttons from the watch buttons.
    toolBar.addSeparator();
    JMenu watchMenu = new JMenu(  "Watch" );
    AbstractAction debugWatchAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SELECT_WATCH_COMMAND );
        }
      }
;
    debugWatchAction.putValue(Action.NAME, "Watch");
    toolBar.add(debugWatchAction);
    watchMenu.add(debugWatchAction);
    AbstractAction watchClearAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( CLEAR_WATCHES_COMMAND );
        }
      }
;
    watchClearAction.putValue(Action.NAME, "Clear Watch Window");
    watchMenu.add(watchClearAction);
    AbstractAction watchDumpAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          // The dump and disassemble commands both start at the current program counter and pass 5
          // as their second argument.
          sendCommand( DUMP_COMMAND );
        }
      }
;
    watchDumpAction.putValue(Action.NAME, "Dump Flash");
    toolBar.add(watchDumpAction);
    watchMenu.add(watchDumpAction);
    AbstractAction watchDisassembleAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( DISASSEMBLE_COMMAND );
        }
      }
;
    watchDisassembleAction.putValue(Action.NAME, "Disassemble");
    toolBar.add(watchDisassembleAction);
    watchMenu.add(watchDisassembleAction);
    watchMenu.setMnemonic(KeyEvent.VK_W);
    menuBar.add(watchMenu);

    // Added here, after the Watch menu, which decides its position on the bar.
    debugMenu.setMnemonic(KeyEvent.VK_D);
    menuBar.add(debugMenu);

    JMenu configureMenu = new JMenu(  "Configure" );
    AbstractAction configureFrequencyAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SET_OPERATING_FREQUENCY_COMMAND );
        }
      }
;
    configureFrequencyAction.putValue(Action.NAME, "Clock Frequency");
    configureMenu.add(configureFrequencyAction);
    AbstractAction configureFlashSizeAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SET_FLASH_SIZE_COMMAND );
        }
      }
;
    configureFlashSizeAction.putValue(Action.NAME, "Flash Size");
    configureMenu.add(configureFlashSizeAction);
    AbstractAction configureFlashPageSizeAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SET_FLASH_PAGE_SIZE_COMMAND );
        }
      }
;
    configureFlashPageSizeAction.putValue(Action.NAME, "Flash Page Size");
    configureMenu.add(configureFlashPageSizeAction);
    AbstractAction configureRamPagesAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SET_RAM_PAGES_COMMAND );
        }
      }
;
    configureRamPagesAction.putValue(Action.NAME, "Ram Pages");
    configureMenu.add(configureRamPagesAction);
    AbstractAction configurePinDelayAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SET_PIN_STATE_DELAY_COMMAND );
        }
      }
;
    configurePinDelayAction.putValue(Action.NAME, "Pin Delay");
    configureMenu.add(configurePinDelayAction);
    AbstractAction configureParallelPortAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SET_PARALLEL_PORT_ADDRESS_COMMAND );
        }
      }
;
    configureParallelPortAction.putValue(Action.NAME, "Parallel Port");
    configureMenu.add(configureParallelPortAction);
    configureMenu.setMnemonic(KeyEvent.VK_C);
    menuBar.add(configureMenu);
    // Glue placed before Help pushes the Help menu to the far right of the menu bar.
    menuBar.add(Box.createHorizontalGlue());

    JMenu helpMenu = new JMenu(  "Help" );
    AbstractAction helpUserManualAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SHOW_USER_MANUAL_COMMAND );
        }
      }
;
    helpUserManualAction.putValue(Action.NAME, "User Manual");
    helpMenu.add(helpUserManualAction);
    AbstractAction helpProjectPageAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( OPEN_PROJECT_PAGE_COMMAND );
        }
      }
;
    helpProjectPageAction.putValue(Action.NAME, "Project Web Page");
    helpMenu.add(helpProjectPageAction);
    AbstractAction helpReadMeAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SHOW_README_COMMAND );
        }
      }
;
    helpReadMeAction.putValue(Action.NAME, "ReadMe file");
    helpMenu.add(helpReadMeAction);
    AbstractAction helpAboutAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SHOW_ABOUT_COMMAND );
        }
      }
;
    helpAboutAction.putValue(Action.NAME, "About");
    helpMenu.add(helpAboutAction);
    helpMenu.setMnemonic(KeyEvent.VK_H);
    menuBar.add(helpMenu);
    // Glue at the end keeps the toolbar buttons packed to the left, and setFloatable(false) stops
    // the bar from being dragged out.
    toolBar.add(Box.createHorizontalGlue());
    toolBar.setFloatable(false);
    ((Container) gnu.expr.Interpreter.getSymbolValue( pane )).add(toolBar, BorderLayout.NORTH);
    ((JFrame) gnu.expr.Interpreter.getSymbolValue( frame )).setJMenuBar(menuBar);
  }

  /**
   * Starts the REPL on a Future thread, with ports tied to the core's console and input reader. It
   * then builds the nested split panes and binds them to ppp and ddd. The core must already be
   * bound, since each step reads it.
   */
  public void makeConsoleWindow ()
  {
    SwingMessageArea console = ((FirmCore) gnu.expr.Interpreter.getSymbolValue( core )).getConsole();
    // A new repl over a new Scheme language instance; the Future below runs it.
    repl replInstance = new repl(new Scheme());

    // Output and error ports write into the console's stdout and stderr, so REPL output shows up
    // in the console area.
    OutPort outPort = new OutPort(console.getStdout(), true, "<msg_stdout>");
    OutPort errPort = new OutPort(console.getStderr(), true, "<msg_stderr>");
    // Reads from the core's input reader, the same one sendCommand appends to, so menu commands
    // and console input reach this REPL.
    InPort inPort = new SwingInPort(((FirmCore) gnu.expr.Interpreter.getSymbolValue( core )).getInputReader(), "<msg_stdin>", outPort, console);
    // The REPL runs on its own Future thread in the interaction environment, so evaluating a
    // command does not hold up the Swing event thread.
    Future replThread = new Future(replInstance, misc.interactionEnvironment(), inPort, outPort, errPort);
    // Started before the panes are built, so the REPL is running by the time the window is shown.
    replThread.start();
    // Watch area on the left, main view on the right; this pair is then placed above the
    // scrollable console in the vertical split.
    JSplitPane splitPane1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, ((FirmCore) gnu.expr.Interpreter.getSymbolValue( core )).getWatchArea(), ((FirmCore) gnu.expr.Interpreter.getSymbolValue( core )).getMainView());
    JSplitPane splitPane2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, splitPane1, new JScrollPane(console));
    ((Container) gnu.expr.Interpreter.getSymbolValue( pane )).add(splitPane2, BorderLayout.CENTER);
    // Only the vertical split gets one-touch expand arrows.
    splitPane1.setOneTouchExpandable(false);
    ((FirmCore) gnu.expr.Interpreter.getSymbolValue( core )).setDividerLocation(200, splitPane1);
    // Binding the panes to Scheme symbols makes them reachable from Scheme code by these names.
    ppp.set(splitPane1);
    splitPane2.setOneTouchExpandable(true);
    ddd.set(splitPane2);
    ((FirmCore) gnu.expr.Interpreter.getSymbolValue( core )).setDividerLocation(310, splitPane2);
  }

  /**
   * Builds the status bar. Each button's action queues an edit or toggle command, its starting
   * label matches the text its update method shows while not executing from flash, and its margins
   * are zeroed. Each button is registered with add-refresh-function together with the unnamed
   * ModuleMethod that relabels it.
   */
  public void makeStatusBar () throws Throwable
  {
    JToolBar statusBar = new JToolBar();

    AbstractAction statusPcAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SET_PC_COMMAND );
        }
      }
;
    // Matches the label updatePcButton sets when not executing from flash, so the button looks the
    // same before and after the first refresh.
    statusPcAction.putValue(Action.NAME, "<html><b>PC:----");
    JButton statusPcButton = statusBar.add(statusPcAction);
    statusPcButton.setMargin(new Insets( 0, 0, 0, 0));
    // Calls add-refresh-function directly with apply2, passing the refresh procedure and the
    // button it relabels.
    gnu.expr.Interpreter.getSymbolProcedure( addRefreshFunction ).apply2( refreshPcButton, statusPcButton);
    AbstractAction statusAAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SET_A_COMMAND );
        }
      }
;
    statusAAction.putValue(Action.NAME, "<html><b>A:--");
    JButton statusAButton = statusBar.add(statusAAction);
    statusAButton.setMargin(new Insets( 0, 0, 0, 0));
    gnu.expr.Interpreter.getSymbolProcedure( addRefreshFunction ).apply2( refreshAButton, statusAButton);
    AbstractAction statusBAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SET_B_COMMAND );
        }
      }
;
    statusBAction.putValue(Action.NAME, "<html><b>B:--");
    JButton statusBButton = statusBar.add(statusBAction);
    statusBButton.setMargin(new Insets( 0, 0, 0, 0));
    gnu.expr.Interpreter.getSymbolProcedure( addRefreshFunction ).apply2( refreshBButton, statusBButton);
    AbstractAction statusXAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SET_X_COMMAND );
        }
      }
;
    statusXAction.putValue(Action.NAME, "<html><b>X:--");
    JButton statusXButton = statusBar.add(statusXAction);
    statusXButton.setMargin(new Insets( 0, 0, 0, 0));
    gnu.expr.Interpreter.getSymbolProcedure( addRefreshFunction ).apply2( refreshXButton, statusXButton);
    AbstractAction statusSpAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SET_SP_COMMAND );
        }
      }
;
    statusSpAction.putValue(Action.NAME, "<html><b>SP:--");
    JButton statusSpButton = statusBar.add(statusSpAction);
    statusSpButton.setMargin(new Insets( 0, 0, 0, 0));
    gnu.expr.Interpreter.getSymbolProcedure( addRefreshFunction ).apply2( refreshSpButton, statusSpButton);
    AbstractAction statusSAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SET_S_COMMAND );
        }
      }
;
    statusSAction.putValue(Action.NAME, "<html><b>S:--");
    JButton statusSButton = statusBar.add(statusSAction);
    statusSButton.setMargin(new Insets( 0, 0, 0, 0));
    gnu.expr.Interpreter.getSymbolProcedure( addRefreshFunction ).apply2( refreshSButton, statusSButton);
    AbstractAction statusCarryAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( TOGGLE_CARRY_COMMAND );
        }
      }
;
    // The plain label matches updateCarryButton's not-executing text.
    statusCarryAction.putValue(Action.NAME, "<html>carry");
    JButton statusCarryButton = statusBar.add(statusCarryAction);
    statusCarryButton.setMargin(new Insets( 0, 0, 0, 0));
    statusCarryButton.setToolTipText("click to toggle carry flag");
    gnu.expr.Interpreter.getSymbolProcedure( addRefreshFunction ).apply2( refreshCarryButton, statusCarryButton);
    AbstractAction statusBreakEnabledAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( TOGGLE_BREAK_COMMAND );
        }
      }
;
    // Starts with the disabled label, which is also what updateBreakEnabledButton shows for a
    // zero, negative or non-integer break point.
    statusBreakEnabledAction.putValue(Action.NAME, "<html>break disabled:");
    JButton statusBreakEnabledButton = statusBar.add(statusBreakEnabledAction);
    statusBreakEnabledButton.setMargin(new Insets( 0, 0, 0, 0));
    statusBreakEnabledButton.setToolTipText("click to enable and disable break point");
    gnu.expr.Interpreter.getSymbolProcedure( addRefreshFunction ).apply2( refreshBreakEnabledButton, statusBreakEnabledButton);
    AbstractAction statusBreakAddressAction = new AbstractAction(){
        public void actionPerformed(ActionEvent e) {
          sendCommand( SET_BREAK_POINT_COMMAND );
        }
      }
;
    // Matches the "<html><b>----" text that updateBreakAddressButton sets when there is no address
    // to show.
    statusBreakAddressAction.putValue(Action.NAME, "<html><b>----");
    JButton statusBreakAddressButton = statusBar.add(statusBreakAddressAction);
    statusBreakAddressButton.setMargin(new Insets( 0, 0, 0, 0));
    gnu.expr.Interpreter.getSymbolProcedure( addRefreshFunction ).apply2( refreshBreakAddressButton, statusBreakAddressButton);

    // Fixed in the south region below the split panes; setFloatable(false) stops it from being
    // dragged out.
    statusBar.setFloatable(false);
    ((Container) gnu.expr.Interpreter.getSymbolValue( pane )).add(statusBar, BorderLayout.SOUTH);
  }

  /**
   * Reached through selector 4. It shows the break address in hex while executing from flash, and
   * "----" when the break point is negative or not an integer. For example, 4660 is shown as the
   * hex word Utils.formatHexWord gives for it, while -4660 or #f shows "<html><b>----".
   */
  Object updateBreakAddressButton (Object button) throws Throwable
  {
    if (gnu.expr.Interpreter.getSymbolProcedure( executingFromFlash ).apply0() != Boolean.FALSE)
      {
        Procedure appendProc = gnu.expr.Interpreter.getSymbolProcedure( stringAppend );
        // The first get-break-point call only decides which case applies; a second call supplies
        // the value that gets formatted.
        Object breakAddress = gnu.expr.Interpreter.getSymbolProcedure( getBreakPoint ).apply0();
        Object addressText;
        if (gnu.expr.Interpreter.getSymbolProcedure( integerPredicate ).apply1( breakAddress ) != Boolean.FALSE)
          {
            // a negative address marks a disabled break point
            if (NumberCompare.$Gr$Eq.apply2( breakAddress, ZERO ) != Boolean.FALSE)
              {
                addressText = Utils.formatHexWord( ((Number) (gnu.expr.Interpreter.getSymbolProcedure( getBreakPoint ).apply0())).intValue() );
              }
            else
              {
                addressText = EMPTY_VALUE;
              }
          }
        else
          {
            addressText = EMPTY_VALUE;
          }
        // Joins the bold HTML prefix to either the hex text or the placeholder.
        Object buttonText = appendProc.apply2( HTML_BOLD_PREFIX, addressText );
        ((JButton) button).setText(buttonText == null ? null : buttonText.toString());
      }
    else
      {
        ((JButton) button).setText("<html><b>----");
      }
    return Interpreter.voidObject;
  }

  /**
   * Reached through selector 5. It picks one of two labels from the break point's sign; when not
   * executing from flash it always shows disabled.
   */
  Object updateBreakEnabledButton (Object button) throws Throwable
  {
    if (gnu.expr.Interpreter.getSymbolProcedure( executingFromFlash ).apply0() != Boolean.FALSE)
      {
        // Only a strictly positive break point reads as enabled, so zero, negative and non-integer
        // values all show as disabled.
        Object breakAddress = gnu.expr.Interpreter.getSymbolProcedure( getBreakPoint ).apply0();
        // integer? is checked first so that the greater-than comparison only sees an integer; a #f
        // break point falls straight to the disabled label.
        if (gnu.expr.Interpreter.getSymbolProcedure( integerPredicate ).apply1( breakAddress ) != Boolean.FALSE
            && ( ( NumberCompare.$Gr.apply2(breakAddress, ZERO))) != Boolean.FALSE)
          {
            ((JButton) button).setText("<html><b>break enabled:");
          }
        else
          {
            ((JButton) button).setText("<html>break disabled:");
          }
      }
    else
      {
        ((JButton) button).setText("<html>break disabled:");
      }
    return Interpreter.voidObject;
  }

  /**
   * Reached through selector 6. When the carry is set it shows a bold C; when clear, an underlined
   * lowercase c; and plain text when not executing from flash.
   */
  Object updateCarryButton (Object button) throws Throwable
  {
    if (gnu.expr.Interpreter.getSymbolProcedure( executingFromFlash ).apply0() != Boolean.FALSE)
      {
        if (gnu.expr.Interpreter.getSymbolProcedure( readCarry ).apply0() != Boolean.FALSE)
          {
            ((JButton) button).setText("<html><b>C</b>arry");
          }
        else
          {
            ((JButton) button).setText("<html><u>c</u><b>arry");
          }
      }
    else
      {
        ((JButton) button).setText("<html>carry");
      }
    return Interpreter.voidObject;
  }

  /**
   * Reached through selector 7. It formats read-register-s as a hex byte after the S prefix.
   * read-register-s must return a Number, or the cast fails.
   */
  Object updateSButton (Object button) throws Throwable
  {
    if (gnu.expr.Interpreter.getSymbolProcedure( executingFromFlash ).apply0() != Boolean.FALSE)
      {
        Object buttonText = gnu.expr.Interpreter.getSymbolProcedure( stringAppend ).apply2( S_LABEL_PREFIX, (Utils.formatHexByte( ((Number) (gnu.expr.Interpreter.getSymbolProcedure( readRegisterS ).apply0())).intValue() )));
        ((JButton) button).setText(buttonText == null ? null : buttonText.toString());
      }
    else
      {
        ((JButton) button).setText("<html><b>S:--");
      }
    return Interpreter.voidObject;
  }

  /**
   * Reached through selector 8. It is the same pattern as the S button, using read-register-sp and
   * the SP prefix.
   */
  Object updateSpButton (Object button) throws Throwable
  {
    if (gnu.expr.Interpreter.getSymbolProcedure( executingFromFlash ).apply0() != Boolean.FALSE)
      {
        Object buttonText = gnu.expr.Interpreter.getSymbolProcedure( stringAppend ).apply2( SP_LABEL_PREFIX, (Utils.formatHexByte( ((Number) (gnu.expr.Interpreter.getSymbolProcedure( readRegisterSp ).apply0())).intValue() )));
        ((JButton) button).setText(buttonText == null ? null : buttonText.toString());
      }
    else
      {
        ((JButton) button).setText("<html><b>SP:--");
      }
    return Interpreter.voidObject;
  }

  /**
   * Reached through selector 9. It reads register X and formats it as a hex byte.
   */
  Object updateXButton (Object button) throws Throwable
  {
    if (gnu.expr.Interpreter.getSymbolProcedure( executingFromFlash ).apply0() != Boolean.FALSE)
      {
        Object buttonText = gnu.expr.Interpreter.getSymbolProcedure( stringAppend ).apply2( X_LABEL_PREFIX, (Utils.formatHexByte( ((Number) (gnu.expr.Interpreter.getSymbolProcedure( readRegisterX ).apply0())).intValue() )));
        ((JButton) button).setText(buttonText == null ? null : buttonText.toString());
      }
    else
      {
        ((JButton) button).setText("<html><b>X:--");
      }
    return Interpreter.voidObject;
  }

  /**
   * Reached through selector 10. It reads register B and formats it as a hex byte.
   */
  Object updateBButton (Object button) throws Throwable
  {
    if (gnu.expr.Interpreter.getSymbolProcedure( executingFromFlash ).apply0() != Boolean.FALSE)
      {
        Object buttonText = gnu.expr.Interpreter.getSymbolProcedure( stringAppend ).apply2( B_LABEL_PREFIX, (Utils.formatHexByte( ((Number) (gnu.expr.Interpreter.getSymbolProcedure( readRegisterB ).apply0())).intValue() )));
        ((JButton) button).setText(buttonText == null ? null : buttonText.toString());
      }
    else
      {
        ((JButton) button).setText("<html><b>B:--");
      }
    return Interpreter.voidObject;
  }

  /**
   * Reached through selector 11. It reads register A and formats it as a hex byte.
   */
  Object updateAButton (Object button) throws Throwable
  {
    if (gnu.expr.Interpreter.getSymbolProcedure( executingFromFlash ).apply0() != Boolean.FALSE)
      {
        Object buttonText = gnu.expr.Interpreter.getSymbolProcedure( stringAppend ).apply2( A_LABEL_PREFIX, (Utils.formatHexByte( ((Number) (gnu.expr.Interpreter.getSymbolProcedure( readRegisterA ).apply0())).intValue() )));
        ((JButton) button).setText(buttonText == null ? null : buttonText.toString());
      }
    else
      {
        ((JButton) button).setText("<html><b>A:--");
      }
    return Interpreter.voidObject;
  }

  /**
   * Reached through selector 12. Unlike the register buttons it uses formatHexWord, matching the
   * 2-byte size that SET_PC_COMMAND passes to prompt-for-data.
   */
  Object updatePcButton (Object button) throws Throwable
  {
    if (gnu.expr.Interpreter.getSymbolProcedure( executingFromFlash ).apply0() != Boolean.FALSE)
      {
        Object buttonText = gnu.expr.Interpreter.getSymbolProcedure( stringAppend ).apply2( PC_LABEL_PREFIX, (Utils.formatHexWord( ((Number) (gnu.expr.Interpreter.getSymbolProcedure( readProgramCounter ).apply0())).intValue() )));
        ((JButton) button).setText(buttonText == null ? null : buttonText.toString());
      }
    else
      {
        ((JButton) button).setText("<html><b>PC:----");
      }
    return Interpreter.voidObject;
  }

  /**
   * Handles the three no-argument builders, selectors 1 to 3. Any other selector goes to
   * ModuleBody, and checked exceptions are rethrown unchanged.
   */
  public Object apply0 (ModuleMethod method)
  {
    try
      {
    switch (method.selector)
      {
      case 1:  // make-status-bar
        makeStatusBar();
        return Interpreter.voidObject;
      case 2:  // make-console-window
        makeConsoleWindow();
        return Interpreter.voidObject;
      case 3:  // make-menu
        makeMenu();
        return Interpreter.voidObject;
      default:
        return super.apply0(method);
      }
      }
    catch (Throwable ex)
      {
        throw rethrow(ex);
      }
  }

  /**
   * Four-argument calls; only prompt-for-data, selector 16, is handled here.
   */
  public Object apply4 (ModuleMethod method,
			Object arg1, Object arg2, Object arg3, Object arg4)
  {
    try
      {
    if (method.selector == 16)
      {
        return promptForData(arg1, arg2, arg3, arg4);
      }
    return super.apply4(method, arg1, arg2, arg3, arg4);
      }
    catch (Throwable ex)
      {
        throw rethrow(ex);
      }
  }

  /**
   * One-argument calls: selectors 4 to 12 relabel status buttons, 13 queues a command, 14
   * refreshes the watch area and 15 scrolls to the program counter. Any other selector goes to
   * ModuleBody.
   */
  public Object apply1 (ModuleMethod method, Object arg1)
  {
    try
      {
    switch (method.selector)
      {
      case 4:  // break address button refresh
        return updateBreakAddressButton( arg1);

      case 5:  // break enabled button refresh
        return updateBreakEnabledButton( arg1);

      case 6:  // carry button refresh
        return updateCarryButton( arg1);

      case 7:  // S button refresh
        return updateSButton( arg1);

      case 8:  // SP button refresh
        return updateSpButton( arg1);

      case 9:  // X button refresh
        return updateXButton( arg1);

      case 10:  // B button refresh
        return updateBButton( arg1);

      case 11:  // A button refresh
        return updateAButton( arg1);

      case 12:  // PC button refresh
        return updatePcButton( arg1);

      case 13:  // send-command
        sendCommand( arg1);
        return Interpreter.voidObject;

      case 14:  // refresh-watch
        refreshWatch( arg1);
        return Interpreter.voidObject;

      case 15:  // scroll-to-program-counter
        return scrollToProgramCounter( arg1);
      default:
        return super.apply1(method, arg1);
      }
      }
    catch (Throwable ex)
      {
        throw rethrow(ex);
      }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
  {
    // T is inferred as an unchecked type where this is called, so the cast does nothing at run
    // time and the original throwable propagates as is. The RuntimeException return type lets
    // callers write throw rethrow(ex) so the compiler sees that the branch ends there.
    throw (T) thrown;
  }
}
