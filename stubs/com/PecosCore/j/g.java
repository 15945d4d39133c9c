// Stand-in for the maker's data library (com.PecosCore): the XML document reader.
package com.PecosCore.j;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class g {

    /** Parses an XML document held in bytes. */
    public static Document a(byte[] bytes) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }
}
