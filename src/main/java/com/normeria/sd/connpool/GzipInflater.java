/*
 * Decompresses a whole gzip byte array into a new array sized from the length stored in the
 * trailer. inflate checks the header and skips its optional fields, then decodes deflate blocks
 * until the final one. Stored blocks are copied as they are, while compressed blocks decode
 * symbols through trees that buildHuffmanTable builds from fixed lengths or from lengths read by
 * readCodeLengths. readBits and decodeSymbol share one static bit cursor that reads bits least
 * significant first, so only one inflate may run at a time, and inflate resets the cursor before
 * each use.
 */
package com.normeria.sd.connpool;

import java.io.IOException;
import java.util.Arrays;

public class GzipInflater {

    /**
     * Indexed by length symbol minus 257; the decoded length is this base plus the number read
     * from LENGTH_EXTRA_BITS[index] extra bits.
     */
    private static final int[] LENGTH_BASE = new int[31];
    private static final int[] LENGTH_EXTRA_BITS = new int[31];
    /**
     * Indexed by distance symbol; the distance is this base plus DIST_EXTRA_BITS[index] extra
     * bits.
     */
    private static final int[] DIST_BASE = new int[30];
    private static final int[] DIST_EXTRA_BITS = new int[30];
    /**
     * Order in which the 3-bit lengths of the code-length alphabet appear in a dynamic block
     * header.
     */
    private static final int[] CODE_LENGTH_ORDER = new int[19];

    /**
     * bitBuffer holds the current byte and bitCount the number of its bits already used; bitCount
     * 0 makes the next read load a new byte at inputPos.
     */
    private static int bitBuffer, bitCount, inputPos;

