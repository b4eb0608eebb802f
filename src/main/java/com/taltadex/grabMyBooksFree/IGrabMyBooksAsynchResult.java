/*
 * Lets an asynchronous operation's result report whether it succeeded.
 */
package com.taltadex.grabMyBooksFree;

public interface IGrabMyBooksAsynchResult
{
  public boolean isSuccess();
}
