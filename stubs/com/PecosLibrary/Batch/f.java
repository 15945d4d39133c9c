// Stand-in for the maker's batch library (com.PecosLibrary.Batch): progress and status reports to
// the batch monitor, sent through a g.
package com.PecosLibrary.Batch;

public class f {

    private final g sender;

    public f(g sender) {
        this.sender = sender;
    }

    /** Sends "progress", the fraction done (0 to 1) and the text. */
    public void a(double fraction, String text) {
        sender.a("progress\t" + fraction + "\t" + text);
    }

    /** Sends "status" and the text. */
    public void a(String text) {
        sender.a("status\t" + text);
    }
}
