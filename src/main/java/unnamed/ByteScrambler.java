/*
 * Reversibly scrambles a byte array in place in three steps fixed by seeded tables: a shuffle of
 * the bytes inside each block, a rotation of the whole array, and an XOR with a repeating key. The
 * constructor fills every table from java.util.Random seeds, so two instances built with the same
 * six arguments give matching results. The shuffle start and the rotation are both picked from a
 * checksum of the data's length and byte sum. Shuffling and rotating leave that checksum
 * unchanged, so decrypt can recompute it after undoing only the XOR. The block field is scratch
 * space reused by every call on an instance.
 */
package unnamed;

import java.util.Random;

/**
 * A simple PRNG-based symmetric byte scrambler/unscrambler.
 */
public final class ByteScrambler {
    
    /**
     * Rotation amounts lie in -(aLength-1)..aLength-1, and no two share an absolute value.
     */
    private final int[] rotations;
    private final int[] xorKey;
    private final int[] offsets;
    private final byte[] block;
    
    public ByteScrambler(long aSeed, int aLength, long bSeed, int bLength,
        long cSeed, int cLength) {

        rotations = new int[aLength];
        fillPermutation(aSeed, rotations.length, rotations);

        xorKey = new int[bLength];
        // Key entries lie in -126..126 with distinct absolute values, whatever bLength is.
        fillPermutation(bSeed, 127, xorKey);
        
        offsets = new int[cLength];
        block = new byte[cLength];
        fillPermutation(cSeed, offsets.length, offsets);
        // fillPermutation gives cLength distinct absolute values, all below cLength, so after abs
        // they are exactly 0..cLength-1 in shuffled order; for example, {-2,0,3,1} becomes
        // {2,0,3,1}.
        for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = Math.abs(offsets[i]);
        }
    }
    
    /**
     * Fills buffer with seeded values in -(max-1)..max-1, because Java's % keeps the sign of the
     * dividend. Any value whose absolute value matches an earlier entry is drawn again.
     */
    private static void fillPermutation(long seed, int max, int[] buffer) {
        Random rand = new Random(seed);
        int i = 0;

        while (i < buffer.length) {
            buffer[i] = rand.nextInt() % max;
            boolean again = false;
            for (int j = 0; j < i; j++) {
                if (Math.abs(buffer[j]) == Math.abs(buffer[i])) {
                    again = true;
                }
            }
            if (!again) {
                i++;
            }
        }
    }
    
    /**
     * Feeds the four bytes of data, lowest first, through the 32-bit FNV-1 step: multiply by the
     * FNV prime, then XOR.
     */
    private static int mixHash(int hash, int data) {        
        hash = hash * 16777619 ^ (data & 0xff);
        hash = hash * 16777619 ^ (data >>> 8 & 0xff);
        hash = hash * 16777619 ^ (data >>> 16 & 0xff);
        hash = hash * 16777619 ^ (data >>> 24);
        return hash;
    }
    
    private int checksum(byte[] data) {
			// Only the length and the plain sum of the signed bytes enter the hash, so moving
			// bytes around never changes it.
			int hash = mixHash(0x811c9dc5, data.length);
			int i;

			int byteSum = 0;
			for (i = 0; i < data.length; ++i) {
				byteSum += data[i];
			}

			hash = mixHash(hash, byteSum);
			return hash;
    }
    
    private static void rotateLeft(int count, byte[] buffer) {
        for(int i = 0; i < count; ++i) {
            byte head = buffer[0];
            for(int j = 1; j < buffer.length; ++j) {
                buffer[j - 1] = buffer[j];
            }
            buffer[buffer.length - 1] = head;
        }
    }

    private static void rotateRight(int count, byte[] buffer) {
        for(int i = 0; i < count; ++i) {
            final byte tail = buffer[buffer.length-1];
            for(int j = buffer.length-1; j >= 1; --j) {
                    buffer[j] = buffer[j-1];
            }
            buffer[0] = tail;
        }
    }
            
    private void xorWithKey(byte[] buffer) {
        // The starting key index depends only on the length, which encrypt and decrypt share, so
        // applying this twice restores the bytes. For example, length 10 with a 4-entry key starts
        // at index 2.
        int offset = buffer.length % xorKey.length;
        for(int i = 0; i < buffer.length; ++i) {
            buffer[i] ^= xorKey[offset];
            if (++offset >= xorKey.length) {
                offset = 0;
            }
        }
    }
    
    /** Scatters the bytes of each full block to the positions in the offsets table. */
   private void permuteBlocks(byte[] buffer, int dataSum) {
        // Only whole blocks are shuffled; bytes past the last full block stay put. Byte j of a
        // block goes to offsets[(start + j) % n], and start moves on by one per block. For
        // example, offsets {2,0,3,1} with start 1 send bytes 0..3 to positions 0, 3, 1 and 2.
        int start = dataSum % offsets.length;
        
        for(int i = 0; i + block.length <= buffer.length; i += block.length) {
            System.arraycopy(buffer, i, block, 0, block.length);
            int offset = start;
            for(int j = 0; j < block.length; ++j) {
                buffer[i + offsets[offset]] = block[j];
                if (++offset >= offsets.length) {
                    offset = 0;
                }
            }
            if (++start >= offsets.length) {
                start = 0;
            }
        }
    }
        
    /** Reverses {@link #permuteBlocks(byte[], int)}. */
    private void unpermuteBlocks(byte[] buffer, int dataSum) {
        int start = dataSum % offsets.length;
        
        for(int i = 0; i + block.length <= buffer.length; i += block.length) {
            System.arraycopy(buffer, i, block, 0, block.length);
            int offset = start;
            for(int j = 0; j < block.length; ++j) {
                // Reads from the same offsets slot that permuteBlocks wrote to, which holds only
                // when start, and so dataSum, are the same.
                buffer[i + j] = block[offsets[offset]];
                if (++offset >= offsets.length) {
                    offset = 0;
                }
            }
            if (++start >= offsets.length) {
                start = 0;
            }
        }
    }
            
    public final void encrypt(byte[] buffer) {
        // The checksum is taken from the plain data, before any change.
        int sum = Math.abs(checksum(buffer));
        
        permuteBlocks(buffer, sum);
        int rotation = rotations[sum % rotations.length];
        if (rotation < 0) {
            rotateRight(rotation, buffer);
        } else {
            rotateLeft(rotation, buffer);
        }
        xorWithKey(buffer);    
    }
    
    public final void decrypt(byte[] buffer) {
        // The XOR must be undone first so the checksum sees the same byte values encrypt saw; the
        // rotation and the shuffle only move bytes.
        xorWithKey(buffer);
        int sum = Math.abs(checksum(buffer));
        
        
        int rotation = rotations[sum % rotations.length];
        if (rotation < 0) {
            rotateLeft(rotation, buffer);
        } else {
            rotateRight(rotation, buffer);
        }
        unpermuteBlocks(buffer, sum);
    }
}
