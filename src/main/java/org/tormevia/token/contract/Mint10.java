/*
 * Mint variant whose getPercentInYear reports 10 percent a year.
 */
package org.tormevia.token.contract;

public class Mint10 extends Mint {
    @Override
    double getPercentInYear() {
        return 10;
    }
}
