/* Stand-in for the Actions iBluz SDK (not served): reads the size of the firmware partition, <part size="…"/>. */
package com.actions.ibluz.ota.updater;

import org.w3c.dom.Element;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class UpdatePartConfig {

    final long size;

    public UpdatePartConfig(InputStream config) throws Exception {
        Element part = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config)
                .getElementsByTagName("part").item(0);
        size = Long.parseLong(part.getAttribute("size"));
    }
}
