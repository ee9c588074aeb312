/*
 * Runtime exception whose message, plus optional data, is returned to the client as JSON.
 */
package org.tormevia.servers.model;

public class ContractException extends RuntimeException
{
    public Object data;

    public ContractException(final String message)
    {
        super(message);
    }

    public ContractException(final String message, final Object data) {
        super(message);
        this.data = data;
    }
}