    static {
        // Entries that are never set stay 0, so length codes 0-7 and 28 take no extra bits.
        LENGTH_EXTRA_BITS[8] = 1;
        LENGTH_EXTRA_BITS[9] = 1;
        LENGTH_EXTRA_BITS[10] = 1;
        LENGTH_EXTRA_BITS[11] = 1;
        LENGTH_EXTRA_BITS[12] = 2;
        LENGTH_EXTRA_BITS[13] = 2;
        LENGTH_EXTRA_BITS[14] = 2;
        LENGTH_EXTRA_BITS[15] = 2;
        LENGTH_EXTRA_BITS[16] = 3;
        LENGTH_EXTRA_BITS[17] = 3;
        LENGTH_EXTRA_BITS[18] = 3;
        LENGTH_EXTRA_BITS[19] = 3;
        LENGTH_EXTRA_BITS[20] = 4;
        LENGTH_EXTRA_BITS[21] = 4;
        LENGTH_EXTRA_BITS[22] = 4;
        LENGTH_EXTRA_BITS[23] = 4;
        LENGTH_EXTRA_BITS[24] = 5;
        LENGTH_EXTRA_BITS[25] = 5;
        LENGTH_EXTRA_BITS[26] = 5;
        LENGTH_EXTRA_BITS[27] = 5;
        // Entries 29 and 30 are never reached, because inflate rejects length indexes of 29 or
        // more before it reads this table.
        LENGTH_EXTRA_BITS[29] = 99;
        LENGTH_EXTRA_BITS[30] = 99;

        LENGTH_BASE[0] = 3; LENGTH_BASE[1] = 4; LENGTH_BASE[2] = 5; LENGTH_BASE[3] = 6;
        LENGTH_BASE[4] = 7; LENGTH_BASE[5] = 8; LENGTH_BASE[6] = 9; LENGTH_BASE[7] = 10;
        LENGTH_BASE[8] = 11; LENGTH_BASE[9] = 13; LENGTH_BASE[10] = 15; LENGTH_BASE[11] = 17;
        LENGTH_BASE[12] = 19; LENGTH_BASE[13] = 23; LENGTH_BASE[14] = 27; LENGTH_BASE[15] = 31;
        LENGTH_BASE[16] = 35; LENGTH_BASE[17] = 43; LENGTH_BASE[18] = 51; LENGTH_BASE[19] = 59;
        LENGTH_BASE[20] = 67; LENGTH_BASE[21] = 83; LENGTH_BASE[22] = 99; LENGTH_BASE[23] = 115;
        LENGTH_BASE[24] = 131; LENGTH_BASE[25] = 163; LENGTH_BASE[26] = 195; LENGTH_BASE[27] = 227;
        LENGTH_BASE[28] = 258;

        // Distance codes 0-3 take no extra bits, and from code 4 on each pair of codes takes one
        // more bit.
        DIST_EXTRA_BITS[4] = 1; DIST_EXTRA_BITS[5] = 1;
        DIST_EXTRA_BITS[6] = 2; DIST_EXTRA_BITS[7] = 2;
        DIST_EXTRA_BITS[8] = 3; DIST_EXTRA_BITS[9] = 3;
        DIST_EXTRA_BITS[10] = 4; DIST_EXTRA_BITS[11] = 4;
        DIST_EXTRA_BITS[12] = 5; DIST_EXTRA_BITS[13] = 5;
        DIST_EXTRA_BITS[14] = 6; DIST_EXTRA_BITS[15] = 6;
        DIST_EXTRA_BITS[16] = 7; DIST_EXTRA_BITS[17] = 7;
        DIST_EXTRA_BITS[18] = 8; DIST_EXTRA_BITS[19] = 8;
        DIST_EXTRA_BITS[20] = 9; DIST_EXTRA_BITS[21] = 9;
        DIST_EXTRA_BITS[22] = 10; DIST_EXTRA_BITS[23] = 10;
        DIST_EXTRA_BITS[24] = 11; DIST_EXTRA_BITS[25] = 11;
        DIST_EXTRA_BITS[26] = 12; DIST_EXTRA_BITS[27] = 12;
        DIST_EXTRA_BITS[28] = 13; DIST_EXTRA_BITS[29] = 13;

        // For example, distance code 6 has base 9 and 2 extra bits, so it covers distances 9 to
        // 12.
        DIST_BASE[0] = 1; DIST_BASE[1] = 2; DIST_BASE[2] = 3; DIST_BASE[3] = 4;
        DIST_BASE[4] = 5; DIST_BASE[5] = 7; DIST_BASE[6] = 9; DIST_BASE[7] = 13;
        DIST_BASE[8] = 17; DIST_BASE[9] = 25; DIST_BASE[10] = 33; DIST_BASE[11] = 49;
        DIST_BASE[12] = 65; DIST_BASE[13] = 97; DIST_BASE[14] = 129; DIST_BASE[15] = 193;
        DIST_BASE[16] = 257; DIST_BASE[17] = 385; DIST_BASE[18] = 513; DIST_BASE[19] = 769;
        DIST_BASE[20] = 1025; DIST_BASE[21] = 1537; DIST_BASE[22] = 2049; DIST_BASE[23] = 3073;
        DIST_BASE[24] = 4097; DIST_BASE[25] = 6145; DIST_BASE[26] = 8193; DIST_BASE[27] = 12289;
        DIST_BASE[28] = 16385; DIST_BASE[29] = 24577;

        CODE_LENGTH_ORDER[0] = 16; CODE_LENGTH_ORDER[1] = 17; CODE_LENGTH_ORDER[2] = 18;
        CODE_LENGTH_ORDER[3] = 0; CODE_LENGTH_ORDER[4] = 8; CODE_LENGTH_ORDER[5] = 7;
        CODE_LENGTH_ORDER[6] = 9; CODE_LENGTH_ORDER[7] = 6; CODE_LENGTH_ORDER[8] = 10;
        CODE_LENGTH_ORDER[9] = 5; CODE_LENGTH_ORDER[10] = 11; CODE_LENGTH_ORDER[11] = 4;
        CODE_LENGTH_ORDER[12] = 12; CODE_LENGTH_ORDER[13] = 3; CODE_LENGTH_ORDER[14] = 13;
        CODE_LENGTH_ORDER[15] = 2; CODE_LENGTH_ORDER[16] = 14; CODE_LENGTH_ORDER[17] = 1;
        CODE_LENGTH_ORDER[18] = 15;
    }

