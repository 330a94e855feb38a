/*
 * Records and restores one slot's game state in the app-private file savegame.rxs. begin() starts
 * an in-memory buffer with an 8-byte gap, a 2-byte format version of 1 and the slot number. The
 * write methods then append values in the caller's order, and commit() stores the bytes and keeps
 * a masked checksum in the shared config. load() checks the file against a checksum and slot given
 * by the caller, after which the read methods must be called in the same order and with the same
 * types as the writes.
 */
package se.rx.imageine.codec;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import se.rx.imageine.cache.GameConfig;
import se.rx.imageine.cache.GameSettings;

public class SaveGame {
   private final BinaryCodec codec;
   private ByteCursor writer;
   private byte[] buffer;
   private ByteCursor reader;
   private byte[] readBuffer;
   private final int longSize;
   private final int shortSize;
   private final int byteSize;
   private final int byteCount;
   private final int shortCount;
   private final int intSize;
   private final int wideSize;
   /**
    * Set by begin() and cleared by commit(); while it is false every write method does nothing, so
    * values written before begin() or after commit() are dropped.
    */
   private boolean writing;
   /**
    * Set by a successful load(); until reset() clears it, further load() calls return false
    * without reading the file.
    */
   private boolean loaded;
   private Context context;
   /**
    * Slot given to begin(). It is copied into the config's mode on a successful commit() and set
    * back to -1 afterwards.
    */
   private int slot;
   private int savedSlot;

   public SaveGame(Context ctx) {
      this.longSize = 8;
      this.shortSize = 2;
      this.byteSize = 1;
      this.byteCount = 1;
      this.shortCount = 2;
      this.intSize = 4;
      this.wideSize = 8;
      this.writing = false;
      this.loaded = false;
      this.slot = -1;
      this.savedSlot = -1;
      this.context = ctx;
      this.codec = new BinaryCodec(2881924749074895684L);
   }

   public void begin(int slotIndex) {
      this.writer = new ByteCursor();
      this.buffer = new byte[1048575];
      this.writing = true;
      this.slot = slotIndex;
      // The first 8 bytes are left as zeros and skipped by the cursor; the checksum is kept in the
      // config, not in the file.
      this.writer.advance(this.longSize);
      this.codec.writeInt(this.buffer, this.writer, 1, this.shortSize);
      this.writeInt(slotIndex);
   }

   public void writeBoolean(boolean val) {
      if (this.writing) {
         this.codec.writeBoolean(this.buffer, this.writer, val, this.byteCount);
      }
   }

   public void writeInt(int val) {
      if (this.writing) {
         this.codec.writeInt(this.buffer, this.writer, val, this.intSize);
      }
   }

   public void writeLong(long val) {
      if (this.writing) {
         this.codec.writeLong(this.buffer, this.writer, val, this.wideSize);
      }
   }

   public void writeFloat(float val) {
      if (this.writing) {
         this.codec.writeFloat(this.buffer, this.writer, val);
      }
   }

   /**
    * Writes savegame.rxs and returns its unmasked checksum. The config is updated only if a write
    * and close succeed, so a failed save leaves the previous configHash in place.
    */
   public long commit() {
      boolean ok = false;
      int endPosition = this.writer.getPosition();
      // The checksum is taken over the bytes up to the cursor, with the 8-byte gap size as the
      // last argument, the same way load() hashes the whole file it reads back.
      long hash = this.codec.hashBytes(this.buffer, endPosition, this.longSize);
      try {
         FileOutputStream out = this.context.openFileOutput("savegame.rxs", 0);
         int attempt = 0;
         // Up to 10 write attempts, stopping at the first that completes; flush and close still
         // run when all of them fail.
         while (attempt < 10) {
            ok = false;
            try {
               // Each attempt writes from the start, over what a failed one left.
               out.getChannel().position(0);
               out.write(this.buffer, 0, endPosition);
               ok = true;
            } catch (IOException e) {}
            if (ok) break;
            ++attempt;
         }
         try {
            out.flush();
         } catch (IOException e) {
         }
         try {
            out.close();
            if (ok) {
               // The config keeps the masked checksum so that load() can verify the file later
               GameConfig cfg = GameSettings.getPreferences();
               cfg.configHash = 0x1dea17447c0011a5L ^ hash;
               cfg.mode = this.slot;
            }
         } catch (IOException e) {
         }
      } catch (FileNotFoundException e) {}
      // The buffer and cursor are released whatever the outcome, so begin() is needed again before
      // any further writes take effect.
      this.writer = null;
      this.buffer = null;
      this.slot = -1;
      this.writing = false;
      return hash;
   }

   public boolean load(int expectedSlot, long expectedHash) {
      if (this.loaded) {
         return false;
      }
      try {
         int attempt;
         FileInputStream in = null;
         for (attempt = 0; attempt < 5 && (in = this.context.openFileInput("savegame.rxs")) == null; ++attempt) {
         }
         if (in == null) {
            return false;
         }
         this.readBuffer = this.codec.readFully(in);
         // A usable file holds at least the 8-byte gap, the 2-byte version and the 4-byte slot, 14
         // bytes in all.
         if (this.readBuffer.length < this.longSize + this.shortSize + this.intSize) {
            return false;
         }
         this.reader = new ByteCursor();
         this.reader.advance(this.longSize);
         // Undoes the mask applied in commit(): since (K ^ h) ^ K = h, passing the config's stored
         // configHash gives back the raw checksum.
         long expected = expectedHash ^ 0x1dea17447c0011a5L;
         long actual = this.codec.hashBytes(this.readBuffer, this.readBuffer.length, this.longSize);
         if (expected != actual) {
            return false;
         }
         int version = this.codec.readInt(this.readBuffer, this.reader, this.shortSize);
         // Only version 1 or lower is accepted, matching what begin() writes.
         if (1 < version) {
            return false;
         }
         // Reading the slot through readInt() also leaves the cursor at the first value written
         // after begin(), ready for the caller's reads.
         int storedSlot = this.readInt();
         if (storedSlot != expectedSlot) {
            return false;
         }
         this.loaded = true;
         return true;
      } catch (FileNotFoundException e) {
         return false;
      }
   }

   /**
    * The read methods don't check loaded; they rely on a prior successful load() and on calls
    * matching the order and types of the writes.
    */
   public boolean readBoolean() {
      return this.codec.readBoolean(this.readBuffer, this.reader, this.byteCount);
   }

   public int readInt() {
      return this.codec.readInt(this.readBuffer, this.reader, this.intSize);
   }

   public long readLong() {
      return this.codec.readLong(this.readBuffer, this.reader, this.wideSize);
   }

   public float readFloat() {
      return this.codec.readFloat(this.readBuffer, this.reader);
   }

   /**
    * Drops the read state so that load() can run again.
    */
   public void reset() {
      this.loaded = false;
      this.reader = null;
      this.readBuffer = null;
   }
}
