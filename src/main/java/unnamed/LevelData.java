/*
 * Holds one sprite table read from a stream as parallel arrays for actions, steps and entries.
 * groupOffsets splits the step arrays into consecutive runs, and pieceOffsets does the same for
 * the entry arrays. Each run ends where the next begins, and the last one ends at the total count.
 * pickStep and the size methods read only these offsets and counts.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Parses one sprite table: headers are unsigned byte counts, then the column arrays in stream
 * order.
 */
public class LevelData {
  public boolean isLooping;
  public int actionCount;
  public int groupCount;
  public int pieceCount;
  public int stepCount;
  public int entryCount;
  public byte[] actionMoves;
  public byte[] actionPriorMoves;
  public byte[] nextActions;
  public byte[] actionGroups;
  public byte[] actionCosts;
  public byte[] actionFlags;
  public byte[] stepDeltas;
  public byte[] stepSpeeds;
  public byte[] stepDamage;
  public byte[] stepTimes;
  public byte[] stepReach;
  public byte[] stepPieces;
  public byte[] stepExtras;
  public int[] entryPositions;
  public byte[] entryImages;
  public byte[] entryTimes;
  public byte[] entryScales;
  public byte[] entryLayers;
  public byte[] entryFlags;
  public byte[] entryStates;
  public byte[] entryOrders;
  public byte[] entryTags;
  public short[] groupOffsets;  // start index of each group
  public short[] pieceOffsets;  // start index of each piece

  /**
   * Counts are unsigned bytes, so each table has at most 255 rows, while offsets are signed shorts
   * and entry positions full ints. A read error ends parsing silently, leaving later arrays
   * zero-filled, or null if the counts were never read.
   */
  public LevelData(DataInputStream in) {
    try {
      this.isLooping = in.readByte() > 0;
      this.actionCount = in.readUnsignedByte();
      this.groupCount = in.readUnsignedByte();
      this.pieceCount = in.readUnsignedByte();
      this.stepCount = in.readUnsignedByte();
      this.entryCount = in.readUnsignedByte();
      this.actionMoves = new byte[this.actionCount];
      this.actionPriorMoves = new byte[this.actionCount];
      this.nextActions = new byte[this.actionCount];
      this.actionGroups = new byte[this.actionCount];
      this.actionCosts = new byte[this.actionCount];
      this.actionFlags = new byte[this.actionCount];
      this.groupOffsets = new short[this.groupCount];
      this.stepDeltas = new byte[this.stepCount];
      this.stepSpeeds = new byte[this.stepCount];
      this.stepDamage = new byte[this.stepCount];
      this.stepTimes = new byte[this.stepCount];
      this.stepReach = new byte[this.stepCount];
      this.stepPieces = new byte[this.stepCount];
      this.stepExtras = new byte[this.stepCount];
      this.pieceOffsets = new short[this.pieceCount];
      this.entryPositions = new int[this.entryCount];
      this.entryImages = new byte[this.entryCount];
      this.entryTimes = new byte[this.entryCount];
      this.entryScales = new byte[this.entryCount];
      this.entryLayers = new byte[this.entryCount];
      this.entryFlags = new byte[this.entryCount];
      this.entryStates = new byte[this.entryCount];
      this.entryOrders = new byte[this.entryCount];
      this.entryTags = new byte[this.entryCount];
      in.readFully(this.actionMoves);
      in.readFully(this.actionPriorMoves);
      in.readFully(this.nextActions);
      in.readFully(this.actionGroups);
      in.readFully(this.actionCosts);
      in.readFully(this.actionFlags);
      for (int i = 0; i < this.groupCount; ++i) {
        this.groupOffsets[i] = in.readShort();
      }
      in.readFully(this.stepDeltas);
      in.readFully(this.stepSpeeds);
      in.readFully(this.stepDamage);
      in.readFully(this.stepTimes);
      in.readFully(this.stepReach);
      in.readFully(this.stepPieces);
      in.readFully(this.stepExtras);
      for (int i = 0; i < this.pieceCount; ++i) {
        this.pieceOffsets[i] = in.readShort();
      }
      for (int i = 0; i < this.entryCount; ++i) {
        this.entryPositions[i] = in.readInt();
      }
      in.readFully(this.entryImages);
      in.readFully(this.entryTimes);
      in.readFully(this.entryScales);
      in.readFully(this.entryLayers);
      in.readFully(this.entryFlags);
      in.readFully(this.entryStates);
      in.readFully(this.entryOrders);
      in.readFully(this.entryTags);
    } catch (Exception exception) {}
  }

  /**
   * Maps a variant onto a step of the group by remainder. Offsets 4 and 7 give a size of 3, so
   * variant 5 picks step 4 + 2 = 6; an empty or out-of-range group gives step 0.
   */
  public int pickStep(int groupId, int variant) {
    int size = this.groupSize(groupId);
    if (size > 0) {
      return this.groupOffsets[groupId] + variant % size;
    }
    return 0;
  }

  /**
   * The last group runs to stepCount, so with 10 steps and a last offset of 7 it holds 3. Ids at
   * or past groupCount count as empty.
   */
  public int groupSize(int groupId) {
    if (groupId >= this.groupCount) {
      return 0;
    }
    if (groupId == this.groupCount - 1) {
      return this.stepCount - this.groupOffsets[groupId];
    }
    return this.groupOffsets[groupId + 1] - this.groupOffsets[groupId];
  }

  /**
   * Applies the same rule to entries: the last piece runs to entryCount, and ids at or past
   * pieceCount count as empty.
   */
  public int pieceSize(int pieceId) {
    if (pieceId >= this.pieceCount) {
      return 0;
    }
    if (pieceId == this.pieceCount - 1) {
      return this.entryCount - this.pieceOffsets[pieceId];
    }
    return this.pieceOffsets[pieceId + 1] - this.pieceOffsets[pieceId];
  }
}
