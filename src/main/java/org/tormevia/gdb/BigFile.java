/*
 * Stores one logical byte sequence as a run of block files of BLOCK_SIZE bytes each. The block
 * files sit in one directory and are named from the flattened filename plus a block index and
 * ".bin". The size is found at construction by summing consecutive block files from index 0, and
 * appends then grow it in fileSize. Reads and writes map an absolute offset to a block index and
 * an offset inside that block. They fetch open handles through getFile and split a range that
 * crosses a block boundary into two pieces. Handles are cached per index and capped by maxBlocks,
 * while the public read, write, remove and rename methods lock on the instance.
 */
package org.tormevia.gdb;

import com.google.common.primitives.Bytes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BigFile {

    /**
     * 4 MiB per block file: offset / BLOCK_SIZE gives the block index and offset % BLOCK_SIZE
     * gives the position inside that block.
     */
    final long BLOCK_SIZE = 4194304L;

    /**
     * Not final because renameFiles replaces it, and every block name is built as filename + index
     * + ".bin".
     */
    private String filename;
    private final File dir;

    /**
     * Logical length in bytes: a read whose end passes it returns null, and a write starting
     * beyond it is dropped.
     */
    public long fileSize = 0;
    /**
     * Open handles by block index, filled lazily by getFile and emptied by removeFiles and
     * renameFiles.
     */
    public Map<Integer, RandomAccessFile> blocks = new HashMap<>();
    /**
     * Cap on open handles; the default is so large that eviction effectively never happens.
     */
    protected Long maxBlocks = Long.MAX_VALUE;

    public BigFile(String filepath, String filename) {
        if (filepath == null || filename == null) {
            throw new NullPointerException();
        }

        // Backslashes become slashes and then slashes become underscores, so "a\b" and "a/b" both
        // map to "a_b" and no block lands in a subdirectory.
        if (filename.contains("\\")) {
            filename = filename.replace("\\", "/");
        }
        if (filename.contains("/")) {
            filename = filename.replace("/", "_");
        }

        this.filename = filename;
        this.dir = new File(filepath);

        // The return value is ignored, so an already existing directory is not an error.
        dir.mkdirs();

        // Sizing only checks files on disk and opens no handles, so it does not matter that the
        // three-argument constructor sets maxBlocks afterwards.
        calculateFileSize();
    }

    public BigFile(String app, String filename, Long maxBlocks) {
        this(app, filename);
        this.maxBlocks = maxBlocks;
        // A range crossing a block boundary fetches handles for two blocks, hence the lower limit
        // of two; a null maxBlocks fails earlier on the unboxing here.
        if (maxBlocks < 2) {
            throw new IllegalArgumentException("maxBlocks must be at least 2");
        }
    }

    private void calculateFileSize() {
        this.fileSize = 0;
        int index = 0;

        // Stops at the first missing index, so a gap hides every later block, and with block 0
        // absent the size is 0.
        while (true) {
            File blockFile = new File(dir, this.filename + index + ".bin");
            if (!blockFile.exists()) {
                break;
            }

            // A failing length lookup adds nothing and counting continues with the next index.
            try {
                this.fileSize += blockFile.length();
            } catch (Exception ignored) {
                // skip
            }

            index++;
        }
    }

    /**
     * Returns the cached handle or opens one in "rw" mode, which creates the file if absent, so
     * even a read can create an empty block file; returns null if opening fails.
     */
    RandomAccessFile getFile(int index) {
        RandomAccessFile blockRandomFile = blocks.get(index);
        if (blockRandomFile == null) {
            try {
                // Create a reference to the file
                File blockFile = new File(dir, this.filename + index + ".bin");
                // Open it for reading and writing
                blockRandomFile = new RandomAccessFile(blockFile, "rw");
                blocks.put(index, blockRandomFile);
                // Too many open blocks: close the lowest-numbered other one, keeping its data
                if (blocks.size() > maxBlocks) {
                    // The block just opened is excluded. Example with maxBlocks 2: with {0, 1}
                    // open, fetching 3 gives {0, 1, 3}; block 0 is closed, leaving {1, 3}, and its
                    // file stays on disk to be reopened on demand.
                    Integer minBlockNumber = Collections.min(blocks.keySet().stream().filter(i -> i != index).toList());
                    try {
                        blocks.get(minBlockNumber).close();
                        blocks.remove(minBlockNumber);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return blockRandomFile;
    }

    public byte[] readBytes(long start, long length) {
        synchronized (this) {

            // end is exclusive, so a read ending exactly at fileSize is allowed.
            long end = start + length;

            // Если конец чтения за пределами размера файла, возвращаем null
            if (end > this.fileSize) {
                return null;
            }

            int startFileIndex = (int) (start / BLOCK_SIZE);
            // The block of the last byte: a range ending at a block's end opens no empty next
            // block, which a restart would count as full.
            int endFileIndex = (int) ((end - 1) / BLOCK_SIZE);

            // Если весь диапазон находится в одном файле
            if (startFileIndex == endFileIndex) {
                RandomAccessFile readingFile = getFile(startFileIndex);
                int startInFile = (int) (start % BLOCK_SIZE);
                return readFromFile(readingFile, startInFile, (int) length);
            }

            // Если диапазон охватывает два файла
            RandomAccessFile firstFile = getFile(startFileIndex);
            RandomAccessFile secondFile = getFile(endFileIndex);

            // Example: start 4194300 and length 10 give end 4194310 and blocks 0 and 1; 6 bytes
            // come from the start of block 1 and 4 from offset 4194300 of block 0.
            int lengthInSecondFile = (int) (end % BLOCK_SIZE);
            int lengthInFirstFile = (int) (length - lengthInSecondFile);

            int startInFirstFile = (int) (start % BLOCK_SIZE);

            byte[] dataFromFirstFile = readFromFile(firstFile, startInFirstFile, lengthInFirstFile);
            byte[] dataFromSecondFile = readFromFile(secondFile, 0, lengthInSecondFile);

            // Объединяем два массива
            return Bytes.concat(dataFromFirstFile, dataFromSecondFile);

        }
    }

    public void writeBytes(long start, byte[] data) {
        synchronized (this) {

            long length = data.length;
            long end = start + length;

            // Если начало записи за пределами размера файла, ничего не пишем
            if (start > this.fileSize) {
                return;
            }

            int startFileIndex = (int) (start / BLOCK_SIZE);
            int endFileIndex = (int) ((end - 1) / BLOCK_SIZE);

            // Открываем файлы блоков
            RandomAccessFile firstWriteFile = getFile(startFileIndex);
            RandomAccessFile secondWriteFile = getFile(endFileIndex);

            // Only an append grows fileSize; a write that starts inside the data and runs past its
            // end leaves fileSize unchanged.
            if (start == this.fileSize) {
                this.fileSize += data.length;
            }

            if (startFileIndex == endFileIndex) {
                // Если весь диапазон находится в одном файле
                int startInFile = (int) (start - (startFileIndex * BLOCK_SIZE));
                writeToFile(firstWriteFile, startInFile, data);
            } else {
                // Если диапазон охватывает два файла
                int lengthInSecondFile = (int) (end % BLOCK_SIZE);
                int lengthInFirstFile = (int) (length - lengthInSecondFile);
                int startInFirstFile = (int) (start % BLOCK_SIZE);

                byte[] dataToFirstFile = new byte[lengthInFirstFile];
                byte[] dataToSecondFile = new byte[lengthInSecondFile];

                System.arraycopy(data, 0, dataToFirstFile, 0, lengthInFirstFile);
                System.arraycopy(data, lengthInFirstFile, dataToSecondFile, 0, lengthInSecondFile);

                writeToFile(firstWriteFile, startInFirstFile, dataToFirstFile);
                writeToFile(secondWriteFile, 0, dataToSecondFile);
            }
        }
    }



    /**
     * Seeks, then fills a new array of length bytes with a single read call; an IOException yields
     * an empty array rather than null.
     */
    byte[] readFromFile(RandomAccessFile file, long offset, int length) {
        try {
            file.seek(offset);
            byte[] data = new byte[length];
            file.read(data);
            return data;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Write failures are printed and swallowed, so callers cannot detect them, and for an append
     * fileSize has already grown.
     */
    void writeToFile(RandomAccessFile file, long offset, byte[] data) {
        try {
            file.seek(offset);
            file.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns fileSize after the write, which is the end offset, so the data starts at the
     * returned value minus data.length; e.g. size 100 plus 20 bytes returns 120, with the data at
     * 100.
     */
    public long addBytes(byte[] data) {
        writeBytes(this.fileSize, data);
        return fileSize;
    }

    /**
     * Удаляет все файлы блоков, связанные с данным файлом.
     */
    public void removeFiles() {
        synchronized (this) {
            // Закрываем все открытые потоки файлов
            for (RandomAccessFile raf : this.blocks.values()) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // After clearing, later reads and writes reopen block files, and recreate any that are
            // missing.
            this.blocks.clear();

            // Удаляем все файлы блоков
            int index = 0;
            // Deletes from index 0 until the first missing block; a failed delete is reported and
            // the loop continues.
            while (true) {
                File blockFile = new File(dir, this.filename + index + ".bin");
                if (!blockFile.exists()) {
                    break;
                }
                if (!blockFile.delete()) {
                    System.err.println("Failed to delete file: " + blockFile.getAbsolutePath());
                }
                index++;
            }

            // Сбрасываем размер файла
            this.fileSize = 0;
        }
    }

    /**
     * Переименовывает все файлы блоков, связанные с данным файлом.
     * @param newFilename Новое имя файла.
     */
    public void renameFiles(String newFilename) {
        synchronized (this) {
            // Закрываем все открытые потоки файлов
            for (RandomAccessFile raf : this.blocks.values()) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.blocks.clear();

            // Переименовываем все файлы блоков
            // the new name is flattened as in the constructor, so "a/b" becomes "a_b"
            newFilename = newFilename.replace("\\", "_").replace("/", "_");
            int index = 0;
            // Uses the same stop rule as calculateFileSize; a failed rename is only reported, so
            // blocks can end up split between the old and new names.
            while (true) {
                File oldFile = new File(dir, this.filename + index + ".bin");
                if (!oldFile.exists()) {
                    break;
                }
                File newFile = new File(dir, newFilename + index + ".bin");
                if (!oldFile.renameTo(newFile)) {
                    System.err.println("Failed to rename file: " + oldFile.getAbsolutePath());
                }
                index++;
            }

            // Обновляем имя файла
            this.filename = newFilename;

            // Пересчитываем размер файла
            calculateFileSize();
        }
    }

}
