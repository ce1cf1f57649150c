/*
 * Parses an XML asset into a ConfigManager.Config in three passes over one DOM tree: first the
 * root's params, then every page element keyed by its id, then every tabs element keyed by its id
 * with its list of tabs. parse opens the asset through the stored context, builds the whole
 * document and closes the stream before walking it. Reading params is left to
 * CommonConfigParser.parseParams, and its results are copied into the config's own maps.
 */
package com.garlavo.framework.application.config;

import android.content.Context;

import com.garlavo.common.parser.CommonConfigParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a config asset: the root's simple children are params, each &lt;pages&gt;/&lt;page id&gt;
 * holds its page's values, and each &lt;tabs id&gt; is a tab group of &lt;tab text defaultPage
 * options&gt;.
 */
public class ContainerConfigParser {

    private final Context mContext;

    public ContainerConfigParser(Context context) {
        // The application context is kept when there is one, so the parser does not hold on to a
        // shorter-lived context; if getApplicationContext returns null, the given context is used
        // as is.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    ConfigManager.Config parse(String fileName) throws Exception {
        final InputStream in = mContext.getAssets().open(fileName);
        final Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } finally {
            in.close();
        }

        final ConfigManager.Config config = new ConfigManager.Config();
        final CommonConfigParser.CommonConfig common = new CommonConfigParser.CommonConfig();
        CommonConfigParser.parseParams(root, common);
        // A root with no params leaves config.params as it was.
        if (common.getParams() != null) {
            config.params.putAll(common.getParams());
        }

        // getElementsByTagName matches descendants at any depth in document order, so page
        // elements are found whether or not they sit inside a pages element.
        NodeList list = root.getElementsByTagName("page");
        for (int i = 0; i < list.getLength(); i++) {
            final Element page = (Element) list.item(i);
            final CommonConfigParser.CommonConfig values = new CommonConfigParser.CommonConfig();
            CommonConfigParser.parseParams(page, values);
            // A page with no values still gets an empty map, so every Page has a non-null params
            // map; a missing id attribute comes back from DOM as an empty string.
            final HashMap<String, String> params = values.getParams() != null ? values.getParams() : new HashMap<String, String>();
            config.pages.put(page.getAttribute("id"), new Page(page.getAttribute("id"), params));
        }

        list = root.getElementsByTagName("tabs");
        for (int i = 0; i < list.getLength(); i++) {
            final Element group = (Element) list.item(i);
            final ArrayList<Tab> tabs = new ArrayList<Tab>();
            // Tab elements are also searched at any depth under the group and keep document order
            // in the list.
            final NodeList items = group.getElementsByTagName("tab");
            for (int j = 0; j < items.getLength(); j++) {
                final Node node = items.item(j);
                final Element tab = (Element) node;
                // Any of the three attributes that is absent is passed to Tab as an empty string.
                tabs.add(new Tab(tab.getAttribute("text"), tab.getAttribute("defaultPage"), tab.getAttribute("options")));
            }
            config.tabs.put(group.getAttribute("id"), tabs);
        }
        return config;
    }
}
