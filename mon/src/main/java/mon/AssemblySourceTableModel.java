/*
 * Builds a read-only two-column table of an assembly source file, with one row per text line and
 * each row's address column holding the hex address that the debug info maps to that line. The
 * constructor reads the whole file into bytes and splits them into lines, which it holds in a
 * local linked list. It copies those lines into the data array, then walks every flash address in
 * core.debugInfo and fills in the addresses of lines with the given file number. The table methods
 * serve that array, whose size is fixed once the constructor finishes.
 */
package mon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class AssemblySourceTableModel extends CodeTableModel
{
    final String[] columnNames = { "address", "source" };

    /**
     * Column indexes into each row array of data, in the same order as columnNames.
     */
    final int SOURCE_ADDRESS_INDEX = 0;  
    final int SOURCE_LINE_INDEX = 1;

    /**
     * One Object[2] row per source line, indexed by line number minus one; only the constructor
     * and setValueAt write it.
     */
    Object[][] data; 

    public AssemblySourceTableModel(InstructionSet sc, File sourceFile, int fileNumber)
    {
        core = sc;
        int lines = 0;
        
        Utils.println(32, "start reading file");

        // Singly linked list of rows: the head node holds a row itself, and add appends after the
        // current tail by walking from the head on every call.
        class DataList
        {
            Object[] data;
            DataList next;

            void add(Object[] o)
            {
                DataList p = next;
                                
                if (p != null)
                {
                    for (; p.next != null; p = p.next);
                    p.next = new DataList();
                    p.next.data = o;
                    p.next.next = null;
                }
                else
                {
                    DataList temp = new DataList();
                    temp.data = o;
                    temp.next = null;
                    next = temp;
                }
            }

        }

        FileInputStream inputStream;
        DataList start = null;

        try
        {
            inputStream = new FileInputStream(sourceFile.getAbsoluteFile());
        }
        catch (FileNotFoundException e)
        {
            // A missing file leaves the table without rows.
            NiceMon.out.println("couldn't find file");
            data = new Object[0][];
            return;
        }

        StringBuffer sb = new StringBuffer(100);
        char c = 0;
        char lastChar = 0;
        byte b[] = null;
        
        Utils.println(32, "start loading table data");

        try
        {
            b = new byte[inputStream.available()];
            inputStream.read(b);
        }
        catch (IOException e)
        {
            System.out.println("jiff");
        }

        try
        {
            inputStream.close();
        }
        catch (IOException e)
        {
            System.out.println("jiff");
        }

        // Runs one step past the last byte so that x == b.length can serve as a final line
        // terminator.
        for (int x = 0; x <= b.length; x++)
        {
            // The end of the file ends a last line that has no line break.
            if (x == b.length && sb.length() == 0) break;
            // Each byte is taken as a character from 0 to 255, and the extra step past the end is
            // treated as '\n'.
            c = (x < b.length) ? (char) (b[x] & 0xff) : '\n';

            // The second character of a CR LF or LF CR pair is skipped and does not update
            // lastChar, so "a\r\n\r\nb" gives the rows "a", "" and "b": the second '\r' is not
            // paired and starts a new terminator.
            if ((c == '\r' && lastChar == '\n') ||
                (c == '\n' && lastChar == '\r'))
                    continue;

            // A terminator completes a row.
            if ((c == '\r') || (c == '\n'))
            {
                Object[] row = new Object[2];
                // Addresses start empty and are filled in below only for lines the debug info
                // maps.
                row[SOURCE_ADDRESS_INDEX] = new String("");
                row[SOURCE_LINE_INDEX] = sb.toString();
                lines++;
                if (start != null)
                {
                    start.add(row);
                }
                else
                {
                    start = new DataList();
                    start.data = row;
                    start.next = null;
                }

                sb = new StringBuffer(100);
            }
            else if (c == '\t')
            {
                // Tabs become five spaces, not the distance to the next tab stop.
                sb.append("     ");
            }
            else sb.append(c);

            lastChar = c;
        }

        data = new Object[lines][];

        Utils.println(32, "start loading table");
        
        //load table data for source line display
        for (int i = 0; (i < lines) && (start != null); i++, start = start.next)
        {
            data[i] = start.data;
        }

        Utils.println(32, "start loading line info");

        // could be optimized to skip non-source code areas
        for (int i = 0; i < core.getFlashSize(); i++)
        {
            if ( (core.debugInfo.fileNumber[i] == fileNumber) &&
                  (core.debugInfo.lineNumber[i] > 0 ) &&
                  (core.debugInfo.lineNumber[i] <= lines))
                    data[core.debugInfo.lineNumber[i] - 1][SOURCE_ADDRESS_INDEX] = new String(Utils.formatHexWord(i));
        }

	  Utils.println(32, "done loading table");
    }
    
    public int getColumnCount()
    {
        return(columnNames.length);
    }

    public int getRowCount()
    {
        return(data.length);
    }


    public Object getValueAt(int row, int col)
    {
        return data[row][col];
    }

    public String getColumnName(int col)
    {
        return null;
    }

    public Class getColumnClass(int c)
    {
        return(getValueAt(0, c).getClass());
    }

    public boolean isCellEditable(int row, int col)
    {
        return false;
    }

    public void setValueAt(Object value, int row, int col)
    {
        data[row][col] = value;
        // Notifies listeners such as a JTable of the change; users cannot edit cells because
        // isCellEditable returns false, so only code calls this.
        fireTableCellUpdated(row, col);
    }

}
