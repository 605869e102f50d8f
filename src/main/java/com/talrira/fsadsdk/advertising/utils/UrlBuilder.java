/*
 * Key-value pairs live in a HashMap, so their order in the output is not fixed, and buildUrl
 * removes each pair as it writes it; plain parameters stay and are written again on every build.
 * Output builds up in url until clear, which empties only that buffer.
 */
package com.talrira.fsadsdk.advertising.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builder class for creating Url's that support both Key-Val and array based parameters
 */
public class UrlBuilder {
    private Map<String, Object> keyValMap = new HashMap<String, Object>();
    private List<String> parameterStrings = new ArrayList<String>();
    StringBuilder url = new StringBuilder();

    public UrlBuilder add(String parameterString) {
        this.parameterStrings.add(parameterString);
        return this;
    }

    public UrlBuilder add(String key, Object val) {
        keyValMap.put(key, val);
        return this;
    }

    /**
     * Example: after add("a", 1) and add("b"), buildUrl(true) returns ?a=1&b=b; count only decides
     * whether an ampersand goes before the next part. A null withQM throws on unboxing.
     */
    public String buildUrl(Boolean withQM) {
        Iterator<Map.Entry<String, Object>> iterator = keyValMap.entrySet().iterator();
        int count = 0;
        if (withQM) {
            url.append("?");
        }
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            url.append((count != 0 ? "&" : "") + entry.getKey() + "=" + entry.getValue());
            iterator.remove();
            count++;
        }
        for (String parameterString : parameterStrings) {
            url.append((count != 0 ? "&" : "") + parameterString + "=" + parameterString);
            count++;
        }
        return url.toString();
    }

    public UrlBuilder clear() {
        url = new StringBuilder();
        return this;
    }
}