    public static byte[] inflate(byte[] data) throws IOException {
        // Clears the static cursor left behind by any earlier call.
        bitCount = bitBuffer = inputPos = 0;

        // Reads the two signature bytes as one little-endian value, then the method byte, which
        // must be 8 (deflate) in the gzip format.
        if (readBits(data, 16) != 35615 || readBits(data, 8) != 8) {
            throw new IOException("Invalid GZIP format");
        }

        int flags = readBits(data, 8);
        // the fixed header is 10 bytes; optional fields follow depending on the flags
        inputPos = 10;
        // FEXTRA: a 2-byte little-endian length followed by that many bytes to skip.
        if ((flags & 4) != 0) inputPos += readBits(data, 16);
        // File name and comment are zero-terminated, and each loop stops just past the zero byte.
        if ((flags & 8) != 0) while (data[inputPos++] != 0) ;
        if ((flags & 16) != 0) while (data[inputPos++] != 0) ;
        // Skips the 2-byte header CRC.
        if ((flags & 2) != 0) inputPos += 2;

        // Saved because reading the trailer moves the cursor to the end of the input.
        int headerEnd = inputPos;
        // the uncompressed size is stored in the last four bytes
        inputPos = data.length - 4;
        // Builds the 32-bit little-endian size from two 16-bit reads; the cursor is byte-aligned
        // here because the header used only whole bytes. Trailer bytes 10 27 00 00 (hex) give
        // 10000.
        int expectedSize = readBits(data, 16) | (readBits(data, 16) << 16);
        // deflate cannot expand data by more than a factor of 1032
        if (expectedSize < 0 || expectedSize > (long) data.length * 1032) {
            throw new IOException("Invalid GZIP size");
        }
        // The output is allocated once, and every write below checks against this length, so data
        // longer than the declared size throws.
        byte[] output = new byte[expectedSize];
        int outputPos = 0;
        inputPos = headerEnd;
        int[] litLenTree = null, distTree = null;
        boolean isFinal;

        do {
            // Each block header holds the final-block bit first, then the 2-bit block type.
            isFinal = readBits(data, 1) == 1;
            int type = readBits(data, 2);

            if (type != 0) {
                // Type 2 carries its own code lengths, and the else branch builds the fixed
                // tables.
                if (type == 2) {
                    // hlit ranges from 257 to 288, hdist from 1 to 32 and hclen from 4 to 19.
                    int hlit = readBits(data, 5) + 257;
                    int hdist = readBits(data, 5) + 1;
                    int hclen = readBits(data, 4) + 4;

                    byte[] codeLengthLengths = new byte[19];
                    // Entries the header does not send stay 0 and get no code.
                    for (int i = 0; i < hclen; i++) {
                        codeLengthLengths[CODE_LENGTH_ORDER[i]] = (byte) readBits(data, 3);
                    }

                    int[] codeLengthTree = buildHuffmanTable(codeLengthLengths, 18);
                    // one run of code lengths covers both tables, so a repeat may cross from one to the other
                    byte[] codeLengths = readCodeLengths(data, codeLengthTree, hlit + hdist);
                    // The first hlit lengths form the literal/length tree and the next hdist form
                    // the distance tree; maxSymbol is the last index of each slice.
                    litLenTree = buildHuffmanTable(Arrays.copyOf(codeLengths, hlit), hlit - 1);
                    distTree = buildHuffmanTable(Arrays.copyOfRange(codeLengths, hlit, hlit + hdist), hdist - 1);
                } else {
                    byte[] fixedLitLenLengths = new byte[288];
                    for (int i = 0; i < 288; i++) {
                        // Fixed literal/length code lengths: symbols 0-143 use 8 bits, 144-255 use
                        // 9, 256-279 use 7 and 280-287 use 8.
                        fixedLitLenLengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
                    }
                    litLenTree = buildHuffmanTable(fixedLitLenLengths, 287);

                    byte[] fixedDistLengths = new byte[32];
                    // Every fixed distance code is 5 bits long.
                    for (int i = 0; i < 32; i++) {
                        fixedDistLengths[i] = 5;
                    }
                    distTree = buildHuffmanTable(fixedDistLengths, 31);
                }

                int symbol;
                // Symbol 256 ends the block, symbols below it are literal bytes and symbols above
                // it start a length/distance pair.
                while ((symbol = decodeSymbol(data, litLenTree)) != 256) {
                    if (symbol > 256) {
                        // Example: symbol 266 gives index 9, base 13 and 1 extra bit, so the
                        // length is 13 or 14.
                        int lenIndex = symbol - 257;
                        if (lenIndex >= 29) {
                            throw new IOException("Invalid length code");
                        }
                        int length = LENGTH_BASE[lenIndex];
                        int extraBits = LENGTH_EXTRA_BITS[lenIndex];
                        if (extraBits > 0) length += readBits(data, extraBits);

                        int distIndex = decodeSymbol(data, distTree);
                        if (distIndex >= 30) {
                            throw new IOException("Invalid distance code");
                        }
                        int distance = DIST_BASE[distIndex];
                        extraBits = DIST_EXTRA_BITS[distIndex];
                        if (extraBits > 0) distance += readBits(data, extraBits);
                        // The distance may only reach bytes already written, and the copy must fit
                        // in the rest of the output.
                        if (distance > outputPos || length > output.length - outputPos) {
                            throw new IOException("Invalid back-reference");
                        }

                        // overlapping back-reference: copy in growing chunks from the same source
                        int sourcePos = outputPos - distance;
                        // System.arraycopy copies as if through a temporary buffer, so one
                        // overlapping copy would not repeat bytes it had just written. Example:
                        // distance 1 and length 5 copy 1 byte, then 2, then leave 2 for the final
                        // copy, giving 5 copies of the source byte.
                        while (distance < length) {
                            System.arraycopy(output, sourcePos, output, outputPos, distance);
                            outputPos += distance;
                            length -= distance;
                            distance <<= 1;
                        }
                        // The remaining length is no larger than distance, so this copy reads only
                        // bytes already written.
                        System.arraycopy(output, sourcePos, output, outputPos, length);
                        outputPos += length;
                    } else {
                        // A literal that would overrun the declared size is rejected.
                        if (outputPos >= output.length) {
                            throw new IOException("Output exceeds declared size");
                        }
                        output[outputPos++] = (byte) symbol;
                    }
                }
            } else {
                // A stored block starts on a byte boundary, so the unused bits of the current byte
                // are dropped and the next read begins at inputPos.
                bitCount = 0;
                int length = readBits(data, 16);
                // The second 16-bit field is read only to move past it.
                readBits(data, 16);
                // The copy must fit in both the remaining input and the remaining output.
                if (length > data.length - inputPos || length > output.length - outputPos) {
                    throw new IOException("Invalid stored block length");
                }
                System.arraycopy(data, inputPos, output, outputPos, length);
                inputPos += length;
                outputPos += length;
            }
        } while (!isFinal);

        return output;
    }

