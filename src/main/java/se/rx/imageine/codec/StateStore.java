/*
 * Saves and restores the app's settings, custom world list, config and counter sets in the private
 * file default.rxs, with backup.rxs as a fallback. save() first copies the current default.rxs
 * over backup.rxs, then builds a 12-byte header (masked checksum, end offset, version 11) and
 * tagged sections 1, 2, 5, 3 and 4 in one buffer and writes it out. load() tries default.rxs and
 * turns to backup.rxs only if that is rejected. Reading is driven by the tags, so the order of
 * sections doesn't matter, but within each section the fields must be read in the order and widths
 * save() writes them, with older versions handled by skipping or shortening fields.
 */
package se.rx.imageine.codec;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import se.rx.imageine.cache.CounterRegistry;
import se.rx.imageine.cache.CounterSet;
import se.rx.imageine.cache.GameConfig;
import se.rx.imageine.cache.GameSettings;
import se.rx.imageine.cache.Worlds;

public class StateStore {
   private final int longSize;
   private final int shortSize;
   private final int byteSize;
   private final int smallSize;
   private final int flagSize;
   private final int tagSize;
   private final int wordSize;
   private final int intSize;
   private final int doubleSize;
   private final int tagNone;
   private final int tagOne;
   private final int tagTwo;
   private final int tagThree;
   private final int tagFour;
   private final int tagFive;

   public StateStore() {
      this.longSize = 8;
      this.shortSize = 2;
      this.byteSize = 1;
      this.smallSize = 2;
      this.flagSize = 1;
      this.tagSize = 1;
      this.wordSize = 2;
      this.intSize = 4;
      this.doubleSize = 8;
      this.tagNone = 0;
      this.tagOne = 1;
      this.tagTwo = 2;
      this.tagThree = 3;
      this.tagFour = 4;
      this.tagFive = 5;
   }

