/*
 * Checks that the gdb storages keep their data and handle edge cases. The Db record opens one of
 * each kind on a per-run app name. The restart test writes through one Db, then opens a second on
 * the same name and reads everything back through it. The other tests use single storages in fresh
 * folders named with nanoTime.
 */
package org.tormevia.gdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.gdb.model.LongCell;
import org.tormevia.gdb.model.SearchList;
import org.tormevia.token.base.model.Token;
import org.tormevia.token.utils.Utils;

class StorageTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Every kind of storage, opened on db-<app> of the working folder.
     */
    private record Db(BigFile file, BigArray<LongCell> array, BigMap<Token> map, BigChain64 chain, Top<Token> top,
                      MultiTop<Token> multiTop, SearchIndex search) {
        static Db open(String app) {
            // The map is shared by Top and MultiTop, which rank tokens from it by supply and keep
            // 10.
            BigMap<Token> map = new BigMap<>(app, "map", Token.class);
            Comparator<Token> bySupply = Comparator.comparingDouble(token -> token.supply);
            return new Db(new BigFile(BigArray.DB + app, "file"), new BigArray<>(app, "array", LongCell.class), map,
                    new BigChain64(app, "chain"), new Top<>(app, "top", map, bySupply, 10),
                    new MultiTop<>(app, "multi", map, bySupply, 10), new SearchIndex(app, "search"));
        }
    }

    @Test
    void everyStorageReadsTheSameAfterARestart() {
        // A nanoTime suffix gives each run its own folder, so no earlier data is read.
        String app = "storage-test-" + System.nanoTime();
        Db before = Db.open(app);
        // fills the first block to its very end
        byte[] block = new byte[(int) before.file.BLOCK_SIZE];
        block[block.length - 1] = 7;
        before.file.addBytes(block);
        before.array.add(new LongCell(5));
        // The second constructor argument is the supply (1 and 2) that the top lists rank by.
        for (Token token : List.of(new Token("aaa", 1d, null, "V1"), new Token("bbb", 2d, null, "V1"))) {
            before.map.put(token.domain, token);
            before.top.add(token);
            before.multiTop.put("group", token);
        }
        before.chain.addLast("key", "first");
        before.chain.addLast("key", "second");
        before.search.put("abcd", "value");

        // Reopening on the same name acts as a restart, so every read below must come from what
        // was stored.
        Db after = Db.open(app);
        assertEquals(block.length, after.file.fileSize);
        assertEquals(7, after.file.readBytes(block.length - 1, 1)[0]);
        assertEquals(5, after.array.get(0).value);
        // add returns the new index, and 1 shows the one earlier cell was counted after reopening.
        assertEquals(1, after.array.add(new LongCell(6)));
        after.map.put("ccc", new Token("ccc", 3d, null, "V1"));
        // Old entries must survive next to one written after the reopen.
        assertEquals(List.of(1d, 2d, 3d), List.of(after.map.get("aaa").supply, after.map.get("bbb").supply,
                after.map.get("ccc").supply));
        // The chain lists newest first, so "second" comes before "first".
        assertEquals(List.of("second", "first"), after.chain.getStringsFromEnd("key", 10));
        // The higher supply ranks first: bbb (2) before aaa (1), in both top lists.
        assertEquals(List.of("bbb", "aaa"), after.top.getTop().stream().map(token -> token.domain).toList());
        assertEquals(List.of("bbb", "aaa"), after.multiTop.getTop("group").stream().map(token -> token.domain).toList());
        // The search index finds the value by the prefix "ab" of its key "abcd".
        assertEquals(List.of("value"), after.search.get("ab"));
    }

    @Test
    void blocksPastTheOpenLimitKeepTheirData() {
        // The third argument caps the blocks held open at 2. The third block goes past that, and
        // each block's first byte holds its number.
        BigFile file = new BigFile(BigArray.DB + "storage-test-" + System.nanoTime(), "file", 2L);
        for (int i = 1; i <= 3; i++) {
            byte[] block = new byte[(int) file.BLOCK_SIZE];
            block[0] = (byte) i;
            file.addBytes(block);
        }
        // (i - 1) * BLOCK_SIZE is the start of block i, where its number was written.
        for (int i = 1; i <= 3; i++) assertEquals(i, file.readBytes((i - 1) * file.BLOCK_SIZE, 1)[0]);
    }

    @Test
    void anEmptyNextBlockAddsNothingToTheSize() throws Exception {
        String dir = BigArray.DB + "storage-test-" + System.nanoTime();
        // Writes 3 bytes into the first block. The empty next-block file made below must not
        // change the size.
        new BigFile(dir, "file").addBytes(new byte[] {1, 2, 3});
        // as a range ending at a block's end used to leave it
        new File(dir, "file1.bin").createNewFile();
        assertEquals(3, new BigFile(dir, "file").fileSize);
    }

    @Test
    void largerCellsKeepTheDataOfANameWithASlash() {
        String app = "storage-test-" + System.nanoTime();
        // A slash in the name puts the data in a subfolder, here 8 bytes.
        new BigFile(BigArray.DB + app, "a/b").addBytes(new byte[8]);
        // the cells were 4 bytes long
        Utils.updateFileIni(BigArray.SIZES_FILENAME, BigArray.DB + app + "/a/b", "4");
        assertEquals(2, new BigArray<>(app, "a/b", LongCell.class).size());
    }

    @Test
    void cellsChangedAfterStoringReadAsStored() {
        // Stored cells must be independent of the objects passed in: changing cell after add or
        // set doesn't change what get returns.
        BigArray<LongCell> array = new BigArray<>("storage-test-" + System.nanoTime(), "array", LongCell.class);
        LongCell cell = new LongCell(5);
        array.add(cell);
        cell.value = 6;
        // The 7 added at index 1 is overwritten with the cell while it holds 6.
        array.set(array.add(new LongCell(7)), cell);
        cell.value = 8;
        assertEquals(List.of(5L, 6L), List.of(array.get(0).value, array.get(1).value));
    }

    @Test
    void aFullSearchListDropsTheLeastUsedItem() {
        SearchList list = new SearchList();
        // "most" has a usage count of 5. The ten items put after it have 1 each, so the full list
        // must drop one of those.
        list.put("most", "most", 5L);
        for (int i = 0; i < 10; i++) list.put("key" + i, "value" + i, 1L);
        assertTrue(list.getList().stream().anyMatch(item -> item.key.equals("most")));
    }
}
