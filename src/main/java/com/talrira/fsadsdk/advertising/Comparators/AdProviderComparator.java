/*
 * Ranks banner providers by where their name first appears in a comma-separated priority string,
 * which the constructor parses once. sort drops unlisted providers before ordering, so compare
 * normally sees only listed names.
 */
package com.talrira.fsadsdk.advertising.Comparators;

import com.talrira.fsadsdk.advertising.providers.AdProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Used to sort a list of banner ad providers by priority
 */
public class AdProviderComparator implements Comparator<AdProvider> {
    List<AdProvider> list;
    List<String> providers = new ArrayList<String>();

    public AdProviderComparator(String list) {
        processList(list);
    }

    private void processList(String list) {
        // Each entry is kept up to its first "=", so "admob=3,mopub" gives admob then mopub;
        // spaces are not trimmed.
        String[] splitList = list.split(",");
        for(String s : splitList) {
            if(s.contains("=")) {
                providers.add(s.split("=")[0]);
            } else {
                providers.add(s);
            }
        }
    }

    @Override
    public int compare(AdProvider left, AdProvider right) {
        int rv = -1; // should not happen

        if((providers.indexOf(left.getName()) != -1) && (providers.indexOf(right.getName()) != -1)) {
            // With the list "a,b,c", compare(c, a) gives 2 - 0 = 2, which is clamped to 1; equal
            // names give 0.
            rv = providers.indexOf(left.getName()) - providers.indexOf(right.getName());
            if (rv > 0) {
                rv = 1;
            } else {
                if (rv < 0) {
                    rv = -1;

                }
            }
        }
        return rv;
    }

    public List<AdProvider> sort(List<AdProvider> list) {
        List<AdProvider> useable = new ArrayList<AdProvider>();
        for(AdProvider r : list) {
            if(providers.indexOf(r.getName()) > -1) {
                useable.add(r);
            }
        }
        // Sorts a new list, so the caller's list is left unchanged.
        Collections.sort(useable, this);
        return useable; // return a list that only has priorities on it. other providers need to be handled differently afterwards
    }
}
