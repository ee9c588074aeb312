/*
 * Single-method callback that receives one Transaction through run.
 */
package org.tormevia.token.base.model;

public interface DepositListener {
    void run(Transaction tran);
}
