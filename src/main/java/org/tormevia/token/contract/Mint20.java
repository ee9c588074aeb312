/*
 * Mint variant whose getPercentInYear reports 20 percent a year.
 */
package org.tormevia.token.contract;

public class Mint20 extends Mint {
    @Override
    double getPercentInYear() {
        return 20;
    }
}
