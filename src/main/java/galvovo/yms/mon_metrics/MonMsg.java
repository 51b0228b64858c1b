/*
 * Owns one native message made from an application name and flags. It frees the message through
 * close, delete or, once the object is unreachable, a Cleaner shared by all instances. The pointer
 * and ownership flag are mirrored into the Deallocator registered with that Cleaner. release and
 * delete clear both copies, so later cleanup finds a zero pointer, which MonMsgDealloc skips.
 */
package galvovo.yms.mon_metrics;

import java.lang.ref.Cleaner;

public class MonMsg extends ClosedBase{
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  private final static class MonMsgDealloc implements Deallocator.Dealloc {
	  @Override
	public void delete(long swigCPtr) {
		if (swigCPtr != 0)
			mon_metricsJNI.delete_MonMsg(swigCPtr);
	}
  }
  
  private final static Deallocator.Dealloc destructor = new MonMsgDealloc();
  /**
   * One Cleaner for all messages: each Cleaner.create() starts a thread of its own.
   */
  private final static Cleaner CLEANER = Cleaner.create();
  protected final Deallocator deallocator;
  @SuppressWarnings("unused")
protected final Cleaner.Cleanable cleaner;
  

  public MonMsg(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
    this.origCPtr = cPtr;
    // The deallocator gets only the pointer, the ownership flag and the static destructor, not
    // this object, so the Cleaner can still run once the MonMsg is unreachable.
    deallocator = new Deallocator(swigCPtr, swigCMemOwn, MonMsg.destructor);
    cleaner = CLEANER.register(this, deallocator);
  }

  static long getCPtr(MonMsg obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @Override
	public String toString() {
		return "MonMsg [swigCPtr=" + swigCPtr + ", swigCMemOwn=" + swigCMemOwn + ", deallocator="
				+ deallocator.swigCPtr + ":" + deallocator.swigCMemOwn + "]";
	}
  
  /**
   * Unlike get_opaque, this refuses to hand out the handle after close.
   */
  public Object getOpaque() {
	if (isClosed())
		throw new IllegalStateException("MonMsg is closed");
    return this.get_opaque();
  }

  @Override
  public synchronized boolean release() {
	  if (swigCPtr != 0) {
	      if (swigCMemOwn) {
	        swigCMemOwn = false;
	        mon_metricsJNI.delete_MonMsg(swigCPtr);
	      }
	      swigCPtr = 0;
	      deallocator.swigCPtr = 0;
	      deallocator.swigCMemOwn = false;
	      
	  }
  	  // Always true, so close marks the object closed even when nothing was owned.
  	  return true;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        mon_metricsJNI.delete_MonMsg(swigCPtr);
      }
      swigCPtr = 0;
      deallocator.swigCPtr = 0;
      deallocator.swigCMemOwn = false;
    }
  }

  public void set_opaque(SWIGTYPE_p__mon_msg_t value) {
    mon_metricsJNI.MonMsg__opaque_set(swigCPtr, this, SWIGTYPE_p__mon_msg_t.getCPtr(value));
  }

  public SWIGTYPE_p__mon_msg_t get_opaque() {
    long cPtr = mon_metricsJNI.MonMsg__opaque_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p__mon_msg_t(cPtr, false);
  }

  public MonMsg(String application, int flags) throws MonMetricsException {
    this(mon_metricsJNI.new_MonMsg(application, flags), true);
  }

}