   public void save(Context ctx) {
      // Copying before writing means backup.rxs holds the previous save, which load() falls back
      // to if the new default.rxs fails its checksum.
      StateStore.backup(ctx);
      // loadFrom() builds its codec with this same constant.
      BinaryCodec c = new BinaryCodec(3661896469726724065L);
      ByteCursor cursor = new ByteCursor();
      byte[] buf = new byte[1048575];
      // Header: checksum (8 bytes), end offset (2 bytes), format version (2 bytes)
      cursor.advance(this.longSize);
      // The end offset is only known once every section has been written, so its 2 bytes are
      // reserved here and filled in later by writeIntAt. They hold its low 16 bits only.
      int sizeOffset = cursor.getPosition();
      cursor.advance(this.shortSize);
      // Format version 11; loadFrom() reads every field of section 1 only from version 11 on, and
      // rejects anything above 11.
      c.writeInt(buf, cursor, 11, this.shortSize);
      // Section 1: sound and music flags, one byte per selected level, world id, image index,
      // control scheme, move count and two more flags, in the order case 1 reads them for version
      // 11.
      c.writeInt(buf, cursor, 1, this.tagSize);
      c.writeBoolean(buf, cursor, GameSettings.isSoundEnabled(), this.flagSize);
      c.writeBoolean(buf, cursor, GameSettings.isMusicEnabled(), this.flagSize);
      int[] levels = GameSettings.getSelectedLevels();
      int li = 0;
      while (li < levels.length) {
         c.writeInt(buf, cursor, levels[li], this.tagSize);
         ++li;
      }
      c.writeInt(buf, cursor, GameSettings.getWorldId(), this.intSize);
      c.writeInt(buf, cursor, GameSettings.getImageIndex(), this.intSize);
      c.writeInt(buf, cursor, GameSettings.getControlScheme(), this.intSize);
      c.writeLong(buf, cursor, GameSettings.getMoveCount(), this.doubleSize);
      c.writeBoolean(buf, cursor, GameSettings.isSoundOn(), this.flagSize);
      c.writeBoolean(buf, cursor, GameSettings.isVibrationOn(), this.flagSize);
      ArrayList<Integer> ids = Worlds.getCustomIds();
      // Section 2: a 4-byte count followed by each custom world id in 4 bytes; an empty list still
      // writes its count of 0.
      c.writeInt(buf, cursor, 2, this.tagSize);
      c.writeInt(buf, cursor, ids.size(), this.intSize);
      for (Integer id : ids) {
         c.writeInt(buf, cursor, id, this.intSize);
      }
      GameConfig cfg = GameSettings.getPreferences();
      // Section 5 comes before section 3; loadFrom() goes by tag, so the order of sections is
      // free, but these eleven config fields must keep this order.
      c.writeInt(buf, cursor, 5, this.tagSize);
      c.writeInt(buf, cursor, cfg.mode, this.intSize);
      c.writeInt(buf, cursor, cfg.difficulty, this.intSize);
      c.writeLong(buf, cursor, cfg.seed, this.doubleSize);
      c.writeInt(buf, cursor, cfg.worldId, this.intSize);
      c.writeInt(buf, cursor, cfg.imageIndex, this.intSize);
      c.writeInt(buf, cursor, cfg.level, this.intSize);
      c.writeInt(buf, cursor, cfg.playStyle, this.intSize);
      c.writeLong(buf, cursor, cfg.configHash, this.doubleSize);
      c.writeInt(buf, cursor, cfg.variant, this.intSize);
      c.writeInt(buf, cursor, cfg.time, this.intSize);
      c.writeInt(buf, cursor, cfg.moves, this.intSize);
      // Section 3: the paid flag, then one byte per world flag.
      c.writeInt(buf, cursor, 3, this.tagSize);
      c.writeBoolean(buf, cursor, GameSettings.isPaid(), this.flagSize);
      int[] exts = GameSettings.getWorldFlags();
      int ei = 0;
      while (ei < exts.length) {
         c.writeInt(buf, cursor, exts[ei], this.flagSize);
         ++ei;
      }
      Collection<CounterSet> normal = CounterRegistry.getNormalCaches();
      Collection<CounterSet> custom = CounterRegistry.getCustomCaches();
      c.writeInt(buf, cursor, 4, this.tagSize);
      // Normal sets come before custom ones, and case 4 registers them in that order.
      c.writeInt(buf, cursor, normal.size(), this.intSize);
      writeCounterSets(normal, c, buf, cursor);
      c.writeInt(buf, cursor, custom.size(), this.intSize);
      writeCounterSets(custom, c, buf, cursor);
      int endPosition = cursor.getPosition();
      // This must happen before the checksum below, which is computed over the finished buffer.
      c.writeIntAt(buf, sizeOffset, endPosition, this.shortSize);
      // The masked checksum goes into the first 8 bytes; loadFrom() XORs it with the same
      // constant, and since (K ^ h) ^ K = h it recovers h to compare with the hash it computes
      // itself.
      long hash = 0x2d845b345c34f8aaL ^ c.hashBytes(buf, cursor.getPosition(), this.longSize);
      c.writeLongAt(buf, 0, hash, this.longSize);
      try {
         FileOutputStream out = ctx.openFileOutput("default.rxs", 0);
         int attempt = 0;
         // Up to 10 write attempts, stopping at the first that completes. Failures raise nothing
         // to the caller, and the backup made at the start remains.
         while (attempt < 10) {
            boolean ok = false;
            try {
               // Each attempt writes from the start, over what a failed one left.
               out.getChannel().position(0);
               out.write(buf, 0, endPosition);
               ok = true;
            } catch (IOException e) {
            }
            if (ok) break;
            ++attempt;
         }
         try {
            out.flush();
         } catch (IOException e) {
         }
         try {
            out.close();
         } catch (IOException e) {}
      } catch (FileNotFoundException e) {
      }
   }

