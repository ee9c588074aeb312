package org.tormevia.gdb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tormevia.TestServer;
import org.tormevia.gdb.model.LongCell;
import org.tormevia.token.base.model.Token;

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
            BigMap<Token> map = new BigMap<>(app, "map", Token.class);
            Comparator<Token> bySupply = Comparator.comparingDouble(token -> token.supply);
            return new Db(new BigFile(BigArray.DB + app, "file"), new BigArray<>(app, "array", LongCell.class), map,
                    new BigChain64(app, "chain"), new Top<>(app, "top", map, bySupply, 10),
                    new MultiTop<>(app, "multi", map, bySupply, 10), new SearchIndex(app, "search"));
        }
    }

    @Test
    void everyStorageReadsTheSameAfterARestart() {
        String app = "storage-test-" + System.nanoTime();
        Db before = Db.open(app);
        // fills the first block to its very end
        byte[] block = new byte[(int) before.file.BLOCK_SIZE];
        block[block.length - 1] = 7;
        before.file.addBytes(block);
        before.array.add(new LongCell(5));
        for (Token token : List.of(new Token("aaa", 1d, null, "V1"), new Token("bbb", 2d, null, "V1"))) {
            before.map.put(token.domain, token);
            before.top.add(token);
            before.multiTop.put("group", token);
        }
        before.chain.addLast("key", "first");
        before.chain.addLast("key", "second");
        before.search.put("abcd", "value");

        Db after = Db.open(app);
        assertEquals(block.length, after.file.fileSize);
        assertEquals(7, after.file.readBytes(block.length - 1, 1)[0]);
        assertEquals(5, after.array.get(0).value);
        assertEquals(1, after.array.add(new LongCell(6)));
        after.map.put("ccc", new Token("ccc", 3d, null, "V1"));
        assertEquals(List.of(1d, 2d, 3d), List.of(after.map.get("aaa").supply, after.map.get("bbb").supply,
                after.map.get("ccc").supply));
        assertEquals(List.of("second", "first"), after.chain.getStringsFromEnd("key", 10));
        assertEquals(List.of("bbb", "aaa"), after.top.getTop().stream().map(token -> token.domain).toList());
        assertEquals(List.of("bbb", "aaa"), after.multiTop.getTop("group").stream().map(token -> token.domain).toList());
        assertEquals(List.of("value"), after.search.get("ab"));
    }
}
