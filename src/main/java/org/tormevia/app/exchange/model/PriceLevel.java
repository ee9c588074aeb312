/*
 * One price with its amount; the constructor leaves percent at 0.
 */
package org.tormevia.app.exchange.model;

public class PriceLevel {
    public double price;
    public double amount;
    public double percent;

    public PriceLevel(double price, double amount) {
        this.price = price;
        this.amount = amount;
    }
}
