// Stand-in for the maker's refraction library (com.PecosLibrary): a refraction project, the folder
// <canon>/RefractionProjects/<name>.xtref.
package com.PecosLibrary.refraction;

import java.io.File;
import java.io.FileNotFoundException;

public class RefractionProject {

    /** When open, the project folder must exist. */
    public RefractionProject(boolean open, String name, String canon) throws FileNotFoundException {
        File folder = new File(canon + "/RefractionProjects/" + (name.endsWith(".xtref") ? name : name + ".xtref"));
        if (open && !folder.isDirectory())
            throw new FileNotFoundException("no refraction project at " + folder);
    }
}
