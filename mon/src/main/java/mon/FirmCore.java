/*
 * Wraps the target operations inherited from CodeTables (flash and RAM access, run, stop, step) so
 * each one calls checkStatus before it delegates to the superclass, and most of them lock the
 * instance. It keeps five tri-state status fields, exeFlash, flexSet, timingSet, stubLoaded and
 * securitySet. In each, -1 means unknown, 0 false and 1 true, and status() turns them into
 * readable text. Single stepping sets a core breakpoint at the computed next program counter. It
 * then runs and waits for the shared running and stepping flags to clear. The class also gives GUI
 * helpers for opening documents, dumping a flash page and holding the display refresh flag.
 */
package mon;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JSplitPane;

/**
 * the interface of the core to GUI and scheme commands
 */
public class FirmCore extends CodeTables{
  
  /**
   * Volatile, so a read that does not take the lock still sees the latest value set through
   * setRefreshDisplay.
   */
  volatile boolean    refreshEnabled = true;
  Runner           runner;
  
  //communication override: all communications must check status
  
  public synchronized 
  int readFlash(int address) 
  throws TargetStateException {
  
    checkStatus();
    Utils.println(23,status());
    // Masking keeps the result in 0..255, so a byte returned as -1 comes back as 255.
    return super.readFlash(address) & 0xff;
  }
  
  public synchronized
  void writeFlash(int address, int data) 
  throws TargetStateException {
    
    checkStatus();
    super.writeFlash(address, data);    
  }
  
  public synchronized
  void eraseFlashPage(int address) 
    throws TargetStateException {
    
    checkStatus();
    super.eraseFlashPage(address);
  }
  
  public synchronized
  void eraseFlash() 
    throws TargetStateException {
    
    checkStatus();
    clearBreakPoints();
    super.eraseFlash();    
  }
  
  public FirmCore() throws TargetStateException {

  }

  
  public
  synchronized void run() 
      throws TargetStateException
  {
    // An already running target returns at once, before any status check.
    if (running == true)
      return;
    
    checkStatus();
  
    // When the PC sits on the user breakpoint, one step first moves past it so the run does not
    // stop at once. step throws unless exeFlash is 1.
    if (getUserBreakPoint() == readProgramCounter())
      step();
    
    try{
      super.run();
    }finally{
      // The finally block clears both flags even when super.run throws, so callers that poll them
      // do not wait forever.
      running = false;
    this.stepping = false;
  }
  }

  public
  synchronized void writeRAM(int address, int data) 
      throws TargetStateException{
    checkStatus();
    super.writeRAM(address, data);
  }
  
  public 
  synchronized int readRAM(int address) 
          throws TargetStateException{
    checkStatus();
    return super.readRAM(address);
  }
  
  
  /**
   * Thread body that runs the inherited CodeTables run for the enclosing instance. It skips
   * FirmCore.run's status check and lock.
   */
  class Runner extends Thread{
 
    private final FirmCore firmCore;
    
    Runner(FirmCore firmCore){
      this.firmCore = firmCore;
    }    
  
    public void run(){
      
      Utils.println(13, "entering runner");

      try{
        // Qualified super call, so this is CodeTables.run on the enclosing FirmCore and not the
        // overriding run above.
        FirmCore.super.run();      
      }catch(TargetStateException e){
        // The exception is swallowed once running is cleared, so the thread ends normally.
        firmCore.running = false;
      }finally{
        firmCore.running = false;
        firmCore.stepping = false;
      }
      
      Utils.println(13,"leaving runner");
    }
  }
 
  /*========================================
   * GUI support 
   *========================================
   */
  public void setExeFlash(){
    exeFlash = 1;
    stubLoaded = 1;
  }
  
  public void clearExeFlash(){
    exeFlash = 0;
  }
    
  public void setStatusUnknown(){

    //unknown -1, false 0, true 1
    
    exeFlash = -1;
    // Every field goes to -1, so status() reports each item as unknown.
    flexSet = -1;
    timingSet = -1;
    stubLoaded = -1;
    securitySet = -1;   
  }
  
