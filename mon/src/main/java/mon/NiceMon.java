/*
 * Starts the program by turning command-line options into a queue of Scheme expressions. It then
 * creates a Kawa Scheme interpreter and loads the commands archive from the script directory.
 * Unless --nogui is given, it next loads the GUI archive, or a Kawa GuiConsole when --console is
 * given. Last, it evaluates the queued expressions in order. Options are read in three passes, so
 * --ioport settings queue first and --cpufrequency second. All other options follow in argument
 * order. Each option consumed is blanked to "" so later passes skip it.
 */
package mon;

import gnu.expr.Interpreter;

import java.io.PrintStream;

import kawa.standard.Scheme;

/**
* Main bootstrap class.
*/
public class NiceMon {

    /**
     * Archive names are joined to the script directory from Utils.getScriptDir when they are
     * loaded.
     */
    final String GUI_SCM = "nicemon-gui.zip";
    final String COMMANDS_SCM = "nicemon-commands.zip";
    final String  WINDOW_TITLE = "NiceMon";
    final String  WINDOW_ICON = "NiceMon.gif";
    
    public static PrintStream out = System.out;
    
    Interpreter interpreter;

    
    void    showHelp(){
        System.out.println("");
        System.out.println("Usage:");
        System.out.println("");
        System.out.println("java -jar \"<NiceMon Jar File>\" [option argument]");
        System.out.println("");
        System.out.println("Options include:");
        System.out.println("");
        System.out.println("\t--object       \t\"<object file name>\"");
        System.out.println("\t--script       \t\"<script file name>\"");
        System.out.println("\t--ioport       \t\"<I/O port address>\"");
        System.out.println("\t--cpufrequency \t\"<target operating frequency>\"");
        System.out.println("\t--flashsize    \t\"<target flash size>\"");
        System.out.println("\t--flashpagesize\t\"<target flash page size>\"");
        System.out.println("\t--rampages     \t\"<target RAM pages>\"");
        System.out.println("\t--pindelay     \t\"<parallel port pin delay>\"");
        System.out.println("\t--option       \t\"<default OPTION register value>\"");
        System.out.println("");   
    }
    
    /**
     * The console command that sets what a target option of showHelp names, or null.
     */
    String settingCommand(String option){
      // Parallel arrays with the same index. The match ignores case, so "--RAMPAGES" gives
      // "set-ram-pages".
      String[] options = {"--flashsize", "--flashpagesize", "--rampages", "--pindelay", "--option"};
      String[] commands = {"set-flash-size", "set-flash-page-size", "set-ram-pages", "set-pin-state-delay", "set-flash-program-option"};
      for(int i = 0; i < options.length; i++)
        if(option.toLowerCase().equals(options[i]))
          return commands[i];
      return null;
    }

    void processCommandLine(String[] argv){
      boolean nogui = false;
      boolean console = false;
      int i;
      int commandCount = 0;
      // The command-line args to be executed
      String[] commands = new String[argv.length];
      
      for(i = 0; i < argv.length; i++){
        if(argv[i].toLowerCase().equals("--ioport")){
          // i + 2 > argv.length means no value follows the option. Help is printed and the program
          // exits with status 0.
          if(i + 2 > argv.length){
            showHelp();
            System.exit(0);
          }
          commands[commandCount++] = "(set-port-address \"" + argv[++i] + "\")";
          // Blanking the option and its value keeps the later passes from seeing them again.
          argv[i] = "";
          argv[i - 1] = "";
        }
      }
      // The bound stops one short of the end. A trailing --cpufrequency with no value therefore
      // reaches the third pass, which rejects it as an invalid option with status 1.
      for(i = 0; i < argv.length - 1; i++){
        if(argv[i].toLowerCase().equals("--cpufrequency")){
          if(i + 2 > argv.length){
            showHelp();
            System.exit(0);
          }
          commands[commandCount++] = "(set-operating-frequency \"" + argv[++i] + "\")";
          argv[i] = "";
          argv[i - 1] = "";
        }
      }
      for(i = 0; i < argv.length; i++){

        if(argv[i].toLowerCase().equals("--script")){
          if(i + 2 > argv.length){
            showHelp();
            System.exit(0);
          }
          // Backslashes become forward slashes, because a backslash would act as an escape inside
          // the Scheme string literal.
          commands[commandCount++] = "(load \"" + argv[++i].replace('\\', '/') + "\")";
          argv[i] = "";
          argv[i - 1] = "";
        } else
          if(argv[i].toLowerCase().equals("--object")){
            if(i + 2 > argv.length){
              showHelp();
              System.exit(0);
            }
            commands[commandCount++] = "(command-line-load-object-file " + "\"" + argv[++i].replace('\\', '/') + "\")";
            argv[i] = "";
            argv[i - 1] = "";
          } else
            if(argv[i].toLowerCase().equals("--nogui")){
              nogui = true;
              argv[i] = "";
            } else
              if(argv[i].toLowerCase().equals("--command")){
                if(i + 2 > argv.length){
                  showHelp();
                  System.exit(0);
                }
                // The value of --command is queued as a raw Scheme expression, without wrapping or
                // quoting.
                commands[commandCount++] = argv[++i];
                argv[i] = "";
                argv[i - 1] = "";
              } else
                if(argv[i].toLowerCase().equals("--console")){
                  console = true;
                  argv[i] = "";
                } else
                  if(settingCommand(argv[i]) != null){
                    if(i + 2 > argv.length){
                      showHelp();
                      System.exit(0);
                    }
                    // The value is passed as a Scheme string, so "--flashsize 4096" queues
                    // (set-flash-size "4096").
                    commands[commandCount++] = "(" + settingCommand(argv[i]) + " \"" + argv[++i] + "\")";
                    argv[i] = "";
                    argv[i - 1] = "";
                  } else
                  if(!argv[i].toLowerCase().equals("")){
                    System.out.println("");
                    System.out.println("error: invalid command line option " + argv[i]);
                    System.out.println("");
                    System.exit(1);
                  }
      }

      interpreter = new Scheme();

      // The commands archive loads before any GUI. A load error is printed, and the start goes on.
      String scriptDir = Utils.getScriptDir();
    
    //command line command files
      try {
        interpreter.eval("(load \"" + scriptDir +"/" + COMMANDS_SCM + "\")");      
      } catch (Throwable t) { System.out.println("error: " + t); }    

      if(!nogui){
        if(console){
          try {
            // Errors while creating the GuiConsole are ignored without output, unlike the archive
            // loads.
            interpreter.eval("(define guiconsole (make <kawa.GuiConsole>))");
          } catch (Throwable t) {}                  
        }else{
          // load the graphical console using tables
            try {
              interpreter.eval("(load \"" + scriptDir + "/" + GUI_SCM + "\")");
            } catch (Throwable t) { System.out.println("error: " + t); }      
        }
      }
      
      // Queued commands run only after the GUI loads, each in its own try, so one failure is
      // printed and does not stop the rest.
      for(i = 0; i < commandCount; i++){
        try {
          interpreter.eval(commands[i]);
        } catch (Throwable t) { System.out.println("error: " + t); }      
      }
}

    public void close() {
        System.exit(0);
    }
  
    /**
     * All work happens in processCommandLine, and the program exits through System.exit or when
     * the interpreter's threads end.
     */
    public static void main (String[] argv)
    {
        NiceMon nicemon = new NiceMon();
        nicemon.processCommandLine(argv);  
    } 
}
