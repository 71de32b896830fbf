/*
 * Exposes target-control and debugging commands to Kawa Scheme. Each public method is paired with
 * a ModuleMethod, and its selector number routes Scheme calls through apply0 to apply3; the
 * target-facing commands reach the target through the FirmCore object held in the Scheme variable
 * core. The module body, apply(CallContext), must run first: it creates that core, empties
 * refresh-list and fix-stack-list, binds check-result and check-reg, and loads the default scripts
 * from the home directory. Arguments given as strings are read as hexadecimal by parseValue, and
 * most core failures arrive as TargetStateException, which targetStateExceptionHandler records in
 * last-error-message and prints instead of rethrowing. Many state-changing commands end with
 * refresh, which runs refresh-list while the core's refresh flag is on; run and step also run
 * fix-stack-list, which createFixStackList builds by probing the target after a load.
 */
import gnu.expr.Interpreter;
import gnu.expr.ModuleBody;
import gnu.expr.ModuleMethod;
import gnu.kawa.functions.AddOp;
import gnu.kawa.functions.IsEqual;
import gnu.kawa.functions.MakeList;
import gnu.kawa.functions.NumberCompare;
import gnu.lists.FString;
import gnu.lists.LList;
import gnu.mapping.CallContext;
import gnu.mapping.Environment;
import gnu.mapping.Procedure;
import gnu.mapping.Symbol;
import gnu.mapping.WrongType;
import gnu.math.IntNum;
import gnu.math.Numeric;
import gnu.text.Char;

import java.awt.Component;
import java.io.File;
import java.util.Vector;

import javax.swing.JOptionPane;

import kawa.lib.characters;
import kawa.lib.files;
import kawa.lib.lists;
import kawa.lib.numbers;
import kawa.lib.ports;
import kawa.lib.strings;
import kawa.standard.Scheme;
import kawa.standard.load;

import mon.DebugInfo;
import mon.FirmCore;
import mon.SwingMessageArea;
import mon.TargetStateException;
import mon.Utils;

/**
 * Kawa runs apply(CallContext) as the module body and routes each Scheme call of an exported
 * procedure to apply0 through apply3 by the ModuleMethod's selector. The selector numbers in the
 * field initialisers and in those switches must stay in step, or a Scheme name would run the wrong
 * method.
 */
public class atFileLevel extends ModuleBody
{
  /**
   * These symbols are resolved in the environment that is current at construction. The procedures
   * behind them are fetched with Interpreter.getSymbolProcedure when used, so whatever is bound to
   * car, cdr, string-append and the rest at call time is what runs.
   */
  final Symbol caarSymbol = Environment.getCurrent().getSymbol("caar");
  final Symbol cadarSymbol = Environment.getCurrent().getSymbol("cadar");
  final Symbol cdrSymbol = Environment.getCurrent().getSymbol("cdr");
  final Symbol frameSymbol = Environment.getCurrent().getSymbol("frame");
  final Symbol stringAppendSymbol = Environment.getCurrent().getSymbol("string-append");
  final Symbol appendSymbol = Environment.getCurrent().getSymbol("append");
  final Symbol stringToNumberSymbol = Environment.getCurrent().getSymbol("string->number");
  final Symbol carSymbol = Environment.getCurrent().getSymbol("car");
  final Symbol cadrSymbol = Environment.getCurrent().getSymbol("cadr");
  final Symbol caddrSymbol = Environment.getCurrent().getSymbol("caddr");
  final Symbol cadddrSymbol = Environment.getCurrent().getSymbol("cadddr");
  final Symbol cdddrSymbol = Environment.getCurrent().getSymbol("cdddr");
  final Symbol resultsSymbol = Environment.getCurrent().getSymbol("results");
  final Symbol cddddrSymbol = Environment.getCurrent().getSymbol("cddddr");
  final Symbol cadadrSymbol = Environment.getCurrent().getSymbol("cadadr");
  final Symbol integerPSymbol = Environment.getCurrent().getSymbol("integer?");
  final Symbol inputPortLineNumberSymbol = Environment.getCurrent().getSymbol("input-port-line-number");
  /**
   * Selector 51 with argument count 0; apply0 maps it to exit and then returns void, though exit
   * does not come back.
   */
  public final ModuleMethod exit = new ModuleMethod(this, 51, "exit", 0);

  /**
   * Ends the whole JVM with status 0, so nothing after a call to it runs;
   * commandLineLoadObjectFile calls it after showing its error dialog.
   */
  public static void exit ()
  {
    System.exit(0);
  }

  /**
   * Names the Scheme variable that holds the FirmCore. The module body stores a new FirmCore in
   * it, and each command casts its value, so a command run before the module body has set it, or
   * after core is rebound to another type, fails at that cast.
   */
  public final Symbol core;
  public final ModuleMethod user$Mnnewline = new ModuleMethod(this, 50, "user-newline", 0);

  /**
   * Prints Lit0, a newline, through userDisplay; the action, error, verbose and command-line
   * newline methods follow the same pattern with their own display method.
   */
  public static Object userNewline () throws Throwable {
    return userDisplay(Lit0);
  }

  /**
   * 4097 is 1 | 1<<12, Kawa's packing of minimum and maximum argument count, so this procedure
   * takes exactly one argument; 8194 and 12291 likewise mean exactly two and three, and 0 means
   * none.
   */
  public final ModuleMethod user$Mndisplay = new ModuleMethod(this, 91, "user-display", 4097);

  /**
   * Hands msg to Kawa's display format procedure; userDisplay, actionDisplay and errorDisplay have
   * the same body, so the three names give Scheme code separate channels that print the same way.
   */
  public static Object userDisplay (Object msg) throws Throwable
  {
    return Scheme.displayFormat.apply1(msg);
  }

  public final ModuleMethod action$Mnnewline = new ModuleMethod(this, 49, "action-newline", 0);

  public static Object actionNewline () throws Throwable {
    return actionDisplay(Lit0);
  }

  public final ModuleMethod action$Mndisplay = new ModuleMethod(this, 90, "action-display", 4097);

  public static Object actionDisplay (Object msg) throws Throwable
  {
    return Scheme.displayFormat.apply1(msg);
  }

  public final ModuleMethod error$Mnnewline = new ModuleMethod(this, 48, "error-newline", 0);

  public static Object errorNewline () throws Throwable {
    return errorDisplay(Lit0);
  }

  public final ModuleMethod error$Mndisplay = new ModuleMethod(this, 89, "error-display", 4097);

  public static Object errorDisplay (Object msg) throws Throwable
  {
    return Scheme.displayFormat.apply1(msg);
  }

  public final ModuleMethod verbose$Mnnewline = new ModuleMethod(this, 47, "verbose-newline", 0);

  public static Object verboseNewline () throws Throwable {
    return verboseDisplay(Lit0);
  }

  public final ModuleMethod verbose$Mndisplay = new ModuleMethod(this, 88, "verbose-display", 4097);

  public static Object verboseDisplay (Object msg) throws Throwable
  {
    return Scheme.displayFormat.apply1(Lit1);
  }

  public final ModuleMethod command$Mnline$Mndisplay = new ModuleMethod(this, 87, "command-line-display", 4097);

  /**
   * Unlike the other display procedures, this goes to Utils.print rather than to Kawa's display
   * format; a null msg reaches Utils.print as null instead of as a string.
   */
  public static void commandLineDisplay (Object msg)
  {
    Utils.print(msg == null ? null : msg.toString());
  }

  public final ModuleMethod command$Mnline$Mnnewline = new ModuleMethod(this, 46, "command-line-newline", 0);

  public static void commandLineNewline () {
    commandLineDisplay(Lit0);
  }

  /**
   * Holds the text of the last TargetStateException; the module body starts it at Lit5, and
   * targetStateExceptionHandler overwrites it before printing.
   */
  public final Symbol last$Mnerror$Mnmessage;
  public final ModuleMethod target$Mnstate$Mnexception$Mnhandler = new ModuleMethod(this, 86, "target-state-exception-handler", 4097);

  /**
   * Shared error path for the commands below. It never rethrows, so the command that caught the
   * exception returns errorNewline's result instead of a value, and the caller sees the failure
   * only as printed text and the updated last-error-message.
   */
  public Object targetStateExceptionHandler (Object caught) throws Throwable
  {
    // caught must be a TargetStateException; through selector 86 Scheme code can pass any object,
    // and another type fails at this cast with a ClassCastException before anything is recorded.
    this.last$Mnerror$Mnmessage.set(((TargetStateException) caught).getMessage());
    // The message is read back from the Scheme variable rather than from the exception, so the
    // printed text is the value that later readers of last-error-message see.
    errorDisplay(Interpreter.getSymbolValue(this.last$Mnerror$Mnmessage));
    return errorNewline();
  }

  public final ModuleMethod parse$Mnvalue = new ModuleMethod(this, 85, "parse-value", 4097);

  // Strings are read as hexadecimal numbers; anything else is returned unchanged.
  public static Object parseValue (Object value)
  {
    // The whole string is parsed in base 16 with Integer.parseInt: "ffff" gives 65535 and "1e0"
    // gives 480, while a string with a non-hex character, or a value beyond the int range, throws
    // NumberFormatException. Numbers pass through untouched, so a caller that hands an already
    // parsed IntNum to another command is parsed again without effect.
    return strings.isString(value) ? IntNum.make(Integer.parseInt((value == null ? null : value.toString()), 16)) : value;
  }

  public final ModuleMethod verbose = new ModuleMethod(this, 45, "verbose", 0);

  public static void verbose ()
  {
  }

  /**
   * Names the Scheme list of (function data) pairs that refresh runs; the module body empties it
   * and addRefreshFunction grows it.
   */
  public final Symbol refresh$Mnlist;
  public final ModuleMethod execute$Mnfunction$Mnlist = new ModuleMethod(this, 84, "execute-function-list", 4097);

  // Each entry is a (function argument) pair; the function is applied to its argument.
  public Object executeFunctionList (Object list) throws Throwable
  {
    // The empty list ends the recursion: a list of three entries reaches this branch on the fourth
    // nested call, which prints Lit2 once.
    if (lists.isNull(list))
      return verboseDisplay(Lit2);
    else {
      try {
        // caar is the function of the first pair and cadar is its argument, so each entry must be
        // a list of at least two elements, as addRefreshFunction and addFixStackFunction build
        // them; the function value must be a Procedure for the cast below.
        Object function = Interpreter.getSymbolProcedure(this.caarSymbol).apply1(list);

        Object argument = Interpreter.getSymbolProcedure(this.cadarSymbol).apply1(list);

        ((Procedure) function).apply1(argument);
        // Each level has its own handler, so a TargetStateException from an entry is caught at
        // that level. The remaining entries are skipped, and the handler's result is passed back
        // through the earlier levels as the return value.
        return executeFunctionList(Interpreter.getSymbolProcedure(this.cdrSymbol).apply1(list));
      } catch (TargetStateException exception) {
        return targetStateExceptionHandler(exception);
      }
    } 
  }

  public final ModuleMethod refresh = new ModuleMethod(this, 44, "refresh", 0);

  /**
   * Runs refresh-list only while the core's refresh flag is on. fixStack, createFixStackList and
   * resetToMonitor turn the flag off around batches of target writes, so refresh calls inside
   * those batches return void without running the list.
   */
  public Object refresh () throws Throwable
  {
    return (((FirmCore) Interpreter.getSymbolValue(this.core)).getRefreshDisplay() ? executeFunctionList(Interpreter.getSymbolValue(this.refresh$Mnlist)) : Interpreter.voidObject);
  }

  public final ModuleMethod add$Mnrefresh$Mnfunction = new ModuleMethod(this, 98, "add-refresh-function", 8194);

  /**
   * The pair is consed onto the front, so functions run in reverse order of registration: adding f
   * with d1 and then g with d2 gives ((g d2) (f d1)), and g runs first. Duplicates are not
   * filtered, so a pair registered twice runs twice.
   */
  public void addRefreshFunction (Object func, Object data)
  {
    this.refresh$Mnlist.set(lists.cons(MakeList.list$V(new Object[] { func, data }), Interpreter.getSymbolValue(this.refresh$Mnlist)));
  }

  public final ModuleMethod read$Mnflash = new ModuleMethod(this, 83, "read-flash", 4097);

  /**
   * Reads one flash byte at a hex-string or numeric address and returns it as an IntNum, printing
   * the address and the value on the verbose channel. On a TargetStateException it returns the
   * handler's result instead of a number.
   */
  public Object readFlash (Object address) throws Throwable
  {
    address = parseValue(address);
    verboseDisplay(Lit3);
    verboseDisplay(Utils.formatHexWord(((Number) address).intValue()));
    verboseNewline();
    try {
      // Only the core call is inside the try; a bad address string has already failed in
      // parseValue above, with a NumberFormatException that is not caught here.
      Object value = IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).readFlash(((Number) address).intValue()));
      verboseDisplay(Lit4);
      verboseDisplay(Utils.formatHexByte(((Number) value).intValue()));
      verboseNewline();
      return value;
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod write$Mnflash = new ModuleMethod(this, 97, "write-flash", 8194);

