/*
 * Checks MpiRunner's scratch folders. createTempDir sets tempDirPath and tempDirCreated, while
 * each makeTempDirPath call makes and returns a new folder without changing tempDirPath.
 */
package com.velsato.mpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The scratch folders; outside mpirun this process is rank 0 of 1. */
public class MpiRunnerTest {

    @Test
    public void createTempDirSetsAFolderAndMakeTempDirPathLeavesIt() {
        MpiRunner runner = new MpiRunner();
        assertTrue(runner.createTempDir());
        String created = runner.tempDirPath;
        assertTrue(runner.tempDirCreated);
        assertTrue(new File(created).isDirectory());

        String first = runner.makeTempDirPath(), second = runner.makeTempDirPath();
        assertTrue(new File(first).isDirectory());
        assertNotEquals(first, second);
        assertNotEquals(created, first);
        assertEquals(created, runner.tempDirPath);
        // File.delete removes only empty folders, and the test writes nothing into them.
        for (String path : new String[] {created, first, second})
            new File(path).delete();
    }
}
