package mon;

import gnu.text.QueueReader;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.Writer;

import javax.swing.JTextArea;

/**
 * The console: a Swing text area that shows the REPL's output and takes the user's typing. Output
 * goes in at outputMark, which moves past it; what is typed after outputMark is the pending input,
 * and Enter hands its first line to the reader the REPL reads.
 */
public class SwingMessageArea extends JTextArea implements KeyListener
{
  QueueReader in;
  Writer stdout;
  Writer stderr;

  /**
   * Start of the pending input. endMark is -1 unless more pending text than the line just entered
   * is waiting, and then it is the end of that text.
   */
  public int outputMark = 0;
  public int endMark = -1;

  public SwingMessageArea (boolean lineWrap, QueueReader in)
  {
    this.in = in;
    setLineWrap(lineWrap);
    stdout = new AreaWriter();
    stderr = new AreaWriter();
    addKeyListener(this);
  }

  public Writer getStdout ()
  {
    return stdout;
  }

  public Writer getStderr ()
  {
    return stderr;
  }

  /**
   * Passes the first pending line, with its newline, to the reader. A last line without a newline
   * gets one in the area too.
   */
  public synchronized void enter ()
  {
    String text = getText();
    int lineEnd = text.indexOf('\n', outputMark);
    endMark = -1;
    if (lineEnd < 0)
      {
        lineEnd = text.length();
        append("\n");
      }
    else
      endMark = text.length();
    String line = text.substring(outputMark, lineEnd) + "\n";
    outputMark = lineEnd + 1;
    setCaretPosition(outputMark);
    in.append(line);
  }

  /**
   * Inserts output at outputMark, before any pending input, and keeps the caret after it.
   */
  public synchronized void write (String s)
  {
    insert(s, outputMark);
    outputMark += s.length();
    if (endMark >= 0)
      endMark += s.length();
    if (getCaretPosition() < outputMark)
      setCaretPosition(outputMark);
  }

  public void keyPressed (KeyEvent e)
  {
    if (e.getKeyCode() == KeyEvent.VK_ENTER)
      {
        enter();
        e.consume();
      }
  }

  public void keyReleased (KeyEvent e)
  {
  }

  public void keyTyped (KeyEvent e)
  {
  }

  class AreaWriter extends Writer
  {
    public void write (char[] buffer, int offset, int length)
    {
      SwingMessageArea.this.write(new String(buffer, offset, length));
    }

    public void flush ()
    {
    }

    public void close ()
    {
    }
  }
}
