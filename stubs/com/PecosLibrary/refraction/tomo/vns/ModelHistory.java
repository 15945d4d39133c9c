// Stand-in for the maker's VNS tomography (com.PecosLibrary): a model's history file, to which
// each entry is appended.
package com.PecosLibrary.refraction.tomo.vns;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class ModelHistory {

    private Path file;
    private final StringBuilder entry = new StringBuilder();

    public void setFile(String path) {
        file = Path.of(path);
    }

    public void beginEntry(String title) {
        entry.setLength(0);
        entry.append("== ").append(title).append(" ==\n");
    }

    public void addLine(String text) {
        entry.append(text).append('\n');
    }

    /** Appends the entry to the file, making its folder. */
    public void write() throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, entry, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        entry.setLength(0);
    }
}
