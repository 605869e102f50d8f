// Stand-in for the Smaato ad downloader type.
package com.smaato.soma;

public interface AdDownloaderInterface {}