   /**
    * Each set is written as its 4-byte id, then counts, usages and records, each as a 2-byte entry
    * count followed by pairs of a 2-byte key and a 4-byte value; readCounterSets() reads the same
    * layout back. A set with one count entry and empty usages and records takes 4 + 2 + 6 + 2 + 2
    * = 16 bytes.
    */
   private void writeCounterSets(Collection<CounterSet> sets, BinaryCodec c, byte[] buf, ByteCursor cursor) {
      for (CounterSet cs : sets) {
         Set<Map.Entry<Integer, Integer>> counts = cs.getCountEntries();
         Set<Map.Entry<Integer, Integer>> usages = cs.getUsageEntries();
         Set<Map.Entry<Integer, Integer>> records = cs.getRecordEntries();
         c.writeInt(buf, cursor, cs.getId(), this.intSize);
         c.writeInt(buf, cursor, counts.size(), this.smallSize);
         for (Map.Entry<Integer, Integer> e : counts) {
            c.writeInt(buf, cursor, e.getKey(), this.smallSize);
            c.writeInt(buf, cursor, e.getValue(), this.intSize);
         }
         c.writeInt(buf, cursor, usages.size(), this.smallSize);
         for (Map.Entry<Integer, Integer> e : usages) {
            c.writeInt(buf, cursor, e.getKey(), this.smallSize);
            c.writeInt(buf, cursor, e.getValue(), this.intSize);
         }
         c.writeInt(buf, cursor, records.size(), this.smallSize);
         for (Map.Entry<Integer, Integer> e : records) {
            c.writeInt(buf, cursor, e.getKey(), this.smallSize);
            c.writeInt(buf, cursor, e.getValue(), this.intSize);
         }
      }
   }

   public void load(Context ctx) {
      // If both files are rejected, no setting is changed, since every rejection happens before
      // any section is applied.
      boolean ok = this.loadFrom(ctx, "default.rxs");
      if (!ok) {
         this.loadFrom(ctx, "backup.rxs");
      }
   }

