/*
 * Keeps many independent Top rankings keyed by a string id, all sharing one item storage,
 * comparator and size limit. Each Top is built on the first put or getTop for its id and cached in
 * a concurrent map, so later calls reuse it. Its id list lives under app + "/mtop3_" + dir, with
 * the id as filename.
 */
package org.tormevia.gdb;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MultiTop<Type extends Top.TopId> {

    // Свойства для построения объектов Top
    private final String app;
    private final String dir;
    private final BigMap<Type> storage;
    private final Comparator<Type> comparator;
    private final int max;

    // Кеш для хранения объектов Top
    private final Map<String, Top<Type>> cache = new ConcurrentHashMap<>();

    // Конструктор
    public MultiTop(String app, String dir, BigMap<Type> storage, Comparator<Type> comparator, int max) {
        this.app = app;
        this.dir = dir;
        this.storage = storage;
        this.comparator = comparator;
        this.max = max;
    }

    // Метод для получения или создания объекта Top
    private Top<Type> getOrCreateTop(String id) {
        // computeIfAbsent builds at most one Top per id in this map; e.g. app "a", dir "s" and id
        // "x" give a Top at "a/mtop3_s" named "x".
        return cache.computeIfAbsent(id, key -> new Top<>(
                app + "/mtop3_" + dir,
                key,
                storage,
                comparator,
                max
        ));
    }

    // Метод put
    public void put(String id, Type item) {
        if (item == null) {
            throw new IllegalArgumentException("item cannot be null");
        }
        getOrCreateTop(id).add(item);
    }

    // Метод getTop
    public List<Type> getTop(String id) {
        // An id that was never put still creates and caches a Top before it is read.
        return getOrCreateTop(id).getTop();
    }
}
