/*
 * Scans a stack list of numeric strings and gathers the positions whose parsed value equals
 * testValue, reading symbol procedures from the shared atFileLevel module.
 */
import gnu.expr.Interpreter;
import gnu.expr.ModuleBody;
import gnu.kawa.functions.AddOp;
import gnu.kawa.functions.MakeList;
import gnu.kawa.functions.NumberCompare;
import gnu.lists.LList;

import kawa.lib.lists;

public class atFileLevel$frame extends ModuleBody
{

    // Collects every count at which the stack entry, parsed with string->number, equals testValue
    public Object possibleIndex(Object stack, Object count) throws Throwable
    {
        // Each pair adds a one-element list holding count when the parsed car equals testValue, or
        // an empty list otherwise. The count grows by Lit67 at each step, and a non-pair ends the
        // recursion with an empty list.
        return lists.isPair(stack) ? Interpreter.getSymbolProcedure(staticLink.appendSymbol).apply2(NumberCompare.$Eq.apply2(testValue, Interpreter.getSymbolProcedure(staticLink.stringToNumberSymbol).apply2(Interpreter.getSymbolProcedure(staticLink.carSymbol).apply1(stack), atFileLevel.Lit66)) == Boolean.FALSE ? LList.Empty : MakeList.list$V(new Object[] { count }), possibleIndex(Interpreter.getSymbolProcedure(staticLink.cdrSymbol).apply1(stack), AddOp.$Pl.apply2(count, atFileLevel.Lit67))) : LList.Empty;
    }

    atFileLevel staticLink;
    Object testValue;

    public atFileLevel$frame()
    {
    }
}
