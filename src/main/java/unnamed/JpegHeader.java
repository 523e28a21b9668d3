/*
 * Encodes the exporter's image as a baseline JPEG stream. encode first builds the plane data, the
 * quantization tables and the Huffman coder from this object, then writes the header segments,
 * then the entropy-coded scan, then the end-of-image marker. encodeScan walks the image in 8x8
 * blocks per plane and sampling unit. It level-shifts each block, runs a separable fast DCT,
 * quantizes by multiplying with a per-plane divisor table and passes the result to encodeBlock,
 * which emits Huffman codes through the shared HuffmanEncoder. A per-plane DC predictor carries
 * from block to block in scan order.
 */
package unnamed;

import app.ImageExporter;
import java.io.DataOutputStream;
import java.io.IOException;

public final class JpegHeader {

	private DataOutputStream out;
	private ColorPlanes frameInfo;
	private HuffmanEncoder huffman;
	private JpegQuantTables quantizer;
	private int imageHeight;
	private int imageWidth;
	private int quality;

  /*
   * Zigzag ordering of the 8x8 block.
   */
  public static int[] zigzag= {
    0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
    12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
    35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
    58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
  };

  /**
   * Encodes the exported image and writes it to the exporter's output stream.
   */
  public final void encode() throws IOException {
    // The exporter's quality setting is scaled by ten before it reaches the quantization tables,
    // e.g. a setting of 7 becomes 70.
    quality = 10 * ImageExporter.quality;


    // ColorPlanes must be built first, because every later step reads its dimensions, plane layout
    // and table selectors.
    frameInfo = new ColorPlanes(this);


    imageHeight = frameInfo.frameHeight;
    imageWidth = frameInfo.frameWidth;

    out = new DataOutputStream(ImageExporter.output);


    quantizer = new JpegQuantTables(this, quality);


    huffman = new HuffmanEncoder(this, imageWidth, imageHeight);

    // The headers, the scan and the end-of-image marker (0xFF 0xD9) must go out in this order for
    // a decoder to read the stream.
    writeHeaders(out);

    encodeScan(out);
    writeMarker(new byte[] {-1, -39}, out);


    try {
      out.flush();
    }
    catch (IOException ioe) {
      throw ioe;
    }
    ImageExporter.output.flush();
  }


