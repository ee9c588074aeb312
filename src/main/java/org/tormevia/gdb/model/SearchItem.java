/*
 * Plain holder for one search suggestion: a key, a value and a boxed weight that may be null.
 */
package org.tormevia.gdb.model;

public class SearchItem
{
    public String key, value;
    public Long weight;

    public SearchItem(String key, String value, Long weight)
    {
        this.key = key;
        this.value = value;
        this.weight = weight;
    }
}
