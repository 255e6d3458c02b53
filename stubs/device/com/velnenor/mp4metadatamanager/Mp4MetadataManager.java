/*
 * Stand-in for the maker's device library com.velnenor.mp4metadatamanager, which can't be had.
 * It keeps the SOMC flags in a top-level box of the MP4 file itself ("somd": a 32-bit big-endian
 * bit set, one bit per FlagValues entry), so that they can be read back from a saved file.
 * Players skip boxes they don't know.
 */
package com.velnenor.mp4metadatamanager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class Mp4MetadataManager {

    private static final int BOX_HEADER = 8;
    private static final int SOMD = fourCc("somd");
    private static final int FTYP = fourCc("ftyp");

    public enum FlagValues {
        SOURCE_CAMERA,
    }

    public abstract static class SomcMetadata {
    }

    public static class SomcFlags extends SomcMetadata {
        private int mBits;

        public void setFlag(FlagValues flag, boolean value) {
            int bit = 1 << flag.ordinal();
            mBits = value ? (mBits | bit) : (mBits & ~bit);
        }

        public boolean getFlag(FlagValues flag) {
            return (mBits & (1 << flag.ordinal())) != 0;
        }
    }

    private RandomAccessFile mFile;
    /** Offset of the somd box, -1 when the file has none. */
    private long mSomdOffset = -1;
    private List<SomcMetadata> mMetadata;

    private Mp4MetadataManager(RandomAccessFile file) throws IOException {
        mFile = file;
        long length = file.length();
        long offset = 0;
        while (offset + BOX_HEADER <= length) {
            file.seek(offset);
            long size = file.readInt() & 0xffffffffL;
            int type = file.readInt();
            if (offset == 0 && type != FTYP) {
                throw new IOException("not an MP4 file");
            }
            if (size == 1) {
                size = file.readLong();
            } else if (size == 0) {
                size = length - offset;
            }
            if (size < BOX_HEADER) {
                throw new IOException("broken box at " + offset);
            }
            if (type == SOMD && size == BOX_HEADER + 4) {
                mSomdOffset = offset;
            }
            offset += size;
        }
        if (offset == 0) {
            throw new IOException("not an MP4 file");
        }
    }

    /**
     * @throws FileNotFoundException when the file can't be opened for writing.
     * @throws IOException when it is no MP4 file.
     */
    public static Mp4MetadataManager create(String path) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("path is null");
        }
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        try {
            return new Mp4MetadataManager(file);
        } catch (IOException e) {
            file.close();
            throw e;
        }
    }

    /**
     * @return the metadata in the file, an empty list when it has none.
     */
    public List<SomcMetadata> getSomcMetadata() throws IOException {
        List<SomcMetadata> list = new ArrayList<SomcMetadata>();
        if (mSomdOffset >= 0) {
            mFile.seek(mSomdOffset + BOX_HEADER);
            SomcFlags flags = new SomcFlags();
            flags.mBits = mFile.readInt();
            list.add(flags);
        }
        return list;
    }

    /**
     * Replaces the metadata that commit writes.
     */
    public void setSomcMetadata(List<SomcMetadata> metadata) {
        mMetadata = new ArrayList<SomcMetadata>(metadata);
    }

    /**
     * Writes the metadata set by setSomcMetadata into the file, over the box it has or in a new
     * box at its end.
     */
    public void commit() throws IOException {
        if (mMetadata == null) {
            return;
        }
        int bits = 0;
        for (SomcMetadata m : mMetadata) {
            if (m instanceof SomcFlags) {
                bits = ((SomcFlags) m).mBits;
            }
        }
        if (mSomdOffset < 0) {
            mSomdOffset = mFile.length();
            mFile.seek(mSomdOffset);
            mFile.writeInt(BOX_HEADER + 4);
            mFile.writeInt(SOMD);
        } else {
            mFile.seek(mSomdOffset + BOX_HEADER);
        }
        mFile.writeInt(bits);
    }

    public void release() {
        try {
            mFile.close();
        } catch (IOException e) {
            // Nothing was pending: commit writes straight through.
        }
    }

    private static int fourCc(String s) {
        return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
    }
}
