/*
 * Keeps a fixed number of numbered slots, each holding an optional object and an in-use flag. A
 * caller reserves a slot with getObjectId and reads the stored object with getObject, which is
 * null until an object is returned with reuse set. The caller then hands the slot back with
 * returnObject to free it. Slot search and return are synchronized on the pool and share
 * lastIndex, so successive searches rotate through the slots.
 */
package com.obvetec.util;

import java.util.Arrays;
import java.util.Random;

public class Pool{

  private int size =0;
  private Object[] objects;
  private boolean[] inUse;
  private int retryCount = 5;
  private long walkThroughIdleTime = 50L;
  private Random random = null;
  private int lastIndex = 0;



  public Pool( int poolSize, 
      int numberOfretries, 
      long delayInMillisecondsBetweenFailedRetries  ){
    size = poolSize;
    retryCount = numberOfretries;
    walkThroughIdleTime = delayInMillisecondsBetweenFailedRetries; 
    objects =new Object[size];
    Arrays.fill( objects,null );
    inUse = new boolean[size];    
    Arrays.fill(inUse,false);
    random = new Random( System.currentTimeMillis() );
  }
  


  public Object getObject( int id )throws Exception{
    Object object = null;
    if( id >= 0 && id < size )
      object = objects[id];
    else
      throw new Exception ("Failed to get object from pool." +
                           " Invalid object ID for this pool." + " (ID=" +
                            id + ").");
    return object;
  }



  public int getObjectId()throws Exception{
    // Each failed attempt except the last sleeps for half the idle time plus a random 0 to full
    // idle time; with 50 ms that is 25 to 75 ms.
    for( int attempts = 0; attempts < retryCount; attempts++){
      int result = -1;
      if (  0 <= ( result = findFreeSlot() ) ){
        return result;
      }
      else{
        if( retryCount-attempts > 1 )
          Thread.sleep( (walkThroughIdleTime/2)+
               random.nextInt( Integer.parseInt( walkThroughIdleTime+"") + 1 ) );
      }
    }    
    throw new Exception("Search for free object in pool timed out (" + retryCount + "x" +
                         walkThroughIdleTime + "ms).");
  }



  /**
   * Scans at most size slots, starting just after lastIndex and wrapping by modulo; with size 4,
   * lastIndex 1 and slots 2 and 3 busy it checks 2, 3, 0 and takes 0. Returns -1 when all slots
   * are busy, or when size is zero and the modulo throws.
   */
  synchronized private int findFreeSlot(){    
    int	result		=	-1;
    try{      
      int checkedFreeSlot = 0;
      this.lastIndex = (this.lastIndex + 1) % this.size;
      int curentIndex = this.lastIndex;
      // walk the slots once, starting after the last one handed out
      for(
        ;
        checkedFreeSlot < this.size && this.inUse[(curentIndex%this.size)];
        checkedFreeSlot++,curentIndex++
      );
      if( checkedFreeSlot < this.size ){
        result = curentIndex % this.size;
        inUse[result] = true;
        this.lastIndex = result;
      }
    }catch( Throwable t ){ }
    return result;    
  }



  public int maxPoolSize(){
    return size;
  }



  public int numberOfObjectsInUse(){
    int result = 0;
    for( int i = 0; i  < size; i++ )
      result += inUse[i] ? 1 : 0;
    return result;
  }



  /**
   * An out-of-range id is ignored; with reuse false the stored object is dropped, so the next
   * getObject for that id gives null.
   */
  synchronized public void returnObject( int id, Object object, boolean reuse ){
    try{
      if( id >= 0 && id < size ){
        objects[id] = ( reuse ) ? object : null;
        inUse[id] = false;
      }
    }catch( Throwable t ){ }
  }



  public long getWalkThroughIdleTime() {
    return walkThroughIdleTime;
  }

  public void setWalkThroughIdleTime(long walkThroughIdleTime) {
    this.walkThroughIdleTime = walkThroughIdleTime;
  }
  

}
