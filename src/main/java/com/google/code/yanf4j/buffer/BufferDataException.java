package com.google.code.yanf4j.buffer;

/**
 * Unchecked, so methods can throw it without declaring it, and callers need not catch it.
 */
public class BufferDataException extends RuntimeException {

  private static final long serialVersionUID = -4138189188602563502L;


  /**
   * 构造函数
   */
  public BufferDataException() {
    super();

  }


  /**
   * 构造函数
   * @param message 自定义message
   */
  public BufferDataException(final String message) {
    super(message);

  }


  /**
   * 构造函数
   * @param message 待定义message
   * @param cause 引起此异常的异常
   */
  public BufferDataException(final String message, final Throwable cause) {
    super(message, cause);

  }


  /**
   * 构造函数
   * @param cause 引起此异常的异常
   */
  public BufferDataException(final Throwable cause) {
    super(cause);

  }
}
