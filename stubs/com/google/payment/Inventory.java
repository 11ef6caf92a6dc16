// Stand-in for the in-app billing helper's Inventory (com.google.payment): the purchases the store
// holds for this user that were not consumed yet.
package com.google.payment;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    private final List<Purchase> purchases;

    Inventory(List<Purchase> purchases) {
        this.purchases = new ArrayList<Purchase>(purchases);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }
}
