package mon;

import gnu.mapping.OutPort;
import gnu.mapping.TtyInPort;

import java.io.IOException;
import java.io.Reader;

/** A use of Swing for input from the Kawa console.
 */

public class SwingInPort extends TtyInPort
{
  SwingMessageArea buffer;
  
  public SwingInPort (java.io.Reader reader, String name, OutPort tied,
  						 SwingMessageArea area)
  {
    super (reader, name, tied);
    buffer = area;
  }

  // on a first visit of a line, pass on any text pending in the message area
  public void lineStart (boolean newline) throws IOException
  {
    super.lineStart (newline);
    // Pending message-area text between outputMark and endMark is entered only when the line start
    // does not follow a newline.
    if (newline == false)
      {		       	
        if ( buffer.outputMark < buffer.endMark )
          buffer.enter();
      }
  }
}
