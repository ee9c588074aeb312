/*
 * Contract for cells that write their fields to a Bytes buffer and read them back in the same
 * order.
 */
package org.tormevia.gdb.model;

import org.tormevia.gdb.utils.Bytes;

public interface BigArrayCell
{
    public void build(Bytes b);
    public void parse(Bytes b);
}
