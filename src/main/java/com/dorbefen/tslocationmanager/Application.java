package com.dorbefen.tslocationmanager;

public class Application {
    // The project's strings stay hidden: decode hands back what it is given.
    public static String decode(String value) {
        // Returns its argument unchanged, null included.
        return value;
    }
}
