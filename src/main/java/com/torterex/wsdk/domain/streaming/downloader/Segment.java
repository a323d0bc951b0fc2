/*
 * Pairs an id with a ByteBuffer being filled: size is the number of bytes written so far, and
 * isFull means no room is left before the limit.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import java.nio.ByteBuffer;

public class Segment {

   private final int segmentId;
   private final ByteBuffer buffer;

   public Segment(int segid, ByteBuffer b)
   {
      this.segmentId = segid;
      this.buffer = b;
   }

   public int id()
   {
      return segmentId;
   }

   public ByteBuffer buffer()
   {
      return buffer;
   }

   public int size()
   {
      return buffer.position();
   }

   public void clear()
   {
      // Resets position and limit so the buffer can be refilled; the old bytes stay in place.
      buffer.clear();
   }

   public boolean isFull()
   {
      return buffer.remaining() == 0;
   }
}
