package com.pridavio.monaura.core.database;

public final class R {
    private R() {
    }
}
