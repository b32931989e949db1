/*
 * Gives the Go build-info scanner read access to a PE binary that is parsed once at construction.
 * dataStart returns an absolute address (section virtual address plus image base), and readData
 * subtracts the image base again before matching section headers. Both methods therefore work in
 * the same address space. Each read reopens the file and copies bytes from the section's raw data.
 * close deletes the backing file, so the instance owns it.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import com.github.katjahahn.parser.PEData;
import com.github.katjahahn.parser.PELoader;
import com.github.katjahahn.parser.StandardField;
import com.github.katjahahn.parser.optheader.WindowsEntryKey;
import com.github.katjahahn.parser.sections.SectionCharacteristic;
import com.github.katjahahn.parser.sections.SectionHeader;
import com.github.katjahahn.parser.sections.SectionHeaderKey;
import com.github.katjahahn.parser.sections.SectionTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

public class PeExe implements Exe {

    private final File os;

    private final PEData peData;

    public PeExe(File os) throws IOException {
        this.os = os;
        this.peData = PELoader.loadPE(os);
    }

    @Override
    public void close() throws IOException {
        if (this.os != null && this.os.exists()){
            this.os.delete();
        }
    }

    /**
     * Falls back to 0 when the optional header or its image base field is absent, which leaves
     * addresses as plain relative values.
     */
    private long imageBase() {
        if (peData.getOptionalHeader() != null) {
            StandardField imageBaseField = peData.getOptionalHeader().getField(WindowsEntryKey.IMAGE_BASE);
            if (imageBaseField != null) {
                return imageBaseField.getValue();
            }
        }
        return 0;
    }

    /**
     * Matches the first section whose raw-data span, starting at its virtual address, covers the
     * relative address. For example image base 0x400000, a section at 0x3000 with 0x1000 raw bytes
     * and addr 0x403100 give 0x3100, which reads up to 0xF00 bytes from POINTER_TO_RAW_DATA +
     * 0x100.
     */
    @Override
    public byte[] readData(long addr, long size) throws IOException {
        addr -= imageBase();

        SectionTable sectionTable = peData.getSectionTable();
        List<SectionHeader> sections = sectionTable.getSectionHeaders();

        for (SectionHeader sect : sections) {

            long virtualAddress = sect.get(SectionHeaderKey.VIRTUAL_ADDRESS);
            long sizeOfRawData = sect.get(SectionHeaderKey.SIZE_OF_RAW_DATA);

            if ((virtualAddress <= addr) && (addr <= ((virtualAddress + sizeOfRawData) - 1))) {

                long n = virtualAddress + sizeOfRawData - addr;
                if (n > size) {
                    n = size;
                }

                long fileOffset = sect.get(SectionHeaderKey.POINTER_TO_RAW_DATA) + (addr - virtualAddress);
                // An offset beyond the end of the file shrinks n to 0, so an empty array is
                // returned instead of an exception.
                long available = fileOffset < 0 ? 0 : os.length() - fileOffset;
                n = Math.max(0L, Math.min(n, Math.min(available, Integer.MAX_VALUE)));

                byte[] data = new byte[(int) n];
                if (n > 0) {
                    try (FileInputStream fis = new FileInputStream(os); FileChannel fileChannel = fis.getChannel()) {
                        fileChannel.position(fileOffset);
                        fileChannel.read(ByteBuffer.wrap(data));
                    }
                }

                return data;
            }
        }
        throw new IOException("Address not mapped");
    }

    /**
     * Returns the first section that has a nonzero address, a nonzero raw size, and combined
     * characteristic flags equal to EXPECTED_FLAGS once the 32-byte alignment bits are cleared.
     * Returns 0 when no section qualifies.
     */
    @Override
    public long dataStart() {
        final int IMAGE_SCN_CNT_INITIALIZED_DATA = 0x00000040;
        final int IMAGE_SCN_MEM_READ = 0x40000000;
        final int IMAGE_SCN_MEM_WRITE = 0x80000000;
        final int IMAGE_SCN_ALIGN_32BYTES = 0x00600000;

        final int EXPECTED_FLAGS = (IMAGE_SCN_CNT_INITIALIZED_DATA
                | IMAGE_SCN_MEM_READ
                | IMAGE_SCN_MEM_WRITE);

        SectionTable sectionTable = peData.getSectionTable();
        List<SectionHeader> sections = sectionTable.getSectionHeaders();

        for (SectionHeader sect : sections) {

            long virtualAddress = sect.get(SectionHeaderKey.VIRTUAL_ADDRESS);
            long sizeOfRawData = sect.get(SectionHeaderKey.SIZE_OF_RAW_DATA);
            // The flag value of each characteristic is OR-ed into one mask, so the comparison sees
            // the whole characteristics set at once.
            long combinedFlags = sect.getCharacteristics().stream()
                    .mapToLong(SectionCharacteristic::getValue)
                    .reduce(0L, (a, b) -> a | b);

            long maskedFlags = combinedFlags & ~IMAGE_SCN_ALIGN_32BYTES;

            boolean matches = maskedFlags == EXPECTED_FLAGS;

            if (virtualAddress != 0 && sizeOfRawData != 0 && matches) {
                // The image base is added back so the result can be passed straight to readData.
                return virtualAddress + imageBase();
            }
        }
        return 0L;
    }
}
