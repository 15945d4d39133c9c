// Stand-in for the maker's data library (com.PecosCore): the error log, printed to stderr.
package com.PecosCore.log;

public class ErrorLog {

    public static void report(Exception ex) {
        ex.printStackTrace();
    }
}