   private boolean loadFrom(Context ctx, String fname) {
      try {
         int attempt;
         FileInputStream in = null;
         for (attempt = 0; attempt < 5 && (in = ctx.openFileInput(fname)) == null; ++attempt) {
         }
         if (in == null) {
            return false;
         }
         BinaryCodec c = new BinaryCodec(3661896469726724065L);
         byte[] buf = c.readFully(in);
         // Anything shorter than the 8-byte checksum plus 4 bytes for end offset and version
         // cannot hold a header.
         if (buf.length < this.longSize + this.intSize) {
            return false;
         }
         ByteCursor cursor = new ByteCursor();
         long stored = c.readLong(buf, cursor, this.longSize);
         long expected = 0x2d845b345c34f8aaL ^ stored;
         // The whole file is hashed, so its length on disk must equal the end position save()
         // wrote for the checksums to agree.
         long actual = c.hashBytes(buf, buf.length, this.longSize);
         if (expected != actual) {
            return false;
         }
         // The stored end offset keeps only the low 16 bits of the file's length, so it is read
         // past and the file's own end is used.
         cursor.advance(this.shortSize);
         int version = c.readInt(buf, cursor, this.shortSize);
         // Files from a newer format are refused; older ones are read through the version checks
         // in cases 1 and 3.
         if (11 < version) {
            return false;
         }
         // Sections are read until the end of the file. An unknown tag consumes only its own
         // byte, and reading then carries on at the next byte.
         sections: while (cursor.getPosition() < buf.length) {
            int fieldCount;
            int tag = c.readInt(buf, cursor, this.tagSize);
            switch (tag) {
               case 1: {
                  int i;
                  GameSettings.setSoundEnabled(c.readBoolean(buf, cursor, this.flagSize));
                  GameSettings.setMusicEnabled(c.readBoolean(buf, cursor, this.flagSize));
                  // Files below version 4 carry one more byte here, which is read and discarded.
                  if (version < 4) {
                     c.readInt(buf, cursor, this.byteSize);
                  }
                  // Below version 3 a single byte stands where the level array would be and is
                  // discarded; from version 3 on, the bytes are read straight into the live
                  // settings array.
                  if (version < 3) {
                     c.readInt(buf, cursor, this.tagSize);
                  } else {
                     int[] target = GameSettings.getSelectedLevels();
                     int arrayLength = target.length;
                     // Older files hold fewer entries: one fewer below version 9 and another fewer
                     // below version 7. With an array of 6, a version 8 file fills 5 entries and a
                     // version 5 file fills 4, leaving the rest unchanged.
                     if (version < 7) {
                        --arrayLength;
                     }
                     if (version < 9) {
                        --arrayLength;
                     }
                     for (i = 0; i < arrayLength; ++i) {
                        target[i] = c.readInt(buf, cursor, this.tagSize);
                     }
                  }
                  if (version < 5) {
                     c.readInt(buf, cursor, this.tagSize);
                  }
                  // World id and image index are applied together through one setter.
                  int worldId = c.readInt(buf, cursor, this.intSize);
                  int imageIndex = c.readInt(buf, cursor, this.intSize);
                  GameSettings.setSelectedImage(worldId, imageIndex);
                  if (version >= 8) {
                     GameSettings.setControlScheme(c.readInt(buf, cursor, this.intSize));
                  }
                  if (version >= 10) {
                     GameSettings.setMoveCount(c.readLong(buf, cursor, this.longSize));
                  }
                  // Sound and vibration flags exist only from version 11.
                  if (version < 11) continue sections;
                  GameSettings.setSoundOn(c.readBoolean(buf, cursor, this.byteSize));
                  GameSettings.setVibrationOn(c.readBoolean(buf, cursor, this.byteSize));
                  continue sections;
               }
               case 2: {
                  ArrayList<Integer> ids = Worlds.getCustomIds();
                  // The live list is replaced, not merged, so the ids from the file are the only
                  // ones kept.
                  ids.clear();
                  int idCount = c.readInt(buf, cursor, this.intSize);
                  for (int i = 0; i < idCount; ++i) {
                     ids.add(c.readInt(buf, cursor, this.intSize));
                  }
                  // With ids 3 and 7 read, restoreState gets 2 and 8; an empty list skips the call
                  // and leaves that state as it was.
                  if (idCount <= 0) continue sections;
                  int lastId = ids.get(idCount - 1).intValue();
                  Worlds.restoreState(idCount, lastId + 1);
                  continue sections;
               }
               case 3: {
                  // The paid flag is read past and not applied: premium is a separate app, and no
                  // saved file may turn it on.
                  c.readBoolean(buf, cursor, this.flagSize);
                  int[] fields = GameSettings.getWorldFlags();
                  // Same shortening as the level array in case 1: one entry fewer below version 9
                  // and another below version 7.
                  fieldCount = fields.length;
                  if (version < 7) {
                     --fieldCount;
                  }
                  if (version < 9) {
                     --fieldCount;
                  }
                  for (int i = 0; i < fieldCount; ++i) {
                     fields[i] = c.readInt(buf, cursor, this.flagSize);
                  }
                  continue sections;
               }
               case 4: {
                  // Each count is read right before its own sets, since the custom count follows
                  // all the bytes of the normal sets.
                  int normalCount = c.readInt(buf, cursor, this.intSize);
                  this.readCounterSets(false, normalCount, c, buf, cursor);
                  int customCount = c.readInt(buf, cursor, this.intSize);
                  this.readCounterSets(true, customCount, c, buf, cursor);
                  continue sections;
               }
               case 5: {
                  // Fields are written straight into the shared config object, including the
                  // configHash that SaveGame's commit() sets and its load() caller checks against.
                  GameConfig cfg = GameSettings.getPreferences();
                  cfg.mode = c.readInt(buf, cursor, this.intSize);
                  cfg.difficulty = c.readInt(buf, cursor, this.intSize);
                  cfg.seed = c.readLong(buf, cursor, this.longSize);
                  cfg.worldId = c.readInt(buf, cursor, this.intSize);
                  cfg.imageIndex = c.readInt(buf, cursor, this.intSize);
                  cfg.level = c.readInt(buf, cursor, this.intSize);
                  cfg.playStyle = c.readInt(buf, cursor, this.intSize);
                  cfg.configHash = c.readLong(buf, cursor, this.longSize);
                  cfg.variant = c.readInt(buf, cursor, this.intSize);
                  cfg.time = c.readInt(buf, cursor, this.intSize);
                  cfg.moves = c.readInt(buf, cursor, this.intSize);
                  continue sections;
               }
            }
         }
         // Reaching the end of the file counts as success whatever tags were seen, even none.
         return true;
      } catch (FileNotFoundException e) {
         return false;
      }
   }

