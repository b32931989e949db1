/*
 * Extracts the Go toolchain version and the embedded module text from an executable. openExe
 * checks the file's leading bytes to choose ElfExe or PeExe. readRawBuildInfo then asks that
 * object for its data start, reads up to 64 KiB there and locates the 32-byte build-info header by
 * its magic. Depending on a flag byte, the two strings either follow the header inline or are
 * reached through pointers that readString resolves with further readData calls. Every failure to
 * find or decode the header ends in an IOException.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

public class Golang {

    private static final byte[] BUILD_INFO_MAGIC = {(byte) 0xff, 0x20, 0x47, 0x6f, 0x20, 0x62, 0x75, 0x69, 0x6c, 0x64, 0x69, 0x6e, 0x66, 0x3a};
    private static final int BUILD_INFO_ALIGN = 16;
    private static final int BUILD_INFO_SIZE = 32;

    /**
     * With checkOnly set, this returns null once the header is found, so a caller can test for a
     * Go binary without decoding any strings.
     */
    public static Golang.RawBuildInfo readRawBuildInfo(Path path, boolean checkOnly) throws IOException {
        Exe x = openExe(path);

        long dataAddr = x.dataStart();
        // readData stops at the end of the containing segment or section, so data may be shorter
        // than 64 KiB.
        byte[] data = x.readData(dataAddr, 64 * 1024);
        while (true) {
            int i = indexOf(data, BUILD_INFO_MAGIC);
            if (i < 0 || data.length - i < BUILD_INFO_SIZE) {
                throw new IOException("Not a Go executable");
            }
            if (i % BUILD_INFO_ALIGN != 0 || data.length - i < BUILD_INFO_SIZE) {
                // Rounds i up to a multiple of 16, e.g. i = 5 gives 16 and i = 20 gives 32, then
                // drops everything before that point and searches again.
                int next = (i + BUILD_INFO_ALIGN - 1) & ~(BUILD_INFO_ALIGN - 1);
                if (next >= data.length) {
                    throw new IOException("Not a Go executable");
                }
                data = Arrays.copyOfRange(data, next, data.length);
                continue;
            }

            data = Arrays.copyOfRange(data, i, data.length);
            break;
        }

        if (checkOnly) {
            return null;
        }

        String version = "";
        String module = "";
        // Byte 14 of the header holds the pointer size and byte 15 the flags tested below.
        int ptrSize = data[14] & 0xFF;
        byte endianByte = data[15];

        // Flag bit 2: strings are stored inline after the header instead of behind pointers
        if ((endianByte & 2) != 0) {
            DecodeStringResult versRes = decodeString(data, BUILD_INFO_SIZE);
            version = versRes.text;
            DecodeStringResult modRes = decodeString(data, BUILD_INFO_SIZE + versRes.consumed);
            module = modRes.text;
        } else {
            // Bit 2 is clear on this path, so any other nonzero flag value selects big-endian
            // pointers.
            boolean bigEndian = endianByte != 0;
            ByteOrder order = bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;

            if (ptrSize == 4) {
                // The two pointers sit back to back from offset 16, so their spacing equals
                // ptrSize.
                long versAddr = readPtr32(data, 16, order);
                long modAddr = readPtr32(data, 20, order);
                version = readString(x, ptrSize, order, versAddr);
                module = readString(x, ptrSize, order, modAddr);
            } else if (ptrSize == 8) {
                long versAddr = readPtr64(data, 16, order);
                long modAddr = readPtr64(data, 24, order);
                version = readString(x, ptrSize, order, versAddr);
                module = readString(x, ptrSize, order, modAddr);
            } else {
                throw new IOException("Not a Go executable");
            }
        }

        // readString and decodeString return an empty string on any failure, so this check also
        // catches version data that could not be read.
        if (version.isEmpty()) {
            throw new IOException("Not a Go executable");
        }

        // Module info is wrapped in 16-byte markers on both sides
        if (module.length() >= 33 && module.charAt(module.length() - 17) == '\n') {
            // A 40-character module with a newline at index 23 keeps characters 16 to 23. Anything
            // shorter than 33 or lacking that newline becomes empty.
            module = module.substring(16, module.length() - 16);
        } else {
            module = "";
        }

        return new Golang.RawBuildInfo(version, module);
    }

    // Reads a string prefixed with its varint-encoded length
    private static DecodeStringResult decodeString(byte[] data, int offset) {
        long length = 0;
        int shift = 0;
        int n;
        // Each byte adds seven bits, low group first. Bytes 0x85 0x01 give length 5 + (1 << 7) =
        // 133 and stop with n = 1, so the text starts at offset + 2 and 135 bytes are consumed.
        for (n = 0; n < 10 && offset + n < data.length; n++) {
            int b = data[offset + n] & 0xFF;
            length |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
            shift += 7;
        }
        // n == 10 means no ending byte came within ten bytes. Every failure reports 0 consumed
        // bytes.
        if (n == 10 || length < 0 || length > data.length - offset - n - 1) {
            return new DecodeStringResult("", 0);
        }
        int strStart = offset + n + 1;
        // Decodes with the platform default charset.
        String text = new String(data, strStart, (int) length);
        return new Golang.DecodeStringResult(text, n + 1 + (int) length);
    }

    /**
     * Reads up to 16 leading bytes; a shorter file leaves the rest zero. Only the ELF and MZ
     * signatures produce an Exe, and the chosen class then parses the full headers.
     */
    private static Exe openExe(Path file) throws IOException {
        try (FileChannel fileChannel = FileChannel.open(file, StandardOpenOption.READ)) {
            ByteBuffer buffer = ByteBuffer.allocate(16);
            fileChannel.read(buffer);
            buffer.flip();
            byte[] data = new byte[16];
            buffer.get(data, 0, buffer.remaining());

            if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(data, 0, 4), new byte[]{0x7F, 'E', 'L', 'F'})) {
                return new ElfExe(file.toFile());
            }

            if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(data, 0, 2), new byte[]{'M', 'Z'})) {
                return new PeExe(file.toFile());
            }

            if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(data, 0, 4), new byte[]{(byte) 0xfe, (byte) 0xed, (byte) 0xfa, (byte) 0xce}) ||
                    java.util.Arrays.equals(java.util.Arrays.copyOfRange(data, 1, 4), new byte[]{(byte) 0xfa, (byte) 0xed, (byte) 0xfe})) {
                throw new IOException("Mach-O executables are not supported");
            }

            throw new IOException("Unrecognized file format");
        }
    }

    /**
     * Brute-force scan that returns the first match start, or -1 when target is absent or longer
     * than data.
     */
    private static int indexOf(byte[] data, byte[] target) {
        outer:
        for (int i = 0; i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static long readPtr32(byte[] data, int offset, ByteOrder order) {
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, 4).order(order);
        // Masks to the unsigned value, so bytes FF FF FF FF give 4294967295 rather than -1.
        return buffer.getInt() & 0xFFFFFFFFL;
    }

    private static long readPtr64(byte[] data, int offset, ByteOrder order) {
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, 8).order(order);
        return buffer.getLong();
    }

    /**
     * addr points to a header of two pointer-sized words, the data address and then the length, so
     * ptrSize 8 reads 16 bytes. A short read or a length outside 1..Integer.MAX_VALUE yields "".
     */
    private static String readString(Exe x, int ptrSize, ByteOrder order, long addr) throws IOException {
        byte[] hdr = x.readData(addr, 2 * ptrSize);
        if (hdr == null || hdr.length < 2 * ptrSize) {
            return "";
        }
        final long dataAddr;
        final long dataLen;

        if (ptrSize == 4) {
            dataAddr = readPtr32(hdr, 0, order);
            dataLen = readPtr32(hdr, 4, order);
        } else {
            dataAddr = readPtr64(hdr, 0, order);
            dataLen = readPtr64(hdr, 8, order);
        }

        // Rejects zero together with lengths that read as negative from a 64-bit header.
        if (dataLen <= 0 || dataLen > Integer.MAX_VALUE) {
            return "";
        }
        byte[] strBytes = x.readData(dataAddr, dataLen);
        // A string running past the end of its segment yields a short array and therefore an empty
        // result.
        if (strBytes == null || strBytes.length < dataLen) {
            return "";
        }
        return new String(strBytes, 0, (int) dataLen);
    }

    private static class DecodeStringResult {
        String text;
        int consumed;

        DecodeStringResult(String text, int consumed) {
            this.text = text;
            this.consumed = consumed;
        }
    }

    /**
     * version is fixed at construction, while module can be replaced through setModule.
     */
    public static class RawBuildInfo {
        private final String version;
        private String module;

        public RawBuildInfo(String version, String module) {
            this.version = version;
            this.module = module;
        }

        public String getVersion() {
            return version;
        }

        public String getModule() {
            return module;
        }

        public void setModule(String module) {
            this.module = module;
        }
    }
}
