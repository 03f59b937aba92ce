// Part of the replacement server (ReplacementServer): stands in for the card payment gateway. Every card
// charge (wallet top-up, card trip payment, cancel charge, tip) asks it. It answers unpaid unless a test's
// own call approved charges (approveCharges(true)).
package com.evvetix.server;

import java.util.ArrayList;
import java.util.List;

public class Billing {
    public static class Charge {
        public String userId, cardId, description, date;
        public double amount;
        public boolean paid;
    }

    private boolean approve;
    private final List<Charge> charges = new ArrayList<>();

    /** From now on charges are paid (true) or declined (false, the default). */
    public synchronized void approveCharges(boolean approve) {
        this.approve = approve;
    }

    /** Every charge asked so far, oldest first. */
    public synchronized List<Charge> charges() {
        return new ArrayList<>(charges);
    }

    /** Charges the card; true when paid. */
    synchronized boolean charge(String userId, String cardId, double amount, String description) {
        Charge charge = new Charge();
        charge.userId = userId;
        charge.cardId = cardId;
        charge.amount = amount;
        charge.description = description;
        charge.date = Store.now();
        charge.paid = approve;
        charges.add(charge);
        return charge.paid;
    }
}
