/*
 * Wraps a RandomAccessFile so that any use after close fails with an IOException. The exception
 * says how long ago the file was closed and carries the stack trace captured at the close call.
 * close records a CloseInformation and then closes the wrapped file, while every other method
 * checks that record first and otherwise delegates unchanged. The synchronized methods share the
 * wrapper's lock, so close cannot run between one of them checking and delegating.
 */
package uk.org.minerio.io.file;

import fj.data.Option;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

class CloseDetectingRandomAccessFile
{
   private final RandomAccessFile wrapped;
   /**
    * This is none while the file is open. close replaces it on each call and nothing clears it, so
    * a closed wrapper stays closed.
    */
   private Option<CloseInformation> closeInformation = Option.none();

   CloseDetectingRandomAccessFile(File f, String mode) throws IOException
   {
      this.wrapped = new RandomAccessFile(f, mode);
   }


   public synchronized void readFully(byte[] bytes, int offset, int length) throws IOException
   {
      checkIfClosed();
      wrapped.readFully(bytes, offset, length);
   }

   /**
    * Iterating an Option runs the body at most once, so this throws only after close has stored
    * information. The Throwable created in close becomes the cause, so its stack shows where close
    * was called.
    */
   private void checkIfClosed() throws IOException
   {
      for (CloseInformation c : closeInformation)
      {
         throw new IOException("The RandomAccessFile was closed " + (System.currentTimeMillis() - c.closeTimeMillis) + " milliseconds ago, stack trace attached.", c.closeStack);
      }
   }

   public synchronized void write(byte[] bytes, int offset, int length) throws IOException
   {
      checkIfClosed();
      wrapped.write(bytes, offset, length);
   }

   public synchronized FileDescriptor getFD() throws IOException
   {
      checkIfClosed();
      return wrapped.getFD();
   }

   public synchronized long getFilePointer() throws IOException
   {
      checkIfClosed();
      return wrapped.getFilePointer();
   }

   public synchronized long length() throws IOException
   {
      checkIfClosed();
      return wrapped.length();
   }

   public synchronized int read(byte[] bytes, int offset, int length) throws IOException
   {
      checkIfClosed();
      return wrapped.read(bytes, offset, length);
   }

   public synchronized int read(byte[] bytes) throws IOException
   {
      checkIfClosed();
      return wrapped.read(bytes);
   }

   public synchronized int read() throws IOException
   {
      checkIfClosed();
      return wrapped.read();
   }

   public int skipBytes(int n) throws IOException
   {
      checkIfClosed();
      return wrapped.skipBytes(n);
   }

   public synchronized boolean readBoolean() throws IOException
   {
      checkIfClosed();
      return wrapped.readBoolean();
   }

   public synchronized byte readByte() throws IOException
   {
      checkIfClosed();
      return wrapped.readByte();
   }

   public synchronized int readUnsignedByte() throws IOException
   {
      checkIfClosed();
      return wrapped.readUnsignedByte();
   }

   public synchronized String readLine() throws IOException
   {
      checkIfClosed();
      return wrapped.readLine();
   }

   public synchronized String readUTF() throws IOException
   {
      checkIfClosed();
      return wrapped.readUTF();
   }

   public synchronized void seek(long pos) throws IOException
   {
      checkIfClosed();
      wrapped.seek(pos);
   }

   public synchronized void write(int b) throws IOException
   {
      checkIfClosed();
      wrapped.write(b);
   }

   public synchronized void writeBoolean(boolean v) throws IOException
   {
      checkIfClosed();
      wrapped.writeBoolean(v);
   }

   public synchronized void writeByte(int b) throws IOException
   {
      checkIfClosed();
      wrapped.writeByte(b);
   }

   public synchronized void writeBytes(String v) throws IOException
   {
      checkIfClosed();
      wrapped.writeBytes(v);
   }

   public synchronized void writeUTF(String str) throws IOException
   {
      checkIfClosed();
      wrapped.writeUTF(str);
   }

   /**
    * The record is stored before the wrapped close, so later calls still fail with the recorded
    * stack even if that close throws.
    */
   public synchronized void close() throws IOException
   {
      closeInformation = Option.some(
         new CloseInformation(System.currentTimeMillis(), new Throwable())
      );
      wrapped.close();
   }

}