    /**
     * Returns the next count bits, least significant first. It takes what is left of the current
     * byte, then loads whole bytes until enough bits are gathered.
     */
    private static int readBits(byte[] data, int count) {
        int result;

        if (bitCount == 0) {
            bitBuffer = data[inputPos++] & 255;
            result = bitBuffer;
        } else {
            result = bitBuffer >> bitCount;
        }

        // bitsRead starts as the number of bits still unused in the current byte.
        int bitsRead = 8 - bitCount;
        while (bitsRead < count) {
            bitBuffer = data[inputPos++] & 255;
            result |= bitBuffer << bitsRead;
            bitsRead += 8;
        }

        // Example: bitCount 5 and count 6 take 3 bits from the old byte and 3 from a new one,
        // leaving bitCount (5+6)&7 = 3. A read that ends on a byte boundary leaves 0.
        bitCount = (bitCount + count) & 7;
        return result & ((1 << count) - 1);
    }

    /**
     * Walks the tree one bit at a time, most significant code bit first, until it reaches a leaf,
     * and returns that leaf's symbol.
     */
    private static int decodeSymbol(byte[] data, int[] tree) {
        // tree[0] is the root's entry, which packs the indexes of its two children.
        int node = tree[0];

        // inner nodes hold child indexes (left in the high half, right in the low half); leaves are negative
        while (node >= 0) {
            if (bitCount == 0) {
                bitBuffer = data[inputPos++] & 255;
            }

            // A 0 bit follows the left child and a 1 bit follows the right child.
            node = (bitBuffer & (1 << bitCount)) == 0 ? tree[node >> 16] : tree[node & 65535];
            bitCount = (bitCount + 1) & 7;
        }

        // Clears the leaf's sign bit and keeps the symbol in the low 16 bits.
        return node & 65535;
    }

