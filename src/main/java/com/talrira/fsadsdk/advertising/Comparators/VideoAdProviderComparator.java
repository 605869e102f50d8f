/*
 * Sorts video providers by the rank their name holds in a comma-separated priority list, ignoring
 * any "=suffix" on an entry. sort returns a new ArrayList that holds only the listed providers,
 * ordered first to last as in the string.
 */
package com.talrira.fsadsdk.advertising.Comparators;

import com.talrira.fsadsdk.advertising.video.providers.VideoAdProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoAdProviderComparator implements Comparator<VideoAdProvider> {
    private List<VideoAdProvider> list;
    private List<String> providers = new ArrayList<String>();

    public VideoAdProviderComparator(String list) {
        processList(list);
    }

    private void processList(String list) {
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
    public int compare(VideoAdProvider left, VideoAdProvider right) {
        int rv = -1; // should not happen

        if((providers.indexOf(left.getName()) != -1) && (providers.indexOf(right.getName()) != -1)) {
            // The index difference is clamped to -1, 0 or 1; with "v1,v2,v3", compare(v1, v3)
            // gives 0 - 2 = -2, which is returned as -1.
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

    public ArrayList<VideoAdProvider> sort(ArrayList<VideoAdProvider> list) {
        ArrayList<VideoAdProvider> useable = new ArrayList<VideoAdProvider>();
        for(VideoAdProvider r : list) {
            // A name that is not in the priority list gives -1 from indexOf, so that provider is
            // left out of the result.
            if(providers.indexOf(r.getName()) > -1) {
                useable.add(r);
            }
        }
        Collections.sort(useable, this);
        return useable; // return a list that only has priorities on it. other providers need to be handled differently afterwards
    }
}
