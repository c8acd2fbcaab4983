/*
 * Hand-drawn PNG images: both code images become a grid of dark and light cells, and png() scales
 * each cell to a square of pixels and wraps the deflated rows in IHDR, IDAT and IEND chunks.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The print codes of report/getbarcodeimage drawn as small PNG images (grey-scale, 8 bits), with
 * no library: a 1-D barcode that writes each bit of the code's UTF-8 bytes as a bar (wide bar 1,
 * narrow bar 0) between two start/stop bars, and a 2-D matrix with three finder squares whose
 * other cells are the code's bits row by row, repeated until the matrix is full.
 */
final class CodeImage {
    private static final int MODULE = 3;

    private CodeImage() {
    }

    static byte[] barcode(String code) {
        byte[] bytes = code.getBytes(StandardCharsets.UTF_8);
        StringBuilder bars = new StringBuilder("0000000000110110"); // quiet zone, start bars
        for (byte b : bytes) {
            for (int bit = 7; bit >= 0; bit--) {
                bars.append(((b >> bit) & 1) == 1 ? "1110" : "10");
            }
        }
        bars.append("0110110000000000"); // stop bars, quiet zone
        boolean[][] cells = new boolean[20][bars.length()];
        for (int y = 0; y < cells.length; y++) {
            for (int x = 0; x < bars.length(); x++) {
                cells[y][x] = y > 1 && y < cells.length - 2 && bars.charAt(x) == '1';
            }
        }
        return png(cells, MODULE);
    }

    /**
     * The matrix has three QR-style finder squares but no timing rows, format bits, masking or
     * error correction, so a QR reader will not decode it as it would a real QR code; only its
     * look matches.
     */
    static byte[] matrix(String code) {
        byte[] bytes = code.getBytes(StandardCharsets.UTF_8);
        int n = 25;
        boolean[][] cells = new boolean[n][n];
        boolean[][] fixed = new boolean[n][n];
        finder(cells, fixed, 0, 0);
        finder(cells, fixed, 0, n - 7);
        finder(cells, fixed, n - 7, 0);
        int i = 0;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                if (!fixed[y][x]) {
                    int bit = i % (bytes.length * 8);
                    cells[y][x] = ((bytes[bit / 8] >> (7 - bit % 8)) & 1) == 1;
                    i++;
                }
            }
        }
        // a quiet zone of 2 cells around the matrix
        boolean[][] framed = new boolean[n + 4][n + 4];
        for (int y = 0; y < n; y++) {
            System.arraycopy(cells[y], 0, framed[y + 2], 2, n);
        }
        return png(framed, MODULE * 2);
    }

    /** A 7x7 finder square (dark ring, light ring, dark 3x3 core) and the light cells beside it. */
    private static void finder(boolean[][] cells, boolean[][] fixed, int top, int left) {
        for (int y = top - 1; y <= top + 7; y++) {
            for (int x = left - 1; x <= left + 7; x++) {
                if (y < 0 || x < 0 || y >= cells.length || x >= cells.length) {
                    continue;
                }
                int d = Math.max(Math.abs(y - top - 3), Math.abs(x - left - 3));
                cells[y][x] = d == 3 || d <= 1;
                fixed[y][x] = true;
            }
        }
    }

    private static byte[] png(boolean[][] cells, int scale) {
        int h = cells.length * scale, w = cells[0].length * scale;
        byte[] raw = new byte[h * (w + 1)];
        for (int y = 0; y < h; y++) {
            raw[y * (w + 1)] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                raw[y * (w + 1) + 1 + x] = cells[y / scale][x / scale] ? 0 : (byte) 0xff;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] header = new byte[13];
        put(header, 0, w);
        put(header, 4, h);
        header[8] = 8; // bit depth
        header[9] = 0; // grey-scale
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] head = new byte[8];
        put(head, 0, data.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, head, 4, 4);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        byte[] tail = new byte[4];
        put(tail, 0, (int) crc.getValue());
        out.write(head, 0, 8);
        out.write(data, 0, data.length);
        out.write(tail, 0, 4);
    }

    private static void put(byte[] to, int at, int value) {
        to[at] = (byte) (value >>> 24);
        to[at + 1] = (byte) (value >>> 16);
        to[at + 2] = (byte) (value >>> 8);
        to[at + 3] = (byte) value;
    }
}
