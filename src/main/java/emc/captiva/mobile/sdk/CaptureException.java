/*
 * A checked exception that carries a numeric error code along with the message or cause. The
 * constructors that take no code leave it at -1, and setCode lets package code assign one later.
 */
package emc.captiva.mobile.sdk;

public final class CaptureException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  private long _code = -1L;
  
  CaptureException(int code, String detailMessage)
  {
    super(detailMessage);
    this._code = code;
  }
  
  CaptureException(int code, Throwable throwable)
  {
    super(throwable);
    this._code = code;
  }
  
  CaptureException(String detailMessage)
  {
    super(detailMessage);
  }
  
  CaptureException(String detailMessage, Throwable throwable)
  {
    super(detailMessage, throwable);
  }
  
  public final long getCode()
  {
    return this._code;
  }
  
  void setCode(int code)
  {
    this._code = code;
  }
}
