/*
 * Builds minimal ELF and PE executables in a temporary directory, each carrying a Go build info
 * block. The tests check that readRawBuildInfo pulls the Go version and module text out of both
 * formats and also reads the older pointer-based layout. They also check that it reports a
 * distinct error for a broken magic, for Mach-O input and for an unknown file.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GolangTest {

    @TempDir
    Path dir;

    /**
     * This is the module text the reader must return; in the binary it sits between two 16-byte
     * marker strings, and the expected value shows those markers are removed.
     */
    private static final String MODULE = "path\texample.com/hello\nmod\texample.com/hello\t(devel)\t\n";

    /**
     * A 64-bit little-endian ELF with one writable PT_LOAD segment at 0x10000 that holds a Go build info header
     * with inline strings.
     */
    private Path goElf(byte[] magic) throws IOException {
        // The header is the 14-byte magic, pointer size 8, flag byte 2 for inline strings, then
        // padding to 32 bytes; each string follows as a length byte and its bytes.
        ByteBuffer data = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        data.put(magic).put((byte) 8).put((byte) 2).put(new byte[16]);
        putString(data, "go1.22.1");
        putString(data, "0123456789abcdef" + MODULE + "fedcba9876543210");
        return goElf(data);
    }

    /**
     * The same ELF holding the given segment data.
     */
    private Path goElf(ByteBuffer data) throws IOException {
        // The segment length is taken from the write position, so callers must pass the buffer
        // unflipped.
        int dataSize = data.position();

        byte[] names = "\0.shstrtab\0".getBytes(StandardCharsets.US_ASCII);
        int namesOffset = 128 + dataSize;
        // Section headers start at the next multiple of 8 after the name table: with 128 data
        // bytes the names end at 267, so the headers start at 272.
        int sectionsOffset = (namesOffset + names.length + 7) & ~7;
        ByteBuffer elf = ByteBuffer.allocate(sectionsOffset + 2 * 64).order(ByteOrder.LITTLE_ENDIAN);
        // This is a standard ELF64 header: 64-bit, little-endian, an executable for x86-64,
        // program headers at offset 64, and two 64-byte section headers, the second of which names
        // the sections.
        elf.put(new byte[] {0x7f, 'E', 'L', 'F', 2, 1, 1, 0}).put(new byte[8]);
        elf.putShort((short) 2).putShort((short) 0x3e).putInt(1).putLong(0).putLong(64).putLong(sectionsOffset).putInt(0);
        elf.putShort((short) 64).putShort((short) 56).putShort((short) 1).putShort((short) 64).putShort((short) 2)
                .putShort((short) 1);
        // The single load segment is readable and writable and maps file offset 128 to address
        // 0x10000, so address 0x10000 + n is file byte 128 + n.
        elf.putInt(1).putInt(6).putLong(128).putLong(0x10000).putLong(0x10000).putLong(dataSize).putLong(dataSize)
                .putLong(0x1000);
        elf.position(128);
        elf.put(data.array(), 0, dataSize).put(names);
        // section 0 is the null section; section 1 names the sections
        elf.position(sectionsOffset + 64);
        // Section 1 is a string table over the names; since there are no other sections, the build
        // info can only be reached through the segment.
        elf.putInt(1).putInt(3).putLong(0).putLong(0).putLong(namesOffset).putLong(names.length).putInt(0).putInt(0)
                .putLong(1).putLong(0);
        Path file = dir.resolve("hello");
        Files.write(file, elf.array());
        return file;
    }

    /**
     * A 64-bit PE with one initialized, readable, writable section at 0x1000 that holds the same build info header.
     */
    private Path goPe() throws IOException {
        ByteBuffer pe = ByteBuffer.allocate(0x400).order(ByteOrder.LITTLE_ENDIAN);
        // The DOS header only needs MZ and, at 0x3c, the offset 0x40 of the PE signature.
        pe.put(new byte[] {'M', 'Z'}).putInt(0x3c, 0x40).position(0x40);
        pe.put(new byte[] {'P', 'E', 0, 0}).putShort((short) 0x8664).putShort((short) 1).put(new byte[12])
                .putShort((short) 240).putShort((short) 0x22);
        // This PE32+ optional header has image base 0x140000000 and 16 empty data directories,
        // making 240 bytes in all, as the file header states.
        pe.putShort((short) 0x20b).put(new byte[22]).putLong(0x140000000L).putInt(0x1000).putInt(0x200).put(new byte[16])
                .putInt(0x2000).putInt(0x200).putInt(0).putShort((short) 3).put(new byte[38]).putInt(16).put(new byte[128]);
        // The .data section maps relative address 0x1000 to file offset 0x200, which is where the
        // build info is written.
        pe.put(".data\0\0\0".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).putInt(0x1000).putInt(0x200).putInt(0x200)
                .put(new byte[12]).putInt(0xc0000040);
        pe.position(0x200);
        pe.put(MAGIC).put((byte) 8).put((byte) 2).put(new byte[16]);
        putString(pe, "go1.22.1");
        putString(pe, "0123456789abcdef" + MODULE + "fedcba9876543210");
        return Files.write(dir.resolve("hello.exe"), pe.array());
    }

    /**
     * A single length byte is only a valid varint below 128; the longest string written here is 86
     * bytes.
     */
    private static void putString(ByteBuffer buffer, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        buffer.put((byte) bytes.length).put(bytes);
    }

    private static final byte[] MAGIC = "\u00ff Go buildinf:".getBytes(StandardCharsets.ISO_8859_1);

    @Test
    void readsGoVersionAndModuleFromElf() throws IOException {
        Golang.RawBuildInfo info = Golang.readRawBuildInfo(goElf(MAGIC), false);

        assertEquals("go1.22.1", info.getVersion());
        assertEquals(MODULE, info.getModule());
        // With the second argument set to true, the same file yields null instead of build info.
        assertNull(Golang.readRawBuildInfo(goElf(MAGIC), true));
    }

    @Test
    void readsGoVersionWithoutModuleFromPointers() throws IOException {
        // build info of an older Go: pointers to the version and module string headers, and a module header of zero
        // address and length, as in a binary built without module info
        ByteBuffer data = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        // The version and module pointers, 0x10020 and 0x10030, each lead to an address and length
        // pair: 0x10040 with length 6 gives go1.16, and zero with zero gives the empty module.
        data.put(MAGIC).put((byte) 8).put((byte) 0).putLong(0x10020).putLong(0x10030);
        data.putLong(0x10040).putLong(6).putLong(0).putLong(0).put("go1.16".getBytes(StandardCharsets.US_ASCII));

        Golang.RawBuildInfo info = Golang.readRawBuildInfo(goElf(data), false);

        assertEquals("go1.16", info.getVersion());
        assertEquals("", info.getModule());
    }

    @Test
    void readsGoVersionAndModuleFromPe() throws IOException {
        Golang.RawBuildInfo info = Golang.readRawBuildInfo(goPe(), false);

        assertEquals("go1.22.1", info.getVersion());
        assertEquals(MODULE, info.getModule());
    }

    @Test
    void rejectsOtherFiles() throws IOException {
        byte[] noMagic = MAGIC.clone();
        // Changing one byte of the magic leaves a valid ELF that no longer counts as Go.
        noMagic[3] = 'X';
        assertEquals("Not a Go executable",
                assertThrows(IOException.class, () -> Golang.readRawBuildInfo(goElf(noMagic), false)).getMessage());

        Path macho = Files.write(dir.resolve("macho"), new byte[] {(byte) 0xcf, (byte) 0xfa, (byte) 0xed, (byte) 0xfe, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0});
        assertEquals("Mach-O executables are not supported",
                assertThrows(IOException.class, () -> Golang.readRawBuildInfo(macho, false)).getMessage());

        Path text = Files.write(dir.resolve("text"), "just some text file".getBytes(StandardCharsets.UTF_8));
        assertEquals("Unrecognized file format",
                assertThrows(IOException.class, () -> Golang.readRawBuildInfo(text, false)).getMessage());
    }
}
