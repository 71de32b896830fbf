package mon;

import javax.swing.table.AbstractTableModel;

/** generic class for table that's got execution level info */

abstract class CodeTableModel extends AbstractTableModel
{
    /**
     * Supplies the debug info that maps addresses to source lines.
     */
    InstructionSet core;
}
