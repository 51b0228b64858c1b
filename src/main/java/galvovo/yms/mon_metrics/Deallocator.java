package galvovo.yms.mon_metrics;

/**
 * The Runnable that the Cleaner runs once its MonMsg is unreachable. It keeps its own copies of the
 * pointer and the ownership flag, and no reference to the MonMsg.
 */
public class Deallocator implements Runnable {
  /**
   * Frees the native object behind a pointer.
   */
  public interface Dealloc {
    void delete(long swigCPtr);
  }

  /**
   * Volatile: the owner zeroes them, and the Cleaner reads them on its own thread.
   */
  protected volatile long swigCPtr;
  protected volatile boolean swigCMemOwn;
  private final Dealloc dealloc;

  public Deallocator(long swigCPtr, boolean swigCMemOwn, Dealloc dealloc) {
    this.swigCPtr = swigCPtr;
    this.swigCMemOwn = swigCMemOwn;
    this.dealloc = dealloc;
  }

  @Override
  public void run() {
    if (swigCPtr != 0 && swigCMemOwn) {
      dealloc.delete(swigCPtr);
    }
    swigCPtr = 0;
    swigCMemOwn = false;
  }
}
