package org.tormevia.gdb;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.tormevia.gdb.model.BigArrayCell;
import org.tormevia.gdb.utils.Bytes;
import org.tormevia.token.utils.Utils;

public class BigArray<Type extends BigArrayCell> {

    public static final String DB = "db-";
    private final BigFile bigFile;

    public static final String SIZES_FILENAME = "sizes.ini";

    private final Class<Type> type;

    private final long cellSize;

    private final Map<Long, Type> cache;
    private final Deque<Long> recentRequests;
    private final Map<Long, Integer> requestCounts; // How many times each index is in the recent requests queue

    private int maxQueueSize;
    private final int initialCacheSize;

    private long lastIntervalStart = System.currentTimeMillis();
    private int requestsThisInterval = 0;
    private double requestsPerInterval = 0;
    private final long INTERVAL_MS = 5000; // 5 seconds for calculating average

    public BigArray(String app, String filename, Class<Type> type) {
        this(app, filename, type, Long.MAX_VALUE, 50);
    }

    public BigArray(String app, String filename, Class<Type> type, Long maxBlocks) {
        this(app, filename, type, maxBlocks, 50);
    }

    public BigArray(String app, String filename, Class<Type> type, Long maxBlocks, int initialCacheSize) {
        this.type = type;

        Bytes data = new Bytes();
        createValInstance().build(data);
        cellSize = data.size();
        if (cellSize == 0) {
            throw new NullPointerException();
        }

        // Check if cell size has increased
        this.bigFile = initializeWithMigration(BigArray.DB + app, filename, maxBlocks, cellSize);

        cache = new HashMap<>();
        recentRequests = new ArrayDeque<>();
        requestCounts = new HashMap<>();
        this.initialCacheSize = initialCacheSize;
        this.maxQueueSize = initialCacheSize;
    }

    /**
     * Initialize BigFile with data migration if cell size has increased
     */
    private BigFile initializeWithMigration(String app, String filename, Long maxBlocks, long newCellSize) {
        // Read stored cell size from ini file
        Map<String, String> sizes = Utils.readFileIni(SIZES_FILENAME);
        String sizeStr = sizes.get(getFileId(app, filename));

        if (sizeStr == null) {
            // New file, just store the size
            Utils.updateFileIni(SIZES_FILENAME, getFileId(app, filename), newCellSize + "");
            return new BigFile(app, filename, maxBlocks);
        }

        try {
            Long previousSize = Long.parseLong(sizeStr);

            if (newCellSize > previousSize) {
                // Cell size increased - need to migrate data
                return migrateData(app, filename, maxBlocks, previousSize, newCellSize);
            } else if (newCellSize < previousSize) {
                // Cell size decreased - this shouldn't happen in normal operation
                throw new RuntimeException("Cell size cannot be decreased. Previous: " + previousSize +
                        ", current: " + newCellSize);
            } else {
                // Cell size unchanged - normal operation
                return new BigFile(app, filename, maxBlocks);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error during cell size migration check", e);
        }
    }

    /**
     * Migrate data when cell size increases
     */
    private BigFile migrateData(String app, String filename, Long maxBlocks, long oldSize, long newSize) {
        // Open the existing file and a temporary file for migration
        BigFile oldFile = new BigFile(app, filename, maxBlocks);
        BigFile newFile = new BigFile(app, filename + "_migration_temp", maxBlocks);

        long sizeDifference = newSize - oldSize;
        byte[] padding = new byte[(int) sizeDifference];
        Arrays.fill(padding, (byte) 0); // Fill with zeros

        long totalCells = oldFile.fileSize / oldSize;

        // Migrate each cell
        for (long i = 0; i < totalCells; i++) {
            byte[] oldData = oldFile.readBytes(i * oldSize, oldSize);
            if (oldData != null) {
                // Append padding to old data
                byte[] newData = com.google.common.primitives.Bytes.concat(oldData, padding);
                newFile.addBytes(newData);
            }
        }

        // Replace old files with migrated ones
        oldFile.removeFiles();
        newFile.renameFiles(filename);

        // Update stored cell size
        Utils.updateFileIni(SIZES_FILENAME, getFileId(app, filename), String.valueOf(newSize));

        System.out.println("Data migration completed successfully");
        return new BigFile(app, filename, maxBlocks);
    }

    private String getFileId(String app, String filename) {
        return app + "/" + filename;
    }

    public Type createValInstance() {
        try {
            return type.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public Type get(long index) {
        synchronized (this) {
            recordAccess(index);

            Type cached = cache.get(index);
            if (cached != null) {
                return cloneCell(cached);
            }

            Type result = createValInstance();

            byte[] readiedData = bigFile.readBytes(index * cellSize, cellSize);

            if (readiedData != null) {
                result.parse(new Bytes(readiedData));
                cache.put(index, result);

                return cloneCell(result);
            }

            return null;
        }
    }

    private Type cloneCell(Type item) {
        Bytes data = new Bytes();
        item.build(data);

        byte[] bytes = data.getBytes();
        Type copy = createValInstance();
        copy.parse(new Bytes(bytes));

        return copy;
    }

    public void set(long index, Type item) {

        synchronized (this) {
            Bytes data = new Bytes();
            item.build(data);

            bigFile.writeBytes(index * cellSize, data.getBytes());
            cache.put(index, cloneCell(item));
            recordAccess(index);
        }
    }

    public long add(Type item) {
        synchronized (this) {
            Bytes data = new Bytes();
            item.build(data);

            long idx = bigFile.addBytes(data.getBytes()) / cellSize - 1;

            cache.put(idx, cloneCell(item));
            recordAccess(idx);

            return idx;
        }
    }

    public long size() {
        return bigFile.fileSize / cellSize;
    }

    public long nextId() {

        return size();
    }

    private void recordAccess(long index) {
        requestsThisInterval++;

        long now = System.currentTimeMillis();
        if (now - lastIntervalStart >= INTERVAL_MS) {
            // New interval starts, update average and recommended value
            requestsPerInterval = requestsThisInterval;
            requestsThisInterval = 0;
            lastIntervalStart = now;

            // Increase the limit if load increases (+20% over requests of the last interval)
            if (requestsPerInterval > maxQueueSize) {
                maxQueueSize = (int) (requestsPerInterval * 1.2);
            } else if (requestsPerInterval < maxQueueSize / 2 && maxQueueSize > initialCacheSize) {
                // Decrease limit if requests are significantly less than average
                maxQueueSize = Math.max(initialCacheSize, maxQueueSize / 2);
            }

            // Ensure we don't exceed new limit
            enforceCacheLimit();
        }

        recentRequests.addLast(index);

        // Update request count
        Integer count = requestCounts.get(index);
        requestCounts.put(index, count == null ? 1 : count + 1);

        enforceCacheLimit();
    }

    /**
     * Remove oldest resources when limit is exceeded
     */
    private void enforceCacheLimit() {
        while (this.recentRequests.size() > maxQueueSize) {
            long removed = recentRequests.removeFirst();

            // Decrement request count
            Integer count = requestCounts.get(removed);
            if (count != null) {
                if (count <= 1) {
                    // If no other requests for this index, remove it completely
                    requestCounts.remove(removed);
                    cache.remove(removed);
                } else {
                    // Otherwise, decrement count but keep the item
                    requestCounts.put(removed, count - 1);
                }
            }
        }
    }
}