    /**
     * Decodes count code lengths, expanding the three repeat symbols into runs.
     */
    private static byte[] readCodeLengths(byte[] data, int[] codeLengthTree, int count) {
        byte[] codeLengths = new byte[count];
        int index = 0;
        int previousLength = 0;

        while (index < count) {
            int symbol = decodeSymbol(data, codeLengthTree);
            int repeatCount;
            byte value;

            if (symbol >= 16) {
                // Symbol 16 repeats the previous length 3 to 6 times.
                if (symbol == 16) {
                    repeatCount = 3 + readBits(data, 2);
                    value = (byte) previousLength;
                } else if (symbol == 17) {
                    // Symbol 17 writes 3 to 10 zeros.
                    repeatCount = 3 + readBits(data, 3);
                    value = 0;
                } else {
                    // Symbol 18 writes 11 to 138 zeros; extra bits of 127 give 138.
                    repeatCount = 11 + readBits(data, 7);
                    value = 0;
                }

                while (repeatCount-- > 0) {
                    codeLengths[index++] = value;
                }
                // After a run of zeros, a later 16 repeats 0.
                previousLength = value;
            } else {
                previousLength = symbol;
                codeLengths[index++] = (byte) symbol;
            }
        }

        return codeLengths;
    }

    /**
     * Builds a canonical Huffman tree for symbols 0 to maxSymbol in an int array. Each inner entry
     * packs its left child index in the high 16 bits and its right child index in the low 16 bits,
     * and each leaf is negative.
     */
    private static int[] buildHuffmanTable(byte[] lengths, int maxSymbol) {
        int[] lengthCount = new int[17];

        for (int i = 0; i < lengths.length; i++) {
            lengthCount[lengths[i]]++;
        }

        // Zero-length symbols have no code, so their count must not move the code ranges.
        lengthCount[0] = 0;
        int[] nextCode = new int[17];
        int code = 0;

        for (int i = 1; i <= 16; i++) {
            // Example: lengths B=1, A=2, C=3, D=3 give nextCode 0, 2 and 6 for lengths 1, 2 and 3,
            // so B=0, A=10, C=110 and D=111.
            nextCode[i] = code = (code + lengthCount[i - 1]) << 1;
        }

        // n leaves need at most 2n-1 nodes, which fits in (maxSymbol << 1) + 16 entries.
        int[] tree = new int[(maxSymbol << 1) + 16];
        // Node 0 is the root and is never a child, so a child index of 0 marks an empty slot.
        int nextNode = 1;

        for (int symbol = 0; symbol <= maxSymbol; symbol++) {
            byte length = lengths[symbol];
            if (length != 0) {
                // Symbols of the same length get consecutive codes in increasing symbol order.
                code = nextCode[length]++;
                int node = 0;

                // Walks the code from its most significant bit, the order in which decodeSymbol
                // reads it.
                for (int bit = length - 1; bit >= 0; bit--) {
                    if ((code & (1 << bit)) == 0) {
                        int leftChild = tree[node] >> 16;
                        if (leftChild == 0) {
                            tree[node] |= nextNode << 16;
                            node = nextNode++;
                        } else {
                            node = leftChild;
                        }
                    } else {
                        int rightChild = tree[node] & 65535;
                        if (rightChild == 0) {
                            tree[node] |= nextNode;
                            node = nextNode++;
                        } else {
                            node = rightChild;
                        }
                    }
                }

                // The sign bit marks a leaf, and the symbol is kept in the low bits.
                tree[node] = -1 << 31 | symbol;
            }
        }

        return tree;
    }
}
