/*
 * Abstract base on top of MicroWireISP that holds the communications stub's hex file and fields
 * describing the stub's placement and registers. It also holds saved values that its getters
 * expose. The constructor looks for comm.hex in three places, and setStub can replace the file
 * later.
 */
package mon;

import java.io.File;

/**
 * Utilities for interfacing with the communications stub
 */
public abstract class Stub extends MicroWireISP {
   
  File stub;
  
  final int     VIS_LOCATION = 0xff;
  int   visAddress = 0xff;;
  int   stubReset;
  int   stubVector;
  /**
   * Starts at -1, which getStubAddress returns until some other code assigns an address.
   */
  int   stubAddress = -1;
  int   stubSize;
  int   stubPCOffset;
  int   stubAOffset;
  
  RegList   regList;
  
  int   saved0;
  int   saved1;
  int   saved2;
  int   savedVIS;
  
  /**
   *  a linked list of reg offsets into the stub
   */
  class RegList{
    /**
     * null in next ends the list.
     */
    RegList   next;
    /**
     * address of this place holder
     */
    int   address; 
    int   offset; 
  }  
  
  public Stub(){
    String workingDirectoryName = System.getProperty("user.dir");
    workingDirectoryName = Utils.getNiceMonHomeDir(workingDirectoryName);    
    stub = new File(workingDirectoryName + "/comm.hex");
    
    // Search order is comm.hex in the home directory, then in the home directory derived from
    // user.dir plus "/comm", then comm.hex relative to the current directory. If none exists, the
    // last candidate is kept.
    if(!stub.exists()){
      stub = new File(Utils.getNiceMonHomeDir(System.getProperty("user.dir") + "/comm") + "/comm.hex");  
      if(!stub.exists()){
        stub = new File("comm.hex");
      }
    }

    if(!stub.exists()){
      TargetStateException t = new TargetStateException("operation terminated: couldn't find stub:" + "comm.hex");
    }
  }
  
 

  public int getVisAddress(){
    return visAddress;
  }
  
  public void setVisAddress(int visAddress){
    this.visAddress = visAddress;
  }
  
  public int getSaved0(){
    return saved0;
  }
  
   public int getSaved1(){
    return saved1;
  }

   public int getSaved2(){
    return saved2;
  }
   
   public int getSavedVIS(){
     return savedVIS;
   }
   
   public int getStubAddress(){
     return stubAddress;
   }

   // load a new stub
   public void setStub(File stub) throws TargetStateException{
     // A null or missing file leaves the current stub file unchanged, with no error.
     if(stub != null)
       if(stub.exists()){
         this.stub = stub;
       }
   } 
  
}
