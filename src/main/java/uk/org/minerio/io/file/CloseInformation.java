/*
 * Holds the time a file was closed and a throwable whose stack trace shows where the close
 * happened.
 */
package uk.org.minerio.io.file;

class CloseInformation
{
   final long closeTimeMillis;
   final Throwable closeStack;

   CloseInformation(long closeTimeMillis, Throwable closeStack)
   {
      this.closeTimeMillis = closeTimeMillis;
      this.closeStack = closeStack;
   }
}