  /**
   * Write errors in the scan are printed and encoding continues; they are not thrown to encode.
   */
  private void encodeScan(DataOutputStream out) {
  
    float[][] block = new float[8][8];

    // One DC predictor per plane, starting at zero; each block's DC is coded as the difference
    // from the previous block of the same plane.
    int[] lastDcValue = new int[frameInfo.planeCount];

    // Rounds the width up to a multiple of 8, e.g. 100 gives floor(12.5)+1 = 13, shifted to 104;
    // an exact multiple such as 96 is kept.
    int hsteps = imageWidth % 8 != 0 ? ((int) (Math.floor(imageWidth / 8.0) + 1.0)) << 3 : imageWidth;
    int vsteps = imageHeight % 8 != 0 ? ((int) (Math.floor(imageHeight / 8.0) + 1.0)) << 3 : imageHeight;

    for (int plane = 0; plane < frameInfo.planeCount; plane++) {
      // The loop bounds drop to the smallest blocksAcross and blocksDown of any plane.
      hsteps = Math.min(hsteps, frameInfo.blocksAcross[plane]);
      vsteps = Math.min(vsteps, frameInfo.blocksDown[plane]);
    }

  
    for (int yIndex = 0; yIndex < vsteps; yIndex++) {
      for (int xIndex = 0; xIndex < hsteps; xIndex++) {
	
        int xOffset = xIndex << 3;
        int yOffset = yIndex << 3;
	
	
        for (int plane = 0; plane < frameInfo.planeCount; plane++) {
          float[][] planeData = (float[][]) frameInfo.planes[plane];
	  
          // A plane with sampling factors h and v contributes h*v blocks per step, placed 8 pixels
          // apart inside the unit and visited row by row.
          for (int v = 0; v < frameInfo.verticalFactors[plane]; v++) {
            for (int h = 0; h < frameInfo.horizontalFactors[plane]; h++) {
              int h0offset = h << 3;
              int v0offset = v << 3;

	      
              for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                  block[row][col] = planeData[yOffset + v0offset + row][xOffset + h0offset + col];
                }
              }

   
              // Forward DCT on the level-shifted block: rows first, then columns.
              double[][] blockData = new double[quantizer.blockSize][quantizer.blockSize];
              for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                  // Subtracting 128 centers the samples around zero, e.g. 200 becomes 72.
                  blockData[i][j] = block[i][j] - 128.0;
                }
              }

              // Row pass: sums and differences of mirrored pairs split the eight inputs into an
              // even half, which yields outputs 0, 2, 4 and 6, and an odd half, which yields 1, 3,
              // 5 and 7; results overwrite the row in place.
              for (int i = 0; i < 8; i++) {
                double tmp0 = blockData[i][0] + blockData[i][7];
                double tmp7 = blockData[i][0] - blockData[i][7];
                double tmp1 = blockData[i][1] + blockData[i][6];
                double tmp6 = blockData[i][1] - blockData[i][6];
                double tmp2 = blockData[i][2] + blockData[i][5];
                double tmp5 = blockData[i][2] - blockData[i][5];
                double tmp3 = blockData[i][3] + blockData[i][4];
                double tmp4 = blockData[i][3] - blockData[i][4];


                double tmp10 = tmp0 + tmp3;
                double tmp13 = tmp0 - tmp3;
                double tmp11 = tmp1 + tmp2;
                double tmp12 = tmp1 - tmp2;

                blockData[i][0] = (tmp10 + tmp11);
                blockData[i][4] = (tmp10 - tmp11);

                // 0.707106781 is cos(pi/4), the rotation that yields outputs 2 and 6.
                double z1 = (tmp12 + tmp13) * 0.707106781;
                blockData[i][2] = (tmp13 + z1);
                blockData[i][6] = (tmp13 - z1);


                tmp10 = tmp4 + tmp5;
                tmp11 = tmp5 + tmp6;
                tmp12 = tmp6 + tmp7;

                double z5 = (tmp10 - tmp12) * 0.382683433;
                double z2 = (0.5411961 * tmp10) + z5;
                double z4 = (1.306562965 * tmp12) + z5;
                double z3 = tmp11 * 0.707106781;

                double z11 = tmp7 + z3;
                double z13 = tmp7 - z3;

                blockData[i][5] = (z13 + z2);
                blockData[i][3] = (z13 - z2);
                blockData[i][1] = (z11 + z4);
                blockData[i][7] = (z11 - z4);
              }


              // Column pass: the same butterflies run down each column of the row-transformed
              // data, completing the two-dimensional transform.
              for (int i = 0; i < 8; i++) {
                double tmp0 = blockData[0][i] + blockData[7][i];
                double tmp7 = blockData[0][i] - blockData[7][i];
                double tmp1 = blockData[1][i] + blockData[6][i];
                double tmp6 = blockData[1][i] - blockData[6][i];
                double tmp2 = blockData[2][i] + blockData[5][i];
                double tmp5 = blockData[2][i] - blockData[5][i];
                double tmp3 = blockData[3][i] + blockData[4][i];
                double tmp4 = blockData[3][i] - blockData[4][i];


                double tmp10 = tmp0 + tmp3;
                double tmp13 = tmp0 - tmp3;
                double tmp11 = tmp1 + tmp2;
                double tmp12 = tmp1 - tmp2;

                blockData[0][i] = (tmp10 + tmp11);
                blockData[4][i] = (tmp10 - tmp11);

                double z1 = (tmp12 + tmp13) * 0.707106781;
                blockData[2][i] = (tmp13 + z1);
                blockData[6][i] = (tmp13 - z1);


                tmp10 = tmp4 + tmp5;
                tmp11 = tmp5 + tmp6;
                tmp12 = tmp6 + tmp7;

                double z5 = (tmp10 - tmp12) * 0.382683433;
                double z2 = (0.5411961 * tmp10) + z5;
                double z4 = (1.306562965 * tmp12) + z5;
                double z3 = tmp11 * 0.707106781;

                double z11 = tmp7 + z3;
                double z13 = tmp7 - z3;

                blockData[5][i] = (z13 + z2);
                blockData[3][i] = (z13 - z2);
                blockData[1][i] = (z11 + z4);
                blockData[7][i] = (z11 - z4);
              }
              int quantTable = frameInfo.quantTableIds[plane];

              // Quantize by multiplying with the selected divisor table.
              int[] quantData = new int[quantizer.blockSize * quantizer.blockSize];

              int pos = 0;
              for (int v1 = 0; v1 < 8; v1++) {
                for (int u = 0; u < 8; u++) {
                  // Coefficients stay in row-major order, matching pos = v1*8 + u in the divisor
                  // table; the int cast truncates toward zero, so 3.9 becomes 3 and -3.9 becomes
                  // -3.
                  quantData[pos] = (int) (blockData[v1][u] * ((double[]) quantizer.divisorTables[quantTable])[pos]);

                  pos++;
                }
              }
              encodeBlock(out, quantData, lastDcValue[plane], frameInfo.dcTableIds[plane], frameInfo.acTableIds[plane]);

  
              // The predictor is updated only after encodeBlock, which needs the previous block's
              // DC.
              lastDcValue[plane] = quantData[0];
            }
          }
        }
      }
    }


    // Flush the remaining buffered bits, stuffing a zero after each 0xFF byte.
    int bitBuffer = huffman.bitBuffer, bitCount = huffman.bitCount;
    // Whole bytes sit in bits 16 to 23 of the copied buffer; each is written, then the buffer
    // shifts up by 8.
    while (bitCount >= 8) {

      int b = (bitBuffer >> 16) & 255;

      try {
        out.write(b);
      }
      catch (IOException ioe) {
        System.out.println("IO Error: " + ioe.getMessage());
      }


      // A 0xFF data byte is followed by a zero byte so that a decoder does not read it as a
      // marker.
      if (b == 255) {
                try {
                        out.write(0);
                }
                catch (IOException ioe2) {
        System.out.println("IO Error: " + ioe2.getMessage());
                }

              }
	
      bitBuffer <<= 8;
      bitCount -= 8;
    }



    // Fewer than 8 remaining bits go out as the top bits of one final byte.
    if (bitCount > 0) {
      int b = (bitBuffer >> 16) & 255;
      try {
        out.write(b);
      }
      catch (IOException ioe) {
        System.out.println("IO Error: " + ioe.getMessage());
      }

    }
  }

  /**
   * Huffman-encodes one quantized block: the DC difference first, then the
   * AC coefficients in zigzag order as run/size pairs.
   */
  private void encodeBlock(DataOutputStream out, int[] coefficients, int lastDCVal, int dc_tableNumber, int ac_tableNumber) {

    int[][] dcCodes = (int[][]) huffman.dcCodes[dc_tableNumber];
    int[][] acCodes = (int[][]) huffman.acCodes[ac_tableNumber];

    int dc = coefficients[0] - lastDCVal;
    int dc_bits = dc;
    int bitCount = dc;
    // For a negative difference the magnitude sets the category, and decrementing gives the
    // one's-complement bits JPEG uses, e.g. -5 gives magnitude 5 and the value -6, whose low three
    // bits are 010.
    if (dc < 0) {
      bitCount = -bitCount;
      dc_bits--;
    }


    // The category is the bit length of the magnitude: 5 shifts to 2, 1, 0, giving 3; a zero
    // difference gives category 0 and no extra bits.
    int cat = 0;
    while (bitCount != 0) {
      cat++;
      bitCount >>= 1;
    }

    huffman.writeBits(out, dcCodes[cat][0], dcCodes[cat][1]);
    if (cat != 0) {
      huffman.writeBits(out, dc_bits, cat);
    }

    int run_length = 0;
    for (int k = 1; k < 64; k++) {
      int ac;
      // zigzag maps scan position k to a row-major index, so coefficients are visited from low to
      // high frequency.
      if ((ac = coefficients[zigzag[k]]) == 0) {
        run_length++;
      }
      else {
        // Runs longer than 15 are emitted as symbol 0xF0, which stands for 16 zeros, e.g. a run of
        // 20 emits one and leaves 4.
        while (run_length > 15) {
          huffman.writeBits(out, acCodes[0xF0][0], acCodes[0xF0][1]);
          run_length -= 16;
        }


        int ac_bits = ac;
        bitCount = ac;
        if (ac < 0) {
          bitCount = -bitCount;
          ac_bits--;
        }


        // ac is nonzero here, so the category starts at 1 and counts further halvings: 6 goes to
        // 3, then 1, giving 3.
        cat = 1;
        while ((bitCount >>= 1) != 0) {
          cat++;
        }

        // Run and category pack into one symbol, e.g. run 2 and category 3 give 0x23.
        int acHex = (run_length << 4) + cat;
        huffman.writeBits(out, acCodes[acHex][0], acCodes[acHex][1]);
        huffman.writeBits(out, ac_bits, cat);
        run_length = 0;
      }
    }
    // Trailing zeros end with symbol 0; if the last coefficient is nonzero, no end-of-block symbol
    // is written.
    if (run_length > 0) {
      huffman.writeBits(out, acCodes[0][0], acCodes[0][1]);
    }
  }


  private void writeHeaders(DataOutputStream out) {

    writeMarker(new byte[] {-1, -40}, out);




    // APP0 JFIF segment: marker, length 16, the identifier with its zero terminator, then the
    // version, density fields and an empty thumbnail.
    byte[] jfif = new byte[18];
    jfif[0] = -1;
    jfif[1] = -32;
    jfif[2] = 0;
    jfif[3] = 16;
    jfif[4] = (byte) 'J';
    jfif[5] = (byte) 'F';
    jfif[6] = (byte) 'I';
    jfif[7] = (byte) 'F';
    jfif[8] = 0;
    jfif[9] = 1;
    jfif[10] = 0;
    jfif[11] = 0;
    jfif[12] = 0;
    jfif[13] = 1;
    jfif[14] = 0;
    jfif[15] = 1;
    jfif[16] = 0;
    jfif[17] = 0;
    writeSegment(jfif, out);



    String appName = frameInfo.appName;
    // Comment segment carrying frameInfo.appName; its length counts the two length bytes plus the
    // name, so a 10-character name gives 12.
    byte[] app = new byte[4 + appName.length()];
    app[0] = -1;
    app[1] = -2;
    app[2] = (byte) ((appName.length() + 2) >> 8);
    app[3] = (byte) (appName.length() + 2);
    System.arraycopy(frameInfo.appName.getBytes(), 0, app, 4, frameInfo.appName.length());
    writeSegment(app, out);


    // Both quantization tables share one segment of an id byte plus 64 entries each, so the length
    // is 2 + 2*65 = 132, stored as the signed byte -124.
    byte[] dqt = new byte[2 * 64 + 6];
    dqt[0] = -1;
    dqt[1] = -37;
    dqt[2] = 0;
    dqt[3] = ((byte) -124);
    int quantOffset = 4;
    for (int i = 0; i < 2; i++) {
      dqt[quantOffset++] = (byte) i;
      int[] data = (int[]) quantizer.quantTables[i];
      for (int zz = 0; zz < 64; zz++) {
        dqt[quantOffset++] = (byte) data[zigzag[zz]];
      }
    }
    writeSegment(dqt, out);


    // Frame header: precision, height and width as big-endian pairs, then three bytes per
    // component; length 17 is 8 fixed bytes plus three components of 3 bytes.
    byte[] sof0 = new byte[19];
    sof0[0] = -1;
    sof0[1] = -64;
    sof0[2] = 0;
    sof0[3] = 17;
    sof0[4] = (byte) frameInfo.bitDepth;
    sof0[5] = (byte) (frameInfo.frameHeight >> 8);
    sof0[6] = (byte) frameInfo.frameHeight;
    sof0[7] = (byte) (frameInfo.frameWidth >> 8);
    sof0[8] = (byte) frameInfo.frameWidth;
    sof0[9] = (byte) frameInfo.planeCount;
    int headerOffset = 10;
    for (int i = 0; i < sof0[9]; i++) {
      sof0[headerOffset++] = (byte) frameInfo.componentIds[i];
      // Horizontal factor in the high nibble, vertical in the low, e.g. 2 and 1 give 0x21.
      sof0[headerOffset++] = (byte) (((frameInfo.horizontalFactors[i] << 4) + frameInfo.verticalFactors[i]));
      sof0[headerOffset++] = (byte) frameInfo.quantTableIds[i];
    }

    writeSegment(sof0, out);
    // All four Huffman tables go into one segment built by growing defBytes; offset counts the
    // bytes so far, and defPos marks where the previous part ended.
    int offset = 4;
    int byteCount;
    int defPos = offset;

    byte[] bits = new byte[17];

    byte[] defBytes = new byte[4];
    defBytes[0] = -1;
    defBytes[1] = -60;
    for (int i = 0; i < 4; i++) {
      byteCount = 0;
      // Element 0 of each bitCounts entry is written as the table's class and id byte; elements 1
      // to 16 are the per-length counts, whose sum is the number of symbols that follow.
      bits[offset++ - defPos] = (byte) ((int[]) huffman.bitCounts.elementAt(i))[0];
      for (int j = 1; j < 17; j++) {
        int value = ((int[]) huffman.bitCounts.elementAt(i))[j];
        bits[offset++ - defPos] = (byte) (value);
        byteCount += value;
      }


      int valPos = offset;
      byte[] vals = new byte[byteCount];
      for (int j = 0; j < byteCount; j++) {
        vals[offset++ - valPos] = (byte) ((int[]) huffman.symbols.elementAt(i))[j];
      }

      // Each pass copies the old segment, the 17 count bytes and the symbols into a new array,
      // e.g. from 4 bytes a table of 12 symbols ends at offset 33.
      byte[] sumBytes = new byte[offset];
      System.arraycopy(defBytes, 0, sumBytes, 0, defPos);
      System.arraycopy(bits, 0, sumBytes, defPos, 17);
      System.arraycopy(vals, 0, sumBytes, defPos + 17, byteCount);
      defBytes = sumBytes;
      defPos = offset;
    }
    defBytes[2] = (byte) ((offset - 2) >> 8);
    defBytes[3] = (byte) (offset - 2);
    writeSegment(defBytes, out);


    // Scan header: length 12 is 6 fixed bytes plus two per component for three components, with
    // the DC table in the high nibble and the AC table in the low.
    byte[] sos = new byte[14];
    sos[0] = -1;
    sos[1] = -38;
    sos[2] = 0;
    sos[3] = 12;
    sos[4] = (byte) frameInfo.planeCount;
    offset = 5;
    for (int i = 0; i < sos[4]; i++) {
      sos[offset++] = (byte) frameInfo.componentIds[i];
      sos[offset++] = (byte) ((frameInfo.dcTableIds[i] << 4) + frameInfo.acTableIds[i]);
    }
    sos[offset++] = (byte) frameInfo.spectralStart;
    sos[offset++] = (byte) frameInfo.spectralEnd;
    sos[offset++] = (byte) ((frameInfo.approximationHigh << 4) + frameInfo.approximationLow);
    writeSegment(sos, out);
  }


  /**
   * Writes the first two bytes of the given marker.
   */
  private static void writeMarker(byte[] marker, DataOutputStream out) {
    try {
      out.write(marker, 0, 2);
    }
    catch (IOException ioe) {
      System.out.println("IO Error: " + ioe.getMessage());
    }
  }


  /**
   * Writes a marker segment, using the length stored in bytes 2 and 3.
   */
  private static void writeSegment(byte[] segment, DataOutputStream out) {
    try {
      // Length bytes are masked with 255 because Java bytes are signed, and 2 is added for the
      // marker, so 0 and -124 give 132 and 134 bytes written.
      out.write(segment, 0, 2 + (((segment[2] & 255) << 8) + (segment[3] & 255)));
    }
    catch (IOException ioe) {
      System.out.println("IO Error: " + ioe.getMessage());
    }
  }

}
