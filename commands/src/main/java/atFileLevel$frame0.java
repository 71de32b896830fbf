/*
 * Drives the target through a list of test cases and records what each run leaves behind.
 * getResults loads registers and carry flags from each case, sets the stack pointer and program
 * counter, and runs the target. It then reads the registers back as hex strings and collects the
 * stack through getStack. adjustSp and adjustPc, reached through apply1 by selector, move the
 * stack pointer and program counter using the length of the first recorded stack in results.
 */
import gnu.expr.Interpreter;
import gnu.expr.ModuleBody;
import gnu.expr.ModuleMethod;
import gnu.kawa.functions.AddOp;
import gnu.kawa.functions.MakeList;
import gnu.kawa.functions.NumberCompare;
import gnu.lists.LList;
import gnu.mapping.Procedure;
import gnu.math.BitOps;
import gnu.math.IntNum;
import gnu.math.Numeric;

import kawa.lib.lists;
import kawa.lib.numbers;

import mon.FirmCore;

public class atFileLevel$frame0 extends ModuleBody
{

    // Runs each test case from its register setup and collects the resulting registers, flags and stack
    public Object getResults(Object testCases) throws Throwable
    {
        if (lists.isPair(testCases))
        {
            Procedure append = Interpreter.getSymbolProcedure(staticLink.appendSymbol);
            Object testCase = Interpreter.getSymbolProcedure(staticLink.carSymbol).apply1(testCases);
            // The first four elements of a case go to A, B, X and S in that order, and the PSW
            // read below takes the fifth, so a case needs at least five elements.
            staticLink.writeRegisterA(Interpreter.getSymbolProcedure(staticLink.carSymbol).apply1(testCase));
            staticLink.writeRegisterB(Interpreter.getSymbolProcedure(staticLink.cadrSymbol).apply1(testCase));
            staticLink.writeRegisterX(Interpreter.getSymbolProcedure(staticLink.caddrSymbol).apply1(testCase));
            staticLink.writeRegisterS(Interpreter.getSymbolProcedure(staticLink.cadddrSymbol).apply1(testCase));
            // The fifth element is the PSW in hexadecimal, holding both carry bits.
            Object psw = Interpreter.getSymbolProcedure(staticLink.stringToNumberSymbol).apply2(Interpreter.getSymbolProcedure(staticLink.carSymbol).apply1(Interpreter.getSymbolProcedure(staticLink.cddddrSymbol).apply1(testCase)), atFileLevel.Lit66);
            // A flag is true only when every bit of its mask from the core is set in the PSW. For
            // example, with a mask of 0x10, a PSW of 0x30 gives true and a PSW of 0x20 gives
            // false.
            staticLink.writeCarry(NumberCompare.$Eq.apply2(BitOps.and((IntNum) psw, ((FirmCore) Interpreter.getSymbolValue(staticLink.core)).getCarryBitMask()), IntNum.make(((FirmCore) Interpreter.getSymbolValue(staticLink.core)).getCarryBitMask())) != Boolean.FALSE ? Boolean.TRUE : Boolean.FALSE);
            staticLink.writeHalfCarry(NumberCompare.$Eq.apply2(BitOps.and((IntNum) psw, ((FirmCore) Interpreter.getSymbolValue(staticLink.core)).getHalfCarryBitMask()), IntNum.make(((FirmCore) Interpreter.getSymbolValue(staticLink.core)).getHalfCarryBitMask())) != Boolean.FALSE ? Boolean.TRUE : Boolean.FALSE);
            staticLink.writeRegisterSp(sp);
            staticLink.writeProgramCounter(pc);
            // These writes replace the values written just above: the stack pointer ends Lit87
            // below the saved sp and the program counter at Lit71. runTarget then executes from
            // that state.
            staticLink.writeRegisterSp(AddOp.$Mn.apply2(sp, atFileLevel.Lit87));
            staticLink.writeProgramCounter(atFileLevel.Lit71);
            staticLink.runTarget();
            Object registers = MakeList.list$V(new Object[] {
                numbers.number$To$String((Numeric) staticLink.readRegisterA(), 16),
                numbers.number$To$String((Numeric) staticLink.readRegisterB(), 16),
                numbers.number$To$String((Numeric) staticLink.readRegisterX(), 16),
                numbers.number$To$String((Numeric) staticLink.readRegisterS(), 16),
                staticLink.readCarry(),
                staticLink.readHalfCarry(),
                numbers.number$To$String((Numeric) staticLink.readProgramCounter(), 16)
            });
            // The stack is read from Lit67 below the final stack pointer up to the saved sp,
            // covering what the run left on the stack.
            Object stack = getStack(AddOp.$Mn.apply2(staticLink.readRegisterSp(), atFileLevel.Lit67));
            // Each case yields a two-element list of registers and stack, placed ahead of the
            // results for the remaining cases. A non-pair input gives an empty list.
            return append.apply2(MakeList.list$V(new Object[] { MakeList.list$V(new Object[] { registers, stack }) }), getResults(Interpreter.getSymbolProcedure(staticLink.cdrSymbol).apply1(testCases)));
        }
        return LList.Empty;
    }