   /**
    * Rebuilds count sets and registers each into the normal or custom registry. With a duplicate
    * key, the later value replaces the earlier one in its map.
    */
   private void readCounterSets(boolean isCustom, int count, BinaryCodec c, byte[] buf, ByteCursor cursor) {
      // Every iteration builds fresh maps and a new set; a count of zero registers nothing.
      for (int i = 0; i < count; ++i) {
         HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();
         HashMap<Integer, Integer> usages = new HashMap<Integer, Integer>();
         HashMap<Integer, Integer> records = new HashMap<Integer, Integer>();
         int setId = c.readInt(buf, cursor, this.intSize);
         int countsSize = c.readInt(buf, cursor, this.smallSize);
         for (int j = 0; j < countsSize; ++j) {
            counts.put(c.readInt(buf, cursor, this.smallSize), c.readInt(buf, cursor, this.intSize));
         }
         int usagesSize = c.readInt(buf, cursor, this.smallSize);
         for (int j = 0; j < usagesSize; ++j) {
            usages.put(c.readInt(buf, cursor, this.smallSize), c.readInt(buf, cursor, this.intSize));
         }
         int recordsSize = c.readInt(buf, cursor, this.smallSize);
         for (int j = 0; j < recordsSize; ++j) {
            records.put(c.readInt(buf, cursor, this.smallSize), c.readInt(buf, cursor, this.intSize));
         }
         CounterSet cs = new CounterSet(setId, counts, usages, records);
         if (isCustom) {
            CounterRegistry.registerCustom(cs);
            continue;
         }
         CounterRegistry.registerNormal(cs);
      }
   }

   /**
    * Nothing happens when default.rxs does not exist yet, so an older backup stays in place.
    */
   private static void backup(Context ctx) {
      StateStore.copyFile(ctx, "default.rxs", ctx, "backup.rxs");
   }

   /**
    * Copies the whole source through its file channel. If either side can't be opened it returns
    * after closing what it did open. Mode 0 opens the target for replacement, so the old backup
    * content is dropped once the output is open.
    */
   private static void copyFile(Context src, String srcFile, Context dst, String dstFile) {
      FileInputStream inStream = null;
      try {
         inStream = src.openFileInput(srcFile);
      } catch (FileNotFoundException e) {
      }
      if (inStream == null) {
         return;
      }
      FileOutputStream outStream = null;
      try {
         outStream = dst.openFileOutput(dstFile, 0);
      } catch (FileNotFoundException e) {
      }
      if (outStream == null) {
         try {
            inStream.close();
         } catch (IOException e) {
         }
         return;
      }
      FileChannel inChannel = inStream.getChannel();
      FileChannel outChannel = outStream.getChannel();
      try {
         // Errors during the transfer are ignored, and both streams are still closed below.
         inChannel.transferTo(0L, inChannel.size(), outChannel);
      } catch (IOException e) {
      }
      try {
         inStream.close();
      } catch (IOException e) {
      }
      try {
         outStream.close();
      } catch (IOException e) {
      }
   }
}
