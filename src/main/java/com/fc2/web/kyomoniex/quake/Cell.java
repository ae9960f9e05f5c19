/*
 * Holds area indices for one BoardIndex slot; add appends even duplicates, while addAll skips null
 * and values already present, so merged cells list each value once.
 */
package com.fc2.web.kyomoniex.quake;

import java.util.ArrayList;

class Cell {
    final BoardIndex owner;
    ArrayList items;

    Cell(BoardIndex owner) {
        this.owner = owner;
        this.items = new ArrayList();
    }

    int size() {
        return this.items.size();
    }

    void add(int value) {
        this.items.add(value);
    }

    void addAll(Cell other) {
        if (other != null) {
            for (int i = 0; i < other.size(); i++) {
                int value = other.get(i);
                if (!this.items.contains(value)) {
                    this.items.add(value);
                }
            }
        }
    }

    int get(int index) {
        // items is untyped, so values are unboxed from Integer here.
        return (Integer) this.items.get(index);
    }

    boolean isEmpty() {
        return this.items.isEmpty();
    }
}
