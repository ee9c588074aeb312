/*
 * Mint variant whose getPercentInYear reports 100 percent a year.
 */
package org.tormevia.token.contract;

public class Mint100 extends Mint {
    @Override
    double getPercentInYear() {
        //0.274% per day
        return 100;
    }
}