    // Lists the RAM contents from saveSp up to the saved stack pointer as hex strings
    public Object getStack(Object saveSp) throws Throwable
    {
        // Recursion stops once saveSp passes sp, so a start above sp yields an empty list;
        // otherwise the entries run in ascending address order.
        return NumberCompare.$Ls$Eq.apply2(saveSp, sp) != Boolean.FALSE ? Interpreter.getSymbolProcedure(staticLink.appendSymbol).apply2(MakeList.list$V(new Object[] { numbers.number$To$String((Numeric) staticLink.readRam(saveSp), 16) }), getStack(AddOp.$Pl.apply2(saveSp, atFileLevel.Lit67))) : LList.Empty;
    }

    Object adjustSp(Object nothing) throws Throwable
    {
        // The argument is ignored. cadar of results picks the first result's stack list, and the
        // stack pointer moves by that list's length minus Lit87.
        return staticLink.writeRegisterSp(AddOp.$Pl.apply2(staticLink.readRegisterSp(), AddOp.$Mn.apply2(IntNum.make(lists.length((LList) Interpreter.getSymbolProcedure(staticLink.cadarSymbol).apply1(Interpreter.getSymbolValue(staticLink.resultsSymbol)))), atFileLevel.Lit87)));
    }

    // Rebuilds the program counter from the high and low bytes stored on the stack
    Object adjustPc(Object nothing) throws Throwable
    {
        // The high byte sits at SP plus that length minus Lit89 and the low byte at SP plus that
        // length minus Lit87. The high byte is shifted left by 8 and added to the low byte, so
        // bytes 0x12 and 0x34 give 0x1234.
        return staticLink.writeProgramCounter(AddOp.$Pl.apply2(numbers.arithmeticShift((IntNum) staticLink.readRam(AddOp.$Mn.apply2(AddOp.$Pl.apply2(staticLink.readRegisterSp(), IntNum.make(lists.length((LList) Interpreter.getSymbolProcedure(staticLink.cadarSymbol).apply1(Interpreter.getSymbolValue(staticLink.resultsSymbol))))), atFileLevel.Lit89)), 8), staticLink.readRam(AddOp.$Mn.apply2(AddOp.$Pl.apply2(staticLink.readRegisterSp(), IntNum.make(lists.length((LList) Interpreter.getSymbolProcedure(staticLink.cadarSymbol).apply1(Interpreter.getSymbolValue(staticLink.resultsSymbol))))), atFileLevel.Lit87))));
    }

    final ModuleMethod adjustPcMethod;
    final ModuleMethod adjustSpMethod;
    atFileLevel staticLink;
    /**
     * The saved program counter and stack pointer; sp also bounds getStack from above.
     */
    Object pc;
    Object sp;

    public atFileLevel$frame0()
    {
        // Selectors 3 and 2 must match the apply1 cases that dispatch to adjustSp and adjustPc.
        adjustSpMethod = new ModuleMethod(this, 3, null, 4097);
        adjustPcMethod = new ModuleMethod(this, 2, null, 4097);
    }

    public Object apply1(ModuleMethod method, Object arg1)
    {
        try {
        // Other selectors fall through to ModuleBody. Any Throwable raised here is passed to
        // atFileLevel.rethrow, and its result is thrown.
        switch(method.selector)
        {
        case 2:
            return adjustPc(arg1);

        case 3:
            return adjustSp(arg1);
        }
        return super.apply1(method, arg1);
        } catch (Throwable ex) {
            throw atFileLevel.rethrow(ex);
        }
    }
}