  public String status(){
    
    StringBuffer buffer = new StringBuffer();
    
    // The first line depends on both stubLoaded and exeFlash. With either one unknown, the text
    // opens with a newline and no running or stopped state.
    if((stubLoaded == -1) || (exeFlash == -1)){
      buffer.append("\nunknown whether or not target is running");  
    }else{
      if(running){
        buffer.append("target is running");
      } else {
        buffer.append("target is stopped");
      }
    }
     

    // Each field adds exactly one line for its value 1, 0 or -1. After setStatusUnknown, the
    // output holds six "unknown" lines.
    if(stubLoaded == 1){
      buffer.append("\nstub is loaded"); 
    }
    
    if(stubLoaded == 0){
      buffer.append("\nstub is not loaded"); 
    }
     
    if(stubLoaded == -1){
      buffer.append("\nunknown whether or not stub is loaded"); 
    }
    
    
    if(flexSet == 1){
      buffer.append("\nflex bit is set"); 
    }
    
    if(flexSet == 0){
      buffer.append("\nflex bit is clear");
    }
    
    if(flexSet == -1){
      buffer.append("\nunknown whether or not flex bit is set"); 
    }
    
    
    if(securitySet == 1){
      buffer.append("\nsecurity bit is set"); 
    }
    
    if(securitySet == 0){
      buffer.append("\nsecurity bit is clear"); 
    }
    
    if(securitySet == -1){
      buffer.append("\nunknown whether or not security bit is set"); 
    }
    
    if(timingSet == 1){
      buffer.append("\nclock has been set"); 
    }
    
    if(timingSet == 0){
      buffer.append("\nclock has not been set"); 
    }
    
    if(timingSet == -1){
      buffer.append("\nunknown whether or not clock has been set");  
    }
    
    if(exeFlash == 1){
      buffer.append("\nexecuting from flash"); 
    }
    
    if(exeFlash == 0){
      buffer.append("\nexecuting from boot ROM"); 
    }
    
    if(exeFlash == -1){
      buffer.append("\nunknown whether executing from flash or boot ROM"); 
    }

    return buffer.toString();
  }
  
  
  /**
   * stop the target after checking status
   */
  public void stop()
  throws TargetStateException{
     
    // stop is not synchronized, so it can be called while another thread holds the lock inside run
    // or step.
    checkStatus();
    super.stop();
  }
  
  
  public
  synchronized void step() 
   throws TargetStateException 
  {
    checkStatus();
    
    // Debug commands need execution from flash, and an unknown state of -1 is refused as well.
    if(exeFlash != 1)
      throw new TargetStateException("operation not permitted: debug command while not executing from flash");
    
    if(running == true){
      // When the target is already running, step acts as stop.
      stop();
      return;
    }

    Utils.println(14,"entering step");
    boolean userBreak = false;
    
    try{
      stepping = true;
      int pc1 = readProgramCounter();
      userBreak = (getUserBreakPoint() == pc1);
      // Disables the breakpoint at the current PC so the step does not halt on it before it
      // executes anything.
      if(userBreak)
        disableUserBreakPoint();
      
      setCoreBreakPoint(calculatedNextProgramCounter());

      int pc2 = readProgramCounter();
      
      // Computing the next PC may have moved the PC, so the original value is written back before
      // running.
      if(pc2 != pc1){
        writeProgramCounter(pc1);      
        Utils.println(14,"changed program counter to calculate next");
      }

      // Reentrant call on the lock already held. run's finally block clears stepping and running
      // when the run ends.
      run();

      // Spins until stepping is cleared by run or by the runner thread.
      while(stepping){
      }
      
      try {
        // Polls every 100 ms until the target stops. An interrupt ends the wait early.
        while(running) 
          Thread.sleep(100);
      } catch (InterruptedException e) {}
      
      // -1 removes the core breakpoint set for this step.
      setCoreBreakPoint(-1);
      
      if(userBreak)
        enableUserBreakPoint();
      
    }finally{
      // Clears stepping even when a step operation throws.
      stepping = false;
    }
    
    Utils.println(14,"leaving step");
   
  }
  
  public void testDebugCommand()
    throws TargetStateException {
    
    // Same check as in step, so callers can reject a debug command before issuing it.
    if(exeFlash != 1)
      throw new TargetStateException("operation not permitted: debug command while not executing from flash");
    
  }
  
  
  /*get values of state members*/
  public boolean getRunning(){
    return running;
  }
  
  public boolean getStepping(){
    return stepping;
  }
 
  public boolean getExeFlash(){
    // These getters report only a known true, so an unknown -1 reads as false.
    return (exeFlash == 1);
  }
  
  public boolean getSecuritySet(){
    return (securitySet == 1);
  }
  
  public boolean getFlexSet(){
    return (flexSet == 1);
  }
  
  public boolean getStubLoaded(){
    return (stubLoaded == 1);
  }
  

 
  public void showUserManual(){
    String workingDirectoryName = System.getProperty("user.dir");
    // The docs folder is found under the home directory derived from the working directory, not
    // the working directory itself.
    workingDirectoryName = Utils.getNiceMonHomeDir(workingDirectoryName);    
    File doc = new File(workingDirectoryName + "/docs/" + "index.html");
    Utils.println(35,"url is: " + doc.toString());
    // Path separators are converted to the platform's before the path is handed to the browser.
    BrowserControl.displayURL(doc.toString().replace('/',File.separatorChar));
  }
  
  public void showReadMeFile(){
    String workingDirectoryName = System.getProperty("user.dir");
    workingDirectoryName = Utils.getNiceMonHomeDir(workingDirectoryName);   
    File doc = new File(workingDirectoryName + "/ReadMe.txt");
    Utils.println(35,"url is: " + doc.toString());
    // The separator change matches the one made for the user manual.
    BrowserControl.displayURL(doc.toString().replace('/',File.separatorChar));
  }
  
  public void showAboutInformation(){
    JOptionPane.showMessageDialog(console, 
        "NiceMon version 1.10\nlatest information available from the Examplecorp web page\n<html><a href=\"http://www.examplecorp.example\">www.examplecorp.example</a></html>\n",
        "about NiceMon",
        JOptionPane.PLAIN_MESSAGE);   
  }

  public synchronized void dumpPage(int address){
    try{
      int page[] = readFlashPage(address);
      for(int index = 0; index < page.length; index++){
        // Starts a new line before each group of 16 bytes, so a 64-byte page prints as four lines
        // of 16 space-separated hex bytes.
        if(index % 16 == 0)
          Utils.println(1);
        else
          Utils.print(1," ");
        Utils.print(1,Utils.formatHexByte(page[index]));
      }
      Utils.println(1);
    }catch(TargetStateException e){
        // A failed read prints a message and does not throw to the caller.
        Utils.println(1,"couldn't read page");
    }    
 }
  
  
  
  /*
   * display functions
   */
  
  public synchronized void setRefreshDisplay(boolean refresh){
    this.refreshEnabled = refresh;
  }
  
  public synchronized boolean getRefreshDisplay(){
    return refreshEnabled;
  }
  
  
  public synchronized void setDividerLocation(int location, JSplitPane splitPane){
    // Only forwards the location to the split pane. The lock here is the core's and not the Swing
    // event thread.
    splitPane.setDividerLocation(location);
  } 
  
}
