/*
 * Gives the Go build-info scanner read access to an ELF binary by mapping virtual addresses to
 * file offsets through its program headers. The constructor parses the headers once with jelf.
 * readData reopens the file on each call, and dataStart picks the address where scanning starts.
 * close deletes the backing file, so the instance owns that file and must not be read after
 * closing.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import net.fornwall.jelf.ElfFile;
import net.fornwall.jelf.ElfSection;
import net.fornwall.jelf.ElfSegment;

public class ElfExe implements Exe
{
  private final File file;

  private final ElfFile elfFile;

  /**
   * The stream is only needed while jelf parses the headers; later reads reopen the file by path.
   */
  public ElfExe(File file) throws IOException {
    this.file = file;
    try (FileInputStream fis = new FileInputStream(file)) {
      elfFile = ElfFile.from(fis);
    }
  }

  @Override
  public void close() throws IOException {
    if (this.file != null && this.file.exists()){
      this.file.delete();
    }
  }

  /**
   * Uses the first program header of any type whose file-backed range holds addr. For example
   * p_vaddr 0x1000, p_filesz 0x200 and addr 0x1100 give n = 0x100, read from p_offset + 0x100 and
   * capped by size.
   */
  @Override
  public byte[] readData(long addr, long size) throws IOException {
    List<ElfSegment> segments = new ArrayList<>();
    for (int i = 0; i < elfFile.e_phnum; i++) {
      segments.add(elfFile.getProgramHeader(i));
    }
    for (ElfSegment segment : segments) {
      if ((segment.p_vaddr <= addr) && (addr <= ((segment.p_vaddr + segment.p_filesz) - 1))) {
        long n = segment.p_vaddr + segment.p_filesz - addr;
        if (n > size) {
          n = size;
        }
        long fileOffset = segment.p_offset + (addr - segment.p_vaddr);
        // A header pointing past the end of the file makes available negative, so n becomes 0 and
        // an empty array is returned.
        long available = fileOffset < 0 ? 0 : file.length() - fileOffset;
        n = Math.max(0L, Math.min(n, Math.min(available, Integer.MAX_VALUE)));
        byte[] data = new byte[(int) n];
        if (n > 0) {
          try(FileInputStream fileInputStream = new FileInputStream(file); FileChannel fileChannel = fileInputStream.getChannel()) {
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
   * Prefers the address of the section named .go.buildinfo. Without one it falls back to the first
   * writable, non-executable loadable segment, and to 0 when neither exists.
   */
  @Override
  public long dataStart() {
    List<ElfSection> sections = new ArrayList<>();
    for (int i = 0; i < elfFile.e_shnum; i++) {
      sections.add(elfFile.getSection(i));
    }

    for (ElfSection section : sections) {
      if (".go.buildinfo".equals(section.header.getName())) {
        return section.header.sh_addr;
      }
    }

    List<ElfSegment> segments = new ArrayList<>();
    for (int i = 0; i < elfFile.e_phnum; i++) {
      segments.add(elfFile.getProgramHeader(i));
    }
    for (ElfSegment segment : segments) {
      if ((segment.p_type == ElfSegment.PT_LOAD)
              && segment.isWriteable()
              && !segment.isExecutable()) {
        return segment.p_vaddr;
      }
    }

    return 0;
  }
}