  /**
   * Writes one flash byte. Both arguments go through parseValue, so (write-flash "ffff" "6")
   * writes 6 at 65535. It returns void on success and does not call refresh.
   */
  public Object writeFlash (Object address, Object value) throws Throwable
  {
    address = parseValue(address);
    value = parseValue(value);
    verboseDisplay(Lit6);
    verboseDisplay(Utils.formatHexByte(((Number) value).intValue()));
    verboseDisplay(Lit7);
    verboseDisplay(Utils.formatHexWord(((Number) address).intValue()));
    verboseNewline();
    try {
      int n;

      // The ClassCastException is rewrapped as a WrongType that names the core method and the
      // argument position, 1 for the address and 2 for the value, so Kawa's error names the
      // offending argument.
      try {
        n = ((Number) address).intValue();
      } catch (ClassCastException cce) {
        throw WrongType.make(cce, "mon.FirmCore.writeFlash(int,int)", 1);
      } 
      int o;
      try {
        o = ((Number) value).intValue();
      } catch (ClassCastException cce) {
        throw WrongType.make(cce, "mon.FirmCore.writeFlash(int,int)", 2);
      } 
      ((FirmCore) Interpreter.getSymbolValue(this.core)).writeFlash(n, o);
      return Interpreter.voidObject;
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod read$Mnram = new ModuleMethod(this, 82, "read-ram", 4097);

  /**
   * Same flow as readFlash, but against RAM through core.readRAM; readRegisterB, readRegisterX,
   * readRegisterS and readRegisterSp all end here with the core's address for that register.
   */
  public Object readRam (Object address) throws Throwable
  {
    address = parseValue(address);
    verboseDisplay(Lit8);
    verboseDisplay(Utils.formatHexWord(((Number) address).intValue()));
    verboseNewline();
    try {
      Object value = IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).readRAM(((Number) address).intValue()));
      verboseDisplay(Lit4);
      verboseDisplay(Utils.formatHexByte(((Number) value).intValue()));
      verboseNewline();
      return value;
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod write$Mnram = new ModuleMethod(this, 96, "write-ram", 8194);

  /**
   * Writes one RAM byte. Unlike writeFlash, the verbose line is finished only after the core call,
   * and the newline is printed on both the success path and the failure path.
   */
  public Object writeRam (Object address, Object value) throws Throwable
  {
    address = parseValue(address);
    value = parseValue(value);
    verboseDisplay(Lit6);
    verboseDisplay(Utils.formatHexByte(((Number) value).intValue()));
    verboseDisplay(Lit9);
    verboseDisplay(Utils.formatHexWord(((Number) address).intValue()));
    try {
      int k;

      try {
        k = ((Number) address).intValue();
      } catch (ClassCastException cce) {
        throw WrongType.make(cce, "mon.FirmCore.writeRAM(int,int)", 1);
      } 
      int l;
      try {
        l = ((Number) value).intValue();
      } catch (ClassCastException cce) {
        throw WrongType.make(cce, "mon.FirmCore.writeRAM(int,int)", 2);
      } 
      ((FirmCore) Interpreter.getSymbolValue(this.core)).writeRAM(k, l);

      return verboseNewline();
    } catch (TargetStateException exception) {
      targetStateExceptionHandler(exception);

      return verboseNewline();
    } 
  }

  public final ModuleMethod write$Mnprogram$Mncounter = new ModuleMethod(this, 81, "write-program-counter", 4097);

  /**
   * refresh is called after the try whether or not the core accepted the value, and the method
   * returns the verbose newline rather than the refresh result.
   */
  public Object writeProgramCounter (Object address) throws Throwable
  {
    address = parseValue(address);
    verboseDisplay(Lit10);
    verboseDisplay(Utils.formatHexWord(((Number) address).intValue()));
    try {
      ((FirmCore) Interpreter.getSymbolValue(this.core)).writeProgramCounter(((Number) address).intValue());
    } catch (TargetStateException exception) {
      targetStateExceptionHandler(exception);
    } 

    refresh();

    return verboseNewline();
  }

  public final ModuleMethod read$Mnprogram$Mncounter = new ModuleMethod(this, 43, "read-program-counter", 0);

  /**
   * Returns the program counter as an IntNum and shows it as a hex word on the verbose channel;
   * writeRegisterSp, createFixStackList and disassemble save it this way before changing target
   * state.
   */
  public Object readProgramCounter () throws Throwable
  {
    verboseDisplay(Lit11);
    verboseNewline();
    try {
      Object value = IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).readProgramCounter());
      verboseDisplay(Lit4);
      verboseDisplay(Utils.formatHexWord(((Number) value).intValue()));
      verboseNewline();
      return value;
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod write$Mnregister$Mna = new ModuleMethod(this, 80, "write-register-a", 4097);

  /**
   * Only the success path calls refresh; after a TargetStateException, the handler's result is
   * returned and refresh is skipped.
   */
  public Object writeRegisterA (Object value) throws Throwable
  {
    value = parseValue(value);
    verboseDisplay(Lit12);
    verboseDisplay(Utils.formatHexByte(((Number) value).intValue()));
    verboseNewline();
    try {
      ((FirmCore) Interpreter.getSymbolValue(this.core)).writeRegisterA(((Number) value).intValue());
      return refresh();
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod read$Mnregister$Mna = new ModuleMethod(this, 42, "read-register-a", 0);

  public Object readRegisterA () throws Throwable
  {
    verboseDisplay(Lit13);
    verboseNewline();
    try {
      Object value = IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).readRegisterA());
      verboseDisplay(Lit4);
      verboseDisplay(Utils.formatHexByte(((Number) value).intValue()));
      verboseNewline();
      return value;
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod read$Mnregister$Mnb = new ModuleMethod(this, 41, "read-register-b", 0);

  /**
   * Register B is read as a RAM byte at the address the core reports, so this returns whatever
   * readRam returns, including readRam's own handler result; this try guards only
   * getRegisterBAddress.
   */
  public Object readRegisterB () throws Throwable
  {
    verboseDisplay(Lit14);
    verboseNewline();
    try {
      return readRam(IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getRegisterBAddress()));
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod write$Mnregister$Mnb = new ModuleMethod(this, 79, "write-register-b", 4097);

  /**
   * parseValue turns a hex string into an IntNum here, before writeRam, whose own parseValue then
   * leaves it alone. refresh runs even when the RAM write failed, because writeRam handles that
   * exception itself and returns normally.
   */
  public Object writeRegisterB (Object value) throws Throwable
  {
    value = parseValue(value);
    verboseDisplay(Lit15);
    verboseNewline();
    try {
      writeRam(IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getRegisterBAddress()), value);
      return refresh();
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod read$Mnregister$Mnx = new ModuleMethod(this, 40, "read-register-x", 0);

  /**
   * Same pattern as readRegisterB, using the core's register X address.
   */
  public Object readRegisterX () throws Throwable
  {
    verboseDisplay(Lit16);
    verboseNewline();
    try {
      return readRam(IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getRegisterXAddress()));
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod write$Mnregister$Mnx = new ModuleMethod(this, 78, "write-register-x", 4097);

  /**
   * Same pattern as writeRegisterB, using the register X address.
   */
  public Object writeRegisterX (Object value) throws Throwable
  {
    value = parseValue(value);
    verboseDisplay(Lit17);
    verboseNewline();
    try {
      writeRam(IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getRegisterXAddress()), value);
      return refresh();
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod read$Mnregister$Mns = new ModuleMethod(this, 39, "read-register-s", 0);

  /**
   * Same pattern as readRegisterB, using the register S address.
   */
  public Object readRegisterS () throws Throwable
  {
    verboseDisplay(Lit18);
    verboseNewline();
    try {
      return readRam(IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getRegisterSAddress()));
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod write$Mnregister$Mns = new ModuleMethod(this, 77, "write-register-s", 4097);

  /**
   * Same pattern as writeRegisterB, using the register S address.
   */
  public Object writeRegisterS (Object value) throws Throwable
  {
    value = parseValue(value);
    verboseDisplay(Lit19);
    verboseNewline();
    try {
      writeRam(IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getRegisterSAddress()), value);
      return refresh();
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod read$Mnregister$Mnsp = new ModuleMethod(this, 38, "read-register-sp", 0);

  /**
   * Same pattern, using getRegisterSPAddress; createFixStackList saves this value and later passes
   * it to writeRegisterSp.
   */
  public Object readRegisterSp () throws Throwable
  {
    verboseDisplay(Lit20);
    verboseNewline();
    try {
      return readRam(IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getRegisterSPAddress()));
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod write$Mnregister$Mnsp = new ModuleMethod(this, 76, "write-register-sp", 4097);

  // Saves the other registers, writes the new stack pointer value and restores them.
  public Object writeRegisterSp (Object value) throws Throwable
  {
    // The value is parsed once here, so the subtraction below works on a number even when a hex
    // string was given.
    value = parseValue(value);
    verboseDisplay(Lit21);
    verboseNewline();
    try {
      // All seven values are captured before the RAM write below and written back after it, in the
      // order A, B, X, S, program counter, carry, half carry.
      Object regA = readRegisterA();
      Object regB = readRegisterB();
      Object regX = readRegisterX();
      Object regS = readRegisterS();
      Object carry = readCarry();
      Object hcarry = readHalfCarry();
      Object pc = readProgramCounter();
      IntNum intno = Lit23;

      // The stored value is the requested one minus Lit23, which is 7: (write-register-sp "80")
      // parses to 128 and stores 121.
      Object spValue = AddOp.$Mn.apply2(value, intno);
      // Lit22 is the string "10000", which writeRam's parseValue reads as 65536, so the write goes
      // to that RAM address and not through getRegisterSPAddress.
      writeRam(Lit22, spValue);

      // Each restoring write calls refresh while the core's refresh flag is on, so a direct call
      // can refresh several times; createFixStackList turns the flag off before calling this.
      writeRegisterA(regA);
      writeRegisterB(regB);
      writeRegisterX(regX);
      writeRegisterS(regS);
      writeProgramCounter(pc);
      writeCarry(carry);
      writeHalfCarry(hcarry);
      return refresh();
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod read$Mncarry = new ModuleMethod(this, 37, "read-carry", 0);

  /**
   * The core's boolean is returned as Boolean.TRUE or Boolean.FALSE, so Scheme sees #t or #f, and
   * writeCarry can take the value back unchanged.
   */
  public Object readCarry () throws Throwable
  {
    verboseDisplay(Lit24);
    verboseNewline();
    try {
      boolean bool = ((FirmCore) Interpreter.getSymbolValue(this.core)).readCarry();

      return bool ? Boolean.TRUE : Boolean.FALSE;
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod write$Mncarry = new ModuleMethod(this, 75, "write-carry", 4097);

  public Object writeCarry (Object carry) throws Throwable
  {
    verboseDisplay(Lit25);
    verboseNewline();
    // Scheme truth is used: only Boolean.FALSE clears the flag, and any other value, including the
    // number 0 or the string "0", sets it.
    try {
      ((FirmCore) Interpreter.getSymbolValue(this.core)).writeCarry(carry != Boolean.FALSE);
      return refresh();
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod read$Mnhalf$Mncarry = new ModuleMethod(this, 36, "read-half-carry", 0);

  public Object readHalfCarry () throws Throwable
  {
    verboseDisplay(Lit26);
    verboseNewline();
    try {
      boolean bool = ((FirmCore) Interpreter.getSymbolValue(this.core)).readHalfCarry();

      return bool ? Boolean.TRUE : Boolean.FALSE;
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod write$Mnhalf$Mncarry = new ModuleMethod(this, 74, "write-half-carry", 4097);

  public Object writeHalfCarry (Object carry) throws Throwable
  {
    verboseDisplay(Lit27);
    verboseNewline();
    // Same truth rule as writeCarry: only Boolean.FALSE clears the half carry flag.
    try {
      ((FirmCore) Interpreter.getSymbolValue(this.core)).writeHalfCarry(carry != Boolean.FALSE);
      return refresh();
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod set$Mnvis$Mnaddress = new ModuleMethod(this, 73, "set-vis-address", 4097);

  /**
   * Unlike its neighbours, this method has no TargetStateException handler, so an exception from
   * core.setVisAddress leaves the method before refresh and reaches the caller.
   */
  public Object setVisAddress (Object address) throws Throwable
  {
    address = parseValue(address);
    verboseDisplay(Lit28);
    verboseDisplay(Utils.formatHexWord(((Number) address).intValue()));
    {
      ((FirmCore) Interpreter.getSymbolValue(this.core)).setVisAddress(((Number) address).intValue());
    } 

    refresh();

    return verboseNewline();
  }

  public final ModuleMethod get$Mnvis$Mnaddress = new ModuleMethod(this, 35, "get-vis-address", 0);

  public Object getVisAddress () throws Throwable
  {
    verboseDisplay(Lit29);
    verboseNewline();
    try {
      Object value = IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getVisAddress());
      verboseDisplay(Lit4);
      verboseDisplay(Utils.formatHexWord(((Number) value).intValue()));
      verboseNewline();
      return value;
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod set$Mnport$Mnaddress = new ModuleMethod(this, 72, "set-port-address", 4097);

  /**
   * Sets the parallel port address on the core with no exception handler and prints the new
   * address on the action channel after the core call, not before it.
   */
  public Object setPortAddress (Object address) throws Throwable
  {
    address = parseValue(address);
    verboseDisplay(Lit30);
    {
      ((FirmCore) Interpreter.getSymbolValue(this.core)).setParallelPortAddress(((Number) address).intValue());
    } 

    actionDisplay(Utils.formatHexWord(((Number) address).intValue()));

    return verboseNewline();
  }

  public final ModuleMethod set$Mnclock = new ModuleMethod(this, 34, "set-clock", 0);

  /**
   * Delegates to core.setProgrammingTime and returns void, or returns the handler's result on
   * failure.
   */
  public Object setClock () throws Throwable
  {
    verboseDisplay(Lit31);
    verboseNewline();
    try {
      ((FirmCore) Interpreter.getSymbolValue(this.core)).setProgrammingTime();
      return Interpreter.voidObject;
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod select$Mnflash$Mnprogram$Mnoption = new ModuleMethod(this, 33, "select-flash-program-option", 0);

  /**
   * Returns the core's int directly; apply0 wraps it in an IntNum so Scheme receives a number. The
   * other select methods below follow the same pattern.
   */
  public int selectFlashProgramOption ()
  {
    return ((FirmCore) Interpreter.getSymbolValue(this.core)).selectFlashProgramOption();
  }

  public final ModuleMethod set$Mnflash$Mnprogram$Mnoption = new ModuleMethod(this, 71, "set-flash-program-option", 4097);

  /**
   * The value is announced on the user channel before it is set. There is no TargetStateException
   * handler, so a failure from the core reaches the caller.
   */
  public Object setFlashProgramOption (Object value) throws Throwable
  {
    value = parseValue(value);
    userDisplay(Lit32);
    userDisplay(Utils.formatHexByte(((Number) value).intValue()));
    userNewline();
    {
      int k;

      try {
        k = ((Number) value).intValue();
      } catch (ClassCastException cce) {
        throw WrongType.make(cce, "mon.Core.setFlashProgramOption(int)", 1);
      } 
      ((FirmCore) Interpreter.getSymbolValue(this.core)).setFlashProgramOption(k);
      return Interpreter.voidObject;
    } 
  }

  public final ModuleMethod select$Mnoperating$Mnfrequency = new ModuleMethod(this, 32, "select-operating-frequency", 0);

  public int selectOperatingFrequency ()
  {
    return ((FirmCore) Interpreter.getSymbolValue(this.core)).selectOperatingFrequency();
  }

  public final ModuleMethod set$Mnoperating$Mnfrequency = new ModuleMethod(this, 70, "set-operating-frequency", 4097);

  /**
   * A hex string is parsed before display, so the user channel shows the decimal value: "3e8" is
   * printed and set as 1000. Of the user-channel setters here, this is the only one that catches
   * TargetStateException.
   */
  public Object setOperatingFrequency (Object value) throws Throwable
  {
    value = parseValue(value);
    userDisplay(Lit33);
    userDisplay(value);
    userDisplay(Lit34);
    userNewline();
    try {
      int k;

      try {
        k = ((Number) value).intValue();
      } catch (ClassCastException cce) {
        throw WrongType.make(cce, "mon.Core.setOperatingFrequency(int)", 1);
      } 
      ((FirmCore) Interpreter.getSymbolValue(this.core)).setOperatingFrequency(k);
      return Interpreter.voidObject;
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod select$Mnflash$Mnsize = new ModuleMethod(this, 31, "select-flash-size", 0);

  public int selectFlashSize ()
  {
    return ((FirmCore) Interpreter.getSymbolValue(this.core)).selectFlashSize();
  }

  public final ModuleMethod set$Mnflash$Mnsize = new ModuleMethod(this, 69, "set-flash-size", 4097);

  /**
   * Same as setOperatingFrequency but without the exception handler: "400" is shown and set as
   * 1024.
   */
  public Object setFlashSize (Object value) throws Throwable
  {
    value = parseValue(value);
    userDisplay(Lit35);
    userDisplay(value);
    userDisplay(Lit36);
    userNewline();
    {
      int k;

      try {
        k = ((Number) value).intValue();
      } catch (ClassCastException cce) {
        throw WrongType.make(cce, "mon.MicroWireISP.setFlashSize(int)", 1);
      } 
      ((FirmCore) Interpreter.getSymbolValue(this.core)).setFlashSize(k);
      return Interpreter.voidObject;
    } 
  }

  public final ModuleMethod select$Mnflash$Mnpage$Mnsize = new ModuleMethod(this, 30, "select-flash-page-size", 0);

  public int selectFlashPageSize ()
  {
    return ((FirmCore) Interpreter.getSymbolValue(this.core)).selectFlashPageSize();
  }

  public final ModuleMethod set$Mnflash$Mnpage$Mnsize = new ModuleMethod(this, 68, "set-flash-page-size", 4097);

  /**
   * Same pattern as setFlashSize, for the page size.
   */
  public Object setFlashPageSize (Object value) throws Throwable
  {
    value = parseValue(value);
    userDisplay(Lit37);
    userDisplay(value);
    userDisplay(Lit36);
    userNewline();
    {
      int k;

      try {
        k = ((Number) value).intValue();
      } catch (ClassCastException cce) {
        throw WrongType.make(cce, "mon.MicroWireISP.setFlashPageSize(int)", 1);
      } 
      ((FirmCore) Interpreter.getSymbolValue(this.core)).setFlashPageSize(k);
      return Interpreter.voidObject;
    } 
  }

  public final ModuleMethod select$Mnram$Mnpages = new ModuleMethod(this, 29, "select-ram-pages", 0);

  public int selectRamPages ()
  {
    return ((FirmCore) Interpreter.getSymbolValue(this.core)).selectRamPages();
  }

  public final ModuleMethod set$Mnram$Mnpages = new ModuleMethod(this, 67, "set-ram-pages", 4097);

  /**
   * Shows the parsed page count with no unit suffix.
   */
  public Object setRamPages (Object value) throws Throwable
  {
    value = parseValue(value);
    userDisplay(Lit38);
    userDisplay(value);
    userNewline();
    {
      int k;

      try {
        k = ((Number) value).intValue();
      } catch (ClassCastException cce) {
        throw WrongType.make(cce, "mon.Core.setRamPages(int)", 1);
      } 
      ((FirmCore) Interpreter.getSymbolValue(this.core)).setRamPages(k);
      return Interpreter.voidObject;
    } 
  }

  public final ModuleMethod select$Mnpin$Mnstate$Mndelay = new ModuleMethod(this, 28, "select-pin-state-delay", 0);

  public int selectPinStateDelay ()
  {
    return ((FirmCore) Interpreter.getSymbolValue(this.core)).selectPinStateDelay();
  }

  public final ModuleMethod set$Mnpin$Mnstate$Mndelay = new ModuleMethod(this, 66, "set-pin-state-delay", 4097);

  /**
   * Shows the parsed delay followed by the Lit40 unit suffix.
   */
  public Object setPinStateDelay (Object value) throws Throwable
  {
    value = parseValue(value);
    userDisplay(Lit39);
    userDisplay(value);
    userDisplay(Lit40);
    userNewline();
    {
      int k;

      try {
        k = ((Number) value).intValue();
      } catch (ClassCastException cce) {
        throw WrongType.make(cce, "mon.Core.setPinStateDelay(int)", 1);
      } 
      ((FirmCore) Interpreter.getSymbolValue(this.core)).setPinStateDelay(k);
      return Interpreter.voidObject;
    } 
  }

  public final ModuleMethod select$Mnparallel$Mnport$Mnaddress = new ModuleMethod(this, 27, "select-parallel-port-address", 0);

  public int selectParallelPortAddress ()
  {
    return ((FirmCore) Interpreter.getSymbolValue(this.core)).selectParallelPortAddress();
  }

  public final ModuleMethod set$Mnparallel$Mnport$Mnaddress = new ModuleMethod(this, 65, "set-parallel-port-address", 4097);

  /**
   * Shows the address as a hex word rather than as a decimal number, unlike the size setters
   * above.
   */
  public Object setParallelPortAddress (Object value) throws Throwable
  {
    value = parseValue(value);
    userDisplay(Lit41);
    userDisplay(Utils.formatHexWord(((Number) value).intValue()));
    userNewline();
    {
      int k;

      try {
        k = ((Number) value).intValue();
      } catch (ClassCastException cce) {
        throw WrongType.make(cce, "mon.MicroWireISP.setParallelPortAddress(int)", 1);
      } 
      ((FirmCore) Interpreter.getSymbolValue(this.core)).setParallelPortAddress(k);
      return Interpreter.voidObject;
    } 
  }

  public final ModuleMethod write$Mnoption$Mnregister = new ModuleMethod(this, 64, "write-option-register", 4097);

  /**
   * Writes the value to flash address Lit43, the string "ffff", which parses to 65535. It goes
   * through writeFlash, so a failure is handled by writeFlash's own handler.
   */
  public Object writeOptionRegister (Object value) throws Throwable
  {
    value = parseValue(value);
    verboseDisplay(Lit42);
    verboseDisplay(Utils.formatHexByte(((Number) value).intValue()));
    verboseNewline();
    return writeFlash(Lit43, value);
  }

  public final ModuleMethod read$Mnoption$Mnregister = new ModuleMethod(this, 26, "read-option-register", 0);

  /**
   * Reads flash address 65535 through readFlash; flashProgram uses this to print the option byte
   * after programming.
   */
  public Object readOptionRegister () throws Throwable
  {
    verboseDisplay(Lit44);
    verboseNewline();
    return readFlash(Lit43);
  }

  public final ModuleMethod erase$Mnflash = new ModuleMethod(this, 25, "erase-flash", 0);

  /**
   * Erases the whole flash through the core; flashProgram and loadObjectFile read address 65535
   * right afterwards to check the erase.
   */
  public Object eraseFlash () throws Throwable
  {
    actionDisplay(Lit45);
    actionNewline();
    try {
      ((FirmCore) Interpreter.getSymbolValue(this.core)).eraseFlash();
      return Interpreter.voidObject;
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod erase$Mnflash$Mnpage = new ModuleMethod(this, 63, "erase-flash-page", 4097);

  /**
   * The page is chosen by the parsed address. The value is converted once for display and again
   * for the core call, with WrongType naming argument 1 if it is not a Number.
   */
  public Object eraseFlashPage (Object address) throws Throwable
  {
    address = parseValue(address);
    verboseDisplay(Lit46);
    verboseDisplay(Utils.formatHexWord(((Number) address).intValue()));
    verboseNewline();
    try {
      int k;

      try {
        k = ((Number) address).intValue();
      } catch (ClassCastException cce) {
        throw WrongType.make(cce, "mon.FirmCore.eraseFlashPage(int)", 1);
      } 
      ((FirmCore) Interpreter.getSymbolValue(this.core)).eraseFlashPage(k);
      return Interpreter.voidObject;
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod set$Mnstub = new ModuleMethod(this, 62, "set-stub", 4097);

  /**
   * Announces the file before checking it. A null name does nothing, an existing file is passed to
   * the core as a File, and a name that does not exist prints an error.
   */
  public Object setStub (Object filename) throws Throwable
  {
    actionDisplay(Lit47);
    actionDisplay(filename);
    verboseNewline();
    // A null filename returns void here, so files.isFileExists below is given only non-null names.
    if (IsEqual.apply(filename, null)) {
      return Interpreter.voidObject;
    } else if (files.isFileExists(filename)) {
      try {
        ((FirmCore) Interpreter.getSymbolValue(this.core)).setStub(new File(filename.toString()));
        return Interpreter.voidObject;
      } catch (TargetStateException exception) {
        return targetStateExceptionHandler(exception);
      } 
    } else {
      return errorDisplay(Lit48);
    } 
  }

  public final ModuleMethod reset = new ModuleMethod(this, 24, "reset", 0);

  /**
   * checkStatus is outside the try, so its exceptions reach the caller. The printed target is
   * monitor when getFlexSet and getStubLoaded are both true, user application when only getFlexSet
   * is true, and boot ROM otherwise.
   */
  public Object reset () throws Throwable
  {
    actionDisplay(Lit49);

    ((FirmCore) Interpreter.getSymbolValue(this.core)).checkStatus();

    if (((FirmCore) Interpreter.getSymbolValue(this.core)).getFlexSet() == true) {

      if (((FirmCore) Interpreter.getSymbolValue(this.core)).getStubLoaded() == true)
        actionDisplay(Lit50); 
      else
        actionDisplay(Lit51); 

    } else {

      actionDisplay(Lit52);
    } 
    actionNewline();

    // A failed reset is reported but not rethrown, and refresh still runs afterwards.
    try {
      ((FirmCore) Interpreter.getSymbolValue(this.core)).reset();
    } catch (TargetStateException exception) {
      targetStateExceptionHandler(exception);
    } 

    return refresh();
  }

  public final ModuleMethod reset$Mnto$Mnboot$Mnrom = new ModuleMethod(this, 23, "reset-to-boot-rom", 0);

  /**
   * Acts only when the core reports execution from flash; otherwise it returns void without
   * resetting.
   */
  public Object resetToBootRom () throws Throwable
  {
    ((FirmCore) Interpreter.getSymbolValue(this.core)).checkStatus();

    if (((FirmCore) Interpreter.getSymbolValue(this.core)).getExeFlash() == true) {

      Object securitySet = ((FirmCore) Interpreter.getSymbolValue(this.core)).getSecuritySet() ? Boolean.TRUE : Boolean.FALSE;

      // securitySet is boxed to a Boolean and tested against Boolean.FALSE, so the branch runs
      // when either the security flag or the FLEX flag is set.
      if ((securitySet != Boolean.FALSE) || (((FirmCore) Interpreter.getSymbolValue(this.core)).getFlexSet() == true)) {

        // Lit53 is the hex string "6", so 6 is written to address 65535 and then read back; the
        // read-back value is not used.
        writeFlash(Lit43, Lit53);

        readFlash(Lit43);
      } 

      // reset chooses between boot ROM, monitor and user application from the flags as they stand
      // after the write above.
      return reset();

    }
    return Interpreter.voidObject;
  }

  public final ModuleMethod reset$Mnto$Mnuser$Mnapplication = new ModuleMethod(this, 22, "reset-to-user-application", 0);

  /**
   * Requires the FLEX flag. With the flag set and no stub loaded, the core is reset and its status
   * marked unknown; with the stub loaded, or without the flag, only a message is printed.
   */
  public Object resetToUserApplication () throws Throwable
  {
    ((FirmCore) Interpreter.getSymbolValue(this.core)).checkStatus();

    if (((FirmCore) Interpreter.getSymbolValue(this.core)).getFlexSet() == true) {

      if (((FirmCore) Interpreter.getSymbolValue(this.core)).getStubLoaded() == true) {

        actionDisplay(Lit54);
        return actionNewline();

      } 

      actionDisplay(Lit55);

      actionNewline();

      // setStatusUnknown follows only a reset that did not throw, and refresh is not called on
      // this path.
      try {
        ((FirmCore) Interpreter.getSymbolValue(this.core)).reset();

        ((FirmCore) Interpreter.getSymbolValue(this.core)).setStatusUnknown();
        return Interpreter.voidObject;

      } catch (TargetStateException exception) {
        return targetStateExceptionHandler(exception);
      } 

    } 

    return actionDisplay(Lit56);
  }

  public final ModuleMethod select$Mnobject$Mnfile = new ModuleMethod(this, 21, "select-object-file", 0);

  /**
   * Opens the core's file chooser, parented on the Scheme variable frame, which must hold a
   * java.awt.Component or null. The chosen file's directory becomes the core's default open
   * directory, and its path string is returned.
   */
  public Object selectObjectFile () throws Throwable
  {
    File file = ((FirmCore) Interpreter.getSymbolValue(this.core)).selectObjectFile((Component) Interpreter.getSymbolValue(this.frameSymbol));

    // A null File from the chooser returns Java null to Scheme without touching the default
    // directory.
    if (IsEqual.apply(file, null)) {
      return null;
    }
    verboseDisplay(Lit57);
    verboseDisplay(file.getParent());
    verboseNewline();
    ((FirmCore) Interpreter.getSymbolValue(this.core)).setDefaultOpenDirectory(file.getParent());
    return file.getPath();
  }

  public final ModuleMethod select$Mnscript$Mnfile = new ModuleMethod(this, 20, "select-script-file", 0);

  /**
   * Same flow as selectObjectFile, using the core's script chooser; both share the one default
   * open directory.
   */
  public Object selectScriptFile () throws Throwable
  {
    File file = ((FirmCore) Interpreter.getSymbolValue(this.core)).selectScriptFile((Component) Interpreter.getSymbolValue(this.frameSymbol));

    if (IsEqual.apply(file, null)) {
      return null;
    }
    verboseDisplay(Lit57);
    verboseDisplay(file.getParent());
    verboseNewline();
    ((FirmCore) Interpreter.getSymbolValue(this.core)).setDefaultOpenDirectory(file.getParent());
    return file.getPath();
  }

  public final ModuleMethod verify$Mnprogram = new ModuleMethod(this, 61, "verify-program", 4097);

  /**
   * Prints the file name before checking it; the success message follows only when verifyFile
   * returns without a TargetStateException.
   */
  public Object verifyProgram (Object file) throws Throwable
  {
    actionDisplay(Lit58);
    actionDisplay(file);
    actionNewline();
    // null is tested first, so files.isFileExists is reached only with a non-null name.
    if (IsEqual.apply(null, file) || !files.isFileExists(file)) {
      return errorDisplay(Lit48);
    }
    try {
      ((FirmCore) Interpreter.getSymbolValue(this.core)).verifyFile(new File(file.toString()));
      actionDisplay(Lit59);
      return actionNewline();
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod flash$Mnprogram = new ModuleMethod(this, 60, "flash-program", 4097);

  /**
   * Checks the file, resets to boot ROM, erases, and confirms the erase by reading the option byte
   * at 65535. Only then does it program the file and print the resulting option byte.
   */
  public Object flashProgram (Object file) throws Throwable
  {
    actionDisplay(Lit60);
    actionDisplay(file);
    actionNewline();
    if (IsEqual.apply(null, file) || !files.isFileExists(file)) {
      return errorDisplay(Lit48);
    }
    // The Scheme string is replaced by a File here, which is why the programFile call below casts
    // file to File.
    file = new File(file.toString());
    // resetToBootRom does nothing unless the core is executing from flash, and neither it nor
    // eraseFlash reports failure through its return value, so the read below is the check that the
    // erase worked.
    resetToBootRom();
    eraseFlash();

    // Lit43 is "ffff". The value is compared with Lit61, the IntNum 0, and a handler result from a
    // failed read is not 0, so a failed read leads to the error message.
    Object optionValue = readFlash(Lit43);

    // An erased option register reads back as zero.
    if (IsEqual.apply(optionValue, Lit61)) {

      try {
        ((FirmCore) Interpreter.getSymbolValue(this.core)).programFile((File) file);
      } catch (TargetStateException exception) {
        targetStateExceptionHandler(exception);
      } 

      actionDisplay(Lit62);

      // After a programming failure, the handler prints the error, but the option byte is still
      // read and shown.
      optionValue = readOptionRegister();

      actionDisplay(Utils.formatHexByte(((Number) optionValue).intValue()));

      return actionNewline();

    } 

    // Reached when the byte at 65535 is not 0 after the erase; nothing is programmed.
    return errorDisplay(Lit63);
  }

  public final ModuleMethod command$Mnline$Mnload$Mnobject$Mnfile = new ModuleMethod(this, 59, "command-line-load-object-file", 4097);

  /**
   * Wraps loadObjectFile for command-line use. Any TargetStateException that escapes it is
   * printed, shown in an error dialog over the core's console, and then ends the JVM through exit.
   */
  public Object commandLineLoadObjectFile (Object filename) throws Throwable
  {
    try {
      return loadObjectFile(filename);
    } catch (TargetStateException exception) {
      targetStateExceptionHandler(exception);

      SwingMessageArea console = ((FirmCore) Interpreter.getSymbolValue(this.core)).getConsole();

      // The message is the exception text followed by Lit64, a run of spaces, and the title is
      // Lit65 followed by the file name.
      Object message = Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(exception.getMessage(), Lit64);

      Object title = Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Lit65, filename);

      JOptionPane.showMessageDialog(console, message, (title == null ? null : title.toString()), JOptionPane.ERROR_MESSAGE);

      // exit calls System.exit(0), so the process ends with status 0 even on this error path, and
      // the return below is not reached.
      exit();

      return Interpreter.voidObject;
    } 
  }

  /**
   * Names the Scheme list of (function data) pairs that fixStack runs after run and step;
   * createFixStackList fills it, and loadObjectFile clears it before each load.
   */
  public final Symbol fix$Mnstack$Mnlist;
  public final ModuleMethod fix$Mnstack = new ModuleMethod(this, 19, "fix-stack", 0);

  /**
   * Runs the fix-stack list with the refresh flag off, so the writes made by those functions do
   * not each trigger refresh; run and step call refresh once afterwards.
   */
  public Object fixStack () throws Throwable
  {
    // The previous flag is kept as a Boolean and restored in the finally block, so an exception
    // from the list still leaves the flag as it was. createFixStackList instead sets the flag to
    // true at its end.
    Object saveRefreshStatus = ((FirmCore) Interpreter.getSymbolValue(this.core)).getRefreshDisplay() ? Boolean.TRUE : Boolean.FALSE;

    ((FirmCore) Interpreter.getSymbolValue(this.core)).setRefreshDisplay(false);
    try {
      return executeFunctionList(Interpreter.getSymbolValue(this.fix$Mnstack$Mnlist));
    } finally {
      ((FirmCore) Interpreter.getSymbolValue(this.core)).setRefreshDisplay(saveRefreshStatus != Boolean.FALSE);
    } 
  }

  public final ModuleMethod clear$Mnfix$Mnstack$Mnlist = new ModuleMethod(this, 18, "clear-fix-stack-list", 0);

  /**
   * Replaces the list with the empty list; called by createFixStackList before probing and by
   * loadObjectFile before each load.
   */
  public void clearFixStackList ()
  {
    this.fix$Mnstack$Mnlist.set(LList.Empty);
  }

  public final ModuleMethod add$Mnfix$Mnstack$Mnfunction = new ModuleMethod(this, 95, "add-fix-stack-function", 8194);

  /**
   * Same front-consing as addRefreshFunction: the last function added runs first in fixStack.
   */
  public void addFixStackFunction (Object func, Object data)
  {
    this.fix$Mnstack$Mnlist.set(lists.cons(MakeList.list$V(new Object[] { func, data }), Interpreter.getSymbolValue(this.fix$Mnstack$Mnlist)));
  }

  /**
   * Reached from Scheme as check-result. Returns a two-element list: the first element is #t when
   * testValue and newReg differ numerically and #f when they are equal, and the second is the
   * frame's possibleIndex of stack, starting from 0.
   */
  Object checkResult(Object testValue, Object newReg, Object stack) throws Throwable
  {
    // The frame object carries testValue and a link back to this module for possibleIndex, which
    // is defined on the frame class.
    atFileLevel$frame frame = new atFileLevel$frame();
    frame.staticLink = this;
    frame.testValue = testValue;

    // Example: testValue 34 and newReg 34 compare equal, so the first element is #f; with newReg
    // 35 it is #t.
    return MakeList.list$V(new Object[] { NumberCompare.$Eq.apply2(frame.testValue, newReg) == Boolean.FALSE ? Boolean.TRUE : Boolean.FALSE, frame.possibleIndex(stack, Lit61) });
  }

  // Compares, for each test case, the expected value at position reg with the
  // matching entry of the observed results, and appends the comparisons together.
  Object checkReg(Object testCases, Object results, Object reg) throws Throwable
  {
    // Each test case is a list of hex strings. Each entry of results is a list whose car is a list
    // of hex strings from the target and whose cadr is the stack passed to check-result. The call
    // returns one flat list with two elements per test case, or the empty list when testCases is
    // not a pair.
    if (lists.isPair(testCases))
    {
      // append and check-result are fetched once per level; check-result is found through its
      // Scheme symbol, so the module body must have bound it.
      Procedure appendProc = Interpreter.getSymbolProcedure(this.appendSymbol);
      Procedure checkResultProc = Interpreter.getSymbolProcedure(this.check$Mnresult);
      Object expectedResult = Interpreter.getSymbolProcedure(this.carSymbol).apply1(testCases);
      // index counts down from reg while expectedResult steps along the test case, so after reg
      // steps, expectedResult is the tail starting at position reg.
      Object index = reg;
      
      while (true)
      {
        // When index reaches 0, the expected and observed values are compared; until then, the
        // code after this block advances the expected tail.
        if (NumberCompare.$Eq.apply2(index, Lit61) != Boolean.FALSE) {
          
          // The expected string is read in base 16 by string->number with radix Lit66, which is
          // 16: "22" gives 34 and "a2" gives 162.
          Object value1 = Interpreter.getSymbolProcedure(this.stringToNumberSymbol).apply2(Interpreter.getSymbolProcedure(this.carSymbol).apply1(expectedResult), Lit66);
          // caar of results is the list of observed strings for this test case.
          Object actualResult = Interpreter.getSymbolProcedure(this.caarSymbol).apply1(results);
          Object regIndex = reg;
          
          // Walks reg cdrs along the observed list, the same distance as along the expected list,
          // so position reg of both is compared; reg must be less than the length of both lists.
          while (NumberCompare.$Eq.apply2(regIndex, Lit61) == Boolean.FALSE)
          {
            Object nextResult = Interpreter.getSymbolProcedure(this.cdrSymbol).apply1(actualResult);
            regIndex = AddOp.$Mn.apply2(regIndex, Lit67);
            actualResult = nextResult;
          }

          // The observed string is read in base 16 as well.
          Object value2 = Interpreter.getSymbolProcedure(this.stringToNumberSymbol).apply2(Interpreter.getSymbolProcedure(this.carSymbol).apply1(actualResult), Lit66);
          // The check-result pair for this case is appended ahead of the result for the remaining
          // cases. With three test cases and reg 0, the list reads (differ0 index0 differ1 index1
          // differ2 index2), the layout createFixStackList reads with car, cadr, caddr, cadddr and
          // cddddr.
          return appendProc.apply2(checkResultProc.apply3(value1, value2, Interpreter.getSymbolProcedure(this.cadarSymbol).apply1(results)), 
              Interpreter.getSymbolProcedure(this.check$Mnreg).apply3(Interpreter.getSymbolProcedure(this.cdrSymbol).apply1(testCases), Interpreter.getSymbolProcedure(this.cdrSymbol).apply1(results), reg));
        }
        
        // Not yet at position reg: drop one expected element and count down by Lit67, which is 1.
        Object nextExpected = Interpreter.getSymbolProcedure(this.cdrSymbol).apply1(expectedResult);
        index = AddOp.$Mn.apply2(index, Lit67);
        expectedResult = nextExpected;
      }
    }
    
    return LList.Empty;
  }

  /**
   * Selectors 101 and 100 are dispatched in apply3 to checkResult and checkReg, which the module
   * body binds to check-result and check-reg.
   */
  final ModuleMethod checkResultMethod = new ModuleMethod(this, 101, null, 12291);
  final ModuleMethod checkRegMethod = new ModuleMethod(this, 100, null, 12291);
  public final ModuleMethod create$Mnfix$Mnstack$Mnlist = new ModuleMethod(this, 17, "create-fix-stack-list", 0);

  // Temporarily points the vector at 1e0/1e1 to the stub, probes the target with
  // test values to decide which fix-ups are needed, then restores the saved state.
  public Object createFixStackList () throws Throwable
  {
    // The adjustSpMethod and adjustPcMethod placed in the list below belong to this same frame
    // object, which also holds the saved sp and pc.
    atFileLevel$frame0 frame = new atFileLevel$frame0();
    frame.staticLink = this;

    actionDisplay(Lit68);

    actionNewline();

    // Every register, both flags, the stack pointer and the program counter are saved here and
    // written back at the end, because the flash writes and the probe below change target state.
    Object a = readRegisterA();
    Object b = readRegisterB();
    Object x = readRegisterX();
    Object s = readRegisterS();
    Object c = readCarry();
    Object hc = readHalfCarry();

    frame.sp = readRegisterSp();

    frame.pc = readProgramCounter();

    // The flash bytes at 0x1e0 and 0x1e1, the hex strings Lit69 and Lit70 (480 and 481), are saved
    // so they can be put back after the probe.
    Object highStubAddress = readFlash(Lit69);
    Object lowStubAddress = readFlash(Lit70);

    ((FirmCore) Interpreter.getSymbolValue(this.core)).setRefreshDisplay(false);
    try {
      // The stub address is split across the two bytes: arithmeticShift by -8 gives the high part,
      // so a stub at 0x1234 writes 0x12 to 0x1e0. The next line passes the full address value to
      // the core for 0x1e1.
      writeFlash(Lit69, numbers.arithmeticShift(IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getStubAddress()), -8));
      writeFlash(Lit70, IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getStubAddress()));

      // The core's saved VIS value is written to flash address 0xff, which is Lit71.
      writeFlash(Lit71, IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getSavedVIS()));

      // The list is emptied so that it ends up holding only the entries this probe selects.
      clearFixStackList();

      // Three test cases of five hex strings each; check-reg later compares position 0 of each
      // case with position 0 of what the target reported for it.
      Object test = MakeList.list$V(new Object[] { MakeList.list$V(new Object[] { Lit72, Lit73, Lit74, Lit75, Lit76 }), MakeList.list$V(new Object[] { Lit77, Lit78, Lit79, Lit80, Lit81 }), MakeList.list$V(new Object[] { Lit82, Lit83, Lit84, Lit85, Lit86 })});

      // getResults, defined on the frame, produces one entry per test case; the code below treats
      // each entry as a list whose second element is a stack list.
      Object checkResults = frame.getResults(test);

      // The results are stored in the Scheme variable results and read back from there at each
      // later use; the variable stays set after the method returns.
      this.resultsSymbol.set(checkResults);

      Object storedResults = Interpreter.getSymbolValue(this.resultsSymbol);

      // cadar gives the second element of the first result, which is the stack list for the first
      // test case; cadadr and the cadr of caddr below give the same for the second and third
      // cases.
      Object stack0 = Interpreter.getSymbolProcedure(this.cadarSymbol).apply1(storedResults);

      LList stackList0;

      try {
        // A stack that is not a list is reported as a WrongType naming length.
        stackList0 = (LList) stack0;
      } catch (ClassCastException cce) {
        throw WrongType.make(cce, "length", 0);
      } 
      Object stackLength0 = IntNum.make(lists.length(stackList0));

      Object stack1 = Interpreter.getSymbolProcedure(this.cadadrSymbol).apply1(Interpreter.getSymbolValue(this.resultsSymbol));

      LList stackList1;

      try {
        stackList1 = (LList) stack1;
      } catch (ClassCastException cce) {
        throw WrongType.make(cce, "length", 0);
      } 
      Object stackLength1 = IntNum.make(lists.length(stackList1));

      Object stack2 = Interpreter.getSymbolProcedure(this.cadrSymbol).apply1(Interpreter.getSymbolProcedure(this.caddrSymbol).apply1(Interpreter.getSymbolValue(this.resultsSymbol)));

      LList stackList2;

      try {
        stackList2 = (LList) stack2;
      } catch (ClassCastException cce) {
        throw WrongType.make(cce, "length", 0);
      } 
      Object stackLength2 = IntNum.make(lists.length(stackList2));

      // Entries are added only when all three stack lists have the same length; if any length
      // differs, the list stays empty and only the restore below runs.
      if (!(NumberCompare.$Eq.apply3(stackLength0, stackLength1, stackLength2) == Boolean.FALSE)) {
        // The data item for these two entries is a description string. Because addFixStackFunction
        // conses onto the front, fixStack runs the optional copy entry first, then the program
        // counter entry, then the stack pointer entry, the reverse of the calls here.
        addFixStackFunction(frame.adjustSpMethod, Lit88);

        addFixStackFunction(frame.adjustPcMethod, Lit90);

        // check-reg is called with register position 0 and returns six elements: a differs flag
        // and an index for each of the three cases.
        Object regResult0 = Interpreter.getSymbolProcedure(this.check$Mnreg).apply3(test, Interpreter.getSymbolValue(this.resultsSymbol), Lit61);

        // The copy entry is considered only when at least one of the three cases saw a different
        // value at position 0.
        if ((Interpreter.getSymbolProcedure(this.carSymbol).apply1(regResult0) != Boolean.FALSE) || (Interpreter.getSymbolProcedure(this.caddrSymbol).apply1(regResult0) != Boolean.FALSE) || (Interpreter.getSymbolProcedure(this.carSymbol).apply1(Interpreter.getSymbolProcedure(this.cddddrSymbol).apply1(regResult0)) != Boolean.FALSE)) {
          // list1, list2 and list3 are the index results: the second, fourth and sixth elements.
          Object list1 = Interpreter.getSymbolProcedure(this.cadrSymbol).apply1(regResult0);

          Object list2 = Interpreter.getSymbolProcedure(this.cadddrSymbol).apply1(regResult0);

          Object list3 = Interpreter.getSymbolProcedure(this.cadrSymbol).apply1(Interpreter.getSymbolProcedure(this.cddddrSymbol).apply1(regResult0));


          // tail walks list1 from the front. The first element that memv also finds in both list2
          // and list3 decides the entry, and later matches are ignored.
          Object tail = list1;

          // Find the first entry of list1 that is also in list2 and list3.
          while (true) {
            // A new frame per candidate holds that tail in l, so the copyRamToAMethod added below
            // belongs to the frame of the matching tail.
            atFileLevel$frame1 tailFrame = new atFileLevel$frame1();
            tailFrame.staticLink = frame;
            tailFrame.l = tail;

            // memv compares with eqv?, so integers match by value; its result is a tail of list2,
            // or #f.
            Object memvReturn_0 = lists.memv(Interpreter.getSymbolProcedure(this.carSymbol).apply1(tailFrame.l), list2);

            if (memvReturn_0 != Boolean.FALSE) {
              Object memvReturn_1 = lists.memv(Interpreter.getSymbolProcedure(this.carSymbol).apply1(tailFrame.l), list3);

              if (memvReturn_1 != Boolean.FALSE) {
                // The data item is Lit89, the IntNum 3; the loop stops at the first common entry.
                addFixStackFunction(tailFrame.copyRamToAMethod, Lit89);

                break;
              } 
            } 

            // Moves to the next element of list1 when the current one is missing from list2 or
            // list3.
            tail = Interpreter.getSymbolProcedure(this.cdrSymbol).apply1(tailFrame.l);
          }
        } 

      } 

      // The saved flash bytes go back first, while refresh is still off.
      writeFlash(Lit69, highStubAddress);

      writeFlash(Lit70, lowStubAddress);

      // The stack pointer is restored first because writeRegisterSp itself reads and rewrites the
      // other registers and the program counter; the writes after it then set those to the values
      // saved at the start.
      writeRegisterSp(frame.sp);

      writeProgramCounter(frame.pc);

      writeRegisterA(a);

      writeRegisterB(b);

      writeRegisterX(x);

      writeRegisterS(s);

      writeCarry(c);

      // The half-carry write is the last step, and its result is returned; the finally block then
      // sets the refresh flag to true, whatever it was on entry.
      return writeHalfCarry(hc);
    } finally {
      ((FirmCore) Interpreter.getSymbolValue(this.core)).setRefreshDisplay(true);
    } 
  }

  public final ModuleMethod clear$Mnwatches = new ModuleMethod(this, 16, "clear-watches", 0);

  /**
   * Prints on the user channel before the core clears the watches; loadObjectFile calls this after
   * each successful load.
   */
  public void clearWatches () throws Throwable
  {
    userDisplay(Lit91);
    userNewline();
    ((FirmCore) Interpreter.getSymbolValue(this.core)).clearWatches();
  }

  public final ModuleMethod select$Mnwatch = new ModuleMethod(this, 15, "select-watch", 0);

  /**
   * Hands the choice of a watch variable to the core after the user-channel message.
   */
  public void selectWatch () throws Throwable
  {
    userDisplay(Lit92);
    userNewline();
    ((FirmCore) Interpreter.getSymbolValue(this.core)).selectVariable();
  }

  public final ModuleMethod add$Mnwatch = new ModuleMethod(this, 99, "add-watch", 12291);

  /**
   * Adds a watch by name, with address and size read as hex ("80" and "2" give 128 and 2), then
   * refreshes only if the core is executing from flash. There is no exception handler here.
   */
  public Object addWatch (Object name, Object address, Object size) throws Throwable
  {
    address = parseValue(address);
    size = parseValue(size);
    verboseDisplay(Lit93);
    ((FirmCore) Interpreter.getSymbolValue(this.core)).addWatchVariable((name == null ? null : name.toString()), ((Number) address).intValue(), ((Number) size).intValue());

    verboseNewline();
    return isExecutingFromFlash() ? refresh() : Interpreter.voidObject;
  }

  public final ModuleMethod get$Mnbreak$Mnpoint = new ModuleMethod(this, 14, "get-break-point", 0);

  /**
   * Returns the core's user break point as an IntNum. loadObjectFile, resetToMonitor and
   * disassemble negate it through setBreakPoint, and clearBreakPoint stores a negative value.
   */
  public Object getBreakPoint () throws Throwable
  {
    verboseDisplay(Lit94);
    verboseNewline();
    try {
      Object value = IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getUserBreakPoint());
      verboseDisplay(Lit95);
      verboseDisplay(Utils.formatHexWord(((Number) value).intValue()));
      verboseNewline();
      return value;
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod set$Mnbreak$Mnpoint = new ModuleMethod(this, 58, "set-break-point", 4097);

  /**
   * The parsed address goes to the core unchecked, so negative values from those callers are
   * stored as given; refresh follows a successful set.
   */
  public Object setBreakPoint (Object address) throws Throwable
  {
    address = parseValue(address);
    verboseDisplay(Lit96);
    verboseDisplay(Utils.formatHexWord(((Number) address).intValue()));
    verboseNewline();
    try {
      ((FirmCore) Interpreter.getSymbolValue(this.core)).setUserBreakPoint(((Number) address).intValue());

      return refresh();
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod load$Mnobject$Mnfile = new ModuleMethod(this, 57, "load-object-file", 4097);

  // Runs the optional pre scripts, loads the file into flash and then runs the optional post scripts.
  public Object loadObjectFile (Object filename) throws Throwable
  {
    // Before the steps in the comment above, a non-negative break point is disabled when executing
    // from flash; after loading, resetToMonitor runs and the fix-stack list may be rebuilt.
    actionDisplay(Lit97);
    actionDisplay(filename);
    actionNewline();
    // null is checked first, so files.isFileExists is reached only with a non-null name; the error
    // path returns errorDisplay's result without touching the target.
    if (IsEqual.apply(null, filename) || !files.isFileExists(filename)) {
      return errorDisplay(Lit48);
    }
    File file = new File(filename.toString());

    if (((FirmCore) Interpreter.getSymbolValue(this.core)).getExeFlash())
    {

      // getBreakPoint returns the handler's result on failure, which is why integer? is tested
      // before the comparison.
      Object breakAddress = getBreakPoint();

      // A negative break point address disables the break point.
      if (Interpreter.getSymbolProcedure(this.integerPSymbol).apply1(breakAddress) != Boolean.FALSE
          && NumberCompare.$Gr$Eq.apply2(breakAddress, Lit61) != Boolean.FALSE) {

        // The break point is negated as 0 minus the address, so 0x120 becomes -288; a break point
        // at 0 stays 0, since 0 - 0 is 0.
        setBreakPoint(AddOp.$Mn.apply2(Lit61, breakAddress));

        actionDisplay(Lit98);

        actionNewline();
      } 

    }

    // The path is Utils's home directory for user.dir, plus Lit99 "/", plus Lit100
    // "default-pre.scm". The script is loaded only if the file exists, and the path is built
    // twice: once to test and once to load.
    boolean scriptExists = files.isFileExists(Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Utils.getNiceMonHomeDir(System.getProperty("user.dir")), Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Lit99, Lit100)));

    if (scriptExists) {

      load.load.apply1(Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Utils.getNiceMonHomeDir(System.getProperty("user.dir")), Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Lit99, Lit100)));
    }

    // Next comes the user pre script, Lit101, from the same directory.
    scriptExists = files.isFileExists(Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Utils.getNiceMonHomeDir(System.getProperty("user.dir")), Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Lit99, Lit101)));

    if (scriptExists) {

      load.load.apply1(Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Utils.getNiceMonHomeDir(System.getProperty("user.dir")), Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Lit99, Lit101)));
    }

    // The per-file pre script is the object file's own name with Lit102 appended: "prog.hex" looks
    // for "prog.hex-pre.scm".
    Object scriptName = Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(filename, Lit102);

    scriptExists = files.isFileExists(scriptName);

    if (scriptExists) {

      load.load.apply1(scriptName);
    } 


    // The pre scripts have all run before any reset or erase; resetToBootRom acts only when the
    // core is executing from flash.
    resetToBootRom();

    eraseFlash();

    // The fix-stack list is emptied before the load, so entries from a previous object file do not
    // run against this one; createFixStackList below may refill it.
    clearFixStackList();

    Object optionValue = readFlash(Lit43);

    // Loading continues only when the byte at 65535 reads 0 after the erase; otherwise, the error
    // message is returned and no post script runs.
    if (IsEqual.apply(optionValue, Lit61)) {

      try {
        ((FirmCore) Interpreter.getSymbolValue(this.core)).loadFile(file);
      } catch (TargetStateException exception) {
        targetStateExceptionHandler(exception);
      } 

      // Watches are dropped after the new file is in flash.
      clearWatches();

      // resetToMonitor needs the stub loaded; without it, resetToMonitor prints a message and
      // returns, and the steps below still run.
      resetToMonitor();

      // Lit103 is "00ff", address 255. When the byte there differs from the core's VIS instruction
      // value, createFixStackList probes the target and builds the list.
      Object vis = readFlash(Lit103);

      if (NumberCompare.$Eq.apply2(vis, IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getVISInstruction())) == Boolean.FALSE) {

        createFixStackList();
      } 

      // stop refreshes only when the core was not running.
      stop();

      // The post scripts mirror the pre scripts: default-post.scm, then user-default-post.scm,
      // then the file's own name with Lit106 appended.
      scriptName = Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Utils.getNiceMonHomeDir(System.getProperty("user.dir")), Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Lit99, Lit104));

      scriptExists = files.isFileExists(scriptName);

      if (scriptExists) {

        load.load.apply1(scriptName);
      }

      scriptName = Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Utils.getNiceMonHomeDir(System.getProperty("user.dir")), Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Lit99, Lit105));

      scriptExists = files.isFileExists(scriptName);

      if (scriptExists) {

        load.load.apply1(scriptName);
      }

      scriptName = Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(filename, Lit106);

      scriptExists = files.isFileExists(scriptName);

      // The method returns the result of loading the per-file post script, or void when that
      // script is absent.
      return scriptExists ? load.load.apply1(scriptName) : Interpreter.voidObject;

    }
    return errorDisplay(Lit63);
  }

  public final ModuleMethod unload$Mnobject$Mnfile = new ModuleMethod(this, 13, "unload-object-file", 0);

  /**
   * Asks the core to unload the object file; no flash write is made here.
   */
  public Object unloadObjectFile () throws Throwable
  {
    verboseDisplay(Lit107);
    ((FirmCore) Interpreter.getSymbolValue(this.core)).unloadFile();
    return verboseNewline();
  }

  public final ModuleMethod executing$Mnfrom$Mnflash$Qu = new ModuleMethod(this, 12, "executing-from-flash?", 0);

  /**
   * Plain read of a core flag, boxed as Boolean by apply0; addWatch branches on it, while
   * loadObjectFile and resetToBootRom ask the core directly.
   */
  public boolean isExecutingFromFlash ()
  {
    return ((FirmCore) Interpreter.getSymbolValue(this.core)).getExeFlash();
  }

  public final ModuleMethod running$Qu = new ModuleMethod(this, 11, "running?", 0);

  public boolean isRunning ()
  {
    return ((FirmCore) Interpreter.getSymbolValue(this.core)).getRunning();
  }

  public final ModuleMethod stepping = new ModuleMethod(this, 10, "stepping", 0);

  public boolean stepping ()
  {
    return ((FirmCore) Interpreter.getSymbolValue(this.core)).getStepping();
  }

  public final ModuleMethod reset$Mnto$Mnmonitor = new ModuleMethod(this, 9, "reset-to-monitor", 0);

  // Writes the stub entry into flash addresses 0-2, resets into it and then
  // puts the saved bytes back, keeping a user break point in that range out of the way.
  public Object resetToMonitor () throws Throwable
  {
    ((FirmCore) Interpreter.getSymbolValue(this.core)).checkStatus();

    // Without a loaded stub nothing is written; the message below is printed and no refresh runs.
    if (((FirmCore) Interpreter.getSymbolValue(this.core)).getStubLoaded() == true) {

      ((FirmCore) Interpreter.getSymbolValue(this.core)).setRefreshDisplay(false);
      try {
        // Lit108 is the hex string "ad", written to flash address 0; bytes 1 and 2 get the high
        // part of the stub address and the full address value, as in createFixStackList.
        writeFlash(Lit61, Lit108);

        writeFlash(Lit67, numbers.arithmeticShift(IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getStubAddress()), -8));

        writeFlash(Lit87, IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getStubAddress()));

        // Without the FLEX flag, the option byte at 65535 is set to Lit23, the IntNum 7, and read
        // back before the reset; with the flag set, this write is skipped.
        if (((FirmCore) Interpreter.getSymbolValue(this.core)).getFlexSet() != true) {

          writeFlash(Lit43, Lit23);

          readFlash(Lit43);
        } 

        // reset runs with the refresh flag off, so the refresh at its end does nothing.
        reset();

        // After the reset, the option byte is set to 6, the same value resetToBootRom writes, and
        // read back.
        writeFlash(Lit43, Lit53);

        readFlash(Lit43);

        Object userBreakPoint = getBreakPoint();

        // A user break point at 0, 1 or 2 lies on the bytes about to be rewritten, so it is
        // negated with setBreakPoint first: a break point at 2 is stored as -2 while the saved
        // bytes go back, and one at 0 stays 0.
        Object breakInRange = NumberCompare.$Eq.apply2(userBreakPoint, Lit61) != Boolean.FALSE ? Boolean.TRUE : NumberCompare.$Eq.apply2(userBreakPoint, Lit67) != Boolean.FALSE ? Boolean.TRUE : NumberCompare.$Eq.apply2(userBreakPoint, Lit87) != Boolean.FALSE ? Boolean.TRUE : Boolean.FALSE;


        if (!(breakInRange == Boolean.FALSE)) {

          setBreakPoint(AddOp.$Mn.apply2(Lit61, userBreakPoint));
        }

        // getSaved0 to getSaved2 are the core's copies of the original bytes 0 to 2, written back
        // over the stub entry.
        writeFlash(Lit61, IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getSaved0()));

        writeFlash(Lit67, IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getSaved1()));

        writeFlash(Lit87, IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getSaved2()));

        // Repeats the test above on the same userBreakPoint, so the original value is restored
        // exactly when it was negated.
        Object breakStillInRange = NumberCompare.$Eq.apply2(userBreakPoint, Lit61) != Boolean.FALSE ? Boolean.TRUE : NumberCompare.$Eq.apply2(userBreakPoint, Lit67) != Boolean.FALSE ? Boolean.TRUE : NumberCompare.$Eq.apply2(userBreakPoint, Lit87) != Boolean.FALSE ? Boolean.TRUE : Boolean.FALSE;


        if (!(breakStillInRange == Boolean.FALSE)) {

          setBreakPoint(userBreakPoint);
        }

        // The program counter is set to 0 last; then the finally block turns refresh on and one
        // refresh runs.
        writeProgramCounter(Lit61);

      } finally {
        ((FirmCore) Interpreter.getSymbolValue(this.core)).setRefreshDisplay(true);
      } 

      return refresh();

    }
    actionDisplay(Lit109);
    return actionNewline();
  }

  public final ModuleMethod stop = new ModuleMethod(this, 8, "stop", 0);

  /**
   * Stops the core in either case. When the core reported running, it returns void without
   * refresh; otherwise, refresh follows the stop.
   */
  public Object stop () throws Throwable
  {
    actionDisplay(Lit110);
    actionNewline();
    try {
      if (isRunning()) {

        ((FirmCore) Interpreter.getSymbolValue(this.core)).stop();

        return Interpreter.voidObject;

      } 

      ((FirmCore) Interpreter.getSymbolValue(this.core)).stop();

      return refresh();
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod run = new ModuleMethod(this, 7, "run", 0);

  /**
   * When the core already reports running, this only prints Lit112; otherwise it starts the core,
   * runs the fix-stack list and refreshes.
   */
  public Object runTarget () throws Throwable
  {
    Object result;
    actionDisplay(Lit111);
    actionNewline();

    if (isRunning()) {

      return verboseDisplay(Lit112);

    } 

    try {

      ((FirmCore) Interpreter.getSymbolValue(this.core)).run();

      // fixStack runs straight after core.run returns, with refresh off, before the single refresh
      // below.
      fixStack();

      result = refresh();

      return result;
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod step = new ModuleMethod(this, 6, "step", 0);

  /**
   * One step, then the fix-stack list, then refresh; a TargetStateException from core.step skips
   * the other two.
   */
  public Object step () throws Throwable
  {
    actionDisplay(Lit113);
    actionNewline();
    try {
      ((FirmCore) Interpreter.getSymbolValue(this.core)).step();

      fixStack();

      return refresh();
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod mstep = new ModuleMethod(this, 56, "mstep", 4097);

  /**
   * Steps n times by recursion, one level per step: n of 3 steps once and recurses with 2, 1 and
   * 0. n is not passed through parseValue, so it must already be a number, and any n of 0 or less
   * does nothing.
   */
  public Object mstep (Object n) throws Throwable
  {
    if (NumberCompare.$Gr.apply2(n, Lit61) != Boolean.FALSE) {

      step();

      return mstep(AddOp.$Mn.apply2(n, Lit67));

    } 

    return Interpreter.voidObject;
  }

  public final ModuleMethod clear$Mnbreak$Mnpoint = new ModuleMethod(this, 5, "clear-break-point", 0);

  /**
   * Lit115 comes from IntNum.make(0xffff0000), and Java reads that literal as the int -65536, so
   * the stored break point is negative and loadObjectFile's non-negative test leaves it alone.
   */
  public Object clearBreakPoint () throws Throwable
  {
    actionDisplay(Lit114);
    actionNewline();
    try {
      // The impossible address 0xffff0000 means no break point, so toggling can't make it one.
      return setBreakPoint(Lit115);
    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  public final ModuleMethod get$Mnobject$Mnsource = new ModuleMethod(this, 55, "get-object-source", 4097);

  /**
   * Maps a flash address, given as a hex string or a number, to a source line through the core's
   * debug information and wraps the line as an IntNum.
   */
  public IntNum getObjectSource (Object address) throws Throwable
  {
    address = parseValue(address);

    verboseDisplay(Lit116);
    verboseDisplay(address);
    verboseNewline();
    return IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).debugInfo.getLineNumber(((Number) address).intValue()));
  }

  public final ModuleMethod get$Mnobject$Mnaddress = new ModuleMethod(this, 94, "get-object-address", 8194);

  /**
   * Finds the file's number in the debug information and then the address for the given line in
   * that file.
   */
  public Object getObjectAddress (Object filename, Object lineno) throws Throwable
  {
    verboseDisplay(Lit117);
    verboseDisplay(filename);
    verboseDisplay(Lit118);
    verboseDisplay(lineno);
    verboseNewline();
    DebugInfo debugInfo = ((FirmCore) Interpreter.getSymbolValue(this.core)).debugInfo;
    // lineno is not passed through parseValue, so it must already be a Number for this cast.
    return IntNum.make(debugInfo.getAddress(debugInfo.getFileNumber(filename.toString()), ((Number) lineno).intValue()));
  }

  public final ModuleMethod get$Mnsource$Mnfile$Mnlist = new ModuleMethod(this, 4, "get-source-file-list", 0);

  /**
   * Walks the debug file list from its head and stops at the first null node or null file name. It
   * returns the names as a Scheme list of strings in list order, or the empty list when there are
   * no files.
   */
  public Object getSourceFileList () throws Throwable
  {
    verboseDisplay(Lit119);
    verboseNewline();
    Vector names = new Vector();
    for (DebugInfo.FileList files = ((FirmCore) Interpreter.getSymbolValue(this.core)).debugInfo.fileList; files != null && files.fileName != null; files = files.next)
      names.addElement(new FString(files.fileName));
    // LList.makeList builds the Scheme list from the array, starting at index 0.
    return LList.makeList(names.toArray(), 0);
  }

  public final ModuleMethod get$Mnsymbol$Mnlist = new ModuleMethod(this, 54, "get-symbol-list", 4097);

  /**
   * Collects the names of every symbol at the parsed address across all debug files, in file order
   * and then symbol order. One address can give several names, and the result is the empty list
   * when none match.
   */
  public Object getSymbolList (Object address) throws Throwable
  {
    address = parseValue(address);
    verboseDisplay(Lit120);
    verboseDisplay(address);
    verboseNewline();
    Vector names = new Vector();
    // The outer walk stops only at a null node, while each symbol walk also stops at the first
    // entry with a null name.
    for (DebugInfo.FileList files = ((FirmCore) Interpreter.getSymbolValue(this.core)).debugInfo.fileList; files != null; files = files.next)
      for (DebugInfo.SymbolList symbols = files.symbolList; symbols != null && symbols.name != null; symbols = symbols.next)
        if (symbols.address == ((Number) address).intValue())
          names.addElement(new FString(symbols.name));
    return LList.makeList(names.toArray(), 0);
  }

  public final ModuleMethod get$Mnsymbol$Mninformation = new ModuleMethod(this, 53, "get-symbol-information", 4097);

  /**
   * Returns (address size) as IntNums for the first symbol, in file order, whose name equals the
   * string form of name, or #f when none does.
   */
  public Object getSymbolInformation (Object name) throws Throwable
  {
    verboseDisplay(Lit121);
    verboseDisplay(name);
    verboseNewline();
    for (DebugInfo.FileList files = ((FirmCore) Interpreter.getSymbolValue(this.core)).debugInfo.fileList; files != null; files = files.next)
      for (DebugInfo.SymbolList symbols = files.symbolList; symbols != null && symbols.name != null; symbols = symbols.next)
        if (symbols.name.equals(name.toString()))
          return MakeList.list$V(new Object[] { IntNum.make(symbols.address), IntNum.make(symbols.size) });
    return Boolean.FALSE;
  }

  public final ModuleMethod default$Mnprompter = new ModuleMethod(this, 52, "default-prompter", 4097);

  /**
   * Builds the REPL prompt from the port's read state and line number. A newline state gives Lit1;
   * a space state uses the prefix Lit124; any other state character c gives the prefix "#|" c
   * "---:". The prefix is followed by the line number and "|# ".
   */
  public Object defaultPrompter (Object port) throws Throwable
  {
    Object state = Char.make(ports.inputPortReadState(port));
    // Lit122 is Char 10, the newline character, and Lit123 is Char 32, the space.
    if (characters.isChar$Eq((Char)state, Lit122))
      return Lit1;
    Procedure stringAppend = Interpreter.getSymbolProcedure(this.stringAppendSymbol);
    Object prefix = characters.isChar$Eq((Char)state, Lit123) ? Lit124 : Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply3(Lit125, strings.makeString(1, state), Lit126);

    Object inputPortLine = Interpreter.getSymbolProcedure(this.inputPortLineNumberSymbol).apply1(port);

    // number->string prints the line number in decimal.
    return stringAppend.apply3(prefix, numbers.number$To$String((Numeric)inputPortLine), Lit127);
  }

  public final ModuleMethod dump = new ModuleMethod(this, 93, "dump", 8194);

  // Prints count lines of 16 flash bytes each, starting at address.
  public Object dump (Object address, Object n) throws Throwable
  {
    // Both arguments go through parseValue, so (dump "100" "2") prints two lines, for 0x100 and
    // 0x110.
    address = parseValue(address);
    n = parseValue(n);
    // n reaching 0 ends the recursion, so n lines take n+1 calls.
    if (IsEqual.apply(n, Lit61)) {
      return Interpreter.voidObject;
    }
    // Each line starts with a newline, then the address formatted as a hex word.
    userNewline();

    userDisplay(Utils.formatHexWord(((Number) address).intValue()));

    userDisplay(Lit128);

    // Each byte comes from readFlash at the address plus an offset from 0 to 15; readFlash also
    // prints on the verbose channel.
    userDisplay(Utils.formatHexByte(((Number) readFlash(AddOp.$Pl.apply2(address, Lit61))).intValue()));

    userDisplay(Lit128);

    userDisplay(Utils.formatHexByte(((Number) readFlash(AddOp.$Pl.apply2(address, Lit67))).intValue()));

    userDisplay(Lit128);

    userDisplay(Utils.formatHexByte(((Number) readFlash(AddOp.$Pl.apply2(address, Lit87))).intValue()));

    userDisplay(Lit128);

    userDisplay(Utils.formatHexByte(((Number) readFlash(AddOp.$Pl.apply2(address, Lit89))).intValue()));

    userDisplay(Lit128);

    userDisplay(Utils.formatHexByte(((Number) readFlash(AddOp.$Pl.apply2(address, Lit129))).intValue()));

    userDisplay(Lit128);

    userDisplay(Utils.formatHexByte(((Number) readFlash(AddOp.$Pl.apply2(address, Lit130))).intValue()));

    userDisplay(Lit128);

    userDisplay(Utils.formatHexByte(((Number) readFlash(AddOp.$Pl.apply2(address, Lit131))).intValue()));

    userDisplay(Lit128);

    userDisplay(Utils.formatHexByte(((Number) readFlash(AddOp.$Pl.apply2(address, Lit23))).intValue()));

    // Lit132, a dash, separates the eighth and ninth bytes instead of a space, splitting the line
    // into two groups of eight.
    userDisplay(Lit132);

    userDisplay(Utils.formatHexByte(((Number) readFlash(AddOp.$Pl.apply2(address, Lit133))).intValue()));

    userDisplay(Lit128);

    userDisplay(Utils.formatHexByte(((Number) readFlash(AddOp.$Pl.apply2(address, Lit134))).intValue()));

    userDisplay(Lit128);

    userDisplay(Utils.formatHexByte(((Number) readFlash(AddOp.$Pl.apply2(address, Lit135))).intValue()));

    userDisplay(Lit128);

    userDisplay(Utils.formatHexByte(((Number) readFlash(AddOp.$Pl.apply2(address, Lit136))).intValue()));

    userDisplay(Lit128);

    userDisplay(Utils.formatHexByte(((Number) readFlash(AddOp.$Pl.apply2(address, Lit137))).intValue()));

    userDisplay(Lit128);

    userDisplay(Utils.formatHexByte(((Number) readFlash(AddOp.$Pl.apply2(address, Lit138))).intValue()));

    userDisplay(Lit128);

    userDisplay(Utils.formatHexByte(((Number) readFlash(AddOp.$Pl.apply2(address, Lit139))).intValue()));

    userDisplay(Lit128);

    userDisplay(Utils.formatHexByte(((Number) readFlash(AddOp.$Pl.apply2(address, Lit140))).intValue()));

    // Recurses with the address advanced by Lit66, which is 16, and n reduced by 1; these are
    // numbers now, so parseValue leaves them alone.
    return dump(AddOp.$Pl.apply2(address, Lit66), AddOp.$Mn.apply2(n, Lit67));
  }

  public final ModuleMethod disassemble = new ModuleMethod(this, 92, "disassemble", 8194);

  // Decodes instructions by moving the program counter, then restores it.
  public Object disassemble (Object address, Object lines) throws Throwable
  {
    // Saves the user break point and the program counter, then moves the program counter to
    // address. It prints lines entries, each the program counter as a hex word, two spaces and
    // core.decode(), and puts the program counter back when the count reaches 0.
    try {
      address = parseValue(address);
      lines = parseValue(lines);
      // The break point is read straight from the core rather than through getBreakPoint, so a
      // TargetStateException here goes to the handler before the program counter has moved.
      Object breakAddress = IntNum.make(((FirmCore) Interpreter.getSymbolValue(this.core)).getUserBreakPoint());

      Object progCtr = readProgramCounter();

      // Nothing in the loop writes the program counter again until the end, so the address shown
      // on each line comes from readProgramCounter after the previous decode.
      writeProgramCounter(address);

      while (true) {

        // lines is compared only with 0 by =, so the parsed count must be a non-negative integer
        // for the loop to end.
        if (NumberCompare.$Eq.apply2(lines, Lit61) != Boolean.FALSE) {

          return writeProgramCounter(progCtr);
        }

        // When the current program counter equals the break point, the break point is negated
        // around the decode and restored right after; a break point at 0x200 is stored as -512
        // during that line.
        boolean disabledBreak = NumberCompare.$Eq.apply2(breakAddress, readProgramCounter()) != Boolean.FALSE;

        if (disabledBreak) {

          setBreakPoint(AddOp.$Mn.apply2(Lit61, breakAddress));

        }

        userNewline();

        userDisplay(Utils.formatHexWord(((Number) readProgramCounter()).intValue()));

        userDisplay(Lit141);

        // core.decode() supplies the text displayed for the instruction at the current program
        // counter.
        userDisplay(((FirmCore) Interpreter.getSymbolValue(this.core)).decode());

        if (disabledBreak) {

          setBreakPoint(breakAddress);

        }

        // Counts down by one per printed line.
        lines = AddOp.$Mn.apply2(lines, Lit67);

      } 

    } catch (TargetStateException exception) {
      return targetStateExceptionHandler(exception);
    } 
  }

  // Rethrows a checked exception unchanged without declaring it; T is inferred as RuntimeException.
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
  {
    // Callers write throw rethrow(ex) so the compiler treats the path as ending, although the
    // cast-and-throw here never returns normally.
    throw (T) thrown;
  }

  /**
   * Dispatches the procedures that take no arguments; the case labels are the selectors of the
   * ModuleMethods with argument count 0. Void methods return Interpreter.voidObject, int results
   * are boxed as IntNum, and booleans become Boolean.TRUE or Boolean.FALSE.
   */
  public Object apply0 (ModuleMethod method)
  {
    try {
    switch (method.selector)
    {
    case 51:
      exit();
      return Interpreter.voidObject;
    case 50:
      return userNewline();

    case 49:
      return actionNewline();

    case 48:
      return errorNewline();

    case 47:
      return verboseNewline();

    case 46:
      commandLineNewline();
      return Interpreter.voidObject;

    case 45:
      verbose();
      return Interpreter.voidObject;

    case 44:
      return refresh();

    case 43:
      return readProgramCounter();

    case 42:
      return readRegisterA();

    case 41:
      return readRegisterB();

    case 40:
      return readRegisterX();

    case 39:
      return readRegisterS();

    case 38:
      return readRegisterSp();

    case 37:
      return readCarry();

    case 36:
      return readHalfCarry();

    case 35:
      return getVisAddress();

    case 34:
      return setClock();

    case 33:
      return IntNum.make(selectFlashProgramOption());

    case 32:
      return IntNum.make(selectOperatingFrequency());

    case 31:
      return IntNum.make(selectFlashSize());

    case 30:
      return IntNum.make(selectFlashPageSize());

    case 29:
      return IntNum.make(selectRamPages());

    case 28:
      return IntNum.make(selectPinStateDelay());

    case 27:
      return IntNum.make(selectParallelPortAddress());

    case 26:
      return readOptionRegister();

    case 25:
      return eraseFlash();

    case 24:
      return reset();

    case 23:
      return resetToBootRom();

    case 22:
      return resetToUserApplication();

    case 21:
      return selectObjectFile();

    case 20:
      return selectScriptFile();

    case 19:
      return fixStack();

    case 18:
      clearFixStackList();
      return Interpreter.voidObject;

    case 17:
      return createFixStackList();

    case 16:
      clearWatches();
      return Interpreter.voidObject;

    case 15:
      selectWatch();
      return Interpreter.voidObject;

    case 14:
      return getBreakPoint();

    case 13:
      return unloadObjectFile();

    case 12:
      return isExecutingFromFlash() ? Boolean.TRUE : Boolean.FALSE;

    case 11:
      return isRunning() ? Boolean.TRUE : Boolean.FALSE;

    case 10:
      return stepping() ? Boolean.TRUE : Boolean.FALSE;

    case 9:
      return resetToMonitor();

    case 8:
      return stop();

    case 7:
      return runTarget();

    case 6:
      return step();

    case 5:
      return clearBreakPoint();

    case 4:
      return getSourceFileList();
    }
    // An unknown selector falls through to ModuleBody's own handling.
    return super.apply0(method);
    } catch (Throwable ex) {
      // Any Throwable, checked or not, is rethrown unchanged through rethrow, since apply0 cannot
      // declare throws Throwable.
      throw rethrow(ex);
    }
  }

  /**
   * Dispatches the one-argument procedures, selectors 52 to 91. Arguments arrive as raw Scheme
   * values, and the methods that take addresses or values call parseValue themselves.
   */
  public Object apply1 (ModuleMethod method, Object arg1)
  {
    try {
    switch (method.selector)
    {
    case 91:
      return userDisplay(arg1);

    case 90:
      return actionDisplay(arg1);

    case 89:
      return errorDisplay(arg1);

    case 88:
      return verboseDisplay(arg1);

    case 87:
      commandLineDisplay(arg1);
      return Interpreter.voidObject;

    case 86:
      return targetStateExceptionHandler(arg1);

    case 85:
      return parseValue(arg1);

    case 84:
      return executeFunctionList(arg1);

    case 83:
      return readFlash(arg1);

    case 82:
      return readRam(arg1);

    case 81:
      return writeProgramCounter(arg1);

    case 80:
      return writeRegisterA(arg1);

    case 79:
      return writeRegisterB(arg1);

    case 78:
      return writeRegisterX(arg1);

    case 77:
      return writeRegisterS(arg1);

    case 76:
      return writeRegisterSp(arg1);

    case 75:
      return writeCarry(arg1);

    case 74:
      return writeHalfCarry(arg1);

    case 73:
      return setVisAddress(arg1);

    case 72:
      return setPortAddress(arg1);

    case 71:
      return setFlashProgramOption(arg1);

    case 70:
      return setOperatingFrequency(arg1);

    case 69:
      return setFlashSize(arg1);

    case 68:
      return setFlashPageSize(arg1);

    case 67:
      return setRamPages(arg1);

    case 66:
      return setPinStateDelay(arg1);

    case 65:
      return setParallelPortAddress(arg1);

    case 64:
      return writeOptionRegister(arg1);

    case 63:
      return eraseFlashPage(arg1);

    case 62:
      return setStub(arg1);

    case 61:
      return verifyProgram(arg1);

    case 60:
      return flashProgram(arg1);

    case 59:
      return commandLineLoadObjectFile(arg1);

    case 58:
      return setBreakPoint(arg1);

    case 57:
      return loadObjectFile(arg1);

    case 56:
      return mstep(arg1);

    case 55:
      return getObjectSource(arg1);

    case 54:
      return getSymbolList(arg1);

    case 53:
      return getSymbolInformation(arg1);

    case 52:
      return defaultPrompter(arg1);
    }
    return super.apply1(method, arg1);
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  /**
   * Dispatches the two-argument procedures, selectors 92 to 98, with the same rethrow wrapping.
   */
  public Object apply2 (ModuleMethod method, Object arg1, Object arg2)
  {
    try {
    switch (method.selector)
    {
    case 98:
      addRefreshFunction(arg1, arg2);
      return Interpreter.voidObject;
    case 97:
      return writeFlash(arg1, arg2);
    case 96:
      return writeRam(arg1, arg2);
    case 95:
      addFixStackFunction(arg1, arg2);
      return Interpreter.voidObject;
    case 94:
      return getObjectAddress(arg1, arg2);
    case 93:
      return dump(arg1, arg2);
    case 92:
      return disassemble(arg1, arg2);
    }
    return super.apply2(method, arg1, arg2);
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  /**
   * Dispatches the three-argument procedures: 101 and 100 are the unnamed methods bound to
   * check-result and check-reg, and 99 is add-watch.
   */
  public Object apply3 (ModuleMethod method, Object arg1, Object arg2, Object arg3)
  {
    try {
    switch (method.selector)
    {
    case 101:
      return checkResult(arg1, arg2, arg3);

    case 100:
      return checkReg(arg1, arg2, arg3);

    case 99:
      return addWatch(arg1, arg2, arg3);
    }

    return super.apply3(method, arg1, arg2, arg3);
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  /**
   * Runs after the field initialisers have created every ModuleMethod and the caarSymbol group.
   * These symbols are taken from the environment current when the module is instantiated, and the
   * module body sets their values later.
   */
  public atFileLevel()
  {
    this.core = Environment.getCurrent().getSymbol("core");

    this.refresh$Mnlist = Environment.getCurrent().getSymbol("refresh-list");

    this.last$Mnerror$Mnmessage = Environment.getCurrent().getSymbol("last-error-message");

    this.fix$Mnstack$Mnlist = Environment.getCurrent().getSymbol("fix-stack-list");

    // check-result and check-reg get their values only when the module body runs, so checkReg
    // cannot be used before then.
    this.check$Mnresult = Environment.getCurrent().getSymbol("check-result");

    this.check$Mnreg = Environment.getCurrent().getSymbol("check-reg");
  }

  /**
   * Reports 0 for the module itself; the argument counts of the procedures are in the ModuleMethod
   * constructors.
   */
  public int numArgs() {
    return 0; } 
  public final Symbol check$Mnresult;
  public final Symbol check$Mnreg;

  /**
   * Constants filled by the static block at the end. The string constants that name addresses or
   * values are hex text for parseValue; the rest are messages or file names.
   */
  static final FString Lit0;
  static final FString Lit1;
  static final FString Lit2;
  static final FString Lit3;
  static final FString Lit4;
  static final FString Lit5;
  static final FString Lit6;
  static final FString Lit7;
  static final FString Lit8;
  static final FString Lit9;
  static final FString Lit10;
  static final FString Lit11;
  static final FString Lit12;
  static final FString Lit13;
  static final FString Lit14;
  static final FString Lit15;
  static final FString Lit16;
  static final FString Lit17;
  static final FString Lit18;
  static final FString Lit19;
  static final FString Lit20;
  static final FString Lit21;
  static final FString Lit22;
  static final IntNum Lit23;
  static final FString Lit24;
  static final FString Lit25;
  static final FString Lit26;
  static final FString Lit27;
  static final FString Lit28;
  static final FString Lit29;
  static final FString Lit30;
  static final FString Lit31;
  static final FString Lit32;
  static final FString Lit33;
  static final FString Lit34;
  static final FString Lit35;
  static final FString Lit36;
  static final FString Lit37;
  static final FString Lit38;
  static final FString Lit39;
  static final FString Lit40;
  static final FString Lit41;
  static final FString Lit42;
  static final FString Lit43;
  static final FString Lit44;
  static final FString Lit45;
  static final FString Lit46;
  static final FString Lit47;
  static final FString Lit48;
  static final FString Lit49;
  static final FString Lit50;
  static final FString Lit51;
  static final FString Lit52;
  static final FString Lit53;
  static final FString Lit54;
  static final FString Lit55;
  static final FString Lit56;
  static final FString Lit57;
  static final FString Lit58;
  static final FString Lit59;
  static final FString Lit60;
  static final IntNum Lit61;
  static final FString Lit62;
  static final FString Lit63;
  static final FString Lit64;
  static final FString Lit65;
  static final IntNum Lit66;
  static final IntNum Lit67;
  static final FString Lit68;
  static final FString Lit69;
  static final FString Lit70;
  static final FString Lit71;
  static final FString Lit72;
  static final FString Lit73;
  static final FString Lit74;
  static final FString Lit75;
  static final FString Lit76;
  static final FString Lit77;
  static final FString Lit78;
  static final FString Lit79;
  static final FString Lit80;
  static final FString Lit81;
  static final FString Lit82;
  static final FString Lit83;
  static final FString Lit84;
  static final FString Lit85;
  static final FString Lit86;
  static final IntNum Lit87;
  static final FString Lit88;
  static final IntNum Lit89;
  static final FString Lit90;
  static final FString Lit91;
  static final FString Lit92;
  static final FString Lit93;
  static final FString Lit94;
  static final FString Lit95;
  static final FString Lit96;
  static final FString Lit97;
  static final FString Lit98;
  static final FString Lit99;
  static final FString Lit100;
  static final FString Lit101;
  static final FString Lit102;
  static final FString Lit103;
  static final FString Lit104;
  static final FString Lit105;
  static final FString Lit106;
  static final FString Lit107;
  static final FString Lit108;
  static final FString Lit109;
  static final FString Lit110;
  static final FString Lit111;
  static final FString Lit112;
  static final FString Lit113;
  static final FString Lit114;
  static final IntNum Lit115;
  static final FString Lit116;
  static final FString Lit117;
  static final FString Lit118;
  static final FString Lit119;
  static final FString Lit120;
  static final FString Lit121;
  static final Char Lit122;
  static final Char Lit123;
  static final FString Lit124;
  static final FString Lit125;
  static final FString Lit126;
  static final FString Lit127;
  static final FString Lit128;
  static final IntNum Lit129;
  static final IntNum Lit130;
  static final IntNum Lit131;
  static final FString Lit132;
  static final IntNum Lit133;
  static final IntNum Lit134;
  static final IntNum Lit135;
  static final IntNum Lit136;
  static final IntNum Lit137;
  static final IntNum Lit138;
  static final IntNum Lit139;
  static final IntNum Lit140;
  static final FString Lit141;
  static final FString Lit142;
  static final FString Lit143;

  // Module body: creates the core, resets the lists and loads the default scripts if present.
  public final void apply(CallContext ctx) { try {

    // Runs once when the module is loaded; core and the lists are set before the scripts at the
    // end are loaded, so those scripts run with them in place.
    this.core.set(new FirmCore());

    this.refresh$Mnlist.set(LList.Empty);

    // last-error-message starts as Lit5 and keeps that text until the first TargetStateException.
    this.last$Mnerror$Mnmessage.set(Lit5);

    this.fix$Mnstack$Mnlist.set(LList.Empty);

    // checkReg finds both check-result and itself through these variables, so they must be bound
    // before createFixStackList runs.
    this.check$Mnresult.set(this.checkResultMethod);

    this.check$Mnreg.set(this.checkRegMethod);

    // The default script path is the home directory, plus "/", plus Lit142; load.load is set as
    // ctx.proc with that path as its argument, and runUntilDone runs it to completion before the
    // next check.
    Object defaultScript = Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Utils.getNiceMonHomeDir(System.getProperty("user.dir")), Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Lit99, Lit142));

    if (files.isFileExists(defaultScript)) {
      ctx.setArgs(defaultScript);

      ctx.proc = load.load;
      ctx.runUntilDone();
    }

    Object userDefaultScript = Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Utils.getNiceMonHomeDir(System.getProperty("user.dir")), Interpreter.getSymbolProcedure(this.stringAppendSymbol).apply2(Lit99, Lit143));

    // The user default script, Lit143, loads after the default one, so its definitions replace any
    // of the same names.
    if (files.isFileExists(userDefaultScript)) {
      ctx.setArgs(userDefaultScript);

      ctx.proc = load.load;
      ctx.runUntilDone();
    }
    } catch (Throwable ex) {
      // A failure in either script is rethrown unchanged and ends the module body, so the user
      // script is skipped if the default one fails.
      throw rethrow(ex);
    }
  }

  static { Lit143 = new FString("user-default.scm");

    Lit0 = new FString("\n");

    Lit1 = new FString("");

    Lit2 = new FString("display updated\n");

    Lit3 = new FString("reading flash address: ");

    Lit4 = new FString(" got: ");

    Lit5 = new FString("no errors have been reported");

    Lit6 = new FString("writing ");

    Lit7 = new FString(" to flash address: ");

    Lit8 = new FString("reading ram address: ");

    Lit9 = new FString(" to ram adddres: ");

    Lit10 = new FString("setting the program counter to ");

    Lit11 = new FString("getting the program counter");

    Lit12 = new FString("setting register A to ");

    Lit13 = new FString("getting register A");

    Lit14 = new FString("getting register B");

    Lit15 = new FString("writing to register B");

    Lit16 = new FString("getting register X");

    Lit17 = new FString("writing to register X");

    Lit18 = new FString("getting register S");

    Lit19 = new FString("writing to register S");

    Lit20 = new FString("getting register SP");

    Lit21 = new FString("writing to register SP");

    // Hex text for 65536, the RAM address writeRegisterSp writes to.
    Lit22 = new FString("10000");

    // The IntNum 7: subtracted in writeRegisterSp, written to the option byte by resetToMonitor
    // when the FLEX flag is not set, and the offset of the eighth byte in dump.
    Lit23 = IntNum.make(7);

    Lit24 = new FString("getting carry flag");

    Lit25 = new FString("writing carry flag");

    Lit26 = new FString("getting half carry flag");

    Lit27 = new FString("writing half carry flag");

    Lit28 = new FString("setting VIS address");

    Lit29 = new FString("getting the VIS address");

    Lit30 = new FString("setting port address to ");

    Lit31 = new FString("setting cpu frequency");

    Lit32 = new FString("if OPTION is not defined it will be set to ");

    Lit33 = new FString("setting operating frequency to ");

    Lit34 = new FString(" hz");

    Lit35 = new FString("setting flash size to ");

    Lit36 = new FString(" bytes");

    Lit37 = new FString("setting flash page size to ");

    Lit38 = new FString("setting RAM pages to ");

    Lit39 = new FString("setting pin state delay to ");

    Lit40 = new FString(" nanoseconds");

    Lit41 = new FString("setting parallel port address to ");

    Lit42 = new FString("setting option register to ");

    // "ffff" parses to 65535, the flash address of the option byte that flashProgram and
    // loadObjectFile test after erasing.
    Lit43 = new FString("ffff");

    Lit44 = new FString("getting option register");

    Lit45 = new FString("erasing flash");

    Lit46 = new FString("erasing flash page of ");

    Lit47 = new FString("setting stub to: ");

    Lit48 = new FString("file does not exist\n");

    Lit49 = new FString("resetting to ");

    Lit50 = new FString("monitor");

    Lit51 = new FString("user application");

    Lit52 = new FString("boot ROM");

    // Parses to 6; resetToBootRom and resetToMonitor write it to the option byte.
    Lit53 = new FString("6");

    Lit54 = new FString("can't reset to user application -- debug stub is loaded");

    Lit55 = new FString("resetting to user application");

    Lit56 = new FString("can't reset to user application -- FLEX bit not set");

    Lit57 = new FString("setting default open to ");

    Lit58 = new FString("verifying flash with: ");

    Lit59 = new FString("verify completed -- verify successful");

    Lit60 = new FString("programming flash with: ");

    // The IntNum 0, used as a comparison value and as flash address 0 in resetToMonitor.
    Lit61 = IntNum.make(0);

    Lit62 = new FString("OPTION register is ");

    Lit63 = new FString("flash erase was unsuccessful -- try again -- a reset may be required\n");

    Lit64 = new FString("                              ");

    Lit65 = new FString("Couldn't Open: ");

    // 16 serves as the string->number radix in checkReg and as the address step per line in dump.
    Lit66 = IntNum.make(16);

    Lit67 = IntNum.make(1);

    Lit68 = new FString("creating fix stack list");

    // "1e0" and "1e1" parse to 480 and 481, the flash addresses that createFixStackList saves,
    // points at the stub, and restores.
    Lit69 = new FString("1e0");

    Lit70 = new FString("1e1");

    // Parses to 255, the flash address createFixStackList writes the saved VIS value to.
    Lit71 = new FString("ff");

    // First of the fifteen probe strings createFixStackList passes to getResults; position 0 of
    // each case ("22", "a2", "2e", parsed as 34, 162 and 46) is what check-reg compares.
    Lit72 = new FString("22");

    Lit73 = new FString("33");

    Lit74 = new FString("44");

    Lit75 = new FString("55");

    Lit76 = new FString("80");

    Lit77 = new FString("a2");

    Lit78 = new FString("b3");

    Lit79 = new FString("c4");

    Lit80 = new FString("d5");

    Lit81 = new FString("40");

    Lit82 = new FString("2e");

    Lit83 = new FString("3f");

    Lit84 = new FString("4d");

    Lit85 = new FString("5b");

    Lit86 = new FString("c0");

    Lit87 = IntNum.make(2);

    Lit88 = new FString("fix stack pointer");

    Lit89 = IntNum.make(3);

    Lit90 = new FString("fix program counter");

    Lit91 = new FString("clearing all variable watches");

    Lit92 = new FString("selecting watch variable");

    Lit93 = new FString("added variable watch");

    Lit94 = new FString("getting breakpoint address");

    Lit95 = new FString(" got:");

    Lit96 = new FString("setting breakpoint at address: ");

    Lit97 = new FString("loading object file: ");

    Lit98 = new FString("disabling break point ");

    Lit99 = new FString("/");

    Lit100 = new FString("default-pre.scm");

    Lit101 = new FString("user-default-pre.scm");

    Lit102 = new FString("-pre.scm");

    // "00ff" parses to 255, the flash address loadObjectFile reads to decide whether to build the
    // fix-stack list.
    Lit103 = new FString("00ff");

    Lit104 = new FString("default-post.scm");

    Lit105 = new FString("user-default-post.scm");

    Lit106 = new FString("-post.scm");

    Lit107 = new FString("unloading object file");

    // Parses to 173, the byte resetToMonitor writes at flash address 0.
    Lit108 = new FString("ad");

    Lit109 = new FString("can't reset to monitor without stub loaded");

    Lit110 = new FString("stopping");

    Lit111 = new FString("running");

    Lit112 = new FString("already running\n");

    Lit113 = new FString("single stepping");

    Lit114 = new FString("clearing breakpoint");

    // The value clear-break-point sets, the core's impossible address.
    Lit115 = IntNum.make(0xffff0000);

    Lit116 = new FString("finding the source file line for address: ");

    Lit117 = new FString("finding address for source file: ");

    Lit118 = new FString(" line ");

    Lit119 = new FString("getting source file list");

    Lit120 = new FString("getting symbol list for address ");

    Lit121 = new FString("getting symbol information for ");

    // Char 10 is the newline character and Char 32 is the space; defaultPrompter compares the
    // port's read state with them.
    Lit122 = Char.make(10);

    Lit123 = Char.make(32);

    Lit124 = new FString("#|NiceMon:");

    Lit125 = new FString("#|");

    Lit126 = new FString("---:");

    Lit127 = new FString("|# ");

    Lit128 = new FString(" ");

    Lit129 = IntNum.make(4);

    Lit130 = IntNum.make(5);

    Lit131 = IntNum.make(6);

    Lit132 = new FString("-");

    Lit133 = IntNum.make(8);

    Lit134 = IntNum.make(9);

    Lit135 = IntNum.make(10);

    Lit136 = IntNum.make(11);

    Lit137 = IntNum.make(12);

    Lit138 = IntNum.make(13);

    Lit139 = IntNum.make(14);

    Lit140 = IntNum.make(15);

    Lit141 = new FString("  ");

    Lit142 = new FString("default.scm"); } 
}
