/*
 * Orders interstitial providers by the position of their name in a priority string such as
 * "x=1,y,z", which is split once at construction. sort keeps only providers whose name appears
 * there and puts them in that order; callers must place the others themselves.
 */
package com.talrira.fsadsdk.advertising.Comparators;

import com.talrira.fsadsdk.advertising.providers.AdProvider;
import com.talrira.fsadsdk.advertising.providers.Interstitials.InterstitialProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InterstitialProviderComparator implements Comparator<InterstitialProvider> {
    List<AdProvider> list;
    List<String> providers = new ArrayList<String>();

    public InterstitialProviderComparator(String list) {
        processList(list);
    }

    private void processList(String list) {
        String[] splitList = list.split(",");
        for(String s : splitList) {
            if(s.contains("=")) {
                // Only the text before "=" is kept as the name, and an empty input string yields a
                // single empty name.
                providers.add(s.split("=")[0]);
            } else {
                providers.add(s);
            }
        }
    }

    @Override
    public int compare(InterstitialProvider left, InterstitialProvider right) {
        int rv = -1; // should not happen

        // A real rank needs both names to be listed; if either is missing, the result is -1
        // whatever the order of the arguments.
        if((providers.indexOf(left.getName()) != -1) && (providers.indexOf(right.getName()) != -1)) {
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

    public List<InterstitialProvider> sort(List<InterstitialProvider> list) {
        List<InterstitialProvider> useable = new ArrayList<InterstitialProvider>();
        for(InterstitialProvider r : list) {
            if(providers.indexOf(r.getName()) > -1) {
                useable.add(r);
            }
        }
        // Collections.sort is stable, so two providers with the same name keep their input order.
        Collections.sort(useable, this);
        return useable; // return a list that only has priorities on it. other providers need to be handled differently afterwards
    }
}
