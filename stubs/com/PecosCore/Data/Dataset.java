// Stand-in for the maker's data library (com.PecosCore): a named data set.
package com.PecosCore.Data;

public class Dataset {

    private final String name;

    public Dataset(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
