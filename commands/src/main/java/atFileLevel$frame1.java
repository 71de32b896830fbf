/*
 * Holds a one-argument procedure that copies a stack slot into register A. The list l chooses the
 * slot, and the grandparent atFileLevel module supplies registers and RAM.
 */
import gnu.expr.Interpreter;
import gnu.expr.ModuleBody;
import gnu.expr.ModuleMethod;
import gnu.kawa.functions.AddOp;

public class atFileLevel$frame1 extends ModuleBody
{

    public Object apply1(ModuleMethod method, Object arg1)
    {
        try {
        switch(method.selector)
        {
        case 1:
            return copyRamToA(arg1);
        }
        return super.apply1(method, arg1);
        } catch (Throwable ex) {
            throw atFileLevel.rethrow(ex);
        }
    }

    // Loads register A from the stack slot at offset (car l) below the stack pointer
    Object copyRamToA(Object nothingToPass) throws Throwable
    {
        // The address is SP minus Lit67 plus the first element of l, so the offset counts from
        // that point. The argument is ignored.
        return staticLink.staticLink.writeRegisterA(staticLink.staticLink.readRam(AddOp.$Pl.apply2(AddOp.$Mn.apply2(staticLink.staticLink.readRegisterSp(), atFileLevel.Lit67), Interpreter.getSymbolProcedure(staticLink.staticLink.carSymbol).apply1(l))));
    }

    final ModuleMethod copyRamToAMethod;
    Object l;
    atFileLevel$frame0 staticLink;

    public atFileLevel$frame1()
    {
        // Selector 1 is the case apply1 maps to copyRamToA.
        copyRamToAMethod = new ModuleMethod(this, 1, null, 4097);
    }
}
