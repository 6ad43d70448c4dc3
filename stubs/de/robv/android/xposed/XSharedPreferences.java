/*
 * Stand-in for the Xposed API (no registry serves it): reads another app's shared preferences
 * from its XML file in that app's data directory (as the package manager gives it, else
 * /data/data/PACKAGE), as the app's SharedPreferences wrote it. reload reads the file again; a
 * missing or unreadable file reads as empty.
 */
package de.robv.android.xposed;

import android.app.ActivityThread;
import android.os.Environment;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class XSharedPreferences {

    private final File file;
    private Map<String, Object> map = new HashMap<>();

    public XSharedPreferences(String packageName, String prefFileName) {
        String dataDir;
        try {
            dataDir = ActivityThread.currentApplication().getPackageManager()
                    .getApplicationInfo(packageName, 0).dataDir;
        } catch (Exception e) {
            dataDir = new File(Environment.getDataDirectory(), "data/" + packageName).getPath();
        }
        file = new File(dataDir, "shared_prefs/" + prefFileName + ".xml");
        reload();
    }

    public File getFile() { return file; }

    public synchronized void reload() {
        Map<String, Object> out = new HashMap<>();
        try {
            if (file.canRead()) {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(file).getDocumentElement().getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                    Element e = (Element) nodes.item(i);
                    String v = e.getAttribute("value");
                    switch (e.getTagName()) {
                        case "boolean" -> out.put(e.getAttribute("name"), Boolean.parseBoolean(v));
                        case "int" -> out.put(e.getAttribute("name"), Integer.parseInt(v));
                        case "long" -> out.put(e.getAttribute("name"), Long.parseLong(v));
                        case "float" -> out.put(e.getAttribute("name"), Float.parseFloat(v));
                        case "string" -> out.put(e.getAttribute("name"), e.getTextContent());
                        default -> {}
                    }
                }
            }
        } catch (Exception ignored) {
            // an unreadable file leaves no values, as a missing one
        }
        map = out;
    }

    public synchronized boolean contains(String key) { return map.containsKey(key); }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        Object v = map.get(key);
        return v != null ? (Boolean) v : defValue;
    }

    public synchronized String getString(String key, String defValue) {
        Object v = map.get(key);
        return v != null ? (String) v : defValue;
    }
}
