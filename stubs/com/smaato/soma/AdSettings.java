// Stand-in for the Smaato ad settings.
package com.smaato.soma;

public class AdSettings {
	public void setAdDimension(AdDimension dimension) {}
	public void setPublisherId(long publisherId) {}
	public void setAdspaceId(long adspaceId) {}
}
