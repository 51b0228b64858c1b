/*
 * Holds a raw native message address; getCPtr yields 0 for null, and futureUse is ignored.
 */
package galvovo.yms.mon_metrics;

public class SWIGTYPE_p__mon_msg_t {
  private long swigCPtr;

  protected SWIGTYPE_p__mon_msg_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p__mon_msg_t() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p__mon_msg_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
